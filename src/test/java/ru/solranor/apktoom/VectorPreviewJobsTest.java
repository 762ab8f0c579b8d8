/*
 * Drives the app's file tab under Robolectric to open the vector preview on small SVG files
 * written into shared storage, then checks the preview bitmap, the PNG and SVG exports, and the
 * error for an SVG with no size. Each test writes its file with svg, then calls openPreview, which
 * launches MainActivity, opens the vec folder, long-presses the file and picks the menu item. The
 * work finishes asynchronously, so results are awaited with waitFor on dialogs, files or toasts.
 * openPreview sets files and list, and position and row read them, so those helpers only work
 * after it.
 */
package ru.solranor.apktoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.solranor.apktoom.ApkJobsTest.find;
import static ru.solranor.apktoom.ImageJobsTest.text;
import static ru.solranor.apktoom.ImageJobsTest.waitFor;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import ru.solranor.apktoom.fragment.apps.FileCollector;
import ru.solranor.apktoom.fragment.apps.ListItem;
import ru.solranor.apktoom.fragment.apps.FilesView;
import ru.solranor.apktoom.fragment.apps.TabPagerAdapter;
import ru.solranor.apktoom.view.AnimatedGifView;

/**
 * The vector preview (file menu -> Preview vector) and its PNG export at a chosen size.
 */
@RunWith(RobolectricTestRunner.class)
public class VectorPreviewJobsTest {

    /**
     * The same folder is registered as the primary volume and is the parent of vec/, so the test
     * files show up in the file tab.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    private FileCollector files;
    private ListView list;

    /** The device's shared storage, as its volume list names it. */
    @Before
    public void mountStorage() {
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        // Registers the folder as a mounted, primary, emulated volume with the shadow
        // StorageManager, so the app's volume list includes it.
        Shadows.shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", storage, "Internal",
                android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
    }

    /** Job 73: preview an SVG (drawn at 2000 px on its longer side), then Save -> PNG at 40 px. */
    @Test
    public void previewSvgAndExportPng() throws Exception {
        // A 10×20 SVG is drawn with its longer side, the height, at 2000 px. That is a factor of
        // 100, so the bitmap is 1000×2000.
        File vec = svg("logo.svg", "width=\"10\" height=\"20\" viewBox=\"0 0 10 20\"");
        openPreview("logo.svg");
        waitFor(() -> text(ShadowDialog.getLatestDialog()).contains("Preview logo.svg (10×20)"));
        AlertDialog preview = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageView image = find(preview.getWindow().getDecorView(), AnimatedGifView.class);
        assertEquals(1000, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(2000, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        // The negative button opens the save menu, which choose then taps.
        preview.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        choose("PNG");
        Dialog size = ShadowDialog.getLatestDialog();
        ((EditText) size.findViewById(R.id.mdialogEditText1)).setText("40");
        // With 40 on the longer side, 10×20 scales by 2 to 20×40. The label shows this size, and
        // the written PNG must match it.
        assertEquals("Original size: 20×40", ((TextView) size.findViewById(R.id.mdialogTextView1)).getText().toString());
        // The toast count is taken before the click so that waitFor only passes on a new toast,
        // not on an older one.
        int t = ShadowToast.shownToastCount();
        ((AlertDialog) size).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The export goes next to the source, with the extension replaced.
        File png = new File(vec.getParentFile(), "logo.png");
        waitFor(() -> png.isFile() && ShadowToast.shownToastCount() > t);
        assertEquals("Saved to " + png.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        BufferedImage out = ImageIO.read(png);
        assertEquals(20, out.getWidth());
        assertEquals(40, out.getHeight());
        assertTrue("the preview stays open", preview.isShowing());
    }

    /** Save -> SVG of an SVG that opens with an XML declaration writes an SVG that parses, the declaration first. */
    @Test
    public void previewSavesSvgThatParses() throws Exception {
        File vec = svg("decl.svg", "width=\"10\" height=\"20\"");
        // Puts an XML declaration before the svg element. A declaration that is not at the very
        // start of a document fails to parse, so the saved copy must keep it first.
        Files.write(vec.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + new String(Files.readAllBytes(vec.toPath()),
                StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        openPreview("decl.svg");
        waitFor(() -> text(ShadowDialog.getLatestDialog()).contains("Preview decl.svg"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle();
        choose("SVG");
        // decl.svg already exists, so the export is expected under a numbered name instead of
        // overwriting it.
        File saved = new File(vec.getParentFile(), "decl (1).svg");
        assertTrue(saved.isFile());
        // The JDK DOM parser throws if the file is not well-formed XML, so this checks both that
        // it parses and that its root is svg.
        assertEquals("svg", javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(saved).getDocumentElement().getTagName());
    }

    /** An SVG without any size cannot be scaled: the preview reports the error instead of showing. */
    @Test
    public void sizelessSvgReportsError() throws Exception {
        // An empty size leaves the svg element with no width, height or viewBox.
        svg("blank.svg", "");
        openPreview("blank.svg");
        // String.valueOf turns a null into "null", so the wait simply keeps polling until a toast
        // appears.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error: "));
        // The latest dialog here is the progress dialog, because no preview dialog was created.
        assertFalse("the progress dialog is closed and no preview opens", ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- driving the app

    private File svg(String name, String size) throws Exception {
        // Every test file lives under vec/, the folder that openPreview opens first.
        File f = new File(storage, "vec/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" " + size + ">"
                + "<rect x=\"0\" y=\"0\" width=\"10\" height=\"20\" fill=\"blue\"/></svg>").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** Opens the vec folder in the file tab, long-presses the file and picks Preview vector. */
    private void openPreview(String name) {
        MainActivity main = AppStart.launchAccepted(null);
        ViewPager pager = main.findViewById(R.id.files_pager);
        FilesView tab = ((TabPagerAdapter) pager.getAdapter()).getTab(0);
        files = tab.getFileList();
        list = tab.getView().findViewById(R.id.files);
        int pos = position("vec");
        // Clicking the folder row opens it, and idling lets the list reload before the file is
        // looked up.
        list.performItemClick(row(pos), pos, files.getItemId(pos));
        AppStart.idle();
        pos = position(name);
        // The long-press listener is called directly to open the file's popup menu.
        list.getOnItemLongClickListener().onItemLongClick(list, row(pos), pos, files.getItemId(pos));
        AppStart.idle();
        choose(main.getString(R.string.menu_prev_vector));
    }

    private int position(String name) {
        for (int i = 0; i < files.getCount(); i++) {
            String path = ((ListItem) files.getItem(i)).getPath();
            // Matching on "/" + name keeps "logo.svg" from matching a longer name that ends the
            // same way. Entries with a null path are skipped.
            if (path != null && path.endsWith("/" + name)) return i;
        }
        throw new AssertionError(name + " is not listed");
    }

    private View row(int pos) {
        // Child views are indexed from the first visible position. When the row is not laid out,
        // the adapter builds a view for it.
        View v = list.getChildAt(pos - list.getFirstVisiblePosition());
        return v != null ? v : files.getView(pos, null, list);
    }

    /** Taps the item with this title in the popup menu that is showing. */
    private static void choose(String title) {
        // Takes the most recent popup shown in the application, which must be the menu opened by
        // the previous step.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("a popup menu is showing", popup);
        ListView menu = find(popup.getContentView(), ListView.class);
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // The menu title is a CharSequence, so it is compared with contentEquals rather than
            // equals.
            if (title.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                menu.performItemClick(null, i, items.getItemId(i));
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError(title + " not shown");
    }
}
