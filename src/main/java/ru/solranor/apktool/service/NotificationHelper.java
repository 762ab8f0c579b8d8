/*
 * Posts, updates and cancels one notification through the system NotificationManager under a
 * configurable id and channel. The setters only store fields, so they must be called before
 * createChannel and show, which read them at that moment. createChannel picks a sound by error
 * mode and, on Android 8.0 and later, registers the channel. show builds a fresh notification each
 * time, while update reuses the last builder and changes only the title and text. By default it is
 * silent and uses channel "analysis" and id 1.
 */
package ru.solranor.apktool.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import ru.solranor.apktoom.R;

public class NotificationHelper {

	private final Context context;
	private NotificationCompat.Builder builder;
	private NotificationManager manager;
	private String channelId;
	private int notificationId;
	private boolean errorMode;
	private boolean silent;
	private Uri soundUri;
	private boolean fromService;

	public NotificationHelper(Context context) {
		this.context = context;
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		silent = true;
		channelId = "analysis";
		notificationId = 1;
		errorMode = false;
		fromService = false;
	}

	public Notification show(String title, String message) {
		// A new builder is made per call and kept so that update can reuse it.
		builder = new NotificationCompat.Builder(context, channelId);
		builder.a((CharSequence) title);
		builder.a(silent);
		builder.a(System.currentTimeMillis());
		builder.b(message);
		builder.c(!fromService);
		builder.b(fromService);
		if (fromService) {
			builder.a(Notification.CATEGORY_SERVICE);
		} else {
			builder.a(Notification.CATEGORY_EVENT);
		}
		builder.a(R.drawable.ic_notification);
		builder.b(0);
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
		Intent resultIntent = new Intent(context, ru.solranor.apktool.MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every helper share one PendingIntent, so
		// the latest id placed in the extra replaces earlier ones.
		resultIntent.putExtra("from_ongoing", notificationId);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.a(resultPendingIntent);
		Notification notification = builder.b();
		if (!silent) {
			notification.ledARGB = errorMode ? Color.RED : Color.BLUE;
			notification.ledOffMS = 0;
			// An on time of 1 with an off time of 0 keeps the LED lit steadily.
			notification.ledOnMS = 1;
			// soundUri is set only by createChannel; if that was never called, the default sound
			// is used instead.
			if (soundUri != null) {
				notification.sound = soundUri;
				notification.defaults = Notification.DEFAULT_VIBRATE;
			} else {
				notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
			}
		}
		notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
		// Service notifications stay until cancelled; others disappear when tapped.
		if (!fromService) notification.flags |= Notification.FLAG_AUTO_CANCEL;
		manager.notify(notificationId, notification);
		return notification;
	}

	public void cancel() {
		manager.cancel(notificationId);
	}

	public void setNotificationId(int id) {
		notificationId = id;
		return;
	}

	public void createChannel(CharSequence channelName, CharSequence description) {
		try {
			// The error or done sound is chosen from errorMode at this call, so set the mode
			// first.
			int raw = errorMode ? R.raw.error : R.raw.done;
			soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + String.valueOf(raw));
		} catch (Exception e) {
			soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		}
		// Once a channel id exists, the system keeps its sound and light settings, so changing
		// silent or errorMode afterwards needs a new channel id.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(description.toString());
			if (!silent) {
				channel.enableLights(true);
				channel.enableVibration(true);
				channel.setLightColor(errorMode ? Color.RED : Color.BLUE);
				if (soundUri != null) {
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
					channel.setSound(soundUri, audioAttributes);
				}
			} else {
				channel.enableLights(false);
				channel.enableVibration(false);
				channel.setSound(null, null);
			}
			manager.createNotificationChannel(channel);
		}
	}

	public void setChannelId(String channel) {
		channelId = channel;
		return;
	}

	public void setErrorMode(boolean error) {
		errorMode = error;
		return;
	}

	public Notification update(String title, String message) {
		Notification notification;
		// Other settings stay as the last show left them, so later calls to setSilent or
		// setErrorMode have no effect here.
		if (builder != null) {
			builder.a((CharSequence) title);
			builder.b(message);
			notification = builder.b();
			manager.notify(notificationId, notification);
		} else {
			notification = show(title, message);
		}
		return notification;
	}

	public void cancelById(int id) {
		manager.cancel(id);
		return;
	}

	public void setSilent(boolean s) {
		silent = s;
		return;
	}

	public void setFromService(boolean s) {
		fromService = s;
		return;
	}

}
