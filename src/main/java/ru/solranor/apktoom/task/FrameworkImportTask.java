/*
 * Imports a framework file as an AbstractTask titled by import_framework. processFile posts a wait
 * message, runs the importer on the file and reports any exception as an "E: " progress line,
 * returning true only when the import call finished without throwing.
 */
package ru.solranor.apktoom.task;

import android.content.Context;

import java.io.File;

import ru.solranor.apktoom.R;

public class FrameworkImportTask extends AbstractTask {

    public FrameworkImportTask(Context context) {
        super(context, null);
    }

    @Override
    protected int getTitleResId() {
        return R.string.import_framework;
    }

    @Override
    protected boolean processFile(File file) {
        info(R.string.mplease_wait, (Object) null);
        boolean result = false;
        try {
            a.a.c.a_2 importer = new a.a.c.a_2(this);
            importer.a_5 = a.a.d_2.t;
            importer.a(file);
            result = true;
        } catch (Exception err) {
            publishProgress(new CharSequence[]{"E: " + err.getMessage()});
        }
        return result;
    }
}
