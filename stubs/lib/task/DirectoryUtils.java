/*
 * The task-cancel call of the resource decoder/builder library the app bundles
 * (AbstractTask's cancel button). It ends the aapt processes the library is waiting for, so a
 * cancelled build or decode stops at once; the task's thread is interrupted by AbstractTask.
 */
package lib.task;

import brut.util.OS;

public class DirectoryUtils {

    public static void abort() {
        OS.destroyAll();
    }
}
