package org.a.a.a.d;

/**
 * Stands in for ANTLR 4's AbstractParseTreeVisitor: visits every child in turn and gives back the
 * result of the last one; a terminal gives null.
 */
public abstract class a_2<T> implements f<T> {

    @Override
    public T a(d_2 tree) {
        return tree.a(this);
    }

    @Override
    public T a(g node) {
        T result = null;
        for (int n = 0; n < node.getChildCount(); n++) {
            result = node.getChild(n).a(this);
        }
        return result;
    }

    @Override
    public T a(i node) {
        return null;
    }
}
