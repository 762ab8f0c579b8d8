package org.a.a.a;

/**
 * Stands in for ANTLR 4's Parser (the obfuscated org.a.a.a.u): the base of the hand-written
 * parsers (com.bralabex.r for smali, com.bralabex.xml.DocumentBuilder for XML). a(tokens) =
 * setTokenStream, cr() = getNumberOfSyntaxErrors.
 */
public abstract class u extends y<ac, Object> {

    protected af input;
    private int errors;

    public u(af input) {
        this.input = input;
    }

    public void a(af input) {
        this.input = input;
        errors = 0;
    }

    public int cr() {
        return errors;
    }

    protected ac lt(int k) {
        return input.lt(k);
    }

    protected int la(int k) {
        return input.lt(k).type;
    }

    /** Takes the next token into ctx (as a terminal child) and moves on. */
    protected ac take(v ctx) {
        ac t = input.lt(1);
        if (t.type != ac.EOF) {
            ctx.add(new org.a.a.a.d.i(t));
            input.consume();
        }
        return t;
    }

    protected void syntaxError(ac token, String message) {
        errors++;
        report(token, message);
    }

    /** Closes ctx at the last token taken (a context that took none keeps stop before start). */
    protected <C extends v> C close(C ctx) {
        ac next = input.lt(1);
        if (ctx.g == null) {
            ctx.g = ctx.lastToken();
        }
        if (ctx.f == null) {
            ctx.f = next;
        }
        return ctx;
    }
}
