package b.a.a.a;

import japa.parser.ast.body.Parameter;
import japa.parser.ast.type.Type;

/**
 * Stands in for JavaParser 1.0.x's Parameter (the obfuscated b.a.a.a.p); hands on to
 * com.google.code.javaparser:javaparser. d() = getType, b() = getId.
 */
public class p {

    private final Parameter node;

    public p(Parameter node) {
        this.node = node;
    }

    public Type d() {
        return node.getType();
    }

    public s b() {
        return new s(node.getId());
    }
}
