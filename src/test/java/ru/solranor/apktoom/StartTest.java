/*
 * Drives the app's first start under Robolectric, end to end. A text file is written to external
 * storage and handed over in a VIEW intent. The test checks that the licence dialog comes first
 * and that the file tabs stay unset until it is accepted. After accepting, it checks the tab
 * count, the single editor page and the editor text, which must match the file.
 */
package ru.solranor.apktoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import ru.solranor.apktoom.view.Editor;
import ru.solranor.apktoom.view.EditorPager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Job 1, 3 and 6: a file manager hands a text file to the app on its very first start (splash ->
     * main); the file tabs appear only after the licence is accepted, and the file opens in the editor.
     */
    @Test
    public void firstStartShowsLicenceThenFileTabsAndTheFileHandedOver() throws Exception {
        File text = new File(Environment.getExternalStorageDirectory(), "Docs/first.txt");
        text.getParentFile().mkdirs();
        Files.write(text.toPath(), "first line\nsecond".getBytes(StandardCharsets.UTF_8));
        // Uses launch rather than launchAccepted, so the dialog asserted next is still open for
        // the test to press.
        MainActivity main = AppStart.launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(text)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the licence agreement is shown first", dialog instanceof AlertDialog && dialog.isShowing());
        ViewPager files = main.findViewById(R.id.files_pager);
        // While the dialog is open the pager has no adapter at all; setting the adapter is what
        // accepting triggers.
        assertEquals(null, files.getAdapter());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertNotNull("accepting sets up the file tabs", files.getAdapter());
        assertEquals("two file tabs and the apps tab", 3, files.getAdapter().getCount());
        // A second of looper time lets posted work run, such as opening the handed-over file; the
        // next line then checks that this did not recreate the activity.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse("no recreate for a language nothing changed", main.isDestroyed());
        EditorPager pager = main.findViewById(R.id.editorPager);
        // Exactly one editor page, the file from the intent.
        assertEquals(1, pager.getAdapter().getCount());
        Editor editor = ShellJobsTest.currentEditor(main);
        assertNotNull("the file opens in the editor", editor);
        assertEquals("first line\nsecond", editor.getText().toString());
    }
}
