/*
 * Derives the map, value and key queries from a single findKeyValues stream, so implementers
 * supply only that stream and matches. The helper predicates treat a null filter operand as
 * match-all.
 */
package inc.yukawa.chain.kafka.dao.mono;

import inc.yukawa.chain.base.mono.dao.MonoReadDao;

import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.apache.kafka.streams.KeyValue;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

/**
 * Base interface for dao reading data from kafka state stores.
 */
public interface KafkaMonoReadDao<K, V, F> extends MonoReadDao<K, V, F> {

    Flux<KeyValue<K, V>> findKeyValues(F filter);

    boolean matches(V value, F filter);

    @Override
    default Mono<Map<K, V>> map(F filter) {
        // collectMap keeps the last value when a key repeats.
        return findKeyValues(filter).collectMap(kv -> kv.key, kv -> kv.value);
    }

    @Override
    default Flux<V> find(F filter) {
        return findKeyValues(filter).map(kv -> kv.value);
    }

    @Override
    default Flux<K> findKeys(F filter) {
        return findKeyValues(filter).map(kv -> kv.key);
    }

    default Predicate<KeyValue<K, V>> asPredicate(F filter) {
        return v -> matches(v.value, filter);
    }

    default boolean matches(String value, String filterExpression) {
        // Exact equality. A null filter accepts any value, including a null one.
        return filterExpression == null || Objects.equals(filterExpression, value);
    }

    default boolean contains(String value, String substring) {
        // A null value fails unless the substring is also null, e.g. contains(null, "a") is false.
        return substring == null || (value != null && value.contains(substring));
    }

    default <T> boolean contains(Collection<T> list, T value) {
        return value == null || (list != null && list.contains(value));
    }

}
