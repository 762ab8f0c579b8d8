package c.a.a;

import pxb.android.axml.AxmlVisitor;
import pxb.android.axml.NodeVisitor;

/**
 * Stands in for the binary XML NodeVisitor of the axml library (the obfuscated c.a.a.e_2); hands
 * on to pxb.android.axml of de.upb.cs.swt:axml. a(ns, name) = child, a(ns, name, resourceId,
 * type, value) = attr, a() = end; each passes on to the next visitor unless overridden.
 * It extends AxmlVisitor, not NodeVisitor, so that namespace declarations pass along the chain.
 */
public class e_2 extends AxmlVisitor {

    public e_2(e_2 next) {
        super(next);
    }

    e_2(NodeVisitor next) {
        super(next);
    }

    public e_2 a(String ns, String name) {
        NodeVisitor child = super.child(ns, name);
        if (child == null || child instanceof e_2) {
            return (e_2) child;
        }
        return new e_2(child);
    }

    public void a(String ns, String name, int resourceId, int type, Object obj) {
        super.attr(ns, name, resourceId, type, obj);
    }

    public void a() {
        super.end();
    }

    @Override
    public final NodeVisitor child(String ns, String name) {
        return a(ns, name);
    }

    @Override
    public final void attr(String ns, String name, int resourceId, int type, Object obj) {
        a(ns, name, resourceId, type, obj);
    }

    @Override
    public final void end() {
        a();
    }
}
