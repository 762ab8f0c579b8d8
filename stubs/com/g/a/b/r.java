package com.g.a.b;

/**
 * Stands in for the pair class of the text-editor widget library (the obfuscated com.g.a.b.r, the
 * app's com.syntax.editor.text.Span): an int and a value. A highlight span is (start offset, kind),
 * running to the start of the next span; a replace-all result is (count, caret position).
 */
public class r<T> {

    private final int first;
    private final T second;

    public r(int first, T second) {
        this.first = first;
        this.second = second;
    }

    public int a() {
        return first;
    }

    public T b() {
        return second;
    }
}
