/*
 * Accessibility service that watches window-state changes and shows the foreground activity's
 * component name in a notification that can open a history list. onServiceConnected subscribes to
 * TYPE_WINDOW_STATE_CHANGED, and each event is added to the helper's history before the
 * notification text is refreshed. The stopped flag starts true and is cleared only by
 * onStartCommand with a non-null action other than STOP. Until such an intent arrives, every event
 * makes the service stop itself instead of being tracked. The notification's Close and Copy
 * buttons send STOP and COPY intents back to onStartCommand, RESET empties the history, and
 * NotificationHelper holds the builder, history and last summary these paths share.
 */
package ru.solranor.apktoom.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.Toaster;

public class ActivityDetectingService extends AccessibilityService {
    private NotificationHelper notifications;
    /**
     * A single fixed id, so each notify replaces the one notification and cancel removes it.
     */
    private final int notificationId = 777;
    /**
     * Cap on history entries; addHistory keeps the list at this size by dropping the oldest.
     */
    private final int maxHistory = 100;
    /**
     * Starts true, so nothing is tracked until a start intent clears it.
     */
    private boolean stopped = true;

    /**
     * Returns null when the package manager knows no activity by this name, which separates real
     * activities from other window classes.
     */
    private ActivityInfo resolveActivity(ComponentName component) {
        ActivityInfo activityInfo;
        try {
            activityInfo = getPackageManager().getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            activityInfo = null;
        }
        return activityInfo;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Any event while stopped cancels the notification and stops the service instead of being
        // processed.
        if (stopped) {
            if (notifications != null) {
                notifications.cancelNotification();
            }
            stopSelf();
            return;
        }
        if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED &&
                event.getPackageName() != null && event.getClassName() != null) {
            ComponentName component = new ComponentName(
                    event.getPackageName().toString(),
                    event.getClassName().toString());
            // The helper is rebuilt here if it is missing before first use.
            if (notifications == null) {
                notifications = new NotificationHelper(this);
                notifications.createChannel(
                        getString(R.string.accessibility_service_name),
                        getString(R.string.accessibility_service_description));
            }
            // Every qualifying window, activity or not, is recorded with its full flattened name,
            // while the notification shows the short form.
            notifications.addHistory(component.flattenToString());
            // Only real activities replace the shown name; other windows keep the previous one
            if (resolveActivity(component) != null) {
                notifications.updateNotification(
                        getString(R.string.accessibility_service_name), component.flattenToShortString());
            } else {
                // Reposting the old summary still refreshes the content intent with the new
                // history; before any activity has been seen the summary is null, so the
                // notification is posted with a null message.
                notifications.updateNotification(
                        getString(R.string.accessibility_service_name), notifications.getSummary());
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The helper and channel are set up at creation; nothing is posted until the first tracked
        // event.
        notifications = new NotificationHelper(this);
        notifications.createChannel(
                getString(R.string.accessibility_service_name),
                getString(R.string.accessibility_service_description));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The notification is cleared too, so it does not outlive the service.
        stopped = true;
        if (notifications != null) {
            notifications.cancelNotification();
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only window-state changes are delivered, the one event type onAccessibilityEvent
        // handles.
        info.eventTypes = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        if ((Build.VERSION.SDK_INT >= 16)) {
            // The flag is available from API 16; flags is assigned rather than OR-ed, so this is
            // the only flag set.
            info.flags = AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        }
        setServiceInfo(info);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = Service.START_STICKY;
        // A null intent, as Android delivers when it recreates a START_STICKY service, is treated
        // like STOP.
        String action = intent != null ? intent.getAction() : null;
        if ((action == null) ||
                action.equals("ru.solranor.apktoom.AccessibilityService.STOP")) {
            stopped = true;
            if (notifications != null) {
                notifications.cancelNotification();
            }
            stopSelf();
            // The stop path returns the superclass result instead of START_STICKY.
            result = super.onStartCommand(intent, flags, startId);
            return result;
        } else {
            // Any other non-null action, known or not, turns tracking on.
            stopped = false;
            if (action.equals("ru.solranor.apktoom.AccessibilityService.START")) {
                if (notifications == null) {
                    notifications = new NotificationHelper(this);
                    notifications.createChannel(
                            getString(R.string.accessibility_service_name),
                            getString(R.string.accessibility_service_description));
                }
            } else if (action.equals("ru.solranor.apktoom.AccessibilityService.COPY")) {
                Context context = this;
                // Closes system dialogs, which collapses the notification shade the Copy button
                // was pressed from.
                context.sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
                // Nothing is copied while the summary is null or exactly "...".
                if ((notifications != null) && (notifications.getSummary() != null) &&
                        !notifications.getSummary().equals("...")) {
                    Toaster.copyToClipboard(this, notifications.getSummary());
                }
            } else if (action.equals("ru.solranor.apktoom.AccessibilityService.RESET")) {
                if (notifications != null) {
                    // Only the history is cleared; the shown summary stays until the next event.
                    notifications.clearHistory();
                }
            }
            return result;
        }
    }

    private class NotificationHelper {
        private final ActivityDetectingService service = ActivityDetectingService.this;
        private NotificationManager notificationManager;
        private final Context context;
        private String channelId = "current_activity";
        /**
         * Passed to ActivityList as the content intent extra; addHistory keeps it within
         * maxHistory.
         */
        private ArrayList<String> history;
        /**
         * Null until showNotification first runs; updateNotification checks this to choose between
         * a full build and an update.
         */
        private NotificationCompat.Builder builder;
        /**
         * Last message posted; it is reposted for non-activity windows and copied by the COPY
         * action.
         */
        private String summary;

        public NotificationHelper(Context context) {
            this.context = context;
            this.notificationManager = (NotificationManager)
                    this.context.getSystemService(Context.NOTIFICATION_SERVICE);
            this.history = new ArrayList<String>();
        }

        /**
         * Builds the whole notification from scratch: tapping it opens ActivityList with the
         * history, and two action buttons send STOP and COPY intents to this service.
         */
        public Notification showNotification(String title, String message) {
            summary = message;
            builder = new NotificationCompat.Builder(context, channelId);
            builder.setContentTitle(title);
            builder.setSilent(true);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentText(message);
            builder.setAutoCancel(true);
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));

            Class<?> activityListClass;
            try {
                // Classes are looked up by name; a missing class surfaces as NoClassDefFoundError.
                activityListClass = Class.forName("ru.solranor.apktoom.ActivityList");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            Intent viewIntent = new Intent(context, activityListClass);
            viewIntent.putStringArrayListExtra("activity_list", history);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
            // the list opened shows the latest history.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                    viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.setContentIntent(pendingIntent);

            Class<?> serviceClass;
            try {
                serviceClass = Class.forName("ru.solranor.apktoom.service.ActivityDetectingService");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            Intent stopIntent = new Intent(context, serviceClass);
            stopIntent.setAction("ru.solranor.apktoom.AccessibilityService.STOP");
            // The Close button delivers STOP to onStartCommand, which cancels this notification
            // and stops the service.
            PendingIntent stopPendingIntent = PendingIntent.getService(
                    context, 1, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_close, service.getString(R.string.close_cur), stopPendingIntent);

            Class<?> serviceClass2;
            try {
                serviceClass2 = Class.forName("ru.solranor.apktoom.service.ActivityDetectingService");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            Intent copyIntent = new Intent(context, serviceClass2);
            copyIntent.setAction("ru.solranor.apktoom.AccessibilityService.COPY");
            PendingIntent copyPendingIntent = PendingIntent.getService(
                    context, 2, copyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            builder.addAction(R.drawable.ic_copy, service.getString(R.string.copy), copyPendingIntent);

            Notification notification = builder.build();
            notificationManager.notify(notificationId, notification);
            return notification;
        }

        public void clearHistory() {
            history.clear();
        }

        public void createChannel(CharSequence name, CharSequence description) {
            // Channels exist only from Android O; below that only the builder's priority applies.
            // The channel is set up without lights, vibration or sound.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel(
                        channelId, name, NotificationManager.IMPORTANCE_HIGH);
                channel.setDescription(description.toString());
                channel.enableLights(false);
                channel.enableVibration(false);
                channel.setSound(null, null);
                notificationManager.createNotificationChannel(channel);
            }
        }

        // Skips repeats of the last entry; once full, the oldest entry is dropped
        public void addHistory(String activityName) {
            if (history.isEmpty() ||
                    !history.get(history.size() - 1).equals(activityName)) {
                // Example: with 100 entries and a new name, entries 1 to 99 are copied, the new
                // name is appended, and the list stays at 100.
                if (history.size() >= maxHistory) {
                    ArrayList<String> newHistory = new ArrayList<String>();
                    for (int i = 1; i < history.size(); i++) {
                        newHistory.add(history.get(i));
                    }
                    newHistory.add(activityName);
                    // Refilling the same list object, rather than replacing it, keeps the
                    // reference held in history the same.
                    history.clear();
                    history.addAll(newHistory);
                } else {
                    history.add(activityName);
                }
            }
        }

        public Notification updateNotification(String title, String message) {
            Notification notification;
            // An existing builder keeps its icons and action buttons; only the title, the text and
            // the content intent carrying the current history are refreshed.
            if (builder != null) {
                this.summary = message;
                builder.setContentTitle(title);
                builder.setContentText(message);
                Class<?> activityListClass;
                try {
                    activityListClass = Class.forName("ru.solranor.apktoom.ActivityList");
                } catch (ClassNotFoundException e) {
                    throw new NoClassDefFoundError(e.getMessage());
                }
                Intent viewIntent = new Intent(context, activityListClass);
                viewIntent.putStringArrayListExtra("activity_list", history);
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                        viewIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(pendingIntent);
                notification = builder.build();
                notificationManager.notify(notificationId, notification);
            } else {
                notification = showNotification(title, message);
            }
            return notification;
        }

        public void cancelNotification() {
            notificationManager.cancel(notificationId);
        }

        public String getSummary() {
            return summary;
        }
    }
}
