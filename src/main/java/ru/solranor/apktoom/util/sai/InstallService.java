/*
 * Handles the status PackageInstaller reports for a committed session. When user confirmation is
 * needed, it launches the system's confirmation activity. Any other status is re-sent as an
 * ordered broadcast carrying the package name, a success flag, the status and the message. The
 * service then stops itself.
 */
package ru.solranor.apktoom.util.sai;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.IBinder;

public class InstallService extends Service {
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// -12345 is the fallback when the status extra is absent. It matches no PackageInstaller
		// status, so it falls to the default branch and is reported with success false.
		int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -12345);
		String statusMessage  = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
		String packageName  = intent.getStringExtra("packageName");
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                // The system asks the user to confirm the installation
                Intent confirm = (Intent)intent.getParcelableExtra(Intent.EXTRA_INTENT);
				// NEW_TASK is needed because the activity is started from a Service context rather
				// than an Activity.
				confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					startActivity(confirm);
				} catch (Exception e) {
					e.printStackTrace();
				}
            } break;
            default: {
				Intent outExtra = new Intent("ru.solranor.apktoom.ACTION_FILTER");
				outExtra.putExtra("packageName", packageName);
				outExtra.putExtra("success", status == PackageInstaller.STATUS_SUCCESS);
				outExtra.putExtra("status", status);
				outExtra.putExtra("message", statusMessage);
				sendOrderedBroadcast(outExtra, null);
            } break;
        }
		stopSelf();
		return START_NOT_STICKY;
    }
}
