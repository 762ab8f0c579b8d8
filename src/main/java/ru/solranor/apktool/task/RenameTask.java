/*
 * Renames a set of files in the background and then updates a file browser. The constructor shows
 * a progress dialog that can't be cancelled. doInBackground works through the map of old to new
 * paths, and onPostExecute closes the dialog, shows how many renames worked, refreshes the browser
 * and selects the renamed files.
 */
package ru.solranor.apktool.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktoom.R;

public class RenameTask extends AsyncTask<File, Boolean, Boolean> {
    
    private Context context;
    
    private FileBrowser callback;
    
    /**
     * Keys are current paths and values are target paths; the map size is the total shown in the
     * result message.
     */
    private HashMap<String, String> renameMap;
    
    private int renamedCount;
    
    /**
     * Absolute paths of the files renamed successfully, handed to the browser for selection.
     */
    private List<String> renamedPaths;
    
    private ProgressDialog progressDialog;
    
    public RenameTask(Context context, FileBrowser callback, HashMap<String, String> renameMap) {
        this.context = context;
        this.callback = callback;
        this.renameMap = renameMap;
        renamedCount = 0;
        renamedPaths = new ArrayList<String>();
        // The dialog is shown from the constructor, so the task has to be built on the UI thread.
        progressDialog = new ProgressDialog(this.context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(this.context.getString(R.string.mplease_wait));
        progressDialog.show();
    }
    
    // Renames every source path (key) to its target path (value), skipping identical paths
    @Override
    protected Boolean doInBackground(File[] args) {
        // The File arguments are ignored; only the map drives the work.
        for (Map.Entry<String, String> entry : renameMap.entrySet()) {
            File oldFile = new File(((String) entry.getKey()));
            File newFile = new File(((String) entry.getValue()));
            // Identical paths are skipped and not counted, yet they still count in the total; with
            // four entries where one is identical and three succeed, the message reads 3 of 4.
            if (!oldFile.equals(newFile)) {
                // A failed rename is only left out of the count; no error is reported.
                if (oldFile.renameTo(newFile)) {
                    renamedCount++;
                    renamedPaths.add(newFile.getAbsolutePath());
                    }
                }
            }
        return null;
        }
    
    @Override
    protected void onPostExecute(Boolean result) {
        try {
            // Errors from closing the dialog are swallowed so the message and the refresh still
            // happen.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                }
            } catch (Exception ex) {}
        Toast.makeText(context, context.getString(R.string.success_of, renamedCount, renameMap.size()), Toast.LENGTH_SHORT).show();
        if (callback != null) {
            // The browser is refreshed first, so the listing holds the new names before they are
            // selected.
            callback.refresh();
            callback.selectFiles(renamedPaths);
            }
        }
    
    }
