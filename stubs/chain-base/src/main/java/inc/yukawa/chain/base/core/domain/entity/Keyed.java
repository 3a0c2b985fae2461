/* Stand-in for the type of the same name in the maker's chain-base library, which cannot be had;
 * written from this project's callers. */
package inc.yukawa.chain.base.core.domain.entity;

public interface Keyed<K> {

    K key();
}
