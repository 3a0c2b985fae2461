/*
 * Runs the event-sourced path end to end on a test broker: repo commands become events, a streams
 * handler folds them into a data topic, and a store reads that topic back. The PersonRepo writes
 * stamped PersonEvents to the events topic. PersonStream applies BaseEventHandler per key and
 * writes the resulting state to the data topic. PersonStore materializes the data topic so the
 * repo can serve loads and finds. The Spring context starts and stops both streams components. The
 * remaining tests call the repo with an in-memory writer, and the stream's filters directly,
 * without a broker.
 */
package inc.yukawa.chain.kafka.event;

import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.kafka.TestKafka.Person;
import inc.yukawa.chain.kafka.TestKafka.PersonEvent;
import inc.yukawa.chain.kafka.config.KafkaConfigBase;
import inc.yukawa.chain.kafka.config.ReactiveKafkaConfigBase;
import inc.yukawa.chain.kafka.dao.mono.KafkaAsyncWriteDao;
import inc.yukawa.chain.kafka.dao.mono.KafkaStoreReadDao;
import inc.yukawa.chain.kafka.util.KafkaUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;

import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Materialized;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.kafka.core.reactive.ReactiveKafkaProducerTemplate;

import reactor.core.publisher.Mono;

import static inc.yukawa.chain.kafka.TestKafka.event;
import static inc.yukawa.chain.kafka.TestKafka.kafkaProperties;
import static inc.yukawa.chain.kafka.TestKafka.person;
import static inc.yukawa.chain.kafka.TestKafka.streamsProps;
import static inc.yukawa.chain.kafka.TestKafka.topic;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.awaitility.Awaitility.await;

class EventFlowTest {

    static class PersonStream extends KafkaEventHandlerStream<String, Person, PersonEvent> {
        PersonStream(Properties props, String data, String events) {
            // Topics are declared with two partitions and replication factor 1, which a single
            // test broker can satisfy.
            super(props, new NewTopic(data, 2, (short) 1), new NewTopic(events, 2, (short) 1), Serdes.String(),
                    KafkaUtil.getSerDes(Person.class, false), KafkaUtil.getSerDes(PersonEvent.class, false), new BaseEventHandler<>());
        }
    }

    static class PersonStore extends KafkaStoreReadDao<String, Person, String> {
        private final String topic;

        PersonStore(Properties props, String topic) {
            super("flow-store", props);
            this.topic = topic;
        }

        @Override
        protected StreamsBuilder buildStreams() {
            StreamsBuilder builder = new StreamsBuilder();
            // Builds the readable table from the data topic that PersonStream writes, not from the
            // events topic.
            builder.table(topic, Consumed.with(Serdes.String(), KafkaUtil.getSerDes(Person.class, false)), Materialized.as(storeName));
            return builder;
        }

        @Override
        public boolean matches(Person value, String name) {
            return matches(value.getName(), name);
        }
    }

    static class PersonRepo extends EventBasedRepo<String, Person, String, PersonEvent> {
        PersonRepo(MonoReadDao<String, Person, String> readDao, MonoWriteDao<String, PersonEvent> eventDao, Supplier<Mono<String>> caller) {
            // The event factory builds each PersonEvent, and the caller supplier gives the user
            // name stamped on it.
            super(readDao, eventDao, PersonEvent::new, caller);
        }
    }

    @Test
    void eventsFoldIntoStateThatTheRepoReads() throws Exception {
        String events = topic("flow-events", 2);
        String data = topic("flow-data", 2);
        // The producer template and its ObjectMapper come from the shared config bases, so events
        // are serialized the same way as in a service.
        ReactiveKafkaProducerTemplate<String, Object> template = new ReactiveKafkaConfigBase() {
        }.jsonReactiveKafkaProducerTemplate(kafkaProperties("flow"), new KafkaConfigBase() {
        }.objectMapper());
        PersonStream stream = new PersonStream(streamsProps("flow-stream"), data, events);
        PersonStore store = new PersonStore(streamsProps("flow-store"), data);
        PersonRepo repo = new PersonRepo(store, new KafkaAsyncWriteDao<>(template, events), () -> Mono.just("alice"));
        // start is never called on the stream or the store directly. Refreshing the context starts
        // them as lifecycle beans, and closing it stops them.
        GenericApplicationContext ctx = new GenericApplicationContext();
        ctx.registerBean("stream", PersonStream.class, () -> stream);
        ctx.registerBean("store", PersonStore.class, () -> store);
        ctx.refresh();

        repo.create(person("1", "Ann", "org", "a")).block();
        repo.create(person("2", "Bob", "org")).block();
        // The merge carries no name, so Ann is kept, and its tag list b replaces the earlier a.
        repo.merge(person("1", null, "org", "b")).block();
        // The events are folded asynchronously, so the test polls until both records are readable.
        await().atMost(Duration.ofSeconds(60)).ignoreExceptions().untilAsserted(() -> {
            assertThat(repo.load("1").block()).extracting(Person::getName, Person::getTags).containsExactly("Ann", List.of("b"));
            assertThat(repo.load("2").block()).isNotNull();
        });
        Person ann = repo.load("1").block();
        assertThat(ann.getChange().getUser()).isEqualTo("alice");
        // Both the change stamp and the created stamp come from the caller supplier.
        assertThat(ann.getCreated().getUser()).isEqualTo("alice");
        assertThat(repo.find("Ann").map(Person::getId).collectList().block()).containsExactly("1");
        assertThat(repo.findKeys("Bob").collectList().block()).containsExactly("2");
        assertThat(repo.map("Ann").block()).containsOnlyKeys("1");
        assertThat(repo.count("Ann").block()).isEqualTo(1);
        assertThat(repo.query("Bob").block().getItems()).extracting(Person::getId).containsExactly("2");
        assertThat(repo.read("Bob").block().getId()).isEqualTo("2");

        // Writes straight to the data topic, bypassing events, to show the store also reflects
        // direct writes and deletes.
        KafkaAsyncWriteDao<String, Person> dataWriter = new KafkaAsyncWriteDao<>(template, data);
        dataWriter.put("3", person("3", "Cid", "org")).block();
        await().atMost(Duration.ofSeconds(30)).until(() -> store.load("3").block() != null);
        repo.delete(ann).block();
        repo.deleteByKey("2").block();
        dataWriter.deleteKey("3").block();
        // Polls until none of the three names is found, which proves the deletes reached the
        // store.
        await().atMost(Duration.ofSeconds(30)).until(() -> repo.find("Ann").concatWith(repo.find("Bob")).concatWith(repo.find("Cid")).count().block() == 0);

        ctx.close();
        assertThat(stream.isRunning()).isFalse();
        assertThat(store.isRunning()).isFalse();
    }

    @Test
    void repoRefusesRecordsWithoutAKeyAndStampsTheCaller() {
        List<PersonEvent> sent = new ArrayList<>();
        // Collects the events the repo would send, in order, instead of producing them to Kafka.
        MonoWriteDao<String, PersonEvent> writer = (key, evt) -> {
            sent.add(evt);
            return Mono.just(evt);
        };
        // The read DAO is null because this test only writes.
        PersonRepo repo = new PersonRepo(null, writer, () -> Mono.just("bob"));
        // A null record, a null id and a blank id are all refused before anything is written.
        assertThatThrownBy(() -> repo.create(null)).isInstanceOf(NullPointerException.class);
        assertThatThrownBy(() -> repo.create(person(null, "Ann", "org"))).isInstanceOf(NullPointerException.class);
        assertThatThrownBy(() -> repo.create(person(" ", "Ann", "org"))).isInstanceOf(IllegalArgumentException.class);
        assertThat(repo.update(person("1", "Ann", "org")).block().getChange().getUser()).isEqualTo("bob");
        // When the caller supplier is empty, the stamped user falls back to anonymous.
        assertThat(new PersonRepo(null, writer, Mono::empty).put(person("1", "Ann", "org")).block().getChange().getUser()).isEqualTo("anonymous");
        // Only the two valid writes reached the writer, and each event is named after its command.
        assertThat(sent).extracting(PersonEvent::getName).containsExactly("UPDATE", "PUT");
    }

    @Test
    void streamFiltersDropInvalidAndSkippedEvents() {
        PersonStream stream = new PersonStream(new Properties(), "data", "events");
        // A blank key is rejected, and so is an UPDATE without a payload. A DELETE passes even
        // without one.
        assertThat(stream.preFilter(" ", event("CREATE", person(" ", "Ann", "org")))).isFalse();
        assertThat(stream.preFilter("1", event("UPDATE", null))).isFalse();
        assertThat(stream.preFilter("1", event("DELETE", null))).isTrue();
        // Events the handler marked SKIP are dropped after handling, while a null result passes
        // on.
        assertThat(stream.postFilter("1", event(KafkaEventHandlerStream.SKIP, person("1", "Ann", "org")))).isFalse();
        assertThat(stream.postFilter("1", null)).isTrue();
    }
}
