package org.a.a.a.d;

/**
 * Stands in for ANTLR 4's ParseTreeVisitor (the obfuscated org.a.a.a.d.f): a(tree) = visit,
 * a(ruleNode) = visitChildren, a(terminal) = visitTerminal.
 */
public interface f<T> {

    T a(d_2 tree);

    T a(g node);

    T a(i node);
}
