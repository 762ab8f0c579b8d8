/*
 * Runs the app's APK jobs end to end under Robolectric. Every test starts MainActivity through
 * AppStart and most build a small APK or .apks set with the host's aapt, javac and dx. The tests
 * then tap file rows, popup menu items and dialog buttons the way a user does. Background tasks
 * are awaited by pumping the main looper in waitFor until a result dialog with a Copy button is
 * shown. Outputs are checked through files, zip entries and aapt dumps. The helpers read
 * Robolectric's latest-dialog state, so a finished result dialog is dismissed before the next
 * step, or the next wait would see the old one at once.
 */
package ru.solranor.apktoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.ShadowDialog;

import ru.solranor.apktoom.fragment.apps.FileCollector;
import ru.solranor.apktoom.fragment.apps.ListItem;

/**
 * Activities, dialogs and the main looper are simulated inside the JVM, while aapt, aapt2, javac
 * and dx run as real processes or calls on the host.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkBuildJobsTest {

    /**
     * Every generated APK is linked against this host framework resource table through aapt's -I
     * flag. If the file is absent, each makeApk or makeSplitSet call fails in exec's exit-code
     * assertion.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /** The device's primary shared storage, as a storage volume the app lists (a device has it). */
    @Before
    public void storageVolume() {
        // Registers the volume on the shadow StorageManager with the same root that workDir uses,
        // so the app's file browser lists the test folders. JUnit runs this before each test.
        android.os.storage.StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(android.os.storage.StorageManager.class);
        Shadows.shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
            "Internal storage", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
    }

    /** Job 36: tap an APK, Decompile, the dialog's Decompile button: a project with XML and smali. */
    @Test
    public void decompileApkToProject() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File dir = workDir("dec");
        makeApk(new File(dir, "tiny.apk"), true);
        // open shows dir in the first file tab. The three-argument helper keeps resources on and
        // turns smali on, then returns dir/tiny_src once it holds apktool.json.
        File project = decompile(open(main, dir), new File(dir, "tiny.apk"), true);
        String manifest = read(new File(project, "AndroidManifest.xml"));
        // The whole manifest is the failure message, so a mismatch prints what the project
        // actually holds.
        assertTrue(manifest, manifest.contains("package=\"org.example.tiny\""));
        assertTrue(read(new File(project, "res/values/strings.xml")).contains("Hello tiny"));
        assertTrue(new File(project, "smali/org/example/tiny/Hello.smali").isFile());
    }

    /**
     * Job 35: the project folder's compile item builds a signed APK, whose versionName stays the
     * string "3.10", that decompiles again to the same manifest, strings and layout (enum values
     * by name).
     */
    @Test
    public void buildProjectBackIntoApk() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File dir = workDir("build");
        makeApk(new File(dir, "tiny.apk"), true);
        FileCollector list = open(main, dir);
        File project = decompile(list, new File(dir, "tiny.apk"), true);
        // These three texts are captured before the build so the second unpack below can be
        // compared with them verbatim.
        String manifest = manifest(project);
        String strings = read(new File(project, "res/values/strings.xml"));
        String layout = read(new File(project, "res/layout/main.xml"));
        // The orientation must come back as the word vertical rather than a number, because the
        // layout equality at the end relies on the same text.
        assertTrue(layout, layout.contains("android:orientation=\"vertical\""));

        // This uses spinner entry 2 and aapt (radio button 1). compile returns project/tiny.apk
        // without checking it, so the next line asserts that the file exists.
        File built = compile(list, project, 2, false);
        assertTrue(resultLog(), built.isFile());
        String badging = aapt("dump", "badging", built.getPath());
        // aapt prints versionName quoted. A value that had turned into the number 3.1 would fail
        // this contains check.
        assertTrue(badging, badging.contains("versionCode='1' versionName='3.10'"));
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(built)) {
            // A JAR signature writes META-INF/MANIFEST.MF, so its presence is taken as proof of
            // signing.
            assertNotNull("signed", zip.getEntry("META-INF/MANIFEST.MF"));
        }
        // Without this, resultShown would still see the previous Copy dialog and the next wait
        // would return at once.
        dismiss();

        // The rebuilt APK lives inside the project folder, so the second project is
        // project/tiny_src.
        File again = decompile(open(main, project), built, true);
        assertEquals(manifest, manifest(again));
        assertEquals(strings, read(new File(again, "res/values/strings.xml")));
        assertEquals(layout, read(new File(again, "res/layout/main.xml")));
        assertTrue(new File(again, "smali/org/example/tiny/Hello.smali").isFile());
    }

    /** Job 14: Import framework from the APK menu; Settings > compiler > Frameworks deletes it. */
    @Test
    public void importFrameworkAndDeleteIt() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File dir = workDir("fw");
        makeApk(new File(dir, "tiny.apk"), false);
        // makeApk is called without dex here. tap opens the file's popup menu, which clickMenu
        // then searches.
        tap(open(main, dir), "tiny.apk");
        clickMenu(R.id.import_framework);
        waitFor(() -> resultShown());
        // The imported table is expected under the app's files/framework folder with this exact
        // name.
        File installed = new File(main.getFilesDir(), "framework/127.apk");
        assertTrue(resultLog(), installed.isFile());
        dismiss();

        // The click only records the started intent on the shadow, so SettingActivity is built and
        // set up by hand from that intent.
        Shadows.shadowOf(main).clickMenuItem(R.id.settings);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class,
            Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ListView headers = settings.findViewById(android.R.id.list);
        // The row view for header index 2 is produced from the adapter, because the list may have
        // no laid-out child for it.
        headers.performItemClick(headers.getAdapter().getView(2, null, headers), 2, 2);
        AppStart.idle();
        // The preference screen is found as the first non-empty ListView in the window whose first
        // item is a Preference.
        ListView prefs = (ListView) find(settings.getWindow().getDecorView(),
            v -> v instanceof ListView && ((ListView) v).getCount() > 0 && ((ListView) v).getItemAtPosition(0) instanceof android.preference.Preference);
        // clickRow matches by prefix, so the row needs only to start with the man_frame text.
        clickRow(prefs, settings.getString(R.string.man_frame));
        AlertDialog dialog = latestAlert();
        // The row is ticked in the framework list dialog, and the negative button then performs
        // the deletion this test expects.
        clickRow(dialog.getListView(), "127.apk");
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        assertTrue(!installed.exists());
        // Only the imported file goes, and the app's own framework/1.apk must survive.
        assertTrue("the bundled framework stays", new File(main.getFilesDir(), "framework/1.apk").isFile());
    }

    /** Job 45: an .apks set, Antisplit, all parts, default signature: one APK with the splits' resources. */
    @Test
    public void antisplitSetIntoOneApk() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File dir = workDir("anti");
        makeSplitSet(new File(dir, "tiny.apks"));
        tap(open(main, dir), "tiny.apks");
        // An .apks file offers antisplit, which first shows a part-choice dialog that pickAll
        // answers.
        clickMenu(R.id.antisplit);
        pickAll(latestAlert());
        // The signature dialog is recognised by its signSpinner1 view, because its buttons carry
        // no distinctive text.
        waitFor(() -> shownWith(R.id.signSpinner1));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> resultShown());
        // The name matches the label Tiny, versionName 1.0 and versionCode 1 that makeSplitSet
        // writes into the manifest.
        File merged = new File(dir, "Tiny_v1.0(1)_antisplit.apk");
        assertTrue(allLogs(), merged.isFile());
        String table = aapt("dump", "resources", merged.getPath());
        // Both language configurations, the xxhdpi density and both drawables must sit in one
        // resource table, which shows that the splits were merged.
        assertTrue(table, table.contains("config de") && table.contains("config fr") && table.contains("xxhdpi")
            && table.contains("drawable/pic") && table.contains("drawable/ic_app"));
        assertTrue(zipHas(merged, "META-INF/MANIFEST.MF"));
    }

    /** Job 46: an .apks set, Decompile, all parts: one merged project with the splits' resources, whose compile item builds. */
    @Test
    public void decompileSplitsIntoOneProject() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File dir = workDir("splitdec");
        makeSplitSet(new File(dir, "tiny.apks"));
        tap(open(main, dir), "tiny.apks");
        clickMenu(R.id.decompile);
        pickAll(latestAlert());
        waitFor(() -> resultShown());
        File project = new File(dir, "Tiny_v1.0(1)_src_src");
        assertTrue(allLogs() + java.util.Arrays.toString(dir.list()), new File(project, "apktool.json").isFile());
        assertTrue(read(new File(project, "res/values-fr/strings.xml")).contains("Bonjour"));
        // The icon reference survives even though pic exists only in the xxhdpi split.
        assertTrue(read(new File(project, "AndroidManifest.xml")).contains("android:icon=\"@drawable/pic\""));
        // The density folder carries the -v4 qualifier that aapt gave the split.
        assertTrue(java.util.Arrays.toString(new File(project, "res").list()), new File(project, "res/drawable-xxhdpi-v4/pic.png").isFile());
        assertTrue(new File(project, "classes.dex").isFile());
        // Only tiny.apks and the project folder may remain. Any left-over working folder would
        // make the count 3.
        assertTrue("the temporary folder is gone", dir.list().length == 2);
        dismiss();
        // compile's return value names tiny.apk, but this project builds under another name, so
        // the result is read from `built` instead.
        compile(open(main, dir), project, 2, false);
        File built = new File(project, "Tiny_v1.0(1)_src.apk");
        assertTrue(resultLog() + java.util.Arrays.toString(project.list()), zipHas(built, "META-INF/MANIFEST.MF"));
    }

    /**
     * Job 47: an encrypted .apkm needs the companion plug-in (a host app): without it the app asks
     * to download it and writes nothing; with it installed, "To APKS" hands the file and the .apks
     * path to it.
     */
    @Test
    public void apkmToApksThroughPlugin() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File dir = workDir("apkm");
        File apkm = new File(dir, "tiny.apkm");
        // The file is written from raw bytes and no archive is built. The name ends in .apkm, as
        // the later tap needs.
        Files.write(apkm.toPath(), new byte[] {0x41, 0x50, 0x4b, 0x4d, 1, 2, 3, 4, 5, 6, 7, 8});
        FileCollector list = open(main, dir);
        tap(list, "tiny.apkm");
        // With no plug-in installed, tapping the file shows this download prompt instead of a
        // popup menu.
        AlertDialog ask = latestAlert();
        assertEquals(main.getString(R.string.mapp_down_plugin),
            ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        // Declining leaves the folder with only tiny.apkm, so nothing was written.
        assertEquals(1, dir.list().length);

        android.content.pm.PackageInfo plugin = new android.content.pm.PackageInfo();
        // The plug-in is recognised by the app's own package name plus ".unapkm", installed on the
        // shadow PackageManager.
        plugin.packageName = main.getPackageName() + ".unapkm";
        plugin.applicationInfo = new android.content.pm.ApplicationInfo();
        plugin.applicationInfo.packageName = plugin.packageName;
        Shadows.shadowOf(main.getPackageManager()).installPackage(plugin);
        tap(list, "tiny.apkm");
        clickMenu(R.id.to_apks);
        AlertDialog warn = latestAlert();
        // The neutral button of the warning dialog goes on with the hand-off.
        warn.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitFor(() -> resultShown());
        // The intent is read from the application's shadow, where activities started through the
        // application context are recorded.
        android.content.Intent handoff = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(resultLog(), handoff);
        assertEquals(plugin.packageName, handoff.getPackage());
        // The output extra must be the sibling path with .apks in place of .apkm.
        assertEquals(new File(dir, "tiny.apks").getAbsolutePath(), handoff.getStringExtra("output"));
    }

    /**
     * Job 43: UltraZip repacks the APK at the strongest level into tiny_ultrazip.apk, keeps stored
     * entries stored (box clear) and signs it with the default key.
     */
    @Test
    public void ultraZipRepacksAndSigns() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File dir = workDir("uz");
        File apk = new File(dir, "tiny.apk");
        makeApk(apk, true);
        // The check box is left clear, so stored entries must stay stored.
        File out = ultraZip(main, apk, false);
        try (java.util.zip.ZipFile src = new java.util.zip.ZipFile(apk); java.util.zip.ZipFile zip = new java.util.zip.ZipFile(out)) {
            assertEquals(java.util.zip.ZipEntry.STORED, zip.getEntry("resources.arsc").getMethod());
            assertEquals(java.util.zip.ZipEntry.DEFLATED, zip.getEntry("classes.dex").getMethod());
            // Re-compression must not change content, so the dex bytes must match byte for byte.
            assertTrue(java.util.Arrays.equals(src.getInputStream(src.getEntry("classes.dex")).readAllBytes(),
                zip.getInputStream(zip.getEntry("classes.dex")).readAllBytes()));
            assertNotNull("signed", zip.getEntry("META-INF/MANIFEST.MF"));
        }
    }

    /** Job 52: Quick edit sets a new label, version and icon; the result is tiny_mod.apk, signed. */
    @Test
    public void quickEditLabelVersionAndIcon() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File dir = workDir("qe");
        File apk = new File(dir, "tiny.apk");
        // The third argument also adds the vector and adaptive icons that the checks below trace.
        makeApk(apk, true, true);
        png(new File(dir, "newicon.png"), 0xffd02020);
        tap(open(main, dir), "tiny.apk");
        clickMenu(R.id.quick_edit);
        // The edit texts 1, 3 and 4 hold the label, versionName and versionCode that the badging
        // checks below look for.
        AlertDialog edit = latestAlert();
        ((android.widget.EditText) edit.findViewById(R.id.editdialogEditText1)).setText("Renamed");
        ((android.widget.EditText) edit.findViewById(R.id.editdialogEditText3)).setText("2.0");
        ((android.widget.EditText) edit.findViewById(R.id.editdialogEditText4)).setText("2");
        // Tapping the icon opens a file picker, which is walked into the work folder and then to
        // the PNG.
        edit.findViewById(R.id.editdialogImageView1).performClick();
        pickFile(latestAlert(), dir.getName(), "newicon.png");
        // The check box is toggled from its default before OK is pressed.
        edit.findViewById(R.id.editdialogCheckBox2).performClick();
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File mod = new File(dir, "tiny_mod.apk");
        // Quick edit is awaited by its output file and by its dialog closing, not by resultShown.
        waitFor(() -> mod.isFile() && !ShadowDialog.getLatestDialog().isShowing());
        String badging = aapt("dump", "badging", mod.getPath());
        assertTrue(badging, badging.contains("versionCode='2' versionName='2.0'"));
        assertTrue(badging, badging.contains("application-label:'Renamed'"));
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(mod)) {
            java.awt.image.BufferedImage img = javax.imageio.ImageIO.read(zip.getInputStream(zip.getEntry("res/drawable/icon.png")));
            // The centre pixel must carry the new colour, which shows that the PNG icon was
            // replaced.
            assertEquals(0xffd02020, img.getRGB(img.getWidth() / 2, img.getHeight() / 2));
            assertNotNull("signed", zip.getEntry("META-INF/MANIFEST.MF"));
        }
        // The redrawn XML icons have the 162 x 162 viewport of the canvas their paths are traced on.
        for (String xml : new String[] {"res/drawable-anydpi-v26/icon.xml", "res/drawable-v24/icon.xml"}) {
            String tree = aapt("dump", "xmltree", mod.getPath(), xml);
            assertTrue(tree, tree.contains("viewportWidth(0x01010402)=(type 0x4)0x43220000")
                && tree.contains("viewportHeight(0x01010403)=(type 0x4)0x43220000"));
            // Each pathData value is captured, and at least one must exist in each XML icon.
            java.util.regex.Matcher path = java.util.regex.Pattern.compile("pathData\\(0x\\w+\\)=\"([^\"]*)\"").matcher(tree);
            assertTrue(tree, path.find());
            // A do-while is used because find() has already matched once above.
            do {
                // Splitting on non-numeric runs turns "M10,20H150Z" into "", "10", "20" and "150".
                // Empty tokens come from a leading letter and are allowed, and every number must
                // fit the 162 viewport.
                for (String n : path.group(1).split("[^0-9.]+")) {
                    assertTrue(xml + ": " + n, n.isEmpty() || Float.parseFloat(n) <= 162);
                }
            } while (path.find());
        }
    }

    /**
     * The options are honoured: decompile without resources, with smali and .nomedia, or with the
     * defaults (resources, dex kept); compile with aapt2 and "not sign"; UltraZip with "also
     * compress stored files".
     */
    @Test
    public void optionsAreHonoured() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File dir = workDir("opts");
        File apk = new File(dir, "tiny.apk");
        makeApk(apk, true);
        File raw = new File(dir, "raw.apk");
        // A copy under a second name gives a second project folder, raw_src next to tiny_src, in
        // the same directory.
        Files.copy(apk.toPath(), raw.toPath());
        FileCollector list = open(main, dir);
        // This sets resources off, smali on and .nomedia on.
        File rawProject = decompile(list, raw, false, true, true);
        assertTrue(new File(rawProject, "smali/org/example/tiny/Hello.smali").isFile());
        // Without resource decoding, the binary table is kept as is and no strings.xml is written.
        assertTrue(new File(rawProject, "resources.arsc").isFile());
        assertTrue(!new File(rawProject, "res/values/strings.xml").exists());
        assertTrue(new File(rawProject, ".nomedia").isFile());

        // This sets resources on, smali off and .nomedia off, so the dex must stay as classes.dex.
        File project = decompile(list, apk, true, false, false);
        assertTrue(new File(project, "classes.dex").isFile() && !new File(project, "smali").exists());
        assertTrue(!new File(project, ".nomedia").exists());
        // Spinner entry 1 with aapt2 is expected to give an unsigned APK, as the next checks
        // assert.
        File built = compile(list, project, 1, true);
        assertTrue(resultLog(), built.isFile());
        assertTrue("not signed", !zipHas(built, "META-INF/MANIFEST.MF"));
        // The same dump is read here with aapt2, because this APK was built with it.
        String badging = exec(null, "aapt2", "dump", "badging", built.getPath());
        assertTrue(badging, badging.contains("versionCode='1' versionName='3.10'") && badging.contains("application-label:'Tiny'"));
        dismiss();

        // With the box ticked, entries stored in the source, such as resources.arsc, must come out
        // deflated.
        File packed = ultraZip(main, apk, true);
        try (java.util.zip.ZipFile zip = new java.util.zip.ZipFile(packed)) {
            assertEquals(java.util.zip.ZipEntry.DEFLATED, zip.getEntry("resources.arsc").getMethod());
        }
    }

    /**
     * A damaged or vanished APK is reported, not crashed on: decompile, framework import, quick
     * edit, UltraZip and antisplit of a damaged file, decompile of a file deleted after it was
     * listed, and a build whose resources do not compile.
     */
    @Test
    public void damagedOrMissingApkIsReported() throws Exception {
        MainActivity main = AppStart.launchAccepted(null);
        File dir = workDir("bad");
        // The text starts with the zip magic letters but is not an archive.
        write(new File(dir, "broken.apk"), "PK not really an archive");
        write(new File(dir, "broken.apks"), "not an archive either");
        File gone = new File(dir, "gone.apk");
        makeApk(gone, false);
        FileCollector list = open(main, dir);
        String[] before = dir.list();

        tap(list, "broken.apk");
        clickMenu(R.id.decompile);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> resultShown());
        // The job logs a line starting "W: " and does not crash.
        assertTrue(resultLog(), resultLog().contains("W: "));
        dismiss();

        tap(list, "broken.apk");
        clickMenu(R.id.import_framework);
        waitFor(() -> resultShown());
        assertTrue(resultLog(), resultLog().contains("E: "));
        // The framework folder still holds only the app's own single file, so nothing was
        // imported.
        assertEquals(1, new File(main.getFilesDir(), "framework").list().length);
        dismiss();

        tap(list, "broken.apk");
        clickMenu(R.id.quick_edit);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The expected text is errorf formatted with an empty argument, so any error message with
        // that prefix passes.
        waitFor(() -> message().startsWith(main.getString(R.string.errorf, "")));
        dismiss();

        tap(list, "broken.apk");
        clickMenu(R.id.ultrazip);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> resultShown());
        assertTrue(resultLog(), resultLog().contains("E: "));
        dismiss();

        tap(list, "broken.apks");
        clickMenu(R.id.antisplit);
        // Antisplit of an unreadable set fails at once with a toast and shows no dialog, so
        // nothing is dismissed.
        assertEquals(main.getString(R.string.failed_open, "broken.apks"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // The list still shows the row, because it was read before the file was deleted.
        gone.delete();
        tap(list, "gone.apk");
        clickMenu(R.id.decompile);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> resultShown());
        // The log must name the missing path.
        assertTrue(resultLog(), resultLog().contains(gone.getPath()));
        dismiss();
        // No failed job may leave a half-made project folder behind.
        assertTrue(java.util.Arrays.toString(dir.list()), !new File(dir, "broken_src").exists() && !new File(dir, "gone_src").exists());

        File good = new File(dir, "tiny.apk");
        makeApk(good, false);
        // The folder is opened again so the list picks up the new tiny.apk.
        File project = decompile(open(main, dir), good, false);
        // app_name now points to a string that does not exist, so resource linking must fail.
        write(new File(project, "res/values/strings.xml"), "<resources><string name=\"app_name\">@string/nowhere</string></resources>");
        File built = compile(list, project, 2, false);
        // The build must log a warning and leave no tiny.apk behind.
        assertTrue(resultLog(), resultLog().contains("W: ") && !built.exists());
    }

    // ---- helpers ----

    /** In the file picker dialog, taps the folder row, then the file row. */
    static void pickFile(AlertDialog picker, String folder, String file) {
        // The picker may use the dialog's own list or a FileBrowserList inside its window, and the
        // first one found is used.
        ListView rows = picker.getListView() != null ? picker.getListView()
            : (ListView) find(picker.getWindow().getDecorView(), v -> v instanceof ru.solranor.apktoom.util.FileBrowserList);
        for (String name : new String[] {folder, file}) {
            boolean found = false;
            for (int i = 0; i < rows.getCount() && !found; i++) {
                // Rows are compared with equals against the item itself, so picker items are
                // expected to be the plain names.
                if (name.equals(rows.getItemAtPosition(i))) {
                    rows.getAdapter().getView(i, null, rows).performClick();
                    // Idling after each click lets the folder's contents load before the next name
                    // is searched.
                    AppStart.idle();
                    found = true;
                }
            }
            assertTrue("no row " + name, found);
        }
    }

    /** Tap, UltraZip, default signature, the check box as given, OK; the result file. */
    static File ultraZip(MainActivity main, File apk, boolean compressStored) throws Exception {
        tap(open(main, apk.getParentFile()), apk.getName());
        clickMenu(R.id.ultrazip);
        AlertDialog dialog = latestAlert();
        // In the UltraZip dialog this check box is the "also compress stored" option, so it must
        // be visible.
        CheckBox box = dialog.findViewById(R.id.signCheckBox1);
        assertEquals(View.VISIBLE, box.getVisibility());
        if (compressStored) {
            box.performClick();
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> resultShown());
        // replace changes every ".apk", so tiny.apk becomes tiny_ultrazip.apk.
        File out = new File(apk.getParentFile(), apk.getName().replace(".apk", "_ultrazip.apk"));
        assertTrue(resultLog(), out.isFile());
        return out;
    }

    /** Long-presses "invert selection" (ticks every part) and presses the positive button. */
    static void pickAll(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performLongClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the next dialog or task start before the caller waits on it.
        AppStart.idle();
    }

    /** The message of the latest dialog on screen ("" when none). */
    static String message() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A missing, dismissed or message-less dialog gives "", so waitFor conditions built on it
        // keep polling rather than throwing.
        TextView text = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
        return text == null ? "" : text.getText().toString();
    }

    /** True when the latest dialog is showing and holds the view id. */
    static boolean shownWith(int id) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(id) != null;
    }

    static boolean zipHas(File zip, String entry) throws IOException {
        // A missing or non-zip file throws an IOException rather than returning false.
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
            return z.getEntry(entry) != null;
        }
    }

    static String aapt(String... args) throws Exception {
        // For example, aapt("dump", "badging", p) runs aapt dump badging p in the current
        // directory. exec asserts exit code 0, so a failing dump fails the test and shows the
        // tool's output.
        String[] cmd = new String[args.length + 1];
        cmd[0] = "aapt";
        System.arraycopy(args, 0, cmd, 1, args.length);
        return exec(null, cmd);
    }

    /**
     * An .apks with base.apk (strings, a drawable ic_app) and two configuration splits (de and fr
     * strings; the xxhdpi icon pic, where ic_app has no value).
     */
    static void makeSplitSet(File apks) throws Exception {
        // The sources go into a fresh folder under the app cache, so each call starts clean.
        File src = Files.createTempDirectory(RuntimeEnvironment.getApplication().getCacheDir().toPath(), "tinysplit").toFile();
        write(new File(src, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"org.example.tiny\" android:versionCode=\"1\" android:versionName=\"1.0\">\n"
            + "  <uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"29\"/>\n"
            + "  <application android:label=\"@string/app_name\" android:icon=\"@drawable/pic\"/>\n</manifest>\n");
        write(new File(src, "res/values/strings.xml"), "<resources><string name=\"app_name\">Tiny</string>"
            + "<string name=\"hello\">Hello tiny</string></resources>\n");
        write(new File(src, "res/values-de/strings.xml"), "<resources><string name=\"hello\">Hallo</string></resources>\n");
        write(new File(src, "res/values-fr/strings.xml"), "<resources><string name=\"hello\">Bonjour</string></resources>\n");
        png(new File(src, "res/drawable/ic_app.png"), 0xff3070c0);
        png(new File(src, "res/drawable-xxhdpi/pic.png"), 0xffc03030);
        // Each --split option makes aapt write a separate split APK beside base.apk, one for de
        // and fr and one for xxhdpi.
        exec(src, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-S", "res", "-I", FRAMEWORK, "-F", "base.apk",
            "--split", "de,fr", "--split", "xxhdpi");
        // Only the base gets a classes.dex. The splits carry resources alone.
        addDex(src, new File(src, "base.apk"));
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(apks))) {
            // Each pair maps the file aapt wrote to the entry name it gets inside the .apks
            // archive.
            String[][] parts = {{"base.apk", "base.apk"}, {"base_de_fr.apk", "split_config.de_fr.apk"}, {"base_xxhdpi-v4.apk", "split_config.xxhdpi.apk"}};
            for (String[] part : parts) {
                out.putNextEntry(new java.util.zip.ZipEntry(part[1]));
                out.write(Files.readAllBytes(new File(src, part[0]).toPath()));
                out.closeEntry();
            }
        }
    }

    static void png(File file, int argb) throws IOException {
        // Parent folders are created so callers can write into res subfolders that do not exist
        // yet.
        file.getParentFile().mkdirs();
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        // Every one of the 16 x 16 pixels gets the same colour, so any pixel, such as the centre
        // one, shows the colour.
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) img.setRGB(x, y, argb);
        javax.imageio.ImageIO.write(img, "png", file);
    }

    /** Taps the row of a list whose item shows the given text. */
    static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            // Matching is by prefix on the trimmed item text, and the first match wins, so
            // "127.apk" also matches a row such as "127.apk (x)".
            if (String.valueOf(list.getItemAtPosition(i)).trim().startsWith(text)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
                AppStart.idle();
                return;
            }
        }
        // On a miss, the failure lists every row so the real labels can be seen.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) rows.append(list.getItemAtPosition(i)).append(" | ");
        fail("no row " + text + " in " + rows);
    }

    /** Taps the APK, Decompile, sets "smali" and presses Decompile; the project folder. */
    static File decompile(FileCollector list, File apk, boolean smali) throws Exception {
        // Resources stay on and .nomedia stays off.
        return decompile(list, apk, true, smali, false);
    }

    /** Taps the APK, Decompile, sets the dialog's check boxes and presses Decompile; the project folder. */
    static File decompile(FileCollector list, File apk, boolean res, boolean smali, boolean nomedia) throws Exception {
        String name = apk.getName();
        tap(list, name);
        clickMenu(R.id.decompile);
        AlertDialog dialog = latestAlert();
        // check only toggles a box whose state differs, so the result does not depend on what the
        // dialog remembered.
        check(dialog.findViewById(R.id.decompileCheckBox2), res);
        check(dialog.findViewById(R.id.decompileCheckBox3), smali);
        check(dialog.findViewById(R.id.decompileCheckBox4), nomedia);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> resultShown());
        // The last four characters are dropped, so the name must end in a four-character
        // extension: "tiny.apk" gives tiny_src.
        File project = new File(apk.getParentFile(), name.substring(0, name.length() - 4) + "_src");
        // apktool.json marks a finished project, and the result log becomes the message when it is
        // absent.
        assertTrue(resultLog(), new File(project, "apktool.json").isFile());
        dismiss();
        return project;
    }

    /** Clicks the check box when it is not as wanted. */
    static void check(CheckBox box, boolean on) {
        // performClick toggles, so clicking a box that already matches would undo it.
        if (box.isChecked() != on) {
            box.performClick();
        }
    }

    static void dismiss() {
        // A dialog must exist, or this throws NullPointerException. Idling runs the dismissal's
        // posted work.
        ShadowDialog.getLatestDialog().dismiss();
        AppStart.idle();
    }

    /** Opens the project folder, taps its compile row, picks the signature entry and aapt or aapt2, OK; tiny.apk in it. */
    static File compile(FileCollector list, File project, int signature, boolean aapt2) throws Exception {
        // The compile row appears only while the list shows the project folder itself.
        list.onFileChosen(project);
        AppStart.idle();
        tapCompileItem(list);
        AlertDialog dialog = latestAlert();
        ((android.widget.Spinner) dialog.findViewById(R.id.compileSpinner1)).setSelection(signature);
        dialog.findViewById(aapt2 ? R.id.compileRadioButton2 : R.id.compileRadioButton1).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> resultShown());
        // The file may be absent. Callers assert it themselves, and the name holds only for
        // projects made from tiny.apk.
        return new File(project, "tiny.apk");
    }

    /** Taps the "compile project" row of a project folder. */
    static void tapCompileItem(FileCollector list) {
        ListView view = listView(list);
        for (int i = 0; i < list.getCount(); i++) {
            // The first ProjectCompileItem is used, and its row view comes from the collector's
            // adapter.
            if (list.getItem(i) instanceof ru.solranor.apktoom.fragment.apps.ProjectCompileItem) {
                view.performItemClick(list.getView(i, null, view), i, list.getItemId(i));
                AppStart.idle();
                return;
            }
        }
        fail("no compile item");
    }

    static File workDir(String name) throws IOException {
        // Each test passes its own name, so outputs of different tests stay in separate folders
        // under the volume that storageVolume registers.
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        // mkdirs returns false when the folder already exists, and that result is ignored.
        dir.mkdirs();
        return dir;
    }

    /** The project's manifest without the attributes that name the framework it was built against. */
    static String manifest(File project) throws IOException {
        // The \w* suffix also drops the longer names, such as ' platformBuildVersionCode="29"' and
        // its Name form, so builds against different framework tables compare equal.
        return read(new File(project, "AndroidManifest.xml")).replaceAll(" (android:compileSdkVersion|platformBuildVersion)\\w*=\"[^\"]*\"", "");
    }

    static String read(File f) throws IOException {
        // The whole file is read and decoded as UTF-8.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static void write(File f, String text) throws IOException {
        // Parent folders are made first, and any existing file is overwritten.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /** A small APK (org.example.tiny 3.10, label Tiny, an icon, a layout) made with the machine's aapt, and dx for a classes.dex. */
    static void makeApk(File apk, boolean dex) throws Exception {
        // Here the icon is the PNG alone, with no XML icons.
        makeApk(apk, dex, false);
    }

    /** With xmlIcons, the icon also has a vector (v24) and an adaptive icon (anydpi-v26). */
    static void makeApk(File apk, boolean dex, boolean xmlIcons) throws Exception {
        // The sources go into a fresh temporary folder under the app cache for each call.
        File src = Files.createTempDirectory(RuntimeEnvironment.getApplication().getCacheDir().toPath(), "tinyapk").toFile();
        write(new File(src, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " package=\"org.example.tiny\" android:versionCode=\"1\" android:versionName=\"3.10\">\n"
            + "  <uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"29\"/>\n"
            + "  <application android:label=\"@string/app_name\" android:icon=\"@drawable/icon\">\n"
            + "    <activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
            + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>\n"
            + "  </application>\n</manifest>\n");
        write(new File(src, "res/values/strings.xml"), "<resources><string name=\"app_name\">Tiny</string>"
            + "<string name=\"hello\">Hello tiny</string></resources>\n");
        png(new File(src, "res/drawable/icon.png"), 0xff3070c0);
        if (xmlIcons) {
            write(new File(src, "res/drawable-v24/icon.xml"), "<vector xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " android:width=\"24dp\" android:height=\"24dp\" android:viewportWidth=\"24\" android:viewportHeight=\"24\">"
                + "<path android:fillColor=\"#ff3070c0\" android:pathData=\"M0,0H24V24H0Z\"/></vector>\n");
            write(new File(src, "res/drawable-anydpi-v26/icon.xml"), "<adaptive-icon xmlns:android=\"http://schemas.android.com/apk/res/android\">"
                + "<background android:drawable=\"@android:color/white\"/><foreground android:drawable=\"@android:color/black\"/></adaptive-icon>\n");
        }
        write(new File(src, "res/layout/main.xml"), "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
            + " android:orientation=\"vertical\" android:layout_width=\"fill_parent\" android:layout_height=\"wrap_content\"/>\n");
        // The -f flag overwrites an existing APK at the target path. A failure stops the test
        // through exec.
        exec(src, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-S", "res", "-I", FRAMEWORK, "-F", apk.getAbsolutePath());
        // Without dex the APK has no classes.dex. The framework-import and error tests use it that
        // way.
        if (dex) {
            addDex(src, apk);
        }
    }

    /**
     * This cache is shared across calls in the same JVM. The first addDex compiles and converts
     * Hello, and later calls only write these bytes.
     */
    private static byte[] dexBytes;

    /** Adds a classes.dex (one class, org.example.tiny.Hello, made with javac and dx) to the APK. */
    static void addDex(File src, File apk) throws Exception {
        if (dexBytes == null) {
            File java = new File(src, "java/org/example/tiny/Hello.java");
            write(java, "package org.example.tiny; public class Hello { public static String hi() { return \"hi\"; } }");
            File classes = new File(src, "classes");
            classes.mkdirs();
            // The class is compiled for release 8, and any non-zero return fails the test.
            int rc = javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "--release", "8", "-d", classes.getPath(), java.getPath());
            assertEquals(0, rc);
            File dexFile = new File(src, "built.dex");
            // dx runs in-process and writes built.dex from the compiled classes folder.
            com.android.dx.command.Main.main(new String[] {"--dex", "--output=" + dexFile, classes.getPath()});
            dexBytes = Files.readAllBytes(dexFile.toPath());
        }
        Files.write(new File(src, "classes.dex").toPath(), dexBytes);
        // Running inside src with a relative name puts the entry at the archive root as
        // classes.dex.
        exec(src, "aapt", "add", apk.getAbsolutePath(), "classes.dex");
    }

    static String exec(File dir, String... cmd) throws Exception {
        // A null dir runs the command in the current working directory. stderr is merged into
        // stdout.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor, so a full pipe cannot keep the process from ending.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test with the command's output as the message.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /** The first file tab, showing dir. */
    static FileCollector open(MainActivity main, File dir) {
        // The first tab is always used, whatever tab the user had open.
        FileCollector list = main.getFileListFragment().getPagerAdapter().getTab(0).getFileList();
        list.onFileChosen(dir);
        // Idling lets the list load the folder before rows are searched.
        AppStart.idle();
        return list;
    }

    /** Taps the row of the named file, as a user does. */
    static void tap(FileCollector list, String name) {
        ListView view = listView(list);
        for (int i = 0; i < list.getCount(); i++) {
            ListItem item = (ListItem) list.getItem(i);
            // Each row is matched by the file name of its item path. Items with a null path never
            // match.
            if (name.equals(item.getPath() == null ? null : new File(item.getPath()).getName())) {
                // The on-screen child is used when the row is visible. getChildAt gives null
                // otherwise, and the row is then built through the adapter.
                View row = view.getChildAt(i - view.getFirstVisiblePosition());
                if (row == null) {
                    row = list.getView(i, null, view);
                }
                view.performItemClick(row, i, list.getItemId(i));
                AppStart.idle();
                return;
            }
        }
        fail("no row " + name);
    }

    static ListView listView(FileCollector list) {
        try {
            // The first declared field whose type is a ListView or a subclass of it is taken as
            // the collector's list.
            for (Field f : FileCollector.class.getDeclaredFields()) {
                if (ListView.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return (ListView) f.get(list);
                }
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        // This is reached when FileCollector declares no ListView field.
        throw new AssertionError("no list view");
    }

    /** Clicks the item of the popup menu on screen. */
    static void clickMenu(int id) throws Exception {
        // Idling first lets the popup window opened by the previous tap be attached.
        AppStart.idle();
        // The framework's global window manager holds every attached root view. It is read by
        // reflection, because popups have no activity handle.
        Class<?> global = Class.forName("android.view.WindowManagerGlobal");
        Object instance = global.getMethod("getInstance").invoke(null);
        Field f = global.getDeclaredField("mViews");
        f.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<View> views = new ArrayList<>((List<View>) f.get(instance));
        // The scan runs from the newest window down, so the topmost popup is searched first.
        for (int v = views.size() - 1; v >= 0; v--) {
            ListView menu = (ListView) find(views.get(v), l -> l instanceof ListView && ((ListView) l).getAdapter() instanceof MenuAdapter);
            if (menu != null) {
                ListAdapter adapter = menu.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    if (((android.view.MenuItem) adapter.getItem(i)).getItemId() == id) {
                        menu.performItemClick(adapter.getView(i, null, menu), i, id);
                        AppStart.idle();
                        return;
                    }
                }
                // Only the first popup found is examined. If it lacks the id, the test fails
                // rather than trying older windows.
                fail("menu item not shown: " + id);
            }
        }
        fail("no popup menu");
    }

    /** The first view in the tree that matches. */
    static View find(View v, java.util.function.Predicate<View> match) {
        // The search is depth first and pre-order, and it checks the root itself before its
        // children.
        if (match.test(v)) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), match);
                if (found != null) {
                    return found;
                }
            }
        }
        // This returns null when nothing in the tree matches.
        return null;
    }

    static AlertDialog latestAlert() {
        // Main-looper tasks due within 200 ms run first, so a dialog queued by the last click is
        // shown.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the latest dialog is a showing AndroidX AlertDialog.
        assertTrue("a dialog is shown", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    /** True when a task's result dialog (with its Copy button) is on screen. */
    static boolean resultShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) {
            return false;
        }
        // A result dialog is told apart by its negative button reading the copy string.
        android.widget.Button copy = ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE);
        return copy != null && copy.getText().toString().equals(d.getContext().getString(R.string.copy));
    }

    /** The logs of all task dialogs shown so far. */
    static String allLogs() {
        StringBuilder all = new StringBuilder();
        // Every dialog shown so far is included, even dismissed ones, with each log set off by a
        // "----" line.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View log = find(d.getWindow().getDecorView(), v -> v instanceof ru.solranor.apktoom.view.LogView);
            if (log != null) all.append("----\n").append(String.join("\n", ((ru.solranor.apktoom.view.LogView) log).getTextArray())).append('\n');
        }
        return all.toString();
    }

    static String resultLog() {
        // A dialog must exist, or the decor-view call throws.
        Dialog d = ShadowDialog.getLatestDialog();
        ru.solranor.apktoom.view.LogView log = (ru.solranor.apktoom.view.LogView) find(d.getWindow().getDecorView(),
            v -> v instanceof ru.solranor.apktoom.view.LogView);
        // A dialog without a LogView gives "".
        return log == null ? "" : String.join("\n", log.getTextArray());
    }

    /** Runs the main looper while background tasks work, until the condition holds (60 s at most). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The limit is real wall-clock time, not looper time.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out; logs:\n" + allLogs());
            }
            // Each pass advances the main looper by 100 ms, then sleeps 50 ms so worker threads
            // can progress.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
    }
}
