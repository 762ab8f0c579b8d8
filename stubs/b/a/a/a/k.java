package b.a.a.a;

import java.util.ArrayList;
import java.util.List;

import japa.parser.ast.body.FieldDeclaration;
import japa.parser.ast.body.VariableDeclarator;
import japa.parser.ast.type.Type;

/**
 * Stands in for JavaParser 1.0.x's FieldDeclaration (the obfuscated b.a.a.a.k); hands on to
 * com.google.code.javaparser:javaparser. b() = getType, c() = getVariables, f() = getBeginLine.
 */
public class k {

    public final FieldDeclaration node;

    public k(FieldDeclaration node) {
        this.node = node;
    }

    public Type b() {
        return node.getType();
    }

    public List<r> c() {
        List<r> list = new ArrayList<>();
        for (VariableDeclarator var : node.getVariables()) {
            list.add(new r(var));
        }
        return list;
    }

    public int f() {
        return node.getBeginLine();
    }
}
