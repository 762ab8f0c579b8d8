/*
 * Small replacement for org.apktool:brut.j.common (RootUnknownFileException), not served by Maven Central.
 */
package brut.common;

public class RootUnknownFileException extends BrutException {

    public RootUnknownFileException(String message) {
        super(message);
    }
}
