/* Stand-in for the type of the same name in the maker's chain-base library, which cannot be had;
 * written from this project's callers. */
package inc.yukawa.chain.base.core.event;

public interface EventProducer<K, V> {

    void fireAndForget(ChainEvent<V> event);

    void fireAndForget(ChainEvent<V> event, K key, String channel);

    void fireAndForget(ChainEvent<V> event, String channel);
}
