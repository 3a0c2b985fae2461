/*
 * REST endpoints for persons under /persons. Create, replace, merge, delete, load, find and meta
 * go through the event-based repo; the two /local endpoints read the PersonStore directly for
 * other instances. Create draws an id from the distributed key sequence when none is given, while
 * put and merge take the id from the path, overriding any id in the body.
 */
package inc.yukawa.chain.example;

import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.kafka.config.InitConfigBase;
import inc.yukawa.chain.kafka.event.EventBasedRepo;
import inc.yukawa.chain.kafka.rest.InitConfigRestBase;
import inc.yukawa.chain.kafka.sequence.KeySequence;

import java.util.List;

import org.apache.kafka.streams.KeyValue;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

@RestController
@RequestMapping("/persons")
public class PersonController {

    private final EventBasedRepo<String, Person, Person.Filter, Person.Event> repo;
    private final PersonStore store;
    private final KeySequence ids;

    public PersonController(EventBasedRepo<String, Person, Person.Filter, Person.Event> repo, PersonStore store, KeySequence ids) {
        this.repo = repo;
        this.store = store;
        this.ids = ids;
    }

    /** Seeds the persons topic from persons.json: GET /init/list, POST /init/all, POST /init/{name}. */
    @RestController
    @RequestMapping("/init")
    static class Init extends InitConfigRestBase {
        /**
         * Spring passes every InitConfigBase bean, such as personInit, and the base class runs
         * them by name.
         */
        Init(List<InitConfigBase> configs) {
            super(configs);
        }
    }

    @PostMapping
    public Mono<Person> create(@RequestBody Person person) {
        // hasText treats null, empty and whitespace-only ids alike, so an id of " " also gets a
        // sequence key.
        if (!StringUtils.hasText(person.getId())) {
            person.setId(ids.nextKey());
        }
        return repo.create(person);
    }

    @PutMapping("/{id}")
    public Mono<Person> put(@PathVariable String id, @RequestBody Person person) {
        // The path wins: any id in the body is overwritten, so a request can't write to a key
        // other than its URL's.
        person.setId(id);
        return repo.put(person);
    }

    @PatchMapping("/{id}")
    public Mono<Person> merge(@PathVariable String id, @RequestBody Person person) {
        person.setId(id);
        // Same id rule as put, but the repo merges the body into the stored person instead of
        // replacing it.
        return repo.merge(person);
    }

    @DeleteMapping("/{id}")
    public Mono<Person> delete(@PathVariable String id) {
        return repo.deleteByKey(id);
    }

    @GetMapping("/{id}")
    public Mono<Person> load(@PathVariable String id) {
        return repo.load(id);
    }

    @GetMapping
    public Flux<Person> find(@RequestParam(required = false) String name) {
        // A missing name parameter becomes Filter(null).
        return repo.find(new Person.Filter(name));
    }

    @GetMapping("/meta")
    public Flux<HostStoreInfo> meta() {
        return repo.meta();
    }

    /** Called by the other instances for the keys that this one holds. */
    @GetMapping("/local/load")
    public Mono<Person> localLoad(@RequestParam String id) {
        // Calls the store directly, without going through the repo.
        return store.load(id);
    }

    @PostMapping("/local/find")
    public Flux<KeyValue<String, Person>> localFind(@RequestBody Person.Filter filter) {
        // Returns key/value pairs rather than bare persons; the caller's WebClient decodes them
        // through KeyValueMixIn.
        return store.findLocalKeyValues(filter);
    }
}
