/*
 * Token types match the grammars-v4 XMLLexer, but some token texts and the handling of bad input
 * differ from what that ANTLR lexer gives.
 */
package com.bralabex.xml;

import org.a.a.a.ac;
import org.a.a.a.f;
import org.a.a.a.r;

/**
 * Stands in for the generated XML lexer (com.bralabex.t, here com.bralabex.xml.Tokenizer): a small
 * hand-written lexer with the token types of the ANTLR grammars-v4 XMLLexer. Whitespace inside a
 * tag is skipped; a DTD declaration is kept as a token. f() = nextToken.
 */
public class Tokenizer extends r {

    public static final int COMMENT = 1, CDATA = 2, DTD = 3, EntityRef = 4, CharRef = 5, SEA_WS = 6,
            OPEN = 7, XMLDeclOpen = 8, TEXT = 9, CLOSE = 10, SPECIAL_CLOSE = 11, SLASH_CLOSE = 12,
            SLASH = 13, EQUALS = 14, STRING = 15, Name = 16, S = 17, PI = 18;

    /** The names of the token types, by type. */
    public static final String[] GRAMMAR = {null, "COMMENT", "CDATA", "DTD", "EntityRef", "CharRef",
            "SEA_WS", "OPEN", "XMLDeclOpen", "TEXT", "CLOSE", "SPECIAL_CLOSE", "SLASH_CLOSE", "SLASH",
            "EQUALS", "STRING", "Name", "S", "PI"};

    private boolean inside;

    public Tokenizer(f input) {
        super(input);
    }

    @Override
    protected void reset() {
        inside = false;
    }

    @Override
    protected ac next() {
        return inside ? nextInside() : nextOutside();
    }

    private ac nextOutside() {
        int c = la(1);
        if (c == '<') {
            if (lookingAt("<!--")) {
                return until("-->", COMMENT);
            }
            if (lookingAt("<![CDATA[")) {
                return until("]]>", CDATA);
            }
            if (lookingAt("<!")) {
                return until(">", DTD);
            }
            if (lookingAt("<?xml") && isSpace(la(6))) {
                // Unlike the grammars-v4 XMLDeclOpen, whose text takes in the whitespace character
                // after '<?xml', this token's text is '<?xml' alone.
                advance(5);
                inside = true;
                return emit(XMLDeclOpen);
            }
            if (lookingAt("<?")) {
                return until("?>", PI);
            }
            advance();
            inside = true;
            return emit(OPEN);
        }
        if (c == '&') {
            advance();
            if (la(1) == '#') {
                advance();
                boolean hex = la(1) == 'x';
                if (hex) {
                    advance();
                }
                int digits = 0;
                while (hex ? isHex(la(1)) : isDigit(la(1))) {
                    advance();
                    digits++;
                }
                if (digits > 0 && la(1) == ';') {
                    advance();
                    return emit(CharRef);
                }
            } else if (isNameStart(la(1))) {
                while (isNameChar(la(1))) {
                    advance();
                }
                if (la(1) == ';') {
                    advance();
                    return emit(EntityRef);
                }
            }
            // Where an ANTLR lexer reports such input and emits no token for it, this stub keeps
            // the characters read, e.g. '&x' without ';', as one TEXT token.
            return error(emit(TEXT), "token recognition error at: '" + tokenText() + "'");
        }
        boolean blank = true;
        while (la(1) != -1 && la(1) != '<' && la(1) != '&') {
            blank &= isSpace(la(1));
            advance();
        }
        return emit(blank ? SEA_WS : TEXT);
    }

    private ac nextInside() {
        while (true) {
            while (isSpace(la(1))) {
                advance();
            }
            mark();
            int c = la(1);
            if (c == -1) {
                return f();
            }
            if (c == '>') {
                return pop(1, CLOSE);
            }
            if (lookingAt("?>")) {
                return pop(2, SPECIAL_CLOSE);
            }
            if (lookingAt("/>")) {
                return pop(2, SLASH_CLOSE);
            }
            if (c == '/') {
                return start(1, SLASH);
            }
            if (c == '=') {
                return start(1, EQUALS);
            }
            if (c == '"' || c == '\'') {
                advance();
                while (la(1) != -1 && la(1) != c && la(1) != '<') {
                    advance();
                }
                if (la(1) == c) {
                    advance();
                    return emit(STRING);
                }
                return error(emit(STRING), "token recognition error at: '" + tokenText() + "'");
            }
            if (isNameStart(c)) {
                while (isNameChar(la(1))) {
                    advance();
                }
                return emit(Name);
            }
            // ANTLR's INSIDE mode has no rule for '<' and drops it as a recognition error, staying
            // in that mode.
            if (c == '<') {
                // a tag left open: the next tag starts here
                inside = false;
                return nextOutside();
            }
            advance();
            error(emit(TEXT), "token recognition error at: '" + tokenText() + "'");
        }
    }

    private ac start(int length, int type) {
        advance(length);
        return emit(type);
    }

    private ac pop(int length, int type) {
        ac t = start(length, type);
        inside = false;
        return t;
    }

    private ac until(String end, int type) {
        while (la(1) != -1 && !lookingAt(end)) {
            advance();
        }
        if (la(1) == -1) {
            return error(emit(type), "token recognition error at: '" + end + "' missing");
        }
        advance(end.length());
        return emit(type);
    }

    private static boolean isSpace(int c) {
        return c == ' ' || c == '\t' || c == '\r' || c == '\n';
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isHex(int c) {
        return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private static boolean isNameStart(int c) {
        return c == ':' || c == '_' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= 0xC0 && c != 0xD7 && c != 0xF7);
    }

    private static boolean isNameChar(int c) {
        return isNameStart(c) || c == '-' || c == '.' || isDigit(c) || c == 0xB7;
    }
}
