package org.a.a.a.d;

/**
 * Stands in for ANTLR 4's RuleNode (the obfuscated org.a.a.a.d.g): a parse-tree node with children.
 */
public interface g extends d_2 {

    int getChildCount();

    d_2 getChild(int index);
}
