/*
 * Translates one piece of text with a form-encoded POST to the Yandex translate endpoint and
 * reports the outcome to a TranslateListener. doInBackground skips the request when
 * TranslateActivity's translationCancelled flag is set, and otherwise returns the raw response
 * body or null. onPostExecute checks that flag again, then reads the code, text and message fields
 * through org.d.c_2 and org.d.a_2. The pieces of the text field are joined and passed to
 * onSuccess, and every other outcome goes to onFailure or onCancelled.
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
import java.util.UUID;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.TranslateActivity;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Toaster;

public class TranslateTask2 extends AsyncTask<String, Void, String> {
	
	private TranslateRunner.TranslateListener callback;
	private Context context;
	private String text, sourceLang, targetLang, userAgent;
	
	public TranslateTask2(final Context context, final String sl, final String tl, 
						  final String text, final String ua, final TranslateRunner.TranslateListener callback) {
		this.context = context;
		this.text = text;
		this.sourceLang = sl;
		this.targetLang = tl;
		this.userAgent = ua;
		this.callback = callback;
	}
		
		/**
		 * Produces 32 hex characters, a random UUID without hyphens, so each request is sent with
		 * a fresh ucid.
		 */
		private String generateUuid() {
			return UUID.randomUUID().toString().replace("-", "");
		}
		
		@Override
		protected String doInBackground(final String... p1) {
			// No request is made once the translation has been cancelled
			if (TranslateActivity.getInstance() != null && TranslateActivity.getInstance().translationCancelled) {
				return null;
			}
			HttpURLConnection connection = null;
			BufferedReader br = null;
			// For example, sourceLang "en" with targetLang "ru" gives "en-ru", while "auto" sends
			// only the target, "ru".
			String lang = sourceLang.equals("auto") ? targetLang : (sourceLang + '-') + targetLang;
			try {
				String data = "srv=android" +
				"&ucid=" + generateUuid() +
				"&lang=" + lang +
				"&text=" + Toaster.encode(text);
				URL url2 = new URL(AppSettings.serviceUrl("https://translate.yandex.net/api/v1/tr.json/translate"));
				byte[] postData = data.getBytes("UTF-8");
				connection = (HttpURLConnection) url2.openConnection();
				connection.setDefaultUseCaches(false);
				connection.setUseCaches(false);
				connection.setRequestProperty("User-Agent", userAgent);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
				connection.setRequestMethod("POST");
				connection.setConnectTimeout(6000);
				connection.setReadTimeout(10000);
				connection.setDoOutput(true);
				// getOutputStream already opens the connection, so the connect() call after it has
				// no further effect.
				connection.getOutputStream().write(postData);
				connection.connect();
				InputStream stream = connection.getInputStream();
				if (stream != null) {
					StringBuffer sb = new StringBuffer();
					br = new BufferedReader(new InputStreamReader(stream));
					String line = "";
					while ((line = br.readLine()) != null) {
						// Newlines are appended after every line, including the last.
						sb.append(line).append("\n");
					}
					stream.close();
					String source = sb.length() == 0 ? null : sb.toString();
					return source;
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			finally {
				if (connection != null) {
					connection.disconnect();
				}
				if (br != null) {
					try {
						br.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(final String result) {
			// The flag may have been set while the request ran, so a finished result is discarded
			// in favour of onCancelled.
			if (TranslateActivity.getInstance() != null && TranslateActivity.getInstance().translationCancelled) {
				callback.onCancelled();
				return;
			}
			if (result == null) {
				callback.onFailure(context.getString(R.string.mtr_net_err));
			} else {
				try {
					org.d.c_2 jo = new org.d.c_2(result);
					// A code of 200 counts as success. For any other code, the response's message
					// field is passed to onFailure.
					final int code = jo.c("code");
					if (code == 200) {
						String translation = "";
						org.d.a_2 ja = jo.d("text");
						// The pieces ja.f(i), for i from 0 up to ja.a(), are joined with no
						// separator. If the join is empty, onFailure reports an invalid result.
						for (int i = 0; i < ja.a(); i++) {
							translation += ja.f(i);
						}
						if (translation.length() > 0) {
							callback.onSuccess(translation);
						} else {
							callback.onFailure(context.getString(R.string.mtr_invalid_res));
						}
					} else {
						callback.onFailure(jo.f("message"));
					}
				} catch (Exception e) {
					// The failure text is the exception message, which can be null.
					callback.onFailure(e.getMessage());
					e.printStackTrace();
				}
			}
			
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
}
