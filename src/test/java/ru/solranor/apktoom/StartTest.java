package ru.solranor.apktoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Job 1 and 3: splash -> main; the file tabs appear only after the licence is accepted. */
    @Test
    public void launchShowsLicenceThenFileTabs() {
        MainActivity main = AppStart.launch(null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("the licence agreement is shown first", dialog instanceof AlertDialog && dialog.isShowing());
        ViewPager files = main.findViewById(R.id.files_pager);
        assertEquals(null, files.getAdapter());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertNotNull("accepting sets up the file tabs", files.getAdapter());
        assertEquals("two file tabs and the apps tab", 3, files.getAdapter().getCount());
    }
}
