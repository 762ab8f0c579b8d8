package ru.solranor.apktoom;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import ru.solranor.apktoom.standin.ServiceStandIn;
import ru.solranor.apktoom.view.Editor;

/**
 * The start command: starts the app from its launcher activity, as Android does, and prints what
 * the screen shows: the activity, its title, the views on screen with their ids and texts, the
 * dialogs on top and the last toast. With -Dopen=FILE the file is then handed to the app as a
 * file manager does (a VIEW intent). With real graphics (-Drobolectric.graphicsMode=NATIVE, which
 * Robolectric has for x86-64 only) it also draws the screen to target/screen.png.
 *   mvn -B -q test -Dtest=ShowScreen [-Dopen=/path/file] [-Drobolectric.graphicsMode=NATIVE]
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {

    @Test
    public void show() throws Exception {
        // the network: the update check goes to the stand-in server
        ServiceStandIn server = ServiceStandIn.start();
        try {
            PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                    .edit().putString("service_base_url", server.getBaseUrl()).commit();
            // the first start, with the file handed over if one is given: the licence is accepted
            // through its dialog, storage access granted
            String open = System.getProperty("open", "");
            Intent intent = null;
            if (!open.isEmpty()) {
                File file = new File(open).getAbsoluteFile();
                assertTrue("no such file: " + file, file.isFile());
                intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
            }
            Activity screen = AppStart.launchAccepted(intent);
            // posted work (opening the file, the start-up checks) gets a second
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            print(screen);
        } finally {
            server.stop();
        }
    }

    private static void print(Activity screen) throws Exception {
        View decor = screen.getWindow().getDecorView();
        StringBuilder out = new StringBuilder("\n== Activity: " + screen.getClass().getName()
                + "\n== Title: " + screen.getTitle()
                + "\n== Screen " + decor.getWidth() + "x" + decor.getHeight() + ":\n");
        describe(decor, 0, out);
        Bitmap png = ShadowView.useRealGraphics() ? Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888) : null;
        if (png != null) decor.draw(new Canvas(png));
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (!d.isShowing() || owner(d.getContext()) != screen) continue;
            View dv = d.getWindow().getDecorView();
            out.append("== Dialog:\n");
            describe(dv, 0, out);
            if (png != null) {
                Canvas c = new Canvas(png);
                c.translate((png.getWidth() - dv.getWidth()) / 2f, (png.getHeight() - dv.getHeight()) / 2f);
                dv.draw(c);
            }
        }
        if (ShadowToast.getLatestToast() != null) out.append("== Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        if (png != null) {
            File file = new File("target", "screen.png").getAbsoluteFile();
            try (FileOutputStream o = new FileOutputStream(file)) {
                png.compress(Bitmap.CompressFormat.PNG, 100, o);
            }
            out.append("== PNG: ").append(file).append('\n');
        } else {
            out.append("== PNG: none (needs -Drobolectric.graphicsMode=NATIVE, x86-64)\n");
        }
        System.out.println(out);
    }

    /** One line a view on screen that has an id or a text, indented by depth. */
    private static void describe(View v, int depth, StringBuilder out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        CharSequence text = v instanceof TextView ? ((TextView) v).getText()
                : v instanceof Editor ? ((Editor) v).getText() : v.getContentDescription();
        if (v.getId() != View.NO_ID || text != null && text.length() > 0) {
            out.append("  ".repeat(depth)).append(v.getClass().getSimpleName());
            if (v.getId() != View.NO_ID && v.getId() > 0) {
                try {
                    out.append(" #").append(v.getResources().getResourceEntryName(v.getId()));
                } catch (Exception e) {
                    // an id made at run time
                }
            }
            if (text != null && text.length() > 0) {
                String s = text.toString();
                out.append(" \"").append(s.length() > 300 ? s.substring(0, 300) + "..." : s).append('"');
            }
            out.append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), depth + 1, out);
        }
    }

    private static Context owner(Context c) {
        while (c instanceof ContextWrapper && !(c instanceof Activity)) c = ((ContextWrapper) c).getBaseContext();
        return c;
    }
}
