/*
 * Receives a PackageInstaller session result through the PendingIntent that
 * SessionInstaller.commitSession builds. When user confirmation is pending, it launches the
 * system's confirmation activity. Every other status is forwarded as an ordered
 * "ru.solranor.apktool.ACTION_FILTER" broadcast with the package name, a success flag, the status
 * code and the message. The service stops itself after each command.
 */
package ru.solranor.apktool.util.sai;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.IBinder;

public class InstallService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // -12345 is used when no status extra is present; that value falls into the default branch
        // and is reported with success false.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -12345);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // This extra was put into the intent by SessionInstaller.commitSession.
        String packageName = intent.getStringExtra("packageName");
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                Intent confirmIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
                // NEW_TASK is needed because the activity is started from a Service context rather
                // than an Activity.
                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    startActivity(confirmIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case PackageInstaller.STATUS_SUCCESS:
            // Success shares the failure path; only the success extra tells the two apart.
            default:
                Intent filterIntent = new Intent("ru.solranor.apktool.ACTION_FILTER");
                filterIntent.putExtra("packageName", packageName);
                filterIntent.putExtra("success", status == PackageInstaller.STATUS_SUCCESS);
                filterIntent.putExtra("status", status);
                filterIntent.putExtra("message", message);
                sendOrderedBroadcast(filterIntent, null);
                break;
        }
        stopSelf();
        // NOT_STICKY: the service is not recreated after being killed, because each result arrives
        // as its own intent.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
