/*
 * Posts and updates one notification through NotificationManager, using channel "analysis", id 1,
 * silent and not ongoing unless the setters change them. The silent, error and ongoing flags are
 * read only when createChannel or buildNotification runs, so they must be set first. On Android O
 * and later, createChannel has to run before the first build so the channel exists; it also picks
 * soundUri. buildNotification makes a fresh builder and posts it; updateOrBuild then reuses that
 * builder to change only title and text.
 */
package ru.solranor.apktoom.service;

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

public class OngoingNotifier {

    private final Context context;
    private NotificationManager manager;
    private NotificationCompat.Builder builder;
    private boolean silent, error, ongoing;
    private int notificationId;
    private String channelId;
    /**
     * Set only by createChannel; while still null, a non-silent build falls back to the default
     * sound.
     */
    private Uri soundUri;

    public OngoingNotifier(Context context) {
        this.context = context;
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.silent = true;
        this.channelId = "analysis";
        this.notificationId = 1;
        this.error = false;
        this.ongoing = false;
    }

    public Notification buildNotification(String title, String message) {
        // Replacing the builder here means later updateOrBuild calls keep these settings.
        builder = new NotificationCompat.Builder(context, channelId);
        builder.setContentTitle(title);
        builder.setSilent(silent);
        builder.setWhen(System.currentTimeMillis());
        builder.setContentText(message);
        // Ongoing notifications stay until cancelled; others clear when tapped.
        builder.setAutoCancel(!ongoing);
        builder.setOngoing(ongoing);
        if (ongoing) {
            builder.setCategory("service");
        } else {
            builder.setCategory("event");
        }
        builder.setSmallIcon(R.drawable.ic_notification);
        // 0 is NotificationCompat.PRIORITY_DEFAULT.
        builder.setPriority(0);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));
        // Tapping the notification opens the main screen
        Intent resultIntent;
        try {
            resultIntent = new Intent(context, Class.forName("ru.solranor.apktoom.MainActivity"));
        } catch (ClassNotFoundException e) {
            // A missing activity class surfaces as NoClassDefFoundError instead of a checked
            // exception.
            throw new NoClassDefFoundError(e.getMessage());
        }
        resultIntent.putExtra("from_ongoing", notificationId);
        // With request code 0 and FLAG_UPDATE_CURRENT, every notifier shares one PendingIntent, so
        // the newest from_ongoing id replaces earlier ones.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(resultPendingIntent);
        Notification notification = builder.build();
        // The LED, sound and vibration fields are set only for non-silent builds; they are red
        // when error is set and blue otherwise.
        if (!silent) {
            notification.ledARGB = error ? Color.RED : Color.BLUE;
            notification.ledOffMS = 0;
            notification.ledOnMS = 1;
            // A chosen sound keeps only default vibration; without one, both the default sound and
            // vibration are used.
            if (soundUri != null) {
                notification.sound = soundUri;
                notification.defaults = Notification.DEFAULT_VIBRATE;
            } else {
                notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
            }
        }
        // The lights flag is added even for silent notifications.
        notification.flags = notification.flags | Notification.FLAG_SHOW_LIGHTS;
        if (!ongoing) notification.flags |= Notification.FLAG_AUTO_CANCEL;
        manager.notify(notificationId, notification);
        return notification;
    }

    public void cancel() {
        manager.cancel(notificationId);
    }

    public void setNotificationId(int notificationId) {
        this.notificationId = notificationId;
    }

    public void createChannel(CharSequence title, CharSequence message) {
        try {
            int sound = error ? R.raw.error : R.raw.done;
            soundUri = Uri.parse(new StringBuffer().append("android.resource://")
                    .append(context.getPackageName()).append("/").append(sound).toString());
        } catch (Exception e) {
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    channelId,
                    title,
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(message.toString());
            // Android keeps a channel's first sound, light and vibration settings, so calling this
            // again with the same channelId will not change them.
            if (!silent) {
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setLightColor(error ? Color.RED : Color.BLUE);
                if (soundUri != null) {
                    AudioAttributes attr = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    channel.setSound(soundUri, attr);
                }
            } else {
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
            }
            manager.createNotificationChannel(channel);
        }
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public void setError(boolean error) {
        this.error = error;
    }

    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void setOngoing(boolean ongoing) {
        this.ongoing = ongoing;
    }

    public Notification updateOrBuild(String title, String message) {
        Notification notification;
        // Reuses the last builder, keeping its flags, intent and icons; before any build, a full
        // build runs.
        if (builder != null) {
            builder.setContentTitle(title);
            builder.setContentText(message);
            notification = builder.build();
            manager.notify(notificationId, notification);
        } else {
            notification = buildNotification(title, message);
        }
        return notification;
    }

    public void cancelById(int id) {
        // Leaves notificationId unchanged, so cancel still targets the current notification.
        manager.cancel(id);
    }

}
