/*
 * Loads, scales, squares, circle-crops, outlines and saves bitmaps, and turns compiled binary
 * vector XML into Drawables. Loading goes through decodeOptimizedBitmap or decodeScaledBitmap:
 * each first reads only the image bounds, picks a power-of-two sample size with
 * calculateInSampleSize, decodes, and then scales with scaleToFit. Saving goes through saveBitmap,
 * which picks an encoder by extension and sends PNG and unknown extensions to saveQuantizedPng.
 * Thumbnails are stored under a SHA-1 key built from the source file's length, modification time,
 * path and a name, so cacheBitmap and getCachedBitmap must build that key the same way.
 */
package ru.solranor.apktoom.util;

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

public class BitmapUtils {
    
    /**
     * Icon edge lengths in pixels, paired by index with densityNames. exportIcons walks both
     * arrays together, so they must keep the same length and order; for example, index 3 pairs 96
     * with xhdpi.
     */
    public static final int[] iconSizes = {
        36,
        48,
        72,
        96,
        144,
        192
    };

    public static final String[] densityNames = {
        "ldpi",
        "mdpi",
        "hdpi",
        "xhdpi",
        "xxhdpi",
        "xxxhdpi"
    };
    
    /**
     * Needs options filled by a bounds-only decode. Returns the largest power of two that keeps
     * both halved dimensions at or above reqSize, or 1 when the image already fits. Example:
     * 1000x800 with reqSize 100 halves to 500x400; sizes 1, 2 and 4 pass (400/4 = 100), 8 fails
     * (50), so the result is 8 and the decode is 125x100.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqSize) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqSize || width > reqSize) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) >= reqSize
                && (halfWidth / inSampleSize) >= reqSize) { inSampleSize *= 2; }
        }
        return inSampleSize;
    }
    
    public static Bitmap createBlankBitmap(int size) {
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.TRANSPARENT);
        return result;
    }
    
    /**
     * Centers the bitmap on a transparent square whose edge is the larger dimension. For example,
     * 100x60 is drawn at (0, 20) on a 100x100 canvas; an odd difference rounds the offset down.
     */
    public static Bitmap makeSquare(Bitmap bitmap) {
        int size = Math.max(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2,
            (size - bitmap.getHeight()) / 2, null);
        return result;
    }
    
    /**
     * Makes the longer side exactly reqSize and keeps the aspect ratio for the other side, which
     * never drops below 1 pixel. For example, 300x100 with reqSize 48 gives 48x16. Square and tall
     * images take the else branch. Small images are enlarged as well.
     */
    public static Bitmap scaleToFit(Bitmap bitmap, int reqSize) {
        int scaledWidth = bitmap.getWidth();
        int scaledHeight = bitmap.getHeight();
        if (scaledWidth > scaledHeight) {
            scaledHeight = Math.max(1, Math.abs(scaledHeight * reqSize / scaledWidth));
            scaledWidth = reqSize;
        } else {
            scaledWidth = Math.max(1, Math.abs(scaledWidth * reqSize / scaledHeight));
            scaledHeight = reqSize;
        }
        return scaleBitmap(bitmap, scaledWidth, scaledHeight);
    }
    
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
    }
    
    /**
     * Copies base into a new bitmap of the same size and draws the overlay into the bottom-right
     * quarter; on a 96x96 base it covers 48..96 on both axes.
     */
    public static Bitmap overlayDrawable(Bitmap base, Drawable overlay) {
        int width = base.getWidth();
        int height = base.getHeight();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(base, 0, 0, paint);
        overlay.setBounds(width / 2, height / 2, width, height);
        overlay.draw(canvas);
        return result;
    }
    
    /**
     * Squares the image, optionally circle-crops it, and draws it unscaled at offset 27,27 on a
     * transparent 162x162 canvas, so a 108-pixel square fits exactly with a 27-pixel margin on
     * every side.
     */
    public static Bitmap createIconBitmap(Bitmap original, boolean useRadius) {
        Bitmap bitmap = makeSquare(original);
        if (useRadius) {
            bitmap = makeCircular(bitmap);
        }
        Bitmap result = createBlankBitmap(162);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.TRANSPARENT);
        canvas.drawBitmap(bitmap, 27, 27, null);
        return result;
    }
    
    /**
     * Returns a BitmapDrawable's own bitmap when it has one. Any other drawable is rendered at its
     * intrinsic size, falling back to 1x1 when a dimension is reported as zero or negative, as
     * with color drawables that have no size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable ) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
    
    /**
     * A bitmap-backed drawable is rescaled to width x height, and any other drawable is rendered
     * into a new bitmap of exactly that size, so the aspect ratio is not kept in either case.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return scaleBitmap(bitmapDrawable.getBitmap(), width, height);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
    
    /**
     * decodeOptimizedBitmap has already fitted the image to reqSize, so the outer scaleToFit
     * targets the same size.
     */
    public static Bitmap loadScaledBitmap(File file, int reqSize) {
        return scaleToFit(decodeOptimizedBitmap(file, reqSize), reqSize);
    }
    
    /**
     * Finds a thumbnail written by cacheBitmap. Because the key changes whenever the source's
     * length, modification time or path changes, stale entries are simply not found. If the key
     * path is not a regular file, deletion is attempted and null is returned; any exception also
     * gives null.
     */
    public static Bitmap getCachedBitmap(File source, String name) {
        try {
            String key = Toaster.hash(String.format("%d-%d-%s-%s",
                new Object[] { source.length(), source.lastModified(), source.getAbsolutePath(), name }),
                "SHA-1");
            File file = new File(AppSettings.thumbnailsPath, key);
            if (file.exists()) {
                if (file.isFile()) {
                    return BitmapFactory.decodeFile(file.getAbsolutePath());
                }
                file.delete();
            }
        } catch (Exception e) { e.printStackTrace(); }
        return null;
    }
    
    /**
     * The byte array is decoded twice: first with inJustDecodeBounds to choose inSampleSize, then
     * for the subsampled pixels, which scaleToFit brings to reqSize.
     */
    public static Bitmap decodeScaledBitmap(InputStream stream, int reqSize) {
        byte[] bytes = f.b(stream);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inSampleSize = calculateInSampleSize(options, reqSize);
        options.inJustDecodeBounds = false;
        return scaleToFit(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options), reqSize);
    }
    
    /**
     * Unlike the File overload, this returns decodeOptimizedBitmap's result without a second
     * scaleToFit.
     */
    public static Bitmap loadScaledBitmap(String path, int reqSize) {
        return decodeOptimizedBitmap(new File(path), reqSize);
    }
    
    public static Bitmap renderSvgBitmap(String filepath, int width, int height) throws com.c.a.k {
        com.c.a.h svg = com.c.a.h.a(filepath);
        svg.a(width);
        svg.b(height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.TRANSPARENT);
        svg.a(canvas);
        return bitmap;
    }
    
    /**
     * try-with-resources closes the stream on every path, and any error, including a missing file,
     * yields null.
     */
    public static Drawable loadDrawable(Context context, File file) {
        Drawable result;
        try (FileInputStream input = new FileInputStream(file)) {
            result = loadDrawable(context, input);
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    public static Drawable loadDrawable(Context context, InputStream stream) {
        Drawable result;
        try {
            result = loadBinaryDrawable(context, f.b(stream));
        } catch (Exception e) {
            result = null;
        }
        return result;
    }
    
    /**
     * Only data that starts with the four bytes of Constants.binaryXmlHeader is tried; anything
     * else returns null. copyOfRange pads a shorter array with zeros, so short input fails the
     * comparison instead of throwing. decodeBinaryXml returns null unless a vector element was
     * present. Any exception during parsing or inflation leaves the result null.
     */
    public static Drawable loadBinaryDrawable(Context context, byte[] bytes) {
        Drawable result = null;
        if (bytes != null && Arrays.equals(Arrays.copyOfRange(bytes, 0, 4),
            Constants.binaryXmlHeader)) {
            try {
                bytes = decodeBinaryXml(context, bytes);
                if (bytes != null) {
                    XmlPullParser xml;
                    // XmlBlock is not public API, so it is reached by reflection: its byte[]
                    // constructor wraps the compiled XML, and newParser gives a parser over it.
                    Class<?> xmlBlockClass = Class.forName("android.content.res.XmlBlock");
                    Constructor<?> xmlBlockConstructor = xmlBlockClass.getConstructor(new Class[] { byte[].class });
                    Method newParserMethod = xmlBlockClass.getDeclaredMethod("newParser");
                    xmlBlockConstructor.setAccessible(true);
                    newParserMethod.setAccessible(true);
                    Object xmlBlock = xmlBlockConstructor.newInstance(new Object[] { bytes });
                    xml = (XmlPullParser) newParserMethod.invoke(xmlBlock);
                    // API 24 and above inflate through Drawable.createFromXml. Older versions use
                    // VectorDrawableCompat.createFromXmlInner, which expects the parser to be
                    // already on the root start tag, so the loop advances it there first.
                    if (Build.VERSION.SDK_INT >= 24) {
                        result = Drawable.createFromXml(context.getResources(), xml);
                    } else {
                        AttributeSet as = Xml.asAttributeSet(xml);
                        int type;
                        while ((type = xml.next()) != XmlPullParser.START_TAG) { }
                        result = androidx.vectordrawable.graphics.drawable.VectorDrawableCompat.createFromXmlInner(context.getResources(), xml, as, null);
                    }
                }
            } catch (Exception e) { }
        }
        return result;
    }

    /**
     * The visitor chain puts VectorDetectingVisitor in front of writer, so each element is checked
     * for the vector name and its attributes pass through TintFixingVisitor before reaching
     * writer. The one-element array carries the flag out of the visitor. writer.b() is returned
     * only when the flag is set; otherwise the result is null.
     */
    public static byte[] decodeBinaryXml(Context context, byte[] data) throws IOException {
        final boolean[] vectorFound = new boolean[] { false };
        c.a.a.b_2 reader = new c.a.a.b_2(data);
        c.a.a.d_2 writer = new c.a.a.d_2();
        reader.a(new VectorDetectingVisitor(writer, vectorFound, context));
        if (vectorFound[0]) {
            return writer.b();
        }
        return null;
    }
    
    /**
     * Compresses the bitmap to PNG (the quality argument has no effect for PNG) into a temp file
     * and passes that file with the destination to LibPngQuant. If that call returns false, the
     * plain temp PNG is copied to the destination instead. Returns the destination, or null on any
     * exception.
     */
    public static File saveQuantizedPng(Bitmap bitmap, File destination) {
        try {
            File temp = File.createTempFile("APKTOOL_M", ".tmpquant");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            FileOutputStream output = new FileOutputStream(temp);
            output.write(stream.toByteArray());
            output.close();
            if (new LibPngQuant().a(temp, destination)) {
                temp.delete();
            } else {
                FileUtils.copyFile(temp, destination);
                temp.delete();
            }
        } catch (Exception e) {
            destination = null;
        }
        return destination;
    }
    
    
    /**
     * Picks the encoder from the lowercased extension: jpg and jpeg use JPEG, webp uses WEBP, bmp
     * hands the whole write to BmpWriter, and gif writes a single frame with GifEncoder. png and
     * any other extension go to saveQuantizedPng. Returns the destination on success and null on
     * failure; a null extension throws inside the try and so also gives null.
     */
    public static File saveBitmap(Bitmap bitmap, File destination, String extension) {
        try {
            Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
            String ext = extension.toLowerCase();
            boolean isAnimated = false;
            if (ext.equals("jpg") || ext.equals("jpeg")) {
                format = Bitmap.CompressFormat.JPEG;
            } else if (ext.equals("webp")) {
                format = Bitmap.CompressFormat.WEBP;
            } else if (ext.equals("bmp")) {
                if (!new BmpWriter().saveBmp(bitmap, destination.getAbsolutePath())) {
                    destination = null;
                }
                return destination;
            } else if (ext.equals("gif")) {
                format = Bitmap.CompressFormat.PNG;
                isAnimated = true;
            } else {
                // png и прочие форматы сохраняются через pngquant
                return saveQuantizedPng(bitmap, destination);
            }
            // The encoded bytes are buffered completely before the file is opened, so an exception
            // during encoding leaves the destination untouched.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            if (isAnimated) {
                GifEncoder encoder = new GifEncoder();
                encoder.start(stream);
                encoder.addFrame(bitmap);
                encoder.finish();
            } else {
                bitmap.compress(format, 100, stream);
            }
            FileOutputStream output = new FileOutputStream(destination);
            output.write(stream.toByteArray());
            output.close();
        } catch (Exception e) {
            destination = null;
        }
        return destination;
    }
    
    /**
     * upscaleToFit is false here, so the circle's diameter is the bitmap's width.
     */
    public static Bitmap makeCircular(Bitmap bitmap) {
        return cropToCircle(bitmap, false);
    }
    
    /**
     * Fits the image to 192, the largest size, once. For each density, a squared icon is written
     * into a subfolder named after the density. When roundIconName is non-null, a circular icon is
     * written as well; it is scaled from the unsquared image, so the aspect ratio of a non-square
     * source changes. mkdir creates only the last folder level, so destPath must already exist.
     * Save results are ignored.
     */
    public static void exportIcons(String destPath, Bitmap original, String iconName, String roundIconName) {
        original = scaleToFit(original, 192);
        Bitmap square = makeSquare(original);
        for (int position=0; position < iconSizes.length; position++) {
            File dir = new File(destPath, densityNames[position]);
            if (!dir.exists()) { dir.mkdir(); }
            saveQuantizedPng(scaleBitmap(square, iconSizes[position], iconSizes[position]),
                new File(dir, iconName + ".png"));
            if (roundIconName != null) {
                saveQuantizedPng(makeCircular(scaleBitmap(original, iconSizes[position], iconSizes[position])),
                    new File(dir, roundIconName + ".png"));
            }
        }
    }
    
    /**
     * XOR with 0x00FFFFFF flips red, green and blue and keeps alpha, so opaque red 0xFFFF0000
     * becomes cyan 0xFF00FFFF. The source is recycled, so callers must not use it afterwards.
     */
    public static Bitmap invertColors(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        int pixels[] = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int position = (row * width) + col;
                pixels[position] = pixels[position] ^ 0x00FFFFFF;
            }
        }
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        result.setPixels(pixels, 0, width, 0, 0, width, height);
        source.recycle();
        return result;
    }
    
    
    /**
     * Builds a canvas larger by strokeWidth on every side and stamps the source at offsets 0 to
     * 2*strokeWidth along the top edge, the left edge and the diagonal. SRC_IN then paints every
     * covered pixel with strokeColor, keeping that pixel's alpha, and the original is drawn on top
     * at (strokeWidth, strokeWidth). For example, 100x100 with strokeWidth 4 gives 108x108.
     */
    public static Bitmap addOutline(Bitmap source, int strokeWidth, int strokeColor) {
        int width = source.getWidth();
        int height = source.getHeight();
        Paint pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        Rect src = new Rect(0, 0, width, height);
        Rect dst = new Rect(strokeWidth, strokeWidth, width+strokeWidth, height+strokeWidth);
        Bitmap bmStroke = Bitmap.createBitmap(width+(strokeWidth*2),
            height+(strokeWidth*2), Bitmap.Config.ARGB_8888);
        Canvas cs = new Canvas(bmStroke);
        for (int i=0; i <= strokeWidth * 2; i++) {
            cs.drawBitmap(source, src, new Rect(i, 0, width+i, height), pnt);
            cs.drawBitmap(source, src, new Rect(0, i, width, height+i), pnt);
            cs.drawBitmap(source, src, new Rect(i, i, width+i, height+i), pnt);
        }
        cs.drawColor(strokeColor, PorterDuff.Mode.SRC_IN);
        cs.drawBitmap(source, src, dst, pnt);
        return bmStroke;
    }
    
    /**
     * The edge is the shorter side when upscaleToFit is true and the width otherwise. Because the
     * source and destination rects are the same, the bitmap is not scaled: only its top-left min x
     * min square is used.
     */
    public static Bitmap cropToCircle(Bitmap bitmap, boolean upscaleToFit) {
        Bitmap result = null;
        int min = upscaleToFit ? Math.min(bitmap.getWidth(), bitmap.getHeight()) : bitmap.getWidth();
        result = Bitmap.createBitmap(min, min, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, min, min);
        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        // Only the disc's alpha matters, because SRC_IN keeps the bitmap's colors wherever the
        // disc is opaque and clears everything outside it.
        paint.setColor(0xFF424242);
        canvas.drawCircle(min/2, min/2, min/2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return result;
    }
    
    /**
     * A file named .png that FileUtils.isPng accepts is first passed with a temp file to
     * LibPngQuant, and the temp file is decoded when that call returns true. Otherwise, or on
     * IOException, the original path is decoded. Decoding then runs bounds first, applies the
     * subsample, and finishes with scaleToFit.
     */
    public static Bitmap decodeOptimizedBitmap(File source, int reqSize) {
        String srcPath = null;
        File temp = null;
        if (source.getName().toLowerCase().endsWith(".png") && FileUtils.isPng(source)) {
            try {
                temp = File.createTempFile("APKTOOL_M", ".tmpquant");
                srcPath = new LibPngQuant().a(source, temp) ?
                temp.getAbsolutePath() : source.getAbsolutePath();
            } catch (IOException e) {
                srcPath = source.getAbsolutePath();
            }
        } else {
            srcPath = source.getAbsolutePath();
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        options.inSampleSize = calculateInSampleSize(options, reqSize);
        options.inJustDecodeBounds = false;
        try {
            return scaleToFit(BitmapFactory.decodeFile(srcPath, options), reqSize);
        } finally {
            // Runs even if decoding throws, and also removes a temp file that was created but not
            // used.
            if (temp != null) { temp.delete(); }
        }
    }
    
    /**
     * The key must match getCachedBitmap's format exactly. Any existing entry is deleted first,
     * and then the bitmap is written through saveQuantizedPng.
     */
    public static void cacheBitmap(Bitmap bitmap, File source, String name) {
        String key = Toaster.hash(String.format("%d-%d-%s-%s",
            new Object[] { source.length(), source.lastModified(), source.getAbsolutePath(), name }),
            "SHA-1");
        File file = new File(AppSettings.thumbnailsPath, key);
        if (file.exists()) { file.delete(); }
        saveQuantizedPng(bitmap, file);
    }
    
    /**
     * Counts each pixel value after a copy to ARGB_4444, which keeps 4 bits per channel, so nearly
     * equal colors fall into one bucket. Only a strictly greater count replaces the leader, so a
     * tie goes to the entry HashMap iteration reaches first. A winner of 0 (transparent black) is
     * returned as -1, which is opaque white, and a null bitmap gives 0xFF444444.
     */
    public static int dominantColor(Bitmap bitmap){
        if (bitmap != null){
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            int size = width * height;
            int pixels[] = new int[size];
            Bitmap bitmap2 = bitmap.copy(Bitmap.Config.ARGB_4444, false);
            bitmap2.getPixels(pixels, 0, width, 0, 0, width, height);
            HashMap<Integer,Integer> colorMap = new HashMap<Integer,Integer>();
            int color = 0, max = 0, dominateColor = 0;
            for (int i=0;i<pixels.length;i++)
            {
                color = pixels[i];
                Integer counter = colorMap.get(new Integer(color));
                if ( counter == null ) counter = new Integer(0);
                counter++;
                colorMap.put(new Integer(color),new Integer(counter));
            }
            for (Map.Entry<Integer, Integer> entry : colorMap.entrySet())
            {
                if ( entry.getValue() > max )
                {
                    max = entry.getValue();
                    dominateColor = entry.getKey();
                }
            }
            return (dominateColor == 0) ? -1 : dominateColor;
        }
        else
            return 0xFF444444;
    }
    
    /**
     * Each child element gets a new TintFixingVisitor wrapped around the next visitor, so
     * attribute rewriting applies at every depth. The context resolves color resource ids.
     */
    private static class TintFixingVisitor extends c.a.a.e_2 {
        
        private Context context;
        
        public TintFixingVisitor(Context context, c.a.a.e_2 next) {
            super(next);
            this.context = context;
        }

        @Override
        public c.a.a.e_2 a(String ns, String name) {
            return new TintFixingVisitor(context, super.a(ns, name));
        }
        
        @Override
        public void a(String ns, String name, int resourceId, int type, Object obj) {
            if ((name.equals("fillColor") || name.equals("strokeColor")) &&
                (type < 28 || type > 31)) {
                // ссылка на системный цвет (пакет 0x01) заменяется его значением, иначе чёрный
                try {
                    if (type != 1 || ((((Integer) obj).intValue() >> 24) & 0xFF) != 1) {
                        obj = Color.BLACK;
                    } else {
                        obj = context.getResources().getColor(((Integer) obj).intValue());
                    }
                } catch (Exception e) {
                    obj = Color.BLACK;
                }
                type = 28;
            } else if (name.equals("tint") && (type < 28 || type > 31)) {
                // сохраняется только ссылка на системный цвет, иначе атрибут пропускается
                try {
                    if (type != 1 || ((((Integer) obj).intValue() >> 24) & 0xFF) != 1) {
                        return;
                    }
                    obj = context.getResources().getColor(((Integer) obj).intValue());
                } catch (Exception e) {
                    return;
                }
                type = 28;
            }
            super.a(ns, name, resourceId, type, obj);
        }
    }
    
    /**
     * Head of the visitor chain used by decodeBinaryXml. It sets the shared flag when an element
     * named vector begins and wraps every element's visitor in TintFixingVisitor.
     */
    private static class VectorDetectingVisitor extends c.a.a.c_2 {
        private final boolean[] vectorFound;
        private final Context context;

        VectorDetectingVisitor(c.a.a.e_2 next, boolean[] vectorFound, Context context) {
            super(next);
            this.vectorFound = vectorFound;
            this.context = context;
        }

        @Override
        public c.a.a.e_2 a(String ns, String name) {
            if (name.equals("vector")) {
                vectorFound[0] = true;
            }
            return new TintFixingVisitor(context, super.a(ns, name));
        }
    }
    
}
