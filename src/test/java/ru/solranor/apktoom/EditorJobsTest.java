package ru.solranor.apktoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.SearchView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.solranor.apktoom.fragment.PreferenceEditorFragment;
import ru.solranor.apktoom.fragment.apps.FileCollector;
import ru.solranor.apktoom.fragment.apps.FilesView;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoom.standin.ServiceStandIn;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.view.Editor;
import ru.solranor.apktoom.view.EditorPager;
import ru.solranor.apktoom.view.TreeView;

@RunWith(RobolectricTestRunner.class)
public class EditorJobsTest {

    private MainActivity main;
    private ActivityController<MainActivity> mainController;

    @After
    public void closePages() {
        // the pages and the view mode live in a static adapter, which the next test's activity would inherit
        EditorPagerAdapter.INSTANCE.clearAll();
        EditorPagerAdapter.INSTANCE.setEditable(true);
    }

    private static File land(String path, String text) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the main looper and lets its clock go on by ms (posted delays). */
    private static void pass(long ms) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** As AppStart.launchAccepted, keeping the main screen's controller (for going to and from settings). */
    private void launch() {
        AppStart.keepServicesLocal();
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        pass(400);
        mainController = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(splash.get()).getNextStartedActivity()).setup();
        main = mainController.get();
        AppStart.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Lets posted work run (a changed setting recreates the main screen) and takes the screen shown. */
    private void settle() {
        pass(300);
        main = mainController.get();
    }

    /** Taps the file in the first file tab, as a user does, and waits for the page to load. */
    private Editor tap(File file) throws Exception {
        if (main == null) launch();
        FileCollector files = main.getFileListFragment().getPagerAdapter().getTab(0).getFileList();
        files.openDir(file.getParentFile());
        AppStart.idle();
        ListView list = main.getFileListFragment().getPagerAdapter().getTab(0).getView().findViewById(R.id.files);
        int pos = -1;
        for (int i = 0; i < files.getCount(); i++) {
            Object item = files.getItem(i);
            if (describes(item, file)) pos = i;
        }
        assertTrue("the file is listed", pos >= 0);
        list.performItemClick(rowView(list, pos), pos, pos);
        waitFor(() -> current() != null && current().getText().length() > 0);
        return current();
    }

    // the list item of the file (it keeps the file in a private field)
    private static boolean describes(Object item, File file) {
        try {
            Field f = item.getClass().getDeclaredField("file");
            f.setAccessible(true);
            return file.equals(f.get(item));
        } catch (Exception e) {
            return false;
        }
    }

    private Editor current() {
        EditorPager pager = main.findViewById(R.id.editorPager);
        int cur = pager.getCurrentItem();
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof Editor && EditorPagerAdapter.INSTANCE.getItemPosition(pager.getChildAt(i)) == cur)
                return (Editor) pager.getChildAt(i);
        }
        return null;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Runs the looper (and the clock) until the condition holds, at most a few seconds. */
    private static boolean waitFor(Condition c) throws Exception {
        return waitFor(c, 100);
    }

    private static boolean waitFor(Condition c, int rounds) throws Exception {
        for (int i = 0; i < rounds; i++) {
            if (c.holds()) return true;
            pass(50);
            Thread.sleep(20);
        }
        return c.holds();
    }

    /** The options menu, made and prepared as the tool bar has it made. */
    private Menu menu() {
        Menu menu = new MenuBuilder(main);
        main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
        return menu;
    }

    /** Taps an item of the options menu. */
    private MenuItem menu(int id) {
        MenuItem item = menu().findItem(id);
        assertNotNull("menu item", item);
        assertTrue("menu item shown", item.isVisible());
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        AppStart.idle();
        return item;
    }

    /** The colour the highlighter gave the char at offset, 0 for none. */
    private static int colourAt(Editor e, int offset) {
        Spanned doc = (Spanned) e.f().getDocument();
        TextPaint tp = new TextPaint();
        tp.setColor(0);
        for (CharacterStyle s : doc.getSpans(offset, offset + 1, CharacterStyle.class)) {
            if (doc.getSpanStart(s) <= offset && doc.getSpanEnd(s) > offset) s.updateDrawState(tp);
        }
        return tp.getColor();
    }

    private static void type(Editor e, String text) {
        for (char ch : text.toCharArray()) {
            KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(new char[]{ch});
            for (KeyEvent k : events) {
                if (k.getAction() == KeyEvent.ACTION_DOWN) e.onKeyDown(k.getKeyCode(), k);
            }
        }
    }

    /** Job 54: text, XML and smali files open in tabs of their own, each highlighted. */
    @Test
    public void opensFilesInTabsWithHighlighting() throws Exception {
        File txt = land("work/open/notes.txt", "hello world");
        File xml = land("work/open/res/layout.xml", "<a b=\"c\">text</a>");
        File smali = land("work/open/smali/Foo.smali", ".class public LFoo;\n.method public run()V\n    return-void\n.end method");
        Editor t = tap(txt);
        assertEquals("hello world", t.getText().toString());
        Editor x = tap(xml);
        Editor s = tap(smali);
        assertEquals(3, EditorPagerAdapter.INSTANCE.getCount());
        assertEquals("Foo.smali", EditorPagerAdapter.INSTANCE.getPageTitle(2).toString());
        assertTrue("the XML is highlighted", waitFor(() -> colourAt(x, 1) != 0));
        assertNotEquals("tag and attribute differ", colourAt(x, 1), colourAt(x, 3));
        assertNotEquals("attribute and value differ", colourAt(x, 3), colourAt(x, 5));
        assertTrue("the smali is highlighted", waitFor(() -> colourAt(s, 0) != 0));
        assertNotEquals("directive and type differ", colourAt(s, 0), colourAt(s, 14));
    }

    /** Job 55: an edit is saved through the menu. */
    @Test
    public void savesEdit() throws Exception {
        File f = land("work/save/a.txt", "abc");
        Editor e = tap(f);
        e.setCaretPosition(3);
        type(e, "de");
        assertEquals("abcde", e.getText().toString());
        assertTrue("the tab shows the unsaved mark", EditorPagerAdapter.INSTANCE.getPageTitle(0).toString().endsWith("*"));
        menu(R.id.save);
        assertEquals("abcde", read(f));
        assertFalse(EditorPagerAdapter.INSTANCE.getPageTitle(0).toString().endsWith("*"));
    }

    private static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue("a dialog is shown", d instanceof AlertDialog && d.isShowing());
        return (AlertDialog) d;
    }

    private static void choose(AlertDialog d, int position) {
        ListView list = d.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppStart.idle();
    }

    /** Job 55: a long press on save offers Save As, which writes a copy under the name given. */
    @Test
    public void savesAsCopy() throws Exception {
        File f = land("work/saveas/a.txt", "abc");
        Editor e = tap(f);
        e.setCaretPosition(0);
        type(e, "x");
        pass(200);
        main.findViewById(R.id.save).performLongClick();
        AlertDialog d = dialog();
        ((EditText) d.findViewById(R.id.saveasEditText1)).setText("b.txt");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals("xabc", read(new File(f.getParentFile(), "b.txt")));
        assertEquals("the original is left", "abc", read(f));
    }

    /** Job 55: an edit is saved on its own once the autosave delay (a second here) has passed. */
    @Test
    public void autosavesAfterDelay() throws Exception {
        AppSettings.setPrefString(RuntimeEnvironment.getApplication(), "auto_save", "1");
        File f = land("work/autosave/a.txt", "abc");
        Editor e = tap(f);
        e.setCaretPosition(3);
        type(e, "d");
        pass(500);
        assertEquals("not yet", "abc", read(f));
        // the check compares the wall clock with the time of the last edit
        Thread.sleep(1000);
        pass(600);
        assertEquals("abcd", read(f));
    }

    /** Job 55: reload takes a change made on disk; another encoding reads the file again. */
    @Test
    public void reloadsAndChangesEncoding() throws Exception {
        File f = land("work/reload/a.txt", "one");
        Editor e = tap(f);
        land("work/reload/a.txt", "two");
        menu(R.id.reload);
        assertTrue(waitFor(() -> current().getText().toString().equals("two")));
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write("caf\u00e9".getBytes(StandardCharsets.ISO_8859_1));
        }
        menu(R.id.encoding);
        AlertDialog d = dialog();
        choose(d, Arrays.asList(main.getResources().getStringArray(R.array.charsets)).indexOf("ISO-8859-1"));
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(waitFor(() -> current().getText().toString().equals("caf\u00e9")));
    }

    /** Job 55: view mode makes the page read-only; word wrap and properties from the menu. */
    @Test
    public void readOnlyWordWrapAndProperties() throws Exception {
        File f = land("work/mode/a.txt", "abc");
        Editor e = tap(f);
        menu(R.id.edit_mode);
        e.setCaretPosition(3);
        type(e, "d");
        assertEquals("typing is refused in view mode", "abc", e.getText().toString());
        menu(R.id.edit_mode);
        type(e, "d");
        assertEquals("abcd", e.getText().toString());

        boolean wrap = AppSettings.wordWrap;
        menu(R.id.wordwrap);
        assertEquals(!wrap, AppSettings.wordWrap);
        assertEquals(!wrap, AppSettings.getPrefBoolean(main, "is_wordwrap", wrap));

        menu(R.id.properties);
        String message = ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains(f.getName()) && message.contains("3"));
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        pass(200);
    }

    private void field(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    /** Job 56: the search panel finds the next match and replaces one match or all of them. */
    @Test
    public void findsAndReplaces() throws Exception {
        File f = land("work/find/a.txt", "cat end cat");
        Editor e = tap(f);
        menu(R.id.find);
        pass(200);
        assertEquals(View.VISIBLE, main.findViewById(R.id.editorpagerLinearLayout1).getVisibility());
        field(R.id.editorpagerEditText1, "cat");
        click(R.id.editorpagerButton2);
        assertEquals("cat", e.getSelection().toString());
        assertEquals(3, e.getCaretPosition());
        click(R.id.editorpagerButton2);
        assertEquals("the next one", 11, e.getCaretPosition());
        click(R.id.editorpagerButton3);
        field(R.id.editorpagerEditText2, "dog");
        click(R.id.editorpagerButton3);
        assertEquals("cat end dog", e.getText().toString());
        click(R.id.editorpagerButton4);
        assertEquals("dog end dog", e.getText().toString());
        // without the regular expression option the replacement is plain text, "$" and all
        field(R.id.editorpagerEditText1, "end");
        field(R.id.editorpagerEditText2, "Outer$Inner");
        click(R.id.editorpagerButton4);
        assertEquals("dog Outer$Inner dog", e.getText().toString());
    }

    /** Job 56: with the regular expression option of the search menu on, patterns match. */
    @Test
    public void replacesByRegularExpression() throws Exception {
        File f = land("work/regex/a.txt", "v1 v22 v333");
        Editor e = tap(f);
        menu(R.id.find);
        // the search panel's menu (R.menu.search) hands its items to the editor's handler
        Menu search = new MenuBuilder(main);
        main.getMenuInflater().inflate(R.menu.search, search);
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, search.findItem(R.id.search_regexp));
        assertTrue(AppSettings.getPrefBoolean(main, "search_editor_regexp", false));
        field(R.id.editorpagerEditText1, "v(\\d)\\d+");
        click(R.id.editorpagerButton2);
        assertEquals("v22", e.getSelection().toString());
        click(R.id.editorpagerButton3);
        field(R.id.editorpagerEditText2, "r$1");
        click(R.id.editorpagerButton4);
        assertEquals("groups are kept in the replacement", "v1 r2 r3", e.getText().toString());
    }

    /** Job 57: go to line puts the caret on the line typed; a line past the end goes to the last. */
    @Test
    public void goesToLine() throws Exception {
        File f = land("work/line/a.txt", "one\ntwo\nthree\nfour");
        Editor e = tap(f);
        MenuItem item = menu().findItem(R.id.go_to_line);
        item.expandActionView();
        SearchView sv = (SearchView) item.getActionView();
        assertEquals("1 - 4", sv.getQueryHint().toString());
        sv.setQuery("3", true);
        assertEquals(2, e.getLineNumber());
        assertEquals(8, e.getCaretPosition());
        sv.setQuery("99", true);
        assertEquals("the editor clamps to the last line", 3, e.getLineNumber());
    }

    /** Job 58: undo takes an edit back, redo makes it again; the menu items follow. */
    @Test
    public void undoesAndRedoes() throws Exception {
        File f = land("work/undo/a.txt", "abc");
        Editor e = tap(f);
        assertFalse(menu().findItem(R.id.undo).isEnabled());
        e.setCaretPosition(3);
        type(e, "xy");
        assertTrue(menu().findItem(R.id.undo).isEnabled());
        menu(R.id.undo);
        assertEquals("abc", e.getText().toString());
        assertTrue(menu().findItem(R.id.redo).isEnabled());
        menu(R.id.redo);
        assertEquals("abcxy", e.getText().toString());
    }

    /** Job 59: a symbol of the quick panel and a colour from the picker go in at the caret. */
    @Test
    public void insertsSymbolAndColour() throws Exception {
        File f = land("work/quick/a.txt", "ab");
        Editor e = tap(f);
        e.setCaretPosition(1);
        LinearLayout panel = main.findViewById(R.id.quickPanel);
        assertTrue(panel.getChildCount() > 0);
        View brace = null;
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (((TextView) panel.getChildAt(i)).getText().toString().equals("{")) brace = panel.getChildAt(i);
        }
        brace.performClick();
        assertEquals("a{b", e.getText().toString());

        menu(R.id.color);
        Dialog picker = ShadowDialog.getLatestDialog();
        EditText hex = find(EditText.class, picker.getWindow().getDecorView());
        hex.setText("#ff0000");
        ((android.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        choose(dialog(), 0);
        assertEquals("a{#ffff0000b", e.getText().toString());
        // the second form is the int literal smali takes
        menu(R.id.color);
        picker = ShadowDialog.getLatestDialog();
        find(EditText.class, picker.getWindow().getDecorView()).setText("#ff0000");
        ((android.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        choose(dialog(), 1);
        assertEquals("a{#ffff0000-0x10000b", e.getText().toString());
    }

    /** The first view of the type in the tree, depth first. */
    private static <T extends View> T find(Class<T> type, View v) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T t = find(type, g.getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The root views of the windows shown (activities, dialogs, popups), oldest first. */
    @SuppressWarnings("unchecked")
    private static List<View> windowRoots() throws Exception {
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        Field f = global.getClass().getDeclaredField("mViews");
        f.setAccessible(true);
        return (List<View>) f.get(global);
    }

    /** Taps the item of the popup menu shown last (the popup's list, in its own window). */
    private static void popupItem(int title) throws Exception {
        AppStart.idle();
        String text = RuntimeEnvironment.getApplication().getString(title);
        List<View> roots = windowRoots();
        for (int r = roots.size() - 1; r >= 0; r--) {
            ListView list = find(ListView.class, roots.get(r));
            if (list == null) continue;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof MenuItem && text.contentEquals(((MenuItem) item).getTitle())) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                    AppStart.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + text);
    }

    private static final String FOO = ".class public LFoo;\n.super Ljava/lang/Object;\n\n"
            + ".field private count:I\n\n"
            + ".method public run()V\n    .registers 2\n    const-string v0, \"hi\"\n    invoke-virtual {p0}, LFoo;->stop()V\n    return-void\n.end method\n\n"
            + ".method public stop()V\n    .registers 1\n    return-void\n.end method";
    private static final String BAR = ".class public LBar;\n.super LFoo;\n\n"
            + ".method public stop()V\n    .registers 1\n    return-void\n.end method\n\n"
            + ".method public go()V\n    .registers 1\n    invoke-virtual {p0}, LFoo;->stop()V\n    return-void\n.end method";

    private File project(String name) throws Exception {
        land("work/" + name + "/apktool.yml", "version: 2.9.3\n");
        land("work/" + name + "/smali/Bar.smali", BAR);
        return land("work/" + name + "/smali/Foo.smali", FOO);
    }

    /** Job 60: the smali of a class shows as Java and back. */
    @Test
    public void showsSmaliAsJava() throws Exception {
        Editor e = tap(project("java"));
        assertTrue(waitFor(() -> colourAt(e, 0) != 0));
        menu(R.id.translate);
        // the decompiler takes a while to start
        boolean shown = waitFor(() -> current().getText().toString().contains("public class Foo"), 400);
        assertTrue("the Java view: " + current().getText(), shown);
        String java = current().getText().toString();
        assertTrue(java, java.contains("void run()") && java.contains("stop();"));
        type(current(), "z");
        assertEquals("the Java view is read-only", java, current().getText().toString());
        menu(R.id.translate);
        assertEquals(FOO, current().getText().toString());
    }

    private AlertDialog memberList() {
        menu(R.id.methods);
        return dialog();
    }

    private static View row(AlertDialog d, String name) {
        ListView list = find(ListView.class, d.getWindow().getDecorView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (((TextView) v.findViewById(R.id.name)).getText().toString().equals(name)) return v;
        }
        throw new AssertionError("no row " + name);
    }

    /** Job 60: the member list names the members and strings; a tap goes to the member's line. */
    @Test
    public void listsMembers() throws Exception {
        Editor e = tap(project("members"));
        AlertDialog d = memberList();
        row(d, "count");
        row(d, "run");
        row(d, "stop").performClick();
        AppStart.idle();
        assertEquals("the line of .method public stop()V", 12, e.getLineNumber());
        assertFalse(d.isShowing());
        d = memberList();
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        row(d, "\"hi\"");
    }

    private String resultTitle() throws Exception {
        assertTrue("search results", waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && String.valueOf(titleOf(d)).startsWith(main.getString(R.string.search_result));
        }));
        return titleOf(ShadowDialog.getLatestDialog());
    }

    private static String titleOf(Dialog d) {
        TextView t = d.findViewById(androidx.appcompat.R.id.alertTitle);
        return t == null ? null : t.getText().toString();
    }

    /** Job 60: from the member list, find the calls of a method and its overrides in the project. */
    @Test
    public void findsCallsAndOverrides() throws Exception {
        tap(project("calls"));
        row(memberList(), "stop").performLongClick();
        popupItem(R.string.search_call);
        assertEquals("Foo and Bar call it", main.getString(R.string.search_result) + " (2)", resultTitle());
        ShadowDialog.getLatestDialog().dismiss();
        row(memberList(), "stop").performLongClick();
        popupItem(R.string.search_over);
        assertEquals("Bar overrides it", main.getString(R.string.search_result) + " (1)", resultTitle());
    }

    /** Job 61: go to definition opens the class named on the caret's line at the member. */
    @Test
    public void goesToDefinition() throws Exception {
        File foo = project("definition");
        Editor bar = tap(new File(foo.getParentFile(), "Bar.smali"));
        // the file tab shows the project, whose smali folders hold the classes
        main.getFileListFragment().getPagerAdapter().getTab(0).getFileList().openDir(foo.getParentFile().getParentFile());
        bar.setCaretPosition(bar.getText().toString().indexOf("LFoo;->stop"));
        menu(R.id.definition);
        assertTrue(waitFor(() -> EditorPagerAdapter.INSTANCE.getCount() == 2 && current() != bar && current().hasSelection()));
        assertEquals("Foo.smali", EditorPagerAdapter.INSTANCE.getPageTitle(1).toString());
        assertEquals(".method public stop()V", current().getSelection().toString());
    }

    /** Job 62: the selected text is translated online (the stand-in server) and pasted back. */
    @Test
    public void translatesSelection() throws Exception {
        ServiceStandIn server = ServiceStandIn.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            AppSettings.setPrefString(app, "service_base_url", server.getBaseUrl());
            AppSettings.setPrefString(app, "editor_translate_ytarget_code", "de");
            File f = land("work/translate/a.txt", "Hello world");
            Editor e = tap(f);
            e.setCaretPosition(0);
            for (int i = 0; i < 5; i++) {
                e.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0, KeyEvent.META_SHIFT_ON));
            }
            assertEquals("Hello", e.getSelection().toString());
            menu(R.id.translate_text);
            AlertDialog d = dialog();
            TextView out = d.findViewById(R.id.editortranslateTextView1);
            // the spinners ask once each as they settle, and their answers may come in any order:
            // let them settle, then pick the target language again, as a user does
            waitFor(() -> out.getTag() == null);
            waitFor(() -> false, 10);
            Spinner target = d.findViewById(R.id.editortranslateSpinner3);
            target.getOnItemSelectedListener().onItemSelected(target, null, target.getSelectedItemPosition(), 0);
            String expected = ServiceStandIn.translate("Hello", "de");
            waitFor(() -> out.getTag() == null && out.getText().toString().equals(expected));
            assertEquals(expected, out.getText().toString());
            d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
            popupItem(R.string.paste);
            assertEquals("Jgnnq world", e.getText().toString());
        } finally {
            server.stop();
        }
    }

    /** Job 63: an editor setting changed on the settings screen takes effect in the open editor. */
    @Test
    public void appliesEditorPreference() throws Exception {
        File f = land("work/prefs/a.txt", "x #ff0000 y");
        Editor e = tap(f);
        assertTrue("colour literals are shown in their colour", waitFor(() -> literalAt(e, 3)));
        main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu().findItem(R.id.settings));
        SettingActivity headers = Robolectric.buildActivity(SettingActivity.class, Shadows.shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = headers.getListView();
        list.performItemClick(null, 1, 1);
        headers.getFragmentManager().executePendingTransactions();
        AppStart.idle();
        PreferenceFragment fragment = (PreferenceFragment) headers.getFragmentManager().getFragments().get(0);
        assertTrue(fragment instanceof PreferenceEditorFragment);
        ListView prefs = fragment.getView().findViewById(android.R.id.list);
        int pos = -1;
        for (int i = 0; i < prefs.getAdapter().getCount(); i++) {
            Object item = prefs.getAdapter().getItem(i);
            if (item instanceof Preference && "editor_hlcolors".equals(((Preference) item).getKey())) pos = i;
        }
        prefs.performItemClick(null, pos, pos);
        assertFalse(AppSettings.getPrefBoolean(main, "editor_hlcolors", true));
        // back on the main screen
        mainController.pause().resume();
        settle();
        assertTrue("the literal is plain now", waitFor(() -> !literalAt(current(), 3)));
    }

    private static boolean literalAt(Editor e, int offset) {
        return ((Spanned) e.f().getDocument()).getSpans(offset, offset + 1, BackgroundColorSpan.class).length > 0;
    }

    /**
     * Job 64: with the errors tab on, opening the project lists the real faults of a damaged smali file: a literal
     * out of range, and a method and a field that the project's class lacks, which go once the class has them.
     */
    @Test
    public void errorsTabShowsFault() throws Exception {
        AppSettings.setPrefBoolean(RuntimeEnvironment.getApplication(), "show_errors", true);
        land("work/errors/apktool.yml", "version: 2.9.3\n");
        land("work/errors/smali/Good.smali", FOO.replace("LFoo;", "LGood;"));
        File bad = land("work/errors/smali/Bad.smali", ".class public LBad;\n.super Ljava/lang/Object;\n\n"
                + ".method public run()V\n    .registers 2\n    const/4 v0, 0x10\n"
                + "    invoke-virtual {p0}, Lorg/bars/Base;->missing()V\n    iget v0, p0, Lorg/bars/Base;->nofield:I\n"
                + "    return-void\n.end method");
        String base = ".class public Lorg/bars/Base;\n.super Ljava/lang/Object;\n";
        land("work/errors/smali/org/bars/Base.smali", base);
        launch();
        assertEquals("files, files, apps, errors", 4, main.getFileListFragment().getPagerAdapter().getCount());
        FilesView tab = main.getFileListFragment().getPagerAdapter().getTab(0);
        tab.getFileList().openDir(bad.getParentFile().getParentFile());
        AppStart.idle();
        tab.getView().findViewById(R.id.expand).performClick();
        popupItem(R.string.menu_main_project);
        assertTrue("the title bar offers the errors", waitFor(() -> main.findViewById(R.id.errors).getVisibility() == View.VISIBLE, 400));
        main.findViewById(R.id.errors).performClick();
        AppStart.idle();
        TreeView<?> errors = find(TreeView.class, main.getWindow().getDecorView());
        assertEquals("only the damaged file", 1, errors.getAdapter().getCount());
        assertEquals("Bad.smali", titleOfRow(errors, 0));
        errors.performItemClick(null, 0, 0);
        assertEquals("Literal 0x10 does not fit in 4 bits (-8..7)", titleOfRow(errors, 1));
        assertEquals("Method missing()V not found in Lorg/bars/Base;", titleOfRow(errors, 2));
        assertEquals("Field nofield:I not found in Lorg/bars/Base;", titleOfRow(errors, 3));
        assertEquals(4, errors.getAdapter().getCount());
        // the fault opens its file at the line
        errors.performItemClick(null, 1, 1);
        assertTrue(waitFor(() -> current() != null && current().getText().toString().startsWith(".class public LBad;")));
        // once Base has the members, closing and opening the project again leaves the literal alone
        land("work/errors/smali/org/bars/Base.smali", base + ".field public nofield:I\n\n"
                + ".method public missing()V\n    .registers 1\n    return-void\n.end method");
        tab.getView().findViewById(R.id.expand).performClick();
        popupItem(R.string.close_project);
        assertTrue(waitFor(() -> errors.getAdapter().getCount() == 0, 400));
        tab.getView().findViewById(R.id.expand).performClick();
        popupItem(R.string.menu_main_project);
        assertTrue(waitFor(() -> errors.getAdapter().getCount() == 1, 400));
        errors.performItemClick(null, 0, 0);
        assertEquals(2, errors.getAdapter().getCount());
        assertEquals("Literal 0x10 does not fit in 4 bits (-8..7)", titleOfRow(errors, 1));
    }

    /** The row of the list on screen (laid out), else a new one. */
    private static View rowView(ListView list, int i) {
        View v = list.getChildAt(i - list.getFirstVisiblePosition());
        return v != null ? v : list.getAdapter().getView(i, null, list);
    }

    private static String titleOfRow(ListView list, int i) {
        ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
        return ((TextView) ((ViewGroup) row.getChildAt(2)).getChildAt(0)).getText().toString();
    }

    /** Job 65: a colour scheme file imported from its file menu colours the editor. */
    @Test
    public void importsColourScheme() throws Exception {
        File scheme = land("work/scheme/mine.json", "{\"declaration\": \"#123456\", \"junk\": \"#000000\", \"dark\": {\"declaration\": \"#123456\"}}");
        Editor e = tap(land("work/scheme/Foo.smali", FOO));
        assertTrue(waitFor(() -> colourAt(e, 0) != 0));
        assertNotEquals(0xff123456, colourAt(e, 0));
        FileCollector files = main.getFileListFragment().getPagerAdapter().getTab(0).getFileList();
        ListView list = main.getFileListFragment().getPagerAdapter().getTab(0).getView().findViewById(R.id.files);
        for (int i = 0; i < files.getCount(); i++) {
            if (describes(files.getItem(i), scheme)) list.getOnItemLongClickListener().onItemLongClick(list, rowView(list, i), i, i);
        }
        popupItem(R.string.import_scheme);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("mine", AppSettings.getPrefString(main, "editor_theme", null));
        assertTrue("the theme file", new File(main.getFilesDir(), "theme/mine.json").isFile());
        assertTrue("the open smali takes the scheme's colour", waitFor(() -> colourAt(current(), 0) == 0xff123456));
    }

    /** The editor opens text (also by the editor's own extensions) but never a compiled XML; a file opens once. */
    @Test
    public void opensOnlyReadableFilesOnce() throws Exception {
        File page = land("work/kinds/page.html", "<p>hi</p>");
        File binary = new File(page.getParentFile(), "AndroidManifest.xml");
        try (FileOutputStream out = new FileOutputStream(binary)) {
            out.write(new byte[]{0x03, 0x00, 0x08, 0x00, 0x10, 0, 0, 0});
        }
        tap(binary);
        assertEquals("a compiled XML is not opened in the editor", 0, EditorPagerAdapter.INSTANCE.getCount());
        Editor e = tap(page);
        assertEquals("<p>hi</p>", e.getText().toString());
        tap(page);
        assertEquals("one tab a file", 1, EditorPagerAdapter.INSTANCE.getCount());
    }

    /** Closing a page with unsaved edits asks first; yes saves the file. */
    @Test
    public void closingUnsavedPageAsksToSave() throws Exception {
        File f = land("work/close/a.txt", "abc");
        Editor e = tap(f);
        e.setCaretPosition(3);
        type(e, "!");
        // the page list drops down from the title
        main.getSupportActionBar().getCustomView().findViewById(R.id.name).performClick();
        pass(200);
        ListView pages = popupList("a.txt*");
        pages.getAdapter().getView(0, null, pages).findViewById(R.id.historyitemTextView2).performClick();
        AlertDialog d = dialog();
        assertEquals(main.getString(R.string.save_file_msg), ((TextView) d.findViewById(android.R.id.message)).getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pass(200);
        assertEquals("abc!", read(f));
        assertEquals(0, EditorPagerAdapter.INSTANCE.getCount());
    }

    /** The list of the popup window shown last whose first row reads first. */
    private static ListView popupList(String first) throws Exception {
        List<View> roots = windowRoots();
        for (int r = roots.size() - 1; r >= 0; r--) {
            ListView list = find(ListView.class, roots.get(r));
            if (list != null && list.getAdapter() != null && list.getAdapter().getCount() > 0 && first.equals(String.valueOf(list.getAdapter().getItem(0)))) return list;
        }
        return null;
    }

    /** The dialog on screen with this message. */
    private static AlertDialog dialogWith(String message) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView m = d.findViewById(android.R.id.message);
            if (d.isShowing() && d instanceof AlertDialog && m != null && message.contentEquals(m.getText())) return (AlertDialog) d;
        }
        return null;
    }

    /** A file changed on disk under unsaved edits is reloaded only after asking, when the user comes back. */
    @Test
    public void changedOnDiskAsksBeforeReload() throws Exception {
        File f = land("work/changed/a.txt", "abc");
        Editor e = tap(f);
        e.setCaretPosition(3);
        type(e, "d");
        land("work/changed/a.txt", "new");
        mainController.pause().resume();
        String message = main.getString(R.string.file_is_changed, "a.txt");
        assertTrue("asks before reloading", waitFor(() -> dialogWith(message) != null));
        AlertDialog d = dialogWith(message);
        assertEquals("the edits stay until the user agrees", "abcd", e.getText().toString());
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(waitFor(() -> current().getText().toString().equals("new")));
        assertFalse("the reloaded text has no undo history", current().canUndo());
    }

    /** A search without a match says so and changes nothing; replacing is refused in view mode. */
    @Test
    public void searchWithoutMatchAndReplaceInViewMode() throws Exception {
        File f = land("work/nomatch/a.txt", "cat");
        Editor e = tap(f);
        menu(R.id.find);
        field(R.id.editorpagerEditText1, "dog");
        click(R.id.editorpagerButton2);
        assertEquals(main.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(e.hasSelection());
        menu(R.id.edit_mode);
        field(R.id.editorpagerEditText1, "cat");
        click(R.id.editorpagerButton3);
        field(R.id.editorpagerEditText2, "dog");
        click(R.id.editorpagerButton4);
        assertEquals("cat", e.getText().toString());
    }
}
