/*
 * Checks in the background whether two APKs share signers and shows a coloured verdict.
 * onPreExecute shows a non-cancellable progress dialog. doInBackground gathers signature hash sets
 * for the first two files. onPostExecute closes the progress dialog and posts the result dialog.
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.HashSet;

import androidx.appcompat.app.AlertDialog;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktoom.R;

public class SignatureCompareTask extends AsyncTask {

	private Context context;

	private FileBrowser callback;

	private AlertDialog progressDialog;

	/**
	 * Posted through a Handler so the result dialog appears after a short delay rather than within
	 * onPostExecute itself.
	 */
	class DialogShower implements Runnable {

		private final AlertDialog dialog;

		private final SignatureCompareTask outer = SignatureCompareTask.this;

		DialogShower(AlertDialog alertDialog) {
			dialog = alertDialog;
		}

		@Override
		public void run() {
			dialog.show();
		}

	}

	public SignatureCompareTask(Context context, FileBrowser fileBrowser) {
		this.context = context;
		callback = fileBrowser;
	}

	protected Boolean checkSignatures(File[] fileArr) {
		try {
			HashSet<Integer> firstHashes = FileActions.getApkSignatureHashes(context, fileArr[0].getAbsolutePath());
			HashSet<Integer> secondHashes = FileActions.getApkSignatureHashes(context, fileArr[1].getAbsolutePath());
			// Needs both sets non-empty and the first to contain all of the second. {A,B} against
			// {A} matches, {A} against {A,B} does not, and an APK without signatures never
			// matches.
			return new Boolean(!firstHashes.isEmpty() && !secondHashes.isEmpty() && firstHashes.containsAll(secondHashes));
		} catch (OutOfMemoryError e) {
			// Any failure, including fewer than two files, reads as "does not match".
			return new Boolean(false);
		} catch (Exception e) {
			return new Boolean(false);
		}
	}

	/**
	 * Runs on the main thread and closes the progress dialog from onPreExecute before building the
	 * verdict.
	 */
	protected void showResult(Boolean bool) {
		int color;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		String resultText;
		if (bool.booleanValue()) {
			color = ColorUtils.getColor(context, R.color.dark_green);
			resultText = context.getString(R.string.matches);
		} else {
			color = ColorUtils.getColor(context, R.color.dark_red);
			resultText = context.getString(R.string.not_match);
		}
		String message = new StringBuffer().append(new StringBuffer().append(context.getString(R.string.sign_match)).append(": ").toString()).append(resultText).toString();
		SpannableString spannableString = new SpannableString(message);
		// Colour only the result part after ": "
		spannableString.setSpan(new ForegroundColorSpan(color), message.indexOf(":") + 2, message.length(), 33);
		AlertDialog alertDialog = new AlertDialog.Builder(context).b(spannableString).a(R.string.close_cur, (DialogInterface.OnClickListener) null).b();
		// The Handler uses the calling thread's looper and shows the dialog 100 ms later.
		new Handler().postDelayed(new DialogShower(alertDialog), 100);
	}

	@Override
	protected Object doInBackground(Object[] objArr) {
		return checkSignatures((File[]) objArr);
	}

	@Override
	protected void onPostExecute(Object obj) {
		showResult((Boolean) obj);
	}

	@Override
	protected void onPreExecute() {
		View view = LayoutInflater.from(context).inflate(R.layout.search_progress, (ViewGroup) null);
		((TextView) view.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
		// Kept in a field so showResult can cancel it.
		progressDialog = new AlertDialog.Builder(context).b(view).a(false).b();
		progressDialog.show();
	}

}
