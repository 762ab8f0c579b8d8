package b.a.a.a;

import japa.parser.ast.body.VariableDeclarator;
import japa.parser.ast.expr.Expression;

/**
 * Stands in for JavaParser 1.0.x's VariableDeclarator (the obfuscated b.a.a.a.r); hands on to
 * com.google.code.javaparser:javaparser. a() = getId, b() = getInit (null without a value).
 */
public class r {

    private final VariableDeclarator node;

    public r(VariableDeclarator node) {
        this.node = node;
    }

    public s a() {
        return new s(node.getId());
    }

    public Expression b() {
        return node.getInit();
    }
}
