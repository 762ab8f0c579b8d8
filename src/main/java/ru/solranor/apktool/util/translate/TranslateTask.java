/*
 * Runs one text translation on a background thread by posting form data to a remote endpoint, then
 * hands the outcome to a callback on the main thread. AsyncTask calls doInBackground, which runs
 * translate; its returned body, or null, reaches onPostExecute and then showResult. Both steps
 * check the stopped flag of the current TranslateActivity instance, so a stop that arrives during
 * the request yields onStopped instead of a result. A failed request or an empty reply becomes
 * null, which showResult reports as a network error.
 */
package ru.solranor.apktool.util.translate;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import ru.solranor.apktool.TranslateActivity;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktoom.R;

public class TranslateTask extends AsyncTask { 
	
	private String from;
	private String to;
	private String text;
	private String userAgent;
	private Translator.TranslateCallback callback;
	private Context context;
	
	public TranslateTask(Context context, String from, String to, String text, String userAgent, Translator.TranslateCallback callback) {
		this.context = context;
		this.text = text;
		this.from = from;
		this.to = to;
		this.userAgent = userAgent;
		this.callback = callback;
	}
	
	/**
	 * Builds a fresh 32-character hex id for each request by dropping the four dashes from a
	 * random UUID.
	 */
	private String randomUuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
	
	protected String translate(String... params) {
		// Skip the request when the translation has been stopped
		if (TranslateActivity.getInstance() != null && TranslateActivity.getInstance().stopped) return null;
		HttpURLConnection httpConn = null;
		InputStream is = null;
		BufferedReader reader = null;
		String tofrom;
		// With automatic detection only the target goes into lang, e.g. "en"; otherwise source and
		// target are joined, e.g. from "ru" and to "en" give "ru-en".
		if (from.equals("auto")) tofrom = to;
		else tofrom = from + "-" + to;
		try {
			String urlParameters = "srv=android&ucid=" + randomUuid() + "&lang=" + tofrom + "&text=" + Toaster.encode(text);
			URL url = new URL("https://translate.yandex.net/api/v1/tr.json/translate");
			byte[] postData = urlParameters.getBytes("UTF-8");
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setDefaultUseCaches(false);
			httpConn.setUseCaches(false);
			httpConn.setRequestProperty("User-Agent", userAgent);
			httpConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			httpConn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
			httpConn.setRequestMethod("POST");
			httpConn.setConnectTimeout(6000);
			httpConn.setReadTimeout(10000);
			httpConn.setDoOutput(true);
			// The POST body is written before connect(), and the input stream is read only after
			// the body has been sent.
			httpConn.getOutputStream().write(postData);
			httpConn.connect();
			is = httpConn.getInputStream();
			if (is == null) return null;
			StringBuffer buffer = new StringBuffer();
			reader = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = reader.readLine()) != null) {
				buffer.append(line).append("\n");
			}
			is.close();
			// An empty reply is turned into null so that showResult reports it the same way as a
			// network failure.
			if (buffer.length() == 0) return null;
			return buffer.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}
	
	protected void showResult(String result) {
		if (TranslateActivity.getInstance() != null && TranslateActivity.getInstance().stopped) {
			callback.onStopped();
			return;
		}
		if (result == null) {
			callback.onError(context.getString(R.string.mtr_net_err));
			return;
		}
		try {
			org.d.c_2 json = new org.d.c_2(result);
			if (json.c("code") == 200) {
				String translated = "";
				org.d.a_2 arr = json.d("text");
				// The returned pieces are joined with no separator, so an empty array produces an
				// empty string and is reported as an invalid result.
				for (int i = 0; i < arr.a(); i++) {
					translated = translated + arr.f(i);
				}
				if (translated.length() > 0) callback.onSuccess(translated);
				else callback.onError(context.getString(R.string.mtr_invalid_res));
			} else callback.onError(json.f("message"));
		} catch (Exception e) {
			callback.onError(e.getMessage());
			e.printStackTrace();
		}
	}
	
	@Override
	protected Object doInBackground(Object[] p1) {
		return translate((String[]) p1);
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
