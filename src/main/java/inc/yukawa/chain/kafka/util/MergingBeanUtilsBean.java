/*
 * Extends commons-beanutils property copying so that collection and array properties are merged
 * into the destination's current value instead of replacing it, under one Strategy chosen at
 * construction. copyProperty reads the destination property, merge combines it with the source by
 * element keys from keyOf, and the result is written through the normal BeanUtilsBean copy. Null
 * source values are skipped, so they never clear a destination property.
 */
package inc.yukawa.chain.kafka.util;

import inc.yukawa.chain.base.core.domain.entity.Keyed;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtilsBean;

public class MergingBeanUtilsBean extends BeanUtilsBean {

    public enum Strategy {
        APPEND, UPDATE, REMOVE, PUT
    }

    private Strategy strategy = Strategy.UPDATE;
    /**
     * Maps an element's exact runtime class to a function returning its key; subclasses of a
     * registered class are not matched.
     */
    private Map<Class<?>, Function> keyExtractors = new HashMap<>();

    public MergingBeanUtilsBean() {
    }

    public MergingBeanUtilsBean(Strategy strategy) {
        this.strategy = strategy;
    }

    public MergingBeanUtilsBean(Strategy strategy, Map<Class<?>, Function> keyExtractors) {
        this.strategy = strategy;
        this.keyExtractors = keyExtractors;
    }

    @Override
    public void copyProperty(Object dest, String name, Object value) throws IllegalAccessException, InvocationTargetException {
        if (value == null) {
            return;
        }
        if (value instanceof Collection) {
            // Read through the simple getter. APPEND, REMOVE and UPDATE change this same
            // collection in place before it is set back.
            Collection destValue = (Collection) this.getValue(dest, name);
            Collection merged = merge((Collection) value, destValue, strategy);
            super.copyProperty(dest, name, merged);
        } else if (value instanceof Object[]) {
            Object[] destValue = (Object[]) this.getValue(dest, name);
            Object[] merged = merge((Object[]) value, destValue, strategy);
            super.copyProperty(dest, name, merged);
        } else {
            super.copyProperty(dest, name, value);
        }
    }

    private Collection merge(Collection source, Collection dest, Strategy strategy) {
        if (dest == null) {
            // nothing to update or remove in a missing destination
            if (strategy == Strategy.REMOVE || strategy == Strategy.UPDATE) {
                return dest;
            } else {
                return source;
            }
        }

        // APPEND adds every source element, PUT takes the source as is, and REMOVE drops each
        // destination element whose key matches any source element's key.
        switch (strategy) {
            case APPEND:
                dest.addAll(source);
                break;
            case PUT:
                return source;
            case REMOVE:
                Set toRemove = (Set) source.stream().map(this::keyOf).collect(Collectors.toSet());
                dest.removeIf(c -> toRemove.contains(keyOf(c)));
                break;
            case UPDATE:
                // Collectors.toMap throws IllegalStateException if two source elements share a
                // key. After retainAll only keys already in dest remain, so UPDATE never adds
                // elements. For example, dest [A1, B1] and source [B2, C2] give {B: B2}, and dest
                // becomes [A1, B2].
                Map toUpdate = (Map) source.stream().collect(Collectors.toMap(this::keyOf, Function.<Object>identity()));
                toUpdate.keySet().retainAll((Set) dest.stream().map(this::keyOf).collect(Collectors.toSet()));
                // Lists keep each element's position. Other collections lose the matched entries
                // and get the replacements added back.
                if (dest instanceof List) {
                    ((List) dest).replaceAll(o ->
                            (keyOf(o) != null && toUpdate.containsKey(keyOf(o)))
                                    ? toUpdate.get(keyOf(o)) : o);
                } else {
                    dest.removeIf(c -> toUpdate.containsKey(keyOf(c)));
                    dest.addAll(toUpdate.values());
                }
                break;
        }

        return dest;
    }

    private Object[] merge(Object[] source, Object[] dest, Strategy strategy) {
        // A resizable copy, since APPEND and REMOVE add to or remove from the destination.
        List<Object> destAsCollection = dest != null ? new ArrayList<>(Arrays.asList(dest)) : null;
        // A null result, from a missing destination under REMOVE or UPDATE, becomes a null array.
        Collection merged = merge(Arrays.asList(source), destAsCollection, strategy);
        return merged != null ? merged.toArray() : null;
    }

    /**
     * Lookup order is a registered extractor, then Keyed.key(), then the object itself, so plain
     * elements match by equals and hashCode.
     */
    protected Object keyOf(Object obj) {
        if (obj == null) {
            return null;
        } else if (keyExtractors.containsKey(obj.getClass())) {
            return keyExtractors.get(obj.getClass()).apply(obj);
        } else if (obj instanceof Keyed) {
            return ((Keyed) obj).key();
        } else {
            return obj;
        }
    }

    /**
     * Wraps NoSuchMethodException so the failure fits the exceptions copyProperty declares.
     */
    private Object getValue(Object dest, String name) throws InvocationTargetException, IllegalAccessException {
        try {
            return getPropertyUtils().getSimpleProperty(dest, name);
        } catch (NoSuchMethodException e) {
            throw new InvocationTargetException(e);
        }
    }
}
