package org.a.a.a.c;

/**
 * Stands in for ANTLR 4's Pair (the obfuscated org.a.a.a.c.m): two values, a and b.
 */
public class m<A, B> {

    public final A a;
    public final B b;

    public m(A a, B b) {
        this.a = a;
        this.b = b;
    }

    @Override
    public String toString() {
        return "(" + a + ", " + b + ")";
    }
}
