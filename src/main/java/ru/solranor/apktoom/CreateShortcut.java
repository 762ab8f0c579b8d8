/*
 * Reads the shortcut extras, builds an ACTION_MAIN intent for the given component and asks the
 * launcher to pin it. Both a refused request and any exception end in a toast. The activity
 * finishes on every path.
 */
package ru.solranor.apktoom;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import ru.solranor.apktoom.util.Toaster;

/**
 * Pins a launcher shortcut that starts one activity of another app. The activity list (MActList)
 * starts it with the extras shortcutPackage, shortcutClass, shortcutName and shortcutIcon (PNG
 * bytes); it shows nothing and finishes at once.
 */
public class CreateShortcut extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = getIntent();
		String pkg = data.getStringExtra("shortcutPackage");
		String cls = data.getStringExtra("shortcutClass");
		String name = data.getStringExtra("shortcutName");
		byte[] png = data.getByteArrayExtra("shortcutIcon");
		try {
			// A missing or empty name falls back to the class name, so the labels are never empty.
			if (name == null || name.isEmpty()) name = cls;
			Intent launch = new Intent(Intent.ACTION_MAIN);
			launch.setComponent(new ComponentName(pkg, cls));
			launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The shortcut id is "package/class", so pinning the same activity again gives the
			// same id.
			ShortcutInfoCompat.Builder builder = new ShortcutInfoCompat.Builder(this, pkg + "/" + cls)
				.setIntent(launch)
				.setShortLabel(name)
				.setLongLabel(name);
			// When the bytes are absent or do not decode, the shortcut is built without an icon.
			Bitmap icon = png == null ? null : BitmapFactory.decodeByteArray(png, 0, png.length);
			if (icon != null) builder.setIcon(IconCompat.createWithBitmap(icon));
			// The request is sent only when pinning is supported; either failure shows the same
			// error toast.
			if (!ShortcutManagerCompat.isRequestPinShortcutSupported(this)
				|| !ShortcutManagerCompat.requestPinShortcut(this, builder.build(), null)) {
				Toaster.show(this, R.string.error);
			}
		} catch (Exception e) {
			// Errors such as a missing package or class extra are caught here and shown with their
			// message.
			Toaster.show(this, getString(R.string.errorf, e.getMessage()));
		}
		finish();
	}
}
