package ru.solranor.apktoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import ru.solranor.apktoom.fragment.apps.FileCollector;
import ru.solranor.apktoom.fragment.apps.FileItem;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoom.standin.ServiceStandIn;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.view.Editor;
import ru.solranor.apktoom.view.EditorPager;

@RunWith(RobolectricTestRunner.class)
public class ShellJobsTest {

    private ServiceStandIn server;

    @After
    public void cleanUp() {
        // the editor pages live in a static adapter, which the next test's activity would inherit
        EditorPagerAdapter.INSTANCE.clearAll();
        if (server != null) server.stop();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static File land(String path, byte[] data) throws Exception {
        return land(new File(Environment.getExternalStorageDirectory(), path), data);
    }

    private static File land(File file, byte[] data) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Runs the main looper and lets its clock go on by ms (posted delays). */
    private static void pass(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the looper (and the clock) until the condition holds, at most a few seconds. */
    private static boolean waitFor(Condition c) throws Exception {
        for (int i = 0; i < 250 && !c.holds(); i++) {
            pass(50);
            Thread.sleep(20);
        }
        return c.holds();
    }

    /** All the texts a dialog shows (title, message, custom view, buttons), one a line. */
    private static String text(Dialog d) {
        StringBuilder sb = new StringBuilder();
        collect(d.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** The newest dialog on screen that shows the text, or null. */
    private static AlertDialog dialog(String shows) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            Dialog d = all.get(i);
            if (d instanceof AlertDialog && d.isShowing() && text(d).contains(shows)) return (AlertDialog) d;
        }
        return null;
    }

    private static AlertDialog dialog(int shows) {
        return dialog(app().getString(shows));
    }

    private static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        AppStart.idle();
    }

    /** Hands the intent to the app that was set up before (licence accepted, first start over). */
    private static MainActivity handOver(Intent intent) {
        AppStart.launchAccepted(null).finish();
        return AppStart.launch(intent);
    }

    private static Intent view(String action, File file) {
        return new Intent(action, Uri.fromFile(file));
    }

    static Editor currentEditor(MainActivity main) {
        EditorPager pager = main.findViewById(R.id.editorPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View v = pager.getChildAt(i);
            if (v instanceof Editor && EditorPagerAdapter.INSTANCE.getItemPosition(v) == pager.getCurrentItem()) return (Editor) v;
        }
        return null;
    }

    /** The options menu, made and prepared as the tool bar has it made. */
    private static Menu menu(MainActivity main) {
        Menu menu = new androidx.appcompat.view.menu.MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Taps a shown item of the options menu. */
    private static void tapMenu(MainActivity main, int id) {
        MenuItem item = menu(main).findItem(id);
        assertTrue("menu item shown", item != null && item.isVisible());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        AppStart.idle();
    }

    /** Job 1: the splash theme is the 9 May one on 9 May, the New Year one from 25 December to 10 January. */
    @Test
    public void splashThemeFollowsTheDate() {
        // The splash reads the wall clock through java.util (Robolectric's clock moves only
        // SystemClock and the looper), and the day in the default time zone. A time zone a whole
        // number of days ahead or behind (up to the 24 days an offset can hold) gives the dates
        // around today.
        TimeZone zone = TimeZone.getDefault();
        try {
            for (int days = -24; days <= 24; days++) {
                TimeZone.setDefault(new SimpleTimeZone(days * 86400000, "days" + days));
                LocalDate date = Instant.now().atOffset(ZoneOffset.UTC).toLocalDate().plusDays(days);
                SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
                TypedValue bg = new TypedValue();
                splash.getTheme().resolveAttribute(android.R.attr.windowBackground, bg, false);
                int month = date.getMonthValue(), day = date.getDayOfMonth();
                int expected = month == 5 && day == 9 ? R.color.splash_9may
                        : month == 12 && day >= 25 || month == 1 && day <= 10 ? R.color.splash_ng
                        : R.color.splash_default;
                assertEquals("splash background on " + date, expected, bg.data);
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Job 2: at the start the application copies the framework, aapt/aapt2, the keys and the editor theme. */
    @Test
    public void appInitInstallsBundledFiles() throws Exception {
        assertTrue(app() instanceof ApktoolApplication);
        File files = app().getFilesDir();
        String abi = AppSettings.cpuAbi.startsWith("x86") ? "x86" : "arm";
        String[][] copies = {{"framework/1.apk", "resources.amres"}, {"bin/aapt", "bin/" + abi + "_aapt"},
                {"bin/aapt2", "bin/" + abi + "_aapt2"}, {"key/testkey.pk8", "key/testkey.pk8"},
                {"key/testkey.x509.pem", "key/testkey.x509.pem"}, {"theme/new.json", "themes/new.json"}};
        for (String[] c : copies) {
            File f = new File(files, c[0]);
            assertTrue(c[0], f.isFile());
            try (java.io.InputStream in = app().getAssets().open(c[1])) {
                assertTrue(c[0] + " is the bundled " + c[1], java.util.Arrays.equals(in.readAllBytes(), Files.readAllBytes(f.toPath())));
            }
        }
        assertEquals(new File(files, "bin/aapt").getAbsolutePath(), AppSettings.aaptPath);
        assertEquals(new File(files, "bin/aapt2").getAbsolutePath(), AppSettings.aapt2Path);
        assertTrue(new File(AppSettings.aaptPath).canExecute());
        assertEquals(new File(files, "framework").getAbsolutePath(), AppSettings.frameworkPath);
        assertEquals(new File(files, "key/testkey.pk8").getAbsolutePath(), AppSettings.pk8Path);
        assertEquals(new File(files, "key/testkey.x509.pem").getAbsolutePath(), AppSettings.keyPath);
        assertEquals(new File(files, "theme/new.json").getAbsolutePath(), AppSettings.themePath);
    }

    /** Job 3: refusing the licence closes the app; so does refusing the storage permission. */
    @Test
    public void refusingLicenceOrStorageClosesTheApp() {
        MainActivity main = AppStart.launch(null);
        click(dialog(R.string.license_agreement), DialogInterface.BUTTON_NEGATIVE);
        assertTrue("refusing the licence closes the app", main.isFinishing());

        main = AppStart.launch(null);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(dialog(R.string.license_agreement), DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(main).getLastRequestedPermission();
        assertNotNull("accepting asks for the storage permission", request);
        // the user refuses (and asked not to be asked again)
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AppStart.idle();
        assertEquals(main.getString(R.string.storage_error), ShadowToast.getTextOfLatestToast());
        Intent settings = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals("the app's settings are opened", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertTrue(main.isFinishing());
    }

    /** Job 4: after the licence the start-up checks offer the update, and warn as the device needs. */
    @Test
    public void startupChecksShowTheirDialogs() throws Exception {
        server = ServiceStandIn.start();
        server.updates.setLatestVersion(2, "2.0-standin", "Faster builds", new byte[]{1, 2, 3});
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("service_base_url", server.getBaseUrl())
                // left by a task that the system killed
                .putBoolean("dont_kill_my_app", true).commit();
        // the process starts on a 64-bit MIUI phone
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V14");
        ShadowBuild.setSupportedAbis(new String[]{"arm64-v8a"});
        RuntimeEnvironment.getApplication().onCreate();

        MainActivity main = AppStart.launchAccepted(null);
        assertTrue("update offered", waitFor(() -> dialog("2.0-standin") != null));
        assertNotNull("battery optimisation", dialog(R.string.optimization_notice));
        assertNotNull("64-bit aapt download", dialog(R.string.load_binaries));
        assertNotNull("all-files access", dialog(R.string.scoped_storage_msg));
        assertNotNull("app killed", dialog(main.getText(R.string.app_is_killed).toString()));
        assertNotNull("MIUI warning", dialog(R.string.miui_warn_message));
        List<String> ids = new ArrayList<>();
        for (ShortcutInfo s : main.getSystemService(ShortcutManager.class).getDynamicShortcuts()) ids.add(s.getId());
        assertTrue("shortcuts to the first file tab and the apps tab: " + ids, ids.contains("2") && ids.contains("4"));
    }

    /** Job 5: the main menu opens the converter, the crash log and the settings; exit asks to save an edited file. */
    @Test
    public void mainMenuAndExitAskingToSave() throws Exception {
        File notes = land("Docs/notes.txt", "first line\n".getBytes(StandardCharsets.UTF_8));
        MainActivity main = AppStart.launchAccepted(null);
        // a crash log left by an earlier run shows its menu item
        land(SettingsJobsTest.crashLog(main), new byte[]{'x'});
        Object[][] items = {{R.id.converter, Converter.class}, {R.id.stack, CrashActivity.class}, {R.id.settings, SettingActivity.class}};
        for (Object[] item : items) {
            tapMenu(main, (Integer) item[0]);
            Intent next = Shadows.shadowOf(main).getNextStartedActivity();
            assertEquals(new ComponentName(main, (Class<?>) item[1]), next.getComponent());
            assertFalse(((Class<?>) item[1]).getSimpleName() + " opens",
                    Robolectric.buildActivity((Class<? extends android.app.Activity>) item[1], next).setup().get().isFinishing());
        }

        // open the file from the file tab, type into it, exit: the app asks to save
        FileCollector list = main.getFileListFragment().getPagerAdapter().getTab(0).getFileList();
        list.openDir(notes.getParentFile());
        AppStart.idle();
        ListView view = main.getFileListFragment().getPagerAdapter().getTab(0).getView().findViewById(R.id.files);
        int pos = -1;
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItem(i);
            if (item instanceof FileItem && ((FileItem) item).getPath().equals(notes.getAbsolutePath())) pos = i;
        }
        assertTrue("the file is listed", pos >= 0);
        view.performItemClick(null, pos, pos);
        assertTrue("the file opens", waitFor(() -> currentEditor(main) != null && currentEditor(main).getText().length() > 0));
        currentEditor(main).onCreateInputConnection(new EditorInfo()).commitText("typed ", 1);
        tapMenu(main, R.id.exit);
        AlertDialog save = dialog(R.string.save_file_msg);
        assertNotNull("exit asks to save", save);
        assertFalse(main.isFinishing());
        click(save, DialogInterface.BUTTON_POSITIVE);
        assertTrue("saved", new String(Files.readAllBytes(notes.toPath()), StandardCharsets.UTF_8).contains("typed "));
        assertTrue(main.isFinishing());
    }

    /** Job 6: a split archive handed to the app offers antisplit or install. */
    @Test
    public void viewSplitArchiveOffersAntisplitOrInstall() throws Exception {
        byte[] data = "PK\3\4 split archive".getBytes(StandardCharsets.ISO_8859_1);
        File apks = land("Download/app.apks", data);
        MainActivity main = handOver(view(Intent.ACTION_VIEW, apks));
        AlertDialog choice = dialog("app.apks");
        assertNotNull("the choice is offered", choice);
        ListAdapter options = choice.getListView().getAdapter();
        assertEquals(main.getString(R.string.mantisplit), options.getItem(0));
        assertEquals(main.getString(R.string.install), options.getItem(1));
        assertEquals(main.getString(R.string.install_sign), options.getItem(2));
        File[] copies = main.getCacheDir().listFiles((d, n) -> n.startsWith("AM_TempSplit"));
        assertEquals(1, copies.length);
        assertTrue(java.util.Arrays.equals(data, Files.readAllBytes(copies[0].toPath())));
        click(choice, DialogInterface.BUTTON_NEGATIVE);
        assertFalse("cancel drops the copy", copies[0].exists());
    }

    /** Job 6: a text file handed to the app for editing opens in the editor. */
    @Test
    public void editIntentOpensTextInEditor() throws Exception {
        File text = land("Docs/readme.md", "# Title\nbody\n".getBytes(StandardCharsets.UTF_8));
        MainActivity main = handOver(view(Intent.ACTION_EDIT, text));
        assertTrue("opened", waitFor(() -> currentEditor(main) != null && currentEditor(main).getText().length() > 0));
        // the editor joins the lines: the trailing line end is not shown
        assertEquals("# Title\nbody", currentEditor(main).getText().toString());
    }

    /** Job 6: an .apkm goes to the companion plug-in (offered for download when missing); other files are refused. */
    @Test
    public void apkmGoesToPluginAndUnknownFilesAreRefused() throws Exception {
        File apkm = land("Download/app.apkm", new byte[]{9, 8, 7});
        MainActivity main = handOver(view(Intent.ACTION_VIEW, apkm));
        AlertDialog offer = dialog(R.string.mapp_down_plugin);
        assertNotNull("without the plug-in it is offered", offer);
        click(offer, DialogInterface.BUTTON_NEGATIVE);

        String plugin = main.getPackageName() + ".unapkm";
        PackageInfo info = new PackageInfo();
        info.packageName = plugin;
        Shadows.shadowOf(main.getPackageManager()).installPackage(info);
        MainActivity again = AppStart.launch(view(Intent.ACTION_VIEW, apkm));
        // a plug-in not signed as ours is warned about; "not remind" converts
        AlertDialog warn = dialog(R.string.plugin_modif);
        assertNotNull(warn);
        click(warn, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(waitFor(() -> {
            Intent next = Shadows.shadowOf(again).peekNextStartedActivity();
            return next != null && plugin.equals(next.getPackage());
        }));
        Intent toPlugin = Shadows.shadowOf(again).getNextStartedActivity();
        assertTrue(toPlugin.getStringExtra("output"), toPlugin.getStringExtra("output").endsWith("/app.apks"));

        File blob = land("Download/data.bin", new byte[]{0, 1, 2});
        AppStart.launch(view(Intent.ACTION_VIEW, blob));
        assertEquals(main.getString(R.string.failed_open, Uri.fromFile(blob).toString()), ShadowToast.getTextOfLatestToast());
    }

    /** Job 7: a launcher shortcut opens its tab. */
    @Test
    public void shortcutOpensItsTab() {
        MainActivity main = AppStart.launchAccepted(null);
        ShortcutInfo apps = null;
        for (ShortcutInfo s : main.getSystemService(ShortcutManager.class).getDynamicShortcuts()) {
            if (s.getId().equals("4")) apps = s;
        }
        assertNotNull("the apps shortcut is made", apps);
        main.finish();
        MainActivity again = AppStart.launch(apps.getIntent());
        ViewPager tabs = again.findViewById(R.id.files_pager);
        assertEquals("the apps tab is selected", 2, tabs.getCurrentItem());
    }
}
