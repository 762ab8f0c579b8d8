package com.bralabex;

import java.util.List;

import org.a.a.a.d.g;

/**
 * Stands in for the generated smali visitor (com.bralabex.p), the base visitor of the rule contexts
 * of the parser com.bralabex.r: each a(context) visits the children by default. The b(...)
 * methods give the value of a literal, of the access flags or the parameter types of a prototype
 * to a subclass that works them out; here they have none (null).
 */
public class p<T> extends org.a.a.a.d.a_2<T> {

    public T a(r.gb ctx) {
        return a((g) ctx);
    }

    public T a(r.q ctx) {
        return a((g) ctx);
    }

    public T a(r.gl ctx) {
        return a((g) ctx);
    }

    public T a(r.aj ctx) {
        return a((g) ctx);
    }

    public T a(r.z ctx) {
        return a((g) ctx);
    }

    public T a(r.fa ctx) {
        return a((g) ctx);
    }

    public T a(r.fh ctx) {
        return a((g) ctx);
    }

    public T a(r.a_2 ctx) {
        return a((g) ctx);
    }

    public T a(r.ad ctx) {
        return a((g) ctx);
    }

    public T a(r.fj ctx) {
        return a((g) ctx);
    }

    public T a(r.em ctx) {
        return a((g) ctx);
    }

    public T a(r.ae ctx) {
        return a((g) ctx);
    }

    public T a(r.af ctx) {
        return a((g) ctx);
    }

    public T a(r.ao ctx) {
        return a((g) ctx);
    }

    public T a(r.ap ctx) {
        return a((g) ctx);
    }

    public T a(r.aq ctx) {
        return a((g) ctx);
    }

    public T a(r.at ctx) {
        return a((g) ctx);
    }

    public T a(r.au ctx) {
        return a((g) ctx);
    }

    public T a(r.av ctx) {
        return a((g) ctx);
    }

    public T a(r.aw ctx) {
        return a((g) ctx);
    }

    public T a(r.ax ctx) {
        return a((g) ctx);
    }

    public T a(r.ay ctx) {
        return a((g) ctx);
    }

    public T a(r.az ctx) {
        return a((g) ctx);
    }

    public T a(r.ba ctx) {
        return a((g) ctx);
    }

    public T a(r.bb ctx) {
        return a((g) ctx);
    }

    public T a(r.bd ctx) {
        return a((g) ctx);
    }

    public T a(r.be ctx) {
        return a((g) ctx);
    }

    public T a(r.bf ctx) {
        return a((g) ctx);
    }

    public T a(r.bg ctx) {
        return a((g) ctx);
    }

    public T a(r.bh ctx) {
        return a((g) ctx);
    }

    public T a(r.bi ctx) {
        return a((g) ctx);
    }

    public T a(r.bj ctx) {
        return a((g) ctx);
    }

    public T a(r.bk ctx) {
        return a((g) ctx);
    }

    public T a(r.bl ctx) {
        return a((g) ctx);
    }

    public T a(r.bn ctx) {
        return a((g) ctx);
    }

    public T a(r.bo ctx) {
        return a((g) ctx);
    }

    public T a(r.bp ctx) {
        return a((g) ctx);
    }

    public T a(r.bq ctx) {
        return a((g) ctx);
    }

    public T a(r.br ctx) {
        return a((g) ctx);
    }

    public T a(r.bs ctx) {
        return a((g) ctx);
    }

    public T a(r.bu ctx) {
        return a((g) ctx);
    }

    public T a(r.bv ctx) {
        return a((g) ctx);
    }

    public T a(r.bw ctx) {
        return a((g) ctx);
    }

    public T a(r.by ctx) {
        return a((g) ctx);
    }

    public T a(r.bx ctx) {
        return a((g) ctx);
    }

    public T a(r.ca ctx) {
        return a((g) ctx);
    }

    public T a(r.cb ctx) {
        return a((g) ctx);
    }

    public T a(r.cc ctx) {
        return a((g) ctx);
    }

    public T a(r.cd ctx) {
        return a((g) ctx);
    }

    public T a(r.ce ctx) {
        return a((g) ctx);
    }

    public T a(r.cf ctx) {
        return a((g) ctx);
    }

    public Number b(r.em ctx) {
        return null;
    }

    public Number b(r.ae ctx) {
        return null;
    }

    public Number b(r.af ctx) {
        return null;
    }

    public Integer b(r.a_2 ctx) {
        return null;
    }

    public List<CharSequence> b(r.fh ctx) {
        return null;
    }
}
