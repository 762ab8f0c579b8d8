package ru.solranor.apktoom;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as Android does: the launcher's SplashActivity, which hands its intent on to
 * MainActivity; then accepts the licence agreement through its dialog, as a user does.
 */
public final class AppStart {

    private AppStart() {
    }

    /** Launches from the splash screen with the given intent (null: the launcher's). */
    public static MainActivity launch(Intent intent) {
        keepServicesLocal();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SplashActivity> splash = intent == null
                ? Robolectric.buildActivity(SplashActivity.class)
                : Robolectric.buildActivity(SplashActivity.class, intent);
        splash.setup();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        Intent next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
        assertNotNull("the splash screen starts the main screen", next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return main;
    }

    /**
     * The start-up update check goes to this machine, never to the network: unless a test points
     * the services at its stand-in server, they go to a closed local port.
     */
    public static void keepServicesLocal() {
        android.content.SharedPreferences prefs = android.preference.PreferenceManager
                .getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        String closed = closedPort();
        if (!prefs.contains("service_base_url")) {
            prefs.edit().putString("service_base_url", closed).commit();
        }
        if (ru.solranor.apktoom.util.AppSettings.serviceBaseUrl.isEmpty()) {
            ru.solranor.apktoom.util.AppSettings.serviceBaseUrl = closed;
        }
    }

    /** The address of a local port that nothing listens on: one bound here, then closed. */
    private static String closedPort() {
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Launches and accepts the licence agreement. */
    public static MainActivity launchAccepted(Intent intent) {
        MainActivity main = launch(intent);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        return main;
    }

    public static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
