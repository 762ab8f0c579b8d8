/*
 * Queues a file download through the system DownloadManager and opens the file once a completion
 * broadcast reports success. download registers one shared static receiver on the calling
 * activity, plus a lifecycle callback that unregisters it when that activity is destroyed, and
 * then enqueues the request. On the completion broadcast, the receiver looks up the download id
 * from the broadcast and hands the local file of a successful download to FileUtils.openFile.
 */
package ru.solranor.apktoom.util.task;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import java.io.File;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;

public class AppDownloader {
	
	/**
	 * Returns silently for a null or empty url. An IllegalStateException thrown while building or
	 * enqueuing the request becomes an error toast instead of propagating.
	 */
	public static void download(final Activity activity, final String url, final String name, final String appName, final int build) {
		try {
			if (url == null || url.isEmpty()) {
				return;
			}
			Uri download = Uri.parse(url);
			// The receiver is registered before enqueueing so the completion broadcast is not
			// missed. It is bound to this activity, so it must be unregistered before the activity
			// goes away.
			activity.registerReceiver(completeReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
			final Application app = activity.getApplication();
			// Each call to download adds one callback, and each callback removes itself when its
			// activity is destroyed, so callbacks do not pile up on the Application.
			app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityCreated(Activity a, Bundle b) {
				}
				
				@Override
				public void onActivityStarted(Activity a) {
				}
				
				@Override
				public void onActivityResumed(Activity a) {
				}
				
				@Override
				public void onActivityPaused(Activity a) {
				}
				
				@Override
				public void onActivityStopped(Activity a) {
				}
				
				@Override
				public void onActivitySaveInstanceState(Activity a, Bundle b) {
				}
				
				@Override
				public void onActivityDestroyed(Activity a) {
					// Identity check, so the destruction of any other activity is ignored.
					if (a == activity) {
						app.unregisterActivityLifecycleCallbacks(this);
						try {
							activity.unregisterReceiver(completeReceiver);
						} catch (IllegalArgumentException e) {
							// already unregistered by an earlier download on this activity
						}
					}
				}
			});
			DownloadManager.Request request = new DownloadManager.Request(download);
			request.setMimeType("application/vnd.android.package-archive");
			request.setTitle(name);
			// For example, appName "Tool" with build 12 gives the header "Tool #AppDownloader_12".
			String userAgent = new StringBuffer().append(appName).append(" #AppDownloader_").append(build).toString();
			request.addRequestHeader("User-Agent", userAgent);
			request.setDescription(activity.getString(R.string.app_name));
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
			// The same name serves as the notification title and as the file name under the public
			// Downloads folder.
			request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
			DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
			// The returned id is not kept, so the receiver acts on whatever id the completion
			// broadcast carries.
			manager.enqueue(request);
		} catch (IllegalStateException e) {
			Toaster.showError(activity, activity.getString(R.string.error));
		}
	}
	
	/**
	 * One static instance is shared by every call, so a second unregister of the same object
	 * throws IllegalArgumentException, which the lifecycle callback swallows.
	 */
	static BroadcastReceiver completeReceiver = new DownloadCompleteReceiver();
	
	static class DownloadCompleteReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				// Falls back to 0 when the extra is absent, in which case the query normally finds
				// no row and nothing is opened.
				long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
				handleDownloadComplete(context, id);
			}
		}
		
	}
	
	private static void handleDownloadComplete(final Context context, final long id) {
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterById(id);
		Cursor c = manager.query(query);
		// An empty cursor means the id is unknown to DownloadManager, so nothing is opened.
		if (c.moveToFirst()) {
			int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
			String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			// Open the downloaded file only after a successful download
			if (status == DownloadManager.STATUS_SUCCESSFUL && uri != null) {
				Uri fileUri = Uri.parse(uri);
				// Only the path part of the local URI is used to build the File that FileUtils
				// opens.
				FileUtils.openFile(context, new File(fileUri.getPath()));
			}
		}
		c.close();
	}
	
}
