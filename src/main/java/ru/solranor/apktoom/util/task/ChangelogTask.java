/*
 * Fetches a changelog in the background and shows it in a dialog on the UI thread. doInBackground
 * sends a GET with the SDK level, language, build code and signature flag, passes the URL through
 * AppSettings.serviceUrl, and returns the whole body or null. onPostExecute hands the text to
 * org.d.c_2, shows the changes value with a button that copies the strip_changes value, and shows
 * an error toast when there is no result. An org.d.b_2 from the main server starts one new task
 * against the mirror.
 */
package ru.solranor.apktoom.util.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.Toaster;

public class ChangelogTask extends AsyncTask<Void,Void,String> {
	
	/**
	 * Lets the dialog's neutral button copy the stripped text, rather than the displayed markup,
	 * through Toaster.copyText.
	 */
	class CopyChangesRunnable implements Runnable {
		
		private final String text;
		
		CopyChangesRunnable(String text) {
			this.text = text;
		}
		
		@Override
		public void run() {
			Toaster.copyText(activity, text);
		}
		
	}
	
	/**
	 * Sent as the code query parameter and passed on unchanged to the mirror retry.
	 */
	private int code;
	
	private Activity activity;
	
	/**
	 * Selects the mirror host and also marks the task as the retry, so a second failure ends with
	 * an error instead of another task.
	 */
	private boolean useMirror;
	
	public ChangelogTask(Activity activity, int code) {
		this.activity = activity;
		this.code = code;
		this.useMirror = false;
	}
	
	public ChangelogTask(Activity activity, int code, boolean useMirror) {
		this.activity = activity;
		this.code = code;
		this.useMirror = useMirror;
	}
	
	@Override
	protected String doInBackground(final Void... params) {
		// Without a network the task returns null, which onPostExecute reports as an error toast
		// with no mirror retry.
		if (!AppUtils.isNetworkAvailable(activity)) {
			return null;
		}
		HttpURLConnection connection = null;
		BufferedReader br = null;
		try {
			URL url;
			if (useMirror) {
				// Parameters are appended as they are, for example
				// "...&sdk=30&lang=en&code=5&os=true", and the finished URL is then passed through
				// AppSettings.serviceUrl.
				url = new URL("https://mirror.example/apktool/?changelog_json=1&sdk=" + Build.VERSION.SDK_INT + "&lang=" + AppUtils.getLanguage(activity) + "&code=" + code + "&os=" + AppUtils.isOriginalSignature(activity));
				connection = (HttpURLConnection) new URL(AppSettings.serviceUrl(url.toString())).openConnection();
			} else {
				url = new URL("https://updates.example/apktool/?changelog_json=1&sdk=" + Build.VERSION.SDK_INT + "&lang=" + AppUtils.getLanguage(activity) + "&code=" + code + "&os=" + AppUtils.isOriginalSignature(activity));
				connection = (HttpURLConnection) new URL(AppSettings.serviceUrl(url.toString())).openConnection();
			}
			connection.setDefaultUseCaches(false);
			connection.setUseCaches(false);
			connection.setRequestMethod("GET");
			connection.setRequestProperty("User-Agent", AppSettings.userAgent + " #Changelog");
			// A connect timeout of 6 s or a read timeout of 10 s ends in an IOException, so the
			// task returns null.
			connection.setConnectTimeout(6000);
			connection.setReadTimeout(10000);
			connection.connect();
			InputStream stream = connection.getInputStream();
			StringBuffer sb = new StringBuffer();
			if (stream != null) {
				br = new BufferedReader(new InputStreamReader(stream));
				String line = "";
				while ((line = br.readLine()) != null) {
					// Each line gets its newline back so that onPostExecute can turn line breaks
					// into <br>.
					sb.append(line + "\n");
				}
				// An empty body is reported as null, the same as a failed request.
				String source = sb.length() == 0 ? null : sb.toString();
				return source;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Runs even after the return inside try, so the connection is always released.
			if (connection != null) {
				connection.disconnect();
			}
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached after an IOException or a null stream.
		return null;
	}
	
	@Override
	protected void onPostExecute(final String result) {
		try {
			if (result != null) {
				org.d.c_2 jo = new org.d.c_2(result);
				String changes = jo.f("changes");
				String strip_changes = jo.f("strip_changes");
				CopyChangesRunnable copy = new CopyChangesRunnable(strip_changes);
				AlertDialogHelper dialog = new AlertDialogHelper(activity)
					.setTitle(R.string.mchanges)
					.setLinkifiedMessage(changes.replace("\n", "<br>"))
					.setNeutralButton(R.string.copy, copy)
					.setPositiveButtonText(R.string.close_cur);
				dialog.show();
			}
			else {
				Toaster.showError(activity, activity.getString(R.string.error));
			}
		}
		catch(org.d.b_2 e) {
			e.printStackTrace();
			// A malformed response from the main server is retried once on the mirror
			if (!useMirror) {
				// This task has useMirror set to true, so if it also fails to parse it goes to the
				// else branch and stops.
				final ChangelogTask task = new ChangelogTask(activity, code, true);
				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (RejectedExecutionException ex) {
					// A full thread pool rejects the retry, and the user is asked to try again
					// instead.
					Toaster.showToast(activity, R.string.error_try_again);
				}
			} else {
				Toaster.showError(activity, activity.getString(R.string.error));
			}
		}
		catch(Exception e) {
			// Any other exception is only logged, so the user sees neither a dialog nor a toast.
			e.printStackTrace();
		}
	}
	
}
