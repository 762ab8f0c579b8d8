/*
 * Small replacement for org.apktool:brut.j.common (InvalidUnknownFileException), not served by Maven Central.
 */
package brut.common;

public class InvalidUnknownFileException extends BrutException {

    public InvalidUnknownFileException(String message) {
        super(message);
    }
}
