/*
 * Renames files on a background thread from a map of old path to new path and reports how many
 * succeeded. The constructor shows a non-cancelable progress dialog at once, and doInBackground
 * runs renameFiles. onPostExecute then closes the dialog, shows a count toast, clears the
 * FileBrowser and queues the new paths on it.
 */
package ru.solranor.apktoom.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;

public class RenameTask2 extends AsyncTask {
    private FileBrowser callback;
    private Context context;
    private HashMap<String,String> renameMap;
    private int renamedCount;
    private List<String> renamedPaths;
    private ProgressDialog progressDialog;

    public RenameTask2(Context context,FileBrowser callback,HashMap<String,String> renameMap) {
        this.context=context;
        this.callback=callback;
        this.renameMap=renameMap;
        this.renamedCount=0;
        this.renamedPaths=new ArrayList<String>();
        progressDialog=new ProgressDialog(context);
        progressDialog.setCancelable(false);
        progressDialog.setMessage(context.getString(R.string.mplease_wait));
        progressDialog.show();
    }

    /**
     * An entry is skipped when its old and new File are equal, and a failed renameTo is left out
     * without notice. Only successful renames raise renamedCount and record the new absolute path.
     */
    protected Boolean renameFiles(File[] renameFiles) {
        for(Map.Entry<String,String> entry:renameMap.entrySet()) {
            File oldFile=new File(entry.getKey());
            File newFile=new File(entry.getValue());
            if(!oldFile.equals(newFile)) {
                if(oldFile.renameTo(newFile)) {
                    renamedCount++;
                    renamedPaths.add(newFile.getAbsolutePath());
                }
            }
        }
        return null;
    }

    protected void showResult(Boolean result) {
        try {
            if((progressDialog!=null)&&progressDialog.isShowing())
                progressDialog.dismiss();
        } catch(Exception pde) {}
        // The toast compares successes with all map entries. With 3 entries, one with an unchanged
        // path and one failed rename, it reports 1 of 3.
        Toast.makeText(context,context.getString(R.string.success_of,renamedCount,renameMap.size()),Toast.LENGTH_SHORT).show();
        if(callback!=null) {
            callback.clear();
            callback.queuePathList(renamedPaths);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return renameFiles((File[])params);
    }

    @Override
    protected void onPostExecute(Object result) {
        showResult((Boolean)result);
    }
}
