package org.a.a.a;

/**
 * Stands in for ANTLR 4's Token (the obfuscated org.a.a.a.ac), in the small runtime of stubs/org/a/a/a
 * that the hand-written XML and smali lexers and parsers use. a() = getType (-1 at the end of input),
 * b() = getText, f() = getStartIndex, g() = getStopIndex (char offsets, the stop one inclusive).
 */
public class ac {

    public static final int EOF = -1;
    public static final int DEFAULT_CHANNEL = 0;
    public static final int HIDDEN_CHANNEL = 1;

    final int type;
    final String text;
    final int start, stop, line, column, channel;
    int index = -1;

    public ac(int type, String text, int start, int stop, int line, int column, int channel) {
        this.type = type;
        this.text = text;
        this.start = start;
        this.stop = stop;
        this.line = line;
        this.column = column;
        this.channel = channel;
    }

    public int a() {
        return type;
    }

    public String b() {
        return text;
    }

    public int f() {
        return start;
    }

    public int g() {
        return stop;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    public int getChannel() {
        return channel;
    }

    /** The position in its token stream, -1 before the stream has taken it. */
    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return text;
    }
}
