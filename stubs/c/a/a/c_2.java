package c.a.a;

import pxb.android.axml.NodeVisitor;

/**
 * Stands in for the binary XML AxmlVisitor of the axml library (the obfuscated c.a.a.c_2): the
 * document visitor that b_2 (the reader) drives. See e_2.
 */
public class c_2 extends e_2 {

    public c_2(e_2 next) {
        super(next);
    }

    c_2(NodeVisitor next) {
        super(next);
    }
}
