/* Stand-in for the type of the same name in the maker's chain-base library, which cannot be had;
 * written from this project's callers. */
package inc.yukawa.chain.base.core.domain.result;

import java.util.List;

/**
 * The items that a query found.
 */
public class QueryResult<V> {

    private List<V> items;

    public QueryResult() {
    }

    public QueryResult(List<V> items) {
        this.items = items;
    }

    public List<V> getItems() {
        return items;
    }

    public void setItems(List<V> items) {
        this.items = items;
    }
}
