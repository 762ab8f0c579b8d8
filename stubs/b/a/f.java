package b.a;

/**
 * Stands in for JavaParser 1.0.x's ParseException (the obfuscated b.a.f): the source does not
 * parse; the cause is JavaParser's own exception.
 */
public class f extends Exception {

    public f(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
