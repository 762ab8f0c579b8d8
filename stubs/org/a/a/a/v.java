package org.a.a.a;

import java.util.ArrayList;
import java.util.List;

import org.a.a.a.d.d_2;
import org.a.a.a.d.f;
import org.a.a.a.d.g;
import org.a.a.a.d.i;

/**
 * Stands in for ANTLR 4's ParserRuleContext (the obfuscated org.a.a.a.v): a node of a parse tree
 * with its children, f = start token, g = stop token. a(visitor) = accept, n() = getText (the text
 * of the tokens below it, hidden ones left out).
 */
public class v implements g {

    public ac f, g;
    public v parent;
    protected final List<d_2> children = new ArrayList<>();

    public void add(d_2 child) {
        if (child instanceof v) {
            ((v) child).parent = this;
        }
        children.add(child);
        if (f == null) {
            f = child instanceof i ? ((i) child).a() : ((v) child).f;
        }
    }

    ac lastToken() {
        for (int n = children.size() - 1; n >= 0; n--) {
            d_2 child = children.get(n);
            ac t = child instanceof i ? ((i) child).a() : ((v) child).g;
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    @Override
    public <T> T a(f<? extends T> visitor) {
        return visitor.a((g) this);
    }

    @Override
    public String n() {
        StringBuilder sb = new StringBuilder();
        for (d_2 child : children) {
            sb.append(child.n());
        }
        return sb.toString();
    }

    @Override
    public int getChildCount() {
        return children.size();
    }

    @Override
    public d_2 getChild(int index) {
        return children.get(index);
    }

    /** The index-th terminal child of the token type, or null. */
    public i token(int type, int index) {
        for (d_2 child : children) {
            if (child instanceof i && ((i) child).a().a() == type && index-- == 0) {
                return (i) child;
            }
        }
        return null;
    }

    public List<i> tokens(int type) {
        List<i> list = new ArrayList<>();
        for (d_2 child : children) {
            if (child instanceof i && ((i) child).a().a() == type) {
                list.add((i) child);
            }
        }
        return list;
    }

    /** The index-th child context of the class, or null. */
    public <C extends v> C rule(Class<C> type, int index) {
        for (d_2 child : children) {
            if (type.isInstance(child) && index-- == 0) {
                return type.cast(child);
            }
        }
        return null;
    }

    public <C extends v> List<C> rules(Class<C> type) {
        List<C> list = new ArrayList<>();
        for (d_2 child : children) {
            if (type.isInstance(child)) {
                list.add(type.cast(child));
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return n();
    }
}
