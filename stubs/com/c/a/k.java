package com.c.a;

/**
 * Stands in for AndroidSVG's SVGParseException (the obfuscated com.c.a.k), whose constructors the
 * library keeps to itself: com.c.a.h wraps the library's exception in this one.
 */
public class k extends Exception {

    public k(String message, Throwable cause) {
        super(message, cause);
    }
}
