package org.a.a.a;

/**
 * Stands in for ANTLR 4's TokenStream (the obfuscated org.a.a.a.af): the tokens a parser reads;
 * l (CommonTokenStream) is the one implementation.
 */
public interface af {

    /** The k-th token ahead on the default channel (1 = the next one); EOF past the end. */
    ac lt(int k);

    /** Moves past the next token on the default channel. */
    void consume();
}
