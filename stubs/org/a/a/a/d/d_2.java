package org.a.a.a.d;

/**
 * Stands in for ANTLR 4's ParseTree (the obfuscated org.a.a.a.d.d_2): a(visitor) = accept,
 * n() = getText.
 */
public interface d_2 {

    <T> T a(f<? extends T> visitor);

    String n();
}
