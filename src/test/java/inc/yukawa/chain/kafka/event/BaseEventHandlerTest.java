/*
 * Checks how BaseEventHandler folds a stream of named events into the current PersonEvent state.
 * Each test starts from a record created by a CREATE event and then applies more events. It checks
 * which events are ignored and returned unchanged, how record-level events replace or merge
 * fields, and how the COLLECTION_* events combine the tag list. Within one test, the applies build
 * on each other, so their order matters.
 */
package inc.yukawa.chain.kafka.event;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.kafka.TestKafka.Person;
import inc.yukawa.chain.kafka.TestKafka.PersonEvent;

import java.util.Date;

import org.junit.jupiter.api.Test;

import static inc.yukawa.chain.kafka.TestKafka.event;
import static inc.yukawa.chain.kafka.TestKafka.person;
import static org.assertj.core.api.Assertions.assertThat;

class BaseEventHandlerTest {

    private final BaseEventHandler<Person, PersonEvent> handler = new BaseEventHandler<>();

    /**
     * The change stamp on the created person is what the handler is expected to keep as the
     * created stamp through later events.
     */
    private PersonEvent existing() {
        Person person = person("1", "Ann", "org", "a", "b");
        person.setChange(new Change("creator", new Date(1)));
        return handler.apply(new PersonEvent(), event("CREATE", person));
    }

    @Test
    void skipsEventsThatDoNotFitTheRecord() {
        PersonEvent orig = existing();
        // A CREATE for a key that already exists leaves the existing state untouched.
        assertThat(handler.apply(orig, event("CREATE", person("1", "Other", "org")))).isSameAs(orig);
        // An UPDATE with nothing to update produces no payload.
        assertThat(handler.apply(new PersonEvent(), event("UPDATE", person("1", "Ann", "org")))).extracting(PersonEvent::getPayload).isNull();
        // A MERGE on a null state stays null.
        assertThat(handler.apply(null, event("MERGE", person("1", "Ann", "org")))).isNull();
        // A PUT whose third person argument differs from the stored record, or is missing, is not
        // applied.
        assertThat(handler.apply(orig, event("PUT", person("1", "Eve", "other")))).isSameAs(orig);
        assertThat(handler.apply(orig, event("PUT", person("1", "Eve", null)))).isSameAs(orig);
        // An event name the handler does not know leaves the state as it is.
        assertThat(handler.apply(orig, event("RENAME", person("1", "Eve", "org")))).isSameAs(orig);
        // duplicate keys make the UPDATE collection strategy throw
        assertThat(handler.apply(orig, event("COLLECTION_DELETE", person("1", null, "org", "x", "x")))).isSameAs(orig);
        // None of the skipped events changed the stored payload.
        assertThat(orig.getPayload().getName()).isEqualTo("Ann");
    }

    @Test
    void foldsRecordEventsKeepingTheCreatedStamp() {
        PersonEvent orig = existing();
        assertThat(orig.getPayload().getCreated().getUser()).isEqualTo("creator");

        Person merged = person("1", "Anna", "org");
        merged.setCreated(new Change("intruder", new Date()));
        // The merge sets the name, keeps the created user as creator despite the incoming intruder
        // stamp, and keeps the tags a and b because the merged person has none.
        assertThat(handler.apply(orig, event("MERGE", merged)).getPayload())
                .extracting(Person::getName, p -> p.getCreated().getUser(), Person::getTags)
                .containsExactly("Anna", "creator", java.util.List.of("a", "b"));

        Person put = person("1", "Ann", "org");
        put.setChange(new Change("editor", new Date()));
        PersonEvent replaced = handler.apply(orig, event("PUT", put));
        // A PUT replaces the whole record, so its missing tags become null, but the created stamp
        // still survives.
        assertThat(replaced.getPayload()).extracting(Person::getTags, p -> p.getCreated().getUser()).containsExactly(null, "creator");
        assertThat(handler.apply(replaced, event("DELETE", null))).isNull();
    }

    @Test
    void collectionEventsMergeByTheirStrategy() {
        PersonEvent orig = existing();
        // The applies act on the same stored payload in turn. After the append adds c, the remove
        // starts from a, b, c.
        assertThat(handler.apply(orig, event("COLLECTION_APPEND", person("1", null, "org", "c"))).getPayload().getTags()).containsExactly("a", "b", "c");
        assertThat(handler.apply(orig, event("COLLECTION_REMOVE", person("1", null, "org", "a"))).getPayload().getTags()).containsExactly("b", "c");
        // Tag c finds a match and is kept, while d has no match and is not added, so b, c stay as
        // they are.
        assertThat(handler.apply(orig, event("COLLECTION_DELETE", person("1", null, "org", "c", "d"))).getPayload().getTags()).containsExactly("b", "c");
        assertThat(handler.apply(orig, event("COLLECTION_PUT", person("1", null, "org", "z"))).getPayload().getTags()).containsExactly("z");
    }
}
