/*
 * Downloads an APK through the system DownloadManager into the public Downloads folder, then opens
 * the saved file once it finishes. startDownload registers the shared static receiver on the
 * activity and enqueues the request. When a completion broadcast arrives, the receiver queries the
 * download's status by id and passes a successful file to FileActions.openFile. It then
 * unregisters itself after the first completion broadcast it handles.
 */
package ru.solranor.apktool.util.f;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktoom.R;

public class AppDownloader {  
	
	/**
	 * A single static instance, so the object registered in startDownload is the same one that
	 * unregisters itself in onReceive.
	 */
	static BroadcastReceiver onComplete = new DownloadCompleteReceiver();
	
  public static void startDownload(Activity activity, String downloadUrl, String filename, String useragent, int ver) {
	  try {
          // download the app from the given url
	      if (downloadUrl != null && !downloadUrl.isEmpty()) {
	    	  Uri uri = Uri.parse(downloadUrl);
	    	  // Registered before enqueue so a listener is in place before the completion
	    	  // broadcast can be sent.
	    	  activity.registerReceiver(onComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	    	  DownloadManager.Request req = new DownloadManager.Request(uri);
	    	  req.setMimeType("application/vnd.android.package-archive");
	    	  req.setTitle(filename);
	    	  // The caller's agent is tagged with the version, e.g. useragent "X" and ver 5 send
	    	  // "X #AppDownloader_5".
	    	  req.addRequestHeader("User-Agent",  useragent + " #AppDownloader_" + ver);
	    	  req.setDescription(activity.getString(R.string.app_name));
		        req.allowScanningByMediaScanner();
		        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		        // The same filename used as the title is also the file name under Downloads.
		        req.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		        manager.enqueue(req);
	      }
	  } catch (IllegalStateException isException) {
	      // if download manager went wrong
	      Toaster.showMessage(activity, activity.getString(R.string.error));
	  }
  }
  
  static class DownloadCompleteReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
          String action = intent.getAction();
          if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
              // A missing id extra defaults to 0, and that id is what the status query then
              // filters on.
              long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
              handleDownloadComplete(context, downloadId);
              try {
                  // Unregisters through the context it was delivered on; IllegalArgumentException
                  // covers a receiver that is no longer registered.
                  context.unregisterReceiver(this);
              } catch (IllegalArgumentException ignored) {
                  // receiver was already unregistered
              }
          }
      }
  }

  private static void handleDownloadComplete(Context context, long downloadId) {
      DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
      DownloadManager.Query query = new DownloadManager.Query();
      query.setFilterById(downloadId);

      Cursor cursor = downloadManager.query(query);
      // The query filters on one id, so only the first row is read; an empty cursor skips opening
      // and still reaches close.
      if (cursor.moveToFirst()) {
          int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
          String localUri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));

          if (status == DownloadManager.STATUS_SUCCESSFUL && localUri != null) {
              Uri uri = Uri.parse(localUri);
              // Only the path part of the local URI string is used to build the File handed to
              // FileActions.
              FileActions.openFile(context, new File(uri.getPath()));
          }
      }
      cursor.close();
  }
}
