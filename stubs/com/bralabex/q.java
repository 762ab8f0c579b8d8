package com.bralabex;

import java.util.HashMap;
import java.util.Map;

import org.a.a.a.ac;
import org.a.a.a.f;
import org.jf.dexlib2.AccessFlags;
import org.jf.dexlib2.Opcode;

/**
 * Stands in for the generated smali lexer (com.bralabex.q): a small hand-written lexer of smali
 * text for the parser com.bralabex.r. Whitespace and comments come out on the hidden channel.
 * Instruction names and access flags are those of dexlib2 (org.smali:dexlib2). Types are split
 * where smali writes them without a separator: in a prototype "(ILjava/lang/String;)V" and after
 * the ':' of "name:Ltype;". f() = nextToken.
 */
public class q extends org.a.a.a.r {

    public static final int WS = 1, COMMENT = 2, DIRECTIVE = 3, CLASS_DESCRIPTOR = 4,
            ARRAY_DESCRIPTOR = 5, PRIMITIVE_TYPE = 6, VOID_TYPE = 7, REGISTER = 8, ACCESS_SPEC = 9,
            INSTRUCTION = 10, WORD = 11, INT = 12, LONG = 13, SHORT = 14, BYTE = 15, FLOAT = 16,
            DOUBLE = 17, CHAR = 18, STRING = 19, BOOL = 20, NULL = 21, LABEL = 22, ARROW = 23,
            COLON = 24, COMMA = 25, LBRACE = 26, RBRACE = 27, LPAREN = 28, RPAREN = 29, EQUAL = 30,
            DOTDOT = 31, ERROR = 32;

    private static final Map<String, Opcode> OPCODES = new HashMap<>();

    static {
        for (Opcode op : Opcode.values()) {
            OPCODES.put(op.name, op);
        }
    }

    // 1: inside the parameters of a prototype, 2: one type comes next
    private int typeMode;

    public q(f input) {
        super(input);
    }

    /** The dexlib2 opcode of an instruction name, or null. */
    public static Opcode opcode(String name) {
        return OPCODES.get(name);
    }

    @Override
    protected void reset() {
        typeMode = 0;
    }

    @Override
    protected ac next() {
        int c = la(1);
        if (isSpace(c)) {
            while (isSpace(la(1))) {
                advance();
            }
            return emit(WS, ac.HIDDEN_CHANNEL);
        }
        if (c == '#') {
            while (la(1) != -1 && la(1) != '\n' && la(1) != '\r') {
                advance();
            }
            return emit(COMMENT, ac.HIDDEN_CHANNEL);
        }
        if (typeMode != 0) {
            if (typeMode == 1 && c == ')') {
                advance();
                typeMode = 2;
                return emit(RPAREN);
            }
            int type = scanType();
            if (type != 0) {
                if (typeMode == 2) {
                    typeMode = 0;
                }
                return emit(type);
            }
            typeMode = 0;
        }
        switch (c) {
            case '{':
                advance();
                return emit(LBRACE);
            case '}':
                advance();
                return emit(RBRACE);
            case ',':
                advance();
                return emit(COMMA);
            case '=':
                advance();
                return emit(EQUAL);
            case '(':
                advance();
                typeMode = 1;
                return emit(LPAREN);
            case ')':
                advance();
                return emit(RPAREN);
            case '"':
                return quoted('"', STRING);
            case '\'':
                return quoted('\'', CHAR);
            case ':':
                return colon();
            case '.':
                if (la(2) == '.') {
                    advance(2);
                    return emit(DOTDOT);
                }
                if (isLetter(la(2))) {
                    return directive();
                }
                break;
            case '-':
                if (la(2) == '>') {
                    advance(2);
                    return emit(ARROW);
                }
                break;
        }
        if (c == '-' || c == '+' || isDigit(c)) {
            int type = number();
            if (type != 0) {
                return emit(type);
            }
        }
        if (c == 'L' || c == '[') {
            int type = scanType();
            if (type != 0) {
                return emit(type);
            }
        }
        if (c == '@') {
            advance();
            return emit(WORD);
        }
        if (isNameChar(c)) {
            // "invoke-static@Lp/A;->m()V": the method handle kind ends at the '@'
            while (isNameChar(la(1)) && !(la(1) == '-' && la(2) == '>') && !(la(1) == '@' && (la(2) == 'L' || la(2) == '['))) {
                advance();
            }
            return emit(wordType(tokenText()));
        }
        advance();
        // Here the unknown character becomes an ERROR token of its own. An ANTLR-generated lexer
        // reports the same message but skips the character and gives no token for it.
        return error(emit(ERROR), "token recognition error at: '" + tokenText() + "'");
    }

    private ac directive() {
        advance();
        while (isLetter(la(1)) || la(1) == '-') {
            advance();
        }
        String name = tokenText();
        if (name.equals(".end") || name.equals(".restart")) {
            int n = 1;
            while (la(n) == ' ' || la(n) == '\t') {
                n++;
            }
            if (n > 1 && isLetter(la(n))) {
                advance(n - 1);
                while (isLetter(la(1)) || la(1) == '-') {
                    advance();
                }
            }
        }
        return emit(DIRECTIVE);
    }

    // a label where ':' follows a separator, else the ':' of "name:type"
    private ac colon() {
        int before = pos > 0 ? input.charAt(pos - 1) : ' ';
        if (!isSpace(before) && before != ',' && before != '{') {
            advance();
            typeMode = 2;
            return emit(COLON);
        }
        advance();
        while (isNameChar(la(1))) {
            advance();
        }
        return emit(LABEL);
    }

    private ac quoted(int quote, int type) {
        advance();
        while (la(1) != -1 && la(1) != quote && la(1) != '\n') {
            if (la(1) == '\\') {
                advance();
            }
            advance();
        }
        if (la(1) == quote) {
            advance();
            return emit(type);
        }
        return error(emit(type), "token recognition error at: '" + tokenText() + "'");
    }

    // one type descriptor at the current position: its token type, or 0 (nothing taken)
    private int scanType() {
        int n = 1;
        while (la(n) == '[') {
            n++;
        }
        int c = la(n);
        int type;
        if (c == 'L') {
            int end = n + 1;
            while (la(end) != ';' && la(end) != -1 && !isSpace(la(end)) && "(),{}:=#\"".indexOf(la(end)) < 0) {
                end++;
            }
            if (la(end) != ';' || end == n + 1) {
                return 0;
            }
            n = end;
            type = CLASS_DESCRIPTOR;
        } else if (c == 'V' && n == 1) {
            type = VOID_TYPE;
        } else if (c != -1 && "ZBSCIJFD".indexOf(c) >= 0) {
            type = PRIMITIVE_TYPE;
        } else {
            return 0;
        }
        boolean array = la(1) == '[';
        advance(n);
        return array ? ARRAY_DESCRIPTOR : type;
    }

    // a number literal: its token type, or 0 (nothing taken)
    private int number() {
        int n = 1;
        if (la(1) == '-' || la(1) == '+') {
            n++;
        }
        if (isLetter(la(n))) {
            return 0;
        }
        int type = INT;
        if (la(n) == '0' && (la(n + 1) == 'x' || la(n + 1) == 'X')) {
            n += 2;
            if (!isHex(la(n))) {
                return 0;
            }
            while (isHex(la(n))) {
                n++;
            }
        } else {
            if (!isDigit(la(n))) {
                return 0;
            }
            while (isDigit(la(n))) {
                n++;
            }
            if (la(n) == '.' && isDigit(la(n + 1))) {
                n++;
                while (isDigit(la(n))) {
                    n++;
                }
                type = DOUBLE;
            }
            if ((la(n) == 'e' || la(n) == 'E') && (isDigit(la(n + 1)) || ((la(n + 1) == '-' || la(n + 1) == '+') && isDigit(la(n + 2))))) {
                n += 2;
                while (isDigit(la(n))) {
                    n++;
                }
                type = DOUBLE;
            }
        }
        switch (la(n)) {
            case 'L': case 'l':
                type = type == INT ? LONG : 0;
                n++;
                break;
            case 'S': case 's':
                type = type == INT ? SHORT : 0;
                n++;
                break;
            case 'T': case 't':
                type = type == INT ? BYTE : 0;
                n++;
                break;
            case 'F': case 'f':
                type = FLOAT;
                n++;
                break;
            case 'D': case 'd':
                type = DOUBLE;
                n++;
                break;
        }
        // digits run into a name ("1abc"): not a number
        if (type == 0 || (isNameChar(la(n)) && la(n) != '-' && la(n) != '+')) {
            return 0;
        }
        advance(n - 1);
        return type;
    }

    private static int wordType(String word) {
        if (word.length() > 1 && (word.charAt(0) == 'v' || word.charAt(0) == 'p') && allDigits(word, 1)) {
            return REGISTER;
        }
        if (OPCODES.containsKey(word)) {
            return INSTRUCTION;
        }
        if (AccessFlags.getAccessFlag(word) != null) {
            return ACCESS_SPEC;
        }
        switch (word) {
            case "true": case "false":
                return BOOL;
            case "null":
                return NULL;
            case "Infinity": case "-Infinity": case "+Infinity": case "NaN": case "-NaN":
            case "Infinityd": case "-Infinityd": case "NaNd":
                return DOUBLE;
            case "Infinityf": case "-Infinityf": case "NaNf":
                return FLOAT;
        }
        return WORD;
    }

    private static boolean allDigits(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            if (!isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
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

    private static boolean isLetter(int c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    private static boolean isNameChar(int c) {
        return isLetter(c) || isDigit(c) || c == '_' || c == '$' || c == '-' || c == '+' || c == '/'
                || c == '<' || c == '>' || c == '@' || c >= 0x80;
    }
}
