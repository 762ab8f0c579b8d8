package com.g.a.b;

/**
 * Stands in for the document provider of the text-editor widget library (the obfuscated
 * com.g.a.b.g): what the view and its callers hold, a read view on one document f.
 * a(text) = setText, g() = line count, e(line) = offset of a 0-based line, n()/m() = can
 * undo/redo, o()/p() = undo/redo (caret offset after it, or -1), q() = clear the history.
 */
public class g implements CharSequence {

    private final f doc;

    public g() {
        this(new f(null));
    }

    public g(f doc) {
        this.doc = doc;
    }

    public f getDocument() {
        return doc;
    }

    public void a(CharSequence text) {
        doc.a(text);
    }

    public int g() {
        return doc.lineCount();
    }

    public int e(int line) {
        return doc.lineOffset(line);
    }

    public boolean n() {
        return doc.canUndo();
    }

    public boolean m() {
        return doc.canRedo();
    }

    public int o() {
        return doc.undo();
    }

    public int p() {
        return doc.redo();
    }

    public void q() {
        doc.clearHistory();
    }

    @Override
    public int length() {
        return doc.length();
    }

    @Override
    public char charAt(int index) {
        return doc.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return doc.subSequence(start, end);
    }

    @Override
    public String toString() {
        return doc.toString();
    }
}
