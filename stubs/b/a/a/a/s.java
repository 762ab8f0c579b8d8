package b.a.a.a;

import japa.parser.ast.body.VariableDeclaratorId;

/**
 * Stands in for JavaParser 1.0.x's VariableDeclaratorId; hands on to
 * com.google.code.javaparser:javaparser. b() = getName.
 */
public class s {

    private final VariableDeclaratorId node;

    public s(VariableDeclaratorId node) {
        this.node = node;
    }

    public String b() {
        return node.getName();
    }
}
