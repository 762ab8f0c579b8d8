/*
 * Inverts the colours of image files and saves each result as a new "_inverse" file. A progress
 * dialog is shown while the work runs. doInBackground picks an output file through returnOutput,
 * then decodes, inverts and saves each image, recording the saved paths and any errors.
 * onPostExecute refreshes the browser and selects the new files. It then shows errors if there are
 * any, otherwise an offer to open the output folder if it was used, otherwise a short success
 * count.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import androidx.appcompat.app.AlertDialog;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.util.ApkUtils;
import ru.solranor.apktool.util.BitmapUtil;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.StringUtil;
import ru.solranor.apktoom.R;

public class InvertImagesTask extends AsyncTask<File,String,Boolean> {

    private Context context;
    private FileBrowser callback;
    private List<String> pathes;
    private List<String> errors;
    private AlertDialog dialog;
    /**
     * success counts the images actually saved. total_success holds the number of input files, so
     * the two together form an "x of y" report.
     */
    private int success;
    private int total_success;
    /**
     * Set when at least one result went to a folder other than its source folder; it decides
     * whether the "go to" dialog is offered.
     */
    private boolean outdirused;

    public InvertImagesTask(Context context, FileBrowser callback) {
        this.context = context;
        this.callback = callback;
        pathes = new ArrayList();
        errors = new ArrayList();
        success = 0;
        total_success = 0;
    }

    /**
     * Returns a unique output file, normally beside the source. It uses Prefs.outputDir instead
     * when the source folder cannot be modified or "all_to_out_dir" is set. It returns null after
     * adding a message to errors when that folder is unset, cannot be created or is not a
     * directory.
     */
    private File returnOutput(File file, String name, String ext) {
        String outpath = file.getParent();
        if (!FileActions.canModifyFile(context, file) || Prefs.getBoolean(context, "all_to_out_dir", false)) {
            outpath = Prefs.outputDir;
            if (outpath == null) {
                errors.add(context.getString(R.string.output_directory_not_set));
                return null;
            }
            File outdir = new File(outpath);
            if (!outdir.exists() && !outdir.mkdirs()) {
                errors.add(context.getString(R.string.output_directory_not_extsts, outpath));
                return null;
            }
            if (!outdir.isDirectory()) {
                errors.add(context.getString(R.string.not_directory, outpath));
                return null;
            }
            outdirused |= !outpath.equals(file.getParent());
        }
        if (name == null) name = file.getName();
        // The unique name keeps an existing file from being overwritten.
        name = FileActions.getUniqueFileName(context, outpath, name, ext, 0);
        return new File(outpath, name);
    }

    @Override
    protected Boolean doInBackground(File... params) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // All inputs are counted, including files skipped because of a null output, so three
            // inputs with one skipped report as 2 of 3.
            total_success = params.length;
            for (int i = 0; i < params.length; i++) {
                File file = params[i];
                String[] fl = FileActions.splitFileName(file.getName());
                // If fl holds "photo" and "png", the name passed is "photo_inverse" and the
                // extension ".png".
                File output = returnOutput(file, new StringBuffer().append(fl[0]).append("_inverse").toString(), new StringBuffer().append(".").append(fl[1]).toString());
                if (output == null) continue;
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                bitmap = BitmapUtil.invertColors(bitmap);
                // Only a non-null save result counts as a success and adds the path for later
                // selection.
                if (BitmapUtil.saveBitmapAs(bitmap, output, fl[1]) != null) {
                    pathes.add(output.getAbsolutePath());
                    success ++;
                }
            }
            return new Boolean(true);
        } catch (OutOfMemoryError | Exception e) {
            errors.add(e.toString());
            return new Boolean(false);
        }
    }

    @Override
    protected void onPreExecute() {
        View view = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
        ((TextView) view.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
        dialog = new AlertDialog.Builder(context).b(view).a(false).b();
        dialog.show();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The progress dialog is closed before any result dialog opens.
        if (dialog != null && dialog.isShowing()) dialog.cancel();
        callback.refresh();
        callback.selectFiles(pathes);
        String text = context.getString(R.string.success_of, new Integer(success), new Integer(total_success));
        // Errors take precedence, so the success count is not shown when any file failed.
        if (!errors.isEmpty()) {
            String error = ApkUtils.join(errors, "\n\n");
            Runnable onclick = new CopyErrorRunnable(error);
            new DialogHelper(context).setMessage(context.getString(R.string.errorf, error)).setPositiveButton(R.string.copy, onclick).setNegativeButtonOnly(R.string.close_cur).show();
        } else if (outdirused) {
            Runnable onclick = new OpenOutputRunnable();
            new DialogHelper(context).setMessage(text).setPositiveButton(R.string.go_to, onclick).setNegativeButtonOnly(R.string.close_cur).show();
        } else StringUtil.showMessage(context, text);
    }

    /**
     * Copies the joined error text to the clipboard when the error dialog's copy button is
     * pressed.
     */
    class CopyErrorRunnable implements Runnable {

        private String text;

        CopyErrorRunnable(String text) {
            this.text = text;
        }

        @Override
        public void run() {
            StringUtil.copyToClipboard(context, text);
        }

    }

    /**
     * Reads Prefs.outputDir when clicked, not when the task finished.
     */
    class OpenOutputRunnable implements Runnable {

        @Override
        public void run() {
            callback.openDirectory(new File(Prefs.outputDir));
        }

    }

}
