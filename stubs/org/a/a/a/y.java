package org.a.a.a;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for ANTLR 4's Recognizer (the obfuscated org.a.a.a.y), the base of lexers and parsers:
 * it holds the error listeners. cD() = removeErrorListeners, a(listener) = addErrorListener.
 */
public abstract class y<S, I> {

    private final List<a_2> listeners = new ArrayList<>();

    public void cD() {
        listeners.clear();
    }

    public void a(a_2 listener) {
        listeners.add(listener);
    }

    /** Hands a syntax error at the token on to every listener. */
    protected void report(ac token, String message) {
        x e = new x(message, token);
        for (a_2 listener : new ArrayList<>(listeners)) {
            listener.a(this, token, token.line, token.column, message, e);
        }
    }
}
