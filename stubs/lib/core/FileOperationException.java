/*
 * The file-operation error of the library the app bundles, thrown by
 * lib.io.DirectoryUtils.copyDirectory. Written from its callers.
 */
package lib.core;

public class FileOperationException extends Exception {

    public FileOperationException(String message) {
        super(message);
    }

    public FileOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
