/*
 * Fills translation hints for search results from a saved dictionary on a background thread while
 * a non-cancellable wait dialog is shown. The dialog appears before the work starts, and
 * applyDictionary sets hints and counts them. showResult closes the dialog, tells the activity
 * whether anything changed, and shows either the count or the error string it received.
 */
package ru.solranor.apktoom.util.translate;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import androidx.appcompat.app.AlertDialog;
import org.apache.commons.lang3.StringEscapeUtils;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.TranslateActivity;
import ru.solranor.apktoom.util.Toaster;

/**
 * Поиск и применение словаря.
 */
public class ApplyDictionaryTask extends AsyncTask {

    private TranslateActivity activity;

    private List<SearchResult> entries;

    private AlertDialog dialog;

    private boolean skipTranslated;

    private boolean applyConversion;

    private int successCount;

    public ApplyDictionaryTask(TranslateActivity activity,
            List<SearchResult> entries, boolean skipTranslated, boolean applyConversion) {
        this.activity = activity;
        this.entries = entries;
        this.applyConversion = applyConversion;
        this.skipTranslated = skipTranslated;
        this.successCount = 0;
    }

    @Override
    protected void onPreExecute() {
        View view = LayoutInflater.from(activity).inflate(R.layout.search_progress, (ViewGroup) null);
        ((TextView) view.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
        AlertDialog.Builder b = new AlertDialog.Builder(activity)
            .setView(view).setCancelable(false);
        dialog = b.create();
        dialog.show();
    }

    @Override
    protected String doInBackground(Object[] args) {
        // The first argument is the dictionary file name; a null result means success.
        return this.applyDictionary((String[]) args);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.showResult((String) result);
    }

    protected void showResult(String result) {
        super.onPostExecute(result);
        dialog.cancel();
        // successCount was filled by the background work, which has finished before this runs.
        activity.notifyChanged(successCount > 0);
        if (result == null)
            Toaster.showMessage(activity, activity.getString(R.string.mtr_success_count, successCount));
            else
            Toaster.showMessage(activity, activity.getString(R.string.errorf, result));
    }

    protected String applyDictionary(String[] args) {
        // No entries means nothing to do, reported as success with a count of 0.
        if (entries.isEmpty())
            return null;
        // A null map means the file was missing, was a directory or could not be read.
        Map<String, String> dict = Dictionary.loadDictionary(args[0]);
        if (dict != null) {
            for (SearchResult result : entries) {
                // Entries that already carry a hint are left alone when skipTranslated is set.
                if (skipTranslated && result.getHint() != null)
                    continue;
                if (applyConversion && activity.isSimpleValue(result.getText()))
                    continue;
                // The trimmed text is compared case-insensitively with each key, both raw and
                // HTML-unescaped, and the first match in dictionary order wins. For example, text
                // " Save " matches key "save".
                String searchString = result.getText().trim();
                for (Map.Entry<String, String> entry : dict.entrySet()) {
                    String tempKey = entry.getKey();
                    String tempVal = StringEscapeUtils.unescapeHtml4(entry.getValue());
                    if (searchString.equalsIgnoreCase(tempKey.trim()) || searchString.equalsIgnoreCase(StringEscapeUtils.unescapeHtml4(tempKey).trim())) {
                        // With conversion on, the unescaped value is also passed through the
                        // activity's fixEscapes before it becomes the hint.
                        if (applyConversion)
                            tempVal = activity.fixEscapes(tempVal);
                        result.setHint(tempVal);
                        successCount++;
                        break;
                    }
                }
            }
        } else
            return activity.getString(R.string.error);
        return null;
    }
}
