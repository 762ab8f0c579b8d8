/*
 * Small replacement for org.apktool:brut.j.common (BrutException), which apktool-lib needs but
 * Maven Central does not serve. Only the members apktool-lib 2.9.3 calls.
 */
package brut.common;

public class BrutException extends Exception {

    public BrutException() {
    }

    public BrutException(String message) {
        super(message);
    }

    public BrutException(String message, Throwable cause) {
        super(message, cause);
    }

    public BrutException(Throwable cause) {
        super(cause);
    }
}
