package inc.yukawa.chain.kafka.dao.mono;

import java.util.Objects;
import java.util.Properties;

import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.state.KeyValueIterator;

import reactor.core.publisher.Flux;

/**
 * Base class for reading data from kafka state store.
 */
public abstract class KafkaStoreReadDao<K, V, F> extends KafkaStoreLoadDao<K, V> implements KafkaMonoReadDao<K, V, F> {

    public KafkaStoreReadDao(String store, Properties streamProps) {
        super(store, streamProps);
    }

    @Override
    public Flux<KeyValue<K, V>> findKeyValues(F filter) {
        // As in the distributed variant, the iterator is opened on subscription and closed on
        // completion, error or cancellation.
        return Flux.using(() -> getKeyValueStore().all(), all -> Flux.fromIterable(() -> all), KeyValueIterator::close).filter(Objects::nonNull).filter(asPredicate(filter));
    }
}
