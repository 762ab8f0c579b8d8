package org.a.a.a;

/**
 * Stands in for ANTLR 4's RecognitionException (the obfuscated org.a.a.a.x): a syntax error at a
 * token, handed to the error listeners.
 */
public class x extends RuntimeException {

    private final ac token;

    public x(String message, ac token) {
        super(message);
        this.token = token;
    }

    public ac getToken() {
        return token;
    }
}
