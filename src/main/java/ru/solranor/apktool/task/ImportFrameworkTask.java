/*
 * Runs a FileTask titled import_framework that has no file browser attached. For the given file,
 * it builds an a_2 object around this task, sets its a_5 field to d_2.t and calls a(file). Any
 * exception is published as an "E: " progress line and reported as failure.
 */
package ru.solranor.apktool.task;

import android.content.Context;

import java.io.File;

import a.a.c.a_2;
import a.a.d_2;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktoom.R;

public class ImportFrameworkTask extends FileTask {

    public ImportFrameworkTask(Context context) {
        super(context, (FileBrowser) null);
    }

    @Override
    protected int getTitleResId() {
        return R.string.import_framework;
    }

    @Override
    protected boolean processFile(File file) {
        logInfo(R.string.mplease_wait, (Object) null);
        try {
            a_2 importer = new a_2(this);
            importer.a_5 = d_2.t;
            importer.a(file);
            return true;
        } catch (Exception e) {
            // The message is prefixed with "E: " so it shows as an error line in the task's
            // progress output.
            publishProgress(new StringBuffer().append("E: ").append(e.getMessage()).toString());
            return false;
        }
    }

}
