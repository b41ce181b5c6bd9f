package com.lorrirel.spi.models;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import com.google.common.collect.Maps;

/**
 * A pair of values, Serializable so that tuples can be cached. Gson writes it as
 * {"first":..,"second":..}; the getters serve Jackson and Velocity.
 */
public class Tuple<A, B> implements Serializable {
    private final A first;
    private final B second;

    public Tuple(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Tuple<A, B> of(A first, B second) {
        return new Tuple<A, B>(first, second);
    }

    /** @return the first item */
    public A first() {
        return first;
    }

    /** @return the second item */
    public B second() {
        return second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }

    /** Maps each first item to its second item, in list order; a later duplicate key wins. */
    public static <K, V> Map<K, V> asMap(List<? extends Tuple<K, V>> tuples) {
        Map<K, V> result = Maps.newLinkedHashMap();
        for (Tuple<K, V> tuple : tuples) {
            result.put(tuple.first, tuple.second);
        }
        return result;
    }

    /**
     * A triple of values, with the same rule on its values.
     */
    public static class Truple<A, B, C> extends Tuple<A, B> {
        private final C third;

        public Truple(A first, B second, C third) {
            super(first, second);
            this.third = third;
        }

        public static <A, B, C> Truple<A, B, C> of(A first, B second, C third) {
            return new Truple<A, B, C>(first, second, third);
        }

        /** @return the third item */
        public C third() {
            return third;
        }

        public C getThird() {
            return third;
        }

        /** @return one array [first, second, third] per triple, for a JSON array of arrays */
        public static Object[][] asArray(List<? extends Truple<?, ?, ?>> truples) {
            Object[][] result = new Object[truples.size()][];
            for (int i = 0; i < truples.size(); i++) {
                Truple<?, ?, ?> truple = truples.get(i);
                result[i] = new Object[] { truple.first(), truple.second(), truple.third };
            }
            return result;
        }
    }
}
