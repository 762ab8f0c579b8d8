package com.e.a.c;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for a Guava-style ImmutableList (the obfuscated com.e.a.c.w) and its Builder: a small
 * unmodifiable List. a(e) is ImmutableList.of(e); w.a_2 is the Builder, with c(e) = add and
 * a() = build.
 */
public class w<E> extends AbstractList<E> {

    private final Object[] elements;

    private w(Object[] elements) {
        this.elements = elements;
    }

    public static <E> w<E> a(E element) {
        return new w<>(new Object[]{element});
    }

    @SuppressWarnings("unchecked")
    @Override
    public E get(int index) {
        return (E) elements[index];
    }

    @Override
    public int size() {
        return elements.length;
    }

    public static class a_2<E> {

        private final List<E> items = new ArrayList<>();

        public a_2<E> c(E element) {
            items.add(element);
            return this;
        }

        public w<E> a() {
            return new w<>(items.toArray());
        }
    }
}
