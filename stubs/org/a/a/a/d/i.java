package org.a.a.a.d;

import org.a.a.a.ac;

/**
 * Stands in for ANTLR 4's TerminalNode (the obfuscated org.a.a.a.d.i): a leaf holding one token.
 * a() = getSymbol; its text is also its toString().
 */
public class i implements d_2 {

    private final ac symbol;

    public i(ac symbol) {
        this.symbol = symbol;
    }

    public ac a() {
        return symbol;
    }

    @Override
    public <T> T a(f<? extends T> visitor) {
        return visitor.a(this);
    }

    @Override
    public String n() {
        return symbol.b();
    }

    @Override
    public String toString() {
        return symbol.b();
    }
}
