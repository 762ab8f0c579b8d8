package org.a.a.a.b;

/**
 * Stands in for ANTLR 4's DFA (the obfuscated org.a.a.a.b.a_2). It appears only in the ambiguity
 * reports of the error listener, which the hand-written parsers never make.
 */
public class a_2 {
}
