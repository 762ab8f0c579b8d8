/*
 * Small replacement for org.apktool:brut.j.common (TraversalUnknownFileException), not served by Maven Central.
 */
package brut.common;

public class TraversalUnknownFileException extends BrutException {

    public TraversalUnknownFileException(String message) {
        super(message);
    }
}
