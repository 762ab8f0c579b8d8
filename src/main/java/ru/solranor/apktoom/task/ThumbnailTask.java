/*
 * Renders an image to a PNG in the background. With a non-null first parameter, that string is
 * rendered as SVG by BitmapUtils.renderSvgBitmap; otherwise the Drawable given to setDrawable is
 * converted. Both use the width and height from the constructor. saveBitmap names the output after
 * the input file without its extension and writes a quantized PNG either beside the input or in
 * AppSettings.outputDirectory. showResult closes the progress dialog, toasts the outcome and
 * restores MainActivity's tabs. setDrawable must be called before execute when no SVG string is
 * passed.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.BitmapUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;

public class ThumbnailTask extends AsyncTask<String, String, Boolean> {
    private Context context;
    private androidx.appcompat.app.AlertDialog progressDialog;
    /**
     * Holds either the success text or the failure reason, whichever saveBitmap or doInBackground
     * set last, and showResult wraps only the failure case in the error format.
     */
    private String errorMessage;
    private Drawable drawable;
    private File file;
    private int width;
    private int height;
    
    public ThumbnailTask(Context context, File input, int w, int h) {
        this.context = context;
        this.file = input;
        this.width = w;
        this.height = h;
    }
    
    private boolean saveBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            errorMessage = "bitmap is null";
            return false;
        }
        // The check for a dot after position 0 keeps a leading-dot name such as ".icon" whole,
        // while "logo.svg" becomes "logo".
        int lastIndexDot = file.getName().lastIndexOf('.');
        String dirPath, filename = file.getName();
        if (lastIndexDot > 0)
            filename = filename.substring(0, lastIndexDot);
        // The input's parent directory is used only if it can be modified and the "all_to_out_dir"
        // preference is off; otherwise the configured output directory is checked and created as
        // needed.
        if (FileUtils.canModifyFile(context, file.getParentFile()) && !AppSettings.getPrefBoolean(context, "all_to_out_dir", false)) {
            dirPath = file.getParent();
        } else {
            dirPath = AppSettings.outputDirectory;
            if (dirPath == null) {
                errorMessage = context.getString(R.string.output_directory_not_set);
                return false;
            } else {
                File df = new File(dirPath);
                if (!df.exists() && !df.mkdirs()) {
                    errorMessage = context.getString(R.string.output_directory_not_extsts, dirPath);
                    return false;
                } else if (!df.isDirectory()) {
                    errorMessage = context.getString(R.string.not_directory, dirPath);
                    return false;
                }
            }
        }
        // A free name is chosen in the target directory so an existing PNG is not overwritten; for
        // "logo" the first candidate is built from "logo" and ".png".
        String renderOut = FileUtils.getUniqueName(context, dirPath, filename, ".png", 0);
        File old = new File(dirPath, renderOut);
        BitmapUtils.saveQuantizedPng(bitmap, old);
        // The success message carries the absolute path of the written PNG.
        errorMessage = context.getString(R.string.extraction, old.getAbsolutePath());
        return true;
    }
    
    // AsyncTask

    @Override
    protected Boolean doInBackground(String[] params) {
        boolean result;
        try {
            if (params[0] == null) {
                result = saveBitmap(BitmapUtils.drawableToBitmap(drawable, width, height));
            } else {
                result = saveBitmap(BitmapUtils.renderSvgBitmap(params[0], width, height));
            }
        } catch (OutOfMemoryError | Exception e) {
            errorMessage = e.getMessage();
            result = false;
        }
        return new Boolean(result);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        showResult(result);
    }
    
    @Override
    protected void onPreExecute() {
        View view = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
        TextView secondLeft = view.findViewById(R.id.searchprogressTextView1);
        secondLeft.setText(R.string.mplease_wait);
        progressDialog = new androidx.appcompat.app.AlertDialog
                .Builder(context)
                .setView(view)
                .setCancelable(false)
                .create();
        progressDialog.show();
    }
    
    // everything else
    
    public void setDrawable(Drawable d) {
        this.drawable = d;
    }
    
    protected void showResult(Boolean success) {
        if (progressDialog != null)
            if (progressDialog.isShowing())
                progressDialog.cancel();
        // Success shows the saved path as set by saveBitmap; failure shows the stored reason
        // inside the error format string.
        if (success)
            Toaster.show(context, errorMessage);
        else
            Toaster.show(context, context.getString(R.string.errorf, errorMessage));
        // Runs after both outcomes, once the dialog is gone.
        MainActivity.getInstance().restoreTabs();
    }
    
}
