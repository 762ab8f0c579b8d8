package org.a.a.a;

/**
 * Stands in for ANTLR 4's Lexer (the obfuscated org.a.a.a.r): the base of the hand-written lexers
 * (com.bralabex.q for smali, com.bralabex.xml.Tokenizer for XML). a(input) = setInputStream,
 * f() = nextToken; a subclass scans one token in next() with the helpers below.
 */
public abstract class r extends y<ac, Object> {

    protected f input;
    protected int pos, line, column;
    private int start, startLine, startColumn;

    public r(f input) {
        a(input);
    }

    public void a(f input) {
        this.input = input;
        pos = 0;
        line = 1;
        column = 0;
        reset();
    }

    /** Called on a new input: a subclass clears its modes here. */
    protected void reset() {
    }

    public ac f() {
        if (input == null || pos >= input.length()) {
            return new ac(ac.EOF, "<EOF>", pos, pos - 1, line, column, ac.DEFAULT_CHANNEL);
        }
        mark();
        return next();
    }

    /** Scans the token that starts at the current position (there is at least one char). */
    protected abstract ac next();

    /** Starts the current token here, after chars that belong to no token. */
    protected void mark() {
        start = pos;
        startLine = line;
        startColumn = column;
    }

    /** The char k places ahead (1 = the current one), -1 past the end. */
    protected int la(int k) {
        return input.charAt(pos + k - 1);
    }

    protected boolean lookingAt(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (input.charAt(pos + i) != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    protected void advance() {
        if (input.charAt(pos) == '\n') {
            line++;
            column = 0;
        } else {
            column++;
        }
        pos++;
    }

    protected void advance(int n) {
        for (int i = 0; i < n && pos < input.length(); i++) {
            advance();
        }
    }

    /** The token from its start to the current position. */
    protected ac emit(int type, int channel) {
        return new ac(type, input.text(start, pos - 1), start, pos - 1, startLine, startColumn, channel);
    }

    protected ac emit(int type) {
        return emit(type, ac.DEFAULT_CHANNEL);
    }

    /** The text scanned so far for the current token. */
    protected String tokenText() {
        return input.text(start, pos - 1);
    }

    /** Reports a lexical error at the token and hands the token back. */
    protected ac error(ac token, String message) {
        report(token, message);
        return token;
    }
}
