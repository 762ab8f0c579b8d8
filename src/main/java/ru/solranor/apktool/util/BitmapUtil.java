/*
 * Provides bitmap helpers for decoding, resizing, compositing and saving images and launcher
 * icons, and for inflating compiled binary-XML vector drawables. Decoding runs in two passes: a
 * bounds-only decode feeds calculateSampleSize, then the sampled decode is brought to an exact
 * longest side by scaleToMaxSide. Saving goes through saveOptimizedPng, which writes a
 * full-quality PNG to a temp file and runs it through LibPngQuant, falling back to a plain copy.
 * getCachedBitmap and cacheBitmap build the same SHA-1 key inside Prefs.CACHE_DIR, so their key
 * formats must change together. Binary XML drawables pass through decodeBinaryXml, which yields
 * bytes only when VectorTagTracker saw a vector tag; those bytes are then parsed through the
 * framework XmlBlock class by reflection.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;

import com.nicdahlquist.pngquant.LibPngQuant;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.b.a.a.f;
import org.xmlpull.v1.XmlPullParser;

public class BitmapUtil {
	/**
	 * Parallel to densityNames: index i pairs a folder with its square icon size in pixels, e.g.
	 * index 1 writes 48x48 into "mdpi".
	 */
	public static final int[] densitySizes = {36, 48, 72, 96, 144, 192};
    public static final String[] densityNames = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};

	/**
	 * Needs options filled by a bounds-only decode, and returns 1 when neither side exceeds
	 * maxSize. Otherwise it doubles while both half-dimensions divided by the current size stay at
	 * least maxSize. Example: 4000x3000 with maxSize 512 gives halves 2000 and 1500; size 1 and
	 * size 2 pass, and size 4 fails on 500, so it returns 4 and decodes at about 1000x750.
	 */
	public static int calculateSampleSize(BitmapFactory.Options options, int maxSize) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		if (height > maxSize || width > maxSize) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= maxSize && (halfWidth / inSampleSize) >= maxSize)
				inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static Bitmap createBlankBitmap(int size) {
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		return bitmap;
	}

	/**
	 * Centers the bitmap on a transparent square whose side is the longer dimension; e.g. 100x60
	 * becomes 100x100 drawn at y = 20. Odd differences round down, leaving the extra pixel at the
	 * bottom or right.
	 */
	public static Bitmap padToSquare(Bitmap bitmap) {
		int maxSize = Math.max(bitmap.getWidth(), bitmap.getHeight());
		Bitmap result = Bitmap.createBitmap(maxSize, maxSize, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.TRANSPARENT);
		int x = (maxSize - bitmap.getWidth()) / 2, y = (maxSize - bitmap.getHeight()) / 2;
        canvas.drawBitmap(bitmap, x, y, null);
		return result;
	}

	/**
	 * Makes the longer side exactly side and keeps the aspect ratio with integer division; e.g.
	 * 300x200 to 192 gives 192x128. Square inputs take the else branch. Math.max keeps a thin
	 * image at least 1 pixel wide, since 1000x1 would otherwise compute 0. Smaller images are
	 * scaled up.
	 */
	public static Bitmap scaleToMaxSide(Bitmap bitmap, int side) {
		int originalWidth = bitmap.getWidth(), originalHeight = bitmap.getHeight(), newWidth, newHeight;
		if (originalWidth > originalHeight) {
			newWidth = side;
			newHeight = Math.max(1, Math.abs(originalHeight * side / originalWidth));
		} else {
			newHeight = side;
			newWidth = Math.max(1, Math.abs(originalWidth * side / originalHeight));
		}
        return scaleBitmap(bitmap, newWidth, newHeight);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/**
	 * Returns a new bitmap and leaves receiver unchanged, while overReceiver keeps the bounds set
	 * here.
	 */
	public static Bitmap drawOverBitmap(Bitmap receiver, Drawable overReceiver) {
		int width = receiver.getWidth(), height = receiver.getHeight();
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(receiver, 0, 0, p);
		// The overlay takes the bottom-right quarter
		overReceiver.setBounds(width / 2, height / 2, width, height);
		overReceiver.draw(canvas);
		return bitmap;
	}

	/**
	 * cropCircle with minSide false uses the width as the side, so inputs are expected to be
	 * square; createIconBitmap pads before calling this.
	 */
	public static Bitmap toRoundIcon(Bitmap bitmap) {
		return cropCircle(bitmap, false);
	}

	/**
	 * Pads to square, optionally rounds, then draws at offset 27 on a transparent 162x162 canvas.
	 * A 108-pixel input is centered with 27-pixel margins; larger inputs are clipped at the right
	 * and bottom.
	 */
	public static Bitmap createIconBitmap(Bitmap bitmap, boolean round) {
		Bitmap bm = padToSquare(bitmap);
		if (round) bm = toRoundIcon(bm);
		Bitmap result = createBlankBitmap(162);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.TRANSPARENT);
		canvas.drawBitmap(bm, 27, 27, null);
		return result;
	}

	/**
	 * Draws an opaque anti-aliased circle, then draws the source with SRC_IN so only source pixels
	 * inside the circle survive; the circle's gray supplies only alpha. The source is drawn
	 * unscaled into a square of the chosen side.
	 */
	public static Bitmap cropCircle(Bitmap receiver, boolean minSide) {
		Bitmap bitmap;
		int side = minSide ? Math.min(receiver.getWidth(), receiver.getHeight()) : receiver.getWidth();
		bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		final Paint paint = new Paint();
		Rect rect = new Rect(0, 0, side, side);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawCircle(side / 2, side / 2, side / 2, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(receiver, rect, rect, paint);
		return bitmap;
	}

	/**
	 * A BitmapDrawable's own bitmap is returned as is and no new bitmap is allocated. Any other
	 * drawable is drawn into a new bitmap of its intrinsic size, or into a 1x1 bitmap when either
	 * intrinsic dimension is zero or below.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return ((BitmapDrawable) drawable).getBitmap();
		Bitmap bitmap;
		if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0)
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		else
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * A BitmapDrawable's bitmap is rescaled with filtering; any other drawable is drawn stretched
	 * to width by height.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
		if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
			return scaleBitmap(((BitmapDrawable) drawable).getBitmap(), width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	public static Bitmap loadScaledFile(File file, int max) {
		return scaleToMaxSide(loadOptimizedScaled(file, max), max);
	}

	/**
	 * Finds a bitmap stored by cacheBitmap. The key changes whenever the source file's size,
	 * modification time or path changes, so edited files miss the cache. A directory at the key
	 * path is deleted. A miss or any exception returns null.
	 */
	public static Bitmap getCachedBitmap(File file, String extra) {
		try {
			// Cache key: size, modification time, path and the caller's extra tag
			String name = StringUtil.hash(String.format("%d-%d-%s-%s", new Object[]{file.length(), file.lastModified(), file.getAbsolutePath(), extra}), "SHA-1");
			File f = new File(Prefs.CACHE_DIR, name);
			if (f.exists()) {
				if (f.isFile()) return BitmapFactory.decodeFile(f.getAbsolutePath());
				else f.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Same two-pass decode as loadOptimizedScaled, but over the byte array returned by
	 * f.b(stream), which is decoded once for bounds and once sampled. The sampled result can still
	 * be larger than max, so scaleToMaxSide sets the final size.
	 */
	public static Bitmap decodeScaledStream(InputStream stream, int max) {
		byte[] reader = f.b(stream);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(reader, 0, reader.length, options);
		options.inSampleSize = calculateSampleSize(options, max);
		options.inJustDecodeBounds = false;
		return scaleToMaxSide(BitmapFactory.decodeByteArray(reader, 0, reader.length, options), max);
	}

	public static Bitmap loadScaledFromPath(String path, int max) {
		return loadOptimizedScaled(new File(path), max);
	}

	public static Bitmap renderSvg(String path, int width, int height) throws com.c.a.k {
		com.c.a.h svg = com.c.a.h.a(path);
		svg.a(width);
		svg.b(height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.TRANSPARENT);
		svg.a(canvas);
		return bitmap;
	}

	/**
	 * try-with-resources closes the stream before returning. A missing file or any failure gives
	 * null.
	 */
	public static Drawable loadDrawableFile(Context context, File file) {
		try {
			try (FileInputStream in = new FileInputStream(file)) {
				return loadDrawableStream(context, in);
			}
		} catch (Exception e) {}
		return null;
	}

	public static Drawable loadDrawableStream(Context context, InputStream stream) {
		try {
			return loadBinaryXmlDrawable(context, f.b(stream));
		} catch (Exception e) {}
		return null;
	}

	/**
	 * Accepts input only when its first four bytes equal FileSignatures.BINARY_XML. copyOfRange
	 * zero-pads arrays shorter than four instead of throwing. Returns null for null input, for
	 * bytes without a vector tag, and for any reflection or parse failure.
	 */
	public static Drawable loadBinaryXmlDrawable(Context context, byte[] src) {
		try {
			if (src == null) return null;
			if (!Arrays.equals(Arrays.copyOfRange(src, 0, 4), FileSignatures.BINARY_XML)) return null;
			byte[] raw = decodeBinaryXml(context, src);
			if (raw != null) {
				// Parse the compiled XML through the hidden framework XmlBlock class
				Class XmlBlock = Class.forName("android.content.res.XmlBlock");
				// "[B" is the JVM name of the byte[] class, used to look up the constructor.
				// setAccessible lets the reflective constructor and newParser calls pass access
				// checks.
				Constructor XmlBlock_ = XmlBlock.getConstructor(new Class[]{Class.forName("[B")});
				Method Parser = XmlBlock.getDeclaredMethod("newParser");
				XmlBlock_.setAccessible(true);
				Parser.setAccessible(true);
				XmlPullParser ret = (XmlPullParser) Parser.invoke(XmlBlock_.newInstance(raw));
				// API 24 and later inflate with Drawable.createFromXml. Earlier versions advance
				// the parser to the first START_TAG and pass it, with its attribute set, to
				// androidx.g.a.a.i.a.
				if (Build.VERSION.SDK_INT >= 24) return Drawable.createFromXml(context.getResources(), ret);
				else {
					AttributeSet attributeSet = Xml.asAttributeSet(ret);
					int type = 0;
					while ((type = ret.next()) != XmlPullParser.START_TAG);
					return androidx.g.a.a.i.a(context.getResources(), ret, attributeSet, null);
				}
			}
		} catch (Exception e) {}
		return null;
	}

	/**
	 * The PNG is written at quality 100 (PNG is lossless, so quality has no effect) to a temp
	 * file, and LibPngQuant then writes the quantized result to dest. Returns dest on success and
	 * null on any exception.
	 */
	public static File saveOptimizedPng(Bitmap bitmap, File dest) {
		try {
			File tmp = File.createTempFile("APKTOOL_M", ".tmpquant");
			ByteArrayOutputStream os = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			FileOutputStream fos = new FileOutputStream(tmp);
			fos.write(os.toByteArray());
			fos.close();
			LibPngQuant pngQuant = new LibPngQuant();
			// Fall back to the uncompressed PNG when quantization fails
			if (pngQuant.pngQuantFile(tmp, dest)) tmp.delete();
			else {
				FileActions.copyFile(tmp, dest);
				tmp.delete();
			}
			return dest;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Matches type case-insensitively. jpg/jpeg and webp use Bitmap.compress at quality 100, bmp
	 * goes to BmpWriter, and gif is encoded as a single frame by GifEncoder. Any other type
	 * becomes an optimized PNG. Encoded bytes are buffered in memory before the file is written.
	 * Any exception, including a null type, returns null.
	 */
	public static File saveBitmapAs(Bitmap bitmap, File file, String type) {
		try {
			Bitmap.CompressFormat ext = Bitmap.CompressFormat.PNG;
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			type = type.toLowerCase();
			boolean gif = false;
			if (type.equals("jpg") || type.equals("jpeg")) ext = Bitmap.CompressFormat.JPEG;
			else if (type.equals("webp")) ext = Bitmap.CompressFormat.WEBP;
			else if (type.equals("bmp")) {
				BmpWriter bmpWriter = new BmpWriter();
				return bmpWriter.writeBmp(bitmap, file.getAbsolutePath()) ? file : null;
            } else if (type.equals("gif")) gif = true;
            else {
            	if (type.equals("png"));
            	// PNG and any other type are saved as an optimized PNG
            	return saveOptimizedPng(bitmap, file);
            }
            if (gif) {
				GifEncoder encoder = new GifEncoder();
                encoder.start(os);
                encoder.addFrame(bitmap);
                encoder.finish();
			} else bitmap.compress(ext, 100, os);
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(os.toByteArray());
            fos.close();
            return file;
        } catch (Exception e) {}
        return null;
    }

    /**
     * Scales to a longest side of 192, pads to square, then for each density writes icon.png into
     * path/densityName, e.g. 48x48 in mdpi. Round icons come from the unpadded scaled bitmap,
     * resized to the same square size and cropped to a circle. mkdir creates only the final
     * folder, so path must already exist.
     */
    public static void exportIcons(String path, Bitmap bitmap, String icon, String round) {
    	Bitmap sized = scaleToMaxSide(bitmap, 192);
    	Bitmap squared = padToSquare(sized);
    	for (int i = 0; i < densitySizes.length; i++) {
    		File dir = new File(path, densityNames[i]);
    		if (!dir.exists()) dir.mkdir();
			saveOptimizedPng(scaleBitmap(squared, densitySizes[i], densitySizes[i]), new File(dir, icon + ".png"));
			if (round != null)
				saveOptimizedPng(toRoundIcon(scaleBitmap(sized, densitySizes[i], densitySizes[i])), new File(dir, round + ".png"));
		}
	}

    /**
     * Works on a copy of the pixels and returns a new bitmap. src is recycled, so callers must not
     * use it afterwards. Example: 0x80FF0000 becomes 0x8000FFFF.
     */
    public static Bitmap invertColors(Bitmap src) {
		final int width = src.getWidth();
		final int height = src.getHeight();
		final int[] pixel = new int[width * height];
		src.getPixels(pixel, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y += 1) {
			for (int x = 0; x < width; x += 1) {
				int index = (y * width) + x;
				// Invert RGB, keep alpha
				pixel[index] = pixel[index] ^ 0x00ffffff;
			}
		}
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.setPixels(pixel, 0, width, 0, 0, width, height);
		src.recycle();
		return b;
	}

    /**
     * The result is width + 2*pixels by height + 2*pixels. Copies are drawn at every offset from 0
     * to 2*pixels along the top edge, the left edge and the diagonal. SRC_IN then recolors every
     * drawn pixel to color while keeping its alpha, and the untinted original is drawn at offset
     * pixels. Example: pixels 2 on a 10x10 bitmap gives 14x14, with copies at offsets 0 to 4.
     */
    public static Bitmap addBorder(Bitmap bitmap, int pixels, int color) {
    	int width = bitmap.getWidth(), height = bitmap.getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect rect1 = new Rect(0, 0, width, height);
        Rect rect2 = new Rect(pixels, pixels, width + pixels, height + pixels);
        Bitmap result = Bitmap.createBitmap(width + pixels * 2, height + pixels * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Smear the shape in every direction, tint it, then draw the original on top
        for (int i = 0; i <= pixels * 2; i++) {
            canvas.drawBitmap(bitmap, rect1, new Rect(i, 0, width + i, height), paint);
            canvas.drawBitmap(bitmap, rect1, new Rect(0, i, width, height + i), paint);
            canvas.drawBitmap(bitmap, rect1, new Rect(i, i, width + i, height + i), paint);
        }
        canvas.drawColor(color, PorterDuff.Mode.SRC_IN);
        canvas.drawBitmap(bitmap, rect1, rect2, paint);
        return result;
    }

	/**
	 * PNGs that pass FileActions.hasHeaderD are first quantized into a temp file and decoded from
	 * there. If quantizing fails or the temp file cannot be created, the original path is used.
	 * The temp file is deleted after the second decode and before scaling.
	 */
	public static Bitmap loadOptimizedScaled(File file, int max) {
		String path;
		File tmp = null;
		if (file.getName().toLowerCase().endsWith(".png") && FileActions.hasHeaderD(file)) {
			try {
				tmp = File.createTempFile("APKTOOL_M", ".tmpquant");
				LibPngQuant pngQuant = new LibPngQuant();
				if (pngQuant.pngQuantFile(file, tmp)) path = tmp.getAbsolutePath();
				else path = file.getAbsolutePath();
			} catch (IOException e) {
				path = file.getAbsolutePath();
			}
		} else path = file.getAbsolutePath();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateSampleSize(options, max);
		options.inJustDecodeBounds = false;
		Bitmap decoded = BitmapFactory.decodeFile(path, options);
		if (tmp != null) tmp.delete();
		return scaleToMaxSide(decoded, max);
	}

	/**
	 * Must build the key exactly as getCachedBitmap does, or stored entries will never be found.
	 * Any existing entry is deleted and replaced by an optimized PNG.
	 */
	public static void cacheBitmap(Bitmap bitmap, File file, String extra) {
		String name = StringUtil.hash(String.format("%d-%d-%s-%s", new Object[]{file.length(), file.lastModified(), file.getAbsolutePath(), extra}), "SHA-1");
		File f = new File(Prefs.CACHE_DIR, name);
		if (f.exists()) f.delete();
		saveOptimizedPng(bitmap, f);
	}

	// Returns the rewritten binary XML if its root is a vector, otherwise null
	public static byte[] decodeBinaryXml(Context context, byte[] src) throws IOException {
		// The one-element array lets VectorTagTracker set a flag that this method reads after
		// reader.a returns.
		final boolean[] vectorFound = new boolean[]{false};
		c.a.a.b_2 reader = new c.a.a.b_2(src);
		c.a.a.d_2 writer = new c.a.a.d_2();
		reader.a(new VectorTagTracker(writer, vectorFound, context));
        return vectorFound[0] ? writer.b() : null;
	}

	/**
	 * Copying to ARGB_4444 keeps 4 bits per channel, so close shades count as one color. Each
	 * pixel value is tallied in a HashMap and the highest count wins; because the comparison is
	 * strict, a tie goes to whichever entry the map iterates first. A winner of 0 (transparent
	 * black) becomes opaque white, and a null bitmap gives 0xFF444444.
	 */
	public static int dominantColor(Bitmap bitmap) {
		if (bitmap != null) {
			final int width = bitmap.getWidth(), height = bitmap.getHeight();
			final int[] colors = new int[width * height];
			bitmap.copy(Bitmap.Config.ARGB_4444, false).getPixels(colors, 0, width, 0, 0, width, height);
			Map<Integer, Integer> colorMap = new HashMap();
			Integer curColor = new Integer(0);
			for (int i = 0; i < colors.length; i += 1) {
				int color = colors[i];
				curColor = (Integer) colorMap.get(new Integer(color));
				if (curColor == null) curColor = new Integer(0);
				colorMap.put(new Integer(color), (Integer) new Integer(curColor.intValue() + 1));
			}
			curColor = 0;
			int resultColor = 0;
			for (Map.Entry<Integer, Integer> stringIntegerEntry : colorMap.entrySet())
				if (stringIntegerEntry.getValue() > curColor) {
					curColor = stringIntegerEntry.getValue();
					resultColor = stringIntegerEntry.getKey();
				}
			if (resultColor == 0) resultColor = 0xFFFFFFFF;
			return resultColor;
		}
		return 0xFF444444;
	}

	/**
	 * Shares the caller's one-element vectorFound array. Only names passed to this method set the
	 * flag; ColorResolvingVisitor.a never sets it. Each result is wrapped in a
	 * ColorResolvingVisitor.
	 */
	static class VectorTagTracker extends c.a.a.c_2 {
		private final boolean[] vectorFound;
		private final Context context;

		VectorTagTracker(c.a.a.e_2 ev, boolean[] vectorFound, Context context) {
			super(ev);
			this.vectorFound = vectorFound;
			this.context = context;
		}

		@Override
		public c.a.a.e_2 a(String namespace, String name) {
			if (name.equals("vector")) {
				vectorFound[0] = true;
			}
			return new ColorResolvingVisitor(context, super.a(namespace, name));
		}
	}

	// Replaces color resource references with literal colors
	private static class ColorResolvingVisitor extends c.a.a.e_2 {
		private Context context;

		public ColorResolvingVisitor(Context pContext, c.a.a.e_2 ev) {
			super(ev);
			context = pContext;
		}

		/**
		 * Wraps each nested result as well, so the color rewriting applies at every depth below
		 * the tracker.
		 */
		@Override
		public c.a.a.e_2 a(String namespace, String name) {
			return new ColorResolvingVisitor(context, super.a(namespace, name));
		}

		/**
		 * For fillColor and strokeColor, any value not already a color is replaced. A reference
		 * whose top byte is 0x01 (the Android framework package) is resolved through the context's
		 * resources; any other value or a failed lookup becomes opaque black, typed
		 * TYPE_INT_COLOR_ARGB8. For tint, only such framework references are resolved; otherwise
		 * the method returns early and never calls super.a. All other attributes pass through
		 * unchanged.
		 */
		@Override
		public void a(String namespace, String name, int resourceId, int type, Object value) {
			if (name.equals("fillColor") || name.equals("strokeColor")) {
				if (!(type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT)) {
					if (type == TypedValue.TYPE_REFERENCE) {
						try {
							// Example: reference 0x01060000 has top byte 0x01 and is resolved; app
							// reference 0x7f050001 has top byte 0x7f and is not.
							int isColor = ((Integer) value >> 24) & 0xFF;
							if (isColor == 1) {
								type = TypedValue.TYPE_INT_COLOR_ARGB8;
								value = (int) context.getResources().getColor((int) value);
							} else value = (int) 0xFF000000;
						} catch (Exception e) {
							value = (int) 0xFF000000;
						}
					} else value = (int) 0xFF000000;
					type = TypedValue.TYPE_INT_COLOR_ARGB8;
				}
			} else if (name.equals("tint")) {
				if (!(type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT)) {
					if (type == TypedValue.TYPE_REFERENCE) {
						try {
							int isColor = ((Integer) value >> 24) & 0xFF;
							if (isColor == 1) {
								type = TypedValue.TYPE_INT_COLOR_ARGB8;
								value = (int) context.getResources().getColor((int) value);
							} else return;
						} catch (Exception e) {
							return;
						}
					} else return;
				}
			}
			super.a(namespace, name, resourceId, type, value);
		}
	}

}
