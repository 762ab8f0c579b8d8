package b.a.a;

import japa.parser.ast.CompilationUnit;

/**
 * Stands in for JavaParser 1.0.x's CompilationUnit, one parsed source file; hands on to
 * com.google.code.javaparser:javaparser. a(visitor, arg) = accept.
 */
public class c_2 {

    private final CompilationUnit unit;

    public c_2(CompilationUnit unit) {
        this.unit = unit;
    }

    public <A> void a(b.a.a.f.e_2<A> visitor, A arg) {
        unit.accept(visitor.visitor, arg);
    }
}
