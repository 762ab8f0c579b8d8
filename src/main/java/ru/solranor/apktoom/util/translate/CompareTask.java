/*
 * Pairs string resources from two XML texts by key on a worker thread and hands the pairs to the
 * activity. onPreExecute shows a non-cancelable progress dialog. doInBackground parses both texts
 * and fills the shared results list. onPostExecute then closes the dialog and either reports that
 * nothing was found or opens the activity's save-to-dictionary view with the pairs. The results
 * list is written on the worker thread and read only after that work ends.
 */
package ru.solranor.apktoom.util.translate;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.TranslateActivity;
import ru.solranor.apktoom.util.Toaster;

public class CompareTask extends AsyncTask {

	private TranslateActivity activity;
	private String text1;
	private String text2;
	private List<SearchResult> results;
	private AlertDialog progressDialog;

	public CompareTask(TranslateActivity a, String t1, String t2) {
		activity = a;
		text1 = t1;
		text2 = t2;
		results = new ArrayList<SearchResult>();

	}

	protected String compareLists(String... args) {
		List<SearchResult> source1 = ResourceXml.parseStrings(text1);
		List<SearchResult> source2 = ResourceXml.parseStrings(text2);

		// For each key in the first text, the earliest matching key in the second text wins. For
		// example, keys a,b against b,a,b gives one pair for a and one for b. The nested scan
		// costs the product of the two list sizes.
		for (SearchResult result1: source1) {
			for (SearchResult result2: source2) {
				if (result1.getKey().equals(result2.getKey())) {
					results.add(new SearchResult(result1.getKey(), result1.getText(), result2.getText()));
					break;
				}
			}
		}
		// The returned null carries nothing; finishCompare decides from the results list instead.
		return null;
	}

	protected void finishCompare(String result) {
		super.onPostExecute(result);
		progressDialog.cancel();
		if (results.isEmpty()) {
			Toaster.showMessage(activity, activity.getString(R.string.not_found));
		} else {
			activity.showSaveToDict(false, results);
		}
	}

	@Override
	protected Object doInBackground(Object[] p1) {
		return compareLists((String[]) p1);
	}

	@Override
	protected void onPostExecute(Object p1) {
		finishCompare((String) p1);
	}

	@Override
	protected void onPreExecute() {
		View pgView = LayoutInflater.from(activity).inflate(R.layout.search_progress, null);
		TextView searchPrText = (TextView) pgView.findViewById(R.id.searchprogressTextView1);
		searchPrText.setText(R.string.mplease_wait);
		progressDialog = new AlertDialog.Builder(activity).setView(pgView).setCancelable(false).create();
		progressDialog.show();
	}

}
