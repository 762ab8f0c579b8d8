/*
 * Writes entries back through ResourceXml.writeSmaliStrings on a worker thread, between a progress
 * dialog and a result message. An empty list skips the write and is reported as success. An
 * exception becomes an error string for the message, and null means success. The count returned by
 * the writer is kept in saved_count.
 */
package ru.solranor.apktoom.util.translate;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.Toaster;

public class SaveTask extends AsyncTask {

	private Context context;
	private List<SearchResult> items;
	private int saved_count;
	private AlertDialog progressDialog;

	public SaveTask(Context ctx, List<SearchResult> list) {
		context = ctx;
		items = list;
		saved_count = 0;
	}

	protected String saveAll(String... args) {
		// Returns null, the success value, so an empty list still shows the all-files-saved toast.
		if (items.isEmpty()) return null;
		try {
			saved_count = ResourceXml.writeSmaliStrings(items);
		} catch (Exception e) {
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
		return null;
	}

	protected void showSaveResult(String result) {
		try {
			// Closes the dialog only if it exists and is showing, and swallows any error from
			// closing it, so the result message is still shown.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		} catch (Exception exc) {};
		if (result == null) {
			Toaster.showToast(context, R.string.all_files_saved);
		} else {
			Toaster.showMessage(context, context.getString(R.string.errorf, result));
		}
	}

	@Override
	protected Object doInBackground(Object[] p1) {
		return saveAll((String[]) p1);
	}

	@Override
	protected void onPreExecute() {
		View pgView = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		TextView searchPrText = (TextView) pgView.findViewById(R.id.searchprogressTextView1);
		searchPrText.setText(R.string.mplease_wait);
		progressDialog = new AlertDialog.Builder(context).setView(pgView).setCancelable(false).create();
		progressDialog.show();

	}

	@Override
	protected void onPostExecute(Object p1) {
		showSaveResult((String) p1);
	}

}
