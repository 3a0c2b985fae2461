/* Stand-in for the type of the same name in the maker's chain-base library, which cannot be had;
 * written from this project's callers. */
package inc.yukawa.chain.base.core.event;

/**
 * A named event with a payload.
 */
public interface ChainEvent<V> {

    String getName();

    V getPayload();
}
