/*
 * Runs a foreground service whose notification is driven by intent actions: ACTION_START shows it
 * with a given message or a please-wait text, ACTION_UPDATE changes its text, and STOP_SERVICE or
 * a missing action cancels it and stops the service. Bound clients get this instance through
 * LocalBinder and can call the same show and update methods directly.
 */
package ru.solranor.apktoom.service;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import ru.solranor.apktoom.R;

public class OngoingService extends Service {

	private IBinder binder = new LocalBinder();
	/**
	 * Stays null until the first showOngoing call, so earlier updateMessage calls are ignored.
	 */
	private OngoingNotifier notifier = null;

	public void updateMessage(String title, String message) {
		if (notifier != null) {
			notifier.updateOrBuild(title, message);
		}
	}

	public void showWaiting(String title, String tag, int id) {
		showOngoing(title, getString(R.string.mplease_wait), tag, id);
	}

	public void showOngoing(String title, String message, String tag, int id) {
		// Each call makes a new notifier, so later updates and cancel use this call's id and
		// channel.
		notifier = new OngoingNotifier(this);
		notifier.setSilent(true);
		notifier.setOngoing(true);
		notifier.setNotificationId(id);
		notifier.setChannelId(tag);
		// The channel is created before building so that Android O and later have a channel to
		// post to; the title serves as both channel name and description.
		notifier.createChannel(title, title);
		startForeground(id, notifier.buildNotification(title, message));
	}

	@Override
	public IBinder onBind(Intent p1) {
		return binder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (notifier != null) notifier.cancel();
		stopForeground(true);
		stopSelf();
	}

	@Override
	public int onStartCommand(	Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action == null || action.equals("ru.solranor.apktoom.OngoingService.STOP_SERVICE")) {
			if (notifier != null) {
				notifier.cancel();
			}
			stopForeground(true);
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		} else if (action.equals("ru.solranor.apktoom.OngoingService.ACTION_START")) {
			// The presence of a message extra chooses between the two start paths; a missing
			// ongoing_id becomes 0.
			if (intent.hasExtra("message")) {
				showOngoing(intent.getStringExtra("title"), intent.getStringExtra("message"), intent.getStringExtra("tag"), intent.getIntExtra("ongoing_id", 0));
			} else {
				showWaiting(intent.getStringExtra("title"), intent.getStringExtra("tag"), intent.getIntExtra("ongoing_id", 0));
			}
		} else if (action.equals("ru.solranor.apktoom.OngoingService.ACTION_UPDATE")) {
			updateMessage(intent.getStringExtra("title"), intent.getStringExtra("message"));
		}
		// START_REDELIVER_INTENT is 3 and START_STICKY is 1, so the result is 3, the redeliver
		// behaviour.
		return START_REDELIVER_INTENT | START_STICKY;
	}

	@Override
	public void unbindService(ServiceConnection conn) {
		super.unbindService(conn);
	}


	public class LocalBinder extends Binder {

		/**
		 * Holds the enclosing service, which getService returns to bound clients.
		 */
		private final OngoingService service = OngoingService.this;

		public OngoingService getService() {
			return service;
		}

	}

}
