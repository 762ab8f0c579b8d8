package org.a.a.a;

import java.util.BitSet;

/**
 * Stands in for ANTLR 4's ANTLRErrorListener (the obfuscated org.a.a.a.a_2). The hand-written
 * parsers of this runtime report only syntax errors (the last method); the three ambiguity reports
 * of ANTLR's adaptive prediction are kept for the implementations, and never called.
 */
public interface a_2 {

    void a(u parser, org.a.a.a.b.a_2 dfa, int startIndex, int stopIndex, int prediction, org.a.a.a.a.c_2 configs);

    void a(u parser, org.a.a.a.b.a_2 dfa, int startIndex, int stopIndex, BitSet alternatives, org.a.a.a.a.c_2 configs);

    void a(u parser, org.a.a.a.b.a_2 dfa, int startIndex, int stopIndex, boolean exact, BitSet alternatives, org.a.a.a.a.c_2 configs);

    /** A syntax error: offendingSymbol is the token (ac) where it was found. */
    void a(y<?, ?> recognizer, Object offendingSymbol, int line, int charPosition, String message, x exception);
}
