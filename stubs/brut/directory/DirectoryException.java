/*
 * Small replacement for org.apktool:brut.j.dir (DirectoryException), not served by Maven Central.
 */
package brut.directory;

import brut.common.BrutException;

public class DirectoryException extends BrutException {

    public DirectoryException(String message) {
        super(message);
    }

    public DirectoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public DirectoryException(Throwable cause) {
        super(cause);
    }
}
