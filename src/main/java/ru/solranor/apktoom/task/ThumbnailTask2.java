/*
 * Produces a 48-pixel thumbnail for a file on a background thread and sets it on an ImageView only
 * if the view still carries the tag captured at construction, so a recycled view is left alone.
 * loadThumbnail first checks a bitmap cache keyed by the file and the extra string. On a miss it
 * reads a stream given through setSource, draws a folder icon, or picks a decoder by file name;
 * successful decodes are scaled, optionally outlined and cached. Fallback icons from IconCache are
 * returned uncached. setSource and setExtra must be called before execute.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.ApkIconReader;
import ru.solranor.apktoom.util.ApkInfo;
import ru.solranor.apktoom.util.ApkScanner;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.BitmapUtils;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.Constants;
import ru.solranor.apktoom.util.FileIconResolver;
import ru.solranor.apktoom.util.FileTypes;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.IconCache;

public class ThumbnailTask2 extends AsyncTask {
    private Context context;
    private ImageView imageView;
    /**
     * readFully and isApk choose how a stream from setSource is read; readFully is checked first,
     * so it wins when both are set.
     */
    private boolean readFully, isApk;
    private InputStream inputStream;
    /**
     * tag is the view tag at creation time. extra is part of the cache key, and folder icons under
     * /data/app/ append to it.
     */
    private String tag, extra;
    private int outlineColor;
    private IconCache iconFactory;

    public ThumbnailTask2(Context context, ImageView imageView) {
        this.context = context;
        this.imageView = imageView;
        // The ImageView must have a non-null tag, since toString is called on it here and again in
        // showThumbnail.
        tag = this.imageView.getTag().toString();
        extra = "";
        inputStream = null;
        readFully = false;
        isApk = false;
        iconFactory = new IconCache(context);
        iconFactory.setRoundIcons(AppSettings.roundIcons);
        outlineColor = ColorUtils.getColor(context, R.color.ic_outline_color);
    }

    /**
     * Only file[0] is used. It stays the cache key even when the image data come from the stream.
     */
    protected Bitmap loadThumbnail(File... file) {
        File file0 = file[0];
        // A cache hit skips every branch below, so a stream given through setSource is closed
        // here instead.
        Bitmap result = BitmapUtils.getCachedBitmap(file0, extra);
        if (result != null && inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException ignored) {}
        }
        if (result == null) {
            if (inputStream != null) {
                // With readFully the whole stream is read into a byte array so the same bytes can
                // be tried first as a drawable and then by ApkIconReader.
                if (readFully) {
                    try {
                        byte[] fontBytes = org.b.a.a.f.b(inputStream);
                        Drawable fontDrawable = BitmapUtils.loadBinaryDrawable(context, fontBytes);
                        
                        if (fontDrawable != null) {
                            result = BitmapUtils.drawableToBitmap(fontDrawable);
                            result = BitmapUtils.scaleToFit(result, 48);
                            if (AppSettings.iconsOutline) {
                                result = BitmapUtils.addOutline(result, 1, outlineColor);
                            }
                            BitmapUtils.cacheBitmap(result, file0, extra);
                        } else {
                            ApkIconReader ar = new ApkIconReader(context, fontBytes);
                            if (ar != null && ar.isValid()) {
                                result = BitmapUtils.scaleBitmap(ar.getImage(), 48, 48);
                                if (AppSettings.iconsOutline) {
                                    result = BitmapUtils.addOutline(result, 1, outlineColor);
                                }
                                BitmapUtils.cacheBitmap(result, file0, extra);
                            } else {
                                // When neither reader can use the bytes, a text icon is returned
                                // without caching, so a later call will try again.
                                result = iconFactory.createIcon(ColorUtils.getColor(context, R.color.colorText), R.drawable.ic_text);
                            }
                        }
                    } catch (Exception e) {
                        result = iconFactory.createIcon(ColorUtils.getColor(context, R.color.colorText), R.drawable.ic_text);
                    } finally {
                        try {
                            // Each stream branch closes the stream in finally, so the stream is
                            // closed whether decoding succeeds or fails.
                            inputStream.close();
                        } catch (IOException ignored) {}
                    }
                } else if (isApk) {
                    try {
                        ApkIconReader ar = new ApkIconReader(context, inputStream);
                        if (ar != null && ar.isValid()) {
                            result = BitmapUtils.scaleBitmap(ar.getImage(), 48, 48);
                            if (AppSettings.iconsOutline) {
                                result = BitmapUtils.addOutline(result, 1, outlineColor);
                            }
                            BitmapUtils.cacheBitmap(result, file0, extra);
                        } else {
                            // Throwing here sends an unreadable APK stream to the same text-icon
                            // fallback as a read error.
                            throw new NullPointerException();
                        }
                    } catch (Exception e) {
                        result = iconFactory.createIcon(ColorUtils.getColor(context, R.color.colorText), R.drawable.ic_text);
                    } finally {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {}
                    }
                } else {
                    try {
                        result = BitmapUtils.decodeScaledBitmap(inputStream, 48);
                        if (AppSettings.iconsOutline) {
                            result = BitmapUtils.addOutline(result, 1, outlineColor);
                        }
                        BitmapUtils.cacheBitmap(result, file0, extra);
                    } catch (Exception e) {
                        // A failed decode from a plain stream gives a grey image icon.
                        result = iconFactory.createIcon(0xFF888888, R.drawable.ic_image);
                    } finally {
                        try {
                            inputStream.close();
                        } catch (IOException ignored) {}
                    }
                }
            } else if (file0.isDirectory()) {
                int color = ColorUtils.getColor(context,
                    AppSettings.lightTheme ? R.color.colorFolderLight : R.color.colorFolderDark);
                // Folders under /data/app/ get the folder icon with the owning app's icon drawn
                // over it when a package name is found for the path.
                if (file0.getAbsolutePath().startsWith("/data/app/")) {
                    try {
                        ApkScanner apkScanner = new ApkScanner(context);
                        apkScanner.init();
                        String packageName = apkScanner.findPackageName(
                            file0.getAbsolutePath().substring(Constants.DATA_APP_DIR.length()));
                        if (packageName != null) {
                            // The round-icon setting and folder color are added to the cache key
                            // so a change of theme or icon shape does not reuse an old overlay.
                            // The field itself is changed, so the suffix stays for the rest of
                            // this task.
                            extra += (String.valueOf(AppSettings.roundIcons) + String.valueOf(color));
                            PackageManager pm = context.getPackageManager();
                            PackageInfo pInfo = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                            Bitmap icon = iconFactory.createIcon(color, R.drawable.ic_folder);
                            result = BitmapUtils.overlayDrawable(icon, pInfo.applicationInfo.loadIcon(pm));
                            BitmapUtils.cacheBitmap(result, file0, extra);
                            return result;
                        }
                    } catch (Exception ignore) {
                    }
                }
                // Reached for ordinary folders and for any failure or missing package in the
                // lookup above. This plain folder icon is not cached.
                result = iconFactory.createIcon(color, R.drawable.ic_folder);
            } else {
                String name = file0.getName().toLowerCase();
                // For names FileTypes treats as images, ApkIconReader is tried on the file first.
                // If it is not valid and the name ends in .xml, the file is loaded as an XML
                // drawable. When both fail, control reaches the generic icon after this chain.
                if (FileTypes.isImage(name)) {
                    ApkIconReader ar = new ApkIconReader(context, file0);
                    if (ar != null && ar.isValid()) {
                    	try {
                            result = BitmapUtils.scaleBitmap(ar.getImage(), 48, 48);
                            if (AppSettings.iconsOutline) {
                                result = BitmapUtils.addOutline(result, 1, outlineColor);
                            }
                            BitmapUtils.cacheBitmap(result, file0, extra);
                            // A failure after a valid reader is swallowed, and control also ends
                            // at the generic icon.
                            return result;
                        } catch (Exception ignore) {
                        }
					} else if (name.endsWith(".xml")) {
						// Try loading as an XML drawable
						try {
							Drawable xmlDrawable = BitmapUtils.loadDrawable(context, file0);
							if (xmlDrawable != null) {
								result = BitmapUtils.drawableToBitmap(xmlDrawable);
								result = BitmapUtils.scaleToFit(result, 48);
								if (AppSettings.iconsOutline) {
									result = BitmapUtils.addOutline(result, 1, outlineColor);
								}
								BitmapUtils.cacheBitmap(result, file0, extra);
								return result;
							}
						} catch (Exception ignore) {
						}
                    }
                } else if (name.endsWith(".apk")) {
                    // APK files use the icon from ApkInfo; otherwise a grey APK icon is returned.
                    // This branch always returns here.
                    ApkInfo apkInfo = new ApkInfo(context, file0.getAbsolutePath());
                    if (apkInfo.isLoaded() && apkInfo.getIcon() != null) {
                        result = BitmapUtils.drawableToBitmap(apkInfo.getIcon());
                        result = BitmapUtils.scaleToFit(result, 48);
                        if (AppSettings.iconsOutline) {
                            result = BitmapUtils.addOutline(result, 1, outlineColor);
                        }
                        BitmapUtils.cacheBitmap(result, file0, extra);
                    } else {
                        result = iconFactory.createIcon(0xFF888888, R.drawable.ic_apk);
                    }
                    return result;
                } else if (name.endsWith(".apks") || name.endsWith(".xapk") || name.endsWith(".apkm")) {
                	// A .apkm file without an archive signature is not opened as a zip and gets
                	// the usual icon for its name.
                	if (name.endsWith(".apkm") && !FileUtils.hasArchiveSignature(file0)) {
                		int[] icon = FileIconResolver.getFileIcon(context, name);
						return iconFactory.createIcon(icon[1], icon[0]);
                	} else {
                        ZipFile zipFile = null;
                        try {
                            zipFile = new ZipFile(file0);
                            // A top-level icon.png entry is preferred. A decode failure falls
                            // through to scanning the entries.
                            ZipEntry sourceIconEntry = zipFile.getEntry("icon.png");
                            if (sourceIconEntry != null) {
                                try {
                                    InputStream iconInputStream = zipFile.getInputStream(sourceIconEntry);
                                    result = BitmapUtils.decodeScaledBitmap(iconInputStream, 48);
                                    if (AppSettings.iconsOutline) {
                                        result = BitmapUtils.addOutline(result, 1, outlineColor);
                                    }
                                    BitmapUtils.cacheBitmap(result, file0, extra);
                                    iconInputStream.close();
                                    return result;
                                } catch (Exception ignore) {
                                }
                            }
                            Enumeration<? extends ZipEntry> entries = zipFile.entries();
                            byte[] buf = new byte[Constants.getBufferSize()];
                            while (entries.hasMoreElements()) {
                                ZipEntry sourceFileEntry = entries.nextElement();
                                // Only .apk entries at the archive root are tried, in entry order.
                                // Each is copied to a temp file in the cache path, and the first
                                // one with a loadable icon is used.
                                if (sourceFileEntry.getName().toLowerCase().endsWith(".apk")
                                        && (!sourceFileEntry.getName().contains(File.separator))) {
                                    File destFile = File.createTempFile("AM_TempApkITs_",
                                        ".tmp", new File(AppSettings.cachePath));
                                    try {
                                    InputStream in = zipFile.getInputStream(sourceFileEntry);
                                    FileOutputStream out = new FileOutputStream(destFile);
                                    try {
                                        int n;
                                        while ((n = in.read(buf)) != -1) {
                                            out.write(buf, 0, n);
                                        }
                                    } finally {
                                        in.close();
                                        out.close();
                                    }
                                    ApkInfo apkInfo = new ApkInfo(context, destFile.getAbsolutePath());
                                    if (apkInfo.isLoaded() && apkInfo.getIcon() != null) {
                                        result = BitmapUtils.drawableToBitmap(apkInfo.getIcon());
                                        result = BitmapUtils.scaleToFit(result, 48);
                                        if (AppSettings.iconsOutline) {
                                            result = BitmapUtils.addOutline(result, 1, outlineColor);
                                        }
                                        BitmapUtils.cacheBitmap(result, file0, extra);
                                        destFile.delete();
                                        return result;
                                    } else {
                                        destFile.delete();
                                    }
                                    } finally {
                                        // The finally block deletes the temp file as well, so it
                                        // is removed whether the copy succeeds, the icon loads or
                                        // an exception is thrown.
                                        destFile.delete();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Errors opening or reading the archive are printed, and control then
                            // reaches the generic icon for the name, as it does for an archive
                            // with no usable icon.
                            e.printStackTrace();
                        } finally {
                            if (zipFile != null) {
                                try {
                                    zipFile.close();
                                } catch (IOException ignored) {}
                            }
                        }
					}
				} else if (FileTypes.isVideo(name)) {
					try {
						// MICRO_KIND asks for the small video thumbnail, which is then scaled to
						// fit 48. A failure gives the colored video icon.
						result = ThumbnailUtils.createVideoThumbnail(file0.getAbsolutePath(),
                            MediaStore.Images.Thumbnails.MICRO_KIND);
                        result = BitmapUtils.scaleToFit(result, 48);
                        if (AppSettings.iconsOutline) {
                            result = BitmapUtils.addOutline(result, 1, outlineColor);
                        }
                        BitmapUtils.cacheBitmap(result, file0, extra);
                    } catch (Exception e) {
                        result = iconFactory.createIcon(ColorUtils.getColor(context, R.color.colorVideo), R.drawable.ic_video);
                    }
                    return result;
                } else {
					try {
						// Any other name is tried as a bitmap; a failure gives a grey image icon.
						// Both outcomes return directly.
						result = BitmapUtils.loadScaledBitmap(file0, 48);
                        if (AppSettings.iconsOutline) {
                            result = BitmapUtils.addOutline(result, 1, outlineColor);
                        }
                        BitmapUtils.cacheBitmap(result, file0, extra);
                    } catch (Exception e) {
                        result = iconFactory.createIcon(0xFF888888, R.drawable.ic_image);
                    }
                    return result;
                }
				// Reached for image or .xml names that no reader could draw and for .apks, .xapk
				// and .apkm archives without a usable icon. Index 1 of the resolver's array is
				// passed as the color and index 0 as the drawable.
				int[] icon = FileIconResolver.getFileIcon(context, name);
				result = iconFactory.createIcon(icon[1], icon[0]);
            }
        }
        return result;
    }

    protected void showThumbnail(Bitmap result) {
        // Runs on the UI thread. A null result leaves the current image in place.
        if (imageView.getTag().toString().equals(tag)) {
            if (result != null) {
                imageView.setImageBitmap(result);
            }
        }
    }

    /**
     * The task takes over the stream: loadThumbnail closes it in every path that uses it,
     * including a cache hit.
     */
    public void setSource(InputStream is, boolean rf, boolean apk) {
        inputStream = is;
        readFully = rf;
        isApk = apk;
    }

    /**
     * extra is part of the cache key, so different extra strings cache separate bitmaps for the
     * same file.
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }


	@Override
	protected Object doInBackground(Object[] p1)
	{
		// Copies the varargs into a File[] so loadThumbnail gets a typed array whatever the
		// runtime component type of p1 is.
		return loadThumbnail(java.util.Arrays.copyOf(p1, p1.length, File[].class));
	}


	@Override
	protected void onPostExecute(Object result)
	{
		showThumbnail((Bitmap) result);
	}
    
    
}
