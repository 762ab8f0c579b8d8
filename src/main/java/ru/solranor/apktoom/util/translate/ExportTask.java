/*
 * Saves a list of entries through Dictionary.saveDictionary on a worker thread, with a progress
 * dialog before and a message after. The first execute argument is passed along as the target. Any
 * exception becomes an error string that onPostExecute shows as an error message, while null means
 * success.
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

public class ExportTask extends AsyncTask {

	private Context context;
	private List<SearchResult> items;
	private AlertDialog progressDialog;

	public ExportTask(Context ctx, List<SearchResult> list) {
		context = ctx;
		items = list;
	}

	protected String exportItems(String... args) {
		try {
			// execute must receive at least one string; an empty argument array throws here, and
			// that is caught and reported like any save error.
			Dictionary.saveDictionary(context, args[0], items);
		} catch (Exception e) {
			// Falls back to toString so the error message still has text when the exception
			// carries no message.
			return e.getMessage() != null ? e.getMessage() : e.toString();
		}
		return null;
	}

	protected void showExportResult(String result) {
		super.onPostExecute(result);
		progressDialog.cancel();
		if (result == null) {
			Toaster.showMessage(context, context.getString(R.string.success));
		} else {
			Toaster.showMessage(context, context.getString(R.string.errorf, result));
		}
	}

	@Override
	protected Object doInBackground(Object[] p1) {
		return exportItems((String[]) p1);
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
		showExportResult((String) p1);
	}

}
