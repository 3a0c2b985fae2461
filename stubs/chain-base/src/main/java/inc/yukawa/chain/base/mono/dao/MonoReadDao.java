/* Stand-in for the type of the same name in the maker's chain-base library, which cannot be had;
 * written from this project's callers. */
package inc.yukawa.chain.base.mono.dao;

import inc.yukawa.chain.base.core.domain.result.QueryResult;

import java.util.Map;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;

public interface MonoReadDao<K, V, F> extends MonoLoadDao<K, V> {

    Mono<Map<K, V>> map(F filter);

    Flux<V> find(F filter);

    Flux<K> findKeys(F filter);

    /**
     * The first value that matches the filter.
     */
    default Mono<V> read(F filter) {
        return find(filter).next();
    }

    default Mono<Long> count(F filter) {
        return find(filter).count();
    }

    default Mono<QueryResult<V>> query(F filter) {
        return find(filter).collectList().map(QueryResult::new);
    }
}
