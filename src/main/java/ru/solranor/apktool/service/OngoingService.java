/*
 * Runs a foreground service whose notification reports progress, driven by intent actions.
 * ACTION_START creates a NotificationHelper that uses the tag as channel id and ongoing_id as
 * notification id. It shows the message extra, or a please-wait text when that extra is absent.
 * ACTION_UPDATE changes the title and message of that notification, and STOP_SERVICE or a missing
 * action cancels it and leaves the foreground. The helper field is shared across calls and
 * replaced by each start.
 */
package ru.solranor.apktool.service;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import ru.solranor.apktoom.R;

public class OngoingService extends Service {
	private IBinder binder = new LocalBinder();
	private NotificationHelper builder = null;
	
	@Override public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override public void onDestroy() {
		super.onDestroy();
		if (builder != null) {
			builder.cancel();
		}
		stopForeground(true);
		stopSelf();
	}
	
	@Override public void unbindService(ServiceConnection conn) {
		super.unbindService(conn);
	}
	
	public class LocalBinder extends Binder {}

	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action == null || action.equals("ru.solranor.apktool.OngoingService.STOP_SERVICE")) {
			if (builder != null) {
				builder.cancel();
			}
			stopForeground(true);
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		} if (action.equals("ru.solranor.apktool.OngoingService.ACTION_START")) {
			// The presence of a message extra, not its value, chooses between the two start forms.
			if (intent.hasExtra("message")) {
				startOngoing(intent.getStringExtra("title"), intent.getStringExtra("message"), intent.getStringExtra("tag"), intent.getIntExtra("ongoing_id", 0));
			} else {
				startWaiting(intent.getStringExtra("title"), intent.getStringExtra("tag"), intent.getIntExtra("ongoing_id", 0));
			}
		} else if (action.equals("ru.solranor.apktool.OngoingService.ACTION_UPDATE")) {
			updateNotification(intent.getStringExtra("title"), intent.getStringExtra("message"));
		}
		return 3;
	}
	
	/**
	 * Does nothing until a start has created the helper.
	 */
	public void updateNotification(String title, String message) {
		if (builder != null) {
			builder.update(title, message);
		}
	}
	
	public void startWaiting(String title, String tag, int id) {
		// Uses the shared please-wait string as the message.
		startOngoing(title, getString(R.string.mplease_wait), tag, id);
	}
	
	/**
	 * Replaces any earlier helper, so later updates go to the newest notification. The tag doubles
	 * as channel id, and the title as channel name and description.
	 */
	public void startOngoing(String title, String message, String tag, int id) {
		builder = new NotificationHelper(this);
		builder.setSilent(true);
		builder.setFromService(true);
		builder.setNotificationId(id);
		builder.setChannelId(tag);
		builder.createChannel(title, title);
		// startForeground takes the notification returned by show and must use the same id.
		startForeground(id, builder.show(title, message));
	}
}
