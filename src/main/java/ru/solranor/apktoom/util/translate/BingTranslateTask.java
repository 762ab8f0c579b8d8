/*
 * Sends one text to Bing's translator endpoint as a form POST on a background thread and hands the
 * outcome to a TranslateListener on the main thread. Session values (token, key, IG, IID and
 * optional cookies) come from setParams, and the request counter comes from setRequestNumber, so
 * both are set before execute. fetchTranslation returns the raw response body or null.
 * deliverResult turns that into onSuccess, onFailure or onCancelled, checking the activity's
 * cancellation flag at both ends.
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
import java.util.HashMap;
import java.util.Map;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.TranslateActivity;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Toaster;

public class BingTranslateTask extends AsyncTask {

    private Context context;

    private TranslateRunner.TranslateListener callback;

    private String host = "www.bing.com";

    private String fromLang;

    private String toLang;

    private String userAgent;

    private String text;

    /**
     * Starts as an empty map, so unless setParams supplies them every session value is sent as the
     * text "null".
     */
    private Map<String, String> params;

    /**
     * Appended to IID after a dot; starts at 1.
     */
    private int requestNumber;

    public BingTranslateTask(Context context, String fromLang, String toLang, String text, String userAgent,
            TranslateRunner.TranslateListener callback) {
        this.context = context;
        this.requestNumber = 1;
        this.text = text;
        this.fromLang = fromLang;
        this.toLang = toLang;
        this.userAgent = userAgent;
        this.callback = callback;
        this.params = new HashMap<>();
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] args) {
        return this.fetchTranslation((String[]) args);
    }

    @Override
    protected void onPostExecute(Object result) {
        this.deliverResult((String) result);
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    public void setRequestNumber(int requestNumber) {
        this.requestNumber = requestNumber;
    }

    protected String fetchTranslation(String... args) {
        // A cancelled translation skips the network call; deliverResult then reports the
        // cancellation instead of a failure.
        if (TranslateActivity.getInstance() != null)
            if (TranslateActivity.getInstance().translationCancelled)
                return null;
        HttpURLConnection conn = null;
        BufferedReader rd = null;
        try {
            // Only the text is encoded; the language codes and session values go into the body as
            // they are.
            String data = "fromLang="+fromLang+
             "&text="+Toaster.encode(text)+"&to="+toLang+
             "&token="+params.get("token")+"&key="+
             params.get("key");
            byte[] bytes = data.getBytes("UTF-8");
            // IG and IID travel in the query string, e.g. IID "x" with requestNumber 3 becomes
            // IID=x.3. The URL is then routed through AppSettings.serviceUrl.
            String translateUrl = "https://"+host+"/ttranslatev3?"+
             "isVertical=1&IG="+params.get("IG")+
             "&IID="+params.get("IID")+"."+requestNumber;
            conn = (HttpURLConnection) new URL(AppSettings.serviceUrl(translateUrl)).openConnection(); 
            conn.setDefaultUseCaches(false);
            conn.setUseCaches(false);
            conn.setRequestProperty("User-Agent", userAgent);
            // Browser-style Referer and X-Requested-With headers accompany the form, plus any
            // stored session cookies.
            conn.setRequestProperty("Referer", "https://"+host+"/translator");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
            if (params.get("cookies") != null)
                conn.setRequestProperty("Cookie", params.get("cookies"));
            conn.setRequestMethod("POST");
            // Waits up to 6 s to connect and 10 s for each read.
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);

            // getOutputStream already opens the connection to send the body, so the later connect
            // call has no further effect.
            conn.getOutputStream().write(bytes);

            conn.connect();
            InputStream is = conn.getInputStream();
            if (is != null) {
                StringBuffer sb = new StringBuffer();
                rd = new BufferedReader(new InputStreamReader(is));
                String line;
                // Lines are rejoined with "\n", so a non-empty body ends with a newline; an empty
                // body yields null.
                while ((line = rd.readLine()) != null)
                   sb.append(line).append("\n");
                is.close();
                if (sb.length() != 0)
                    return sb.toString();
            }
         } catch (Exception e) {
            // Any failure, including an HTTP error status raised by getInputStream, ends with
            // null.
            e.printStackTrace();
         } finally {
           try {
                if (conn != null)
                   conn.disconnect();
                if (rd != null)
                   rd.close();
            } catch (IOException e) {
              e.printStackTrace();
            }
        }
        return null;
    }

    protected void deliverResult(String result) {
        // Cancellation takes precedence over any result.
        if (TranslateActivity.getInstance() != null)
            if (TranslateActivity.getInstance().translationCancelled) {
                callback.onCancelled();
                return;
            }
        // null from fetchTranslation stands for a network failure or an empty body.
        if (result == null)
            callback.onFailure(context.getString(R.string.mtr_net_err));
        else
            try {
                if (result.length() > 0) {
                    // The string picked from the response with the keys 0, "translations", 0 and
                    // "text" goes to onSuccess. Any exception while reading it reaches onFailure
                    // with its message.
                    org.d.a_2 json = new org.d.a_2(result);
                    result = json.d(0).d("translations").d(0).f("text");
                    callback.onSuccess(result);
                } else
                    callback.onFailure(context.getString(R.string.mtr_invalid_res));
            } catch (Exception e) {
                callback.onFailure(e.getMessage());
            }
    }
}
