/*
 * Robolectric tests that drive the app's image, font, audio, colour, public.xml and converter
 * features the way a user would, and then check the files and views that result. Each test first
 * writes its fixtures under the emulated shared storage. It then calls start(), which launches the
 * main activity and keeps the first tab's file list and list view in shared fields. After that,
 * tap, longPress and choose work rows and popup menus by name or id. The first activity that a
 * step starts is only recorded by Robolectric, so the test builds it from the recorded intent.
 * Background jobs are awaited by polling the main looper with waitFor until a result file appears,
 * the toast count grows or a dialog shows the expected text.
 */
package ru.solranor.apktoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static ru.solranor.apktoom.ApkJobsTest.find;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.text.style.ForegroundColorSpan;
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
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;
import ar.com.hjg.pngj.PngReader;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;
import ru.solranor.apktoom.fragment.apps.FileCollector;
import ru.solranor.apktoom.fragment.apps.ListItem;
import ru.solranor.apktoom.fragment.apps.FilesView;
import ru.solranor.apktoom.fragment.apps.TabPagerAdapter;
import ru.solranor.apktoom.util.ApkIconReader;

/**
 * Colours editor, font viewer, image gallery, image conversions, pngquant, audio player, public.xml
 * clean-up and the converter, each driven from the file tab's lists and menus or the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {

    /**
     * A 24x12 vector drawable whose single red path fills the whole viewport. A 48 size request
     * must turn it into a 48x24 PNG, because the longer side is scaled to 48 and the 2:1 shape is
     * kept.
     */
    private static final String VECTOR = "<vector xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
            + "    android:width=\"24dp\" android:height=\"12dp\"\n"
            + "    android:viewportWidth=\"24\" android:viewportHeight=\"12\">\n"
            + "  <path android:fillColor=\"#ff0000\" android:pathData=\"M0,0h24v12h-24z\"/>\n"
            + "</vector>\n";

    /**
     * Root under which every fixture is written. mountStorage registers this same directory as the
     * primary volume, so the file tab lists it.
     */
    private final File storage = Environment.getExternalStorageDirectory();
    /**
     * Set by start(). The helpers position, row, tap and longPress read these fields, so start()
     * must run before any of them.
     */
    private MainActivity main;
    private FilesView tab;
    private FileCollector files;
    private ListView list;

    /** The device's shared storage, as its volume list names it. */
    @Before
    public void mountStorage() {
        // Runs before each test, so every launch of the app finds the directory as a mounted,
        // primary, emulated volume named "Internal".
        StorageManager sm = RuntimeEnvironment.getApplication().getSystemService(StorageManager.class);
        Shadows.shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("primary", storage, "Internal",
                android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
    }

    // ---- jobs

    /** Job 70: dir menu -> colours; tap a colour, pick another, save through the menu. */
    @Test
    public void colorsEditorSavesPickedColour() throws Exception {
        // "back" refers to "accent", so the saved file also shows whether references are written
        // back as references rather than as resolved colours.
        File colors = project("proj", "res/values/colors.xml",
                "<resources>\n<color name=\"accent\">#ff0000</color>\n<color name=\"back\">@color/accent</color>\n</resources>");
        ColorsEditor editor = openColorsEditor();
        // Going by the asserted result, row 0 is "accent". rowOf returns the on-screen child or a
        // view built by the adapter.
        rowOf(editor.findViewById(R.id.translateListView1), 0).performClick();
        // The colour picker is cast to the platform AlertDialog, unlike the androidx dialogs used
        // elsewhere in these tests.
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(picker.getWindow().getDecorView()).setText("#336699");
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertTrue(Shadows.shadowOf(editor).clickMenuItem(R.id.save));
        String saved = read(colors);
        assertTrue(saved, saved.contains("<color name=\"accent\">#336699</color>"));
        // The referring colour stays a reference after "accent" changes.
        assertTrue(saved, saved.contains("<color name=\"back\">@color/accent</color>"));
    }

    /** Job 71: tapping a font file opens the viewer with the font on its samples. */
    @Test
    public void fontViewerShowsFont() throws Exception {
        File font = new File(dir("fonts"), "clock.ttf");
        // The font is copied from the test class path into storage/fonts, so the file tab lists it
        // like any user file.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("fonts/AndroidClock.ttf")) {
            Files.copy(in, font.toPath());
        }
        start();
        tap("fonts");
        tap("clock.ttf");
        // Robolectric only records the intent, so the viewer is built from it by hand in the next
        // lines.
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(FontViewer.class.getName(), next.getComponent().getClassName());
        FontViewer viewer = Robolectric.buildActivity(FontViewer.class, next).setup().get();
        assertEquals("clock.ttf", viewer.getTitle().toString());
        TextView sample = viewer.findViewById(R.id.fontviewTextView2);
        assertEquals(viewer.getString(R.string.app_name), sample.getText().toString());
        // A typeface that differs from the default one shows that the font file was actually
        // loaded onto the sample text.
        assertNotNull(sample.getTypeface());
        assertNotEquals(Typeface.DEFAULT, sample.getTypeface());
    }

    /** Job 72: tap an image, tick it in the gallery, go back: the file tab selects it. */
    @Test
    public void galleryReturnsSelection() throws Exception {
        File imgs = dir("imgs");
        // Two images, so the gallery has more than one page; b.png is the one tapped and the one
        // expected back in the selection.
        png(new File(imgs, "a.png"), 4, 3, 0xff00ff00);
        File b = png(new File(imgs, "b.png"), 2, 2, 0xff0000ff);
        start();
        tap("imgs");
        tap("b.png");
        ShadowActivity.IntentForResult next = Shadows.shadowOf(main).getNextStartedActivityForResult();
        // The gallery must be started for a result under this request code.
        assertEquals(1013, next.requestCode);
        // Paired with the resume call further down, this mimics main going to the background while
        // the gallery is in front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        PreviewActivity gallery = Robolectric.buildActivity(PreviewActivity.class, next.intent).setup().get();
        assertTrue(((TextView) gallery.findViewById(R.id.viewerTextView1)).getText().toString().startsWith("b.png ("));
        // The second label ends with the image's size, here 2x2 as written by png().
        assertTrue(((TextView) gallery.findViewById(R.id.viewerTextView2)).getText().toString().endsWith("(2x2)"));
        gallery.findViewById(R.id.viewerCheckBox1).performClick();
        gallery.onBackPressed();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(gallery).getResultCode());
        // Robolectric does not deliver results by itself, so the gallery's result intent is passed
        // to main by hand before it resumes.
        Shadows.shadowOf(main).receiveResult(next.intent, Activity.RESULT_OK, Shadows.shadowOf(gallery).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        // The selection holds absolute paths and is applied after the result arrives, so the test
        // polls for it.
        waitFor(() -> files.getSelection().contains(b.getAbsolutePath()));
        assertTrue("the file tab is in selection mode", files.isSelectionMode());
    }

    /** Job 72: a GIF that loops forever plays in the gallery and stops once its page is dropped. */
    @Test
    public void galleryStopsLoopingGifOfADroppedPage() throws Exception {
        File imgs = dir("imgs");
        // 1x1, loop count 0 (NETSCAPE2.0), one frame shown for 100 ms
        Files.write(new File(imgs, "a.gif").toPath(), new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0,
                0, 0, 0, -1, -1, -1, 0x21, -1, 11, 'N', 'E', 'T', 'S', 'C', 'A', 'P', 'E', '2', '.', '0', 3, 1, 0, 0, 0,
                0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b});
        // Three more pages let the pager move at least two pages away from the GIF.
        for (String name : new String[] {"b.png", "c.png", "d.png"}) png(new File(imgs, name), 2, 2, 0xff0000ff);
        start();
        tap("imgs");
        tap("a.gif");
        Intent next = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        PreviewActivity gallery = Robolectric.buildActivity(PreviewActivity.class, next).setup().get();
        ViewPager pager = find(gallery.getWindow().getDecorView(), ViewPager.class);
        // Each page's view carries the tag "CustomView-" plus its page index.
        ru.solranor.apktoom.view.AnimatedGifView gif = pager.findViewWithTag("CustomView-" + pager.getCurrentItem());
        assertTrue(gif.isPlaying());
        // From page 0 or 1 it jumps to 3, and from 2 or 3 it jumps to 0. Either way the GIF's page
        // is two or more pages away, which is beyond the ViewPager's default offscreen limit of
        // one, so that page is destroyed.
        pager.setCurrentItem(pager.getCurrentItem() < 2 ? 3 : 0, false);
        AppStart.idle();
        assertFalse("the dropped page's GIF stops", gif.isPlaying());
    }

    /** Job 73: a vector drawable XML to SVG, then to PNG at the size asked for. */
    @Test
    public void vectorXmlToSvgAndPng() throws Exception {
        File vec = dir("vec");
        write(new File(vec, "arrow.xml"), VECTOR);
        start();
        tap("vec");
        longPress("arrow.xml");
        // The toast count is taken before the job starts. waitForFile then needs a newer toast,
        // which shows the job has reported and not just created the file.
        int t = ShadowToast.shownToastCount();
        choose(R.id.to_svg);
        String svg = read(waitForFile(t, new File(vec, "arrow.svg")));
        assertTrue(svg, svg.contains("width=\"24\" height=\"12\""));
        assertTrue(svg, svg.contains("<path d=\"M0,0h24v12h-24z\" fill=\"#ff0000\"/>"));
        // One file was converted, so the report reads 1 of 1.
        assertEquals("Done: 1 of 1", ShadowToast.getTextOfLatestToast());
        longPress("arrow.xml");
        choose(R.id.to_png);
        Dialog size = ShadowDialog.getLatestDialog();
        ((EditText) size.findViewById(R.id.mdialogEditText1)).setText("48");
        t = ShadowToast.shownToastCount();
        ((AlertDialog) size).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BufferedImage png = ImageIO.read(waitForFile(t, new File(vec, "arrow.png")));
        assertEquals("the longer side is the size asked for", 48, png.getWidth());
        assertEquals(24, png.getHeight());
    }

    /** Job 73: an SVG to a vector drawable XML, then to PNG at its own size (size 0). */
    @Test
    public void svgToVectorXmlAndPng() throws Exception {
        File vec = dir("vec");
        // A 10x20 SVG whose only shape is a blue rectangle covering it.
        write(new File(vec, "logo.svg"), "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"20\" viewBox=\"0 0 10 20\">"
                + "<rect x=\"0\" y=\"0\" width=\"10\" height=\"20\" fill=\"blue\"/></svg>");
        start();
        tap("vec");
        longPress("logo.svg");
        int t = ShadowToast.shownToastCount();
        choose(R.id.to_xml);
        String xml = read(waitForFile(t, new File(vec, "logo.xml")));
        assertTrue(xml, xml.contains("android:width=\"10dp\""));
        // The rectangle comes back as a closed path, and blue as the opaque ARGB value #ff0000ff.
        assertTrue(xml, xml.contains("android:pathData=\"M0,0h10v20h-10Z\""));
        assertTrue(xml, xml.contains("android:fillColor=\"#ff0000ff\""));
        longPress("logo.svg");
        choose(R.id.to_png);
        Dialog size = ShadowDialog.getLatestDialog();
        ((EditText) size.findViewById(R.id.mdialogEditText1)).setText("0");
        t = ShadowToast.shownToastCount();
        ((AlertDialog) size).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        BufferedImage png = ImageIO.read(waitForFile(t, new File(vec, "logo.png")));
        assertEquals(10, png.getWidth());
        assertEquals(20, png.getHeight());
    }

    /** Job 73: a bitmap to a vector drawable, one path of pixel runs per colour. */
    @Test
    public void vectoriseBitmap() throws Exception {
        File imgs = dir("imgs");
        BufferedImage img = new BufferedImage(3, 1, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0xffff0000);
        img.setRGB(1, 0, 0xffff0000);
        // Pixels 0 and 1 are red and pixel 2 is blue, which gives two runs in one row.
        img.setRGB(2, 0, 0xff0000ff);
        ImageIO.write(img, "png", new File(imgs, "pic.png"));
        start();
        tap("imgs");
        longPress("pic.png");
        choose(R.id.to_vector);
        AlertDialog modes = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picks the first vectorising mode before confirming.
        modes.getListView().performItemClick(null, 0, 0);
        int t = ShadowToast.shownToastCount();
        modes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String xml = read(waitForFile(t, new File(imgs, "pic.xml")));
        assertTrue(xml, xml.contains("android:viewportWidth=\"3.0\""));
        // Each run is drawn as a horizontal stroke along y 0.5, the middle of the pixel row. Red
        // covers x 0 to 2 and blue covers x 2 to 3.
        assertTrue(xml, xml.contains("android:pathData=\"M0,0.5H2Z\"\n\t\tandroid:strokeColor=\"#ff0000\""));
        assertTrue(xml, xml.contains("android:pathData=\"M2,0.5H3Z\"\n\t\tandroid:strokeColor=\"#0000ff\""));
    }

    /** Job 73: invert colours writes name_inverse.png beside the image, alpha kept. */
    @Test
    public void invertColours() throws Exception {
        File imgs = dir("imgs");
        BufferedImage img = new BufferedImage(2, 1, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(0, 0, 0xff102030);
        // Worked example: each colour channel becomes 255 minus itself, so 0x10, 0x20 and 0x30
        // become 0xef, 0xdf and 0xcf, giving 0xffefdfcf. The half-transparent white becomes black
        // with alpha 0x80 kept.
        img.setRGB(1, 0, 0x80ffffff);
        ImageIO.write(img, "png", new File(imgs, "pic.png"));
        start();
        tap("imgs");
        longPress("pic.png");
        int t = ShadowToast.shownToastCount();
        choose(R.id.invert_color);
        BufferedImage out = ImageIO.read(waitForFile(t, new File(imgs, "pic_inverse.png")));
        assertEquals(0xffefdfcf, out.getRGB(0, 0));
        assertEquals(0x80000000, out.getRGB(1, 0));
        // The toast may come a little after the file, so the report is awaited on its own.
        waitFor(() -> "Done: 1 of 1".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Job 73: invert colours of a BMP five pixels wide; rows of the written BMP stay aligned. */
    @Test
    public void invertColoursOfOddWidthBmp() throws Exception {
        File imgs = dir("imgs");
        // Five RGB pixels take 15 bytes per row, and BMP rows are padded to a multiple of 4 bytes
        // (16 here). This tests that the padding is handled when the file is read and written.
        BufferedImage img = new BufferedImage(5, 2, BufferedImage.TYPE_INT_RGB);
        // x steps the blue channel by 0x10 and y steps the red channel by 0x10, so no two pixels
        // are equal.
        for (int x = 0; x < 5; x++) for (int y = 0; y < 2; y++) img.setRGB(x, y, 0x102030 + x * 0x10 + y * 0x100000);
        ImageIO.write(img, "bmp", new File(imgs, "pic.bmp"));
        start();
        tap("imgs");
        longPress("pic.bmp");
        int t = ShadowToast.shownToastCount();
        choose(R.id.invert_color);
        BufferedImage out = ImageIO.read(waitForFile(t, new File(imgs, "pic_inverse.bmp")));
        // Expected value: alpha 0xff and each channel 255 minus the source. For pixel (0,0),
        // 0x102030 becomes 0xffefdfcf.
        for (int x = 0; x < 5; x++) for (int y = 0; y < 2; y++) assertEquals(0xffffffff - (img.getRGB(x, y) & 0xffffff), out.getRGB(x, y));
    }

    /** Job 73: pngquant on two selected PNGs rewrites each as an indexed PNG near the source, alpha kept. */
    @Test
    public void pngquantWritesIndexedPngs() throws Exception {
        File imgs = dir("imgs");
        BufferedImage gradient = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        BufferedImage half = new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB);
        // Red runs over x*4 and green over y*4, with blue fixed. That makes 4096 distinct colours,
        // more than a palette can hold, so the colours must be quantised.
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) gradient.setRGB(x, y, 0xff000080 | x * 4 << 16 | y * 4 << 8);
        // The left four columns have alpha 0x80 and the rest are opaque, so the test checks that
        // partial alpha survives indexing.
        for (int x = 0; x < 8; x++) for (int y = 0; y < 8; y++) half.setRGB(x, y, (x < 4 ? 0x80000040 : 0xff000040) | x * 32 << 16 | y * 32 << 8);
        ImageIO.write(gradient, "png", new File(imgs, "gradient.png"));
        ImageIO.write(half, "png", new File(imgs, "half.png"));
        start();
        tap("imgs");
        // Clicking a row's icon selects that file, so the menu opened by the long press then acts
        // on both selected files.
        row(position("gradient.png")).findViewById(R.id.icon).performClick();
        row(position("half.png")).findViewById(R.id.icon).performClick();
        longPress("half.png");
        choose(R.id.pngquant);
        waitFor(() -> "Done: 2 of 2".equals(ShadowToast.getTextOfLatestToast()));
        // Each output replaces its source under the same name.
        assertIndexedNear(gradient, new File(imgs, "gradient.png"));
        assertIndexedNear(half, new File(imgs, "half.png"));
    }

    /** Job 29: tapping an audio file plays it in the player dialog; Pause and Play toggle. */
    @Test
    public void audioFilePlays() throws Exception {
        File wav = new File(dir("music"), "beep.wav");
        // The file holds only "RIFF". Playback is simulated: the registered media info gives this
        // data source a 1500 ms duration and no preparation delay.
        write(wav, "RIFF");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(wav)),
                new ShadowMediaPlayer.MediaInfo(1500, 0));
        start();
        tap("music");
        tap("beep.wav");
        AlertDialog player = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(player.isShowing());
        assertEquals("beep.wav", ((TextView) player.findViewById(R.id.playerTextView1)).getText().toString());
        TextView button = player.getButton(DialogInterface.BUTTON_POSITIVE);
        // While playing, the positive button offers Pause, and clicking it switches the label to
        // Play.
        assertEquals("playing", "Pause", button.getText().toString());
        button.performClick();
        assertEquals("Play", button.getText().toString());
        // The neutral button closes the player.
        player.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertFalse(player.isShowing());
    }

    /** Job 74: dir menu -> refresh resources -> check public.xml drops entries whose resource is gone. */
    @Test
    public void cleanPublicXml() throws Exception {
        // app_name has a string and icon has a PNG, but old_text and gone have nothing. The
        // id-type entry has no resource file and must still be kept.
        File pub = project("proj", "res/values/public.xml", "<resources>\n"
                + "<public type=\"string\" name=\"app_name\" id=\"0x7f030000\" />\n"
                + "<public type=\"string\" name=\"old_text\" id=\"0x7f030001\" />\n"
                + "<public type=\"drawable\" name=\"icon\" id=\"0x7f010000\" />\n"
                + "<public type=\"drawable\" name=\"gone\" id=\"0x7f010001\" />\n"
                + "<public type=\"id\" name=\"button\" id=\"0x7f020000\" />\n</resources>");
        // pub's grandparent is the res folder.
        File res = pub.getParentFile().getParentFile();
        write(new File(res, "values/strings.xml"), "<resources>\n<string name=\"app_name\">X</string>\n</resources>");
        png(new File(res, "drawable/icon.png"), 1, 1, 0xff000000);
        checkPublicXml();
        // The result dialog shows its report asynchronously, so the test polls its text.
        waitFor(() -> text(ShadowDialog.getLatestDialog()).contains("Removed @drawable/gone"));
        String kept = read(pub);
        assertTrue(kept, kept.contains("name=\"app_name\"") && kept.contains("name=\"icon\"") && kept.contains("name=\"button\""));
        assertFalse(kept, kept.contains("old_text") || kept.contains("gone"));
    }

    /** Job 74: a drawable found in several density folders does not keep a missing drawable in public.xml. */
    @Test
    public void cleanPublicXmlWithDensityFolders() throws Exception {
        File pub = project("proj", "res/values/public.xml", "<resources>\n"
                + "<public type=\"drawable\" name=\"icon\" id=\"0x7f010000\" />\n"
                + "<public type=\"drawable\" name=\"gone\" id=\"0x7f010001\" />\n</resources>");
        File res = pub.getParentFile().getParentFile();
        // The same drawable in two density folders must count as one present resource, and it must
        // not let "gone" through.
        png(new File(res, "drawable-hdpi/icon.png"), 1, 1, 0xff000000);
        png(new File(res, "drawable-xhdpi/icon.png"), 1, 1, 0xff000000);
        checkPublicXml();
        waitFor(() -> text(ShadowDialog.getLatestDialog()).contains("Removed @drawable/gone"));
        String kept = read(pub);
        assertTrue(kept, kept.contains("name=\"icon\"") && !kept.contains("gone"));
    }

    /** Job 75: main menu -> converter; every mode from input to output, and back where it goes both ways. */
    @Test
    public void converterModesBothWays() {
        Converter c = openConverter();
        // Columns of each row are: mode index, input, expected output, then a back value and the
        // input expected from it. A null back value means a plain round trip of the output. An
        // empty one means the output field is disabled. Otherwise the given value is typed into
        // the output and its own expected input is checked. Worked examples: 1.5 has IEEE 754 bits
        // 0x3fc00000, so mode 21 prints them in binary without leading zeros and mode 22 in octal.
        // ff000000 as a signed int is -0x1000000, and six digits ff0000 come back as opaque
        // #ffff0000, which is -65536.
        String[][] cases = {
            {"0", "Привет", "\\u041f\\u0440\\u0438\\u0432\\u0435\\u0442", null, null},
            {"1", "hello", "aGVsbG8=", null, null},
            {"2", "hello", "NBSWY3DP", null, null},
            {"3", "abc", "900150983cd24fb0d6963f7d28e17f72", "", ""},
            {"4", "abc", "a9993e364706816aba3e25717850c26c9cd0d89d", "", ""},
            {"5", "abc", "23097d223405d8228642a477bda255b32aadbce4bda0b3f7e36c9da7", "", ""},
            {"6", "abc", "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", "", ""},
            {"7", "abc", "cb00753f45a35e8bb5a03d699ac65007272c32ab0eded1631a8b605a43ff5bed8086072ba1e7cc2358baeca134c825a7", "", ""},
            {"8", "abc", "ddaf35a193617abacc417349ae20413112e6fa4e89a97ea20a9eeee64b55d39a2192992a274fc1a836ba3c23a3feebbd454d4423643ce80e2a9ac94fa54ca49f", "", ""},
            {"9", "Aé", "41\nC3\nA9", null, null},
            {"10", "A", "FE\nFF\n00\n41", null, null},
            {"11", "A", "41\n00", null, null},
            {"12", "A", "00\n41", null, null},
            {"13", "Hi", "48\n69", null, null},
            {"14", "é", "E9", null, null},
            {"15", "Я", "DF", null, null},
            {"16", "-5", "-101", null, null},
            {"17", "8", "10", null, null},
            {"18", "255", "ff", null, null},
            {"19", "255", "0xff", null, null},
            {"20", "255", "0x000000ff", null, null},
            {"21", "1.5", "111111110000000000000000000000", null, null},
            {"22", "1.5", "7760000000", null, null},
            {"23", "-1.5", "bfc00000", null, null},
            {"24", "1.5", "0x3fc00000", null, null},
            {"25", "0.0", "0x00000000", null, null},
            {"26", "ff000000", "-0x1000000", "-0x1000000", "#ff000000"},
            {"27", "ff0000", "-65536", "-65536", "#ffff0000"},
        };
        Spinner modes = c.findViewById(R.id.converterSpinner1);
        EditText in = c.findViewById(R.id.converterEditText1);
        EditText out = c.findViewById(R.id.converterEditText2);
        // One row per spinner mode, so every mode is checked.
        assertEquals(cases.length, modes.getCount());
        for (String[] k : cases) {
            mode(modes, Integer.parseInt(k[0]));
            in.requestFocus();
            in.setText(k[1]);
            assertEquals("mode " + k[0], k[2], out.getText().toString());
            if (k[3] == null) {
                // Clearing the input first means the assert then reads text that the back
                // conversion wrote.
                in.setText("");
                out.requestFocus();
                out.setText(k[2]);
                assertEquals("mode " + k[0] + " back", k[1], in.getText().toString());
            } else if (!k[3].isEmpty()) {
                out.requestFocus();
                out.setText(k[3]);
                assertEquals("mode " + k[0] + " back", k[4], in.getText().toString());
            } else {
                assertFalse("digests go one way", out.isEnabled());
            }
        }
    }

    // ---- rules the jobs rest on

    /** Converter: text a mode cannot read is marked red in place; the next edit clears the mark. */
    @Test
    public void converterMarksInvalidInputRed() {
        Converter c = openConverter();
        Spinner modes = c.findViewById(R.id.converterSpinner1);
        EditText in = c.findViewById(R.id.converterEditText1);
        EditText out = c.findViewById(R.id.converterEditText2);
        // Mode 16 is decimal to binary, as in the case table where -5 becomes -101.
        mode(modes, 16);
        in.requestFocus();
        in.setText("12a");
        assertTrue(isRed(in));
        // Invalid input leaves the output empty, not stale.
        assertEquals("", out.getText().toString());
        in.setText("12");
        assertFalse(isRed(in));
        // 12 in binary is 1100.
        assertEquals("1100", out.getText().toString());
        mode(modes, 0);
        out.requestFocus();
        out.setText("\\u12");
        assertTrue("a short \\u escape", isRed(out));
    }

    /** Colours editor: leaving with an unsaved edit asks first; Save writes the file and leaves. */
    @Test
    public void colorsEditorAsksToSaveOnExit() throws Exception {
        File colors = project("proj", "res/values/colors.xml", "<resources>\n<color name=\"accent\">#ff102030</color>\n</resources>");
        ColorsEditor editor = openColorsEditor();
        rowOf(editor.findViewById(R.id.translateListView1), 0).performLongClick();
        // Inverting #ff102030 keeps alpha 0xff and gives #ffefdfcf, which is the value asserted
        // after saving.
        choose(editor.getString(R.string.invert_color));
        assertTrue(editor.dirty);
        editor.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back with unsaved changes shows the save question instead of leaving.
        assertEquals(editor.getString(R.string.save_file_msg), text(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertTrue(read(colors).contains("<color name=\"accent\">#ffefdfcf</color>"));
        // Saving from that question also finishes the editor.
        assertTrue(editor.isFinishing());
    }

    /** Colours editor: a manual value naming the colour itself is drawn (as unknown) and saved, not a crash. */
    @Test
    public void colorsEditorSelfReferenceDoesNotCrash() throws Exception {
        File colors = project("proj", "res/values/colors.xml", "<resources>\n<color name=\"accent\">#ff102030</color>\n</resources>");
        ColorsEditor editor = openColorsEditor();
        ListView rows = editor.findViewById(R.id.translateListView1);
        // A long press opens the row's popup menu, from which a manual value is entered.
        rowOf(rows, 0).performLongClick();
        choose(editor.getString(R.string.enter_man));
        AlertDialog manual = (AlertDialog) ShadowDialog.getLatestDialog();
        findEdit(manual.getWindow().getDecorView()).setText("@color/accent");
        manual.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        // Drawing the row whose value names itself must return a view and not fail.
        assertNotNull(rows.getAdapter().getView(0, null, rows));
        assertTrue(Shadows.shadowOf(editor).clickMenuItem(R.id.save));
        assertTrue(read(colors), read(colors).contains("<color name=\"accent\">@color/accent</color>"));
    }

    /** Refresh resources in a project without public.xml reports the missing file and writes nothing. */
    @Test
    public void cleanPublicXmlReportsMissingFile() throws Exception {
        // The project has a values folder but no public.xml in it.
        File strings = project("proj", "res/values/strings.xml", "<resources/>");
        checkPublicXml();
        File pub = new File(strings.getParentFile(), "public.xml");
        // The report gives the absolute path of the file it looked for.
        waitFor(() -> text(ShadowDialog.getLatestDialog()).contains("E: File not found: " + pub.getAbsolutePath()));
        assertFalse(pub.exists());
    }

    /**
     * The vector <-> SVG rules the conversions use: group transforms, strokes, colours of the
     * project's colors.xml; SVG shapes, styles and transforms back to paths and groups.
     */
    @Test
    public void vectorAndSvgConversionRules() throws Exception {
        // colors.xml sits in the same res folder as the drawable, so @color/brand resolves to
        // #80336699.
        File res = dir("app/res");
        write(new File(res, "values/colors.xml"), "<resources><color name=\"brand\">#80336699</color></resources>");
        File icon = write(new File(res, "drawable/icon.xml"), "<vector xmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
                + " android:width=\"8dp\" android:height=\"8dp\" android:viewportWidth=\"16\" android:viewportHeight=\"16\">\n"
                + " <group android:translateX=\"2\" android:scaleX=\"2\">\n"
                + "  <path android:fillColor=\"@color/brand\" android:fillType=\"evenOdd\" android:pathData=\"M0,0h4v4z\"/>\n"
                + " </group>\n"
                + " <path android:strokeColor=\"#00ff00\" android:strokeWidth=\"2\" android:pathData=\"M0,0L8,8\"/>\n"
                + "</vector>");
        ApkIconReader vector = new ApkIconReader(RuntimeEnvironment.getApplication(), icon);
        assertTrue(vector.isXml() && vector.isValid());
        String svg = vector.getImagePath();
        assertTrue(svg, svg.contains("viewBox=\"0 0 16 16\""));
        // Only translateX and scaleX are set, so translateY, rotation and the pivot come out as 0
        // and scaleY as 1.
        assertTrue(svg, svg.contains("<g transform=\"translate(2,0) rotate(0) scale(2,1) translate(0,0)\">"));
        // Alpha 0x80 is 128/255, about 0.502. It goes to fill-opacity, while the colour keeps its
        // RGB part. evenOdd becomes evenodd.
        assertTrue(svg, svg.contains("fill=\"#336699\" fill-opacity=\"0.502\" fill-rule=\"evenodd\""));
        // A path with only a stroke gets fill="none".
        assertTrue(svg, svg.contains("fill=\"none\" stroke=\"#00ff00\" stroke-width=\"2\""));

        // Built from bytes rather than a file. The circle gets its fill from the group's style and
        // its opacity from its own attribute, and the text element has no path form.
        ApkIconReader fromSvg = new ApkIconReader(RuntimeEnvironment.getApplication(), ("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 20 10\">"
                + "<g transform=\"translate(5,1)\" style=\"fill:red\"><circle cx=\"2\" cy=\"2\" r=\"2\" opacity=\"0.5\"/></g>"
                + "<line x1=\"0\" y1=\"0\" x2=\"4\" y2=\"4\" stroke=\"#0000ff\"/><text>skipped</text></svg>").getBytes(StandardCharsets.UTF_8));
        assertTrue(fromSvg.isSvg());
        // With no width attribute, the width comes from the viewBox.
        assertEquals(20, fromSvg.getWidth());
        String xml = fromSvg.getXmlContent();
        assertTrue(xml, xml.contains("<group android:translateX=\"5\" android:translateY=\"1\">"));
        // The circle with centre (2,2) and radius 2 becomes two arcs between x 0 and x 4 on its
        // centre line.
        assertTrue(xml, xml.contains("android:pathData=\"M0,2A2,2 0 1 0 4,2A2,2 0 1 0 0,2Z\""));
        // Opacity 0.5 turns into alpha 0x80 on the inherited red.
        assertTrue(xml, xml.contains("android:fillColor=\"#80ff0000\""));
        assertTrue(xml, xml.contains("android:pathData=\"M0,0L4,4\""));
        assertTrue(xml, xml.contains("android:strokeColor=\"#ff0000ff\""));
        assertFalse(xml, xml.contains("skipped"));
    }

    // ---- driving the app

    private void start() {
        // Launches the main activity and keeps the first pager tab, which is the file tab, with
        // its list and list view.
        main = AppStart.launchAccepted(null);
        ViewPager pager = main.findViewById(R.id.files_pager);
        tab = ((TabPagerAdapter) pager.getAdapter()).getTab(0);
        files = tab.getFileList();
        list = tab.getView().findViewById(R.id.files);
    }

    /** Lands a project (apktool.json and one file), opens its folder and then the colours editor. */
    private ColorsEditor openColorsEditor() {
        // Expects a folder named proj under storage, as project("proj", ...) lands it, and opens
        // it before using the folder menu.
        start();
        tap("proj");
        dirMenu(R.id.colors);
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        assertEquals(ColorsEditor.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ColorsEditor.class, next).setup().get();
    }

    /** In the project's folder: dir menu -> refresh resources, tick "check public.xml", OK. */
    private void checkPublicXml() {
        start();
        tap("proj");
        dirMenu(R.id.refresh_res);
        AlertDialog steps = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticks item 1 of the steps list, the public.xml check, before confirming.
        steps.getListView().performItemClick(null, 1, 1);
        steps.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps the path bar of the file tab and an item of the folder menu it opens. */
    private void dirMenu(int id) {
        // The path bar opens the folder menu, and choose then finds the item in the popup.
        tab.getView().findViewById(R.id.filesLinearLayout1).performClick();
        AppStart.idle();
        choose(id);
    }

    /**
     * The converter is opened from the main options menu, and its activity is built from the
     * recorded intent.
     */
    private Converter openConverter() {
        start();
        assertTrue(Shadows.shadowOf(main).clickMenuItem(R.id.converter));
        Intent next = Shadows.shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(Converter.class, next).setup().get();
    }

    private static void mode(Spinner modes, int position) {
        // The spinner's listener runs on the main looper, so the looper is advanced before the
        // selection is checked.
        modes.setSelection(position);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(position, modes.getSelectedItemPosition());
    }

    private static boolean isRed(EditText field) {
        // Only the first foreground span is checked, and only for exactly Color.RED.
        ForegroundColorSpan[] spans = field.getText().getSpans(0, field.length(), ForegroundColorSpan.class);
        return spans.length > 0 && spans[0].getForegroundColor() == Color.RED;
    }

    private int position(String name) {
        // A name matches the last path segment only, so "a.png" does not match "ba.png". Items
        // without a path are skipped, and a missing name fails the test.
        for (int i = 0; i < files.getCount(); i++) {
            String path = ((ListItem) files.getItem(i)).getPath();
            if (path != null && path.endsWith("/" + name)) return i;
        }
        throw new AssertionError(name + " is not listed");
    }

    private View row(int pos) {
        // Uses the on-screen child if the row is visible, and otherwise has the adapter build a
        // detached view for the click.
        View v = list.getChildAt(pos - list.getFirstVisiblePosition());
        return v != null ? v : files.getView(pos, null, list);
    }

    private static View rowOf(ListView rows, int pos) {
        AppStart.idle();
        View v = rows.getChildAt(pos - rows.getFirstVisiblePosition());
        return v != null ? v : rows.getAdapter().getView(pos, null, rows);
    }

    private void tap(String name) {
        int pos = position(name);
        // Clicks the way a user tap would, with the row's view, position and id.
        list.performItemClick(row(pos), pos, files.getItemId(pos));
        AppStart.idle();
    }

    private void longPress(String name) {
        int pos = position(name);
        // The long-click listener is called directly with the arguments a long press would pass.
        list.getOnItemLongClickListener().onItemLongClick(list, row(pos), pos, files.getItemId(pos));
        AppStart.idle();
    }

    /** Taps the item with this id in the popup menu that is showing. */
    private static void choose(int id) {
        // Only the most recent popup is searched, and the first item with the id is clicked. A
        // missing item fails the test.
        ListView menu = popupList();
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItem(i)).getItemId() == id) {
                menu.performItemClick(null, i, items.getItemId(i));
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError("menu item not shown");
    }

    private static void choose(String title) {
        ListView menu = popupList();
        ListAdapter items = menu.getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Titles are CharSequences, so they are compared by content.
            if (title.contentEquals(((MenuItem) items.getItem(i)).getTitle())) {
                menu.performItemClick(null, i, items.getItemId(i));
                AppStart.idle();
                return;
            }
        }
        throw new AssertionError(title + " not shown");
    }

    private static ListView popupList() {
        // Takes the last popup window in the whole application, requires it to be showing and
        // returns the first ListView inside it.
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("a popup menu is showing", popup);
        assertTrue(popup.isShowing());
        return find(popup.getContentView(), ListView.class);
    }

    private static EditText findEdit(View root) {
        return find(root, EditText.class);
    }

    /** All text shown in a dialog (its message, or the lines of its view). */
    static String text(Dialog dialog) {
        // A null or hidden dialog gives "", so waitFor predicates can call this before the dialog
        // appears.
        if (dialog == null || !dialog.isShowing()) return "";
        StringBuilder sb = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // Visible text is joined depth-first. Button is a TextView subclass, so it is excluded
        // here to keep button labels out.
        if (v instanceof TextView && !(v instanceof android.widget.Button) && v.getVisibility() == View.VISIBLE) {
            sb.append(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), sb);
        }
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 600 rounds, each advancing the looper 50 ms and sleeping 10 ms of real time for
        // worker threads. That is about 6 s of real time and 30 s of looper time before the final
        // assert fails.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for a task's result file and for the task to have reported (toasts: the count before it ran). */
    private static File waitForFile(int toasts, File f) throws InterruptedException {
        // Requires both the file and a toast newer than the count taken before the job.
        waitFor(() -> f.isFile() && ShadowToast.shownToastCount() > toasts);
        return f;
    }

    // ---- files the tests land

    private File dir(String name) {
        // mkdirs also succeeds quietly when the folder already exists.
        File d = new File(storage, name);
        d.mkdirs();
        return d;
    }

    private File project(String name, String path, String content) throws Exception {
        File p = dir(name);
        // Writes apktool.json with an empty JSON object at the folder root, beside the file.
        write(new File(p, "apktool.json"), "{}");
        return write(new File(p, path), content);
    }

    private static File write(File f, String text) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Colour type 3 with at most 256 entries; every pixel within 16 of the source per colour channel, alpha the same. */
    private static void assertIndexedNear(BufferedImage source, File f) throws Exception {
        // The PNG header and palette are read first, and the reader is closed before ImageIO reads
        // the pixels.
        PngReader reader = new PngReader(f);
        assertTrue(reader.imgInfo.indexed);
        assertTrue(reader.getMetadata().getPLTE().getNentries() <= 256);
        reader.close();
        BufferedImage out = ImageIO.read(f);
        for (int x = 0; x < source.getWidth(); x++) for (int y = 0; y < source.getHeight(); y++) {
            int p = source.getRGB(x, y), q = out.getRGB(x, y);
            // Alpha must match exactly. Shifts 0, 8 and 16 check blue, green and red, each within
            // 16.
            assertEquals(p >>> 24, q >>> 24);
            for (int s = 0; s < 24; s += 8) assertTrue(x + "," + y, Math.abs((p >> s & 0xff) - (q >> s & 0xff)) <= 16);
        }
    }

    private static File png(File f, int w, int h, int argb) throws Exception {
        f.getParentFile().mkdirs();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Fills every pixel with the one ARGB colour.
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) img.setRGB(x, y, argb);
        ImageIO.write(img, "png", f);
        return f;
    }
}
