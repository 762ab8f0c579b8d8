/*
 * Fetches changelog text over HTTP on a background thread, then shows it in a dialog on the UI
 * thread. The dialog displays the "changes" value and has a copy button for the "strip_changes"
 * value. Requests go to the main host unless useMirror is set. When reading the response throws
 * org.d.b_2, a new task is started once with useMirror true. A mirror task that fails the same way
 * shows an error toast instead, so each chain makes at most one mirror attempt. Being offline or
 * an IOException yields null, which also ends in the error toast.
 */
package ru.solranor.apktool.util.f;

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

import ru.solranor.apktool.util.DialogBuilder;
import ru.solranor.apktool.util.ApkUtils;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktoom.R;

public class ChangelogTask extends AsyncTask<Void, Void, String> {

    private Activity activity;
    private int versionCode;
    /**
     * Chooses the host; it also decides whether a failed read retries or shows an error.
     */
    private boolean useMirror;

    public ChangelogTask(Activity activity, int versionCode) {
        this.activity = activity;
        this.versionCode = versionCode;
        // This constructor always targets the main site.
        useMirror = false;
    }

    public ChangelogTask(Activity activity, int versionCode, boolean useMirror) {
        this.activity = activity;
        this.versionCode = versionCode;
        this.useMirror = useMirror;
    }

    @Override
    protected String doInBackground(Void... params) {
        String changelogJson = null;
        // Offline returns null without connecting, and onPostExecute turns that into the error
        // toast.
        if (!ApkUtils.isNetworkAvailable(activity)) {
            return null;
        } else {
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            try {
                String urlbase, mirrorbase;
                if (useMirror) {
                    // ask changelog from mirror site
                    mirrorbase = "https://mirror.example/apktool/?changelog_json=1&sdk=";
                    // The query carries SDK level, language, versionCode and the isSignedByApp
                    // result as text, e.g. SDK 30, "en", 12 and true give
                    // "sdk=30&lang=en&code=12&os=true".
                    String url = mirrorbase + Build.VERSION.SDK_INT + "&lang=" + ApkUtils.getLanguageCode(activity) + "&code=" + versionCode + "&os=" + String.valueOf(ApkUtils.isSignedByApp(activity));
                    URL u = new URL(url);
                    connection = (HttpURLConnection) u.openConnection();
                } else {
                    // ask changelog from main site (default)
                    urlbase = "https://apktool.example/apktool/?changelog_json=1&sdk=";
                    String url = urlbase + Build.VERSION.SDK_INT + "&lang=" + ApkUtils.getLanguageCode(activity) + "&code=" + versionCode + "&os=" + String.valueOf(ApkUtils.isSignedByApp(activity));
                    URL u = new URL(url);
                    connection = (HttpURLConnection) u.openConnection();
                }

                // Caches are disabled so every request reaches the server.
                connection.setDefaultUseCaches(false);
                connection.setUseCaches(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("User-Agent", Prefs.USER_AGENT + " #Changelog");
                // A 6 s connect or 10 s read timeout throws a SocketTimeoutException, an
                // IOException, so the result becomes null.
                connection.setConnectTimeout(6000);
                connection.setReadTimeout(10000);
                connection.connect();

                InputStream stream = connection.getInputStream();

                StringBuffer buffer = new StringBuffer();
                if (stream == null) {
                    return null;
                }
                reader = new BufferedReader(new InputStreamReader(stream));

                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line endings and each line gets "\n" back, so a body of
                    // "a\r\nb" becomes "a\nb\n".
                    buffer.append(line + "\n");
                }

                // An empty body is mapped to null, so the UI shows the error toast instead of
                // reading it.
                if (buffer.length() == 0) {
                    changelogJson = null;
                } else {
                    changelogJson = buffer.toString();
                }
            } catch (IOException e) {
                e.printStackTrace();
                changelogJson = null;
            } finally {
                // The finally block also runs on the early null return, so the connection is
                // disconnected either way.
                if (connection != null) {
                    connection.disconnect();
                }
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return changelogJson;
    }

    @Override
    protected void onPostExecute(String changelogJson) {
        // Runs on the UI thread, which is why the dialog and toasts are created from here.
        showChangelog(changelogJson);
    }

    private void showChangelog(String changelogJson) {
    	try {
	        if (changelogJson != null) {
                org.d.c_2 jsonObject = new org.d.c_2(changelogJson);
                String changes = jsonObject.f("changes");
                String stripChanges = jsonObject.f("strip_changes");
	            // The copy button copies strip_changes, while the dialog body shows changes.
	            Runnable displayChanges = new ChangesDisplayer(stripChanges);
                // Line breaks become <br> tags because setLinkableMessage receives the text as
                // markup.
                DialogBuilder dialog = new DialogBuilder(activity).setTitle(R.string.mchanges)
                        .setLinkableMessage(changes.replace("\n", "<br>"))
                        .setNeutralButton(R.string.copy, displayChanges)
                        .setPositiveButtonOnly(R.string.close_cur);
                dialog.show();
            } else Toaster.showMessage(activity, activity.getString(R.string.error));
	    } catch (org.d.b_2 e) {
            e.printStackTrace();
            // load changelog from mirror (once)
            boolean isMirror = useMirror;
            // Only a task that was not already using the mirror retries; the retry passes true, so
            // the chain stops there.
            if (!isMirror) {
                // start asynctask again with `useMirror` enabled
                ChangelogTask changelogAsyncTask = new ChangelogTask(activity, versionCode, true);
                try {
                    // Runs on the shared thread pool; if the executor rejects the task, a
                    // try-again toast is shown.
                    changelogAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } catch (RejectedExecutionException rejectedException) {
                    Toaster.show(activity, R.string.error_try_again);
                }
            } else Toaster.showMessage(activity, activity.getString(R.string.error));
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
    }

    class ChangesDisplayer implements Runnable {
        /**
         * Captures the enclosing task so the copy action can reach its activity.
         */
        private final ChangelogTask owner = ChangelogTask.this;
        private final String changes;

        ChangesDisplayer(String changes) {
            this.changes = changes;
        }

        @Override
        public void run() {
            Toaster.copyText(owner.activity, changes);
        }
    }

}
