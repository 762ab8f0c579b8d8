package org.a.a.a;

/**
 * Stands in for ANTLR 4's CharStream (the obfuscated org.a.a.a.f): the text a lexer reads.
 */
public interface f {

    int length();

    /** The char at index, or -1 past the end. */
    int charAt(int index);

    /** The text from start to stop, both inclusive. */
    String text(int start, int stop);
}
