package ru.solranor.apktoom.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.util.LruCache;

/**
 * Draws the type icons of the lists (a drawable resource in a colour) into bitmaps, and keeps
 * the drawn bitmaps in a cache shared by all instances.
 */
public class IconCache {

	private static final LruCache<String, Bitmap> cache = new LruCache<>(128);

	private final Context context;
	private boolean roundIcons;

	public IconCache(Context context) {
		this.context = context;
	}

	public void setRoundIcons(boolean round) {
		roundIcons = round;
	}

	public void setRounded(boolean round) {
		setRoundIcons(round);
	}

	public void setRound(boolean round) {
		setRoundIcons(round);
	}

	// A 48 px icon with a 32 px glyph and no background
	public Bitmap getIcon(int color, int resId) {
		return getIcon(color, resId, 48, 32, 0);
	}

	public Bitmap getBitmap(int color, int resId) {
		return getIcon(color, resId);
	}

	public Bitmap createIcon(int color, int resId) {
		return getIcon(color, resId);
	}

	public Bitmap render(int color, int resId) {
		return getIcon(color, resId);
	}

	/**
	 * The drawable is drawn glyph px wide in the middle of a size px square. color tints it (0
	 * keeps the drawable's own colours) and background fills the square (0 leaves it clear). With
	 * round icons a circle in color is drawn instead, and the glyph is white on it.
	 */
	public Bitmap getIcon(int color, int resId, int size, int glyph, int background) {
		String key = resId + ":" + color + ":" + size + ":" + glyph + ":" + background + ":" + roundIcons;
		Bitmap bitmap = cache.get(key);
		if (bitmap != null) {
			return bitmap;
		}
		bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		int tint = color;
		if (roundIcons && color != 0) {
			paint.setColor(color);
			canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
			tint = Color.WHITE;
		} else if (background != 0) {
			paint.setColor(background);
			canvas.drawRect(0, 0, size, size, paint);
		}
		Drawable drawable = context.getDrawable(resId).mutate();
		if (tint != 0) {
			drawable.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
		}
		int offset = (size - glyph) / 2;
		drawable.setBounds(offset, offset, offset + glyph, offset + glyph);
		drawable.draw(canvas);
		cache.put(key, bitmap);
		return bitmap;
	}

	public Bitmap getBitmap(int color, int resId, int size, int glyph, int background) {
		return getIcon(color, resId, size, glyph, background);
	}

	public Bitmap getTintedIcon(int color, int resId, int size, int glyph, int background) {
		return getIcon(color, resId, size, glyph, background);
	}

}
