/*
 * Sends a GET request for one text with source and target language codes and reads the whole
 * response on the worker thread. The response is parsed into translated text on the UI thread.
 * TranslateActivity's translationCancelled flag is checked before the request and again when the
 * result arrives, so a cancel during the request still ends in onCancelled. A null from
 * requestTranslation stands for any network or I/O failure and maps to the network error message.
 */
package ru.solranor.apktoom.util.translate;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.TranslateActivity;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Toaster;

/**
 * Fetches one translation off the UI thread and reports back on the UI thread. Each run ends in
 * onCancelled, onFailure or onSuccess on the callback.
 */
public class TranslateTask extends AsyncTask {

	private Context context;
	private TranslateRunner.TranslateListener callback;
	private String sourceLang;
	private String targetLang;
	private String text;
	private String userAgent;

	public TranslateTask(Context context, String src, String target, String txt, String userAgent, TranslateRunner.TranslateListener callback) {
		this.context = context;
		text = txt;
		sourceLang = src;
		targetLang = target;
		this.userAgent = userAgent;
		this.callback = callback;
	}

	protected String requestTranslation(String... args) {
		// Skips the request and returns null; showResult sees the same flag and reports
		// onCancelled rather than a network failure.
		if (TranslateActivity.getInstance() != null && TranslateActivity.getInstance().translationCancelled) {
			return null;
		}
		HttpURLConnection connection = null;
		BufferedReader reader = null;

		try {
			// Only the text is URL-encoded; the language codes go in as given, so they must
			// already be URL-safe.
			String requestUrl = "http://translate.googleapis.com/translate_a/single?client=gtx&dt=t" + "&sl=" + sourceLang + "&tl=" + targetLang + "&q=" + Toaster.urlEncode(text);
			URL url = new URL(AppSettings.serviceUrl(requestUrl));
			connection = (HttpURLConnection) url.openConnection();
			connection.setDefaultUseCaches(false);
			connection.setUseCaches(false);
			connection.setRequestProperty("User-Agent", userAgent);
			connection.setRequestMethod("GET");
			// Connect timeout is 6 s and read timeout is 10 s; exceeding either throws, which is
			// caught below and ends in null.
			connection.setConnectTimeout(6000);
			connection.setReadTimeout(10000);
			connection.connect();
			InputStream stream = connection.getInputStream();
			StringBuffer buffer = new StringBuffer();
			reader = new BufferedReader(new InputStreamReader(stream));
			String line = null;
			while ((line = reader.readLine()) != null) {
				// Each line gets a trailing \n, including the last, so a body "x" becomes "x\n".
				buffer.append(line).append("\n");
			}
			stream.close();
			// An empty body is treated as failure, the same as an exception.
			return (buffer.length() == 0) ? null: buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both the return and the exception paths, so the connection and reader are
			// released either way.
			if (connection != null) {
				connection.disconnect();
			}
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	protected void showResult(String result) {
		if (TranslateActivity.getInstance() != null && TranslateActivity.getInstance().translationCancelled) {
			callback.onCancelled();
		} else if (result == null) {
			callback.onFailure(context.getString(R.string.mtr_net_err));
		} else {
			try {
				if (result.length() > 0) {
					StringBuilder r = new StringBuilder();
					org.d.a_2 mResponseInJsonArray = (new org.d.a_2(result)).c(0);
					for (int i = 0; i < mResponseInJsonArray.a(); i++) {
						org.d.a_2 translationResponse = mResponseInJsonArray.c(i);

						r.append(translationResponse.f(0));
					}
					callback.onSuccess(r.toString());
				} else {
					callback.onFailure(context.getString(R.string.mtr_invalid_res));
				}
			} catch (Exception e) {
				// Parsing failures reach the caller through onFailure with the exception message.
				callback.onFailure(e.getMessage());
			}
		}
	}

	@Override
	protected Object doInBackground(Object[] p1) {
		return requestTranslation((String[]) p1);
	}

	@Override
	protected void onPostExecute(Object p1) {
		showResult((String) p1);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

}
