/*
 * Builds a one-line summary of a file in the background and shows it in a list row's TextView. The
 * constructor shows a "..." placeholder and remembers the view's tag. doInBackground collects the
 * modification date, the size, an APK's version, and a folder's folder and file counts, in that
 * order. onPostExecute joins these with ", " and writes them only if the view still carries the
 * same tag.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.util.ApkInfo;
import ru.solranor.apktool.util.ApkUtils;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.StringUtil;
import ru.solranor.apktoom.R;

public class FileInfoTask extends AsyncTask<File,String,List<String>> {

    private Context context;
    private TextView textView;
    private String tag;
    private boolean colored;

    public FileInfoTask(Context ctx, TextView view, boolean colored) {
        context = ctx;
        textView = view;
        textView.setText("...");
        // The tag identifies which file the view showed when the task started, so onPostExecute
        // can tell whether the row was rebound meanwhile.
        tag = view.getTag().toString();
        this.colored = colored;
    }

    @Override
    protected List<String> doInBackground(File... args) {
        File file = args[0];
        boolean isDirectory = file.isDirectory();
        long modified = file.lastModified();
        List<String> list = new ArrayList();
        // n is the index where the next entry is inserted. It moves to 2 once a size entry has
        // been added, so the entries stay in a fixed order.
        int n = 1;
        list.add(0, StringUtil.formatDate(modified));
        // This is true for every plain file, and true for a folder only when Prefs.showFolderSize
        // is set.
        if ((Prefs.showFolderSize && isDirectory) || !isDirectory) {
            long size = FileActions.getSize(context, file);
            list.add(1, FileActions.formatSize(size, Prefs.sizeFormat));
            n = 2;
        }
        if (file.getName().endsWith(".apk")) {
            ApkInfo info = new ApkInfo(context, file);
            if (info.isValid()) {
                String apkInfo = new StringBuffer().append("v").append(info.getVersionName()).toString();
                // For version name "1.2" and version code 5, this adds "v1.2(5)".
                list.add(n++, new StringBuffer().append(new StringBuffer().append(apkInfo).append("(").toString()).append(info.getVersionCode()).append(")").toString());
            }
        }
        if (isDirectory) {
            // If a count throws, the exception is only printed and the entries collected so far
            // are still returned. If the folder count succeeds but the file count fails, the list
            // keeps only the folder count.
            try {
                list.add(n++, new StringBuffer().append(new StringBuffer().append(context.getString(R.string.foldersc)).append(" ").toString()).append(FileActions.countItems(context, file, true)).toString());
                list.add(n++, new StringBuffer().append(new StringBuffer().append(context.getString(R.string.filesc)).append(" ").toString()).append(FileActions.countItems(context, file, false)).toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    @Override
    protected void onPostExecute(List<String> result) {
        // The view may have been reused for another file in the meantime
        if (textView.getTag().toString().equals(tag)) {
            // For example, a date and a size give "date, size"; this text is also set as the
            // content description for accessibility.
            String text = ApkUtils.join(result, ", ");
            textView.setContentDescription(text);
            if (colored) {
                SpannableString ss = new SpannableString(text);
                // Both spans cover the whole text, so the entire summary is drawn bold in dark
                // green.
                ss.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_green)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                ss.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                textView.setText(ss);
            } else textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

}
