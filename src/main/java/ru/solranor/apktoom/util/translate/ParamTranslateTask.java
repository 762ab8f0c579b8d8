/*
 * Builds a form-encoded POST from the text, its two languages and the page values given to
 * setParams, sends it on a worker thread and reads the whole reply as text. onPostExecute then
 * picks the translated parts out of that reply and reports to the listener through onCancelled,
 * onFailure or onSuccess. setParams has to be called before execute, because the constructor
 * leaves params empty and the request takes "rpcids" and the cookies from it. A cancel flag on the
 * running TranslateActivity is checked twice: once before the request and again before the result
 * is handed over.
 */
package ru.solranor.apktoom.util.translate;

import android.content.Context;
import android.os.AsyncTask;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.TranslateActivity;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Toaster;

/**
 * The web page path (strategy 3): posts one text to the translate page's batch endpoint with the
 * page values TokenFetchTask collected in mode 3, and hands the result to callback on the UI thread.
 */
public class ParamTranslateTask extends AsyncTask<String, Void, String> {

	private Context context;
	private TranslateRunner.TranslateListener callback;
	private String fromLang, toLang, text, userAgent;
	/**
	 * Page values keyed by name. setParams replaces this map as a whole and does not merge into
	 * it.
	 */
	private Map<String, String> params;

	public ParamTranslateTask(Context context, String fromLang, String toLang, String text, String userAgent,
			TranslateRunner.TranslateListener callback) {
		this.context = context;
		this.fromLang = fromLang;
		this.toLang = toLang;
		this.text = text;
		this.userAgent = userAgent;
		this.callback = callback;
		this.params = new HashMap<>();
	}

	/**
	 * Every value but "cookies" goes into the query string; "cookies" is sent as the Cookie header.
	 */
	public void setParams(Map<String, String> params) {
		this.params = params;
	}

	@Override
	protected String doInBackground(String... args) {
		// A cancelled run skips the network call. onPostExecute sees the same flag and reports
		// onCancelled, not a failure.
		if (TranslateActivity.getInstance() != null && TranslateActivity.getInstance().translationCancelled) {
			return null;
		}
		HttpURLConnection conn = null;
		BufferedReader rd = null;
		try {
			StringBuilder query = new StringBuilder();
			// The map's order sets the query order. The cookies entry is left out here and sent as
			// a header further down.
			for (Map.Entry<String, String> e : params.entrySet()) {
				if (e.getKey().equals("cookies")) continue;
				if (query.length() > 0) query.append('&');
				query.append(e.getKey()).append('=').append(Toaster.encode(e.getValue()));
			}
			// f.req holds the rpc id and, as a JSON string inside it, [[text, from, to, true], [null]]
			String request = "[[" + JSONObject.quote(text) + "," + JSONObject.quote(fromLang) + "," + JSONObject.quote(toLang) + ",true],[null]]";
			// The inner request is quoted a second time so it travels as a JSON string inside
			// f.req. For example, "hi" from en to de gives
			// [[["<rpcids>","[[\"hi\",\"en\",\"de\",true],[null]]",null,"generic"]]].
			String freq = "[[[" + JSONObject.quote(params.get("rpcids")) + "," + JSONObject.quote(request) + ",null,\"generic\"]]]";
			byte[] bytes = ("f.req=" + Toaster.encode(freq) + "&").getBytes("UTF-8");
			String url = "https://translate.google.com/_/TranslateWebserverUi/data/batchexecute?" + query;
			conn = (HttpURLConnection) new URL(AppSettings.serviceUrl(url)).openConnection();
			conn.setDefaultUseCaches(false);
			conn.setUseCaches(false);
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setRequestProperty("Referer", "https://translate.google.com/");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
			if (params.get("cookies") != null && params.get("cookies").length() > 0)
				conn.setRequestProperty("Cookie", params.get("cookies"));
			conn.setRequestMethod("POST");
			// 6 s to connect and 10 s per read. A timeout lands in the catch block, and the task
			// returns null.
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.getOutputStream().write(bytes);
			InputStream is = conn.getInputStream();
			StringBuilder sb = new StringBuilder();
			rd = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			String line;
			// Lines are joined again with \n so that onPostExecute can split the reply back into
			// its chunks.
			while ((line = rd.readLine()) != null)
				sb.append(line).append("\n");
			is.close();
			// An empty body counts as no answer, the same as a network error.
			return sb.length() == 0 ? null : sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
			try {
				if (rd != null)
					rd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only after an exception was caught above.
		return null;
	}

	/**
	 * The body is ")]}'" and then chunks; the chunk starting [["wrb.fr" carries the answer as a
	 * JSON string, whose [1][0][0][5] lists the translated parts.
	 */
	@Override
	protected void onPostExecute(String result) {
		if (TranslateActivity.getInstance() != null && TranslateActivity.getInstance().translationCancelled) {
			callback.onCancelled();
			return;
		}
		if (result == null) {
			callback.onFailure(context.getString(R.string.mtr_net_err));
			return;
		}
		try {
			StringBuilder sb = new StringBuilder();
			// Only the first wrb.fr line is used. If its payload slot is null, the loop stops with
			// sb empty and the result is reported as invalid.
			for (String line : result.split("\n")) {
				if (!line.startsWith("[[\"wrb.fr\"")) continue;
				JSONArray frame = new JSONArray(line).getJSONArray(0);
				if (frame.isNull(2)) break;
				// The payload is itself JSON text, so it is parsed a second time before indexing.
				JSONArray parts = new JSONArray(frame.getString(2)).getJSONArray(1).getJSONArray(0).getJSONArray(0).getJSONArray(5);
				for (int i = 0; i < parts.length(); i++) {
					// Parts are joined with a single space. For example, parts
					// [["Hallo",…],["Welt",…]] give "Hallo Welt".
					if (i > 0) sb.append(' ');
					sb.append(parts.getJSONArray(i).getString(0));
				}
				break;
			}
			if (sb.length() > 0)
				callback.onSuccess(sb.toString());
			else
				callback.onFailure(context.getString(R.string.mtr_invalid_res));
		} catch (Exception e) {
			// Any parse or index error is reported with the exception's own message.
			callback.onFailure(e.getMessage());
		}
	}
}
