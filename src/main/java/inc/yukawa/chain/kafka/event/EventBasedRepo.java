/*
 * Serves reads by passing them straight to a read DAO, and turns every write into a named event
 * that is stored through an event DAO under the payload's key. Each write method picks an
 * operation name, builds an event through eventFor, and hands it to putEvent. putEvent validates
 * the event, stamps the payload in withChanged, then stores it. Reads and writes share only the
 * injected collaborators. The value a write returns is the payload of the event as stored, not
 * state read back afterwards.
 */
package inc.yukawa.chain.kafka.event;

import inc.yukawa.chain.base.core.domain.change.Change;
import inc.yukawa.chain.base.core.domain.change.Changed;
import inc.yukawa.chain.base.core.domain.entity.Keyed;
import inc.yukawa.chain.base.core.domain.info.HostStoreInfo;
import inc.yukawa.chain.base.core.domain.result.QueryResult;
import inc.yukawa.chain.base.core.event.ChainEventBean;
import inc.yukawa.chain.base.mono.dao.MonoReadDao;
import inc.yukawa.chain.base.mono.dao.MonoWriteDao;
import inc.yukawa.chain.base.mono.repos.CrudRepository;
import inc.yukawa.chain.kafka.dao.mono.DistributedKafkaStoreLoadDao;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import org.springframework.util.Assert;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * @param <K> key type
 * @param <V> value type
 * @param <F> filter type
 * @param <E> Event the repo is based on
 */
public abstract class EventBasedRepo<K, V extends Keyed<K>, F, E extends ChainEventBean<V>> implements CrudRepository<K, V, F> {

    protected final MonoReadDao<K, V, F> readDao;
    protected final MonoWriteDao<K, E> eventDao;
    protected final Supplier<E> eventSupplier;
    /**
     * Nullable: the three-argument constructor passes null, and withChanged then leaves payloads
     * unstamped.
     */
    protected final Supplier<Mono<String>> callerSupplier;

    public EventBasedRepo(MonoReadDao<K, V, F> readDao, MonoWriteDao<K, E> eventDao, Supplier<E> eventSupplier) {
        this(readDao, eventDao, eventSupplier, null);
    }

    public EventBasedRepo(MonoReadDao<K, V, F> readDao, MonoWriteDao<K, E> eventDao, Supplier<E> eventSupplier, Supplier<Mono<String>> callerSupplier) {
        this.readDao = readDao;
        this.eventDao = eventDao;
        this.eventSupplier = eventSupplier;
        this.callerSupplier = callerSupplier;
    }

    @Override
    public Mono<V> load(K key) {
        Objects.requireNonNull(key, "key");

        return readDao.load(key);
    }

    public Mono<V> read(F filter) {
        Objects.requireNonNull(filter, "filter");

        return readDao.read(filter);
    }

    public Mono<Long> count(F filter) {
        Objects.requireNonNull(filter, "filter");

        return readDao.count(filter);
    }

    public Mono<Map<K, V>> map(F filter) {
        Objects.requireNonNull(filter, "filter");

        return readDao.map(filter);
    }

    public Flux<V> find(F filter) {
        Objects.requireNonNull(filter, "filter");

        return readDao.find(filter);
    }

    public Flux<K> findKeys(F filter) {
        Objects.requireNonNull(filter, "filter");

        return readDao.findKeys(filter);
    }

    public Mono<QueryResult<V>> query(F filter) {
        Objects.requireNonNull(filter, "filter");

        return readDao.query(filter);
    }

    public Mono<E> putEvent(final E event) {
        Objects.requireNonNull(event, "event");
        // The payload and its key are required because the key is the record key for eventDao.put.
        // A String key such as "  " fails Assert.hasText with IllegalArgumentException before
        // anything is written.
        Objects.requireNonNull(event.getPayload(), "value");
        Objects.requireNonNull(event.getPayload().key(), "value.key");
        if (event.getPayload().key() instanceof String) {
            Assert.hasText((String) event.getPayload().key(), "value.key must have some non whitespace char, but was: '" + event.getPayload().key() + "'");
        }
        // Stamping happens before the put, so the stored event already carries the Change. The
        // returned Mono emits the event as returned by the event DAO.
        return withChanged(event)
                .flatMap(e -> eventDao.put(e.getPayload().key(), e));
    }

    public Mono<E> putEvent(String eventName, V value) {
        return putEvent(eventFor(eventName, value));
    }

    /**
     * The write methods differ only in the operation name they put on the event. Each emits the
     * payload of the stored event.
     */
    public Mono<V> create(V value) {
        return putEvent("CREATE", value)
                .map(ChainEventBean::getPayload);
    }

    public Mono<V> put(V value) {
        return putEvent("PUT", value)
                .map(ChainEventBean::getPayload);
    }

    public Mono<V> update(V value) {
        return putEvent("UPDATE", value)
                .map(ChainEventBean::getPayload);
    }

    public Mono<V> merge(V value) {
        return putEvent("MERGE", value)
                .map(ChainEventBean::getPayload);
    }

    public Mono<V> delete(V value) {
        return putEvent("DELETE", value)
                .map(ChainEventBean::getPayload);
    }

    public Mono<V> deleteByKey(K key) {
        Objects.requireNonNull(key, "key");

        // Writes a DELETE event with a null payload directly, bypassing putEvent's checks and
        // withChanged, since there is no payload to key or stamp. The event stream's preFilter
        // accepts a null payload only for this name. The result completes empty once the write
        // finishes.
        return eventDao.put(key, eventFor("DELETE", null))
                .then(Mono.empty());
    }

    public Flux<V> deleteByFilter(F filter) {
        // concatMap deletes the matches one at a time, in the order find emits them, each with its
        // full value so its Change can be stamped. A failed delete ends the Flux.
        return find(filter)
                .concatMap(this::delete);
    }

    public Mono<V> mergeCollectionsAppend(V value) {
        return putEvent("COLLECTION_APPEND", value)
                .map(ChainEventBean::getPayload);
    }

    public Mono<V> mergeCollectionsPut(V value) {
        return putEvent("COLLECTION_PUT", value)
                .map(ChainEventBean::getPayload);
    }

    public Mono<V> mergeCollectionsUpdate(V value) {
        return putEvent("COLLECTION_DELETE", value)
                .map(ChainEventBean::getPayload);
    }

    public Mono<V> mergeCollectionsRemove(V value) {
        return putEvent("COLLECTION_REMOVE", value)
                .map(ChainEventBean::getPayload);
    }

    protected E eventFor(String operation, V payload) {
        try {
            // Any exception from the supplier or the setters is wrapped in IllegalStateException.
            // It is thrown synchronously to the caller rather than emitted as a Mono error.
            E evt = eventSupplier.get();

            evt.setName(operation);
            evt.setPayload(payload);

            return evt;

        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    protected Mono<E> withChanged(final E evt) {
        // Stamping needs both a Changed payload and a caller supplier; otherwise the event passes
        // through unchanged. An empty caller Mono is recorded as "anonymous", and the timestamp is
        // taken when the caller resolves. The payload object itself is mutated.
        if (evt.getPayload() instanceof Changed && callerSupplier != null) {
            return callerSupplier.get()
                    .switchIfEmpty(Mono.just("anonymous"))
                    .map(p -> {
                        ((Changed) evt.getPayload()).setChange(new Change(p, new Date()));
                        return evt;
                    });
        }
        return Mono.just(evt);
    }

    /**
     * The hosts that serve this repo's store when its read DAO is distributed, else none.
     */
    public Flux<HostStoreInfo> meta() {
        if (readDao instanceof DistributedKafkaStoreLoadDao) {
            return ((DistributedKafkaStoreLoadDao<?, ?>) readDao).meta();
        }
        return Flux.empty();
    }
}
