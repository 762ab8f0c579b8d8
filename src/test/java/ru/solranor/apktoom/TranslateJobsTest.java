package ru.solranor.apktoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.solranor.apktoom.ApkJobsTest.find;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;

import ru.solranor.apktoom.fragment.apps.ListItem;
import ru.solranor.apktoom.fragment.apps.FilesView;
import ru.solranor.apktoom.standin.ServiceStandIn;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.translate.SearchResult;

@RunWith(RobolectricTestRunner.class)
public class TranslateJobsTest {

    /**
     * The launched main activity, null until openFromPathMenu or a test launches it; JUnit makes a
     * new instance per test, so every test starts with null and launches at most once.
     */
    private MainActivity main;

    /**
     * Creates missing parent folders and overwrites the file with text as UTF-8, returning the
     * same file so calls can be chained.
     */
    private static File land(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A decoded project as the app leaves it: apktool.yml and res/values/strings.xml. */
    private static File project(String strings) throws Exception {
        // Always the same work/App folder; the strings argument goes verbatim between the
        // resources tags, so callers pass whole indented string lines each ending in a newline.
        File dir = new File(Environment.getExternalStorageDirectory(), "work/App");
        land(new File(dir, "apktool.yml"), "version: 2.9.3\napkFileName: app.apk\n");
        land(new File(dir, "res/values/strings.xml"), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n" + strings + "</resources>\n");
        return dir;
    }

    /** Opens dir in the first file tab, then picks menuId in the path bar's menu; returns the screen it starts. */
    private TranslateActivity openFromPathMenu(File dir, int menuId) {
        // First call only: registers external storage as the primary emulated volume, then
        // launches with the licence already accepted and no intent.
        if (main == null) {
            // the device's primary storage volume, which the browser walks up to find the project root
            StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
            Shadows.shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
                    "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
            main = AppStart.launchAccepted(null);
        }
        // Tab 0 of the file list pager; opening dir there is what makes the path bar show it.
        FilesView tab = main.getFileListFragment().getPagerAdapter().getTab(0);
        tab.getFileList().openDir(dir);
        AppStart.idle();
        // The click on filesLinearLayout1 opens the path bar's popup menu, which clickPopup then
        // finds as the latest popup window.
        tab.getView().findViewById(R.id.filesLinearLayout1).performClick();
        AppStart.idle();
        clickPopup(menuId);
        // Under Robolectric a started activity is only recorded, so the test takes the recorded
        // intent and builds TranslateActivity from it itself, taking it through setup to the
        // resumed state.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertNotNull("the menu item starts the translation screen", next);
        assertEquals(TranslateActivity.class.getName(), next.getComponent().getClassName());
        TranslateActivity ta = Robolectric.buildActivity(TranslateActivity.class, next).setup().get();
        AppStart.idle();
        return ta;
    }

    /** Clicks the item with the given id in the popup menu shown last. */
    private static void clickPopup(int id) {
        // The popup's items live in a ListView somewhere inside its content view, found with find
        // shared from ApkJobsTest.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("a popup menu is shown", popup);
        ListView list = findList(popup.getContentView());
        assertNotNull(list);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            // Items are matched by MenuItemImpl id, not by position, so reordering the menu does
            // not break the tests; entries of other types are skipped.
            if (a.getItem(i) instanceof MenuItemImpl && ((MenuItemImpl) a.getItem(i)).getItemId() == id) {
                list.performItemClick(null, i, a.getItemId(i));
                AppStart.idle();
                return;
            }
        }
        // Reached when no item carries the id, for example if the item is hidden for this folder.
        throw new AssertionError("no item " + id + " in the popup menu");
    }

    private static ListView findList(View v) {
        return find(v, ListView.class);
    }

    /** Saves the translation into res/folder from the save dialog and gives the file written. */
    private static String saveTo(TranslateActivity ta, File prj, String folder) throws Exception {
        // The save menu item opens a dialog whose EditText takes the res subfolder name, such as
        // values-de; the result is read from res/<folder>/strings.xml, so a file not written makes
        // read throw.
        Shadows.shadowOf(ta).clickMenuItem(R.id.save);
        AlertDialog save = dialog();
        ((EditText) save.findViewById(R.id.translatesaveEditText1)).setText(folder);
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        return read(new File(prj, "res/" + folder + "/strings.xml"));
    }

    /** The row view of the translation list at position, bound by the screen's adapter. */
    private static View row(TranslateActivity ta, int position) {
        ListView list = ta.findViewById(R.id.translateListView1);
        // Asks the adapter for a fresh view with no convertView, so it works for rows not laid out
        // on screen; editHint relies on the click handling bound here.
        return list.getAdapter().getView(position, null, list);
    }

    private static int rowOf(TranslateActivity ta, String key) {
        ListView list = ta.findViewById(R.id.translateListView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Keys are compared trimmed: a smali row's key is its instruction line, so "
            // const-string v0, ..." with four leading spaces matches the test's key without them.
            if (((SearchResult) list.getAdapter().getItem(i)).getKey().trim().equals(key)) return i;
        }
        // Fails the test instead of returning -1, so callers never index with a missing row.
        throw new AssertionError("no row " + key);
    }

    /** Runs the main looper long enough for a layout pass (spinner selections, list rows). */
    private static void settle() {
        // 50 ms of virtual time on the main looper, enough for the posted layout and selection
        // work to run.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /** Long-presses the shown row of key and picks menuId in the row menu. */
    private static void rowMenu(TranslateActivity ta, String key, int menuId) {
        // Settles first so the list has laid out children; getChildAt then needs the offset from
        // the first visible row, e.g. pos 3 with first visible 1 gives child 2, and a row scrolled
        // out gives null.
        settle();
        ListView list = ta.findViewById(R.id.translateListView1);
        int pos = rowOf(ta, key);
        View v = list.getChildAt(pos - list.getFirstVisiblePosition());
        assertNotNull("the row is shown", v);
        // The long press opens the row's popup menu, which clickPopup then reads.
        v.performLongClick();
        AppStart.idle();
        clickPopup(menuId);
    }

    /** Fills the auto-translate dialog (service position, target code) and presses Translate. */
    private static void autoTranslate(TranslateActivity ta, int service, String target) {
        AlertDialog d = dialog();
        Spinner services = d.findViewById(R.id.translateautoSpinner0);
        // The service is chosen and settled before the target, so any handling posted by this
        // selection runs before the target spinner is set.
        services.setSelection(service);
        settle();
        // Picks the code array by service position: 0 yandex, 1 bing, and every other position,
        // including 3 used in the loop test, falls to the google array.
        int codes = service == 0 ? R.array.yandex_translator_codes : service == 1 ? R.array.bing_translator_codes : R.array.google_translator_codes;
        Spinner to = d.findViewById(R.id.translateautoSpinner2);
        // The minus one means spinner position p pairs with code index p + 1; e.g. a target at
        // index 5 of the codes sets position 4.
        to.setSelection(Arrays.asList(ta.getResources().getStringArray(codes)).indexOf(target) - 1);
        ((CheckBox) d.findViewById(R.id.translateautoCheckBox1)).setChecked(false);
        settle();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
    }

    /** Runs the looper until cond holds, at most a few seconds (tasks run on background threads). */
    private static void await(String what, BooleanSupplier cond) throws InterruptedException {
        // At most 200 rounds of idle plus a 25 ms sleep, about five seconds of wall time, since
        // the tasks run on real background threads; the condition is checked once more after the
        // loop so a timeout fails with what.
        for (int i = 0; i < 200 && !cond.getAsBoolean(); i++) {
            AppStart.idle();
            Thread.sleep(25);
        }
        assertTrue(what, cond.getAsBoolean());
    }

    private static SearchResult entry(TranslateActivity ta, String key) {
        ListView list = ta.findViewById(R.id.translateListView1);
        // The hint of this item is the translation; null means untranslated.
        return (SearchResult) list.getAdapter().getItem(rowOf(ta, key));
    }

    /** Taps the file in the first file tab, as a user does. */
    private void tapFile(File file) {
        FilesView tab = main.getFileListFragment().getPagerAdapter().getTab(0);
        // Opens the file's folder first, then settles so the list rows exist before one is
        // clicked.
        tab.getFileList().openDir(file.getParentFile());
        settle();
        ListView list = tab.getView().findViewById(R.id.files);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on the absolute path of each ListItem, so a file with the same name in
            // another folder cannot be picked.
            if (file.getAbsolutePath().equals(((ListItem) list.getAdapter().getItem(i)).getPath())) {
                // Passes the row's child view, offset by the first visible position as in rowMenu;
                // the caller then picks from the file menu this opens.
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, i);
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("no " + file + " in the file list");
    }

    /** Edits the hint (the translation) of key through the row's edit dialog. */
    private static void editHint(TranslateActivity ta, String key, String hint) {
        // Clicking a row opens the edit dialog, where EditText2 holds the translation.
        row(ta, rowOf(ta, key)).performClick();
        AlertDialog edit = dialog();
        ((EditText) edit.findViewById(R.id.translatedialogEditText2)).setText(hint);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
    }

    /** Waits for the dialog that follows previous once a background task is done (not its progress dialog). */
    private static AlertDialog nextDialog(Dialog previous) throws InterruptedException {
        // Accepts only a dialog other than previous that is showing and lacks
        // searchprogressTextView1, so the progress dialog shown during the task does not count as
        // the next dialog.
        await("a new dialog is shown", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != previous && d.isShowing() && d.findViewById(R.id.searchprogressTextView1) == null;
        });
        return dialog();
    }

    private static AlertDialog dialog() {
        // Idles first so a dialog posted by the last click is already shown when the latest dialog
        // is taken.
        AppStart.idle();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    /** Job 66: strings of res/values are listed, one is edited and saved to values-de. */
    @Test
    public void editsStringsAndSavesThem() throws Exception {
        File prj = project("    <string name=\"app_name\">My App</string>\n    <string name=\"hello\">Hello</string>\n");
        // Here res/values itself is opened rather than the project root, and the screen still
        // lists its two strings.
        TranslateActivity ta = openFromPathMenu(new File(prj, "res/values"), R.id.translate);
        ListView list = ta.findViewById(R.id.translateListView1);
        assertEquals(2, list.getAdapter().getCount());
        editHint(ta, "hello", "Hallo");
        // The edited string and the unedited app_name both land in values-de, so saving writes
        // every string, not only the edited ones.
        String out = saveTo(ta, prj, "values-de");
        assertTrue(out, out.contains("<string name=\"hello\">Hallo</string>"));
        assertTrue(out, out.contains("<string name=\"app_name\">My App</string>"));
    }

    /** Job 67: a selected string is translated by each online service (the stand-in); the rest stays as it was. */
    @Test
    public void autoTranslatesSelectionThroughEachService() throws Exception {
        // Started before anything else and stopped in finally together with clearing the static
        // URL, since that static field outlives the test.
        ServiceStandIn standIn = ServiceStandIn.start();
        try {
            useStandIn(standIn);
            File prj = project("    <string name=\"app_name\">My App</string>\n    <string name=\"hello\">Hello world</string>\n");
            TranslateActivity ta = openFromPathMenu(prj, R.id.translate);
            String[] targets = {"de", "fr", "es", "it"};
            for (int service = 0; service < 4; service++) {
                rowMenu(ta, "hello", 1900);
                autoTranslate(ta, service, targets[service]);
                String want = ServiceStandIn.translate("Hello world", targets[service]);
                await("service " + service + " gives " + want, () -> want.equals(entry(ta, "hello").getHint()));
            }
            // Only the hello row was chosen, so app_name keeps no hint.
            assertEquals(null, entry(ta, "app_name").getHint());
        } finally {
            standIn.stop();
            AppSettings.serviceBaseUrl = "";
        }
    }

    /** Job 68: smali mode collects the const-strings of all smali folders, finds one through the search bar and saves its translation. */
    @Test
    public void smaliStringsAreSearchedAndSaved() throws Exception {
        File prj = project("    <string name=\"app_name\">My App</string>\n");
        // Two smali folders, smali and smali_classes2, with three const-strings in all, one of
        // them in the /jumbo form, so the list must count 3.
        File a = land(new File(prj, "smali/com/ex/A.smali"), ".class public Lcom/ex/A;\n.method public f()V\n    const-string v0, \"Hello world\"\n    const-string/jumbo v1, \"Bye\"\n    return-void\n.end method\n");
        land(new File(prj, "smali_classes2/com/ex/B.smali"), ".class public Lcom/ex/B;\n.method public g()V\n    const-string p1, \"Other\"\n    return-void\n.end method\n");
        TranslateActivity ta = openFromPathMenu(prj, R.id.translate_smali);
        ListView list = ta.findViewById(R.id.translateListView1);
        await("the smali strings are listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The search bar filters case-insensitively: "hello" leaves only the "Hello world" row of
        // the three.
        Shadows.shadowOf(ta).clickMenuItem(R.id.search);
        ((EditText) ta.findViewById(R.id.translateEditText1)).setText("hello");
        AppStart.idle();
        assertEquals(1, list.getAdapter().getCount());
        // The hint holds quotes and a newline to check smali escaping on save.
        editHint(ta, "const-string v0, \"Hello world\"", "Hallo \"Welt\"\n!");
        Shadows.shadowOf(ta).clickMenuItem(R.id.save);
        // The smali save dialog is confirmed as shown; the write happens in the background, hence
        // the await below.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Worked example: the hint Hallo "Welt" newline ! is written as "Hallo \"Welt\"\n!" inside
        // the literal, and the next const-string/jumbo line stays unchanged.
        String want = "    const-string v0, \"Hallo \\\"Welt\\\"\\n!\"\n    const-string/jumbo v1, \"Bye\"\n";
        await("the smali file holds the translation", () -> {
            try {
                return read(a).contains(want);
            } catch (Exception e) {
                // A read that fails while the file is being written counts as not yet done, so
                // await keeps trying.
                return false;
            }
        });
    }

    private static File dictFile(String name) {
        // Dictionaries live in the dictionary folder under AppSettings.outputDirectory.
        return new File(AppSettings.outputDirectory, "dictionary/" + name);
    }

    private static void awaitFile(File f) throws InterruptedException {
        // Requires a non-empty file, so a file only just created does not end the wait.
        await(f + " is written", () -> f.isFile() && f.length() > 0);
    }

    /** Job 69: edited strings are exported to a new dictionary. */
    @Test
    public void exportsTranslationsToDictionary() throws Exception {
        File prj = project("    <string name=\"app_name\">My App</string>\n    <string name=\"hello\">Hello world</string>\n");
        TranslateActivity ta = openFromPathMenu(prj, R.id.translate);
        editHint(ta, "hello", "Hallo \"Welt\"");
        Shadows.shadowOf(ta).clickMenuItem(R.id.save_to_dict);
        AlertDialog name = dialog();
        // The name dialog's only EditText, found by type; the name words becomes words.amd.
        find(name.getWindow().getDecorView(), EditText.class).setText("words");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File f = dictFile("words.amd");
        awaitFile(f);
        // Worked example of the format: a brace block holding the original and then the
        // translation, each quoted on its own indented line, with inner quotes escaped by a
        // backslash.
        assertEquals("{\n  \"Hello world\"\n  \"Hallo \\\"Welt\\\"\"\n}\n", read(f));
    }

    /** Job 69: a second export under a name the file name cleans ("de:words" is de_words.amd) keeps the first one's pairs. */
    @Test
    public void secondExportUnderCleanedNameKeepsEarlierPairs() throws Exception {
        main = AppStart.launchAccepted(null);
        // Calls saveDictionary directly, without the UI, twice under the same name.
        ru.solranor.apktoom.util.translate.Dictionary.saveDictionary(main, "de:words", Arrays.asList(new SearchResult("hello", "Hello", "Hallo")));
        ru.solranor.apktoom.util.translate.Dictionary.saveDictionary(main, "de:words", Arrays.asList(new SearchResult("bye", "Bye", "Tschuess")));
        // The second block is appended after the first, not written over it, and "de:words" is
        // stored as de_words.amd.
        assertEquals("{\n  \"Hello\"\n  \"Hallo\"\n}\n{\n  \"Bye\"\n  \"Tschuess\"\n}\n", read(dictFile("de_words.amd")));
    }

    /** Job 69: two values folders are compared and their pairs saved as a dictionary. */
    @Test
    public void comparesTwoLanguagesIntoDictionary() throws Exception {
        File prj = project("    <string name=\"app_name\">My App</string>\n    <string name=\"hello\">Hello world</string>\n");
        land(new File(prj, "res/values-de/strings.xml"), "<resources>\n    <string name=\"hello\">Hallo Welt</string>\n</resources>\n");
        TranslateActivity ta = openFromPathMenu(prj, R.id.translate);
        Shadows.shadowOf(ta).clickMenuItem(R.id.create_dict);
        AlertDialog create = dialog();
        // The create dialog preselects values as the source and values-de as the other language.
        assertEquals("values", ((Spinner) create.findViewById(R.id.createdictSpinner1)).getSelectedItem());
        assertEquals("values-de", ((Spinner) create.findViewById(R.id.createdictSpinner2)).getSelectedItem());
        create.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A background task runs between the two dialogs; nextDialog waits past its progress
        // dialog, and confirming the second dialog unchanged saves under the name New Dictionary.
        nextDialog(create).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        File f = dictFile("New Dictionary.amd");
        awaitFile(f);
        // app_name, absent from values-de, gives no pair in the file.
        assertEquals("{\n  \"Hello world\"\n  \"Hallo Welt\"\n}\n", read(f));
    }

    /** Job 69: a dictionary file is added from the file tab (its menu), then applied to the strings. */
    @Test
    public void appliesDictionaryAddedFromFileTab() throws Exception {
        File prj = project("    <string name=\"app_name\">My App</string>\n    <string name=\"hello\">Hello world</string>\n");
        TranslateActivity ta = openFromPathMenu(prj, R.id.translate);
        // The source file is .mtd in Download; adding it stores a copy as words.amd in the
        // dictionary folder.
        File words = land(new File(Environment.getExternalStorageDirectory(), "Download/words.mtd"), "{\n  \"hello WORLD\"\n  \"Hallo Welt\"\n}\n");
        // Tapping the file in the tab opens its file menu, from which add_dict is picked.
        tapFile(words);
        clickPopup(R.id.add_dict);
        assertTrue(dictFile("words.amd").isFile());
        Shadows.shadowOf(ta).clickMenuItem(R.id.auto_trans);
        AlertDialog d = dialog();
        Spinner services = d.findViewById(R.id.translateautoSpinner0);
        // The added dictionary appears in the service spinner at position 4, after the online
        // services, with a # before its file name.
        assertEquals("#words.amd", services.getAdapter().getItem(4));
        services.setSelection(4);
        settle();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dictionary key "hello WORLD" fills "Hello world", so matching here ignores case.
        await("the dictionary fills the translation", () -> "Hallo Welt".equals(entry(ta, "hello").getHint()));
        assertEquals(null, entry(ta, "app_name").getHint());
    }

    /** Saving escapes quotes, apostrophes, ampersands and newlines; format arguments and a quoted value stay as written. */
    @Test
    public void saveEscapesQuotesAndKeepsFormatArguments() throws Exception {
        File prj = project("    <string name=\"hello\">Hello</string>\n    <string name=\"spaced\">Space</string>\n");
        TranslateActivity ta = openFromPathMenu(prj, R.id.translate);
        editHint(ta, "hello", "Tom's \"%1$s\" & %2$d%%\nnext");
        editHint(ta, "spaced", "\"  Leer's  \"");
        String out = saveTo(ta, prj, "values-de");
        // Worked example: ' becomes \', " becomes \", & becomes &amp; and the newline becomes \n,
        // while %1$s, %2$d and %% stay as typed.
        assertTrue(out, out.contains("<string name=\"hello\">Tom\\'s \\\"%1$s\\\" &amp; %2$d%%\\nnext</string>"));
        // A value wrapped whole in quotes keeps its outer quotes and inner spaces; only the
        // apostrophe inside is escaped.
        assertTrue(out, out.contains("<string name=\"spaced\">\"  Leer\\'s  \"</string>"));
    }

    /** The edit dialog's checkbox writes translatable="false"; the marks read from the file are shown and kept. */
    @Test
    public void formattedAndTranslatableMarksSurviveSave() throws Exception {
        File prj = project("    <string name=\"hello\">Hello</string>\n    <string name=\"url\" translatable=\"false\">http://x</string>\n    <string name=\"pct\" formatted=\"false\">100% sure</string>\n");
        TranslateActivity ta = openFromPathMenu(prj, R.id.translate);
        row(ta, rowOf(ta, "url")).performClick();
        AlertDialog url = dialog();
        // For url, marked translatable="false", TextView4 is visible and the checkbox checked; pct
        // below shows the opposite for a formatted="false" string.
        assertEquals(View.VISIBLE, url.findViewById(R.id.translatedialogTextView4).getVisibility());
        assertTrue(((CheckBox) url.findViewById(R.id.translatedialogCheckBox1)).isChecked());
        // Each dialog is dismissed before the next row is clicked, so dialog() picks up the new
        // one.
        url.dismiss();
        row(ta, rowOf(ta, "pct")).performClick();
        AlertDialog pct = dialog();
        assertEquals(View.GONE, pct.findViewById(R.id.translatedialogTextView4).getVisibility());
        assertFalse(((CheckBox) pct.findViewById(R.id.translatedialogCheckBox1)).isChecked());
        pct.dismiss();
        row(ta, rowOf(ta, "hello")).performClick();
        AlertDialog edit = dialog();
        ((CheckBox) edit.findViewById(R.id.translatedialogCheckBox1)).setChecked(true);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        Shadows.shadowOf(ta).clickMenuItem(R.id.save);
        // Confirming the save dialog unchanged writes back to res/values in this test, which is
        // the file read below.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        String out = read(new File(prj, "res/values/strings.xml"));
        // The checkbox set for hello adds translatable="false", while the marks read for url and
        // pct come out as they were read.
        assertTrue(out, out.contains("<string name=\"hello\" translatable=\"false\">Hello</string>"));
        assertTrue(out, out.contains("<string name=\"url\" translatable=\"false\">http://x</string>"));
        assertTrue(out, out.contains("<string name=\"pct\" formatted=\"false\">100% sure</string>"));
    }

    /** With sorting off, adding a string keeps an earlier edit of another string's translatable mark. */
    @Test
    public void addingStringUnsortedKeepsEarlierEdit() throws Exception {
        // Turns string sorting off before the screen opens, which is the case this test covers.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("mtr_sort_strings", false).commit();
        File prj = project("    <string name=\"hello\">Hello</string>\n");
        TranslateActivity ta = openFromPathMenu(prj, R.id.translate);
        row(ta, rowOf(ta, "hello")).performClick();
        AlertDialog edit = dialog();
        ((CheckBox) edit.findViewById(R.id.translatedialogCheckBox1)).setChecked(true);
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // A string is added only after the earlier edit, so the test checks that adding does not
        // lose the hello mark.
        Shadows.shadowOf(ta).clickMenuItem(R.id.add);
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.translatedialogEditText1)).setText("bye");
        ((EditText) add.findViewById(R.id.translatedialogEditText2)).setText("Bye");
        add.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        Shadows.shadowOf(ta).clickMenuItem(R.id.save);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        String out = read(new File(prj, "res/values/strings.xml"));
        assertTrue(out, out.contains("<string name=\"hello\" translatable=\"false\">Hello</string>"));
        assertTrue(out, out.contains("<string name=\"bye\">Bye</string>"));
    }

    /** Auto-translating everything leaves an empty string untranslated and counts only what was translated. */
    @Test
    public void emptyStringIsLeftUntranslated() throws Exception {
        ServiceStandIn standIn = ServiceStandIn.start();
        try {
            useStandIn(standIn);
            File prj = project("    <string name=\"empty\"></string>\n    <string name=\"hello\">Hello world</string>\n");
            TranslateActivity ta = openFromPathMenu(prj, R.id.translate);
            Shadows.shadowOf(ta).clickMenuItem(R.id.auto_trans);
            autoTranslate(ta, 0, "de");
            // The success text for a count of 1: only hello is translated, the empty string is not
            // counted.
            String done = ta.getString(R.string.mtr_success_count, 1);
            await("the count of translated strings is reported", () -> done.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(ServiceStandIn.translate("Hello world", "de"), entry(ta, "hello").getHint());
            // The empty string gets no hint at all, not an empty one.
            assertEquals(null, entry(ta, "empty").getHint());
        } finally {
            standIn.stop();
            AppSettings.serviceBaseUrl = "";
        }
    }

    /** A service that cannot be reached is reported, per string (Yandex) and when its page cannot be fetched (Bing). */
    @Test
    public void failingServiceIsReported() throws Exception {
        ServiceStandIn standIn = ServiceStandIn.start();
        useStandIn(standIn);
        standIn.stop();
        File prj = project("    <string name=\"hello\">Hello world</string>\n");
        TranslateActivity ta = openFromPathMenu(prj, R.id.translate);
        String err = ta.getString(R.string.errorf, ta.getString(R.string.mtr_net_err));
        for (int service = 0; service < 2; service++) {
            // The toast record is cleared each round so showedToast sees only this service's
            // error.
            ShadowToast.reset();
            Shadows.shadowOf(ta).clickMenuItem(R.id.auto_trans);
            autoTranslate(ta, service, "de");
            await("service " + service + ": the error is reported", () -> ShadowToast.showedToast(err));
            // Also waits for the progress dialog to close, so the next round's dialog() does not
            // take it.
            await("the progress dialog closes", () -> !ShadowDialog.getLatestDialog().isShowing());
            assertEquals(null, entry(ta, "hello").getHint());
        }
        // Cleared here directly, as the server is already stopped and there is no finally.
        AppSettings.serviceBaseUrl = "";
    }

    /** Points the online services at the stand-in, through the app's setting. */
    private static void useStandIn(ServiceStandIn standIn) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("service_base_url", standIn.getBaseUrl()).commit();
        AppSettings.serviceBaseUrl = standIn.getBaseUrl();
    }
}
