/*
 * Tracks which app window is in front and shows its name in a notification. As an accessibility
 * service it receives window state changes and records each package/class name in a bounded
 * history that skips consecutive repeats. It updates a single notification, showing the short
 * component name when the package manager knows the class as an activity. Intents with START, COPY
 * and RESET actions turn tracking on and may create the helper, copy the shown name or clear the
 * history, while STOP or no action turns it off. The shared stopped flag starts true, so events
 * cancel the notification and stop the service until such an intent arrives.
 */
package ru.solranor.apktool.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.accessibility.AccessibilityEvent;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

import ru.solranor.apktool.ActivityList;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktoom.R;

public class ActivityDetectingService extends AccessibilityService {
	private ActivityNotificationHelper helper;
	/**
	 * A fixed id, so every show, update and cancel acts on the same notification.
	 */
	private final int notificationId=777;
	/**
	 * The cap on the history; once it is reached, the oldest entry is dropped for each new one.
	 */
	private final int maxActivities=100;
	private boolean stopped=true;
	@Override public void onAccessibilityEvent(AccessibilityEvent event) {
		if (stopped) {
			if (helper != null) {
				helper.cancelNotification();
			}
			stopSelf();
			return;
		}
		if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
			// Both names are needed to build a ComponentName, so events lacking either are
			// skipped.
			if (event.getPackageName() != null && event.getClassName() != null) {
				ComponentName componentName = new ComponentName(event.getPackageName().toString(), event.getClassName().toString());
				if (helper == null) {
					helper = new ActivityNotificationHelper(this);
					helper.createChannel(getString(R.string.accessibility_service_name), getString(R.string.accessibility_service_description));
				}
				// The flattened name is added to the history even when the class is not an
				// activity.
				helper.addActivity(componentName.flattenToString());
				// Classes that are not declared activities give null here. The notification then
				// keeps its earlier text but is posted again, so the history in its open intent is
				// refreshed.
				ActivityInfo activityInfo = findActivityInfo(componentName);
				if (activityInfo != null) {
					String formattedActivityName = componentName.flattenToShortString();
					helper.updateNotification(getString(R.string.accessibility_service_name), formattedActivityName);
				} else {
					helper.updateNotification(getString(R.string.accessibility_service_name), helper.getCurrentText());
				}
			}
		}
	}

	@Override public void onInterrupt() {
	}

	/**
	 * Returns null instead of throwing when the component is not a known activity.
	 */
	private ActivityInfo findActivityInfo(ComponentName componentName) {
		try {
			return getPackageManager().getActivityInfo(componentName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	@Override protected void onServiceConnected() {
		super.onServiceConnected();
		AccessibilityServiceInfo info = new AccessibilityServiceInfo();
		// Only window state changes are delivered, which is the one event type handled above.
		info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
		info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
		// The flag exists only from API 16, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
		}
		setServiceInfo(info);
	}
	
	@Override public void onCreate() {
		super.onCreate();
		helper = new ActivityNotificationHelper(this);
		helper.createChannel(getString(R.string.accessibility_service_name), getString(R.string.accessibility_service_description));
	}
	
	@Override public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart delivers a null intent
		String action = intent != null ? intent.getAction() : null;
		// A missing action or STOP both end tracking: the notification is cancelled and the
		// service asks to stop.
		if (action == null || action.equals("ru.solranor.apktool.AccessibilityService.STOP")) {
			stopped = true;
			if (helper != null) {
				helper.cancelNotification();
			}
			stopSelf();
			return super.onStartCommand(intent, flags, startId);
		}
		// Any other action turns tracking on, including action strings not matched below.
		stopped = false;
		if (action.equals("ru.solranor.apktool.AccessibilityService.START")) {
			if (helper == null) {
				helper = new ActivityNotificationHelper(this);
				helper.createChannel(getString(R.string.accessibility_service_name), getString(R.string.accessibility_service_description));
			}
		} else if (action.equals("ru.solranor.apktool.AccessibilityService.COPY")) {
			// Asks the system to close open system dialogs, such as the notification panel, before
			// copying.
			sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
			// Nothing is copied while no text has been shown yet or while the text equals "...".
			if (helper != null && helper.getCurrentText() != null && !helper.getCurrentText().equals("...")) {
				Toaster.copyToClipboard(this, helper.getCurrentText());
			}
		} else if (action.equals("ru.solranor.apktool.AccessibilityService.RESET")) {
			if (helper != null) {
				helper.clearActivities();
			}
		}
		// START_STICKY lets the system recreate the service after it is killed; that restart
		// arrives with the null intent handled above.
		return START_STICKY;
	}
	
	@Override public void onDestroy() {
		super.onDestroy();
		stopped = true;
		if (helper != null) {
			helper.cancelNotification();
		}
	}
	
	/**
	 * Owns the notification manager, the builder, the activity history and the text last shown.
	 * showNotification builds the full notification once, and updateNotification afterwards
	 * changes only the title, text and open intent.
	 */
	private class ActivityNotificationHelper {
		private final Context context;
		private NotificationManager notificationManager;
		private NotificationCompat.Builder builder;
		private ArrayList<String> activityList;
		private String currentText;
		private String channelId = "current_activity";
		
		
		public ActivityNotificationHelper(Context context) {
			this.context = context;
			notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			activityList = new ArrayList<>();
		}
		
		public void clearActivities() {
			activityList.clear();
		}
		
		/**
		 * Notification channels exist only from Android O, so on older versions this does nothing.
		 */
		public void createChannel(CharSequence name, CharSequence description) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// High importance, with lights, vibration and sound all turned off.
				NotificationChannel Channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
				String des = description.toString();
				Channel.setDescription(des);
				Channel.enableLights(false);
				Channel.enableVibration(false);
				Channel.setSound(null, null);
				notificationManager.createNotificationChannel(Channel);
			}
		}
		
		/* Appends an activity unless it repeats the last one, keeping at most maxActivities entries */
		public void addActivity(String activityName) {
			if (activityList.isEmpty() || !activityList.get(activityList.size() - 1).equals(activityName)) {
				// When the list is full, entries 1 to the end are copied into a new list, the new
				// name is appended and the contents are replaced. With 100 entries, the oldest
				// goes and the size stays 100.
				if (activityList.size() >= maxActivities) {
					ArrayList<String> tempList = new ArrayList<>();
					for (int i = 1; i < activityList.size(); i++) {
						tempList.add(activityList.get(i));
					}
					tempList.add(activityName);
					activityList.clear();
					activityList.addAll(tempList);
				} else {
					activityList.add(activityName);
				}
			}
		}

		/**
		 * Stores text as currentText so that COPY can read it later.
		 */
		public Notification showNotification(String title, String text) {
			currentText = text;
			builder = new NotificationCompat.Builder(context, channelId);
			builder.a(title);
			builder.a(true);
			builder.a(System.currentTimeMillis());
			builder.b(text);
			builder.c(true);
			builder.a(R.drawable.ic_notification);
			builder.b(1);
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
			Intent mainIntent = new Intent(context, ActivityList.class);
			// The list is added to the intent at this moment, so later entries appear only after
			// the next update rebuilds this intent.
			mainIntent.putStringArrayListExtra("activity_list", activityList);
			// Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the extras of the
			// existing pending intent.
			PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.a(mainPendingIntent);
			Intent closeIntent = new Intent(context, ActivityDetectingService.class);
			closeIntent.setAction("ru.solranor.apktool.AccessibilityService.STOP");
			// The distinct request codes 1 and 2 keep the stop and copy pending intents from
			// replacing each other.
			PendingIntent closePendingIntent = PendingIntent.getService(context, 1, closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(R.drawable.ic_close, getString(R.string.close_cur), closePendingIntent);
			Intent copyIntent = new Intent(context, ActivityDetectingService.class);
			copyIntent.setAction("ru.solranor.apktool.AccessibilityService.COPY");
			PendingIntent copyPendingIntent = PendingIntent.getService(context, 2, copyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.addAction(R.drawable.ic_copy, getString(R.string.copy), copyPendingIntent);
			Notification notification = builder.b();
			notificationManager.notify(notificationId, notification);
			return notification;
		}
		
		public Notification updateNotification(String title, String text) {
			Notification notification;
			// With no builder yet, the first call falls through to showNotification, which also
			// adds the stop and copy actions.
			if (builder != null) {
				currentText = text;
				builder.a(title);
				builder.b(text);
				Intent mainIntent = new Intent(context, ActivityList.class);
				mainIntent.putStringArrayListExtra("activity_list", activityList);
				PendingIntent mainPendingIntent = PendingIntent.getActivity(context, 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.a(mainPendingIntent);
				notification = builder.b();
				notificationManager.notify(notificationId, notification);
			} else {
				notification = showNotification(title, text);
			}
			return notification;
		}
		
		public void cancelNotification() {
			notificationManager.cancel(notificationId);
		}
		
		public String getCurrentText() {
			return currentText;
		}
	}
}
