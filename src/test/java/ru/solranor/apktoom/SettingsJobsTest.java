/*
 * Drives the app's settings screens and the tool jobs around them end to end under Robolectric.
 * Each test launches the main activity through AppStart.launchAccepted and reaches a screen by
 * tapping menus, headers, preference rows, dialog buttons or popup items. It then checks the saved
 * preferences, files, started intents, toasts or notifications. The helpers find views by walking
 * view trees, and every tapping helper calls AppStart.idle() before returning, so the checks run
 * only after that call. setUp points the app at a fresh local server from ServiceStandIn and
 * registers a primary storage volume, and tearDown undoes the global overrides. Work that goes
 * over the network is awaited with waitFor.
 */
package ru.solranor.apktoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import ru.solranor.apktoom.fragment.HelpFragment;
import ru.solranor.apktoom.util.CrashLogSender;
import ru.solranor.apktoom.fragment.apps.FileCollector;
import ru.solranor.apktoom.fragment.apps.ListItem;
import ru.solranor.apktoom.service.OngoingService;
import ru.solranor.apktoom.standin.ServiceStandIn;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.CrashHandler;
import ru.solranor.apktoom.util.FileBrowserList;
import ru.solranor.apktoom.util.text.SearchHistory;

@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Local HTTP server, created fresh in every setUp. Its base URL goes both into preferences and
     * into AppSettings.serviceBaseUrl, and its updates object lets a test choose which releases
     * the server reports.
     */
    private ServiceStandIn server;
    /**
     * Static, so startSettings can record the newest controller. appFontSizeTakesEffect reads it
     * to reach the activity that replaced the one it opened.
     */
    private static ActivityController<SettingActivity> lastSettings;
    /**
     * The default uncaught-exception handler from before setUp. tearDown puts it back so that one
     * test's handler does not reach the tests after it.
     */
    private Thread.UncaughtExceptionHandler savedHandler;
    /**
     * Every throwable that reaches the handler installed in setUp. crashIsCaughtAndShown checks
     * that CrashHandler passes its crash on to this list.
     */
    private final List<Throwable> platformCrashes = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = ServiceStandIn.start();
        // the start-up update check is left to the test that is about it
        prefs().edit().putString("service_base_url", server.getBaseUrl()).putBoolean("auto_update", false).commit();
        // The URL is set in both places, so code that reads either the preference or the
        // AppSettings field points at this test's server.
        AppSettings.serviceBaseUrl = server.getBaseUrl();
        // the device's primary storage volume, where the user's files are
        Shadows.shadowOf(app().getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
            "primary", storage(), "Internal storage", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED)
            .setIsPrimary(true).setIsEmulated(true).build());
        // Android always has a default handler (it ends the process); CrashHandler hands on to it
        savedHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Replaces the process-ending default with a collector, so a test survives a thread crash
        // and can still assert on it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> platformCrashes.add(e));
    }

    @After
    public void tearDown() {
        // Undoes the global state that tests change: the crash handler, and the AsyncTask executor
        // override from ongoingNotificationWhileLongTaskRuns.
        Thread.setDefaultUncaughtExceptionHandler(savedHandler);
        ShadowPausedAsyncTask.reset();
        try {
            // failedDownloadOffersRetry has already stopped the server, so this second stop may
            // throw. The catch keeps tearDown from failing on that.
            server.stop();
        } catch (RuntimeException e) {
            // stopped by the test
        }
    }

    // ---------- helpers ----------

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        // The default shared preferences of the application, which is the store the settings pages
        // write and the assertions read.
        return PreferenceManager.getDefaultSharedPreferences(app());
    }

    private static File storage() {
        // Robolectric's external storage directory, which setUp also registers as the primary
        // volume. Files the tests create here are the ones the app's file tab and browsers list.
        return Environment.getExternalStorageDirectory();
    }

    /** Main menu -> settings. */
    private static SettingActivity openSettings(MainActivity main) {
        // Under Robolectric, clicking the menu item only records the start of SettingActivity. The
        // recorded intent is taken and started by hand here.
        Shadows.shadowOf(main).clickMenuItem(R.id.settings);
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        return startSettings(next);
    }

    private static SettingActivity startSettings(Intent intent) {
        // setup() runs the activity through create, start, postCreate, resume and visible. The
        // controller is kept so later code can reach an activity that replaced this one.
        lastSettings = Robolectric.buildActivity(SettingActivity.class, intent).setup();
        AppStart.idle();
        return lastSettings.get();
    }

    /** Taps a header of the settings list; the page opens in the same activity. */
    private static PreferenceFragment openPage(SettingActivity s, int index) {
        // The headers of the PreferenceActivity sit in its own ListView. Valid indexes are 0 to 4,
        // the five headers counted in everySettingsPageOpensAndSaves.
        ListView headers = s.getListView();
        // performItemClick needs a row view, so one is made from the adapter with no recycled
        // view, and the position doubles as the id.
        headers.performItemClick(headers.getAdapter().getView(index, null, headers), index, index);
        AppStart.idle();
        // The page just opened is taken to be the last fragment in the manager, so the cast fails
        // if the tap opened no PreferenceFragment.
        List<android.app.Fragment> frags = s.getFragmentManager().getFragments();
        return (PreferenceFragment) frags.get(frags.size() - 1);
    }

    /** Taps the row of the preference with the given key. */
    private static void clickPref(PreferenceFragment page, String key) {
        // android.R.id.list is the ListView that PreferenceFragment inflates for its rows.
        ListView list = page.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Rows are scanned in adapter order, and the first row whose key matches wins. A key that
        // is not on the page ends in an AssertionError, not a silent return.
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    private static void clickToolbar(SettingActivity s, int id) {
        // The settings actions are invoked through the Toolbar's own menu, found by walking the
        // decor view. A flags value of 0 asks for no special handling.
        Toolbar toolbar = find(s.getWindow().getDecorView(), Toolbar.class);
        toolbar.getMenu().performIdentifierAction(id, 0);
        AppStart.idle();
    }

    private static AlertDialog dialog() {
        // ShadowDialog keeps the most recently shown dialog. The assertion fails with a clear
        // message when that dialog is not an AlertDialog or is already dismissed, so callers never
        // hit a ClassCastException.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    private static void press(AlertDialog d, int which) {
        // getButton gives null when the dialog has no such button, so a missing button shows up as
        // a NullPointerException.
        d.getButton(which).performClick();
        AppStart.idle();
    }

    private static void clickListItem(ListView list, int pos) {
        // Passes the adapter's own item id, whereas openPage passes the position as the id.
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getAdapter().getItemId(pos));
        AppStart.idle();
    }

    private static int indexOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Compares String.valueOf of each item, so this works for any item whose string form
            // is the shown text. The first match wins.
            if (String.valueOf(list.getAdapter().getItem(i)).equals(text)) return i;
        }
        throw new AssertionError("no list item " + text);
    }

    /** All the text a dialog shows. */
    private static String text(Dialog d) {
        StringBuilder sb = new StringBuilder();
        // Depth-first over the dialog window. TextView subclasses such as Button and EditText are
        // included, so button labels and typed text appear too, each followed by a newline.
        collectText(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collectText(View v, StringBuilder sb) {
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectText(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    private static <T> T find(View v, Class<T> type) {
        // Depth-first with the parent before its children, so this returns the first view of the
        // type in that order, or null. Callers that use the result straight away fail with a
        // NullPointerException when it is null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Taps the item with the given id in the popup menu shown last. */
    private static void clickPopupItem(int id) {
        // WindowManagerGlobal lists every attached window root. A popup menu lives in its own
        // window, not under the activity's decor view.
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        String[] names = wm.getViewRootNames();
        // Walks the root names from last to first, so a later root is searched before an earlier
        // one. Roots without a ListView are skipped.
        for (int r = names.length - 1; r >= 0; r--) {
            ListView list = find(wm.getRootView(names[r]), ListView.class);
            if (list == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                // Items of a popup menu's adapter are MenuItem objects, so they are matched by
                // item id.
                if (item instanceof MenuItem && ((MenuItem) item).getItemId() == id) {
                    clickListItem(list, i);
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + id);
    }

    /** Runs the main looper until the condition holds (background tasks, the stand-in server). */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds of real time. Each round idles the main looper for 50 ms of
        // virtual time and then sleeps 20 ms of real time, which lets the server and background
        // threads make progress. That allows roughly 750 rounds when the check itself is quick.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Fails the test on the first round that finds the deadline passed.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        AppStart.idle();
    }

    private static boolean dialogShows(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Looks only at the latest dialog, so a match hidden under a newer dialog is missed.
        // startupCheckOffersUpdateAndRemembersSkip scans every shown dialog instead.
        return d != null && d.isShowing() && text(d).contains(text);
    }

    private static String read(File f) throws IOException {
        // Decodes the whole file as UTF-8, which matches how the tests write their files.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void tapBrowserRow(FileBrowserList list, String name) {
        // The click goes to the row view returned by getView, not through the ListView's item
        // listener.
        list.getAdapter().getView(indexOf(list, name), null, list).performClick();
        AppStart.idle();
    }

    private static boolean toastIs(int res) {
        // Only the newest toast counts. If a matching toast was followed by any other toast, this
        // returns false.
        return app().getString(res).equals(ShadowToast.getTextOfLatestToast());
    }

    /** The file tab's list, showing dir. */
    private static ListView showDir(MainActivity main, File dir) {
        // Tab 0 of the file-list pager is the file tab. onFileChosen makes it show dir.
        FileCollector files = main.getFileListFragment().getPagerAdapter().getTab(0).getFileList();
        files.onFileChosen(dir);
        AppStart.idle();
        return find(main.getFileListFragment().getPagerAdapter().getTab(0).getView(), ListView.class);
    }

    private static int rowOf(ListView list, File file) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by absolute path, and every adapter item is cast to ListItem.
            if (file.getAbsolutePath().equals(((ListItem) list.getAdapter().getItem(i)).getPath())) return i;
        }
        throw new AssertionError("no row for " + file);
    }

    private static void tapFile(MainActivity main, File file) {
        // Shows the parent directory first, so the file's row exists before it is looked up.
        ListView list = showDir(main, file.getParentFile());
        clickListItem(list, rowOf(list, file));
    }

    private static void longPressFile(MainActivity main, File file) {
        ListView list = showDir(main, file.getParentFile());
        int pos = rowOf(list, file);
        // Calls the list's long-click listener directly, with the position as the id, and then
        // idles.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
        AppStart.idle();
    }

    // ---------- job 9: settings screens ----------

    /** Job 9: every settings page opens from its header, and its preferences save what is chosen. */
    @Test
    public void everySettingsPageOpensAndSaves() {
        // launchAccepted(null) yields the main activity. The header list of its settings screen
        // must hold five entries.
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        assertEquals(5, s.getListView().getAdapter().getCount());

        PreferenceFragment page = openPage(s, 0);
        // With true as the default, this holds both when the key is absent and when it is true.
        // After one click the stored value must read false.
        assertTrue(prefs().getBoolean("hide_files", true));
        clickPref(page, "hide_files");
        assertFalse("the switch saves its new state", prefs().getBoolean("hide_files", true));
        clickPref(page, "date_format");
        AlertDialog choice = dialog();
        // Picks the second entry. The stored string must equal element 1 of R.array.date_variants,
        // so the list order follows the array order.
        clickListItem(choice.getListView(), 1);
        String[] dates = app().getResources().getStringArray(R.array.date_variants);
        assertEquals(dates[1], prefs().getString("date_format", null));
        // Back returns from the page to the header list, so the next openPage taps a header again.
        s.onBackPressed();
        AppStart.idle();

        page = openPage(s, 1);
        clickPref(page, "nfont_size");
        AlertDialog picker = dialog();
        // The value is set on the NumberPicker directly. The positive button then stores it as an
        // int.
        find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(20);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(20, prefs().getInt("nfont_size", 0));
        s.onBackPressed();
        AppStart.idle();

        page = openPage(s, 2);
        clickPref(page, "v1_cert_name");
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.mdialogEditText1)).setText("my cert.v2");
        press(edit, DialogInterface.BUTTON_POSITIVE);
        // For this input, upper-casing the text and turning the space and the dot into underscores
        // gives MY_CERT_V2.
        assertEquals("the name is stored as a valid v1 name", "MY_CERT_V2", prefs().getString("v1_cert_name", null));
        s.onBackPressed();
        AppStart.idle();

        page = openPage(s, 3);
        clickPref(page, "update_freq");
        picker = dialog();
        find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(7);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(7, prefs().getInt("update_freq", 0));
        s.onBackPressed();
        AppStart.idle();

        // Header 4 opens HelpFragment rather than a page of preferences.
        assertTrue(openPage(s, 4) instanceof HelpFragment);
    }

    /** Job 9: the app font size chosen in the settings rebuilds the screen, whose rows then use it. */
    @Test
    public void appFontSizeTakesEffect() {
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        PreferenceFragment page = openPage(s, 0);
        clickPref(page, "napp_fontsz");
        AlertDialog picker = dialog();
        find(picker.getWindow().getDecorView(), NumberPicker.class).setValue(24);
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(24, prefs().getInt("napp_fontsz", 0));
        // The activity is read again from the controller of the last started settings screen. The
        // assertion requires that s was destroyed and that a different instance took its place.
        SettingActivity rebuilt = lastSettings.get();
        assertTrue("the settings screen is rebuilt", s.isDestroyed() && rebuilt != s);
        ListView headers = rebuilt.getListView();
        TextView title = headers.getAdapter().getView(0, null, headers).findViewById(R.id.title);
        // The expected size in pixels is the sp value times scaledDensity, compared within 0.01.
        // For example, 24 sp at a scaledDensity of 1.0 gives 24.0 px.
        assertEquals(24 * app().getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);
    }

    /** The settings screen opens the pages of its own headers and refuses any other fragment. */
    @Test
    public void settingsOpenOnlyTheirOwnPages() {
        AppStart.launchAccepted(null);
        // EXTRA_SHOW_FRAGMENT names a fragment for a PreferenceActivity to open directly.
        // HelpFragment must be accepted.
        Intent help = new Intent(app(), SettingActivity.class)
            .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, HelpFragment.class.getName());
        assertTrue(startSettings(help).getFragmentManager().getFragments().get(0) instanceof HelpFragment);
        Intent other = new Intent(app(), SettingActivity.class)
            .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, "ru.solranor.apktoom.fragment.EditorFragment");
        try {
            startSettings(other);
            // Reached only if the start succeeded, which turns that outcome into a failure.
            throw new AssertionError("a foreign fragment was shown");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Invalid fragment"));
        }
    }

    // ---------- job 10: backup and restore ----------

    private static File backupFile() {
        // The output folder is AppSettings.outputDirectory, or storage when it is unset. The first
        // .backup file in listFiles order is returned.
        File dir = AppSettings.outputDirectory == null ? storage() : new File(AppSettings.outputDirectory);
        File[] found = dir.listFiles((d, name) -> name.endsWith(".backup"));
        // With no match, a none.backup that does not exist is returned. The isFile checks then
        // fail as assertions instead of with a NullPointerException.
        return found != null && found.length > 0 ? found[0] : new File(dir, "none.backup");
    }

    /** The crash log file that the app's own CrashLogSender reads. */
    static File crashLog(Activity activity) throws Exception {
        // crashLogFile is private, so reflection reads it from a new CrashLogSender built on the
        // activity.
        java.lang.reflect.Field field = CrashLogSender.class.getDeclaredField("crashLogFile");
        field.setAccessible(true);
        return (File) field.get(new CrashLogSender(activity));
    }

    /** Job 10: the toolbar's backup writes the settings and history to a file; restore brings them back. */
    @Test
    public void backupThenRestoreFromToolbar() {
        MainActivity main = AppStart.launchAccepted(null);
        // Settings of two types plus one history entry make up the data the backup must carry.
        prefs().edit().putString("suffix_apk", "_mine").putInt("nfont_size", 18).commit();
        new SearchHistory(app(), "apk_name").add("{LABEL}_{CODE}");
        SettingActivity s = openSettings(main);

        // The backup action asks first, and the positive button writes the file.
        clickToolbar(s, R.id.backup);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue("the backup file is written", backupFile().isFile());

        // One value is changed, one is removed and the history is cleared, so a passing restore
        // cannot rest on leftovers.
        prefs().edit().putString("suffix_apk", "_other").remove("nfont_size").commit();
        new SearchHistory(app(), "apk_name").clear();
        clickToolbar(s, R.id.restore);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("_mine", prefs().getString("suffix_apk", null));
        assertEquals(18, prefs().getInt("nfont_size", 0));
        assertTrue(new SearchHistory(app(), "apk_name").getItems().contains("{LABEL}_{CODE}"));
    }

    /** Job 10: tapping a backup file in the file tab opens the settings with the restore dialog. */
    @Test
    public void tappingBackupFileOffersRestore() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        prefs().edit().putString("suffix_apk", "_saved").commit();
        SettingActivity s = openSettings(main);
        clickToolbar(s, R.id.backup);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Moving the backup into a subfolder means the restore must use the tapped path rather
        // than the default backup location.
        File moved = new File(storage(), "old/" + backupFile().getName());
        moved.getParentFile().mkdirs();
        assertTrue(backupFile().renameTo(moved));
        prefs().edit().putString("suffix_apk", "_changed").commit();

        // Tapping the .backup file records a start of SettingActivity that carries the file path
        // in the backup_file extra.
        tapFile(main, moved);
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(moved.getAbsolutePath(), next.getStringExtra("backup_file"));
        // Started with that intent, the settings screen opens with the restore dialog already
        // showing.
        SettingActivity restore = startSettings(next);
        AlertDialog d = dialog();
        assertTrue(text(d).contains(app().getString(R.string.restore)));
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("_saved", prefs().getString("suffix_apk", null));
    }

    /** Restore needs a backup file, and keeps only the history names it knows. */
    @Test
    public void restoreNeedsAFileAndSkipsUnknownHistory() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        SettingActivity s = openSettings(main);
        // backupFile is private in SettingActivity. It is the location the toolbar backup writes
        // and restore reads, and it must not exist yet.
        java.lang.reflect.Field field = SettingActivity.class.getDeclaredField("backupFile");
        field.setAccessible(true);
        File backup = (File) field.get(s);
        assertFalse(backup.exists());
        Toolbar toolbar = find(s.getWindow().getDecorView(), Toolbar.class);
        assertFalse("restore is off while there is no backup", toolbar.getMenu().findItem(R.id.restore).isEnabled());

        // The backup content is a JSON object of preference values plus a history map from names
        // to item lists. apk_name is a known history name and secret is not.
        File json = new File(app().getCacheDir(), "backup_1.json");
        Files.write(json.toPath(), "{\"suffix_apk\":\"_x\",\"history\":{\"apk_name\":[\"kept\"],\"secret\":[\"dropped\"]}}"
            .getBytes(StandardCharsets.UTF_8));
        ru.solranor.apktoom.util.ZipUtils.zipFiles(new File[]{json}, backup.getAbsolutePath(), 5);
        // A new settings screen is opened so that its toolbar is built now that the file exists.
        s = openSettings(main);
        clickToolbar(s, R.id.restore);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("_x", prefs().getString("suffix_apk", null));
        assertTrue(new SearchHistory(app(), "apk_name").getItems().contains("kept"));
        // After restore the unknown history, secret, stays empty while apk_name gains its item.
        assertTrue(new SearchHistory(app(), "secret").getItems().isEmpty());
    }

    // ---------- job 11: toolbar utilities ----------

    /** Job 11: reset settings clears the preferences after confirming; reset reminders drops only the dialog flags. */
    @Test
    public void resetSettingsAndReminders() {
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        // Two dialog-reminder flags and one ordinary setting. Reset reminders must remove only the
        // two flags.
        prefs().edit().putBoolean("load_aapts_dialog", false).putBoolean("show_miui_dialog", false).putString("suffix_apk", "_k").commit();
        clickToolbar(s, R.id.reset_remind);
        assertFalse(prefs().contains("load_aapts_dialog"));
        assertFalse(prefs().contains("show_miui_dialog"));
        assertEquals("_k", prefs().getString("suffix_apk", null));

        // Reset settings asks first. Only after the positive button is even suffix_apk gone.
        clickToolbar(s, R.id.reset_settings);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse("every preference is gone", prefs().contains("suffix_apk"));
    }

    /** Job 11: clear thumbnails empties the thumbnail cache folder. */
    @Test
    public void clearThumbnails() throws Exception {
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        // A file is placed in AppSettings.thumbnailsPath so the clear has something to remove.
        File thumb = new File(AppSettings.thumbnailsPath, "a.png");
        thumb.getParentFile().mkdirs();
        Files.write(thumb.toPath(), new byte[10]);
        clickToolbar(s, R.id.clear_preview);
        // The folder itself remains, and only its contents are removed.
        assertTrue(new File(AppSettings.thumbnailsPath).isDirectory());
        assertEquals(0, new File(AppSettings.thumbnailsPath).list().length);
    }

    /** Job 11: heap info shows the heap figures in MB, and its help button explains them. */
    @Test
    public void heapInfo() {
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        clickToolbar(s, R.id.heap);
        AlertDialog d = dialog();
        // Whole megabytes by integer division. For example, a max heap of 268435456 bytes gives
        // 256, so the dialog must contain "256 MB".
        long max = Runtime.getRuntime().maxMemory() / 1048576L;
        assertTrue(text(d), text(d).contains(max + " MB"));
        // The neutral button is help. It opens a further dialog that holds R.string.heap_help.
        press(d, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(text(dialog()).contains(app().getString(R.string.heap_help)));
    }

    /** Job 11: the licence item shows the agreement again, closable this time. */
    @Test
    public void licenceAgreement() throws Exception {
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        clickToolbar(s, R.id.license_agreement);
        AlertDialog d = dialog();
        String agreement;
        try (InputStream in = app().getAssets().open("agreement.txt")) {
            agreement = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // trim drops leading blank lines, so this picks the agreement's first line of text. That
        // line must appear among the dialog's texts.
        String firstLine = agreement.trim().split("\n")[0].trim();
        assertTrue(text(d).contains(firstLine));
        press(d, DialogInterface.BUTTON_POSITIVE);
        // This time the positive button closes the agreement.
        assertFalse(d.isShowing());
    }

    /** Job 11: the logcat dump needs the device's logcat program; without it the app reports an error. */
    @Test
    public void logcatDumpWithoutLogcatReportsError() {
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        clickToolbar(s, R.id.create_logcat);
        File dir = AppSettings.outputDirectory == null ? storage() : new File(AppSettings.outputDirectory);
        // Dump files are recognised by "_LogCat_" in their names.
        String[] dumps = dir.list((d, name) -> name.contains("_LogCat_"));
        // no logcat program on this machine: an error and no file
        assertTrue(toastIs(R.string.error));
        assertEquals(0, dumps.length);
    }

    // ---------- job 12: output directory ----------

    /** Job 12: the output directory is picked with the folder browser and saved. */
    @Test
    public void outputDirectoryPickedByBrowsing() {
        // MyOut is created first so that the folder browser lists it.
        File out = new File(storage(), "MyOut");
        out.mkdirs();
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        clickPref(openPage(s, 0), "output_directory");
        AlertDialog d = dialog();
        // The image button beside the path field opens the folder browser as a second dialog.
        d.findViewById(R.id.selectdirImageButton1).performClick();
        AppStart.idle();
        AlertDialog browse = dialog();
        // Tapping MyOut enters that folder. The browser's positive button then writes its path
        // into the first dialog's field.
        tapBrowserRow(find(browse.getWindow().getDecorView(), FileBrowserList.class), "MyOut");
        press(browse, DialogInterface.BUTTON_POSITIVE);
        EditText field = d.findViewById(R.id.selectdirEditText1);
        assertEquals(out.getAbsolutePath(), field.getText().toString());
        // Only the first dialog's positive button saves the path to output_directory.
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(out.getAbsolutePath(), prefs().getString("output_directory", null));
    }

    // ---------- job 13: aapt / aapt2 ----------

    /** Job 13: a user aapt picked from storage replaces the bundled one and is used from then on. */
    @Test
    public void chooseOwnAapt() throws Exception {
        File tool = new File(storage(), "myaapt");
        // A small shell script serves as the user's tool, so its copied content and its executable
        // bit can be checked.
        Files.write(tool.toPath(), "#!/bin/sh\necho mine\n".getBytes(StandardCharsets.UTF_8));
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        clickPref(openPage(s, 2), "change_tools");
        // Entry 0 of the tool dialog picks a file from storage. Entry 2, used by the download
        // tests, fetches from the server.
        clickListItem(dialog().getListView(), 0);
        AlertDialog browse = dialog();
        tapBrowserRow(find(browse.getWindow().getDecorView(), FileBrowserList.class), "myaapt");
        // The picked file is copied to bin/aapt_usr in the app's files and made executable, and
        // AppSettings.aaptPath points at it. bin/aapt must then be absent.
        File installed = new File(app().getFilesDir(), "bin/aapt_usr");
        assertEquals("#!/bin/sh\necho mine\n", read(installed));
        assertTrue(installed.canExecute());
        assertEquals(installed.getAbsolutePath(), AppSettings.aaptPath);
        assertFalse(new File(app().getFilesDir(), "bin/aapt").exists());
    }

    /** Job 13: aapt and aapt2 are downloaded from the server and run; a project builds with that aapt2. */
    @Test
    public void downloadAaptFromServer() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        SettingActivity s = openSettings(main);
        clickPref(openPage(s, 2), "change_tools");
        // Entry 2 followed by the confirmation starts the downloads from this test's server.
        clickListItem(dialog().getListView(), 2);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The result dialog is awaited by its aapt2 success text. The aapt success text must be in
        // that same dialog too.
        waitFor("the download result", () -> dialogShows(app().getString(R.string.download_success, "aapt2")));
        assertTrue(text(dialog()).contains(app().getString(R.string.download_success, "aapt")));
        File aapt = new File(AppSettings.aaptPath);
        assertEquals(new File(app().getFilesDir(), "bin").getAbsolutePath(), aapt.getParent());
        assertTrue(read(aapt).contains("stand-in"));
        // The downloaded aapt runs as a real process with stderr merged into stdout. Exit code 0
        // and the version banner show that it runs.
        Process p = new ProcessBuilder(aapt.getAbsolutePath(), "version").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, p.waitFor());
        assertTrue(out, out.contains("Android Asset Packaging Tool"));

        assertTrue(AppSettings.aapt2Path, read(new File(AppSettings.aapt2Path)).contains("stand-in"));
        // A small APK is then turned into a project and built again with ApkBuildJobsTest's
        // helpers, which the downloaded aapt2 serves. The built file must contain
        // META-INF/MANIFEST.MF.
        File dir = ApkBuildJobsTest.workDir("aapt2dl");
        ApkBuildJobsTest.makeApk(new File(dir, "tiny.apk"), false);
        FileCollector list = ApkBuildJobsTest.open(main, dir);
        File project = ApkBuildJobsTest.decompile(list, new File(dir, "tiny.apk"), false);
        File built = ApkBuildJobsTest.compile(list, project, 2, true);
        assertTrue(ApkBuildJobsTest.resultLog(), built.isFile());
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(built)) {
            assertNotNull("signed", zip.getEntry("META-INF/MANIFEST.MF"));
        }
    }

    /** A server that cannot be reached ends in an error with a retry, and the tools stay as they were. */
    @Test
    public void failedDownloadOffersRetry() throws Exception {
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        // The aapt path from before the attempt, compared at the end to show that the failure
        // changed nothing.
        String before = AppSettings.aaptPath;
        clickPref(openPage(s, 2), "change_tools");
        clickListItem(dialog().getListView(), 2);
        // The server stops after the tool dialog is open and before the confirmation, so the
        // request fails with ConnectException.
        server.stop();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the error", () -> dialogShows("aapt2: java.net.ConnectException"));
        // The error dialog offers a retry labelled R.string.repeat.
        assertTrue(text(dialog()).contains(app().getString(R.string.repeat)));
        assertEquals(before, AppSettings.aaptPath);
    }

    // ---------- job 14: frameworks ----------

    /** Job 14: the frameworks are listed, and a checked one is deleted. */
    @Test
    public void frameworksListedAndDeleted() throws Exception {
        File dir = new File(app().getFilesDir(), "framework");
        File extra = new File(dir, "2.apk");
        // 1.apk already exists in the framework folder. A copy named 2.apk gives a second entry.
        Files.copy(new File(dir, "1.apk").toPath(), extra.toPath());
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        clickPref(openPage(s, 2), "frameworks");
        AlertDialog d = dialog();
        assertEquals(2, d.getListView().getCount());
        // With nothing checked, delete is disabled. Checking 2.apk enables it, and pressing it
        // removes 2.apk only.
        assertFalse("nothing checked, nothing to delete", d.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        clickListItem(d.getListView(), indexOf(d.getListView(), "2.apk"));
        assertTrue(d.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(extra.exists());
        assertTrue(new File(dir, "1.apk").exists());
    }

    /** The reset button removes every framework and puts the bundled one back. */
    @Test
    public void frameworksResetKeepsOnlyTheBundledOne() throws Exception {
        File dir = new File(app().getFilesDir(), "framework");
        Files.copy(new File(dir, "1.apk").toPath(), new File(dir, "2.apk").toPath());
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        clickPref(openPage(s, 2), "frameworks");
        // The neutral button is the reset.
        press(dialog(), DialogInterface.BUTTON_NEUTRAL);
        // The joined listing equals "1.apk" only when the folder holds exactly that one entry.
        assertEquals("1.apk", String.join(",", dir.list()));
    }

    // ---------- job 15: help ----------

    /** Job 15: the help page loads the bundled page with the app's theme, version and language. */
    @Test
    public void helpPage() throws Exception {
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        HelpFragment help = (HelpFragment) openPage(s, 4);
        // help.getView() is the WebView itself, and its shadow records the URL last loaded.
        String url = Shadows.shadowOf((WebView) help.getView()).getLastLoadedUrl();
        // theme, version and lang travel as query parameters. Robolectric's default English locale
        // yields lang=en and the about_en.html page.
        assertTrue(url, url.startsWith("file:///android_asset/about_en.html?theme="));
        assertTrue(url, url.contains("&version=" + AppSettings.versionInfo + "&"));
        assertTrue(url, url.contains("&lang=en&"));
        // Opening the asset throws IOException if about_en.html is not bundled.
        app().getAssets().open("about_en.html").close();
    }

    // ---------- job 16: keystores ----------

    private static PrivateKey testKey() throws Exception {
        try (InputStream in = app().getAssets().open("key/testkey.pk8")) {
            // The asset is an unencrypted PKCS#8 key, read as RSA.
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(in.readAllBytes()));
        }
    }

    private static Certificate testCert() throws Exception {
        try (InputStream in = app().getAssets().open("key/testkey.x509.pem")) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    private static File makeKeystore(String name) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        // load(null, null) starts an empty store, and a KeyStore must be loaded before entries are
        // set.
        ks.load(null, null);
        // One key entry with alias mykey and key password keypw, saved below with store password
        // storepw.
        ks.setKeyEntry("mykey", testKey(), "keypw".toCharArray(), new Certificate[]{testCert()});
        File f = new File(storage(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            ks.store(out, "storepw".toCharArray());
        }
        return f;
    }

    private static AlertDialog fillKeystoreDialog(String storePass) {
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.converjksEditText1)).setText(storePass);
        ((EditText) d.findViewById(R.id.converjksEditText2)).setText("mykey");
        // Store password and alias alone leave save disabled, because the key password is the last
        // required field.
        assertFalse("save waits for every field", d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) d.findViewById(R.id.converjksEditText3)).setText("keypw");
        assertTrue(d.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        return d;
    }

    /** Job 16: tapping a keystore and importing it makes it the signing key. */
    @Test
    public void importKeystore() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File jks = makeKeystore("my.jks");
        tapFile(main, jks);
        clickPopupItem(R.id.import_jks);
        // Import records key_type 0 together with the keystore path, the alias and both passwords.
        press(fillKeystoreDialog("storepw"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(prefs().getBoolean("custom_signature_file", false));
        assertEquals(0, prefs().getInt("key_type", -1));
        assertEquals(jks.getAbsolutePath(), prefs().getString("key_path", null));
        assertEquals("mykey", prefs().getString("cert_or_alias", null));
        assertEquals("storepw", prefs().getString("store_pass", null));
        assertEquals("keypw", prefs().getString("key_pass", null));
    }

    /** Job 16: a JKS keystore is converted to a .pk8 key and its .x509.pem certificate. */
    @Test
    public void convertKeystoreToPk8AndPem() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File jks = makeKeystore("conv.keystore");
        tapFile(main, jks);
        clickPopupItem(R.id.convert_jks);
        press(fillKeystoreDialog("storepw"), DialogInterface.BUTTON_POSITIVE);
        // Output names join the keystore name without its extension, the alias and the suffix,
        // next to the keystore. For example, conv.keystore with alias mykey gives conv.mykey.pk8
        // and conv.mykey.x509.pem.
        File pk8 = new File(storage(), "conv.mykey.pk8");
        File pem = new File(storage(), "conv.mykey.x509.pem");
        // The .pk8 must equal the key's PKCS#8 encoding byte for byte, and the PEM must parse into
        // an equal certificate.
        assertTrue(java.util.Arrays.equals(testKey().getEncoded(), Files.readAllBytes(pk8.toPath())));
        assertEquals(testCert(), CertificateFactory.getInstance("X.509").generateCertificate(
            new ByteArrayInputStream(Files.readAllBytes(pem.toPath()))));
    }

    /** A .pk8 key with its certificate beside it imports at once; a wrong store password converts nothing. */
    @Test
    public void pk8ImportsDirectlyAndWrongPasswordConvertsNothing() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File pk8 = new File(storage(), "k.pk8");
        Files.write(pk8.toPath(), testKey().getEncoded());
        // This content is not a real certificate, yet the import below still records its path.
        Files.write(new File(storage(), "k.x509.pem").toPath(), "pem".getBytes(StandardCharsets.UTF_8));
        tapFile(main, pk8);
        clickPopupItem(R.id.import_jks);
        // A .pk8 imports without any password dialog: key_type 3, with the .x509.pem beside it as
        // cert_or_alias.
        assertEquals(3, prefs().getInt("key_type", -1));
        assertEquals(new File(storage(), "k.x509.pem").getAbsolutePath(), prefs().getString("cert_or_alias", null));

        File jks = makeKeystore("bad.jks");
        tapFile(main, jks);
        clickPopupItem(R.id.convert_jks);
        press(fillKeystoreDialog("wrong"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(storage(), "bad.mykey.pk8").exists());
        // R.string.errorf formatted with an empty argument and trimmed is the fixed start of the
        // error toast.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app().getString(R.string.errorf, "").trim()));
    }

    /** A wrong key password leaves no empty .pk8 behind. */
    @Test
    public void wrongKeyPasswordLeavesNoPk8() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File jks = makeKeystore("badkey.jks");
        tapFile(main, jks);
        clickPopupItem(R.id.convert_jks);
        AlertDialog d = fillKeystoreDialog("storepw");
        ((EditText) d.findViewById(R.id.converjksEditText3)).setText("wrong");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(storage(), "badkey.mykey.pk8").exists());
    }

    // ---------- job 8: crash reports ----------

    /**
     * Job 8: a crash is written to the crash log, handed on to the platform, and shown in the crash
     * screen, which sends it. BaseActivity installs the handler only for a copy with the original
     * signing certificate, which this source cannot carry, so the test installs it as BaseActivity does.
     */
    @Test
    public void crashIsCaughtAndShown() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        // CrashHandler goes over the collecting handler from setUp, which then acts as the
        // platform default that it hands on to.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(main));
        // The crash happens on its own thread, so the default handler runs on that thread and the
        // test thread carries on. join waits until the handler has finished.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom in a task");
        });
        worker.start();
        worker.join();
        assertTrue("the platform still gets the crash", platformCrashes.stream().anyMatch(e -> "boom in a task".equals(e.getMessage())));
        File log = crashLog(main);
        assertTrue(read(log).contains("java.lang.IllegalStateException: boom in a task"));

        // After the crash, a start of CrashActivity is recorded.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(CrashActivity.class.getName(), next.getComponent().getClassName());
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, next).setup().get();
        assertTrue(((TextView) crash.findViewById(R.id.crashTextView1)).getText().toString().contains("boom in a task"));
        ((EditText) crash.findViewById(R.id.crashEditText1)).setText("it broke while building");
        // The send button records a start of a further activity, which receives the log.
        crash.findViewById(R.id.crashButton1).performClick();
        Intent send = Shadows.shadowOf(crash).getNextStartedActivity();
        assertNotNull("the log is handed to a sharing app", send);
    }

    /** This build installs no crash handler; the main menu offers the crash log once one exists, and the crash screen shows it. */
    @Test
    public void crashLogFromMainMenu() throws Exception {
        // Captured before launch, to show that the launch leaves the default handler untouched.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        MainActivity main = AppStart.launchAccepted(null);
        assertTrue("no handler without the original signature", platform == Thread.getDefaultUncaughtExceptionHandler());

        // With no crash log, CrashActivity finishes at once and shows a not_found toast.
        CrashActivity none = Robolectric.buildActivity(CrashActivity.class).setup().get();
        assertTrue(none.isFinishing());
        assertTrue(toastIs(R.string.not_found));

        Toolbar bar = find(main.getWindow().getDecorView(), Toolbar.class);
        // The stack item stays hidden while no log exists.
        assertFalse(bar.getMenu().findItem(R.id.stack).isVisible());
        File log = crashLog(main);
        Files.write(log.toPath(), "##### old crash #####".getBytes(StandardCharsets.UTF_8));
        // invalidateOptionsMenu makes the menu get prepared again now that the log file exists.
        main.invalidateOptionsMenu();
        AppStart.idle();
        assertTrue("the main menu offers the crash log", bar.getMenu().findItem(R.id.stack).isVisible());
        Shadows.shadowOf(main).clickMenuItem(R.id.stack);
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        CrashActivity crash = Robolectric.buildActivity(CrashActivity.class, next).setup().get();
        // The crash screen shows the log content exactly as written.
        assertEquals("##### old crash #####", ((TextView) crash.findViewById(R.id.crashTextView1)).getText().toString());
    }

    // ---------- job 76: ongoing notification ----------

    /** Job 76: a task running longer than a few seconds shows an ongoing notification until it ends. */
    @Test
    public void ongoingNotificationWhileLongTaskRuns() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File dir = new File(storage(), "big");
        dir.mkdirs();
        // Twenty small files give the delete task some work.
        for (int i = 0; i < 20; i++) Files.write(new File(dir, "f" + i).toPath(), new byte[100]);
        longPressFile(main, dir);
        clickPopupItem(R.id.delete);
        AlertDialog confirm = dialog();
        ConcurrentLinkedQueue<Runnable> held = new ConcurrentLinkedQueue<>();
        // From here on, the AsyncTask executor only queues runnables in held. The delete stays
        // pending while virtual time passes.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        press(confirm, DialogInterface.BUTTON_POSITIVE);
        assertFalse("the task is under way", held.isEmpty());

        // After five seconds of main-looper time with the task still pending, a start of
        // OngoingService with ACTION_START must be recorded.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Intent start = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("ru.solranor.apktoom.OngoingService.ACTION_START", start.getAction());
        // Robolectric does not run started services, so the service is built here and given the
        // intent with startId 1.
        ServiceController<OngoingService> service = Robolectric.buildService(OngoingService.class, start).create().startCommand(0, 1);
        Notification n = Shadows.shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(app().getString(R.string.delete), n.extras.getString(Notification.EXTRA_TITLE));
        // The foreground notification carries the delete title and FLAG_ONGOING_EVENT.
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // The held runnables run on a separate thread, which empties the queue in order.
        Thread worker = new Thread(() -> {
            Runnable r;
            while ((r = held.poll()) != null) r.run();
        });
        worker.start();
        worker.join();
        AppStart.idle();
        assertFalse(dir.exists());
        // the log lines go to the notification, then the end of the task stops the service
        Intent next, last = null;
        // startId 1 went to the first command, so the later ones count from 2.
        int id = 2;
        // Each recorded start intent is fed to the same service in order. The last one must be the
        // STOP_SERVICE action.
        while ((next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            service.withIntent(next).startCommand(0, id++);
            last = next;
        }
        assertEquals("ru.solranor.apktoom.OngoingService.STOP_SERVICE", last.getAction());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // No active notification may still carry the ongoing notification's id.
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
            assertTrue("the ongoing notification is gone", sbn.getId() != 1013);
        }
    }

    // ---------- job 77: updates and changelog ----------

    /** Job 77: the update check finds the newer version on the server and downloads it. */
    @Test
    public void updateCheckFindsNewerVersionAndDownloadsIt() throws Exception {
        byte[] apk = "new release".getBytes(StandardCharsets.UTF_8);
        // The server reports version code 2 with name 2.0, its notes and these APK bytes.
        server.updates.setLatestVersion(2, "2.0", "Faster builds", apk);
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        clickPref(openPage(s, 3), "check_update");
        waitFor("the update offer", () -> dialogShows("Faster builds"));
        AlertDialog d = dialog();
        assertTrue(text(d).contains("2.0"));
        press(d, DialogInterface.BUTTON_POSITIVE);
        clickPopupItem(3100);
        DownloadManager dm = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // ShadowDownloadManager only records requests. The test therefore fetches the URL itself
        // and writes the bytes to the request's destination.
        assertEquals(1, Shadows.shadowOf(dm).getRequestCount());
        DownloadManager.Request request = Shadows.shadowOf(dm).getRequest(0);
        String url = Shadows.shadowOf(request).getUri().toString();
        assertTrue(url, url.endsWith("&from=AppUpdater_1"));
        File saved = new File(Shadows.shadowOf(request).getDestination().getPath());
        try (InputStream in = new java.net.URL(url).openStream()) {
            saved.getParentFile().mkdirs();
            Files.write(saved.toPath(), in.readAllBytes());
        }
        assertTrue(java.util.Arrays.equals(apk, Files.readAllBytes(saved.toPath())));
        // the download manager reports the finished download: the app opens the APK
        Shadows.shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast for download id 0 must make the app start ACTION_VIEW on the
        // saved file, whose path ends in 2.0.apk.
        app().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        AppStart.idle();
        Intent open = Shadows.shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertTrue(open.getData().toString(), open.getData().getPath().endsWith("2.0.apk"));
    }

    /** Job 77: an equal version on the server is no update. */
    @Test
    public void updateCheckOnEqualVersionFindsNone() throws Exception {
        // Version code 1 counts as equal here, so the check ends with mupdate_notf and no offer
        // dialog.
        server.updates.setLatestVersion(1, "1.0", "Same", null);
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        clickPref(openPage(s, 3), "check_update");
        waitFor("the answer", () -> toastIs(R.string.mupdate_notf));
        assertFalse(dialogShows("Same"));
    }

    /** The start-up check offers a newer version with "do not remind", which records that build as skipped. */
    @Test
    public void startupCheckOffersUpdateAndRemembersSkip() throws Exception {
        server.updates.setLatestVersion(2, "2.0", "Faster builds", null);
        // auto_update is turned back on after setUp switched it off, so this launch runs the
        // start-up check.
        prefs().edit().putBoolean("auto_update", true).commit();
        AppStart.launchAccepted(null);
        // The offer is looked for among all shown dialogs, because another dialog may be the
        // latest one at start-up.
        waitFor("the update offer", () -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && text(d).contains("Faster builds")) return true;
            return false;
        });
        AlertDialog offer = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && text(d).contains("Faster builds")) offer = (AlertDialog) d;
        // The neutral button is "do not remind". update_skip then holds version code 2, and
        // update_last_time holds a time above 0.
        press(offer, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, prefs().getInt("update_skip", 0));
        assertTrue(prefs().getLong("update_last_time", 0) > 0);
    }

    /** Job 77: the changelog lists every release, and its copy button copies the plain text. */
    @Test
    public void changelog() throws Exception {
        server.updates.setLatestVersion(2, "2.0", "Faster builds", null);
        // Two releases on the server, and the changelog must list both.
        server.updates.setLatestVersion(3, "3.0", "Smaller APKs", null);
        SettingActivity s = openSettings(AppStart.launchAccepted(null));
        clickPref(openPage(s, 3), "get_changelog");
        waitFor("the changelog", () -> dialogShows("Smaller APKs"));
        AlertDialog d = dialog();
        assertTrue(text(d).contains("Faster builds"));
        // The neutral button copies. The plain text begins with the newest release: its name, its
        // code in brackets, then its notes, giving "3.0 (3)" and then "Smaller APKs".
        press(d, DialogInterface.BUTTON_NEUTRAL);
        android.content.ClipboardManager cm = (android.content.ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = cm.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(copied, copied.startsWith("3.0 (3)\nSmaller APKs"));
    }
}
