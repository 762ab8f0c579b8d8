/*
 * Declares a visitor contract over classes nested in GrammarParser. It has one overloaded visit
 * method per class, and every overload returns the same type parameter T, so a single
 * implementation turns any of these nodes into one kind of result. None of the methods has a body,
 * so every concrete implementer must supply all of them, plus whatever org.a.a.a.d.f requires.
 */
package com.bralabex;

/**
 * The same T is passed on as the type argument of org.a.a.a.d.f, so the methods inherited from it
 * and the visit overloads declared here share one result type.
 */
public interface NodeVisitor2<T> extends org.a.a.a.d.f<T> {
    /**
     * Java picks among these overloads at compile time from the argument's declared type. A node
     * held through a broader reference type therefore does not select its specific overload here,
     * whatever its runtime class is.
     */
    T visit(GrammarParser.a_2 node);

    T visit(GrammarParser.aa node);

    T visit(GrammarParser.ab node);

    T visit(GrammarParser.ac node);

    T visit(GrammarParser.ae node);

    T visit(GrammarParser.af  node);

    T visit(GrammarParser.ag  node);

    T visit(GrammarParser.ah  node);

    T visit(GrammarParser.ai  node);

    T visit(GrammarParser.aj  node);

    T visit(GrammarParser.ak  node);

    T visit(GrammarParser.al  node);

    T visit(GrammarParser.am  node);

    T visit(GrammarParser.an  node);

    T visit(GrammarParser.ao  node);

    T visit(GrammarParser.ap  node);

    T visit(GrammarParser.aq  node);

    T visit(GrammarParser.ar  node);

    T visit(GrammarParser.as  node);

    T visit(GrammarParser.au  node);

    T visit(GrammarParser.av  node);

    T visit(GrammarParser.aw  node);

    T visit(GrammarParser.ax  node);

    T visit(GrammarParser.ay  node);

    T visit(GrammarParser.az  node);

    T visit(GrammarParser.b_2 node);

    T visit(GrammarParser.ba  node);

    T visit(GrammarParser.bb  node);

    T visit(GrammarParser.bc  node);

    T visit(GrammarParser.bd  node);

    T visit(GrammarParser.be  node);

    T visit(GrammarParser.bf  node);

    T visit(GrammarParser.bg  node);

    T visit(GrammarParser.bi  node);

    T visit(GrammarParser.bj  node);

    T visit(GrammarParser.bk  node);

    T visit(GrammarParser.bl  node);

    T visit(GrammarParser.bm  node);

    T visit(GrammarParser.bo  node);

    T visit(GrammarParser.bp  node);

    T visit(GrammarParser.bq  node);

    T visit(GrammarParser.bs  node);

    T visit(GrammarParser.bt  node);

    /**
     * A bare null argument matches every overload equally, so such a call is ambiguous and needs a
     * cast to one node class to compile.
     */
    T visit(GrammarParser.bv  node);

    T visit(GrammarParser.bw  node);

    T visit(GrammarParser.bx  node);

    T visit(GrammarParser.by  node);

    T visit(GrammarParser.bz  node);

    T visit(GrammarParser.ca  node);

    T visit(GrammarParser.cb  node);

    T visit(GrammarParser.cc  node);

    T visit(GrammarParser.cd  node);

    T visit(GrammarParser.ce  node);

    T visit(GrammarParser.cf  node);

    T visit(GrammarParser.ch  node);

    T visit(GrammarParser.ci  node);

    T visit(GrammarParser.cj  node);

    T visit(GrammarParser.ck  node);

    T visit(GrammarParser.cl  node);

    T visit(GrammarParser.cm  node);

    T visit(GrammarParser.cn  node);

    T visit(GrammarParser.co  node);

    T visit(GrammarParser.cp  node);

    T visit(GrammarParser.cq  node);

    T visit(GrammarParser.cr  node);

    T visit(GrammarParser.cs  node);

    T visit(GrammarParser.ct  node);

    T visit(GrammarParser.cu  node);

    T visit(GrammarParser.d_2 node);

    T visit(GrammarParser.e_2 node);

    T visit(GrammarParser.f   node);

    T visit(GrammarParser.g   node);

    T visit(GrammarParser.h   node);

    T visit(GrammarParser.i   node);

    T visit(GrammarParser.j   node);

    T visit(GrammarParser.k   node);

    T visit(GrammarParser.l   node);

    T visit(GrammarParser.m   node);

    T visit(GrammarParser.n   node);

    T visit(GrammarParser.o   node);

    T visit(GrammarParser.q   node);

    T visit(GrammarParser.r   node);

    T visit(GrammarParser.s   node);

    T visit(GrammarParser.u   node);

    T visit(GrammarParser.v   node);

    T visit(GrammarParser.w   node);

    T visit(GrammarParser.x   node);

    T visit(GrammarParser.y_2 node);

    /**
     * Adding a visit method without a default body makes every existing implementation fail to
     * compile until it adds the matching method.
     */
    T visit(GrammarParser.z   node);
}
