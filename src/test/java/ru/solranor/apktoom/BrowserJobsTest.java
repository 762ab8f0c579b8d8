/*
 * Drives the first file tab of the main screen the way a user would, then checks the result both
 * on screen and on disk. Before each case, a small tree (docs with two files, a.txt, an empty
 * zdir) is written under external storage and registered as the primary mounted volume. start()
 * then launches the app with the licence accepted and caches the tab, its FileCollector and its
 * ListView in fields. Every helper that taps, long-presses or clicks ends by idling the main
 * looper, so the next assertion sees the UI after the handler has run. Background work such as
 * copying, zipping or searching is awaited by polling with waitFor.
 */
package ru.solranor.apktoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static ru.solranor.apktoom.ApkJobsTest.find;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.ShadowDialog;
import ru.solranor.apktoom.fragment.apps.FileCollector;
import ru.solranor.apktoom.fragment.apps.ListItem;
import ru.solranor.apktoom.fragment.apps.FilesView;

/** Jobs 17-30: the file browser of MainActivity's first file tab, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class BrowserJobsTest {

    /**
     * External storage root where the fixture tree lives; every expected path is built from it.
     */
    private File home;
    /**
     * Set by start(), so a case may add files before launching and still see them in the first
     * listing.
     */
    private MainActivity main;
    private FilesView tab;
    private FileCollector ls;
    private ListView list;

    /**
     * Runs before each case, before any launch, so the tree and the storage volume exist when the
     * browser first reads the directory.
     */
    @Before
    public void landFiles() throws Exception {
        home = Environment.getExternalStorageDirectory();
        write(new File(home, "docs/note.txt"), "hello world\nsecond line\n");
        write(new File(home, "docs/readme.md"), "read me");
        write(new File(home, "a.txt"), "alpha");
        new File(home, "zdir").mkdirs();
        // the device's primary storage volume, where the browser may write
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        Shadows.shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", home, "Internal",
                android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
    }

    /**
     * Launches with the launcher's intent and accepts the licence. The tab's view must exist at
     * this point, because the ListView is looked up through it.
     */
    private void start() {
        main = AppStart.launchAccepted(null);
        tab = main.getFileListFragment().getPagerAdapter().getTab(0);
        ls = tab.getFileList();
        list = tab.getView().findViewById(R.id.files);
    }

    // ---- helpers: what a user touches ----

    private static void write(File f, String text) throws Exception {
        // Creates missing parent folders, so nested paths such as docs/deep/other.txt need no
        // separate mkdirs call.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static String read(File f) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
    }

    private String shownPath() {
        return ((TextView) tab.getView().findViewById(R.id.path)).getText().toString();
    }

    /**
     * Reads names from the collector's items, not from the rendered rows, so rows scrolled off
     * screen are still counted.
     */
    private List<String> shownNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < ls.getCount(); i++) {
            ListItem item = (ListItem) ls.getItem(i);
            String p = item.getPath();
            // An item with no path is shown as ".." when its type is -1, and as "[project]"
            // otherwise. The project helper case looks for that second label.
            names.add(p != null ? new File(p).getName() : item.getType() == -1 ? ".." : "[project]");
        }
        return names;
    }

    /**
     * Fails with the full listing in the message when the name is missing, so a failure shows what
     * was actually listed.
     */
    private int position(String name) {
        int pos = shownNames().indexOf(name);
        assertTrue(name + " is listed in " + shownNames(), pos >= 0);
        return pos;
    }

    /** The row on screen for a list position (scrolled to if needed). */
    private View row(int pos) {
        // Runs pending UI work first, so the visible range reflects the latest listing.
        AppStart.idle();
        // A ListView creates child views only for visible positions. Selecting the position and
        // forcing a 480x800 measure and layout brings the row into the child range.
        if (pos < list.getFirstVisiblePosition() || pos > list.getLastVisiblePosition()) {
            list.setSelection(pos);
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, 800);
        }
        // Child indexes are relative to the first visible row. For example, position 7 with first
        // visible 5 is child 2.
        View v = list.getChildAt(pos - list.getFirstVisiblePosition());
        assertNotNull("row " + pos + " on screen", v);
        return v;
    }

    private void tap(String name) {
        int pos = position(name);
        // Uses performItemClick so the list's item click listener runs exactly as it does for a
        // real tap on that row.
        list.performItemClick(row(pos), pos, list.getItemIdAtPosition(pos));
        AppStart.idle();
    }

    private void longPress(String name) {
        int pos = position(name);
        // Calls the long-click listener directly with the row's view and id. A missing listener
        // would fail here with a null pointer.
        list.getOnItemLongClickListener().onItemLongClick(list, row(pos), pos, list.getItemIdAtPosition(pos));
        AppStart.idle();
    }

    /** Tapping a row's icon marks the file (selection mode). */
    private void select(String name) {
        // The icon has its own click handler, separate from the row, and that handler marks the
        // file instead of opening it.
        row(position(name)).findViewById(R.id.icon).performClick();
        AppStart.idle();
    }

    private void button(int id) {
        // Looks the button up in the tab's view each time, so the current instance is always the
        // one clicked.
        tab.getView().findViewById(id).performClick();
        AppStart.idle();
    }

    /**
     * The expand button opens the directory popup menu, and the item is then chosen from that
     * menu.
     */
    private void dirMenu(int itemId) throws Exception {
        button(R.id.expand);
        clickMenu(itemId);
    }

    /**
     * A long press on a row opens the popup menu for that file.
     */
    private void fileMenu(String name, int itemId) throws Exception {
        longPress(name);
        clickMenu(itemId);
    }

    /** Clicks an item of the popup menu that is showing. */
    private static void clickMenu(int itemId) throws Exception {
        // The popup is found through the window list, because it lives in its own window outside
        // the activity's view tree.
        ListView popup = popupList();
        assertNotNull("a popup menu is showing", popup);
        ListAdapter a = popup.getAdapter();
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++) {
            MenuItem item = (MenuItem) a.getItem(i);
            if (item.getItemId() == itemId) {
                // The view argument is null. The popup's item click handler picks the item from
                // the position and id alone.
                popup.performItemClick(null, i, a.getItemId(i));
                AppStart.idle();
                return;
            }
            seen.add(String.valueOf(item.getTitle()));
        }
        // Lists the titles that were shown, so a hidden item can be told apart from a misspelt id.
        fail("menu item not shown; shown: " + seen);
    }

    /**
     * Reports presence only and clicks nothing, so the menu stays open afterwards.
     */
    private static boolean menuShows(int itemId) throws Exception {
        ListAdapter a = popupList().getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            if (((MenuItem) a.getItem(i)).getItemId() == itemId) return true;
        }
        return false;
    }

    /** The back key closes the popup menu. */
    private static void closeMenu() throws Exception {
        // The back key is sent to the popup window's root view, the window that handles it.
        View root = popupList().getRootView();
        root.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        root.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
        AppStart.idle();
        // Confirms the popup window is gone, so later popupList calls do not find this stale menu.
        assertEquals("the menu is closed", null, popupList());
    }

    @SuppressWarnings("unchecked")
    private static ListView popupList() throws Exception {
        // Reads the platform's private list of attached window root views by reflection, since no
        // public API lists every window.
        Class<?> g = Class.forName("android.view.WindowManagerGlobal");
        Object global = g.getMethod("getInstance").invoke(null);
        Field f = g.getDeclaredField("mViews");
        f.setAccessible(true);
        // Works on a copy, so windows added or removed while searching cannot disturb the loop.
        List<View> views = new ArrayList<>((List<View>) f.get(global));
        // Searches from the newest window backwards, so the menu opened last wins over older ones.
        for (int i = views.size() - 1; i >= 0; i--) {
            ListView lv = findMenuList(views.get(i));
            if (lv != null) return lv;
        }
        return null;
    }

    private static ListView findMenuList(View v) {
        if (v instanceof ListView) {
            Adapter a = ((ListView) v).getAdapter();
            // A list with header or footer views wraps its adapter, so the wrapped one is
            // unwrapped before the class check.
            if (a instanceof HeaderViewListAdapter) a = ((HeaderViewListAdapter) a).getWrappedAdapter();
            // A menu's list is recognised by its adapter's class name ending in ".MenuAdapter".
            // Other lists, such as the file list, are skipped.
            if (a != null && a.getClass().getName().endsWith(".MenuAdapter")) return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView lv = findMenuList(((ViewGroup) v).getChildAt(i));
                if (lv != null) return lv;
            }
        }
        return null;
    }

    /**
     * Returns the dialog Robolectric saw shown last, and asserts that it is an AlertDialog and
     * still showing.
     */
    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Catches a case where the expected dialog never appeared, or was already dismissed,
        // before its buttons are used.
        assertTrue("a dialog is showing", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        AppStart.idle();
    }

    /** Taps row i of a list shown inside a dialog. */
    private static void tapDialogRow(ListView lv, int i) {
        // Lays out pending work first, so the dialog's list has rows to click.
        AppStart.idle();
        View v = lv.getChildAt(i - lv.getFirstVisiblePosition());
        // A row that is not laid out yet is built from the adapter instead, so its click handler
        // can still be reached.
        if (v == null) v = lv.getAdapter().getView(i, null, lv);
        // Rows with their own click listener handle the click themselves. performClick returns
        // false when there is none, and the list's item click then runs instead.
        if (!v.performClick()) lv.performItemClick(v, i, lv.getItemIdAtPosition(i));
        AppStart.idle();
    }

    /**
     * Polls until the condition holds, failing after ten seconds of wall clock time.
     */
    private static void waitFor(String what, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Moves the main looper's clock on by 20 ms, so posted and delayed UI work runs
            // between checks.
            Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // A real sleep, so background threads doing file work get time to finish.
            Thread.sleep(20);
        }
        // A final idle handles whatever the finished work posted, such as a refresh of the list.
        AppStart.idle();
    }

    // ---- job 17: browse, sort, filter, bookmarks, recent ----

    @Test
    public void browseOpensFolderAndGoesUp() throws Exception {
        start();
        // The tab starts in the storage root.
        assertEquals(home.getAbsolutePath(), shownPath());
        assertTrue(shownNames().containsAll(Arrays.asList("docs", "a.txt", "zdir")));
        TextView details = row(position("a.txt")).findViewById(R.id.details);
        // The size is filled in after the row is drawn, so it is awaited. "alpha" is 5 bytes,
        // hence "5 B".
        waitFor("the row's size", () -> details.getText().toString().contains("5 B"));
        tap("docs");
        assertEquals(new File(home, "docs").getAbsolutePath(), shownPath());
        // Inside a subfolder the ".." row comes first, followed by the files in name order.
        assertEquals(Arrays.asList("..", "note.txt", "readme.md"), shownNames());
        tap("..");
        assertEquals(home.getAbsolutePath(), shownPath());
        tap("zdir");
        // This button goes one level up: from zdir back to home.
        button(R.id.filesImageButton5);
        assertEquals("the up button goes back", home.getAbsolutePath(), shownPath());
        tap("docs");
        // The directory menu item with this id is expected to land on home, the directory of the
        // primary volume registered in landFiles.
        dirMenu(1111);
        assertEquals("the storage volume's item opens it", home.getAbsolutePath(), shownPath());
    }

    @Test
    public void sortAndFilterFromDirectoryMenu() throws Exception {
        start();
        tap("docs");
        dirMenu(R.id.sort);
        AlertDialog sort = dialog();
        // Row 1 of the sort choices gives the descending name order checked next: readme.md before
        // note.txt, because 'r' comes after 'n'.
        tapDialogRow(sort.getListView(), 1);
        assertEquals("name Z to A", Arrays.asList("..", "readme.md", "note.txt"), shownNames());
        press(sort, DialogInterface.BUTTON_POSITIVE);
        dirMenu(R.id.filter);
        AlertDialog filter = dialog();
        ((EditText) filter.findViewById(R.id.namefilterEditText1)).setText("NOTE");
        // The filter text is upper case while the file name is lower case. The expected result
        // therefore needs name matching that ignores case.
        press(filter, DialogInterface.BUTTON_POSITIVE);
        // readme.md is dropped, but ".." stays even though it does not match the filter.
        assertEquals(Arrays.asList("..", "note.txt"), shownNames());
    }

    @Test
    public void bookmarkAndRecentListsOpenTheirEntries() throws Exception {
        start();
        tap("docs");
        // Bookmarks the folder that is open at the time, which is docs.
        dirMenu(R.id.bookmark_add);
        tap("..");
        // Opens the bookmark list in a dialog.
        button(R.id.filesImageButton1);
        AlertDialog marks = dialog();
        ListView lv = find(marks.getWindow().getDecorView(), ru.solranor.apktoom.util.FileListView.class);
        // Exactly one bookmark exists, because the fixture starts with none.
        assertEquals(1, lv.getAdapter().getCount());
        tapDialogRow(lv, 0);
        assertEquals("the bookmark opens its folder", new File(home, "docs").getAbsolutePath(), shownPath());

        // Goes home directly through the collector rather than by tapping, since the view may show
        // docs after the bookmark opened it.
        ls.openDir(home);
        AppStart.idle();
        // Tapping a text file records it in the recent list, which is read next.
        tap("a.txt");
        dirMenu(R.id.recent_files);
        AlertDialog recent = dialog();
        ListView rl = find(recent.getWindow().getDecorView(), ru.solranor.apktoom.util.RecentFilesList.class);
        assertEquals(1, rl.getAdapter().getCount());
        // Recent entries are absolute path strings.
        assertEquals(new File(home, "a.txt").getAbsolutePath(), rl.getAdapter().getItem(0));
    }

    // ---- job 18: create a file and a folder ----

    @Test
    public void createFileAndFolder() throws Exception {
        start();
        button(R.id.filesImageButton3);
        AlertDialog add = dialog();
        ((EditText) add.findViewById(R.id.renameoneEditText1)).setText("newdir");
        // In the create dialog the positive button makes a folder.
        press(add, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(home, "newdir").isDirectory());
        assertTrue(shownNames().contains("newdir"));
        button(R.id.filesImageButton3);
        add = dialog();
        ((EditText) add.findViewById(R.id.renameoneEditText1)).setText("new.txt");
        // The negative button of the same dialog makes a file instead.
        press(add, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new File(home, "new.txt").isFile());
        assertTrue(shownNames().contains("new.txt"));
    }

    /** Rule: an empty or taken name is refused, when creating and when renaming. */
    @Test
    public void emptyOrTakenNameIsRefused() throws Exception {
        start();
        button(R.id.filesImageButton3);
        AlertDialog add = dialog();
        EditText name = add.findViewById(R.id.renameoneEditText1);
        // With an empty name both create buttons start disabled.
        assertFalse(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // a.txt already exists, so creating a folder or a file with that name is refused.
        name.setText("a.txt");
        assertFalse(add.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertFalse(add.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        name.setText("b.txt");
        assertTrue(add.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        name.setText("");
        assertFalse(add.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
        // The neutral button dismisses the dialog without creating anything.
        press(add, DialogInterface.BUTTON_NEUTRAL);

        fileMenu("a.txt", R.id.rename);
        AlertDialog rename = dialog();
        EditText newName = rename.findViewById(R.id.renameoneEditText1);
        // zdir is a folder, yet a file may not take its name either.
        newName.setText("zdir");
        assertFalse(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        newName.setText("");
        assertFalse(rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    // ---- job 19: copy, cut and paste ----

    @Test
    public void copyThenCutAndPasteIntoFolder() throws Exception {
        start();
        // Copy only records the source. Nothing is written until Paste is used.
        fileMenu("a.txt", R.id.copy_file);
        tap("zdir");
        // Paste goes into the folder shown at the time, which is zdir, and asks for confirmation
        // first.
        button(R.id.filePaste);
        // The copy runs in the background, so the file is awaited before it is read.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        File copy = new File(home, "zdir/a.txt");
        waitFor("the copy", copy::isFile);
        assertEquals("alpha", read(copy));
        // The original stays at home after a copy.
        assertTrue("copying keeps the source", new File(home, "a.txt").isFile());

        tap("..");
        tap("docs");
        fileMenu("readme.md", R.id.cut_file);
        tap("..");
        tap("zdir");
        button(R.id.filePaste);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // A cut is complete only when the file exists at the target and is gone from its source.
        waitFor("the move", () -> new File(home, "zdir/readme.md").isFile() && !new File(home, "docs/readme.md").exists());
    }

    /** Cutting a folder into a sibling whose name begins with its own (docs -> docs2) moves it. */
    @Test
    public void moveFolderIntoSiblingWithSamePrefix() throws Exception {
        // The path ".../docs2" begins with the text ".../docs". A plain string prefix test of
        // whether the target lies inside the source would therefore match, and this case expects
        // the move to go ahead.
        new File(home, "docs2").mkdirs();
        start();
        fileMenu("docs", R.id.cut_file);
        tap("docs2");
        button(R.id.filePaste);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The whole folder, contents included, ends up under docs2.
        waitFor("the move", () -> new File(home, "docs2/docs/readme.md").isFile() && !new File(home, "docs").exists());
    }

    /** Rule: pasting onto an existing name keeps both under a unique name. */
    @Test
    public void pasteOnClashGivesUniqueName() throws Exception {
        // The target name already exists with different content before the app starts.
        write(new File(home, "zdir/a.txt"), "old");
        start();
        fileMenu("a.txt", R.id.copy_file);
        tap("zdir");
        button(R.id.filePaste);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog ifExists = dialog();
        // Row 1 of the clash choices keeps both files.
        tapDialogRow(ifExists.getListView(), 1);
        press(ifExists, DialogInterface.BUTTON_POSITIVE);
        // The new copy gets " (1)" before its extension: "a.txt" becomes "a (1).txt".
        File second = new File(home, "zdir/a (1).txt");
        waitFor("the renamed copy", second::isFile);
        assertEquals("alpha", read(second));
        assertEquals("old", read(new File(home, "zdir/a.txt")));
    }

    /** Rule: a cut file that is skipped on a clash stays where it was. */
    @Test
    public void cutSkippedOnClashKeepsSource() throws Exception {
        write(new File(home, "zdir/a.txt"), "old");
        start();
        fileMenu("a.txt", R.id.cut_file);
        tap("zdir");
        button(R.id.filePaste);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog ifExists = dialog();
        // Row 3 of the clash choices skips the clashing file.
        tapDialogRow(ifExists.getListView(), 3);
        press(ifExists, DialogInterface.BUTTON_POSITIVE);
        // Waits until the progress or clash dialog has closed, which marks the end of the paste.
        waitFor("the paste", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("alpha", read(new File(home, "a.txt")));
        assertEquals("old", read(new File(home, "zdir/a.txt")));
    }

    // ---- job 20: delete ----

    @Test
    public void deleteSelectedFiles() throws Exception {
        start();
        // Marks two entries, one file and one folder, through their icons.
        select("a.txt");
        select("docs");
        // The same button that opens the create dialog when nothing is marked here leads to the
        // delete confirmation.
        button(R.id.filesImageButton3);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the deletion", () -> !new File(home, "a.txt").exists() && !new File(home, "docs").exists());
        // The disk change and the list refresh are awaited separately, because the list updates
        // after the deletion finishes.
        waitFor("the list to drop them", () -> !shownNames().contains("a.txt") && !shownNames().contains("docs"));
    }

    // ---- job 21: rename one, batch rename with a template ----

    @Test
    public void renameOneFile() throws Exception {
        start();
        longPress("a.txt");
        // Neither APK-specific item is offered for a .txt file.
        assertFalse("no APK actions for a text file", menuShows(R.id.sign) || menuShows(R.id.decompile));
        clickMenu(R.id.rename);
        AlertDialog rename = dialog();
        // The field starts with the current name, and confirming that would change nothing.
        assertFalse("the current name cannot be confirmed", rename.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) rename.findViewById(R.id.renameoneEditText1)).setText("b.txt");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(home, "b.txt").isFile());
        assertFalse(new File(home, "a.txt").exists());
        assertTrue(shownNames().contains("b.txt"));
    }

    @Test
    public void batchRenameWithTemplate() throws Exception {
        start();
        tap("docs");
        select("note.txt");
        select("readme.md");
        // With two files marked, Rename opens the batch dialog with its template field, not the
        // single rename dialog.
        fileMenu("note.txt", R.id.rename);
        AlertDialog batch = dialog();
        ((EditText) batch.findViewById(R.id.renameEditText1)).setText("doc_{1}.{EXT}");
        // Confirming the template opens a preview dialog before anything is renamed.
        press(batch, DialogInterface.BUTTON_POSITIVE);
        // The preview is a new dialog, told apart from the batch dialog by identity.
        waitFor("the preview", () -> ShadowDialog.getLatestDialog() != batch && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog preview = dialog();
        press(preview, DialogInterface.BUTTON_POSITIVE);
        File docs = new File(home, "docs");
        // {1} counts from 1 in selection order, and {EXT} keeps each file's extension: note.txt
        // becomes doc_1.txt and readme.md becomes doc_2.md.
        waitFor("the renames", () -> new File(docs, "doc_1.txt").isFile() && new File(docs, "doc_2.md").isFile());
        assertEquals("hello world\nsecond line\n", read(new File(docs, "doc_1.txt")));
        assertFalse(new File(docs, "note.txt").exists());
    }

    // ---- job 22: compress to .zip ----

    @Test
    public void compressFolderToZip() throws Exception {
        start();
        fileMenu("docs", R.id.compress);
        AlertDialog zip = dialog();
        // The archive name is offered from the folder name plus ".zip".
        assertEquals("docs.zip", ((EditText) zip.findViewById(R.id.zipEditText1)).getText().toString());
        press(zip, DialogInterface.BUTTON_POSITIVE);
        File out = new File(home, "docs.zip");
        // Entries carry the folder's own name as a prefix, for example "docs/note.txt".
        waitFor("the archive", () -> zipNames(out).containsAll(Arrays.asList("docs/note.txt", "docs/readme.md")));
    }

    private static List<String> zipNames(File zip) {
        List<String> names = new ArrayList<>();
        // Lists entry names in the order they are stored.
        try (java.util.zip.ZipFile z = new java.util.zip.ZipFile(zip)) {
            java.util.Enumeration<? extends java.util.zip.ZipEntry> e = z.entries();
            while (e.hasMoreElements()) names.add(e.nextElement().getName());
        } catch (Exception ex) {
            // An archive that is missing or only partly written yields what was read so far.
            // waitFor then keeps polling instead of the case failing on an exception.
            return names;
        }
        return names;
    }

    private void landZip() throws Exception {
        // Writes pack.zip into the storage root with one top-level file and one file in a
        // subfolder.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(new File(home, "pack.zip")))) {
            out.putNextEntry(new java.util.zip.ZipEntry("one.txt"));
            out.write("first".getBytes("UTF-8"));
            out.closeEntry();
            // No separate entry is written for "sub/", so the folder exists only through the path
            // of its file.
            out.putNextEntry(new java.util.zip.ZipEntry("sub/two.txt"));
            out.write("second".getBytes("UTF-8"));
            out.closeEntry();
        }
    }

    // ---- job 23: extract here and to a folder ----

    @Test
    public void extractZipHereAndToFolder() throws Exception {
        landZip();
        start();
        fileMenu("pack.zip", R.id.exhere);
        // Extract here puts entries straight into the archive's own folder, creating sub as
        // needed.
        waitFor("extract here", () -> new File(home, "one.txt").isFile() && new File(home, "sub/two.txt").isFile());
        assertEquals("second", read(new File(home, "sub/two.txt")));
        fileMenu("pack.zip", R.id.extoname);
        // The second extract goes into a folder named after the archive without ".zip": pack/.
        waitFor("extract to pack/", () -> new File(home, "pack/one.txt").isFile() && new File(home, "pack/sub/two.txt").isFile());
    }

    // ---- job 24: archive viewer ----

    private ListView archiveList(AlertDialog d) {
        // Finds the viewer's list inside the dialog by its view class. The result is null until
        // the viewer has loaded.
        return find(d.getWindow().getDecorView(), ru.solranor.apktoom.util.ZipBrowserView.class);
    }

    private static int rowOf(ListView lv, String shown) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Builds each row fresh from the adapter, so rows that are not on screen are checked
            // too.
            View v = lv.getAdapter().getView(i, null, lv);
            if (shown.equals(((TextView) v.findViewById(R.id.name)).getText().toString())) return i;
        }
        fail(shown + " not listed");
        // Never reached, because fail throws. The return only satisfies the compiler.
        return -1;
    }

    private static void longTapDialogRow(ListView lv, int i) {
        AppStart.idle();
        View v = lv.getChildAt(i - lv.getFirstVisiblePosition());
        if (v == null) v = lv.getAdapter().getView(i, null, lv);
        // In the archive viewer a long click marks an entry for selection.
        v.performLongClick();
        AppStart.idle();
    }

    @Test
    public void archiveViewerExtractsAndDeletesSelectedEntries() throws Exception {
        landZip();
        start();
        fileMenu("pack.zip", R.id.open_zip);
        waitFor("the archive viewer", () -> archiveList(dialog()) != null);
        AlertDialog viewer = dialog();
        ListView entries = archiveList(viewer);
        // The root shows two rows, the folder sub and the file one.txt, even though the archive
        // has no directory entry.
        assertEquals("a folder, then a file", 2, entries.getAdapter().getCount());
        tapDialogRow(entries, rowOf(entries, "sub"));
        assertEquals(2, entries.getAdapter().getCount());
        rowOf(entries, "two.txt");
        // Inside a folder the parent row is shown as " .." with a leading space.
        tapDialogRow(entries, rowOf(entries, " .."));
        // Marking an entry enables the positive button.
        longTapDialogRow(entries, rowOf(entries, "one.txt"));
        assertTrue(viewer.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // The positive button opens a popup menu of extraction targets.
        press(viewer, DialogInterface.BUTTON_POSITIVE);
        // The menu item with this id extracts into pack/, as the awaited path shows.
        clickMenu(1101);
        waitFor("the entry extracted to pack/", () -> new File(home, "pack/one.txt").isFile());
        // Only the marked entry is extracted, so sub is not created.
        assertFalse("only the selected entry", new File(home, "pack/sub").exists());

        longTapDialogRow(entries, rowOf(entries, "sub"));
        // The neutral button removes the marked entries from the archive itself.
        press(viewer, DialogInterface.BUTTON_NEUTRAL);
        // After sub/two.txt is deleted, only one.txt is left, and the open viewer shows a single
        // row.
        waitFor("the entries deleted", () -> zipNames(new File(home, "pack.zip")).equals(Arrays.asList("one.txt")));
        assertEquals(1, entries.getAdapter().getCount());
    }

    /** Two folders with names of other lengths, selected together, keep their names when extracted. */
    @Test
    public void archiveViewerExtractsTwoFoldersWhole() throws Exception {
        // Folder names of different lengths, 2 and 4 characters, each holding a one-byte file.
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(new File(home, "two.zip")))) {
            for (String name : new String[] {"ab/x.txt", "long/y.txt"}) {
                out.putNextEntry(new java.util.zip.ZipEntry(name));
                out.write(1);
                out.closeEntry();
            }
        }
        start();
        fileMenu("two.zip", R.id.open_zip);
        waitFor("the archive viewer", () -> archiveList(dialog()) != null);
        AlertDialog viewer = dialog();
        ListView entries = archiveList(viewer);
        longTapDialogRow(entries, rowOf(entries, "ab"));
        longTapDialogRow(entries, rowOf(entries, "long"));
        press(viewer, DialogInterface.BUTTON_POSITIVE);
        clickMenu(1101);
        // Both folders are extracted under two/ with their own names intact.
        waitFor("both folders extracted to two/", () -> new File(home, "two/ab/x.txt").isFile() && new File(home, "two/long/y.txt").isFile());
    }

    // ---- job 25: properties with checksums ----

    @Test
    public void propertiesShowChecksums() throws Exception {
        start();
        fileMenu("a.txt", R.id.file_details);
        // The properties dialog is awaited until it shows the checksum field, because checksums
        // are computed before it appears.
        waitFor("the properties", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.checksumEditText1) != null;
        });
        AlertDialog props = dialog();
        // Gathers every text in the dialog, so the hash can be found wherever it is displayed.
        String text = allText(props.getWindow().getDecorView());
        // md5("alpha")
        assertTrue(text, text.contains("2c1743a391305fbf367df8e4f069f9f9"));
        EditText check = props.findViewById(R.id.checksumEditText1);
        // The entered hash is upper case, while the computed one is displayed in lower case.
        // Getting an MD5 verdict therefore needs a comparison that ignores case.
        check.setText("2C1743A391305FBF367DF8E4F069F9F9");
        TextView verdict = props.findViewById(R.id.checksumTextView1);
        assertTrue(verdict.getText().toString(), verdict.getText().toString().contains("MD5"));
    }

    private static String allText(View v) {
        // Walks the view tree depth first and appends each TextView's text, EditText included,
        // followed by a newline.
        StringBuilder sb = new StringBuilder();
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(allText(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    // ---- job 26: search by name and content, replace in files ----

    private AlertDialog searchDialog(String query) {
        // Opens the search dialog and fills in the query. It leaves the mode and the confirmation
        // to the caller.
        button(R.id.filesImageButton2);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.searchEditText1)).setText(query);
        return d;
    }

    private List<String> resultPaths() throws Exception {
        // Waits until a showing dialog holds the results list, which appears only after the search
        // has run.
        waitFor("the results", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && find(d.getWindow().getDecorView(), ru.solranor.apktoom.util.text.FileListView.class) != null;
        });
        ru.solranor.apktoom.util.text.FileListView lv = find(dialog().getWindow().getDecorView(), ru.solranor.apktoom.util.text.FileListView.class);
        List<String> paths = new ArrayList<>();
        for (ru.solranor.apktoom.util.text.SearchResult r : lv.getTextArray()) paths.add(r.getPath());
        // Sorted, because the order of results is not part of what is checked.
        java.util.Collections.sort(paths);
        return paths;
    }

    @Test
    public void searchByNameThenByContentThenReplace() throws Exception {
        // A nested file whose name and content match none of the queries. It also shows that
        // replacing leaves non-matching files untouched.
        write(new File(home, "docs/deep/other.txt"), "nothing here");
        start();
        AlertDialog byName = searchDialog("note");
        press(byName, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(new File(home, "docs/note.txt").getAbsolutePath()), resultPaths());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        AlertDialog byContent = searchDialog("second line");
        // The second radio button switches the search from names to file content.
        byContent.findViewById(R.id.searchRadioButton2).performClick();
        press(byContent, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(new File(home, "docs/note.txt").getAbsolutePath()), resultPaths());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        AlertDialog replace = searchDialog("line");
        // The content mode chosen in the previous search is still selected the next time the
        // dialog opens.
        assertTrue(((android.widget.RadioButton) replace.findViewById(R.id.searchRadioButton2)).isChecked());
        // This box turns on replacement, and the text to put in goes into the second field.
        replace.findViewById(R.id.searchCheckBox5).performClick();
        ((EditText) replace.findViewById(R.id.searchEditText2)).setText("row");
        press(replace, DialogInterface.BUTTON_POSITIVE);
        File note = new File(home, "docs/note.txt");
        waitFor("the replacement", () -> {
            try {
                // Only the first "line" follows "second", so the start of the file is enough to
                // show the replacement was done. A read that fails mid-write counts as not done
                // yet.
                return read(note).startsWith("hello world\nsecond row");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("nothing here", read(new File(home, "docs/deep/other.txt")));
    }

    @Test
    public void searchInResultsKeepsAFoundFolder() throws Exception {
        start();
        AlertDialog byName = searchDialog("docs");
        press(byName, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(new File(home, "docs").getAbsolutePath()), resultPaths());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        AlertDialog again = searchDialog("docs");
        // This box limits the new search to the previous results, and the found folder must
        // survive that.
        again.findViewById(R.id.searchCheckBox3).performClick();
        press(again, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(new File(home, "docs").getAbsolutePath()), resultPaths());
    }

    @Test
    public void contentSearchFindsTwoLineBlockAfterARepeatedFirstLine() throws Exception {
        // "ab" appears at offsets 0 and 4 without being followed by "\ncd". The full block
        // "ab\ncd" starts only at offset 6.
        write(new File(home, "docs/block.txt"), "ab\nzabab\ncd\n");
        start();
        AlertDialog byContent = searchDialog("ab\ncd");
        byContent.findViewById(R.id.searchRadioButton2).performClick();
        press(byContent, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(new File(home, "docs/block.txt").getAbsolutePath()), resultPaths());
        ru.solranor.apktoom.util.text.FileListView lv = find(dialog().getWindow().getDecorView(), ru.solranor.apktoom.util.text.FileListView.class);
        // The match is reported at offset 6. A search that stopped at the first "ab" line, or
        // skipped ahead after a failed attempt, would get this wrong.
        assertEquals(6, lv.getTextArray().get(0).getPosition());
    }

    // ---- job 27: save the list of selected files ----

    @Test
    public void saveSelectedFilesAsList() throws Exception {
        start();
        tap("docs");
        select("note.txt");
        select("readme.md");
        // With files marked, this item writes their paths to a list file in the current folder.
        fileMenu("readme.md", R.id.create_list);
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.createlistEditText1)).setText("list.txt");
        press(d, DialogInterface.BUTTON_POSITIVE);
        File list = new File(home, "docs/list.txt");
        assertTrue(list.isFile());
        // Absolute paths in selection order, joined by "\n" with no newline at the end.
        assertEquals(new File(home, "docs/note.txt").getAbsolutePath() + "\n" + new File(home, "docs/readme.md").getAbsolutePath(), read(list));
    }

    // ---- jobs 28 and 29: tapping a file opens it by type ----

    @Test
    public void tapOpensTextInEditorAndImageInPreview() throws Exception {
        write(new File(home, "pic.png"), "not really a png");
        start();
        tap("a.txt");
        // A text file opens in the app's own editor, not in another activity.
        assertTrue("the text file is open in the editor", ru.solranor.apktoom.fragment.editor.EditorPagerAdapter.INSTANCE.isOpen(new File(home, "a.txt")));
        tap("pic.png");
        // The preview is started for a result, with the file's absolute path in the "data" extra.
        android.content.Intent preview = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(new File(home, "pic.png").getAbsolutePath(), preview.getStringExtra("data"));
    }

    @Test
    public void tapAudioOpensPlayer() throws Exception {
        File song = new File(home, "song.mp3");
        write(song, "ID3");
        // the device's media framework decodes it: two seconds of sound
        org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                org.robolectric.shadows.util.DataSource.toDataSource(RuntimeEnvironment.getApplication(), android.net.Uri.fromFile(song)),
                new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(2000, 0));
        // The media info must be registered before the launch, so the player can prepare the file.
        start();
        tap("song.mp3");
        AlertDialog player = dialog();
        assertEquals("song.mp3", ((TextView) player.findViewById(R.id.playerTextView1)).getText().toString());
        android.widget.Button play = player.getButton(DialogInterface.BUTTON_POSITIVE);
        // The button reads "pause" as soon as the dialog opens, so playback starts without a tap.
        assertEquals(main.getString(R.string.pause), play.getText().toString());
        play.performClick();
        assertEquals(main.getString(R.string.play), play.getText().toString());
        press(player, DialogInterface.BUTTON_NEUTRAL);
        assertFalse(player.isShowing());
    }

    // ---- job 30: project helpers ----

    @Test
    public void projectFolderOffersProjectHelpers() throws Exception {
        // A folder holding apktool.yml is treated as a project, as the "[project]" row below
        // shows.
        write(new File(home, "proj/apktool.yml"), "version: 2.9.3\n");
        write(new File(home, "proj/res/values/strings.xml"), "<resources/>\n");
        start();
        button(R.id.expand);
        // At the storage root the project helper item is absent.
        assertFalse("no project helpers outside a project", menuShows(R.id.translate));
        closeMenu();
        tap("proj");
        // The project folder's listing contains an extra entry with no path.
        assertTrue("the project entry is listed", shownNames().contains("[project]"));
        tap("res");
        // Translation is offered from the res subfolder, but it receives the project root.
        dirMenu(R.id.translate);
        android.content.Intent translate = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(TranslateActivity.class.getName(), translate.getComponent().getClassName());
        // The extra holds proj, not the res folder that was open.
        assertEquals(new File(home, "proj").getAbsolutePath(), translate.getStringExtra("data"));
        tap("..");
        // This item records the folder shown, proj, as the current project in the settings.
        dirMenu(R.id.main_project);
        assertEquals(new File(home, "proj").getAbsolutePath(), ru.solranor.apktoom.util.AppSettings.projectPath);
    }

    /** Rule: the template's name with a separator, padded counter and extension; a clash gets a number. */
    @Test
    public void renameTemplateFillsPlaceholdersAndAvoidsClash() throws Exception {
        File dir = new File(home, "ren");
        write(new File(dir, "my file.txt"), "1");
        write(new File(dir, "other doc.md"), "2");
        // Occupies the name the second file would get, which forces the clash rule.
        write(new File(dir, "other_doc-02.md"), "taken");
        start();
        tap("ren");
        select("my file.txt");
        select("other doc.md");
        fileMenu("my file.txt", R.id.rename);
        AlertDialog batch = dialog();
        ((EditText) batch.findViewById(R.id.renameEditText1)).setText("{NAME_}-{01}.{EXT}");
        // Template "{NAME_}-{01}.{EXT}": a space becomes "_", and the counter is two digits
        // starting at 01. So "my file.txt" becomes "my_file-01.txt".
        press(batch, DialogInterface.BUTTON_POSITIVE);
        waitFor("the preview", () -> ShadowDialog.getLatestDialog() != batch && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // "other doc.md" would become "other_doc-02.md", which is taken, so " (1)" is inserted
        // before the extension.
        waitFor("the renames", () -> new File(dir, "my_file-01.txt").isFile() && new File(dir, "other_doc-02 (1).md").isFile());
        assertEquals("2", read(new File(dir, "other_doc-02 (1).md")));
        assertEquals("taken", read(new File(dir, "other_doc-02.md")));
    }

    /** Rule: a batch rename with only search and replace (no template) keeps each file's extension. */
    @Test
    public void renameSearchReplaceKeepsExtension() throws Exception {
        File dir = new File(home, "rep");
        write(new File(dir, "old_a.txt"), "1");
        write(new File(dir, "old_b.md"), "2");
        start();
        tap("rep");
        select("old_a.txt");
        select("old_b.md");
        fileMenu("old_a.txt", R.id.rename);
        AlertDialog batch = dialog();
        ((EditText) batch.findViewById(R.id.renameEditText1)).setText("");
        ((EditText) batch.findViewById(R.id.renameEditText2)).setText("old");
        ((EditText) batch.findViewById(R.id.renameEditText3)).setText("new");
        // With an empty template, only "old" is replaced by "new" within each name.
        press(batch, DialogInterface.BUTTON_POSITIVE);
        waitFor("the preview", () -> ShadowDialog.getLatestDialog() != batch && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        waitFor("the renames", () -> !new File(dir, "old_a.txt").exists() && !new File(dir, "old_b.md").exists());
        // Each file keeps its own extension: old_a.txt becomes new_a.txt and old_b.md becomes
        // new_b.md.
        assertEquals("1", read(new File(dir, "new_a.txt")));
        assertEquals("2", read(new File(dir, "new_b.md")));
    }
}
