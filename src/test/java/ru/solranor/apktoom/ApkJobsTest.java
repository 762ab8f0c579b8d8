/*
 * Drives the app's APK tools end to end under Robolectric. Each test builds real APK or dex
 * fixtures with aapt, javac, dx and apksig, puts them on a mounted shared-storage volume, opens a
 * folder in the main activity and clicks through its popup menus and dialogs as a user would.
 * Background jobs are awaited by pumping the main looper until a condition holds. Outputs are then
 * checked with apksig, zip reads, the content resolver and the shadowed package, notification and
 * activity state. The fields main, files and list are set by start, so start must run before any
 * tap, longPress, position or compare call.
 */
package ru.solranor.apktoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import com.android.apksig.ApkVerifier;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;
import ru.solranor.apktoom.fragment.apps.FileCollector;
import ru.solranor.apktoom.fragment.apps.ListItem;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.activities.MActList;
import ru.solranor.apktoom.util.sai.InstallService;
import ru.solranor.apktoom.view.LogView;
import ru.solranor.apktoom.view.TreeView;
/**
 * Sign, verify, align, optimise, split, install, extract and convert APKs, each started from the
 * file tab's menus, the installed-apps tab or the APK details dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkJobsTest {

    /**
     * aapt links against this resource APK through -I; if aapt or this file is missing, makeApk
     * fails on exec's exit-code assertion.
     */
    private static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    /**
     * Robolectric's external storage root; mountStorage registers it as the primary volume, and
     * dir, keystore and start resolve every fixture path beneath it.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Replaced on each start call, which launches a fresh activity; helpers such as tapApp and
     * dialog lookups read strings and views through it.
     */
    private MainActivity main;
    /**
     * Model of the file tab's listing: position searches its items by path, and tap and longPress
     * take item ids from it.
     */
    private FileCollector files;
    /**
     * The ListView showing that model, used for clicks, so it must come from the same tab as
     * files.
     */
    private ListView list;

    /** The device's shared storage, as its volume list names it. */
    @Before
    public void mountStorage() {
        // no update check against the network at start
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("auto_update", false).commit();
        // The app reads volumes from StorageManager, so the storage root is added as a mounted,
        // primary, emulated volume before any activity starts.
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        Shadows.shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", storage, "Internal",
                android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
    }

    // ---- jobs

    /** Jobs 31, 32: tap an APK -> details: package, version, SDKs; more options -> permissions, verify (its signature). */
    @Test
    public void apkDetails() throws Exception {
        // Signed before the app starts; signed also calls registerArchive, so the package manager
        // already reports this archive's certificate when the app inspects it.
        signed(makeApk(dir("apps"), "tiny.apk", false));
        start("apps");
        tap("tiny.apk");
        // Details load in the background, so waitFor polls the top dialog until the package name
        // appears instead of reading it at once.
        choose(R.id.app_details);
        waitFor(() -> text(ShadowDialog.getLatestDialog()).contains("org.example.tiny"));
        AlertDialog details = dialog();
        String shown = text(details);
        // text ends every TextView with a newline, so a label and its value sit on consecutive
        // lines, e.g. "Version\n1.3\n".
        assertTrue(shown, shown.contains("Version\n1.3\nVersion code\n3\n"));
        assertTrue(shown, shown.contains("Launch activity\n.Main\n"));
        assertTrue(shown, shown.contains("Minimum SDK\n21 (Android 5.0"));
        // The neutral button opens the list of further options for the same APK.
        details.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppStart.idle();
        // Kept in a local so its verify row can still be clicked after the permissions dialog
        // above it is dismissed.
        ListView more = dialog().getListView();
        clickRow(more, main.getString(R.string.permissions));
        String perms = text(dialog());
        assertTrue(perms, perms.contains("Permissions (2)\nandroid.permission.INTERNET\nandroid.permission.CAMERA\n"));
        // Dismissing the permissions dialog leaves the options list showing again for the next
        // click.
        dialog().dismiss();
        clickRow(more, main.getString(R.string.verify));
        waitForResult();
        // The owner line is the subject of the bundled test certificate that signed puts on the
        // APK.
        assertTrue(resultLog(), resultLog().contains("Owner: C=US,O=Test only,CN=Test Key"));
    }

    /** Jobs 37, 53: tap an APK -> sign; the signed copy verifies; the result dialog's install hands it to the installer. */
    @Test
    public void signThenInstallFromResult() throws Exception {
        // Left unsigned, so the signature checked below can only come from the app's sign job.
        File apk = makeApk(dir("apps"), "tiny.apk", false);
        // Lets the shadowed package manager allow install requests, which the install button
        // needs.
        allowInstalls();
        start("apps");
        tap("tiny.apk");
        choose(R.id.sign);
        waitForResult();
        // The signed copy is written beside its input with "_sign" added before the extension:
        // tiny.apk gives tiny_sign.apk.
        File signed = new File(apk.getParentFile(), "tiny_sign.apk");
        assertTrue(resultLog(), resultLog().contains("Signed: " + signed.getAbsolutePath()));
        ApkVerifier.Result r = verify(signed);
        assertTrue(r.isVerifiedUsingV1Scheme() && r.isVerifiedUsingV2Scheme());
        // With no key chosen, the job signs with the bundled test key, so the signer matches
        // testCert.
        assertEquals(testCert(), r.getSignerCertificates().get(0));
        assertFalse("the original is kept unsigned", verify(apk).isVerified());

        // The signed copy's certificates are handed to the package manager before its install
        // button is pressed, as signed does for fixtures.
        registerArchive(signed);
        AlertDialog result = dialog();
        assertEquals(main.getString(R.string.install), result.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        result.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppStart.idle();
        choose(1010);
        Intent install = waitForActivity(Intent.ACTION_INSTALL_PACKAGE);
        // Equal length with the signed file shows the installer got the signed copy, not the
        // unsigned original.
        assertEquals(signed.length(), readUri(install.getData()).length);
    }

    /** Job 38: tap a signed APK -> verify: scheme, certificate and its hashes; "check sums" recognises one. */
    @Test
    public void verifyShowsSignatureAndHashes() throws Exception {
        signed(makeApk(dir("apps"), "tiny.apk", false));
        start("apps");
        tap("tiny.apk");
        choose(R.id.verify);
        waitForResult();
        String log = resultLog();
        // Expected digest: SHA-256 over the certificate's DER encoding, as lower-case hex from
        // hex.
        String sha256 = hex(MessageDigest.getInstance("SHA-256").digest(testCert().getEncoded()));
        assertTrue(log, log.contains("Signature scheme: V1 + V2"));
        assertTrue(log, log.contains("Certificate 1 (testkey)\nType: X.509\n"));
        assertTrue(log, log.contains("SHA-256: " + sha256));
        // The result dialog's neutral button opens the checksum dialog, whose verdict updates as
        // the value is typed.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppStart.idle();
        AlertDialog check = dialog();
        EditText value = check.findViewById(R.id.checksumEditText1);
        TextView verdict = check.findViewById(R.id.checksumTextView1);
        // Upper-case input must still match, so the comparison cannot depend on case.
        value.setText(sha256.toUpperCase());
        assertTrue(verdict.getText().toString(), verdict.getText().toString().endsWith("SHA-256 " + main.getString(R.string.matches)));
        value.setText("00" + sha256.substring(2));
        assertTrue(verdict.getText().toString(), verdict.getText().toString().endsWith(main.getString(R.string.not_match)));
    }

    /** Job 39: select two APKs, long-press -> compare signatures: same key matches, another key does not. */
    @Test
    public void compareSignatures() throws Exception {
        File apps = dir("apps");
        signed(makeApk(apps, "a.apk", false));
        signed(makeApk(apps, "b.apk", false));
        // c.apk gets a key just generated by keytool, so its certificate differs from the test key
        // on a.apk and b.apk.
        signedWith(makeApk(apps, "c.apk", false), keystore("other.jks", "other"), "other");
        start("apps");
        // compare returns only the verdict after ": " on the result's first line.
        assertEquals(main.getString(R.string.matches), compare("a.apk", "b.apk"));
        assertEquals(main.getString(R.string.not_match), compare("a.apk", "c.apk"));
    }

    /** Job 40: tap an APK -> zipalign -> key dialog; the aligned copy is aligned and signed. */
    @Test
    public void zipalign() throws Exception {
        File apk = makeApk(dir("apps"), "tiny.apk", false);
        start("apps");
        tap("tiny.apk");
        choose(R.id.zipalign);
        // The positive button accepts the key dialog as it opens.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File aligned = new File(apk.getParentFile(), "tiny_aligned.apk");
        // beside its input the aligned copy needs no dialog: the progress dialog just closes
        waitFor(() -> aligned.isFile() && !ShadowDialog.getLatestDialog().isShowing());
        // Only the input and its aligned copy are left in the folder: no temporary file remains.
        assertEquals(2, apk.getParentFile().list().length);
        assertTrue(verify(aligned).isVerified());
        assertAligned(aligned);
    }

    /** Job 41: tap an APK -> optimise -> key dialog; the repacked copy is signed and keeps its entries. */
    @Test
    public void optimise() throws Exception {
        File apk = makeApk(dir("apps"), "tiny.apk", false);
        start("apps");
        tap("tiny.apk");
        choose(R.id.optimize);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForResult();
        File optimised = new File(apk.getParentFile(), "tiny_optimized.apk");
        assertTrue(verify(optimised).isVerified());
        // Inclusion rather than equality, because signing adds its own entries to the output.
        assertTrue(names(optimised).containsAll(names(apk)));
        try (ZipFile z = new ZipFile(optimised)) {
            // makeApk stores resources.arsc; the repacked copy must keep it uncompressed.
            assertEquals("resources.arsc is stored", ZipEntry.STORED, z.getEntry("resources.arsc").getMethod());
        }
        assertAligned(optimised);
    }

    /** Job 42: aapt2 optimise and resource encryption run aapt2 with arguments the code hides: both fail and say so. */
    @Test
    public void aapt2OptimiseFailsHonestly() throws Exception {
        File apk = makeApk(dir("apps"), "tiny.apk", false);
        start("apps");
        // Both menu jobs go through the same steps and must end the same way.
        for (int id : new int[] {R.id.optimize2, R.id.encrypt}) {
            tap("tiny.apk");
            choose(id);
            // The key dialog is picked from all shown dialogs by its leading text, not taken from
            // the top.
            shown(main.getString(R.string.signature_file)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitForResult();
            assertTrue(resultLog(), resultLog().contains("E: Error: hidden aapt2 arguments are not decoded in this build"));
            // Closing the result and idling returns to the file list, so the next round taps from
            // a clean state.
            dialog().dismiss();
            AppStart.idle();
        }
        // One file left means neither job wrote an output beside the input.
        assertEquals(1, apk.getParentFile().list().length);
    }

    /** Job 44: tap an APK with two ABIs -> split by ABI -> both ticked -> key dialog: one signed APK for each. */
    @Test
    public void splitByAbi() throws Exception {
        // libs set to true adds a library for each of two ABIs, which is what the split job
        // offers.
        File apk = makeApk(dir("apps"), "tiny.apk", true);
        start("apps");
        tap("tiny.apk");
        choose(R.id.split_arch);
        AlertDialog abis = dialog();
        assertEquals(Arrays.asList("armeabi-v7a", "x86"), items(abis.getListView()));
        // The positive button is pressed without changing the checks the dialog opens with.
        abis.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // The key dialog follows the ABI picker; its positive button starts the split.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForResult();
        // Each output is named after its input plus its ABI: tiny.apk gives tiny_armeabi-v7a.apk
        // and tiny_x86.apk.
        File arm = new File(apk.getParentFile(), "tiny_armeabi-v7a.apk");
        File x86 = new File(apk.getParentFile(), "tiny_x86.apk");
        assertTrue(names(arm).contains("lib/armeabi-v7a/libfoo.so") && !names(arm).contains("lib/x86/libfoo.so"));
        assertTrue(names(x86).contains("lib/x86/libfoo.so") && !names(x86).contains("lib/armeabi-v7a/libfoo.so"));
        // Only lib entries are divided; the dex stays in each output.
        assertTrue(names(x86).contains("classes.dex"));
        assertTrue(verify(arm).isVerified() && verify(x86).isVerified());
    }

    /** Job 33: tap a signed APK -> install: the installer reads the APK through the app's provider. */
    @Test
    public void installOpensInstaller() throws Exception {
        File apk = signed(makeApk(dir("apps"), "tiny.apk", false));
        allowInstalls();
        start("apps");
        tap("tiny.apk");
        choose(R.id.install);
        Intent install = waitForActivity(Intent.ACTION_INSTALL_PACKAGE);
        // The installer receives the standard APK MIME type.
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data URI is read through the content resolver, and its bytes must equal the file's
        // exactly.
        assertTrue(Arrays.equals(Files.readAllBytes(apk.toPath()), readUri(install.getData())));
    }

    /** Job 34: tap a signed APK -> session install; the installer's result reaches the main screen. */
    @Test
    public void sessionInstall() throws Exception {
        signed(makeApk(dir("apps"), "tiny.apk", false));
        allowInstalls();
        start("apps");
        tap("tiny.apk");
        choose(R.id.install_session);
        // Delivers the session's result to the app, as the platform would after commit.
        finishSession();
        String shown = text(dialog());
        assertTrue(shown, shown.startsWith(main.getString(R.string.success) + "\n" + main.getString(R.string.install_success)));
    }

    /** Job 48: tap an .apks -> install and sign -> tick both splits: they are re-signed and installed in one session. */
    @Test
    public void installSplitsResigned() throws Exception {
        File apps = dir("apps");
        File apks = new File(apps, "tiny.apks");
        // Parts are built in a cache folder, so only the .apks archive ends up in the apps folder.
        File base = makeApk(temp("parts"), "base.apk", false);
        // The split carries ABI libraries so it differs in content from the base.
        File split = makeApk(base.getParentFile(), "split_config.x86.apk", true);
        // Each APK is stored in the archive under its own file name.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apks))) {
            for (File f : new File[] {base, split}) {
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
        allowInstalls();
        start("apps");
        tap("tiny.apks");
        choose(R.id.installnsignSplit);
        AlertDialog picker = dialog();
        // Entries are listed in the order they were written to the archive.
        assertEquals(Arrays.asList("base.apk", "split_config.x86.apk"), items(picker.getListView()));
        picker.getListView().setItemChecked(0, true);
        picker.getListView().setItemChecked(1, true);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        finishSession();
        assertTrue(text(dialog()).contains(main.getString(R.string.install_success)));
        // The apps folder holds only tiny.apks again, so the split files unpacked and re-signed
        // for the install are not left there.
        assertEquals("the unpacked splits are cleaned up", 1, apps.list().length);
    }

    /**
     * Jobs 50, 53: installed-apps tab -> an app with a split -> extract: both APKs packed into an .apks in the
     * output folder, which the result dialog's "go to" opens; share: the same handed to the chooser.
     */
    @Test
    public void installedAppExtractedAndShared() throws Exception {
        // Registers Tiny with its base and one split as an installed package.
        install(dir("installed"));
        start("apps");
        // The output name fills each field from the installed package: label Tiny, version 1.3,
        // code 3 and min SDK 21 give Tiny_v1.3(3)_21.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("apk_name_tpl", "{LABEL}_v{VERSION}({CODE})_{MIN_SDK}").commit();
        tapApp("Tiny");
        choose(R.id.extract_app);
        AlertDialog pick = dialog();
        pick.getListView().setItemChecked(0, true);
        pick.getListView().setItemChecked(1, true);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForResult();
        // Extracts go to the output folder held in AppSettings, not beside the source files.
        File out = new File(AppSettings.outputDirectory);
        assertTrue(names(new File(out, "Tiny_v1.3(3)_21.apks")).containsAll(Arrays.asList("base.apk", "split_config.x86.apk")));
        // The result dialog's neutral button is its "go to" action.
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppStart.idle();
        assertEquals("the file tab shows the output folder", 0, ((ViewPager) main.findViewById(R.id.files_pager)).getCurrentItem());
        // position throws unless the archive is listed, so this checks that the file tab now shows
        // the output folder.
        position("Tiny_v1.3(3)_21.apks");
        tapApp("Tiny");
        choose(R.id.sharing_file);
        AlertDialog parts = dialog();
        assertEquals(Arrays.asList("base.apk", "split_config.x86.apk"), items(parts.getListView()));
        parts.getListView().setItemChecked(0, true);
        parts.getListView().setItemChecked(1, true);
        parts.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chooser wraps the real send intent in EXTRA_INTENT; its stream extra carries the
        // shared file.
        Intent chooser = waitForActivity(Intent.ACTION_CHOOSER);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(uri.toString(), uri.getPath().endsWith("/Tiny_v1.3(3)_21.apks"));
        File shared = new File(temp("shared"), "shared.apks");
        // The shared stream is copied into a file so it can be opened as a zip and its entries
        // checked.
        Files.write(shared.toPath(), readUri(uri));
        assertTrue(names(shared).containsAll(Arrays.asList("base.apk", "split_config.x86.apk")));
    }

    /** Job 51: installed-apps tab -> details -> more -> activities: both listed; long-press -> shortcut pins it. */
    @Test
    public void activityListAndShortcut() throws Exception {
        install(dir("installed"));
        start("apps");
        tapApp("Tiny");
        choose(R.id.app_details);
        // Details load in the background, as for an APK file.
        waitFor(() -> text(ShadowDialog.getLatestDialog()).contains("org.example.tiny"));
        dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppStart.idle();
        clickRow(dialog().getListView(), main.getString(R.string.act_list));
        AlertDialog acts = dialog();
        // Each activity shows as its class name, followed by its label when it has one.
        assertTrue(text(acts), text(acts).contains("org.example.tiny.Main\nTiny\norg.example.tiny.Second\n"));
        MActList list = acts.findViewById(R.id.actlistListView1);
        assertEquals(2, list.getAdapter().getCount());
        // A row built by the adapter is long-pressed directly, which opens the activity's popup
        // menu.
        list.getAdapter().getView(0, null, list).performLongClick();
        AppStart.idle();
        choose(1013);
        AlertDialog shortcut = dialog();
        assertTrue(text(shortcut), text(shortcut).contains("Tiny\norg.example.tiny/.Main\n"));
        shortcut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // A null action accepts whichever activity was started next.
        Intent create = waitForActivity(null);
        assertEquals(CreateShortcut.class.getName(), create.getComponent().getClassName());
        // Running CreateShortcut with the captured intent is what pins the shortcut in the
        // shadowed ShortcutManager.
        Robolectric.buildActivity(CreateShortcut.class, create).create();
        List<ShortcutInfo> pinned = main.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        // The pinned shortcut launches a component of the installed package.
        assertEquals("org.example.tiny", pinned.get(0).getIntent().getComponent().getPackageName());
    }

    /** Job 49: tap classes.dex -> to smali; edit it; select the folder -> build dex: the edit is in the new dex. */
    @Test
    public void dexToSmaliAndBack() throws Exception {
        File dex = dir("dex");
        // makeDex builds in a cache folder; only classes.dex is copied into the listed folder.
        Files.copy(makeDex(temp("src")).toPath(), new File(dex, "classes.dex").toPath());
        start("dex");
        tap("classes.dex");
        choose(R.id.decompile_dex);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForResult();
        // Smali files mirror the class's package path.
        File smali = new File(dex, "smali/org/example/tiny/Main.smali");
        String code = new String(Files.readAllBytes(smali.toPath()), StandardCharsets.UTF_8);
        assertTrue(code, code.contains("const-string v0, \"hello\""));
        // Changes the string constant, so the rebuilt dex can be told apart from the original.
        write(smali, code.replace("\"hello\"", "\"bonjour\""));
        dialog().dismiss();
        // Reopens the folder so the listing picks up the new smali folder.
        files.onFileChosen(dex);
        AppStart.idle();
        // Long-press then select marks the smali folder; the second long-press opens the menu for
        // that selection.
        longPress("smali");
        choose(R.id.select_file);
        longPress("smali");
        choose(R.id.build_dex);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForResult();
        // The new dex is expected under a numbered name, since classes.dex already exists;
        // ISO-8859-1 maps each byte to one char, so binary content can be searched as text.
        String built = new String(Files.readAllBytes(new File(dex, "classes (1).dex").toPath()), StandardCharsets.ISO_8859_1);
        // Dex files start with the magic "dex\n"; the class descriptor shows the class survived
        // the round trip.
        assertTrue(built.startsWith("dex\n") && built.contains("Lorg/example/tiny/Main;"));
        assertTrue("the edited string is built in", built.contains("bonjour"));
    }

    /** Job 49: tap classes.dex -> dex2jar: a jar with the class; tap the jar -> jar2dex: a dex again. */
    @Test
    public void dexToJarAndBack() throws Exception {
        File dex = dir("dex");
        Files.copy(makeDex(temp("src")).toPath(), new File(dex, "classes.dex").toPath());
        start("dex");
        tap("classes.dex");
        choose(R.id.dex2jar);
        waitForResult();
        // dex2jar names its output by appending ".jar" to the input name.
        File jar = new File(dex, "classes.dex.jar");
        assertTrue(names(jar).contains("org/example/tiny/Main.class"));
        dialog().dismiss();
        // Reopens the folder so the new jar is listed before it is tapped.
        files.onFileChosen(dex);
        AppStart.idle();
        tap("classes.dex.jar");
        choose(R.id.jar2dex);
        waitForResult();
        // jar2dex likewise appends ".dex" to its input name.
        String back = new String(Files.readAllBytes(new File(dex, "classes.dex.jar.dex").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(back.startsWith("dex\n") && back.contains("Lorg/example/tiny/Main;"));
    }

    /** A wrong key password signs nothing and says so; the right one signs with that key. */
    @Test
    public void signWithOwnKeystore() throws Exception {
        File apk = makeApk(dir("apps"), "tiny.apk", false);
        File jks = keystore("mine.jks", "mine");
        // Points signing at the generated keystore with the right store password but the wrong key
        // password, so loading the key fails.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("custom_signature_file", true).putInt("key_type", 0).putString("key_path", jks.getPath())
                .putString("cert_or_alias", "mine").putString("store_pass", "storepw").putString("key_pass", "wrong!").commit();
        start("apps");
        tap("tiny.apk");
        choose(R.id.sign);
        AlertDialog keys = dialog();
        Spinner which = keys.findViewById(R.id.signSpinner1);
        // The key dialog's spinner has the custom keystore as its second choice.
        assertEquals(main.getString(R.string.custom_signature_file), which.getItemAtPosition(1));
        which.setSelection(1);
        keys.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The failure is reported in a dialog whose text begins with the error title.
        waitFor(() -> text(ShadowDialog.getLatestDialog()).startsWith(main.getString(R.string.error)));
        assertTrue(text(dialog()).contains(main.getString(R.string.load_signature_file_fail, jks.getPath())));
        dialog().dismiss();
        // The folder still holds only the input: a failed load writes no output.
        assertEquals("nothing signed", 1, apk.getParentFile().list().length);

        // "keypass" matches the key password that keystore gives keytool.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("key_pass", "keypass").commit();
        tap("tiny.apk");
        choose(R.id.sign);
        keys = dialog();
        ((Spinner) keys.findViewById(R.id.signSpinner1)).setSelection(1);
        keys.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForResult();
        // The signer's subject comes from keytool's -dname, "CN=" plus the alias.
        List<X509Certificate> signer = verify(new File(apk.getParentFile(), "tiny_sign.apk")).getSignerCertificates();
        assertEquals("CN=mine", signer.get(0).getSubjectX500Principal().getName());
    }

    /** An unsigned APK is not handed to the installer, nor is a damaged one; verify says the unsigned one has no certificate. */
    @Test
    public void unsignedOrDamagedApk() throws Exception {
        File apps = dir("apps");
        makeApk(apps, "tiny.apk", false);
        // Plain text under an .apk name, so it cannot be opened as a zip.
        write(new File(apps, "broken.apk"), "not a zip");
        allowInstalls();
        start("apps");
        tap("tiny.apk");
        choose(R.id.install);
        // The unsigned APK gets a notice instead of being passed on.
        waitFor(() -> text(ShadowDialog.getLatestDialog()).startsWith(main.getString(R.string.mapk_nosign)));
        dialog().dismiss();
        tap("broken.apk");
        choose(R.id.install);
        waitFor(() -> text(ShadowDialog.getLatestDialog()).startsWith(main.getString(R.string.mapk_damage)));
        // A damaged APK leaves the neutral button disabled.
        assertFalse("no more options for a damaged APK", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        dialog().dismiss();
        // The started-activity queue is empty, so neither APK reached an installer.
        assertEquals("nothing went to the installer", null, Shadows.shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        tap("tiny.apk");
        choose(R.id.verify);
        waitForResult();
        // Verification of the unsigned APK ends with a certificate error in the log.
        assertTrue(resultLog(), resultLog().contains("E: Could not collect certificates of "));
    }

    // ---- helpers

    /** The device has Tiny installed: a base APK and one split, in the folder given. */
    private static void install(File dir) throws Exception {
        File base = makeApk(dir, "base.apk", false);
        File split = makeApk(dir, "split_config.x86.apk", true);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // GET_ACTIVITIES fills pi.activities, which the loop below completes.
        PackageInfo pi = pm.getPackageArchiveInfo(base.getPath(), PackageManager.GET_ACTIVITIES);
        // Source paths point at the real files so jobs on the installed app can read both its base
        // and its split.
        pi.applicationInfo.sourceDir = pi.applicationInfo.publicSourceDir = base.getPath();
        pi.applicationInfo.splitSourceDirs = new String[] {split.getPath()};
        pi.applicationInfo.dataDir = dir.getPath();
        // Robolectric parses no label resource here, so the label is set directly.
        pi.applicationInfo.nonLocalizedLabel = "Tiny";
        // Each activity is marked exported and enabled and linked to the package's
        // ApplicationInfo, so the installed package lists it with the app's data.
        for (android.content.pm.ActivityInfo a : pi.activities) {
            a.exported = true;
            a.enabled = true;
            a.applicationInfo = pi.applicationInfo;
        }
        // Adds the completed PackageInfo as an installed package in the shadowed package manager.
        Shadows.shadowOf(pm).installPackage(pi);
    }

    /** Opens the installed-apps tab, unfolds its sections and taps the app's row: its menu shows. */
    private void tapApp(String label) throws Exception {
        ViewPager pager = main.findViewById(R.id.files_pager);
        // Page 2 of the pager is the installed-apps tab.
        pager.setCurrentItem(2);
        AppStart.idle();
        ListView apps = find(pager, TreeView.class);
        // The list fills in the background, so this waits for at least two rows.
        waitFor(() -> apps.getAdapter().getCount() >= 2);
        // First pass searches the rows as shown; if the label is missing, the system section is
        // unfolded and a second pass searches again.
        for (int pass = 0; pass < 2; pass++) {
            int system = -1;
            for (int i = 0; i < apps.getAdapter().getCount(); i++) {
                View row = apps.getAdapter().getView(i, null, apps);
                StringBuilder title = new StringBuilder();
                collect(row, title);
                if (title.indexOf(label) >= 0) {
                    apps.performItemClick(row, i, i);
                    AppStart.idle();
                    return;
                }
                // Remembers the system-apps section header as the row to unfold when the label is
                // not found.
                if (title.indexOf(main.getString(R.string.apps_system)) >= 0) system = i;
            }
            // the section is folded: unfold it
            apps.performItemClick(apps.getAdapter().getView(system, null, apps), system, system);
            AppStart.idle();
        }
        // On failure every row's text is joined with " | " in the message, to show what the tab
        // held.
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < apps.getAdapter().getCount(); i++) collect(apps.getAdapter().getView(i, null, apps), rows.append(" | "));
        throw new AssertionError(label + " not in the apps tab: " + rows);
    }

    /**
     * Without this the shadowed package manager refuses install requests.
     */
    private void allowInstalls() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    /** Waits for the install task to commit its session (Robolectric lets it succeed) and delivers the platform's status to the app's service. */
    private void finishSession() throws Exception {
        // the install task tells of its committed session in a notification
        NotificationManager nm = main.getSystemService(NotificationManager.class);
        waitFor(() -> Shadows.shadowOf(nm).getNotification(1010) != null);
        Intent status;
        // Started services are drained in order until the app's InstallService intent appears; an
        // empty queue fails the assertion first.
        do {
            status = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertNotNull("the installer reports to the app's service", status);
        } while (!status.getComponent().getClassName().equals(InstallService.class.getName()));
        // the platform fills the status in; Robolectric's session leaves it out
        status.putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS);
        // Creates the service and runs one start command with the status intent, flags 0 and start
        // id 1.
        Robolectric.buildService(InstallService.class, status).create().startCommand(0, 1);
        // The service's result shows as a dialog whose text begins with the success title.
        waitFor(() -> text(ShadowDialog.getLatestDialog()).startsWith(main.getString(R.string.success)));
        // The notification the task posted must be cancelled once the result arrives.
        assertNull("the result clears the notification", Shadows.shadowOf(nm).getNotification(1010));
    }

    /** Selects the first APK from its menu, taps the second, long-presses: compare signatures. The verdict. */
    private String compare(String first, String second) throws Exception {
        // Long-press and select mark the first APK as selected.
        longPress(first);
        choose(R.id.select_file);
        // The second APK is tapped before its long-press opens the menu holding compare.
        tap(second);
        longPress(second);
        choose(R.id.compare_sign);
        waitFor(() -> text(ShadowDialog.getLatestDialog()).startsWith(main.getString(R.string.sign_match)));
        // Only the first line of the result dialog carries the verdict.
        String verdict = text(dialog()).split("\n")[0];
        dialog().dismiss();
        // Clears the selection so the next compare starts with nothing selected.
        files.clearSelection();
        AppStart.idle();
        // Returns the text after the first ": ", e.g. "Title: Matches" gives "Matches".
        return verdict.substring(verdict.indexOf(": ") + 2);
    }

    /**
     * Waits for a started activity with this action, or any activity when action is null, and
     * removes it from the queue.
     */
    private Intent waitForActivity(String action) throws Exception {
        org.robolectric.shadows.ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        waitFor(() -> {
            Intent i = app.peekNextStartedActivity();
            // Discards earlier started activities whose action differs, so only a match stops the
            // wait.
            while (i != null && action != null && !action.equals(i.getAction())) {
                app.getNextStartedActivity();
                i = app.peekNextStartedActivity();
            }
            return i != null;
        });
        // Pops the matched intent that the loop left at the head of the queue.
        return app.getNextStartedActivity();
    }

    private static byte[] readUri(Uri uri) throws IOException {
        // Reads through the app's content resolver, as the receiving app would.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /**
     * Entry names of a zip in central-directory order.
     */
    static List<String> names(File zip) throws IOException {
        List<String> l = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            for (ZipEntry e : Collections.list(z.entries())) l.add(e.getName());
        }
        return l;
    }

    /** Every stored entry's data starts on a 4-byte boundary (zipalign's rule), read through the central directory. */
    static void assertAligned(File zip) throws IOException {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(Files.readAllBytes(zip.toPath())).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The end-of-central-directory record is at least 22 bytes, so the search starts 22 bytes
        // from the end and walks back over any archive comment.
        int eocd = b.limit() - 22;
        while (b.getInt(eocd) != 0x06054b50) eocd--;
        int stored = 0;
        // The entry count is at offset 10 of that record and the central directory's start offset
        // at 16.
        for (int n = b.getShort(eocd + 10), cd = b.getInt(eocd + 16); n > 0; n--) {
            // A central-directory record keeps its entry's local-header offset at 42.
            int local = b.getInt(cd + 42);
            // Compression method 0, at offset 10, means stored; only stored entries must be
            // aligned.
            if (b.getShort(cd + 10) == 0) {
                stored++;
                // Data starts after the 30-byte local header plus name length (offset 26) and
                // extra length (offset 28): header at 0, name 14 and extra 0 put data at 44, which
                // is aligned.
                assertEquals("entry at " + local, 0, (local + 30 + b.getShort(local + 26) + b.getShort(local + 28)) % 4);
            }
            // Each record is 46 fixed bytes plus its name, extra and comment lengths at offsets
            // 28, 30 and 32.
            cd += 46 + b.getShort(cd + 28) + b.getShort(cd + 30) + b.getShort(cd + 32);
        }
        // At least one stored entry is required, so an archive with none cannot pass.
        assertTrue(stored > 0);
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        // %02x gives two lower-case digits per byte, negative bytes included, so 32 bytes give 64
        // characters.
        for (byte x : bytes) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    static X509Certificate testCert() throws Exception {
        // The same certificate the app bundles as its test key, read from the app's assets.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("key/testkey.x509.pem")) {
            return (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    /** A JKS keystore with a new RSA key under the alias, made with the JDK's keytool (store password storepw, key password keypass). */
    private File keystore(String name, String alias) throws Exception {
        File jks = new File(storage, name);
        // Runs the keytool shipped with the running JDK and fails through exec if it exits
        // non-zero.
        exec(storage, new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keystore", jks.getPath(),
                "-storetype", "JKS", "-storepass", "storepw", "-keypass", "keypass", "-alias", alias, "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + alias);
        return jks;
    }

    /** Signs the APK in place with the keystore's key. */
    static File signedWith(File apk, File jks, String alias) throws Exception {
        java.security.KeyStore ks = java.security.KeyStore.getInstance("JKS");
        try (InputStream in = new java.io.FileInputStream(jks)) {
            // The store and key passwords are those keystore passes to keytool.
            ks.load(in, "storepw".toCharArray());
        }
        return sign(apk, (java.security.PrivateKey) ks.getKey(alias, "keypass".toCharArray()), (X509Certificate) ks.getCertificate(alias));
    }

    /** Signs the APK in place with the app's bundled test key (a user's APK that is already signed). */
    static File signed(File apk) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("key/testkey.pk8")) {
            // The bundled private key is PKCS#8 DER, turned into an RSA key and paired with
            // testCert.
            return sign(apk, java.security.KeyFactory.getInstance("RSA").generatePrivate(
                    new java.security.spec.PKCS8EncodedKeySpec(in.readAllBytes())), testCert());
        }
    }

    private static File sign(File apk, java.security.PrivateKey key, X509Certificate cert) throws Exception {
        // apksig writes to a separate file, which then replaces the input.
        File out = new File(apk.getPath() + ".tmp");
        new com.android.apksig.ApkSigner.Builder(Collections.singletonList(
                new com.android.apksig.ApkSigner.SignerConfig.Builder("CERT", key, Collections.singletonList(cert)).build()))
                .setInputApk(apk).setOutputApk(out).setMinSdkVersion(21).build().sign();
        Files.move(out.toPath(), apk.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Every signed fixture is registered, so the package manager reports the certificate it
        // now carries.
        registerArchive(apk);
        return apk;
    }

    static List<String> items(ListView list) {
        List<String> l = new ArrayList<>();
        // Each item's String.valueOf, as the rows of a simple list show them.
        for (int i = 0; i < list.getCount(); i++) l.add(String.valueOf(list.getItemAtPosition(i)));
        return l;
    }

    static void clickRow(ListView list, String text) {
        // Clicks the first row whose text equals the given one, failing with the list if none
        // does.
        int i = items(list).indexOf(text);
        assertTrue(text + " not in " + items(list), i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
        AppStart.idle();
    }

    private void start(String folder) {
        // A new activity per test; the fields below point into its first tab.
        main = AppStart.launchAccepted(null);
        files = main.getFileListFragment().getPagerAdapter().getTab(0).getFileList();
        list = main.getFileListFragment().getPagerAdapter().getTab(0).getView().findViewById(R.id.files);
        // Opens the folder under storage in the file tab, and idling lets the listing load.
        files.onFileChosen(new File(storage, folder));
        AppStart.idle();
    }

    /** A scratch folder for test data, in the app's cache (gone with the test's files). */
    static File temp(String name) throws IOException {
        // A new uniquely named folder on each call, so repeated fixtures never overwrite one
        // another.
        return Files.createTempDirectory(RuntimeEnvironment.getApplication().getCacheDir().toPath(), name).toFile();
    }

    private File dir(String name) {
        File d = new File(storage, name);
        // mkdirs returns false if the folder exists; the folder is returned either way.
        d.mkdirs();
        return d;
    }

    /** A small APK made with the machine's aapt: two activities, two permissions, a dex and two ABIs' libraries. */
    static File makeApk(File dir, String name, boolean libs) throws Exception {
        // A fresh source folder per call, so APKs built in one test never share files.
        File src = temp("tinyapk");
        write(new File(src, "AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"org.example.tiny\" android:versionCode=\"3\" android:versionName=\"1.3\">\n"
                + "  <uses-sdk android:minSdkVersion=\"21\" android:targetSdkVersion=\"28\"/>\n"
                + "  <uses-permission android:name=\"android.permission.INTERNET\"/>\n"
                + "  <uses-permission android:name=\"android.permission.CAMERA\"/>\n"
                + "  <application android:label=\"@string/app_name\">\n"
                + "    <activity android:name=\".Main\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>\n"
                + "    <activity android:name=\".Second\"/>\n"
                + "  </application>\n</manifest>\n");
        write(new File(src, "res/values/strings.xml"), "<resources><string name=\"app_name\">Tiny</string></resources>\n");
        File base = new File(src, "base.apk");
        // aapt compiles the manifest and resources into a base APK that is copied and extended
        // below.
        exec(src, "aapt", "package", "-f", "-M", "AndroidManifest.xml", "-S", "res", "-I", FRAMEWORK, "-F", base.getPath());
        File apk = new File(dir, name);
        try (ZipFile in = new ZipFile(base); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(apk))) {
            for (ZipEntry e : Collections.list(in.entries())) {
                byte[] data = in.getInputStream(e).readAllBytes();
                // A fresh entry carries only the name, so every copied entry is deflated unless
                // set otherwise.
                ZipEntry copy = new ZipEntry(e.getName());
                // A stored entry needs its size and CRC before putNextEntry, or ZipOutputStream
                // rejects it.
                if (e.getName().equals("resources.arsc")) {
                    // stored, as in a real APK (not aligned here)
                    java.util.zip.CRC32 crc = new java.util.zip.CRC32();
                    crc.update(data);
                    copy.setMethod(ZipEntry.STORED);
                    copy.setSize(data.length);
                    copy.setCrc(crc.getValue());
                }
                out.putNextEntry(copy);
                out.write(data);
                out.closeEntry();
            }
            // aapt makes no dex, so the one from makeDex is added.
            out.putNextEntry(new ZipEntry("classes.dex"));
            out.write(Files.readAllBytes(makeDex(src).toPath()));
            out.closeEntry();
            if (libs) {
                for (String abi : new String[] {"armeabi-v7a", "x86"}) {
                    out.putNextEntry(new ZipEntry("lib/" + abi + "/libfoo.so"));
                    // Each library's content is just its ABI name, enough to tell the two apart.
                    out.write(abi.getBytes(StandardCharsets.UTF_8));
                    out.closeEntry();
                }
            }
        }
        return apk;
    }

    /** A classes.dex with one class, org.example.tiny.Main, compiled here and dexed with dx. */
    static File makeDex(File src) throws Exception {
        File java = new File(src, "java/org/example/tiny/Main.java");
        write(java, "package org.example.tiny; public class Main { public static String hello() { return \"hello\"; } }");
        File classes = new File(src, "classes");
        classes.mkdirs();
        // javac must return 0; --release 8 produces class files at a level dx accepts.
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "--release", "8", "-d", classes.getPath(), java.getPath()));
        File dex = new File(src, "classes.dex");
        // dx writes classes.dex from the compiled class folder.
        com.android.dx.command.Main.main(new String[] {"--dex", "--output=" + dex, classes.getPath()});
        return dex;
    }

    static String exec(File dir, String... cmd) throws Exception {
        // stderr joins stdout, so a failing command's whole output is the assertion message.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit fails the test with that output.
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    static void write(File f, String text) throws IOException {
        // Creates missing parent folders, so deep paths like res/values work in one call.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static ApkVerifier.Result verify(File apk) throws Exception {
        // Full apksig verification: result flags for each scheme and the signer certificates.
        return new ApkVerifier.Builder(apk).build().verify();
    }

    /**
     * Robolectric's package manager reads no signatures from an archive; a device does. The
     * certificates the APK really carries are read with apksig and handed to it.
     */
    static void registerArchive(File apk) throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Flags 0 ask for no extra data; only the signatures are added.
        PackageInfo pi = pm.getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        List<X509Certificate> certs = verify(apk).getSignerCertificates();
        // One Signature per signer certificate, built from its DER encoding.
        pi.signatures = new Signature[certs.size()];
        for (int i = 0; i < certs.size(); i++) pi.signatures[i] = new Signature(certs.get(i).getEncoded());
        // Stored under the absolute path, so later archive lookups of this path return these
        // signatures.
        Shadows.shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), pi);
    }

    private int position(String name) {
        for (int i = 0; i < files.getCount(); i++) {
            String path = ((ListItem) files.getItem(i)).getPath();
            // Matching "/" plus the name stops "a.apk" from matching "ba.apk".
            if (path != null && path.endsWith("/" + name)) return i;
        }
        throw new AssertionError(name + " is not listed");
    }

    private View row(int pos) {
        // Uses the on-screen child when the row is visible, and otherwise has the adapter build
        // one.
        View v = list.getChildAt(pos - list.getFirstVisiblePosition());
        return v != null ? v : files.getView(pos, null, list);
    }

    private void tap(String name) {
        int pos = position(name);
        // Taps as the ListView would, then idles so the popup menu shows.
        list.performItemClick(row(pos), pos, files.getItemId(pos));
        AppStart.idle();
    }

    private void longPress(String name) {
        int pos = position(name);
        // The long-click listener is called directly with the row, position and id.
        list.getOnItemLongClickListener().onItemLongClick(list, row(pos), pos, files.getItemId(pos));
        AppStart.idle();
    }

    /** Taps the item with this id in the popup menu that is showing. */
    private static void choose(int id) {
        // Menus show in popup windows; the newest one is the menu just opened.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("a popup menu is showing", popup);
        // find returns the first ListView in the popup, which holds the menu rows.
        ListView menu = find(popup.getContentView(), ListView.class);
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                // No row view is needed; the list's item-click handling receives the position and
                // id.
                menu.performItemClick(null, i, items.getItemId(i));
                AppStart.idle();
                return;
            }
        }
        // The id is absent from the showing menu.
        throw new AssertionError("menu item not shown");
    }

    /**
     * Depth-first search in child order; returns the view itself if it matches, else the first
     * matching descendant, or null.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The dialog on top, once those the app shows after a short delay are up. */
    private static AlertDialog dialog() {
        // Idles the main looper 200 ms first, so dialogs the app shows after a delay are up.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Dialog d = ShadowDialog.getLatestDialog();
        // Fails unless the newest dialog is an AlertDialog that is still showing.
        assertTrue("a dialog is shown", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    /** The showing dialog whose text starts with this (the one under a notice, say). */
    private static AlertDialog shown(String title) {
        // Searches every shown dialog, not just the newest, for text starting with the title.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (text(d).startsWith(title)) return (AlertDialog) d;
        }
        throw new AssertionError("no dialog " + title);
    }

    /** All text shown in a dialog. */
    static String text(Dialog dialog) {
        // A null or closed dialog gives "", so waitFor conditions can call this before any dialog
        // exists.
        if (dialog == null || !dialog.isShowing()) return "";
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Skips views that are not visible, with all of their children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            // Buttons and edit fields are TextViews too, so their text is included.
            sb.append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    /** True when a task's result dialog ("complete", with its copy button) is on screen. */
    private static boolean resultShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        if (!(d instanceof AlertDialog) || !d.isShowing()) return false;
        // The copy label on the negative button marks a task's result dialog apart from progress
        // or notice dialogs.
        TextView copy = ((AlertDialog) d).getButton(DialogInterface.BUTTON_NEGATIVE);
        return copy != null && copy.getText().toString().equals(d.getContext().getString(R.string.copy));
    }

    private static String resultLog() {
        LogView log = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), LogView.class);
        // A dialog with no LogView gives an empty log.
        return log == null ? "" : String.join("\n", log.getTextArray());
    }

    private static void waitForResult() throws InterruptedException {
        waitFor(ApkJobsTest::resultShown);
    }

    /** Runs the main looper while background tasks work, until the condition holds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Gives up after 20 seconds; each round idles the main looper 50 ms, then sleeps 10 ms so
        // background threads can progress.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        // Checks once more after the loop, so a timeout fails here.
        assertTrue(done.getAsBoolean());
    }
}
