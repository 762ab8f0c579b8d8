/*
 * Fetches a translation with a GET request to the googleapis translate_a/single endpoint on a
 * background thread and reports to a TranslateCallback on the UI thread. doInBackground puts the
 * source and target codes and the URL-encoded text into the query string. It returns the whole
 * response body, or null on cancellation or any failure. onPostExecute turns that into onCancel,
 * onError or onSuccess, joining the response pieces into one string.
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

import ru.solranor.apktool.TranslateActivity;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.translate.Translator.TranslateCallback;
import ru.solranor.apktoom.R;

public class GoogleTranslateTask extends AsyncTask<String, Void, String> {

    private Context context;

    private String fromLang;

    private String toLang;

    private String text;

    private String userAgent;

    private TranslateCallback callback;

    public GoogleTranslateTask(Context context, String fromLang, String toLang, String text, String userAgent, TranslateCallback callback) {
        this.context = context;
        this.text = text;
        this.fromLang = fromLang;
        this.toLang = toLang;
        this.userAgent = userAgent;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // Skip the request when the translation has been cancelled
        if ((TranslateActivity.getInstance() != null) && TranslateActivity.getInstance().cancelled) {
            // A null here leads onPostExecute to call onCancel, since the cancelled flag is still
            // set.
            return null;
        }
        HttpURLConnection con = null;
        BufferedReader reader = null;
        try {
            // Only the text is URL-encoded; the language codes are inserted as given.
            String url = new StringBuffer()
                .append(new StringBuffer()
                    .append(new StringBuffer()
                        .append(new StringBuffer()
                            .append(new StringBuffer()
                                .append("https://translate.googleapis.com/translate_a/single?client=gtx&dt=t")
                                .append("&sl=").toString())
                            .append(fromLang).toString())
                        .append("&tl=").toString())
                    .append(toLang).toString())
                .append("&q=").append(Toaster.urlEncode(text)).toString();
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setDefaultUseCaches(false);
            con.setUseCaches(false);
            con.setRequestProperty("User-Agent", userAgent);
            con.setRequestMethod("GET");
            con.setConnectTimeout(6000);
            con.setReadTimeout(10000);
            con.connect();
            InputStream is = con.getInputStream();
            StringBuffer out = new StringBuffer();
            String line;
            // No charset is given, so the reader decodes the body with the platform default
            // charset.
            reader = new BufferedReader(new InputStreamReader(is));
            while ((line = reader.readLine()) != null) {
                // Lines are re-terminated with newlines, so out is empty only when the body had no
                // lines.
                out.append(line).append("\n");
            }
            is.close();
            if (out.length() == 0) {
                return null;
            }
            return out.toString();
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
        // Rechecked after the request, so a cancellation made while it ran wins over any response.
        if ((TranslateActivity.getInstance() != null) && TranslateActivity.getInstance().cancelled) {
            callback.onCancel();
            return;
        }
        if (text == null) {
            // Null stands for every uncancelled failure: network, exception or empty body.
            callback.onError(context.getString(R.string.mtr_net_err));
        } else {
            try {
                if (text.length() > 0) {
                    StringBuilder sb = new StringBuilder();
                    org.d.a_2 ar =
                        new org.d.a_2(text).c(0);
                    // One piece is appended per index of ar, so a long text split into several
                    // parts comes back as a single joined translation.
                    for (int i = 0; i < ar.a(); i++) {
                        org.d.a_2 chold = ar.c(i);
                        sb.append(chold.f(0));
                    }
                    callback.onSuccess(sb.toString());
                } else {
                     callback.onError(context.getString(R.string.mtr_invalid_res));
                }
            } catch (Exception e) {
                // Parse errors are reported with their exception message, which may be null.
                callback.onError(e.getMessage());
            }
        }
        
    }

}
