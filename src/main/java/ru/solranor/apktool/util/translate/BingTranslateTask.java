/*
 * Posts a form-encoded translation request to the host's ttranslatev3 endpoint on a background
 * thread and reports the outcome to a TranslateCallback on the UI thread. doInBackground builds
 * the body and URL from the language pair, the URL-encoded text, and the token, key, IG, IID and
 * cookies values in the session map. It returns the raw response body, or null on cancellation or
 * any failure. onPostExecute turns that into onCancel, onError or onSuccess. setSession and
 * setVersion should be called before execute(), because doInBackground reads those fields.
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
import java.util.HashMap;
import java.util.Map;

import ru.solranor.apktool.TranslateActivity;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.translate.Translator.TranslateCallback;
import ru.solranor.apktoom.R;

public class BingTranslateTask extends AsyncTask<String, Void, String> {

    private Context context;

    private String fromLang;

    private String toLang;

    private String text;

    private String userAgent;

    private TranslateCallback callback;

    /**
     * Starts as an empty map, so missing token, key, IG or IID values are appended to the request
     * as the text null.
     */
    private Map<String, String> session;

    private String host = "www.bing.com";

    private int version;

    public BingTranslateTask(Context context, String fromLang, String toLang, String text, String userAgent, TranslateCallback callback) {
        this.context = context;
        // Appended to the IID value after a dot, so IID X with the default version 1 gives
        // &IID=X.1 in the URL.
        version = 1;
        this.text = text;
        this.fromLang = fromLang;
        this.toLang = toLang;
        this.userAgent = userAgent;
        this.callback = callback;
        session = new HashMap<>();
    }

    public void setSession(Map<String, String> session) {
        this.session = session;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // Skip the request when the translation has been cancelled
        if ((TranslateActivity.getInstance() != null) && TranslateActivity.getInstance().cancelled) {
            // A null here makes onPostExecute see the cancelled flag and call onCancel rather than
            // onError.
            return null;
        }
        HttpURLConnection con = null;
        BufferedReader reader = null;
        try {
            StringBuffer data = new StringBuffer()
                .append(new StringBuffer().append("fromLang=").append(fromLang).toString())
                .append("&text=").append(Toaster.urlEncode(text)).append("&to=").append(toLang)
                .append("&token=").append(session.get("token"))
                .append("&key=").append(session.get("key"));
            // Only the text is URL-encoded; language codes and session values go into the body as
            // they are.
            byte[] postData = data.toString().getBytes("UTF-8");
            String url = new StringBuffer()
                .append(new StringBuffer()
                    .append(new StringBuffer()
                        .append(new StringBuffer().append("https://").append(host).toString())
                        .append("/ttranslatev3?isVertical=1&IG=").append(session.get("IG")).toString())
                    .append("&IID=").append(session.get("IID")).toString())
                .append(".").append(version).toString();
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setDefaultUseCaches(false);
            con.setUseCaches(false);
            con.setRequestProperty("User-Agent", userAgent);
            con.setRequestProperty("Referer",
                new StringBuffer().append(new StringBuffer().append("https://").append(host).toString())
                .append("/translator").toString());
            con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            con.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            // The Cookie header is sent only when the session holds a cookies value.
            if (session.get("cookies") != null) {
                con.setRequestProperty("Cookie", session.get("cookies"));
            }
            con.setRequestMethod("POST");
            con.setConnectTimeout(6000);
            con.setReadTimeout(10000);
            // Output must be enabled before getOutputStream, which opens the connection and sends
            // the body ahead of connect().
            con.setDoOutput(true);
            con.getOutputStream().write(postData);
            con.connect();
            InputStream is = con.getInputStream();
            if (is != null) {
                StringBuffer out = new StringBuffer();
                reader = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Every line is re-terminated with a newline, so out is empty only when the
                    // response had no lines at all.
                    out.append(line).append("\n");
                }
                is.close();
                if (out.length() == 0) {
                    return null;
                }
                return out.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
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


    @Override
    protected void onPostExecute(String text) {
        // Checked again because cancellation may be set while the request is in flight; it wins
        // even when a response arrived.
        if ((TranslateActivity.getInstance() != null) && TranslateActivity.getInstance().cancelled) {
            callback.onCancel();
            return;
        }
        if (text == null) {
            // Null covers every uncancelled failure: a network error, an exception, or an empty
            // body.
            callback.onError(context.getString(R.string.mtr_net_err));
        } else {
            try {
                if (text.length() > 0) {
                    org.d.c_2 chold =
                        new org.d.a_2(text).d(0).d("translations").d(0);
                    callback.onSuccess(chold.f("text"));
                } else {
                     callback.onError(context.getString(R.string.mtr_invalid_res));
                }
            } catch (Exception e) {
                // Parse failures are reported with the exception message, which may itself be
                // null.
                callback.onError(e.getMessage());
            }
        }
    }

}
