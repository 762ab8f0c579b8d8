package b.a.a.f;

import b.a.a.a.k;
import b.a.a.a.m;
import japa.parser.ast.body.FieldDeclaration;
import japa.parser.ast.body.MethodDeclaration;
import japa.parser.ast.visitor.VoidVisitorAdapter;

/**
 * Stands in for JavaParser 1.0.x's VoidVisitorAdapter (the obfuscated b.a.a.f.e_2); hands on to
 * com.google.code.javaparser:javaparser. a(field, arg) and a(method, arg) are its visit methods for
 * field and method declarations: by default they go on into the declaration, an override that
 * does not call them does not.
 */
public class e_2<A> {

    public final VoidVisitorAdapter<A> visitor = new VoidVisitorAdapter<A>() {
        @Override
        public void visit(FieldDeclaration n, A arg) {
            e_2.this.a(new k(n), arg);
        }

        @Override
        public void visit(MethodDeclaration n, A arg) {
            e_2.this.a(new m(n), arg);
        }
    };

    public void a(k field, A arg) {
        field.node.getType().accept(visitor, arg);
        for (japa.parser.ast.body.VariableDeclarator var : field.node.getVariables()) {
            var.accept(visitor, arg);
        }
    }

    public void a(m method, A arg) {
        if (method.node.getBody() != null) {
            method.node.getBody().accept(visitor, arg);
        }
    }
}
