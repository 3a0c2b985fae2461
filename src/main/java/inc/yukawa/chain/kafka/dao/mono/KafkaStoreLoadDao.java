/*
 * Loads single values by key from a named Kafka Streams key-value state store. On each lookup the
 * store is obtained through StreamUtil, using the inherited streams and timeout.
 */
package inc.yukawa.chain.kafka.dao.mono;

import inc.yukawa.chain.base.mono.dao.MonoLoadDao;
import inc.yukawa.chain.kafka.util.StreamUtil;

import java.util.Properties;

import org.apache.kafka.streams.state.QueryableStoreTypes;
import org.apache.kafka.streams.state.ReadOnlyKeyValueStore;

import reactor.core.publisher.Mono;

/**
 * Kafka load dao.
 *
 * @param <KEY>, key type
 * @param <VAL>, value type
 */
public abstract class KafkaStoreLoadDao<KEY, VAL> extends KafkaStreamsDao implements MonoLoadDao<KEY, VAL> {

    protected final String storeName;

    public KafkaStoreLoadDao(String store, Properties streamProps) {
        super(streamProps);
        storeName = store;
    }

    protected ReadOnlyKeyValueStore<KEY, VAL> getKeyValueStore() {
        return StreamUtil.waitUntilStoreIsQueryable(storeName, QueryableStoreTypes.keyValueStore(), streams, timeout);
    }

    @Override
    public Mono<VAL> load(KEY key) {
        // A missing key yields an empty Mono rather than a null element. The store is queried
        // twice for every key that is present.
        return Mono.fromSupplier(this::getKeyValueStore).filter(s -> s.get(key) != null).map(s -> s.get(key));
    }


}
