/*
 * Compares the signature hashes of two APK files on a background thread. onPreExecute shows a
 * progress dialog that cannot be dismissed, doInBackground reads both files' hash sets, and
 * onPostExecute replaces the progress dialog with a coloured verdict dialog.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AlertDialog.Builder;

import java.io.File;
import java.util.HashSet;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.FileUtils;

public class SignatureMatchTask extends AsyncTask {
	
	private AlertDialog progressDialog;

	private Context context;
	private FileBrowser listener;
	
	public SignatureMatchTask(Context context, 
							  FileBrowser listener) {
        super();
		this.context = context;
		this.listener = listener;
    }

	/**
	 * Needs at least two files, and only the first two are read. The test is one-sided: it passes
	 * when every hash of the second file is also in the first. Any error, including a missing
	 * array element or OutOfMemoryError, yields false.
	 */
	protected Boolean compareSignatures(File[] files) {
        try {
            HashSet<Integer> set1 = FileUtils.getSignatureHashes(context, files[0].getAbsolutePath());
			HashSet<Integer> set2 = FileUtils.getSignatureHashes(context, files[1].getAbsolutePath());
			return new Boolean(!set1.isEmpty() && !set2.isEmpty() && set1.containsAll(set2));
        } catch (OutOfMemoryError e) {
        } catch (Exception e) {
		}
		return new Boolean(false);
	}
	
	protected void showResult(Boolean match) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		int color;
		int text;
		if (match.booleanValue()) {
			color = ColorUtils.getColor(context, R.color.dark_green);
			text = R.string.matches;
		} else {
			color = ColorUtils.getColor(context, R.color.dark_red);
			text = R.string.not_match;
		}
        StringBuffer msg = new StringBuffer();
		msg.append(new StringBuffer().append(context.getString(R.string.sign_match)).append(": ").toString());
		msg.append(context.getString(text));
		String message = msg.toString();
		SpannableString spannable = new SpannableString(message);
		// Colour only the verdict after ": "
		spannable.setSpan(new ForegroundColorSpan(color), message.indexOf(":") + 2,
            message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        Builder b = new Builder(context)
            .setMessage(spannable)
            .setPositiveButton(R.string.close_cur, null);
        AlertDialog d = b.create();
        // The verdict dialog is posted with a 100 ms delay on a Handler for the calling thread,
        // which is the UI thread because onPostExecute runs there.
        new Handler().postDelayed(new DialogShower(d), 100);
	}
	
    @Override
	protected Object doInBackground(Object[] args) {
		// The cast succeeds only when execute receives an actual File[] as its argument array. Any
		// other array type throws ClassCastException.
		return compareSignatures((File[])args);
	}
	
    @Override
	protected void onPostExecute(Object args) {
		showResult((Boolean) args);
	}
	
    @Override
	protected void onPreExecute() {
		View v = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		((TextView) v.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
        Builder b = new Builder(context)
            .setView(v)
            .setCancelable(false);
		// Kept in a field so that showResult can cancel it before showing the verdict.
		progressDialog = b.create();
		progressDialog.show();
	}
	
    /**
     * Runnable that shows the given dialog when the Handler runs it.
     */
    class DialogShower implements Runnable {
		private final AlertDialog dialog;
		
		DialogShower(AlertDialog dialog) {
			this.dialog = dialog;
		}
		
		@Override
		public void run() {
			dialog.show();
		}
		
    }
    
	
}
