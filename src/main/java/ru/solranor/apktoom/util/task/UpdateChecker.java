/*
 * Checks a remote server for a newer build of the app on a background thread, then offers it to
 * the user on the UI thread. doInBackground builds a query with device and build details and
 * fetches the reply as text; it returns null when there is no network, on an I/O error, or when
 * the body is empty. onPostExecute parses the reply and compares the build with currentBuild. For
 * a newer build it shows a dialog whose positive button opens a menu to download the APK or open
 * the link in a browser. A b_2 during parsing starts one retry against the other host, and silent
 * mode hides the no-update and error toasts.
 */
package ru.solranor.apktoom.util.task;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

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

public class UpdateChecker extends AsyncTask<Void, Void, String> {

	private Activity activity;
	private int currentBuild;
	/**
	 * silent hides the no-update and error toasts and adds the not-remind button. retried marks
	 * the second attempt, which uses the other host and is never retried again.
	 */
	private boolean silent, retried;
	private final boolean skipCache = false;

    public UpdateChecker(Activity a, int build, boolean s) {
        this(a, build, s, false);
    }

	public UpdateChecker(Activity a, int build, boolean s, boolean r) {
		activity = a;
		currentBuild = build;
		silent = s;
        retried = r;
	}

	@Override
	protected String doInBackground(Void[] params) {
		// With no network the task returns null at once, and onPostExecute reports that as an
		// error unless silent.
		if (!AppUtils.isNetworkAvailable(activity)) return null;
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		try {
			// A retry goes to the mirror server instead of the main one
			URL url = new URL(
					 (retried ? new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append("https://update-mirror.example/apktool/?ota_json=1")
            .toString())
            .append("&sdk=")
            .toString())
            .append(Build.VERSION.SDK_INT)
            .toString())
            .append("&lang=")
            .toString())
            .append(AppUtils.getLanguage(activity))
            .toString())
            .append("&arch=")
            .toString())
            .append(AppSettings.cpuAbi)
            .toString())
            .append("&code=")
            .toString())
            .append(currentBuild)
            .toString())
            .append("&os=")
            .toString())
            .append(String.valueOf(AppUtils.isOriginalSignature(activity)))
            .toString() : new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append(new StringBuffer()
            .append("https://updates.example/apktool/?ota_json=1")
            .toString())
            .append("&sdk=")
            .toString())
            .append(Build.VERSION.SDK_INT)
            .toString())
            .append("&lang=")
            .toString())
            .append(AppUtils.getLanguage(activity))
            .toString())
            .append("&arch=")
            .toString())
            .append(AppSettings.cpuAbi)
            .toString())
            .append("&code=")
            .toString())
            .append(currentBuild)
            .toString())
            .append("&os=")
            .toString())
            .append(String.valueOf(AppUtils.isOriginalSignature(activity)))
            .toString()));
			// Both query strings carry the same parameters in the same order: SDK level, language,
			// CPU ABI, the caller's build number and a boolean flag. Only the host differs. The
			// assembled address passes through AppSettings.serviceUrl before the connection opens.
			conn = (HttpURLConnection) new URL(AppSettings.serviceUrl(url.toString())).openConnection();
			// Caching is turned off both as the default for later connections and for this one.
			conn.setDefaultUseCaches(false);
			conn.setUseCaches(false);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("User-Agent", new StringBuffer()
            .append(AppSettings.userAgent)
            .append(" #Updater")
            .toString());
			// A connect taking over 6 s or a read stalling over 10 s throws a timeout, which is an
			// IOException, so the task ends with null.
			conn.setConnectTimeout(6000);
			conn.setReadTimeout(10000);
			conn.connect();
			InputStream stream = conn.getInputStream();
			StringBuffer buffer = new StringBuffer();
			if (stream == null) {
				return null;
			}
			reader = new BufferedReader(new InputStreamReader(stream));
			String line = null;
			// Each line gets its newline back, so the text handed on keeps the reply's line
			// structure.
			while ((line = reader.readLine()) != null) {
				buffer.append(new StringBuffer()
                .append(line)
                .append("\n")
                .toString());
			}
			// An empty body is treated the same as a failed request.
			if (buffer.length() == 0) {
				return null;
			}
			return buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
            return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
			if (reader != null) {
				try {
					reader.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}

			}
		}
	}

	@Override
	protected void onPostExecute(String json) {
        if (json != null) {
            try {
                // The time of the last check that got a reply is stored before parsing, so it is
                // saved even if parsing then fails.
                AppSettings.setPrefLong(activity, "update_last_time", System.currentTimeMillis());
                final org.d.c_2 obj = new org.d.c_2(json);
                int build = obj.c("build");
                // An equal or older build means no update. For example, build 120 against
                // currentBuild 120 shows only the not-found toast, and only when not silent.
                if (build <= currentBuild) {
                    if (!silent) Toaster.showMessage(activity, activity.getString(R.string.mupdate_notf));
                    return;
                }
                // A build the user chose to skip is ignored only in silent checks, so a manual
                // check still offers it.
                if (silent && AppSettings.getPrefInt(activity, "update_skip", 0) == build) {
                    return;
                }
                String name = obj.f("name");
                String date = obj.f("date");
                String size = obj.f("size");
                final String ul = obj.f("loadurl");
                final String changes = obj.f("changes");
                // Newlines in changes become <br> tags before the text is formatted into the
                // message with the name, date and size.
                final String msg = activity.getString(R.string.mupdate_message, name, date, size, changes.replace("\n", "<br>"));
                final AlertDialogHelper builder = new AlertDialogHelper(activity)
                    .setMessage(msg)
                    .setPositiveButtonText(R.string.mupdate_get)
                    .setNegativeButtonText(R.string.cancel);
                if (silent) {
                    // The not-remind button appears only in silent checks and stores this build as
                    // update_skip.
                    builder.setNeutralButton(R.string.not_remind, new RemindLaterTask(build));
                }
                builder
                    .show();
                // After the dialog is shown, the positive button is given a listener that opens
                // the download or browser popup menu. Each menu item then dismisses the dialog
                // itself.
                builder
                    .getPositiveButton()
                    .setOnClickListener(new UpdateClickListener(ul, name, builder));
            } catch (org.d.b_2 e) {
                e.printStackTrace();
                // Only the first attempt retries. The new task has retried set, so it queries the
                // other host, and a second failure here shows an error toast unless silent.
                if (!retried) {
                    UpdateChecker task = new UpdateChecker(activity, currentBuild, silent, true);
                    try {
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } catch (RejectedExecutionException ex) {
                        // A rejected retry shows a try-again toast even in silent mode.
                        Toaster.showMessage(activity, R.string.error_try_again);
                    }
                } else if (!silent) {
                    Toaster.showMessage(activity, activity.getString(R.string.mupdate_error));
                }
            } catch (Exception e) {
                // Any other exception is only logged, and the user sees nothing.
                e.printStackTrace();
            }
        } else if (!silent) {
            Toaster.showMessage(activity, activity.getString(R.string.mupdate_error));
        }
	}
    
    /**
     * Runs from the not-remind button. Because the later check compares for equality, silent
     * checks skip only this exact build, and a newer one is offered again.
     */
    class RemindLaterTask implements Runnable {
    
        private final int build;
        
        RemindLaterTask(int build) {
            this.build = build;
        }
        
        @Override
        public void run() {
            AppSettings.setPrefInt(activity, "update_skip", build);
        }
        
    }
    
    /**
     * Keeps the link, name and dialog so that both popup menu items can use them.
     */
    class UpdateClickListener implements View.OnClickListener {
    
        private final String url;
        private final String name;
        private final AlertDialogHelper builder;
        
        UpdateClickListener(String url, String name, AlertDialogHelper builder) {
            this.url = url;
            this.name = name;
            this.builder = builder;
        }
        
        class DownloadItemListener implements MenuItem.OnMenuItemClickListener {
            
            private final String url;
            private final String name;
            private final AlertDialogHelper builder;
            
            DownloadItemListener(String url, String name, AlertDialogHelper builder) {
                this.url = url;
                this.name = name;
                this.builder = builder;
            }
            
            @Override
            public boolean onMenuItemClick(MenuItem i) {
                // "&amp;" is unescaped and the current build is appended. For example, build 42
                // adds "&from=AppUpdater_42", which assumes the URL already has a query string.
                // The file is saved as name + ".apk".
                AppDownloader.download(activity, new StringBuffer()
                    .append(new StringBuffer()
                    .append(url.replace("&amp;", "&"))
                    .append("&from=AppUpdater_")
                    .toString())
                    .append(currentBuild)
                    .toString(), new StringBuffer()
                    .append(name)
                    .append(".apk")
                    .toString(), AppSettings.userAgent, currentBuild);
                // The started toast shows once the download is handed to AppDownloader, and the
                // dialog then closes.
                Toaster.showMessage(activity, activity.getString(R.string.down_started));
                builder.dismiss();
                return true;    
            }
            
        }
        
        class BrowserItemListener implements MenuItem.OnMenuItemClickListener {
            
            private final String url;
            
            private final AlertDialogHelper builder;
            
            BrowserItemListener(String url, AlertDialogHelper builder) {
                this.url = url;
                this.builder = builder;
            }
            
            @Override
            public boolean onMenuItemClick(MenuItem p1) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Rewrites the link the same way as the download item, then hands it to whatever
                // activity handles ACTION_VIEW.
                intent.setData(Uri.parse(new StringBuffer()
                    .append(new StringBuffer()
                    .append(url.replace("&amp;", "&"))
                    .append("&from=AppUpdater_")
                    .toString())
                    .append(currentBuild)
                    .toString()));
                activity.startActivity(intent);
                builder.dismiss();
                return true;
            }
            
        }
        
        @Override
        public void onClick(View v) {
            PopupMenu pm = new PopupMenu(activity, v);
            // A menu_position of "0" puts the menu on the left; any other value, including the
            // default "1", puts it on the right.
            pm.setGravity(AppSettings.getPrefString(activity, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
            // Ids 3100 and 3101 are not read anywhere in this class, because each item carries its
            // own click listener.
            pm.getMenu().add(Menu.NONE, 3100, 0, activity.getString(R.string.mupdate_down)).setOnMenuItemClickListener(new DownloadItemListener(url, name, builder));
            pm.getMenu().add(Menu.NONE, 3101, 0, activity.getString(R.string.mupdate_inbrowser)).setOnMenuItemClickListener(new BrowserItemListener(url, builder));
            pm.show();
        }
    
    }

}
