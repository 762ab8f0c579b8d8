/*
 * Loads the web page of a translation service in the background, pulls from it the session values
 * a later translation request needs, and reports them to a TokenListener on the UI thread. setMode
 * picks the page: 1 for the Bing translator page, 3 for Google Translate. Any other mode skips the
 * network and succeeds with an empty map. setListener must be called before the task finishes,
 * since the result goes straight to it. The cancel flag on TranslateActivity is checked both
 * before fetching and when delivering.
 */
package ru.solranor.apktoom.util.translate;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.TranslateActivity;
import ru.solranor.apktoom.util.AppSettings;

public class TokenFetchTask extends AsyncTask<String, Integer, Boolean> {

	private final int maxRetries = 3;

	private final int initialDelay = 1;

	private Context context;

	private String host = "www.bing.com";

	private String userAgent;

	private Map<String, String> params;

	private int mode;

	private TokenListener listener;


	public TokenFetchTask(Context context, String userAgent) {
		this.context = context;
		this.userAgent = userAgent;
		params = new LinkedHashMap<>();
		mode = -1;
	}


	/**
	 * Returns the value of the first "key":"value" pair whose value is non-empty, or an empty
	 * string when none matches; for key x, text containing "x":"abc" yields abc.
	 */
	private String extractJsonValue(String key, String content) {
		String patternString = "\"" + key + "\":\"([^\"]+)\"";
		Pattern pattern = Pattern.compile(patternString);
		Matcher matcher = pattern.matcher(content);
		if (!matcher.find()) {
			return "";
		}
		return matcher.group(1);
	}


	/**
	 * The pattern must have a capture group; the first group of the first match is returned, or an
	 * empty string if nothing matches.
	 */
	private String extractGroup(String pattern, String content) {
		Pattern pattern1 = Pattern.compile(pattern);
		Matcher matcher = pattern1.matcher(content);
		if (!matcher.find()) {
			return "";
		}
		return matcher.group(1);
	}


	protected Boolean fetchTokens(String[] params) {
		if (TranslateActivity.getInstance() != null && TranslateActivity.getInstance().translationCancelled) {
			return false;
		}
		String url;
		switch (mode) {
			case 1:
				url = "https://" + host + "/translator";
				break;
			case 3:
				url = "https://translate.google.com/?hl=en-US";
				break;
			default:
				// Modes without a page, including the initial -1, return success with no request
				// made.
				return true;
		}
		final String url0 = url;
		HttpURLConnection conn = null;
		BufferedReader buff = null;
		try {
			final StringBuffer htmlContent = new StringBuffer();
			final StringBuilder cookies = new StringBuilder();
			// The URL passes through AppSettings.serviceUrl before connecting; timeouts are 6 s to
			// connect and 10 s to read.
			conn = (HttpURLConnection) new URL(AppSettings.serviceUrl(url0)).openConnection();
			conn.setDefaultUseCaches(false);
			conn.setUseCaches(false);
			conn.setRequestProperty("User-Agent", userAgent);
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(10000);
			conn.connect();
			// Only the name and value of the first cookie in each Set-Cookie header are kept,
			// joined by semicolons: headers "a=1; Path=/" and "b=2" give "a=1;b=2".
			List<String> rawCookies = conn.getHeaderFields().get("Set-Cookie");
			if (rawCookies != null) {
				for (int j = 0; j < rawCookies.size(); j++) {
					String rawCookie = rawCookies.get(j);
					HttpCookie c = HttpCookie.parse(rawCookie).get(0);
					if (j > 0) cookies.append(";");
					cookies.append(c.getName() + "=" + c.getValue());
				}
			}
			InputStream input = conn.getInputStream();
			if (input == null) {
				return false;
			}
			buff = new BufferedReader(new InputStreamReader(input));
			while (true) {
				String inputLine = buff.readLine();
				if (inputLine == null) {
					break;
				} else {
					htmlContent.append(inputLine).append("\n");
				}
			}
			input.close();
			// An empty body counts as a network failure.
			if (htmlContent.length() == 0) {
				return false;
			}
			String html = htmlContent.toString();
			// Collect the session parameters the translation service expects
			switch (mode) {
				case 1:
					this.params.put("IG", extractGroup("IG:\"([^\"]+)\"", html));
					this.params.put("IID", extractGroup("<div id=\"rich_tta\" data-iid=\"([^\"]+)\"", html));
					org.d.a_2 token = null;
					try {
						// If the helper array cannot be found or parsed, token and key are set to
						// empty strings instead of failing the fetch.
						token = new org.d.a_2(extractGroup("params_AbusePreventionHelper = (\\[[^\\]]+\\]);", html));
						this.params.put("token", String.valueOf(token.f(1)));
						this.params.put("key", String.valueOf(token.e(0)));
					} catch (Exception err) {
						this.params.put("token", "");
						this.params.put("key", "");
					}
					break;
				case 3:
					String id = "MkEWBc";
					this.params.put("rpcids", id);
					this.params.put("f.sid", extractJsonValue("FdrFJe", html));
					this.params.put("bl", extractJsonValue("cfb2h", html));
					this.params.put("hl", "en");
					this.params.put("soc-app", "1");
					this.params.put("soc-platform", "1");
					this.params.put("soc-device", "2");
					this.params.put("source-path", "/");
					this.params.put("rt", "c");
					break;
			}
			// cookies is stored for both supported modes and is empty when the response set none.
			this.params.put("cookies", cookies.toString());
			return true;
		} catch (Exception err) {
			err.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (buff != null) {
				try {
					buff.close();
				} catch (IOException err) {
					err.printStackTrace();
				}
			}
		}
	}


	@Override
	protected Boolean doInBackground(String... params) {
		return fetchTokens(params);
	}


	public void setMode(int mode) {
		this.mode = mode;
	}


	protected void deliverResult(Boolean result) {
		// Cancellation takes priority over the result, so a cancelled run calls onCancelled even
		// if the fetch succeeded; a false result maps to onError with the network error string.
		if (TranslateActivity.getInstance() != null && TranslateActivity.getInstance().translationCancelled) {
			listener.onCancelled();
		} else if (!result) {
			listener.onError(context.getString(R.string.mtr_net_err));
		} else {
			listener.onSuccess(params);
		}
	}


	@Override
	protected void onPostExecute(Boolean result) {
		deliverResult(result);
	}


	public void setListener(TokenListener listener) {
		this.listener = listener;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}


	public interface TokenListener {

		public void onSuccess(Map<String, String> params);

		public void onError(String error);

		public void onCancelled();
	}
}
