package com.g.a.b;

/**
 * Stands in for the indenting text builder of the text-editor widget library (the obfuscated
 * com.g.a.b.i, the app's com.syntax.editor.text.TextBuilder): a StringBuilder whose every new line
 * starts with the current indent, which pushIndent and popIndent move by a number of spaces.
 */
public class i implements CharSequence {

    private final StringBuilder sb = new StringBuilder();
    private int indent;

    public i append(char ch) {
        sb.append(ch);
        if (ch == '\n') {
            for (int k = 0; k < indent; k++) sb.append(' ');
        }
        return this;
    }

    public i append(CharSequence text) {
        for (int k = 0; k < text.length(); k++) append(text.charAt(k));
        return this;
    }

    public void pushIndent(int width) {
        indent += width;
    }

    public void popIndent(int width) {
        indent = Math.max(0, indent - width);
    }

    @Override
    public int length() {
        return sb.length();
    }

    @Override
    public char charAt(int index) {
        return sb.charAt(index);
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        return sb.subSequence(start, end);
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
