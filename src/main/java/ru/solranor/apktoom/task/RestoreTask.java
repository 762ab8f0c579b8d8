/*
 * An AsyncTask that rewrites each given file in the background. Each file is renamed to a ".bak"
 * sibling, and ZipUtils.copyZipExcluding then writes a new copy back at the original path,
 * receiving the task's shared messages list. onPreExecute shows a non-cancelable "please wait"
 * dialog. Copy failures are published as progress and shown as toasts. onPostExecute closes the
 * dialog and clears the FileBrowser listener.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.ZipUtils;

public class RestoreTask extends AsyncTask<File, String, Boolean> {
    private FileBrowser listener;
    private Context context;
    private androidx.appcompat.app.AlertDialog progressDialog;
    /**
     * Filled by addMessages on the caller's side and read by processFiles on the background
     * thread, so entries added after a file's copy has started do not apply to that file.
     */
    private List<String> messages;
    
    public RestoreTask(Context context, FileBrowser listener) {
        this.context = context;
        this.listener = listener;
        this.messages = new ArrayList<>();
    }
    
    protected Boolean processFiles(File[] files) {
        boolean success = true;
        int errors = 0;
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // move the original aside and write the result to the original path
            File backupFile = new File(file.getAbsolutePath() + ".bak");
            file.renameTo(backupFile);
            try {
                ZipUtils.copyZipExcluding(backupFile.getAbsolutePath(), file.getAbsolutePath(), messages);
            } catch (Exception e) {
                // If the backup still exists, the partial output at the original path is deleted
                // and the backup is renamed back, leaving that file as it was before the task.
                if (backupFile.exists()) {
                    file.delete();
                    backupFile.renameTo(file);
                }
                e.printStackTrace();
                publishProgress(e.getMessage());
                errors++;
            }
        }
        // Each file is tried even after a failure. For example, three files with one failure give
        // errors 1 and a false result, while an empty array gives true.
        success = (errors == 0);
        return new Boolean(success);
    }

    /**
     * The result value is not consulted, so the dialog is closed and the listener cleared the same
     * way after success or failure.
     */
    protected void onResult(Boolean result) {
        if (progressDialog != null)
            if (progressDialog.isShowing())
                progressDialog.cancel();
        if (listener != null) {
            listener.clear();
        }
    }
    
    // messages *handling*
    
    public void addMessages(List<String> moreMessages) {
        messages.addAll(moreMessages);
    }
    
    /**
     * Receives the values passed to publishProgress; only the first one, an exception message that
     * may be null, is shown.
     */
    protected void showProgressMessage(String[] progress) {
        super.onProgressUpdate(progress);
        Toaster.show(context, progress[0]);
    }
    
    // AsyncTask

    @Override
    protected Boolean doInBackground(File[] params) {
        return processFiles(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onResult(result);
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
    
    @Override
    protected void onProgressUpdate(String[] message) {
        showProgressMessage(message);
    }
    
}
