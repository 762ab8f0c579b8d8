/*
 * Scans the folders under a base directory whose names start with smali on a background thread. It
 * gathers string entries from each folder through ResourceXml.collectEntries and hands the
 * combined list to the activity. A non-cancelable progress dialog is shown before the scan and
 * closed when the list is delivered, both on the UI thread.
 */
package ru.solranor.apktoom.util.translate;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.TranslateActivity;

public class SearchTask extends AsyncTask<String, Integer, String> {
	
	private TranslateActivity activity;
	
	private List<SearchResult> results; 
	
	private File dir;
	
	private AlertDialog dialog;
	
	
	public SearchTask(TranslateActivity context, File directory) {
		activity = context;
		dir = directory;
		results = new ArrayList<>();
	}
	
	
	protected String searchFiles(String[] params) {
		// A missing or unreadable base folder gives null here; in that case, and when no smali
		// folder exists, the activity still receives an empty list.
		File[] subdirs = dir.listFiles(new SmaliDirFilter());
		if (subdirs == null || subdirs.length == 0) {
			return null;
		}
		for (int i = 0; i < subdirs.length; i++) {
			List<SearchResult> list = ResourceXml.collectEntries(subdirs[i]);
			results.addAll(list);
		}
		return null;
	}
	
	
	@Override
	protected String doInBackground(String... params) {
		return searchFiles(params);
	}
	
	
	protected void deliverResults(String msg) {
		super.onPostExecute(msg);
		try {
			// Errors while closing the dialog are ignored so that setEntries is always reached.
			if (dialog != null && dialog.isShowing()) dialog.cancel();
		} catch (Exception err) {}
		activity.setEntries(results);
	}
	
	
	@Override
	protected void onPostExecute(String result) {
		deliverResults(result);
	}
	
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		View view = activity.getLayoutInflater().inflate(R.layout.search_progress, (ViewGroup) null);
		TextView tv = (TextView) view.findViewById(R.id.searchprogressTextView1);
		tv.setText(R.string.mplease_wait);
		dialog = new AlertDialog.Builder(activity).setView(view).setCancelable(false).create();
		dialog.show();
	}
	
	
	class SmaliDirFilter implements FileFilter {
		
		@Override
		public boolean accept(File file) {
			return file.isDirectory() && file.getName().startsWith("smali");
		}
	}
}
