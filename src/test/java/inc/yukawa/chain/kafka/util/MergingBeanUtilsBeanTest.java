/*
 * Checks how MergingBeanUtilsBean copies collection properties from a source bean into a
 * destination under each Strategy. Bag carries the same values as an array, an ordered set and a
 * list, so one copy exercises all three collection kinds. Most cases merge dest a, b with source
 * b, c. The rest cover null destinations and matching list elements by a key extracted from each
 * item.
 */
package inc.yukawa.chain.kafka.util;

import inc.yukawa.chain.kafka.util.MergingBeanUtilsBean.Strategy;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class MergingBeanUtilsBeanTest {

    /**
     * Public getters and setters are needed because the copy works on bean properties.
     */
    public static class Bag {
        private String[] array;
        private Set<String> set;
        private List<Object> list;

        public String[] getArray() { return array; }
        public void setArray(String[] array) { this.array = array; }
        public Set<String> getSet() { return set; }
        public void setSet(Set<String> set) { this.set = set; }
        public List<Object> getList() { return list; }
        public void setList(List<Object> list) { this.list = list; }
    }

    /**
     * Records compare by value, so the updated list can be checked with containsExactly against
     * new Item instances.
     */
    public record Item(String id, String text) {
    }

    /**
     * The set is a LinkedHashSet so its order follows the input. The list is a mutable ArrayList
     * so strategies can change it in place.
     */
    private static Bag bag(String... values) {
        Bag bag = new Bag();
        bag.setArray(values);
        bag.setSet(new LinkedHashSet<>(List.of(values)));
        bag.setList(new ArrayList<>(List.of(values)));
        return bag;
    }

    /**
     * The destination is changed in place and returned for chaining.
     */
    private static Bag merge(Strategy strategy, Bag dest, Bag source, Map<Class<?>, Function> keyExtractors) throws Exception {
        new MergingBeanUtilsBean(strategy, keyExtractors).copyProperties(dest, source);
        return dest;
    }

    private static Bag merge(Strategy strategy) throws Exception {
        return merge(strategy, bag("a", "b"), bag("b", "c"), Map.of());
    }

    @Test
    void appendAndRemoveMergeArraysSetsAndLists() throws Exception {
        Bag appended = merge(Strategy.APPEND);
        // Append concatenates the array and the list, keeping the duplicate b, while the set drops
        // it.
        assertThat(appended.getArray()).containsExactly("a", "b", "b", "c");
        assertThat(appended.getList()).containsExactly("a", "b", "b", "c");
        assertThat(appended.getSet()).containsExactlyInAnyOrder("a", "b", "c");

        Bag removed = merge(Strategy.REMOVE);
        // Remove deletes the source's b from a, b, and the c missing from dest is ignored, leaving
        // only a.
        assertThat(removed.getArray()).containsExactly("a");
        assertThat(removed.getList()).containsExactly("a");
        assertThat(removed.getSet()).containsExactly("a");
    }

    @Test
    void updateReplacesOnlyMatchedElementsOfSetsAndLists() throws Exception {
        // Update replaces dest elements that match a source element, so b is replaced by b. It
        // adds no unmatched source elements, so c is absent and a stays.
        Bag updated = merge(Strategy.UPDATE);
        assertThat(updated.getSet()).containsExactlyInAnyOrder("a", "b");
        assertThat(updated.getList()).containsExactly("a", "b");
        assertThat(updated.getArray()).containsExactly("a", "b");
    }

    @Test
    void putNullDestinationsAndKeyExtractors() throws Exception {
        // Put replaces the destination with the source values b, c.
        assertThat(merge(Strategy.PUT).getList()).containsExactly("b", "c");

        Bag empty = new Bag();
        // Appending onto a null list yields the source values, while update and remove leave a
        // null destination null.
        assertThat(merge(Strategy.APPEND, empty, bag("b"), Map.of()).getList()).containsExactly("b");
        assertThat(merge(Strategy.UPDATE, new Bag(), bag("b"), Map.of()).getList()).isNull();
        assertThat(merge(Strategy.REMOVE, new Bag(), bag("b"), Map.of()).getSet()).isNull();

        Bag dest = new Bag();
        dest.setList(new ArrayList<>(List.of(new Item("1", "old"), new Item("2", "kept"))));
        Bag source = new Bag();
        source.setList(List.of(new Item("1", "new"), new Item("3", "unknown")));
        Function<Item, String> byId = Item::id;
        // With Item's id as the key, item 1 takes the new text and item 2 is kept. Item 3 has no
        // match in dest and is not added.
        assertThat(merge(Strategy.UPDATE, dest, source, Map.of(Item.class, byId)).getList())
                .containsExactly(new Item("1", "new"), new Item("2", "kept"));
    }
}
