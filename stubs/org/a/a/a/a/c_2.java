package org.a.a.a.a;

/**
 * Stands in for ANTLR 4's ATNConfigSet (the obfuscated org.a.a.a.a.c_2). It appears only in the
 * ambiguity reports of the error listener, which the hand-written parsers never make.
 */
public class c_2 {
}
