package b.a.a.a;

import java.util.ArrayList;
import java.util.List;

import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.body.Parameter;
import japa.parser.ast.type.Type;

/**
 * Stands in for JavaParser 1.0.x's MethodDeclaration (the obfuscated b.a.a.a.m); hands on to
 * com.google.code.javaparser:javaparser. q() = getType, d() = getName, n() = getParameters (null
 * when there are none), f() = getBeginLine.
 */
public class m {

    public final MethodDeclaration node;

    public m(MethodDeclaration node) {
        this.node = node;
    }

    public Type q() {
        return node.getType();
    }

    public String d() {
        return node.getName();
    }

    public List<p> n() {
        if (node.getParameters() == null) {
            return null;
        }
        List<p> list = new ArrayList<>();
        for (Parameter param : node.getParameters()) {
            list.add(new p(param));
        }
        return list;
    }

    public int f() {
        return node.getBeginLine();
    }
}
