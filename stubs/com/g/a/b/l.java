package com.g.a.b;

import java.util.List;

/**
 * Stands in for the lexer task of the text-editor widget library (the obfuscated com.g.a.b.l):
 * the view hands it a copy of its text on a worker thread and colours the text with the spans it
 * returns. A subclass writes one span per token: (start offset, kind), each running to the next.
 */
public abstract class l {

    /**
     * Set by the view when a newer run replaces this one; a long tokenize may stop early, its
     * spans are dropped anyway.
     */
    protected volatile boolean finished;

    /**
     * Splits text into spans in ascending offset order.
     */
    public abstract void tokenize(CharSequence text, List<r<c_2.a_2>> spans);

    /**
     * The language that whole-word search asks about word characters: a lexer is its own one.
     */
    public l d() {
        return this;
    }

    public boolean isWordChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '_';
    }

    /**
     * True when the text at this char offset is marked as faulty; the view underlines the span
     * that starts there.
     */
    public boolean isAllowed(int index) {
        return false;
    }

    /**
     * Called by the view on its worker thread; clears the stop flag before tokenizing.
     */
    public void run(CharSequence text, List<r<c_2.a_2>> spans) {
        finished = false;
        tokenize(text, spans);
    }

    public void cancel() {
        finished = true;
    }

    public boolean isCancelled() {
        return finished;
    }
}
