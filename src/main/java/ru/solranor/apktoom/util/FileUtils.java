/*
 * Static helpers and listener classes behind a file browser that handles APKs, split-APK bundles,
 * dex files, archives, images and keystores. openFile and the populate and show menu methods pick
 * a popup menu by file extension or header bytes. Item callbacks open dialogs whose listeners
 * start AsyncTasks on the thread pool, and show a retry toast when the pool rejects a job. Dialog
 * steps share small int arrays: the caller sets slot 1 before showSignatureDialog, the confirm
 * listener writes the signing mode into slot 0, and the runnable posted afterwards reads it.
 * Timestamped temporary folders hold extracted or copied APKs, and cleanup runnables delete them.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.CRC32;
import java.util.zip.Checksum;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lib.core.FileOperationException;
import lib.io.DirectoryUtils;
import org.apache.commons.io.IOUtils;

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.task.AbstractTask;
import ru.solranor.apktoom.task.AlignTask;
import ru.solranor.apktoom.task.ApkCheckTask;
import ru.solranor.apktoom.task.ApkExtractTask;
import ru.solranor.apktoom.task.ApkRebuildTask;
import ru.solranor.apktoom.task.ApkSignHelper;
import ru.solranor.apktoom.task.ApksConvertTask;
import ru.solranor.apktoom.task.CompressTask;
import ru.solranor.apktoom.task.DecompileTask;
import ru.solranor.apktoom.task.DeleteTask;
import ru.solranor.apktoom.task.DexConvertTask;
import ru.solranor.apktoom.task.FrameworkImportTask;
import ru.solranor.apktoom.task.HashVerifyTask;
import ru.solranor.apktoom.task.ImageConvertTask;
import ru.solranor.apktoom.task.InvertImagesTask;
import ru.solranor.apktoom.task.ImageVectorizeTask;
import ru.solranor.apktoom.task.OptimizeTask;
import ru.solranor.apktoom.task.OptimizeTask2;
import ru.solranor.apktoom.task.PngQuantTask;
import ru.solranor.apktoom.task.PreviewTask;
import ru.solranor.apktoom.task.RenameTask;
import ru.solranor.apktoom.task.RestoreTask;
import ru.solranor.apktoom.task.SignTask;
import ru.solranor.apktoom.task.SignatureMatchTask;
import ru.solranor.apktoom.task.SmaliTask;
import ru.solranor.apktoom.task.SplitArchTask;
import ru.solranor.apktoom.task.SplitInstallTask;
import ru.solranor.apktoom.task.SplitTask;
import ru.solranor.apktoom.util.FileBrowserList;
import ru.solranor.apktoom.util.files.ResourceUtils;
import ru.solranor.apktoom.util.text.SearchHistory;
import ru.solranor.apktoom.view.CustomListView;
import ru.solranor.apktoom.view.PermissionListAdapter;

/**
 * Every method of the outer class is static, so no instance is ever needed. The nested classes are
 * listeners and runnables. Each keeps what it needs in fields set by its constructor, plus shared
 * arrays that other dialog steps write into.
 */
public class FileUtils {

	/**
	 * Lowercase extensions without the dot. openFile matches them with endsWith against the
	 * lowercased name and sends matching files to the preview activity. populateFileMenu compares
	 * them, ignoring case, to decide whether to show the vectorize and invert items. An entry
	 * added here therefore affects both places.
	 */
	private static final String[] IMAGE_EXTENSIONS = {
		"gif",
		"png",
		"jpg",
		"jpeg",
		"bmp",
		"webp"
	};

	// Reads the little-endian int stored at offset 88 of a file that starts with the expected magic
	public static int readHeaderValue(File fl) {
		// All exits go through early returns. A short read, a header other than
		// Constants.DEX_MAGIC, a missing file or any exception each return 0, so a stored value of
		// 0 cannot be told apart from a failure.
		FileInputStream fs = null;
		try {
			byte[] buffer = new byte[4];
			fs = new FileInputStream(fl);
			// A file shorter than four bytes makes read return fewer bytes, and such a file is
			// treated as not matching.
			if (fs.read(buffer) != buffer.length) return 0;
			if (!Arrays.equals(buffer, Constants.DEX_MAGIC)) return 0;
			// After the four magic bytes the stream sits at offset 4, and skipping 84 more lands
			// on offset 88.
			fs.skip(84);
			if (fs.read(buffer) != buffer.length) return 0;
			// Little-endian assembly: bytes 10 00 00 00 give 16, and 00 01 00 00 give 256. Masking
			// each byte with 0xff stops bytes of 0x80 and above from being sign-extended into the
			// upper bits.
			return (buffer[0] & 0xff) | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
		} catch (Exception e) {
			return 0;
		} finally {
			// Runs on every exit path, including the early returns inside the try block.
			try {
				if (fs != null) fs.close();
			} catch (IOException ignored) {}
		}
	}
	
	/**
	 * Shortcut that sets xposed to false. runFileAction calls this with clone false for the plain
	 * install item (code 3) and true for the session install item (code 4).
	 */
	public static void installApk(Context context, File file, boolean clone) {
		installApk(context, file, false, clone);
	}
	
	/**
	 * On API 26 and later, if the app may not request package installs, the unknown-sources
	 * settings screen for this package opens and the method returns without installing. The user
	 * must choose the action again afterwards. If that screen cannot be started, the code falls
	 * through to the normal path. The xposed and clone flags reach only ApkCheckTask.
	 */
	public static void installApk(Context context, File file, boolean xposed, boolean clone) {
		if (Build.VERSION.SDK_INT >= 26) {
			if (!context.getPackageManager().canRequestPackageInstalls()) {
				try {
					Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
					// The data URI is "package:" followed by this app's package name, so the
					// settings screen opens for this app. FLAG_ACTIVITY_NEW_TASK lets a
					// non-activity Context start it.
					intent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					return;
				} catch (Exception ignored) {}
			}
		}
		// "check_install" defaults to true, so ApkCheckTask checks the APK first. With the setting
		// off, the two-argument installApk hands the file straight to the system installer, and
		// xposed and clone are dropped.
		if (AppSettings.getPrefBoolean(context, "check_install", true)) {
			try {
				// executeOnExecutor throws RejectedExecutionException when the pool cannot accept
				// another job. The user is then told to try again and nothing runs.
				new ApkCheckTask(context, xposed, clone).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		} else installApk(context, file);
	}
	
	/**
	 * Starts ApkExtractTask on file with tempDir as the target folder. Callers pass the file's own
	 * parent for extract-here, a folder named after the file for extract-to-name, or a temporary
	 * folder. The caller must make sure the folder exists.
	 */
	public static void runSplitTask(final Context context,
	final FileBrowser fb, File file, File tempDir) {
		try {
			new ApkExtractTask(context, fb, tempDir).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
		} catch (RejectedExecutionException e) {
			Toaster.showToast(context, R.string.error_try_again);
		}
	}
	
	/**
	 * Only listFilePaths uses this, and only when descending into folders, so the files passed in
	 * at the top level are listed even if they are hidden. The setting is read on each call, not
	 * when the filter is built.
	 */
	static class NonHiddenFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			// Names starting with "." pass only when AppSettings.showHiddenFiles is true.
			return !name.startsWith(".") || AppSettings.showHiddenFiles;
		}
	}
	
	/**
	 * Picks the largest unit not above size. With si false, 1536 gives exp 1 and prefix "Ki", and
	 * 1536/1024 = 1.50, printed "1.50 KiB". With si true, 1500 gives "1.50 kB". Sizes under one
	 * unit print as whole bytes, such as "999 B", and a negative size also takes that branch.
	 * String.format uses the default locale, so the decimal separator can be a comma.
	 */
	public static String formatFileSize(long size, boolean si) {
		int unit = si ? 1000 : 1024;
		if (size < unit) return size + " B";
		// exp is the floor of the base-unit logarithm of size. Even Long.MAX_VALUE only reaches
		// exp 6, the last prefix letter, so charAt stays in range for both unit systems.
		int exp = (int) (Math.log(size) / Math.log(unit));
		// exp 1 maps to index 0 (k or K) and exp 6 to E. The binary form appends "i", as in MiB.
		String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)) + (si ? "" : "i");
		return String.format("%.2f %sB", size / Math.pow(unit, exp), pre);
	}
	
	/**
	 * For content URIs, the resolver's "_display_name" column in the first row is used. For other
	 * schemes, or when the query gives no row or a null name, the last segment of the URI path is
	 * used. The URI must have a scheme, because getScheme() is dereferenced directly.
	 */
	public static String getFileName(Context context, Uri uri) {
		String name = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						name = cursor.getString(cursor.getColumnIndex("_display_name"));
					}
				} finally {
					// Closed in finally, so the cursor is released even if reading the column
					// throws.
					cursor.close();
				}
			}
		}
		// Fallback example: the path /sdcard/Download/app.apk gives app.apk. A path with no slash
		// is returned whole.
		if (name == null) {
			name = uri.getPath();
			int cut = name.lastIndexOf('/');
			if (cut != -1) name = name.substring(cut + 1);
		}
		return name;
	}
	
	/**
	 * The shorter overloads fill in ignoreOverwrite false and no reserved map. All of them end in
	 * the seven-argument version below.
	 */
	public static String getUniqueName(Context context, String dir, String name, String ext, int index) {
		return getUniqueName(context, dir, name, ext, index, false, null);
	}
	
	public static String getUniqueName(Context context, String dir, String name, String ext, int index, HashMap<String, String> reserved) {
		return getUniqueName(context, dir, name, ext, index, false, reserved);
	}
	
	public static String getUniqueName(Context context, String dir, String name, String ext, int index, boolean ignoreOverwrite) {
		return getUniqueName(context, dir, name, ext, index, ignoreOverwrite, null);
	}
	
	// Numbers the name as "name (n)" until no file and no reserved path in the map uses it
	public static String getUniqueName(Context context, String dir, String name, String ext, int index, boolean ignoreOverwrite,
	HashMap<String, String> reserved) {
		// With "overwrite_apk" on and ignoreOverwrite false, the bare name plus ext is returned
		// without checking the disk, so the caller writes over any existing file.
		// DictFileActionListener passes ignoreOverwrite true so that it always gets a free name.
		if (AppSettings.getPrefBoolean(context, "overwrite_apk", false) && !ignoreOverwrite) return name + ext;
		try {
			// Index 0 means the plain name, and index 2 gives "name (2)". Only a file name is
			// built and returned; dir is used just for the existence test.
			String candidate = index > 0 ? name + " (" + index + ")" : name;
			File file = new File(dir + File.separator + candidate + ext);
			// Each taken name recurses with the next index. If out.zip and out (1).zip exist, the
			// calls use index 0, then 1, then 2, and return out (2).zip. Recursion depth grows
			// with the number of taken names.
			if (file.exists()) return getUniqueName(context, dir, name, ext, index + 1, ignoreOverwrite, reserved);
			// The reserved map is checked on both keys and values, by absolute path. Names already
			// promised to other pending outputs therefore count as taken, even though no file
			// exists for them yet.
			if (reserved != null && (reserved.containsKey(file.getAbsolutePath()) || reserved.containsValue(file.getAbsolutePath())))
				return getUniqueName(context, dir, name, ext, index + 1, ignoreOverwrite, reserved);
			return candidate + ext;
		} catch (Exception e) {
			// Any exception falls back to the bare name plus extension.
			e.printStackTrace();
			return name + ext;
		}
	}
	
	public static String getMimeType(String url) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(url);
		return ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
	}
	
	/**
	 * Streams the whole file through the named MessageDigest and returns lowercase hex from
	 * Toaster.bytesToHex. Any failure, such as a missing file or an algorithm name the runtime
	 * lacks, is printed and gives null, so callers comparing two results get null in that case.
	 */
	public static String calculateHash(String path, String algorithm) {
		InputStream is = null;
		try {
			is = new FileInputStream(path);
			byte[] buffer = new byte[Constants.getBufferSize()];
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			int read;
			// Only the bytes actually read are passed to the digest, so a final partial buffer is
			// hashed correctly.
			while ((read = is.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			is.close();
			return Toaster.bytesToHex(digest.digest()).toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			closeQuietly(is);
		}
	}
	
	/**
	 * Depth-first, with each folder before its children: a folder A holding x and y gives [A, A/x,
	 * A/y]. No hidden-file filter is applied. When listFiles returns null for a folder, as it does
	 * for an unreadable one, nothing is added below that folder.
	 */
	public static List<File> listAllFiles(File[] files) {
		List<File> out = new ArrayList<>();
		if (files == null || files.length == 0) return out;
		for (int i=0; i<files.length; i++) {
			File file = files[i];
			out.add(file);
			if (file.isDirectory()) out.addAll(listAllFiles(file.listFiles()));
		}
		return out;
	}
	
	/**
	 * Builds newline-separated paths with the first offset characters cut off. With offset 8,
	 * /sdcard/a.txt becomes a.txt, because "/sdcard/" is eight characters. Every path must be at
	 * least offset characters long, or substring throws. A null or empty array returns null, so an
	 * empty folder adds no line.
	 */
	public static String listFilePaths(File[] files, int offset, boolean recursive) {
		if (files == null || files.length == 0) return null;
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<files.length; i++) {
			File file = files[i];
			// A separator goes before each entry after the first, so the text has no trailing
			// newline.
			if (i > 0) sb.append("\n");
			sb.append(file.getAbsolutePath().substring(offset));
			if (recursive && file.isDirectory()) {
				// Recursion uses NonHiddenFilter, so hidden children are skipped unless hidden
				// files are shown. A folder's nested lines follow directly after the folder's own
				// line.
				String list = listFilePaths(file.listFiles(new NonHiddenFilter()), offset, recursive);
				if (list != null) sb.append("\n").append(list);
			}
		}
		return sb.toString();
	}
	
	/**
	 * The activity class is looked up by name at run time. If it is absent, the
	 * ClassNotFoundException is rethrown as NoClassDefFoundError, an Error that catch (Exception)
	 * blocks in callers do not stop. The font path travels in the "data" extra.
	 */
	public static void startFontViewer(Context context, File ttf) {
		Intent intent;
		try {
			intent = new Intent(context, Class.forName("ru.solranor.apktoom.FontViewer"));
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
		intent.putExtra("data", ttf.getAbsolutePath());
		context.startActivity(intent);
	}
	
	// Runs the file action chosen by its index in the action list
	public static void runFileAction(Context context, File sel, int item, FileBrowser fileBrowser) {
		// This array is shared with the runnable and the signature dialog. Slot 0 is the signing
		// mode: 1 until SignatureConfirmListener overwrites it with 0 (none), 1 (default key) or 2
		// (custom key). Slot 1 tells showSignatureDialog which list to build: 2 without the
		// no-signing entry, 3 with it. Slot 2 holds the encryption checkbox, with 0 meaning
		// unchecked. The runnable reads the array when it runs, so it sees the dialog's choice.
		int[] indexes = {1, 2, 0};
		switch (item) {
			case 0:
				AppUtils.showDecompileDialog(context, fileBrowser, new File[] {sel}, sel.getName(), null);
				break;
			case 3:
				installApk(context, sel, false);
				break;
			case 4:
				installApk(context, sel, true);
				break;
			case 5:
				AppUtils.showPackageDialog(context, sel, null, null);
				break;
			// Signing sets slot 1 to 2, so the dialog, when shown, lists only the default and
			// custom keys. Without a custom signature file no dialog appears, and the runnable
			// runs with slot 0 still 1, the default key.
			case 1: {
				indexes[1] = 2;
				Runnable runnable = new SignRunnable(context, indexes, fileBrowser, sel);
				if (AppSettings.getPrefBoolean(context, "custom_signature_file", false)) {
					showSignatureDialog(context, indexes, runnable, null);
				} else {
					final Handler handler = new Handler();
					// A Handler built with no Looper argument binds to the calling thread, the
					// thread handling this menu click. The runnable therefore starts 100 ms after
					// this handler returns, on that same thread.
					handler.postDelayed(runnable, 100);
				}
				break; }
			case 2: {
				// The selected file is also set as the task's result file, then verified on the
				// pool.
				HashVerifyTask hashVerifyTask = new HashVerifyTask(context);
				hashVerifyTask.setResultFile(sel);
				try {
					hashVerifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sel);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
				break; }
			case 6:
				try {
					new FrameworkImportTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sel);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
				break;
			case 7:
				showQuickEditDialog(context, sel, fileBrowser);
				break;
			case 8:
				// OptimizeTask2 path: slot 1 becomes 3 so the no-signing entry is offered. Mode 1
				// adds a Settings button that opens showOptimizationDialog.
				indexes[1] = 3;
				Runnable runnable = new OptimizeTask2Runnable(context, fileBrowser, indexes, sel);
				showSignatureDialog(context, indexes, runnable, null, false, 1, false);
				break;
			case 9:
				indexes[1] = 3;
				Runnable alignRunnable = new AlignTaskRunnable(context, fileBrowser, indexes, sel);
				// Align uses the five-argument overload, so it gets mode 0 and no Settings button.
				showSignatureDialog(context, indexes, alignRunnable, null, false);
				break;
			case 10:
				indexes[1] = 3;
				Runnable splitRunnable = new SplitTaskRunnable(context, fileBrowser, indexes, sel);
				// Split passes encMode true to show the encryption checkbox. That works only
				// because indexes has three slots; SplitTaskRunnable later reads slot 2.
				showSignatureDialog(context, indexes, splitRunnable, null, false, 0, true);
				break;
			case 11:
				// ManifestParser lists the ABIs that have native libraries. With none, a not-found
				// toast ends the action.
				ManifestParser mfp = new ManifestParser(sel);
				List<String> abis = mfp.getNativeLibAbis();
				if (abis.isEmpty()) {
					Toaster.showToast(context, R.string.sets_nf);
					break;
				}
				final List<String> ex = new ArrayList<>();
				// The saved list from "exclude_arch" is parsed with org.d.a_2. On any exception
				// the list is emptied, so a partly read value is discarded and every ABI starts
				// checked.
				try {
					org.d.a_2 ja = new org.d.a_2(AppSettings.getPrefString(context, "exclude_arch", "[]"));
					for (int i=0; i<ja.a(); i++) {
						ex.add(ja.f(i));
					}
				} catch (Exception ignored) {
					ex.clear();
				}
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				// Items start unchecked here. ArchListShowListener sets the checks from ex once
				// the dialog is showing.
				b.setMultiChoiceItems(abis.toArray(new String[abis.size()]), null, null);
				b.setTitle(R.string.split_arch);
				b.setNegativeButton(R.string.cancel, null);
				b.setPositiveButton(R.string.ok, new ArchSelectionListener(indexes, context, fileBrowser, sel));
				// The neutral button gets a null listener now and a real one in
				// ArchListShowListener.onShow. A listener set on a button after show replaces the
				// one that would dismiss the dialog, so pressing it leaves the list open.
				b.setNeutralButton(R.string.mselect_inv, null);
				AlertDialog dialog = b.create();
				dialog.setOnShowListener(new ArchListShowListener(dialog, ex, context));
				dialog.show();
				break;
			case 12:
				indexes[1] = 3;
				// Encrypt uses mode 3, which adds Settings for the aapt2 options under the "enc_"
				// prefix and may show the one-time notice. The runnable passes false to
				// OptimizeTask.
				Runnable encryptRunnable = new EncryptTaskRunnable(context, indexes, sel);
				showSignatureDialog(context, indexes, encryptRunnable, null, false, 3, false);
				break;
			case 13:
				indexes[1] = 3;
				// The second optimize uses mode 2, which opens the aapt2 options with no prefix.
				// The runnable passes true to OptimizeTask.
				Runnable optimizeRunnable = new OptimizeTaskRunnable(context, indexes, sel);
				showSignatureDialog(context, indexes, optimizeRunnable, null, false, 2, false);
				break;
		}
	}
	
	public static void processSplitApk(Context context, File file, String name, FileBrowser fb, int mode, boolean decompile,
	boolean useOutputDir) {
		boolean canWrite = canModifyFile(context, file);
		// There are only two slots, so the encryption checkbox never appears in these flows. Slot
		// 1 is 3, so the no-signing entry is offered.
		int[] indexes = {1, 3};
		switch (mode) {
			case 0: {
				boolean allToOutDir = AppSettings.getPrefBoolean(context, "all_to_out_dir", false);
				File tempDir;
				// Mode 0 writes beside the bundle only when its folder is writable and neither
				// "all_to_out_dir" nor useOutputDir asks for the output directory. Otherwise an
				// unset output directory stops the action with a message.
				if (canWrite && !allToOutDir && !useOutputDir) {
					tempDir = new File(file.getParent() + "/.AM_AntiSplit_" + System.currentTimeMillis());
				} else {
					String outDir = AppSettings.outputDirectory;
					if (outDir == null) {
						Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
						break;
					}
					tempDir = new File(outDir + "/.AM_AntiSplit_" + System.currentTimeMillis());
				}
				if (!tempDir.exists()) tempDir.mkdirs();
				ApkDirRunnable callback = new ApkDirRunnable(useOutputDir, file, tempDir, context, fb, decompile, indexes);
				int title = decompile ? R.string.decompile : R.string.mantisplit;
				try {
					showApkPicker(context, fb, file, tempDir, name, title, callback);
				} catch (Exception e) {
					Toaster.showMessage(context, context.getString(R.string.failed_open, file.getName()));
					e.printStackTrace();
				}
				break; }
			case 1:
			case 2: {
				// Same install-permission redirect as installApk. The break leaves before any
				// folder is created.
				if (Build.VERSION.SDK_INT >= 26 && !context.getPackageManager().canRequestPackageInstalls()) {
					try {
						Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
						intent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(intent);
						break;
					} catch (Exception ignored) {}
				}
				File tempDir;
				// The install modes write beside the bundle whenever its folder is writable;
				// "all_to_out_dir" is not consulted here.
				if (!canWrite) {
					String outDir = AppSettings.outputDirectory;
					if (outDir == null) {
						Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
						break;
					}
					tempDir = new File(outDir + "/.AM_TempSplit_" + System.currentTimeMillis());
				} else {
					tempDir = new File(file.getParent() + "/.AM_TempSplit_" + System.currentTimeMillis());
				}
				if (!tempDir.exists()) tempDir.mkdirs();
				ApkScanRunnable callback = new ApkScanRunnable(tempDir, context, fb, indexes, mode);
				// Mode 1 titles the picker as install, mode 2 as install-and-sign.
				int title = mode == 1 ? R.string.install : R.string.install_sign;
				try {
					showApkPicker(context, fb, file, tempDir, name, title, callback);
				} catch (Exception e) {
					Toaster.showMessage(context, context.getString(R.string.failed_open, file.getName()));
					e.printStackTrace();
				}
				break; }
		}
	}
	
	/**
	 * Shows the archive's entries in a ZipBrowserView inside a non-cancelable dialog. Buttons are
	 * created with null listeners and rewired in ArchiveViewShowListener after showing, so extract
	 * and delete do not close the dialog. The back key goes through ArchiveDismissListener. Any
	 * exception while building, such as an unreadable archive, shows the failed-open message
	 * instead.
	 */
	public static void showArchiveDialog(Context context, File file, FileBrowser fb) {
		try {
			boolean canWrite = canModifyFile(context, file);
			// The base name, without extension, becomes the extract-to folder name offered later.
			String name = splitNameAndExtension(file.getName())[0];
			ZipBrowserView browserView = new ZipBrowserView(context, file);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(file.getName());
			builder.setView(browserView);
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.close_cur, null);
			builder.setPositiveButton(R.string.extract, null);
			builder.setNeutralButton(R.string.delete, null);
			builder.setOnKeyListener(new ArchiveDismissListener(browserView));
			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new ArchiveViewShowListener(dialog, browserView, context, fb, file, name));
			browserView.setDialog(dialog);
			// Write access to the archive's folder decides whether the view allows changes.
			browserView.setAccess(canWrite);
			dialog.show();
		} catch (Exception e) {
			Toaster.showMessage(context, context.getString(R.string.failed_open, file.getAbsolutePath()));
		}
	}
	
	/**
	 * Uses the file's own name as the picker title and never forces the output directory.
	 */
	public static void processSplitApk(Context context, File file, FileBrowser fb, int mode, boolean decompile) {
		processSplitApk(context, file, file.getName(), fb, mode, decompile, false);
	}
	
	/**
	 * The runnables in this group read indexes[0] when they run, not when they are built. They
	 * therefore get the signing mode that SignatureConfirmListener stored just before. This one
	 * runs OptimizeTask2 on the single file.
	 */
	static class OptimizeTask2Runnable implements Runnable {
		
		Context context;
		FileBrowser fileBrowser;
		int[] indexes;
		File sel;
		
		OptimizeTask2Runnable(Context context, FileBrowser fileBrowser, int[] indexes, File sel) {
			this.context = context;
			this.fileBrowser = fileBrowser;
			this.indexes = indexes;
			this.sel = sel;
		}

		@Override
		public void run() {
			OptimizeTask2 task = new OptimizeTask2(context, fileBrowser, indexes[0]);
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sel);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		}
		
	}
	
	/**
	 * Runs AlignTask on the one file with the signing mode from indexes[0].
	 */
	static class AlignTaskRunnable implements Runnable {
		
		Context context;
		FileBrowser fileBrowser;
		int[] indexes;
		File sel;
		
		AlignTaskRunnable(Context context, FileBrowser fileBrowser, int[] indexes, File sel) {
			this.context = context;
			this.fileBrowser = fileBrowser;
			this.indexes = indexes;
			this.sel = sel;
		}

		@Override
		public void run() {
			AlignTask task = new AlignTask(context, fileBrowser, indexes[0]);
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sel);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		}
		
	}
	
	static class SplitTaskRunnable implements Runnable {
		
		Context context;
		FileBrowser fileBrowser;
		int[] indexes;
		File sel;
		
		SplitTaskRunnable(Context context, FileBrowser fileBrowser, int[] indexes, File sel) {
			this.context = context;
			this.fileBrowser = fileBrowser;
			this.indexes = indexes;
			this.sel = sel;
		}

		@Override
		public void run() {
			try {
				// indexes[2] == 0 passes true when the encryption checkbox was left unchecked or
				// never shown. The array must have three slots.
				new SplitTask(context, fileBrowser, indexes[0], indexes[2] == 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sel);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		}
		
	}
	
	/**
	 * Runs OptimizeTask with false on the one file. OptimizeTaskRunnable below differs only by
	 * passing true.
	 */
	static class EncryptTaskRunnable implements Runnable {
		
		Context context;
		int[] indexes;
		File sel;
		
		EncryptTaskRunnable(Context context, int[] indexes, File sel) {
			this.context = context;
			this.indexes = indexes;
			this.sel = sel;
		}

		@Override
		public void run() {
			try {
				new OptimizeTask(context, false, indexes[0]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sel);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		}
		
	}
	
	static class OptimizeTaskRunnable implements Runnable {
		
		Context context;
		int[] indexes;
		File sel;
		
		OptimizeTaskRunnable(Context context, int[] indexes, File sel) {
			this.context = context;
			this.indexes = indexes;
			this.sel = sel;
		}

		@Override
		public void run() {
			try {
				new OptimizeTask(context, true, indexes[0]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sel);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		}
		
	}
	
	/**
	 * Gives the archive view the first chance to handle the back key, so it can move up a folder.
	 * When the view reports it is already at the top, the dialog is dismissed here, because it is
	 * built non-cancelable and would otherwise ignore back.
	 */
	static class ArchiveDismissListener implements DialogInterface.OnKeyListener {
		
		private final ZipBrowserView archiveView;
		
		ArchiveDismissListener(ZipBrowserView archiveView) {
			this.archiveView = archiveView;
		}
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Only a key release that was not canceled acts, so one press moves up once; the
				// key-down event returns false.
				if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
					boolean retval = this.archiveView.onBackPressed();
					if (!retval) dialog.dismiss();
					return retval;
				}
			}
			return false;
		}

	}

//
// This section of FileUtils holds dialog and menu builders, file copying and
// directory counting, plus name and signature helpers.
//

    static class DeleteConfirmListener implements DialogInterface.OnClickListener {

        /**
         * The files are captured when the confirm dialog is built, and DeleteTask receives that
         * same array on OK.
         */
        private final Context context;
        private final FileBrowser listFragment;
        private final File[] files;

        DeleteConfirmListener(Context context, FileBrowser listFragment, File[] files) {
            super();
            this.context = context;
            this.listFragment = listFragment;
            this.files = files;
        }

        @Override  // android.content.DialogInterface$OnClickListener
        public void onClick(DialogInterface dialog, int which) {
            try {
                new DeleteTask(this.context, this.listFragment).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this.files);
            } catch(RejectedExecutionException e) {
                Toaster.showResource(this.context, R.string.error_try_again);
            }
        }
    }

    static class CheckBoxStateListener implements View.OnClickListener {

        private final CheckBox checkBox;
        private final int[] params;

        CheckBoxStateListener(CheckBox checkBox, int[] params) {
            super();
            this.checkBox = checkBox;
            this.params = params;
        }

        @Override  // android.view.View$OnClickListener
        public void onClick(View view) {
            // Slot 2 of the shared array records the encryption checkbox: 1 checked, 0 unchecked.
            // The split runnables test slot 2 == 0, so a checked box makes them pass false.
            if(this.checkBox.isChecked()) {
                this.params[2] = 1;
            } else {
                this.params[2] = 0;
            }
        }
    }

    static class PostRunClickListener implements DialogInterface.OnClickListener {

        private final Runnable runnable;

        PostRunClickListener(Runnable runnable) {
            super();
            this.runnable = runnable;
        }

        @Override  // android.content.DialogInterface$OnClickListener
        public void onClick(DialogInterface dialog, int which) {
            // Negative button of the signature dialog. A null runnable does nothing; otherwise it
            // is posted with a 100 ms delay, like the confirm path.
            if(this.runnable != null) {
                new Handler().postDelayed(this.runnable, 100L);
            }
        }
    }

    static class CancelRunnableListener implements DialogInterface.OnCancelListener {

        private final Runnable runnable;

        CancelRunnableListener(Runnable runnable) {
            super();
            this.runnable = runnable;
        }

        @Override  // android.content.DialogInterface$OnCancelListener
        public void onCancel(DialogInterface dialog) {
            // Fires on back or an outside touch. Button clicks dismiss the dialog rather than
            // cancel it, so the cleanup runnable runs only once, however the dialog closes.
            if(this.runnable != null) {
                new Handler().postDelayed(this.runnable, 100L);
            }
        }
    }

    static class DisableEncryptNoticeListener implements DialogInterface.OnClickListener {

        private final Context context;

        DisableEncryptNoticeListener(Context context) {
            super();
            this.context = context;
        }

        @Override  // android.content.DialogInterface$OnClickListener
        public void onClick(DialogInterface dialog, int which) {
            // Clears the preference that showSignatureDialog checks before showing the notice, so
            // the notice stops appearing.
            AppSettings.setPrefBoolean(this.context, "encript_notice_dialog", false);
            dialog.dismiss();
        }
    }

    static class DeleteFileClickListener implements DialogInterface.OnClickListener {

        private final File file;

        DeleteFileClickListener(File file) {
            super();
            this.file = file;
        }

        @Override  // android.content.DialogInterface$OnClickListener
        public void onClick(DialogInterface dialog, int which) {
            File target = this.file;
            // File.delete removes only a file or an empty folder. The picker's temporary folder is
            // still empty at this point, so it is removed.
            if(target.exists()) {
                target.delete();
            }
        }
    }

    static class DeleteFileCancelListener implements DialogInterface.OnCancelListener {

        private final File file;

        DeleteFileCancelListener(File file) {
            super();
            this.file = file;
        }

        @Override  // android.content.DialogInterface$OnCancelListener
        public void onCancel(DialogInterface dialog) {
            File target = this.file;
            // The same deletion happens when the picker is canceled by back or an outside touch.
            if(target.exists()) {
                target.delete();
            }
        }
    }

    // Accepts dot-files only when hidden files are to be listed.
    static class VisibleFileFilter implements FilenameFilter {

        @Override  // java.io.FilenameFilter
        public boolean accept(File dir, String name) {
            return AppSettings.showHiddenFiles || name.charAt(0) != '.';
        }
    }

    static class NameFilter implements FilenameFilter {
        private final String name;

        NameFilter(String name) {
            super();
            this.name = name;
        }

        @Override  // java.io.FilenameFilter
        public boolean accept(File dir, String name) {
            // Exact, case-sensitive name match; the directory argument is ignored.
            return name.equals(this.name);
        }
    }

    // Prompt for which APK inside the given multi-APK archive to process.
    private static void showApkPicker(Context context, FileBrowser listFragment, File fileArg, File tempFile,
                                      String title, int positiveLabel, Runnable onCancel) throws IOException {
        // Collects top-level APK entries (a case-insensitive .apk suffix and no slash in the
        // name). For .xapk files only, it also collects entries under Android/obb/. So base.apk is
        // listed and lib/x.apk is not.
        List<String> apkNames = new ArrayList<String>();
        List<String> obbNames = new ArrayList<String>();
        // The ZipFile constructor throws IOException for a missing or non-zip file. The exception
        // propagates to processSplitApk, which shows the failed-open message.
        ZipFile zipFile = new ZipFile(fileArg);
        int count = 0;
        try {
        Enumeration<? extends ZipEntry> fileEntries = zipFile.entries();
        while(fileEntries.hasMoreElements()) {
            ZipEntry entry = fileEntries.nextElement();
            if(entry.getName().toLowerCase().endsWith(".apk") && entry.getName().indexOf('/') == -1) {
                apkNames.add(entry.getName());
                ++count;
            } else if(fileArg.getName().toLowerCase().endsWith(".xapk") && entry.getName().startsWith("Android/obb/")) {
                obbNames.add(entry.getName());
            }
        }
        } finally {
            // The archive is closed before any dialog is built, so it is not held open while the
            // user chooses.
            zipFile.close();
        }
        // With no APK entry, the empty temporary folder is removed and nothing else happens.
        if(apkNames.isEmpty()) {
            Toaster.showMessage(context, context.getString(R.string.errorf, "apk files not found in " + fileArg.getAbsolutePath()));
            if(tempFile.exists()) {
                tempFile.delete();
            }
            return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        // All items start unchecked. SignatureDialogShowListener pre-checks the matching splits
        // once the dialog is showing.
        b.setMultiChoiceItems(apkNames.toArray(new String[apkNames.size()]), (boolean[])null, (DialogInterface.OnMultiChoiceClickListener)null);
        b.setTitle(title);
        b.setNegativeButton(R.string.cancel, new DeleteFileClickListener(tempFile));
        b.setOnCancelListener(new DeleteFileCancelListener(tempFile));
        // The runnable received as onCancel (ApkDirRunnable or ApkScanRunnable from
        // processSplitApk) goes to ItemSelectionListener, which passes it on to ApkExtractTask.
        // The obb entries are added to whatever the user checks.
        b.setPositiveButton(positiveLabel, new ItemSelectionListener(tempFile, obbNames, context, listFragment, onCancel, fileArg));
        // In onShow, this neutral listener is replaced by one that inverts every check.
        b.setNeutralButton(R.string.mselect_inv, (DialogInterface.OnClickListener)null);
        AlertDialog alert = b.create();
        alert.setOnShowListener(new SignatureDialogShowListener(alert, context));
        alert.show();
    }

    /**
     * Needs at least one of the icon reader and the drawable; if both are null an error is shown.
     * PreviewTask gets the drawable and the target file through setSource, apart from the reader
     * it runs on.
     */
    public static void saveAppIcon(Context context, ApkIconReader mEntry, Drawable mIcon, File file) {
        if((mEntry == null) && mIcon == null) {
            Toaster.showMessage(context, context.getString(R.string.error));
            return;
        }
        PreviewTask task = new PreviewTask(context);
        task.setSource(mIcon, file);
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new ApkIconReader[] {mEntry});
        } catch(RejectedExecutionException e) {
            Toaster.showResource(context, R.string.error_try_again);
        }
    }

    public static void showSignatureDialog(Context context, int[] params, Runnable onOK, Runnable onCancel) {
        // Defaults: no tool choice, mode 0 (no Settings button) and no encryption checkbox.
        FileUtils.showSignatureDialog(context, params, onOK, onCancel, false, 0, false);
    }

    public static void showSignatureDialog(Context context, int[] params, Runnable onOK, Runnable onCancel, boolean noneOption) {
        FileUtils.showSignatureDialog(context, params, onOK, onCancel, noneOption, 0, false);
    }

    /**
     * Builds the signing dialog. SignatureConfirmListener maps the spinner position to a signing
     * mode as position + 3 - params[1]. The mode therefore always means 0 none, 1 default key, 2
     * custom key, whichever list was built. The confirm runnable is posted after that write, so it
     * reads the new params[0].
     */
    public static void showSignatureDialog(Context context, final int[] params, final Runnable onOK, final Runnable onCancel, boolean noneOption, int modeParam, boolean encMode) {
        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.sign, null);
        LinearLayout toolLayout = dialogLayout.findViewById(R.id.signLinearLayout1);
        String aapt2Label = context.getString(R.string.use_aapt2);
        RadioButton aaptRadio = dialogLayout.findViewById(R.id.signRadioButton1);
        final RadioButton aapt2Radio = dialogLayout.findViewById(R.id.signRadioButton2);
        final CheckBox cb = dialogLayout.findViewById(R.id.signCheckBox1);
        // The aapt label is the aapt2 label with "aapt2" replaced by "aapt", so the two radio
        // buttons differ only in the tool name.
        aaptRadio.setText(aapt2Label.replace("aapt2", "aapt"));
        aapt2Radio.setText(aapt2Label);
        aapt2Radio.setChecked(AppSettings.useAapt2);
        // The tool-choice row is shown only when noneOption is set. SignatureConfirmListener reads
        // the radio button only in that case.
        if(noneOption) {
            toolLayout.setVisibility(View.VISIBLE);
        } else {
            toolLayout.setVisibility(View.GONE);
        }
        // Shown only when encMode asks for it and the array has a third slot for
        // CheckBoxStateListener to write.
        if(encMode && params.length == 3) {
            cb.setVisibility(View.VISIBLE);
            cb.setOnClickListener(new CheckBoxStateListener(cb, params));
        } else {
            cb.setVisibility(View.GONE);
        }
        String[] keys = context.getResources().getStringArray(R.array.keys);
        Spinner spinner = dialogLayout.findViewById(R.id.signSpinner1);
        int prefSelection = AppSettings.getPrefInt(context, "selected_signature", 1);
        boolean useCustomFile = AppSettings.getPrefBoolean(context, "custom_signature_file", false);
        String[] signatureChoices = null;
        // There are three entries only when the list starts with the no-signing entry (params[1]
        // == 3) and a custom file is configured. Callers set params[1] to 2 or 3; with 2 the list
        // always holds the default and custom keys.
        int count = (params[1] == 3 && useCustomFile) ? 3 : 2;
        signatureChoices = new String[count];
        if(params[1] != 2) {
            signatureChoices[0] = context.getString(R.string.not_sign);
            signatureChoices[1] = context.getString(R.string.default_signature_file) + " (" + AppSettings.defaultKey + ")";
            if(useCustomFile) {
                signatureChoices[2] = context.getString(R.string.custom_signature_file);
            } else if(prefSelection > 1) {
                prefSelection = 1;
            }
        } else {
            // This list has no no-signing entry, so a stored mode moves down one position: mode 2
            // selects position 1, and modes 1 and 0 both select position 0.
            prefSelection -= prefSelection > 0 ? 1 : 0;
            signatureChoices[0] = context.getString(R.string.default_signature_file) + " (" + AppSettings.defaultKey + ")";
            signatureChoices[1] = context.getString(R.string.custom_signature_file);
        }
        spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, signatureChoices));
        // The position comes from the stored "selected_signature", default 1, adjusted above.
        spinner.setSelection(prefSelection);
        spinner.setOnLongClickListener(new DefaultKeyLongClickListener(keys, context, spinner, signatureChoices));
        // With noneOption the title is the merge label instead of the signature-file label. The
        // negative button posts onCancel through PostRunClickListener.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setView(dialogLayout)
            .setTitle(noneOption ? R.string.mantisplit : R.string.signature_file)
            .setCancelable(true)
            .setNegativeButton(R.string.cancel, new PostRunClickListener(onCancel))
            .setPositiveButton(R.string.mselect, new SignatureConfirmListener(params, spinner, context, noneOption, aapt2Radio, onOK));
        // The Settings button gets its listener in ActionOnShowListener after showing, so pressing
        // it opens the options dialog without closing this one.
        if(modeParam > 0) {
            builder.setNeutralButton(R.string.settings, null);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new ActionOnShowListener(modeParam, dialog, context));
        // Back or an outside touch also posts onCancel.
        dialog.setOnCancelListener(new CancelRunnableListener(onCancel));
        dialog.show();
        // In mode 3, a notice is shown on top of the signing dialog until the user picks
        // not-remind.
        if(modeParam == 3 && AppSettings.getPrefBoolean(context, "encript_notice_dialog", true)) {
            AlertDialog alert = new AlertDialog.Builder(context)
                .setTitle(R.string.attention)
                .setMessage(R.string.encript_notice)
                .setPositiveButton(R.string.close_cur, null)
                .setNeutralButton(R.string.not_remind, new DisableEncryptNoticeListener(context))
                .create();
            alert.show();
        }
    }

    public static void shareFiles(Context context, File[] files) {
        Uri fileUri;
        try {
            Intent intent = new Intent();
            if(files.length > 1) {
                ArrayList<Uri> uris = new ArrayList<Uri>();
                for(int i = 0; i < files.length; ++i) {
                    File mFile = files[i];
                    if(!mFile.isDirectory()) {
                        uris.add(FileUtils.getFileUri(context, mFile));
                    }
                }
                if(uris.isEmpty()) {
                    Toaster.showMessage(context, context.getString(R.string.errorf, "files list is empty"));
                    return;
                }
                intent.setType("*/*");
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            } else {
                fileUri = FileUtils.getFileUri(context, files[0]);
                String mimeType = FileUtils.getMimeType(fileUri.toString());
                intent.setType(!Toaster.isBlank(mimeType) && !mimeType.equals("application/octet-stream") && AppSettings.getPrefBoolean(context, "share_type", true) ? mimeType : "*/*");
                intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                intent.setAction(Intent.ACTION_SEND);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Receivers get temporary read and write access to the content URIs.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, context.getString(R.string.sharing_file)));
        } catch(Exception e) {
            Toaster.showMessage(context, context.getString(R.string.errorf, e.getMessage()));
        }
    }

    public static void confirmDelete(Context context, File[] selectedFiles, FileBrowser listFragment) {
        // Builds a comma-separated list such as "a.apk, b.apk". The title adds the count only for
        // several files: the delete label followed by " (3)".
        String names = "";
        for(int pos = 0; pos < selectedFiles.length; ++pos) {
            if(pos > 0) {
                names += ", ";
            }
            names += selectedFiles[pos].getName();
        }
        String title = context.getString(R.string.delete) + ((selectedFiles.length > 1) ? " (" + selectedFiles.length + ")" : "");
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(names)
            .setPositiveButton(R.string.ok, new DeleteConfirmListener(context, listFragment, selectedFiles))
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    public static void showFileMenu(View anchor, File file, FileBrowser listFragment) {
        // Keystore menu. The conversion item is hidden for .pk8 keys, which
        // SignatureOptionListener imports directly with their certificate.
        Menu menu = PopupMenuHelper.showPopupMenu(anchor, R.menu.keystore, new SignatureOptionListener(file, listFragment));
        MenuItem item = menu.findItem(R.id.convert_jks);
        item.setVisible(!file.getName().toLowerCase().endsWith(".pk8"));
    }

    /**
     * Routes a tapped file by its lowercased name, checking in this order: the backup file, audio,
     * archive-like bundles, then single file types. After those come images, which open the
     * preview activity, and then any other file, which goes to an external viewer.
     */
    public static void openFile(final File file, final View anchor, final FileBrowser listFragment) {
        Context context = anchor.getContext();
        String name = file.getName().toLowerCase();
        // The backup name is compared ignoring case, so any capitalization opens the settings
        // screen with the file.
        if(name.equalsIgnoreCase("Apktool_M.backup")) {
            Class<?> restoreActivity;
            try {
                restoreActivity = Class.forName("ru.solranor.apktoom.SettingActivity");
            } catch(ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }
            Intent intent = new Intent(context, restoreActivity);
            intent.putExtra("backup_file", file.getAbsolutePath());
            context.startActivity(intent);
        } else if(!name.endsWith(".mp3") && !name.endsWith(".wav") && !name.endsWith(".ogg") && !name.endsWith(".amr") && !name.endsWith(".awb")) {
            // Bundle and archive suffixes go to populateApksMenu. .apkm is not in this list and
            // has its own check below.
            if(!name.endsWith(".apks") && !name.endsWith(".zip") && !name.endsWith(".jar") && !name.endsWith(".hwt") && !name.endsWith(".xapk") && !name.endsWith(".aab")) {
                if(name.endsWith(".apk")) {
                    FileUtils.populateApkMenu(file, anchor, listFragment);
                } else if(name.endsWith(".dex")) {
                    FileUtils.showDexMenu(file, anchor, listFragment);
                } else if(name.endsWith(".apkm")) {
                    FileUtils.showApkMenu(file, anchor, listFragment);
                } else if(name.endsWith(".bak")) {
                    FileUtils.showRenameDialog(context, listFragment, file);
                } else if(name.endsWith(".mtd") || name.endsWith(".amd")) {
                    FileUtils.showDictMenu(file, anchor, listFragment);
                } else if(name.endsWith(".ttf") || name.endsWith(".otf")) {
                    FileUtils.startFontViewer(context, file);
                } else if(name.endsWith(".jks") || name.endsWith(".keystore") || name.endsWith(".key") || name.endsWith(".pk8")) {
                    // A .pk8 key is only usable together with its .x509.pem certificate
                    if(name.endsWith(".pk8") && !new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 3) + "x509.pem").isFile()) {
                        // The certificate path replaces the trailing "pk8" with "x509.pem", so
                        // /keys/test.pk8 looks for /keys/test.x509.pem. When that file is missing,
                        // the key opens in an external app instead of the keystore menu.
                        FileUtils.openFile(context, file);
                        return;
                    }
                    FileUtils.showFileMenu(anchor, file, listFragment);
                } else {
                    // Image suffixes are matched against the lowercased name, so PHOTO.JPG also
                    // opens the preview.
                    String[] images = FileUtils.IMAGE_EXTENSIONS;
                    for(int i = 0; i < images.length; ++i) {
                        String ext = images[i];
                        if(name.endsWith("." + ext)) {
                            Class<?> previewActivity = null;
                            try {
                                previewActivity = Class.forName("ru.solranor.apktoom.PreviewActivity");
                            } catch(ClassNotFoundException e) {
                                throw new NoClassDefFoundError(e.getMessage());
                            }
                            Intent intent = new Intent(context, previewActivity);
                            intent.putExtra("data", file.getAbsolutePath());
                            // Started through MainActivity's instance, so the result comes back to
                            // that activity under request code 1013.
                            MainActivity.getInstance().startActivityForResult(intent, 1013);
                            return;
                        }
                    }
                    // Anything unmatched goes to the system viewer through openFile(Context,
                    // File).
                    FileUtils.openFile(context, file);
                }
            } else {
                FileUtils.populateApksMenu(file, anchor, listFragment);
            }
        } else {
            new AudioPlayerDialog(context, file).showDialog();
        }
    }


    public static boolean copyFile(File source, File destination) {
        return FileUtils.copyFile(source, destination, false);
    }

    public static boolean copyFile(File source, File destination, boolean cut) {
        // With cut set, the file is moved by renaming instead of copied.
        if(cut) {
            return FileUtils.renameFile(source, destination);
        }
        // Returns true only after every byte is written and both streams are closed. A missing
        // source, a missing destination folder or any other exception gives false. The destination
        // is truncated first, so an existing file is replaced.
        boolean ok = false;
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(source);
            os = new FileOutputStream(destination);
            // Copies in chunks of Constants.bufferSize() bytes, writing only the count read each
            // time.
            byte[] buf = new byte[Constants.bufferSize()];
            int len;
            while((len = is.read(buf)) != -1) {
                os.write(buf, 0, len);
            }
            is.close();
            os.flush();
            os.close();
            ok = true;
        }
        catch(FileNotFoundException e) {
        }
        catch(Exception e) {
        }
        finally {
            // Runs whether or not the streams were already closed above; closeQuietly ignores null
            // and errors from close.
            closeQuietly(is);
            closeQuietly(os);
        }
        return ok;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Copies srcDir's tree into dstDir, creating folders as needed. A child equal to dstDir is
     * skipped, so copying a folder into one of its own subfolders does not copy the copy. For
     * existing files: with compare, identical MD5 sums are skipped and differing files are merged
     * by ResourceUtils.mergeValuesFile instead of replaced; without compare they are kept unless
     * overwrite is set. srcDir must list successfully. Returns true or throws.
     */
    public static boolean copyDirectory(File srcDir, File dstDir, boolean overwrite, boolean compare) throws Exception {
        dstDir.mkdirs();
        File[] children = srcDir.listFiles();
        for(int i=0; i < children.length; i++) {
            File file=children[i];
            if(!file.equals(dstDir)) {
                File destFile=new File(dstDir.getPath()+File.separatorChar+file.getName());
                if(file.isDirectory()) {
                    // Recurses with the same flags, so the same rules apply at every depth.
                    copyDirectory(file, destFile, overwrite, compare);
                }
                else {
                    if(destFile.exists()) {
                        if(compare) {
                            String srcMd5 = FileUtils.calculateHash(file.getAbsolutePath(), "MD5");
                            String dstMd5 = FileUtils.calculateHash(destFile.getAbsolutePath(), "MD5");
                            if(!srcMd5.equals(dstMd5)) {
                                ResourceUtils.mergeValuesFile(destFile, file, false);
                            }
                            continue;
                        } else if(!overwrite) {
                            continue;
                        }
                    }
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        in = new FileInputStream(file);
                        out = new FileOutputStream(destFile);
                        // Plain files are streamed with IOUtils.copy. An IOException is wrapped
                        // with the file name and aborts the whole copy.
                        IOUtils.copy(in, out);
                        in.close();
                        out.close();
                    }
                    catch(IOException ioe) {
                        throw new Exception("Could not copy file: "+file, ioe);
                    }
                    finally {
                        closeQuietly(in);
                        closeQuietly(out);
                    }
                }
            }
        }
        return true;
    }

    public static boolean hasSiblingNamed(File relativeFile, String path) {
        // Only the last segment of path is searched for, in relativeFile's parent. For example,
        // relativeFile /a/b/c.txt with path res/values/x.xml looks for /a/b/x.xml. relativeFile
        // must have a parent folder.
        int slash = path.lastIndexOf('/');
        if(slash >= 0) {
            path = path.substring(slash + 1);
        }
        File parent = relativeFile.getParentFile();
        File[] siblings = parent.listFiles(new FileUtils.NameFilter(path));
        // listFiles returns null for an unreadable folder, which counts as no sibling.
        return siblings != null && siblings.length > 0;
    }

    public static boolean isPackageInstalled(String pkgname, PackageManager pm) {
        // The lookup succeeds for any installed package with this name; NameNotFoundException
        // means it is not installed.
        boolean z = false;
        try {
            pm.getPackageInfo(pkgname, 0);
            z = true;
        } catch(PackageManager.NameNotFoundException e) {
        }
        return z;
    }

    public static boolean isUnderAnyPath(String[] sdcardPaths, File file) {
        // A null path list falls back to the primary external storage path. The test is a string
        // prefix on the absolute path, so /storage/emulated/0 matches
        // /storage/emulated/0/Download/a.apk. A null file is under no path.
        boolean ret = false;
        if(file != null) {
            if(sdcardPaths == null) {
                sdcardPaths = new String[] {Environment.getExternalStorageDirectory().getAbsolutePath()};
            }
            for(int i = 0; i < sdcardPaths.length; ++i) {
                String path = sdcardPaths[i];
                if(file.getAbsolutePath().startsWith(path)) {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    public static String[] getPackageVersionInfo(Context context, PackageInfo packageInfo, PackageManager pm) {
        // Returns {"versionName(versionCode)", match text} for the installed copy, such as
        // "2.1(21)". The match text is the matches string only when both signature-hash sets are
        // non-empty and the installed set contains every hash of the given APK. An empty set,
        // which error paths produce, gives not-match. If the package is not installed or anything
        // throws, the result is null.
        String versionName, match = null;
        try {
            HashSet<Integer> installedApkSignatures = FileUtils.getInstalledSignatureHashes(context, packageInfo.packageName);
            HashSet<Integer> newApkSignatures = FileUtils.getSignatureHashes(context, packageInfo.applicationInfo.sourceDir);
            PackageInfo info = pm.getPackageInfo(packageInfo.packageName, 0);
            String matches = context.getString(R.string.matches);
            if(!installedApkSignatures.isEmpty() && !newApkSignatures.isEmpty() && installedApkSignatures.containsAll(newApkSignatures)) {
                match = matches;
            } else {
                match = context.getString(R.string.not_match);
            }
            versionName = info.versionName + "(" + info.versionCode + ")";
            return new String[] {versionName, match};
        }
        catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int countFiles(Context context, File directory, boolean countDirectories) throws Exception {
        return FileUtils.countFiles(context, directory, countDirectories, false);
    }

    public static int countFiles(Context context, File directory, boolean countDirectories, boolean recursive) throws Exception {
        int ret = 0;
        // Null, missing and non-folder arguments throw, so callers must catch.
        if(directory == null || !directory.exists() || !directory.isDirectory()) {
            throw new Exception("error of counting, break");
        }
        // Hidden entries are left out unless showHiddenFiles is on.
        File[] files = directory.listFiles(new VisibleFileFilter());
        // listFiles gives null for folders the app cannot read. For such a folder outside the
        // storage volumes, the listing comes from MountEntry instead.
        if(files == null && !isInAllowedDirectory(context, directory)) {
            files = MountEntry.getMountedDirs(context, directory.getAbsolutePath(), AppSettings.showHiddenFiles);
        }
        if(files == null || files.length == 0) {
            // Unreadable system folders count as holding one directory
            if((countDirectories && directory.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data")) ||
               (countDirectories && directory.getAbsolutePath().equalsIgnoreCase("/data/user/0"))) {
                ret = 1;
            }
            return ret;
        } else {
            for(int i = 0; i < files.length; ++i) {
                File child = files[i];
                // With countDirectories true this counts child directories, with countDirectories false it counts
                // everything else; for 2 folders and 3 files that gives 2 or 3.
                if(child.isDirectory() ? countDirectories : !countDirectories) {
                    ret += 1;
                }
                if(child.isDirectory()) {
                    if(recursive) {
                        // Descends into subdirectories only when recursive is set; otherwise
                        // only the direct children are counted.
                        ret += FileUtils.countFiles(context, child, countDirectories, recursive);
                    }
                }
            }
        }
        return ret;
    }

    public static String findAvailableName(Context context, String outputDirectory, String fileName, String extensionName, int unique) {
        // Names come from getOutputNameAndExtension: app.apk with suffix _signed gives
        // app_signed.apk, or app_signed (1).apk if that exists. A non-APK name keeps its whole
        // name and gains .apk, so lib.jar becomes lib.jar_signed.apk. With "overwrite_apk" on, no
        // existence check is made. Only the name is returned, not the folder.
        String[] sourceName = FileUtils.getOutputNameAndExtension(fileName, extensionName);
        String out = null;
        if(AppSettings.getPrefBoolean(context, "overwrite_apk", false)) {
            out = sourceName[0] + "." + sourceName[1];
        } else {
            try {
                String output = sourceName[0];
                if(unique > 0) {
                    output += " (" + unique + ")";
                }
                File preview = new File(outputDirectory + File.separator + output + "." + sourceName[1]);
                if(preview.exists()) {
                    // Recursion tries the next number until the name is free. Any exception falls
                    // back to the unnumbered name.
                    out = FileUtils.findAvailableName(context, outputDirectory, fileName, extensionName, unique + 1);
                } else {
                    out = output + "." + sourceName[1];
                }
            }
            catch(Exception e) {
                e.printStackTrace();
                out = sourceName[0] + "." + sourceName[1];
            }
        }
        return out;
    }

    public static Map<String, String> computeChecksums(Context ctx, String path) {
        // Reads the file once and feeds every buffer to a CRC32 and to each available digest. Keys
        // keep insertion order: Long_CRC32 (decimal), CRC32 (hex), then MD5 through SHA-512 as
        // listed. An algorithm the runtime lacks is left out of the map. A read error leaves the
        // map empty, because results are added only after the loop.
        boolean upper = AppSettings.getPrefBoolean(ctx, "checksum_upper", false);
        boolean separate = AppSettings.getPrefBoolean(ctx, "checksum_separate", false);
        Map<String, String> result = new LinkedHashMap<>();
        String[] algs = {"MD5", "SHA-1", "SHA-224", "SHA-256", "SHA-384", "SHA-512"};
        InputStream fis = null;
        try {
            fis = new FileInputStream(path);
            byte[] buffer = new byte[Constants.bufferSize()];
            Checksum crc32 = new CRC32();
            MessageDigest[] digests = new MessageDigest[algs.length];
            for (int c = 0; c < algs.length; c++) {
                try {
                    digests[c] = MessageDigest.getInstance(algs[c]);
                } catch (NoSuchAlgorithmException e) {
                    // A null slot marks a missing algorithm, and both later loops skip it.
                    digests[c] = null;
                }
            }
            int ch;
            while ((ch = fis.read(buffer)) != -1) {
                crc32.update(buffer, 0, ch);
                for (int c = 0; c < algs.length; c++) {
                    if (digests[c] != null) {
                        digests[c].update(buffer, 0, ch);
                    }
                }
            }
            result.put("Long_CRC32", String.valueOf(crc32.getValue()));
            // Long.toHexString drops leading zeros, so the value 0x0000ABCD prints as abcd, not
            // 0000abcd.
            String sum = Long.toHexString(crc32.getValue());
            result.put("CRC32", upper ? sum.toUpperCase() : sum.toLowerCase());
            for (int c = 0; c < algs.length; c++) {
                if (digests[c] != null) {
                    String digest = Toaster.toHex(digests[c].digest());
                    // The colons go in before the case change, so a1b2c3 becomes a1:b2:c3, or
                    // A1:B2:C3 with upper on. The lookahead keeps a colon from following the last
                    // pair.
                    if (separate) {
                        // put a colon between each pair of hex digits
                        digest = digest.replaceAll("..(?!$)", "$0:");
                    }
                    digest = upper ? digest.toUpperCase() : digest.toLowerCase();
                    result.put(algs[c], digest);
                }
            }
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(fis);
        }
        return result;
    }

    public static void installApk(Context context, File file) {
        Uri uri;
        // Before API 24 a file URI is used. From API 24 on, the URI's authority is the package
        // name plus ".fileprovider", and its path is the Base64 form (NO_WRAP, default charset) of
        // the absolute path. This differs from the ".outprovider" authority that getFileUri uses.
        if (Build.VERSION.SDK_INT < 24) {
            uri = Uri.fromFile(file);
        } else {
            // the app's own provider decodes the Base64 path back to the file
            Uri.Builder builder = new Uri.Builder();
            builder.authority(context.getPackageName() + ".fileprovider");
            builder.scheme("content");
            builder.path(Base64.encodeToString(file.getAbsolutePath().getBytes(), Base64.NO_WRAP));
            uri = builder.build();
        }
        // The installer gets read permission on the URI. FLAG_ACTIVITY_NEW_TASK lets a
        // non-activity Context start it.
        Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Builds the quick-edit dialog for an APK. Output goes beside the APK when that folder is
     * writable and "all_to_out_dir" is off. Otherwise it goes to AppSettings.outputDirectory, which must be
     * set and be, or become, a directory; if not, a message is shown and no dialog opens.
     */
    public static void showQuickEditDialog(final Context context, final File apk, final FileBrowser browser) {
        // The APK is parsed once. The same object supplies the dialog's starting values and, in
        // SignatureSaveClickListener2, the original values that unchanged fields are compared
        // with.
        final ApkInfo apkinfo = new ApkInfo(context, apk);
        String filesDir = null;
        if (canModifyFile(context, apk) && !AppSettings.getPrefBoolean(context, "all_to_out_dir", false)) {
            filesDir = apk.getParent();
        } else {
            filesDir = AppSettings.outputDirectory;
            if (filesDir == null) {
                Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
                return;
            }
            File dir = new File(filesDir);
            if (!dir.exists()) {
                if (!dir.mkdirs()) {
                    Toaster.showMessage(context, context.getString(R.string.output_directory_not_extsts, filesDir));
                    return;
                }
            }
            if (!dir.isDirectory()) {
                Toaster.showMessage(context, context.getString(R.string.not_directory, filesDir));
                return;
            }
        }
        // PermissionsShowListener.onShow fills this with the positive, negative and neutral
        // buttons. The text watchers check buttons[0] for null because they already fire during
        // the setText calls below, before the dialog exists.
        final Button[] buttons = new Button[3];
        final List<String> permissions = apkinfo.getPermissions();
        // Keeps the text after the first colon of the resource name, so "com.app:drawable/ic"
        // becomes "drawable/ic". A name without a colon would throw here. A missing name becomes
        // an empty string.
        final String iconName = (apkinfo.getIconResName() == null) ? "" : apkinfo.getIconResName().split(":")[1];
        final String roundIconName = (apkinfo.getRoundIconResName() == null) ? "" : apkinfo.getRoundIconResName().split(":")[1];
        final String savePath = filesDir;
        // Holds the replacement icon once one is picked; it stays null if the user keeps the
        // original.
        final Bitmap[] newicon = {null};
        final File finalApk = apk;
        // The SDK spinners list values from MAX_SDK down to 1. There are at least 34 entries, more
        // when getTargetSdkVersion() is higher, so the current value always has an entry.
        final int MAX_SDK = Math.max(34, apkinfo.getTargetSdkVersion());
        View dialogView = LayoutInflater.from(context).inflate(R.layout.edit_dialog, null);
        ((LinearLayout) dialogView.findViewById(R.id.editdialogLinearLayout2)).setVisibility(View.VISIBLE);
        // This spinner lists modes directly, with no offset: position 0 none, 1 default key, 2
        // custom key. The chosen position is stored back as "selected_signature". Without a custom
        // file, a stored 2 drops to 1.
        int defaultSignature = AppSettings.getPrefInt(context, "selected_signature", 1);
        boolean haveCustomSignature = AppSettings.getPrefBoolean(context, "custom_signature_file", false);
        String[] signNames = new String[haveCustomSignature ? 3 : 2];
        signNames[0] = context.getString(R.string.not_sign);
        signNames[1] = context.getString(R.string.default_signature_file) + " ("+AppSettings.defaultKey+")";
        if (haveCustomSignature) {
            signNames[2] = context.getString(R.string.custom_signature_file);
        } else {
            defaultSignature = defaultSignature > 1 ? 1 : defaultSignature;
        }
        String[] keys = context.getResources().getStringArray(R.array.keys);
        
        Spinner keySpinner = dialogView.findViewById(R.id.editdialogSpinner3);
        keySpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, signNames));
        keySpinner.setSelection(defaultSignature);
        keySpinner.setOnLongClickListener(new DefaultKeyLongClickListener2(keys, context, keySpinner, signNames));
        
        CheckBox iconVectors = dialogView.findViewById(R.id.editdialogCheckBox2);
        CheckBox pixelPaths = dialogView.findViewById(R.id.editdialogCheckBox5);
        // Each click on the vector box enables the pixel-path box when the vector box is checked
        // and disables it otherwise. The pixel-path box's starting state comes from the layout.
        iconVectors.setOnClickListener(new CheckBoxEnableListener(pixelPaths, iconVectors));
        
        pixelPaths.setChecked(AppSettings.getPrefBoolean(context, "qe_qicon", true));
        // The pixel-path choice is saved to "qe_qicon" on every click, not only on Save.
        pixelPaths.setOnClickListener(new QiconClickListener(context, pixelPaths));
        
        LinearLayout iconPanel = dialogView.findViewById(R.id.editdialogLinearLayout1);
        // The icon row needs both the drawable and its resource name. Tapping the icon or its name
        // picks a replacement image; long-pressing the icon saves the current one as a PNG.
        if (apkinfo.getIcon() != null && apkinfo.getIconResName() != null) {
            final TextView iconResTextView = (TextView) dialogView.findViewById(R.id.editdialogTextView1);
            iconResTextView.setText("@" + iconName);
            iconResTextView.setOnLongClickListener(new CopyTextLongClickListener(context, iconResTextView));
            ImageView icon = (ImageView) dialogView.findViewById(R.id.editdialogImageView1);
            final View.OnClickListener chooseImage = new ChooseImageClickListener(context, newicon, icon, iconResTextView, iconVectors, pixelPaths);
            icon.setOnLongClickListener(new ExtractLongClickListener(context, savePath, apkinfo, iconName, browser));
            icon.setOnClickListener(chooseImage);
            iconResTextView.setOnClickListener(chooseImage);
            icon.setImageDrawable(apkinfo.getIcon());
        } else {
            iconPanel.setVisibility(View.GONE);
        };
        EditText appname = (EditText) dialogView.findViewById(R.id.editdialogEditText1);
        appname.setHint(apkinfo.getLabel());
        appname.setText(apkinfo.getLabel());
        // The label is editable only when getMinSdkVersion() does not exceed the device's SDK_INT.
        appname.setEnabled(apkinfo.getMinSdkVersion() <= Build.VERSION.SDK_INT);
        EditText packageName = (EditText) dialogView.findViewById(R.id.editdialogEditText2);
        // Added before setText, so the watcher also checks the starting value.
        packageName.addTextChangedListener(new ForegroundColorWatcher(buttons));
        packageName.setHint(apkinfo.getPackageName());
        packageName.setText(apkinfo.getPackageName());
        EditText versionName = (EditText) dialogView.findViewById(R.id.editdialogEditText3);
        versionName.setHint(apkinfo.getVersionName());
        versionName.setText(apkinfo.getVersionName());
        EditText versionCode = (EditText) dialogView.findViewById(R.id.editdialogEditText4);
        versionCode.addTextChangedListener(new IntegerTextWatcher(buttons));;
        versionCode.setHint("" + apkinfo.getVersionCode());
        versionCode.setText("" + apkinfo.getVersionCode());
        String[] minSdkLabels = new String[MAX_SDK];
        for (int i = 0; i < MAX_SDK; i++) {
            // Entry i shows the value MAX_SDK - i. With MAX_SDK 34, index 0 is 34 and index 33 is
            // 1. The APK's current value is marked with a check.
            minSdkLabels[i] = new StringBuffer().append(MAX_SDK - i).append(" (").append(AppUtils.getAndroidVersionLabel(MAX_SDK - i, true)).append(")").append(apkinfo.getMinSdkVersion() == MAX_SDK - i ? " ✓" : "").toString();
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, minSdkLabels);
        String[] targetSdkLabels = new String[MAX_SDK];
        for (int i = 0; i < MAX_SDK; i++) {
            targetSdkLabels[i] = new StringBuffer().append(MAX_SDK - i).append(" (").append(AppUtils.getAndroidVersionLabel(MAX_SDK - i, true)).append(")").append(apkinfo.getTargetSdkVersion() == MAX_SDK - i ? " ✓" : "").toString();
        }
        ArrayAdapter<String> secondadapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, targetSdkLabels);
        Spinner minsdk = (Spinner) dialogView.findViewById(R.id.editdialogSpinner1);
        minsdk.setAdapter(adapter);
        // A minimum of 0 means none was found: the spinner shows the last entry, value 1, and is
        // disabled.
        if (apkinfo.getMinSdkVersion() > 0) {
            // Inverse of that mapping: with MAX_SDK 34, a value of 21 selects index 13.
            minsdk.setSelection(MAX_SDK - apkinfo.getMinSdkVersion());
        }  else {
            minsdk.setSelection(MAX_SDK - 1);
            minsdk.setEnabled(false);
        }
        Spinner maxsdk = (Spinner) dialogView.findViewById(R.id.editdialogSpinner2);
        maxsdk.setAdapter(secondadapter);
        if (apkinfo.getTargetSdkVersion() > 0) {
            maxsdk.setSelection(MAX_SDK - apkinfo.getTargetSdkVersion());
        }  else {
            // A missing target shows the first entry, value MAX_SDK, and is disabled.
            maxsdk.setSelection(0);
            maxsdk.setEnabled(false);
        }
        ArrayAdapter<String> installAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, context.getResources().getStringArray(R.array.installLocation));
        Spinner installSpinner = (Spinner) dialogView.findViewById(R.id.editdialogSpinner4);
        installSpinner.setAdapter(installAdapter);
        // Offset by one: getInstallLocation() of -1 selects entry 0 and 0 selects entry 1. The
        // installLocation array order must follow this.
        installSpinner.setSelection(apkinfo.getInstallLocation() + 1);
        CheckBox removeSplitRequired = (CheckBox) dialogView.findViewById(R.id.editdialogCheckBox1);;
        // Each removal option is offered only when the APK has the matching attribute. Hidden
        // boxes are still read on Save.
        if (!apkinfo.isSplitRequired()) {
            removeSplitRequired.setVisibility(View.GONE);
        }
        CheckBox removeDebuggable = (CheckBox) dialogView.findViewById(R.id.editdialogCheckBox3);;
        if (!apkinfo.isDebuggable()) {
            removeDebuggable.setVisibility(View.GONE);
        }
        CheckBox removeTestOnly = (CheckBox) dialogView.findViewById(R.id.editdialogCheckBox4);;
        if (!apkinfo.isTestOnly()) {
            removeTestOnly.setVisibility(View.GONE);
        }
        CheckBox removeSharedUserId = (CheckBox) dialogView.findViewById(R.id.editdialogCheckBox7);;
        if (apkinfo.getSharedUserId() == null) {
            removeSharedUserId.setVisibility(View.GONE);
        }
        CheckBox addBanner = (CheckBox) dialogView.findViewById(R.id.editdialogCheckBox6);;
        // The banner option needs the same icon data as the icon row.
        if (apkinfo.getIcon() == null || apkinfo.getIconResName() == null) {
            addBanner.setVisibility(View.GONE);
        }
        final EditText finalInputApp = appname;
        final ApkInfo finalApkInfo = apkinfo;
        final EditText finalInputPackage = packageName;
        final EditText finalInputVersionName = versionName;
        final EditText finalInputVersionCode = versionCode;
        final int finalMAX_SDK = MAX_SDK;
        final CheckBox finalIconVectors = iconVectors;
        final CheckBox finalRemoveSplitRequired = removeSplitRequired;
        final CheckBox finalRemoveDebuggable = removeDebuggable;
        final CheckBox finalRemoveSharedUserId = removeSharedUserId;
        final CheckBox finalRemoveTestOnly = removeTestOnly;
        final CheckBox finalAddBanner = addBanner;
        final Spinner finalInstallSpinner = installSpinner;
        final Spinner finalMinsdk = minsdk;
        final Spinner finalMaxsdk = maxsdk;
        final Spinner finalKeySpinner = keySpinner;
        final FileBrowser finalBrowser = browser;
        // The neutral permissions button gets its listener in PermissionsShowListener after
        // showing, so it opens the list without closing the editor.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(R.string.mapp_quickedit)
            .setView(dialogView)
            .setPositiveButton(R.string.save, new SignatureSaveClickListener2(savePath, context, finalInputApp, finalApkInfo, finalInputPackage, finalInputVersionName, finalInputVersionCode, finalMAX_SDK, finalMinsdk, finalMaxsdk, finalKeySpinner, finalBrowser, finalInstallSpinner, finalRemoveSplitRequired, finalRemoveDebuggable, finalRemoveTestOnly, finalRemoveSharedUserId, newicon, finalIconVectors, pixelPaths, iconName, permissions, roundIconName, finalAddBanner, finalApk))
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(R.string.permissions, null);
        final AlertDialog alertDialog = builder.create();
        // The window resizes for the keyboard so the lower fields stay reachable.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        alertDialog.setOnShowListener(new PermissionsShowListener(finalInputApp, buttons, alertDialog, permissions, context));
        alertDialog.show();
    }
    
    private static void showToPngDialog(final Context ctx, final ImageConvertTask task, final File[] files) {
        View v = LayoutInflater.from(ctx).inflate(R.layout.mdialog, null);
        ((TextView) v.findViewById(R.id.mdialogTextView1)).setText(R.string.custom_size_info_vc);
        EditText size = v.findViewById(R.id.mdialogEditText1);
        // The decimal flag lets the keyboard offer a decimal point, but ConfirmSizeListener parses
        // an int, so "1.5" ends in the error toast. The field is prefilled with the last size from
        // "vcto_png_size", default 0.
        size.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        size.setText("" + AppSettings.getPrefInt(ctx, "vcto_png_size", 0));
        size.setHint(R.string.custom_size);
        AlertDialog alertDialog = new AlertDialog.Builder(ctx).setTitle(R.string.to_png)
            .setView(v)
            .setPositiveButton(R.string.ok, new ConfirmSizeListener(size, ctx, task, files))
            .setNegativeButton(R.string.cancel, null)
            .create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.setOnShowListener(new SelectAllOnShow(size));
        alertDialog.show();
    }
    
    private static void showRenameDialog(final Context context, final FileBrowser browser, final File file) {
        // The Save button starts disabled. RenameTextWatcher enables it only for a non-empty name
        // that does not already exist beside the file, so leaving the name unchanged keeps it
        // disabled.
        View dialogView = LayoutInflater.from(context).inflate(R.layout.rename_one, null);
        EditText nameInput = (EditText) dialogView.findViewById(R.id.renameoneEditText1);
        nameInput.setSingleLine(true);
        nameInput.setText(file.getName());
        String filename = null;
        if (file.isDirectory()) {
            filename = context.getString(R.string.dirf, file.getName());
        } else {
            filename = context.getString(R.string.filef, file.getName());
        }
        TextView currentView = (TextView) dialogView.findViewById(R.id.renameoneTextView1);
        Toaster.setFormattedText(currentView, filename);
        currentView.setOnClickListener(new CopyNameClickListener(nameInput, file));
        currentView.setOnLongClickListener(new CopyNameLongClickListener(context, file));
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
            .setTitle(R.string.rename)
            .setView(dialogView)
            .setPositiveButton(R.string.ok, new RenameConfirmListener(file, nameInput, context, browser))
            .setNegativeButton(R.string.cancel, null);
        // Only .apk names are parsed. For a loaded APK the neutral button fills in a name from the
        // template; otherwise it offers date and time stamps.
        ApkInfo apkInfo = (file.getName().endsWith(".apk")) ? new ApkInfo(context, file) : null ;
        if (apkInfo != null && apkInfo.isLoaded()) {
            builder.setNeutralButton(R.string.mauto, (DialogInterface.OnClickListener) null);
        } else {
            builder.setNeutralButton("{}", null);
        }
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alertDialog.setOnShowListener(new ApkNameDialogListener(alertDialog, apkInfo, context, nameInput, file));
        alertDialog.show();
        // getButton returns the button only after show(). The button is disabled here because the
        // watcher reacts only to later edits, not to the text already set.
        Button button = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        nameInput.addTextChangedListener(new RenameTextWatcher(button, file));
        button.setEnabled(false);
    }

    private static void showBatchRenameDialog(final Context context, final FileBrowser browser, final File[] files) {
        // A null or empty array shows an error and opens nothing.
        if (files == null || files.length == 0) {
            Toaster.showMessage(context, context.getString(R.string.error));
            return;
        }
        // Three separate histories back the template, search and replace fields. Each expand icon
        // is hidden when its history is empty, and the last template used is prefilled.
        final SearchHistory templateHistory = new SearchHistory(context, "rename_template");
        final SearchHistory searchHistory = new SearchHistory(context, "rename_search");
        final SearchHistory replaceHistory = new SearchHistory(context, "rename_replace");
        View dialogView = LayoutInflater.from(context).inflate(R.layout.rename, null);
        EditText templateInput = (EditText) dialogView.findViewById(R.id.renameEditText1);
        EditText searchInput = (EditText) dialogView.findViewById(R.id.renameEditText2);
        EditText replaceInput = (EditText) dialogView.findViewById(R.id.renameEditText3);
        ImageView templateEdit = (ImageView) dialogView.findViewById(R.id.renameImageView1);
        ImageView searchEdit = (ImageView) dialogView.findViewById(R.id.renameImageView2);
        ImageView replaceEdit = (ImageView) dialogView.findViewById(R.id.renameImageView3);
        CheckBox regexp = (CheckBox) dialogView.findViewById(R.id.renameCheckBox1);
        regexp.setText(context.getString(R.string.search_regexp).toLowerCase());
        int icon;
        if (AppSettings.lightTheme) {
            icon = R.drawable.ic_collapse;
        } else {
            icon = R.drawable.ic_collapse_dark;
        }
        templateEdit.setImageResource(icon);
        searchEdit.setImageResource(icon);
        replaceEdit.setImageResource(icon);
        templateEdit.setClickable(true);
        searchEdit.setClickable(true);
        replaceEdit.setClickable(true);
        List<String> templates = templateHistory.getItems();
        if (templates.isEmpty()) {
            templateEdit.setVisibility(View.GONE);
        } else {
            templateInput.setText(templates.get(templates.size() - 1));
        }
        if (searchHistory.getItems().isEmpty()) {
            searchEdit.setVisibility(View.GONE);
        }
        if (replaceHistory.getItems().isEmpty()) {
            replaceEdit.setVisibility(View.GONE);
        }
        templateEdit.setOnClickListener(new EditClickListener(templateHistory, templateEdit, templateInput));
        searchEdit.setOnClickListener(new SearchHistoryClickListener(searchHistory, searchEdit, searchInput));
        replaceEdit.setOnClickListener(new HistoryClickListener(replaceHistory, replaceEdit, replaceInput));
        TextView help = (TextView) dialogView.findViewById(R.id.renameTextView1);
        help.setText(context.getString(R.string.rename_help, Toaster.formatDate("yyyyMMdd"), Toaster.formatDate("HHmmss")));
        AlertDialog alertDialog = new AlertDialog.Builder(context)
            .setTitle(new StringBuffer().append(context.getString(R.string.rename)).append(" (").append(files.length).append(")").toString())
            .setView(dialogView)
            .setPositiveButton(R.string.preview, null)
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton("{}", null)
            .create();
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // RenameDialogShowListener takes its fields by position. Its nameEdit, prefixEdit and
        // suffixEdit are the template, search and replace inputs, and its three history and icon
        // pairs are the template, search and replace ones, in that order.
        alertDialog.setOnShowListener(new RenameDialogShowListener(alertDialog, templateInput, searchInput, replaceInput, templateHistory, templateEdit, searchHistory, searchEdit, replaceHistory, replaceEdit, context, browser, regexp, files));
        alertDialog.show();
    }
    
    static class ConfirmSizeListener implements DialogInterface.OnClickListener {

        private final EditText sizeInput;
        private final Context context;
        private final ImageConvertTask task;
        private final File[] files;

        ConfirmSizeListener(EditText sizeInput, Context context, ImageConvertTask task, File[] files) {
            this.sizeInput = sizeInput;
            this.context = context;
            this.task = task;
            this.files = files;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                // Math.abs turns "-64" into 64. Empty text or a decimal fails parseInt, and then
                // the task is not started. The size is saved before the task runs.
                int size = Math.abs(Integer.parseInt(sizeInput.getText().toString()));
                AppSettings.setPrefInt(context, "vcto_png_size", size);
                task.setSize(size);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
            } catch (Exception e) {
                Toaster.toast(context, R.string.error);
            }
            // Closes the size dialog whether or not the task started.
            dialog.cancel();
        }
    }

    static class SelectAllOnShow implements DialogInterface.OnShowListener {

        private final EditText input;

        SelectAllOnShow(EditText input) {
            this.input = input;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // Focuses the field and selects its text, so typing replaces it.
            input.requestFocus();
            input.selectAll();
        }
    }

    static class CopyNameClickListener implements View.OnClickListener {

        private final EditText nameInput;
        private final File file;

        CopyNameClickListener(EditText nameInput, File file) {
            this.nameInput = nameInput;
            this.file = file;
        }

        @Override
        public void onClick(View view) {
            // Inserts the file's current name into the field through Toaster.insertText.
            Toaster.insertText(nameInput, file.getName());
        }
    }

    static class CopyNameLongClickListener implements View.OnLongClickListener {

        private final Context context;
        private final File file;

        CopyNameLongClickListener(Context context, File file) {
            this.context = context;
            this.file = file;
        }

        @Override
        public boolean onLongClick(View view) {
            // A long press copies the name to the clipboard instead.
            Toaster.copyToClipboard(context, file.getName());
            return true;
        }
    }

    static class RenameConfirmListener implements DialogInterface.OnClickListener {

        private final File file;
        private final EditText nameInput;
        private final Context context;
        private final FileBrowser browser;

        RenameConfirmListener(File file, EditText nameInput, Context context, FileBrowser browser) {
            this.file = file;
            this.nameInput = nameInput;
            this.context = context;
            this.browser = browser;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            File renameFile = file;
            String oldName = renameFile.getName();
            String newName = nameInput.getText().toString();
            // An unchanged name does nothing. Otherwise the file is renamed within its own folder;
            // a failure shows an error, and the browser is cleared either way.
            if (!oldName.equals(newName)) {
                if (!renameFile.renameTo(new File(renameFile.getParentFile(), newName))) {
                    Toaster.showMessage(context, context.getString(R.string.error));
                }
                browser.clear();
            }
        }
    }

    static class RenameTextWatcher implements TextWatcher {

        private final Button okButton;
        private final File file;

        RenameTextWatcher(Button okButton, File file) {
            this.okButton = okButton;
            this.file = file;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Empty text, or a name already present in the folder, disables Save. The original
            // name counts as present.
            if (editable.length() == 0) {
                okButton.setEnabled(false);
            } else {
                File newFile = new File(file.getParentFile(), editable.toString());
                if (newFile.exists()) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {}
        
    }

    static class EditClickListener implements View.OnClickListener {

        private final SearchHistory history;
        private final ImageView imageView;
        private final EditText editText;

        EditClickListener(SearchHistory history, ImageView imageView, EditText editText) {
            this.history = history;
            this.imageView = imageView;
            this.editText = editText;
        }

        @Override
        public void onClick(View view) {
            // Shows this field's history dropdown, anchored to its icon.
            history.showDropdown(imageView, editText);
        }
    }

    static class SearchHistoryClickListener implements View.OnClickListener {

        private final SearchHistory history;
        private final ImageView imageView;
        private final EditText editText;

        SearchHistoryClickListener(SearchHistory history, ImageView imageView, EditText editText) {
            this.history = history;
            this.imageView = imageView;
            this.editText = editText;
        }

        @Override
        public void onClick(View view) {
            history.showDropdown(imageView, editText);
        }
    }

    static class CheckBoxEnableListener implements View.OnClickListener {

        private final CheckBox target;
        private final CheckBox source;

        CheckBoxEnableListener(CheckBox target, CheckBox source) {
            this.target = target;
            this.source = source;
        }

        @Override
        public void onClick(View view) {
            // Copies the source box's checked state to the target box's enabled state.
            target.setEnabled(source.isChecked());
        }
    }

    static class QiconClickListener implements View.OnClickListener {

        private final Context context;
        private final CheckBox checkBox;

        QiconClickListener(Context context, CheckBox checkBox) {
            this.context = context;
            this.checkBox = checkBox;
        }

        @Override
        public void onClick(View view) {
            AppSettings.setPrefBoolean(context, "qe_qicon", checkBox.isChecked());
        }
    }

    static class CopyTextLongClickListener implements View.OnLongClickListener {

        private final Context context;
        private final TextView textView;

        CopyTextLongClickListener(Context context, TextView textView) {
            this.context = context;
            this.textView = textView;
        }

        @Override
        public boolean onLongClick(View view) {
            Toaster.copyToClipboard(context, textView.getText().toString());
            return true;
        }
    }

		/**
		 * Here name is the archive extension, ".zip" or ".apks". The default base name is the
		 * parent folder's name for several files, otherwise the single file's base name, then made
		 * unique in that folder. For example, /a/res/x.png gives x.zip, or x (1).zip if that is
		 * taken.
		 */
		private static void showArchiveDialog(Context context, FileBrowser fileBrowser, File[] files, String name) {
				if (files == null || files.length == 0) {
						Toaster.showError(context, context.getString(R.string.error));
						return;
				}
				String parent = files[0].getParent();
				String text = (files.length > 1) ? files[0].getParentFile().getName() : splitNameAndExtension(files[0].getName())[0];
				View view = LayoutInflater.from(context).inflate(R.layout.zip, null);
				EditText nameEdit = (EditText)view.findViewById(R.id.zipEditText1);
				TextView sizeText = (TextView)view.findViewById(R.id.zipTextView1);
				Spinner typeSpinner = (Spinner)view.findViewById(R.id.zipSpinner2);
				// The add, replace and skip spinner matters only after an existing archive is
				// chosen, when it becomes visible.
				String[] typeNames = new String[]{context.getString(R.string.add_to_archive), context.getString(R.string.replace_to_archive), context.getString(R.string.skip_to_archive)};
				ArrayAdapter typeAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, typeNames);
				typeSpinner.setAdapter(typeAdapter);
				Spinner levelSpinner = (Spinner)view.findViewById(R.id.zipSpinner1);
				String levelLabel = context.getString(R.string.compress_level);
				// Levels 0 to 9 are listed in order, so each position equals its level. A stored
				// value outside that range resets to 5.
				String[] levelNames = new String[10];
				for (int i = 0; i < 10; i++) {
						levelNames[i] = levelLabel + " - " + String.valueOf(i);
				}
				// Stays false until an existing archive is picked. CompressOkListener then shifts
				// the level by one and targets that archive.
				boolean[] LevelSpinnerItemSelected = new boolean[]{false};
				ArrayAdapter levelAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, levelNames);
				int level = AppSettings.getPrefInt(context, "compression_level", 5);
				if (level < 0 || level > 9) level = 5;
				levelSpinner.setAdapter(levelAdapter);
				levelSpinner.setSelection(level);
				// Uniqueness is checked against the parent folder now, and CompressOkListener
				// checks again on confirm.
				nameEdit.setText(getUniqueName(context, parent, text, name, 0));
				AlertDialog dialog = new AlertDialog.Builder(context).
				setTitle(R.string.mcompress).
				setView(view).
				setPositiveButton(R.string.ok, new CompressOkListener(levelSpinner, LevelSpinnerItemSelected, typeSpinner, nameEdit, context, sizeText, parent, fileBrowser, files)).
				setNegativeButton(R.string.cancel, null).
				setNeutralButton(R.string.to_archive, null).
				create();
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.setOnShowListener(new ArchiveDialogShowListener(nameEdit, dialog, context, typeSpinner, sizeText, LevelSpinnerItemSelected, levelSpinner));
				dialog.show();
		}

		/**
		 * Outside selection mode, the menu is tailored to this one file and the method returns
		 * early. In selection mode, single-file items are hidden and the browser's checks on the
		 * whole selection decide which batch actions show.
		 */
		public static void populateFileMenu(File file, View anchor, FileBrowser parent) {
				Context context = anchor.getContext();
				String[] splitName = splitNameAndExtension(file.getName());
				boolean canModify = canModifyFile(context, file);
				// Action array for the signing dialogs, with the same slot layout as
				// runFileAction's.
				int[] ids = new int[]{1, 2, 0};
				ApkIconReader icon;
				// Only .xml and .svg files get an icon reader.
				if (file.isFile() && (splitName[1].equalsIgnoreCase("xml") || splitName[1].equalsIgnoreCase("svg"))) {
						icon = new ApkIconReader(context, file);
				} else {
						icon = null;
				}
				Drawable drawable;
				// A drawable is loaded only for a single .xml file that the reader did not report
				// as a vector. It makes the preview item visible.
				if (!parent.isSelectionMode() && (icon == null || !icon.isVector()) && file.isFile() && splitName[1].equalsIgnoreCase("xml")) {
						drawable = BitmapUtils.loadDrawable(context, file);
				} else {
						drawable = null;
				}
				Bookmarks bookmarks = new Bookmarks(context, parent);
				FileActionCallback callback = new FileActionCallback(file, parent, splitName, ids, context, canModify, icon, drawable, bookmarks);
				Menu menu = PopupMenuHelper.showPopupMenu(anchor, R.menu.file, callback);
				if (!parent.isSelectionMode()) {
						boolean isImage = false;
						for (String ext : IMAGE_EXTENSIONS) {
								if (splitName[1].equalsIgnoreCase(ext)) {
										isImage = true;
										break;
								}
						}
						if (isImage) {
								menu.findItem(R.id.to_vector).setVisible(true);
								menu.findItem(R.id.invert_color).setVisible(true);
						}
						// Archive-like files get the extraction items; .aab and .apkm are not
						// included.
						boolean isZip = file.isFile() && (splitName[1].equalsIgnoreCase("apk") || splitName[1].equalsIgnoreCase("xapk") || splitName[1].equalsIgnoreCase("apks") || splitName[1].equalsIgnoreCase("zip") || splitName[1].equalsIgnoreCase("jar") || splitName[1].equalsIgnoreCase("hwt"));
						if (file.isFile() && splitName[1].equalsIgnoreCase("jar")) {
								// Menu ids 1000 and 1001 are added at run time with their own
								// listeners, so FileActionCallback never sees them.
								menu.add(0, 1000, 0, context.getString(R.string.import_framework)).setOnMenuItemClickListener(new CompressMenuItemListener(context, file));
						}
						if (file.isFile() && splitName[1].equalsIgnoreCase("json")) {
								menu.add(0, 1001, 0, context.getString(R.string.import_scheme)).setOnMenuItemClickListener(new ImportMenuListener(context, file));
						}
						menu.findItem(R.id.build_dex).setVisible(file.isDirectory() && file.getName().startsWith("smali"));
						menu.findItem(R.id.open_in).setVisible(!file.isDirectory());
						menu.findItem(R.id.open_in_editor).setVisible(!file.isDirectory());
						menu.findItem(R.id.mark_file).setVisible(!file.isDirectory());
						menu.findItem(R.id.sharing_file).setVisible(!file.isDirectory());
						menu.findItem(R.id.extoname).setTitle(context.getString(R.string.mextract_zip_to, splitName[0]));
						menu.findItem(R.id.pngquant).setVisible(file.isFile() && splitName[1].equalsIgnoreCase("png"));
						menu.findItem(R.id.delete).setVisible(canModify);
						menu.findItem(R.id.compress).setVisible(canModify);
						menu.findItem(R.id.rename).setVisible(canModify);
						menu.findItem(R.id.cut_file).setVisible(canModify);
						menu.findItem(R.id.set_as_output_directory).setVisible(canModify && file.isDirectory());
						menu.findItem(R.id.exhere).setVisible(canModify && isZip);
						menu.findItem(R.id.extoname).setVisible(canModify && isZip);
						menu.findItem(R.id.open_zip).setVisible(isZip);
						// Shown only when the package named here is installed; the matching action
						// sends the file to that package.
						menu.findItem(R.id.mpatcher).setVisible(isPackageInstalled("com.example.sheller", context.getPackageManager()));
						if (icon != null) {
								menu.findItem(R.id.prev_vector).setVisible(icon.isVector());
								if (splitName[1].equalsIgnoreCase("xml")) {
										menu.findItem(R.id.to_svg).setVisible(icon.isVector());
								} else if (splitName[1].equalsIgnoreCase("svg")) {
										menu.findItem(R.id.to_xml).setVisible(icon.isVector());
								}
								menu.findItem(R.id.to_png).setVisible(icon.isVector());
						}
						if (drawable != null) {
								menu.findItem(R.id.prev_vector).setVisible(true);
						}
						if (bookmarks.isBookmarked(file)) {
								menu.findItem(R.id.bookmark_add).setVisible(false);
								menu.findItem(R.id.bookmark_remove).setVisible(true);
						} else {
								menu.findItem(R.id.bookmark_add).setVisible(true);
								menu.findItem(R.id.bookmark_remove).setVisible(false);
						}
						menu.findItem(R.id.add_media).setVisible(AppSettings.getPrefBoolean(context, "amdm", false));
						return;
				}
				menu.findItem(R.id.select_all).setVisible(false);
				menu.findItem(R.id.copy_file).setVisible(false);
				menu.findItem(R.id.cut_file).setVisible(false);
				menu.findItem(R.id.delete).setVisible(false);
				menu.findItem(R.id.cp_name).setVisible(false);
				menu.findItem(R.id.copy_path).setVisible(false);
				menu.findItem(R.id.set_as_output_directory).setVisible(false);
				menu.findItem(R.id.open_in).setVisible(false);
				menu.findItem(R.id.open_in_editor).setVisible(false);
				menu.findItem(R.id.exhere).setVisible(false);
				menu.findItem(R.id.extoname).setVisible(false);
				menu.findItem(R.id.open_zip).setVisible(false);
				menu.findItem(R.id.file_details).setVisible(false);
				menu.findItem(R.id.mpatcher).setVisible(false);
				menu.findItem(R.id.bookmark_add).setVisible(false);
				menu.findItem(R.id.bookmark_remove).setVisible(false);
				// A long-pressed file outside the selection offers select-to for a range instead
				// of batch actions.
				if (!parent.isSelected(file.getAbsolutePath())) {
						menu.findItem(R.id.rename).setVisible(false);
						menu.findItem(R.id.compress).setVisible(false);
						menu.findItem(R.id.sharing_file).setVisible(false);
						menu.findItem(R.id.select_to).setVisible(true);
						menu.findItem(R.id.build_dex).setVisible(false);
				} else {
						menu.findItem(R.id.invert_color).setVisible(parent.isAllImages());
						menu.findItem(R.id.to_vector).setVisible(parent.isAllImages());
						menu.findItem(R.id.to_svg).setVisible(parent.isAllXml());
						menu.findItem(R.id.to_xml).setVisible(parent.isEmpty());
						menu.findItem(R.id.to_png).setVisible(parent.isEmpty() || parent.isAllXml());
						menu.findItem(R.id.pngquant).setVisible(parent.isAllPng());
						menu.findItem(R.id.compress).setVisible(canModify);
						menu.findItem(R.id.rename).setVisible(canModify);
						menu.findItem(R.id.select_file).setVisible(false);
						menu.findItem(R.id.create_list).setVisible(true);
						menu.findItem(R.id.build_dex).setVisible(areAllSmaliDirectories(parent.getFiles()));
				}
				// Batch APK actions need every selected file to be an APK and the pressed file to
				// be in the selection.
				if (parent.isAllApk() && parent.isSelected(file.getAbsolutePath())) {
						menu.findItem(R.id.decompile).setVisible(true);
						menu.findItem(R.id.decompile_res).setVisible(true);
						menu.findItem(R.id.antisplit).setVisible(true);
						menu.findItem(R.id.zipalign).setVisible(true);
						menu.findItem(R.id.ultrazip).setVisible(true);
						menu.findItem(R.id.optimize).setVisible(true);
						menu.findItem(R.id.optimize2).setVisible(true);
						menu.findItem(R.id.encrypt).setVisible(true);
						menu.findItem(R.id.sign).setVisible(true);
						// Each of these titles becomes the label followed by " (", the localized
						// split word in lowercase, and ")".
						menu.findItem(R.id.decompile_res).setTitle(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(context.getString(R.string.decompile_res)).append(" (").toString()).append(context.getString(R.string.split).toLowerCase()).toString()).append(")").toString());
						if (Build.VERSION.SDK_INT >= 21) {
								menu.findItem(R.id.installSplit).setTitle(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(context.getString(R.string.install)).append(" (").toString()).append(context.getString(R.string.split).toLowerCase()).toString()).append(")").toString());
								menu.findItem(R.id.installnsignSplit).setTitle(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(context.getString(R.string.install_sign)).append(" (").toString()).append(context.getString(R.string.split).toLowerCase()).toString()).append(")").toString());
								menu.findItem(R.id.installSplit).setVisible(true);
								menu.findItem(R.id.installnsignSplit).setVisible(true);
						}
						// Signature comparison is offered only for exactly two APKs.
						if (parent.getFiles().length == 2) {
								menu.findItem(R.id.compare_sign).setVisible(true);
						}
				} else if (parent.isAllDex() && parent.isSelected(file.getAbsolutePath())) {
						menu.findItem(R.id.decompile_dex).setVisible(true);
						menu.findItem(R.id.dex2jar).setVisible(true);
				} else if (parent.isAllJar() && parent.isSelected(file.getAbsolutePath())) {
						menu.findItem(R.id.jar2dex).setVisible(true);
				}
		}

		// Compares the first four bytes of the file with the known archive signatures
		public static boolean hasArchiveSignature(File file) {
				if (file == null) {
						return false;
				}
				InputStream in = null;
				try {
						byte[] signature = new byte[4];
						in = new FileInputStream(file);
						// Files shorter than four bytes cannot carry a signature.
						if (in.read(signature) != signature.length) {
								return false;
						}
						// Three signatures from Constants are accepted. Any other header, a
						// missing file or a read error gives false.
						return Arrays.equals(signature, Constants.ARCHIVE_SIGNATURE) || Arrays.equals(signature, Constants.ARCHIVE_SIGNATURE_EMPTY) || Arrays.equals(signature, Constants.ARCHIVE_SIGNATURE_SPANNED);
				} catch (Exception e) {
						return false;
				} finally {
						if (in != null) {
								try {
										in.close();
								} catch (IOException ignored) {
								}
						}
				}
		}

		public static boolean renameFile(File file, File file1) {
				// File.renameTo returns false instead of throwing, for example when source and
				// target are on different file systems.
				return file.renameTo(file1);
		}

		/**
		 * Used for the build-dex item. An empty array passes, because the loop never runs; null
		 * fails.
		 */
		private static boolean areAllSmaliDirectories(File[] files) {
				if (files == null) {
						return false;
				}
				for (File file : files) {
						if (!file.isDirectory() || !file.getName().startsWith("smali")) {
								return false;
						}
				}
				return true;
		}

		// Reads the mount paths of all storage volumes through the hidden StorageManager API
		public static String[] getStorageVolumePaths(Context context) {
				StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
				try {
						Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
						// StorageManager.getVolumeList and StorageVolume.getPath are reached by
						// reflection. If a lookup or call fails, null is returned:
						// isInAllowedDirectory then tests primary storage only, and isInternalPath
						// answers false.
						Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
						Method getPath = storageVolumeClazz.getMethod("getPath");
						Object result = getVolumeList.invoke(storageManager);
						// The result is read through java.lang.reflect.Array, whatever its element
						// type.
						final int length = Array.getLength(result);
						String[] pathsList = new String[length];
						for (int i = 0; i < length; i++) {
								Object storageVolumeElement = Array.get(result, i);
								pathsList[i] = (String)getPath.invoke(storageVolumeElement);
						}
						return pathsList;
				} catch (Exception exception) {
						return null;
				}
		}

		/**
		 * Splits at the last dot after position 0. app.tar.gz gives app.tar and gz; .nomedia keeps
		 * its whole name and no extension; "a." gives a and an empty extension. If the text after
		 * the dot contains a separator, as in dir.d/file, the dot belongs to a folder and the
		 * whole string is the name. null gives two empty strings.
		 */
		public static String[] splitNameAndExtension(String s) {
				if (s == null) {
						return new String[]{"", ""};
				}
				String name = s;
				String extension = "";
				int extIndex = name.lastIndexOf('.');
				if (extIndex > 0) {
						name = s.substring(0, extIndex);
						extension = s.substring(extIndex + 1);
						if (extension.indexOf(File.separator) >= 0) {
								extension = "";
								name = s;
						}
				}
				return new String[]{name, extension};
		}

		/**
		 * Output names always end in .apk. app.apk with sStr _x gives app_x and apk; lib.jar gives
		 * lib.jar_x and apk. A null or empty name, or one with no dot after position 0, gives
		 * out_x and apk, so README also becomes out_x.
		 */
		public static String[] getOutputNameAndExtension(String nameStr, String sStr) {
				String name = "out" + sStr;
				String extension = "apk";
				if (!Toaster.isNullOrEmpty(nameStr)) {
						int extIndex = nameStr.lastIndexOf('.');
						if (extIndex > 0) {
								name = nameStr.substring(0, extIndex) + sStr;
								extension = nameStr.substring(extIndex + 1);
								// The extension compare ignores case, so APP.APK keeps its own
								// extension.
								if (!extension.equalsIgnoreCase("apk")) {
										name = nameStr + sStr;
										extension = "apk";
								}
						}
				}
				return new String[]{name, extension};
		}

		private static void showOptimizationDialog(Context context) {
				// Spinner index 0 is a dash for unset, 1 is true and 2 is false. The index itself
				// is saved as "optimization_senl".
				String[] extractNativeChoices = new String[]{"\u2014", "true", "false"};
				View view = LayoutInflater.from(context).inflate(R.layout.optimization, null);
				EditText edittext = (EditText)view.findViewById(R.id.optimizationEditText1);
				CheckBox over = (CheckBox)view.findViewById(R.id.optimizationCheckBox1);
				CheckBox za = (CheckBox)view.findViewById(R.id.optimizationCheckBox2);
				Spinner senl = (Spinner)view.findViewById(R.id.optimizationSpinner1);
				ArrayAdapter extractNativeAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, extractNativeChoices);
				senl.setAdapter(extractNativeAdapter);
				over.setChecked(AppSettings.getPrefBoolean(context, "optimization_over", false));
				za.setChecked(AppSettings.getPrefBoolean(context, "optimization_za", true));
				senl.setSelection(AppSettings.getPrefInt(context, "optimization_senl", 0));
				// Without saved rules, the defaults from Constants are shown. The box gets one
				// line per value the loop reads, and OptimizationRulesSaveListener splits the text
				// on newlines when saving, so line breaks separate rules both ways. Any parse
				// error leaves the box empty.
				String rules = AppSettings.getPrefString(context, "optimization_rules", null);
				try {
						org.d.a_2 ruleArray = (rules == null) ? new org.d.a_2(Constants.DEFAULT_OPTIMIZATION_RULES) : new org.d.a_2(rules);
						String edit = "";
						for (int i = 0; i < ruleArray.a(); i++) {
								if (i > 0) edit += "\n";
								edit += ruleArray.a(i);
						}
						edittext.setText(edit);
				} catch (Exception e) {
						edittext.setText("");
				}
				// Reset removes all four optimization preferences, so the next dialog shows the
				// defaults again.
				AlertDialog dlg = new AlertDialog.Builder(context).
				setTitle(R.string.settings).
				setView(view).
				setPositiveButton(R.string.save, new OptimizationRulesSaveListener(edittext, context, over, za, senl)).
				setNegativeButton(R.string.cancel, null).
				setNeutralButton(R.string.search_reset, new OptimizationResetListener(context)).
				create();
				dlg.show();
		}

		public static void openFile(Context context, File file) {
				try {
						Uri uri = getFileUri(context, file);
						String type = getMimeType(uri.toString());
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, (Toaster.isNullOrEmpty(type) || type.equals("application/octet-stream")) ? "*/*" : type);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						context.startActivity(intent);
				} catch (Exception e) {
						Toaster.showError(context, context.getString(R.string.errorf, e.getMessage()));
				}
		}

		private static void populateApkMenu(File file, View view, FileBrowser parent) {
				Menu menu = PopupMenuHelper.showPopupMenu(view, R.menu.apk, new ApkActionListener(file, parent));
				// Session install needs API 21. The ABI split item appears only when native
				// libraries exist for more than one ABI.
				menu.findItem(R.id.install_session).setVisible(Build.VERSION.SDK_INT >= 21);
				ManifestParser mf = new ManifestParser(file);
				menu.findItem(R.id.split_arch).setVisible(mf.getNativeLibAbis().size() > 1);
		}

		// True when the path lies on none of the storage volumes
		public static boolean isInternalPath(Context context, String path) {
				String[] spaths = FileUtils.getStorageVolumePaths(context.getApplicationContext());
				// Without volume paths, the path is not treated as internal.
				if (spaths == null) {
						return false;
				}
				for (String spath : spaths) {
						if (path.startsWith(spath)) {
								return false;
						}
				}
				return true;
		}

		public static boolean isImageFile(File file) {
				// True when any of the four header checks matches. Each check opens the file
				// again.
				return isPng(file) || isGif(file) || isJpeg(file) || isRiff(file);
		}

		public static Uri getFileUri(Context context, File file) {
				// From API 24 on, the URI comes from FileProvider with authority package name plus
				// ".outprovider". FileProvider throws IllegalArgumentException for a file outside
				// its configured paths, and the callers catch it.
				if (Build.VERSION.SDK_INT >= 24) {
						return FileProvider.getUriForFile(context, new StringBuffer().append(context.getPackageName()).append(".outprovider").toString(), file);
				}
				return Uri.fromFile(file);
		}

		public static HashSet<Integer> getInstalledSignatureHashes(Context context, String packageName) {
				// Signature hashes of the installed copy's source APK; an empty set when the
				// package is missing or anything fails.
				try {
						PackageManager pm = context.getPackageManager();
						PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
						return FileUtils.getSignatureHashes(context, packageInfo.applicationInfo.sourceDir);
				} catch (Exception ex) {
						ex.printStackTrace();
						return new HashSet<>();
				}
		}

		private static void populateApksMenu(File file, View view, FileBrowser parent) {
				// The extraction items need a writable parent folder. The listener gets the array
				// {1, 2}, so its signing dialog has no no-signing entry.
				boolean cw = file.getParentFile().canWrite();
				boolean sdk = Build.VERSION.SDK_INT >= 21;
				String name = splitNameAndExtension(file.getName())[0];
				Menu menu = PopupMenuHelper.showPopupMenu(view, R.menu.apks, new FileActionListener(file, sdk, parent, name, new int[]{1, 2}));
				boolean isApks = file.getName().endsWith(".apks") || file.getName().endsWith(".xapk") || file.getName().endsWith(".apkm");
				menu.findItem(R.id.app_details).setVisible(isApks);
				menu.findItem(R.id.installSplit).setVisible(sdk && isApks);
				menu.findItem(R.id.installnsignSplit).setVisible(sdk && isApks);
				menu.findItem(R.id.antisplit).setVisible(isApks);
				menu.findItem(R.id.decompile).setVisible(isApks);
				menu.findItem(R.id.exhere).setVisible(cw);
				menu.findItem(R.id.extoname).setVisible(cw);
				menu.findItem(R.id.extoname).setTitle(view.getContext().getString(R.string.mextract_zip_to, name));
				menu.findItem(R.id.sign).setVisible(!isApks);
				menu.findItem(R.id.jar2dex).setVisible(file.getName().endsWith(".jar"));
		}

		static class OptimizationResetListener implements DialogInterface.OnClickListener {

				private final Context context;

				OptimizationResetListener(Context context) {
						this.context = context;
				}

				@Override
				public void onClick(DialogInterface dialog, int id) {
						AppSettings.removePref(context, "optimization_rules");
						AppSettings.removePref(context, "optimization_over");
						AppSettings.removePref(context, "optimization_za");
						AppSettings.removePref(context, "optimization_senl");
						// Closes the options dialog after the reset.
						dialog.cancel();
				}
		}

		static class CompressMenuItemListener implements MenuItem.OnMenuItemClickListener {

				private final Context context;

				private final File file;

				CompressMenuItemListener(Context context, File file) {
						this.context = context;
						this.file = file;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
						try {
								// Although this runs from the menu item added for .jar files, the
								// job is a framework import.
								FrameworkImportTask task = new FrameworkImportTask(context);
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
						} catch (RejectedExecutionException e) {
								Toaster.showToast(context, R.string.error_try_again);
						}
						return true;
				}
		}

		static class ImportMenuListener implements MenuItem.OnMenuItemClickListener {

				private final Context context;

				private final File file;

				ImportMenuListener(Context context, File file) {
						this.context = context;
						this.file = file;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
						ImportRunnable runnable = new ImportRunnable(context, file);
						// The scheme is imported only after the user confirms.
						AlertDialogHelper builder = new AlertDialogHelper(context);
						builder.
								setMessage(context.getString(R.string.import_scheme_confirm, file.getAbsolutePath())).
								setPositiveButton(R.string.yes, runnable).
								setNegativeButtonText(R.string.cancel).
								show();
						return true;
				}

				class ImportRunnable implements Runnable {

						private final Context context;

						private final File file;

						ImportRunnable(Context context, File file) {
								this.context = context;
								this.file = file;
						}

						@Override
						public void run() {
								SchemeImporter si = new SchemeImporter();
								si.importScheme(context, file);
						}
				}
		}

    static class Aapt2OptionsToggleListener implements View.OnClickListener {

        private final EditText densityInput;
        private final TextView densityLabel;
        private final ImageView densityIcon;
        private final EditText configInput;
        private final TextView configLabel;
        private final ImageView configIcon;

        Aapt2OptionsToggleListener(EditText densityInput, TextView densityLabel, ImageView densityIcon, EditText configInput, TextView configLabel, ImageView configIcon) {
            this.densityInput = densityInput;
            this.densityLabel = densityLabel;
            this.densityIcon = densityIcon;
            this.configInput = configInput;
            this.configLabel = configLabel;
            this.configIcon = configIcon;
        }

        @Override
        public void onClick(View v) {
            // One listener serves both boxes. The view id picks which field, label and icon group
            // follows the checkbox.
            boolean checked = ((CheckBox) v).isChecked();
            switch (v.getId()) {
                case R.id.aapt2optionsCheckBox1: {
                    densityInput.setEnabled(checked);
                    densityLabel.setEnabled(checked);
                    densityIcon.setEnabled(checked);
                    break;
                }
                case R.id.aapt2optionsCheckBox2: {
                    configInput.setEnabled(checked);
                    configLabel.setEnabled(checked);
                    configIcon.setEnabled(checked);
                    break;
                }
            }
        }

    }

    static class DensityIconClickListener implements View.OnClickListener {

        private final SearchHistory helper;
        private final ImageView icon;
        private final EditText input;

        DensityIconClickListener(SearchHistory helper, ImageView icon, EditText input) {
            this.helper = helper;
            this.icon = icon;
            this.input = input;
        }

        @Override
        public void onClick(View v) {
            helper.showDropdown(icon, input);
        }

    }

    static class ConfigIconClickListener implements View.OnClickListener {

        private final SearchHistory helper;
        private final ImageView icon;
        private final EditText input;

        ConfigIconClickListener(SearchHistory helper, ImageView icon, EditText input) {
            this.helper = helper;
            this.icon = icon;
            this.input = input;
        }

        @Override
        public void onClick(View v) {
            helper.showDropdown(icon, input);
        }

    }

    static class Aapt2ResetListener implements DialogInterface.OnClickListener {

        private final Context context;
        private final String prefix;

        Aapt2ResetListener(Context context, String prefix) {
            this.context = context;
            this.prefix = prefix;
        }

        @Override
        public void onClick(DialogInterface p1, int p2) {
            // Removes the six keys under this prefix, so the next dialog falls back to the device
            // density, the device language and no SDK values.
            AppSettings.removePref(context, prefix + "aapt2_densities_enable");
            AppSettings.removePref(context, prefix + "aapt2_target_densities");
            AppSettings.removePref(context, prefix + "aapt2_configurations_enable");
            AppSettings.removePref(context, prefix + "aapt2_configurations_include");
            AppSettings.removePref(context, prefix + "aapt2_minSdk");
            AppSettings.removePref(context, prefix + "aapt2_targetSdk");
            p1.cancel();
        }

    }

    static class PluginDownloadClickListener implements DialogInterface.OnClickListener {

        private final Context context;

        PluginDownloadClickListener(Context context) {
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface p1, int p2) {
            // Opens a download page for the helper package, with the app's language as a query
            // parameter.
            AppUtils.openUrl(context, "https://downloads.example/apktool/UnApkm.apk?lang=" + AppUtils.getLanguage(context));
        }

    }

    static class FileOpClickListener implements DialogInterface.OnClickListener {

        private final Context context;
        private final File file;

        FileOpClickListener(Context context, File file) {
            this.context = context;
            this.file = file;
        }

        @Override
        public void onClick(DialogInterface p1, int p2) {
            // Opens the file in an external app instead of installing the helper.
            openFile(context, file);
        }

    }

    /**
     * True only when the first four bytes equal Constants.PNG_MAGIC. A null or missing file, one
     * shorter than four bytes, or any read error all give false.
     */
    public static boolean isPng(File file) {
        if (file == null) {
            return false;
        }
        final byte[] buf = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int readBytes = in.read(buf);
            if (readBytes != buf.length) {
                return false;
            }
            return Arrays.equals(buf, Constants.PNG_MAGIC);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    public static HashSet<Integer> getSignatureHashes(Context ctx, String apkPath) {
        try {
            HashSet<Integer> signatures = new HashSet<>();
            // Each signature is hashed with Signature.hashCode. getPackageArchiveInfo returns null
            // for a file it cannot parse; the exception that follows is caught and an empty set is
            // returned.
            for (Signature sig : ctx.getPackageManager().getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES).signatures)
                signatures.add(new Integer(sig.hashCode()));
            return signatures;
        } catch (Exception e) {
            e.printStackTrace();
            return new HashSet<Integer>();
        }
    }

    private static void showApkMenu(File f, View v, FileBrowser fb) {
        // An .apkm file with a zip header is treated as a bundle. Otherwise it needs a helper
        // package named after this app with an added suffix.
        if (hasArchiveSignature(f))
            populateApksMenu(f, v, fb);
        else {
            Context context = v.getContext();
            if (!isPackageInstalled(context.getPackageName() + ".unapkm", context.getPackageManager())) {
                // From KitKat on, a dialog offers to download the helper or open the file
                // elsewhere; older releases just open it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.mapp_down_plugin);
                    builder.setNegativeButton(R.string.cancel, null);
                    builder.setPositiveButton(R.string.mplugin_down, new PluginDownloadClickListener(context));
                    builder.setNeutralButton(R.string.open_in, new FileOpClickListener(context, f));
                    builder.create().show();
                } else
                    openFile(context, f);
            } else
                PopupMenuHelper.showPopupMenu(v, R.menu.apkm, new ApkFileActionListener(context, fb, f));
        }
    }

    public static boolean canModifyFile(Context context, File file) {
        boolean retval;
        // A folder must itself be writable and a file needs a writable parent, and in both cases
        // the file must lie on a storage volume.
        if (file.isDirectory()) {
            retval = file.canWrite();
        } else {
            retval = file.getParentFile().canWrite();
        }
        return isInAllowedDirectory(context, file) && retval;
    }

    /**
     * Same check as isPng, against Constants.GIF_MAGIC.
     */
    public static boolean isGif(File file) {
        if (file == null) {
            return false;
        }
        final byte[] buf = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int readBytes = in.read(buf);
            if (readBytes != buf.length) {
                return false;
            }
            return Arrays.equals(buf, Constants.GIF_MAGIC);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    /**
     * Builds the aapt2 options dialog. Every preference key starts with prefix, so separate
     * option sets don't share values.
     */
    private static void showAapt2OptionsDialog(Context context, String prefix) {
        View v = LayoutInflater.from(context).inflate(R.layout.aapt2_options, null);
        // Index 0 is a dash for none, and index i is API level i up to 34, so the saved position
        // equals the level: the entry for 21 saves 21.
        String[] values = new String[35];
        values[0] = "—";
        for (int i = 1; i <= 34; i++)
            values[i] = i + " (" + AppUtils.getAndroidVersionLabel(i, true) + ")";
        ArrayAdapter<String> sdkAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, values);
        Spinner minSdk = (Spinner) v.findViewById(R.id.aapt2optionsSpinner1);
        Spinner targetSdk = (Spinner) v.findViewById(R.id.aapt2optionsSpinner2);
        minSdk.setAdapter(sdkAdapter);
        // Both spinners use the same adapter and so show the same items.
        targetSdk.setAdapter(sdkAdapter);
        minSdk.setSelection(AppSettings.getPrefInt(context, prefix + "aapt2_minSdk", 0));
        targetSdk.setSelection(AppSettings.getPrefInt(context, prefix + "aapt2_targetSdk", 0));
        final EditText densityInput = (EditText) v.findViewById(R.id.aapt2optionsEditText1);
        final EditText configInput = (EditText) v.findViewById(R.id.aapt2optionsEditText2);
        final CheckBox densityCheck = (CheckBox) v.findViewById(R.id.aapt2optionsCheckBox1);
        final CheckBox configCheck = (CheckBox) v.findViewById(R.id.aapt2optionsCheckBox2);
        final TextView densityLabel = (TextView) v.findViewById(R.id.aapt2optionsTextView1);
        final TextView configLabel = (TextView) v.findViewById(R.id.aapt2optionsTextView2);
        final ImageView densityIcon = (ImageView) v.findViewById(R.id.aapt2optionsImageView1);
        final ImageView configIcon = (ImageView) v.findViewById(R.id.aapt2optionsImageView2);
        SearchHistory densityHelper = new SearchHistory(context, "aapt2_densities");
        SearchHistory configHelper = new SearchHistory(context, "aapt2_configurations");
        String defLang = AppUtils.getLanguage(context);
        // The defaults are the device's language and density bucket. They are used when nothing is
        // saved and shown as hints.
        String defDensity = AppUtils.getDensityBucket(context).toLowerCase();
        int icon = AppSettings.lightTheme ? R.drawable.ic_collapse : R.drawable.ic_collapse_dark;
        densityIcon.setImageResource(icon);
        configIcon.setImageResource(icon);
        densityInput.setText(AppSettings.getPrefString(context, prefix + "aapt2_target_densities", defDensity));
        densityInput.setHint(defDensity);
        configInput.setText(AppSettings.getPrefString(context, prefix + "aapt2_configurations_include", defLang));
        configInput.setHint(defLang);
        Toaster.styleLabel(densityLabel);
        Toaster.styleLabel(configLabel);
        // Each checkbox enables or disables its field, label and icon now, and again on every
        // click through Aapt2OptionsToggleListener.
        boolean checked1 = AppSettings.getPrefBoolean(context, prefix + "aapt2_densities_enable", false);
        boolean checked2 = AppSettings.getPrefBoolean(context, prefix + "aapt2_configurations_enable", false);
        densityCheck.setChecked(checked1);
        densityInput.setEnabled(checked1);
        densityLabel.setEnabled(checked1);
        densityIcon.setEnabled(checked1);
        configCheck.setChecked(checked2);
        configInput.setEnabled(checked2);
        configLabel.setEnabled(checked2);
        configIcon.setEnabled(checked2);
        View.OnClickListener listener = new Aapt2OptionsToggleListener(densityInput, densityLabel, densityIcon, configInput, configLabel, configIcon);
        densityCheck.setOnClickListener(listener);
        configCheck.setOnClickListener(listener);
        // Expand icons are hidden when their history is empty.
        if (densityHelper.isEmpty())
            densityIcon.setVisibility(View.GONE);
        if (configHelper.isEmpty())
            configIcon.setVisibility(View.GONE);
        densityIcon.setOnClickListener(new DensityIconClickListener(densityHelper, densityIcon, densityInput));
        configIcon.setOnClickListener(new ConfigIconClickListener(configHelper, configIcon, configInput));
        new AlertDialog.Builder(context).setTitle(R.string.settings).setView(v).setPositiveButton(R.string.save, new Aapt2SaveListener(context, prefix, densityCheck, densityInput, densityHelper, configCheck, configInput, configHelper, minSdk, targetSdk)).setNegativeButton(R.string.cancel, null).setNeutralButton(R.string.search_reset, new Aapt2ResetListener(context, prefix)).create().show();
        // Focus goes to the first enabled field, with the cursor at the end. This runs after
        // show(), once the dialog is up.
        if (checked1) {
            densityInput.requestFocus();
            densityInput.setSelection(densityInput.getText().length());
        } else if (checked2) {
            configInput.requestFocus();
            configInput.setSelection(configInput.getText().length());
        }
    }

    private static void showDexMenu(File file, View v, FileBrowser fb) {
        PopupMenuHelper.showPopupMenu(v, R.menu.dex, new DexFileActionListener(file, fb));
    }

    /**
     * A null volume list, which happens when reflection fails, makes isUnderAnyPath test against
     * primary external storage only.
     */
    public static boolean isInAllowedDirectory(Context context, File file) {
        if (file == null) {
            return false;
        }
        return isUnderAnyPath(getStorageVolumePaths(context), file);
    }

    /**
     * Accepts any of three JPEG headers in the first four bytes. Short, missing or unreadable
     * files give false.
     */
    public static boolean isJpeg(File file) {
        if (file == null) {
            return false;
        }
        final byte[] buf = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int readBytes = in.read(buf);
            if (readBytes != buf.length) {
                return false;
            }
            return Arrays.equals(buf, Constants.JPEG_JFIF_MAGIC) || Arrays.equals(buf, Constants.JPEG_EXIF_MAGIC) || Arrays.equals(buf, Constants.JPEG_RAW_MAGIC);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    public static long computeSize(Context context, File f) {
        // Sums file lengths recursively; folders add nothing themselves. An unreadable folder
        // outside the storage volumes is listed through MountEntry, hidden entries included. A
        // folder whose listing is still null counts as 0.
        long size = 0;
        if (f.isDirectory()) {
            File[] files = f.listFiles();
            if ((files == null) && !FileUtils.isInAllowedDirectory(context, f))
                files = MountEntry.getMountedDirs(context, f.getAbsolutePath(), true);
            if (files != null) {
                for (int i = 0; i < files.length; i++)
                    size += computeSize(context, files[i]);
                return size;
            }
        } else
            return f.length();
        return 0;
    }

    private static void showDictMenu(File f, View v, FileBrowser fb) {
        PopupMenuHelper.showPopupMenu(v, R.menu.dict, new DictFileActionListener(f, fb));
    }

    /**
     * Same check as isPng, against Constants.RIFF_MAGIC.
     */
    public static boolean isRiff(File file) {
        if (file == null) {
            return false;
        }
        final byte[] buf = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int readBytes = in.read(buf);
            if (readBytes != buf.length) {
                return false;
            }
            return Arrays.equals(buf, Constants.RIFF_MAGIC);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    public static boolean isInternalFile(Context context, File file) {
        if (file == null) {
            return false;
        }
        return isInternalPath(context, file.getAbsolutePath());
    }

    public static boolean isBinaryXml(File file) {
        if (file == null) {
            return false;
        }
        final byte[] buf = new byte[4];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int readBytes = in.read(buf);
            if (readBytes != buf.length) {
                return false;
            }
            return Arrays.equals(buf, Constants.BINARY_XML_MAGIC);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return false;
    }

    public static String getDexVersion(File file) {
        // Maps the header to a name in AppUtils.DEX_VERSIONS, or returns null for an unknown
        // header or a file that cannot be read.
        int formatIdx = detectFormatIndex(file);
        return (formatIdx >= 0 && formatIdx < AppUtils.DEX_VERSIONS.length) ? AppUtils.DEX_VERSIONS[detectFormatIndex(file)] : null;
    }

    public static boolean isViewableAsText(Context context, File file) {
        boolean retval = false;
        // Known text extensions decide first. An .xml file counts only when its header is not
        // binary XML.
        for (final String type : Toaster.TEXT_EXTENSIONS) {
            if (file.getName().toLowerCase().endsWith("." + type)) {
                // a compiled (binary) xml is not readable as text
                if (type.equals("xml")) {
                    if (isBinaryXml(file))
                        return false;
                    return true;
                }
                return true;
            }
        }
        String mimeType = null;
        // Otherwise the type comes from the content resolver on API 24 and later, or from the
        // extension before that. Only text/ types pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            final Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".outprovider", file);
            mimeType = context.getContentResolver().getType(contentUri);
        } else
            mimeType = getMimeType(Uri.fromFile(file).toString());
        if ((mimeType != null) && mimeType.startsWith("text/"))
            retval = true;
        return retval;
    }

    // Returns the index into AppUtils.DEX_VERSIONS matching the 8-byte header, or -1
    public static int detectFormatIndex(File file) {
        if (file == null) {
            return -1;
        }
        // Eight bytes cover the magic and its version digits, so each constant matches exactly one
        // format version.
        final byte[] buf = new byte[8];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int readBytes = in.read(buf);
            if (readBytes != buf.length) {
                return -1;
            }
            // The returned indices match positions in AppUtils.DEX_VERSIONS, so reordering these
            // checks or that array changes which name getDexVersion reports.
            if (Arrays.equals(buf, Constants.DEX_035_MAGIC))
                return 0;
            else if (Arrays.equals(buf, Constants.DEX_037_MAGIC))
                return 1;
            else if (Arrays.equals(buf, Constants.DEX_038_MAGIC))
                return 2;
            else if (Arrays.equals(buf, Constants.DEX_039_MAGIC))
                return 3;
            return -1;
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return -1;
    }

    /**
     * Holds everything a popup item click needs for one file entry: the target, the browser, the
     * name split from its extension, the action ids, and whether the file can be modified.
     */
    static class FileActionCallback implements PopupMenuHelper.ItemClickCallback {

        private final File file;
        private final FileBrowser fb;
        private final String[] splitName;
        private final int[] act;
        private final Context context;
        private final boolean canModify;
        private final ApkIconReader fe;
        private final Drawable icon;
        private final Bookmarks bookmarks;

        FileActionCallback(File file, FileBrowser fb, String[] splitName, int[] act, Context context, boolean canModify, ApkIconReader fe, Drawable icon, Bookmarks bookmarks) {
            this.file = file;
            this.fb = fb;
            this.splitName = splitName;
            this.act = act;
            this.context = context;
            this.canModify = canModify;
            this.fe = fe;
            this.icon = icon;
            this.bookmarks = bookmarks;
        }

	/**
	 * Dispatches one menu item id for a file. Failure toasts go to the field context, while
	 * dialogs and tasks mostly use the context passed to onItemClick.
	 */
		@Override
		public void onItemClick(Context context, int id) {
			// The wait view is inflated on every click but shown only by the cases that open a
			// progress dialog.
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View progressText = layoutInflater.inflate(R.layout.search_progress, null);
			((TextView)progressText.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
			switch (id) {
				case R.id.decompile: {
					AppUtils.showDecompileDialog(context, fb, fb.getFiles(), context.getString(R.string.decompile), null);
					break;
				}
				case R.id.encrypt: {
					// The same act array goes to both the dialog and the runnable, so slot 1
					// is set before either is built. The runnables read slot 0 as the task mode.
					act[1] = 3;
					Runnable encrypt = new ResourceEncryptRunnable(fb, file, this.context, act);
					FileUtils.showSignatureDialog(this.context, act, encrypt, null, false, 3, false);
					break;
				}
				case R.id.sign: {
					// Slot 1 = 2 drops the no-signing entry. The dialog appears only with a custom
					// signature file; otherwise the runnable runs with slot 0 still at its
					// starting value 1, the default key.
					act[1] = 2;
					Runnable sign = new SignFilesRunnable(context, act, fb, this.context);
					if (AppSettings.getPrefBoolean(context, "custom_signature_file", false)) FileUtils.showSignatureDialog(context, act, sign, null);
					else new Handler().postDelayed(sign, 100);
					break;
				}
				case R.id.optimize: {
					// Runs OptimizeTask2 over the selection. Mode 1 adds the optimization Settings
					// button.
					act[1] = 3;
					OptimizeRunnable optimizeRunnable = new OptimizeRunnable(context, fb, act, this.context);
					FileUtils.showSignatureDialog(context, act, optimizeRunnable, null, false, 1, false);
					break;
				}
				case R.id.optimize2: {
					act[1] = 3;
					ResourceOptimizeRunnable optimize = new ResourceOptimizeRunnable(fb, file, this.context, act);
					FileUtils.showSignatureDialog(this.context, act, optimize, null, false, 2, false);
					break;
				}
				case R.id.ultrazip: {
					act[1] = 3;
					Runnable zip = new SplitFilesRunnable(fb, file, context, act, this.context);
					// Split uses mode 0 and shows the encryption checkbox, which writes slot 2 of
					// act.
					FileUtils.showSignatureDialog(context, act, zip, null, false, 0, true);
					break;
				}
				case R.id.zipalign: {
					act[1] = 3;
					Runnable align = new AlignRunnable(context, fb, act, this.context);
					FileUtils.showSignatureDialog(context, act, align, null, false);
					break;
				}
				case R.id.to_png:
				case R.id.to_svg:
				case R.id.to_xml: {
					File[] files;
					// Conversions act on the selection in selection mode, and on the pressed file
					// otherwise.
					if (fb.isSelectionMode()) files = fb.getFiles();
					else files = new File[]{file};
					// Format codes: to_svg 1, to_xml 2, to_png 3. PNG conversion first asks for a
					// size.
					int mode = 1;
					switch (id) {
						case R.id.to_xml:
							mode = 2;
							break;
						case R.id.to_png:
							mode = 3;
							break;
					}
					ImageConvertTask convertTask = new ImageConvertTask(context, fb);
					convertTask.setFormat(mode);
					if (mode == 3) showToPngDialog(context, convertTask, files);
					else {
						try {
							convertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
						} catch (RejectedExecutionException e) {
				    		Toaster.show(this.context, R.string.error_try_again);
				    	}
					}
					break;
				}
				case R.id.to_vector: {
					// The saved mode is clamped to the range 0 to 2. The one-slot array lets
					// ChoiceClickListener record taps for VectorModeListener.
					int mode = AppSettings.getPrefInt(context, "to_vector_mode", 0);
					if (mode < 0 || mode > 2) mode = 0;
					final int[] fMode = new int[]{mode};
					String title = this.context.getString(R.string.to_vector);
					if (fb.isSelectionMode()) title += " (" + fb.getSelection().size() + ")";
					new AlertDialog.Builder(context).setTitle(title).setSingleChoiceItems(R.array.to_vector_values, fMode[0], new ChoiceClickListener(fMode)).setPositiveButton(R.string.mselect, new VectorModeListener(context, fMode, fb, file, this.context)).setNegativeButton(R.string.cancel, null).create().show();
					break;
				}
				case R.id.prev_vector: {
					saveAppIcon(context, fe, icon, file);
					break;
				}
				case R.id.invert_color: {
					File[] files = fb.isSelectionMode() ? fb.getFiles(): new File[]{file};
					try {
						new InvertImagesTask(context, fb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
					} catch (RejectedExecutionException e) {
				    	Toaster.show(this.context, R.string.error_try_again);
					}
					break;
				}
				case R.id.pngquant: {
					File[] files = fb.isSelectionMode() ? fb.getFiles() : new File[]{file};
					PngQuantTask task = new PngQuantTask(context, fb);
					try {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
					} catch (RejectedExecutionException e) {
				    	Toaster.show(this.context, R.string.error_try_again);
					}
					break;
				}
				case R.id.decompile_dex: {
					View rootView = LayoutInflater.from(context).inflate(R.layout.spinner_layout, null);
					Spinner spinner = rootView.findViewById(R.id.spinnerlayoutSpinner1);
					spinner.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_dropdown_item, AppUtils.DEX_VERSIONS));
					// Starts at the first version whatever the file's header; the .dex menu path
					// preselects the detected version instead.
					spinner.setSelection(0);
					new AlertDialog.Builder(context).setTitle(R.string.dex_version).setView(rootView).setPositiveButton(R.string.ok, new DexVersionClickListener(context, spinner, fb, this.context)).setNegativeButton(R.string.cancel, null).create().show();
					break;
				}
				case R.id.build_dex: {
					View rootView = LayoutInflater.from(context).inflate(R.layout.spinner_layout, null);
					Spinner spinner = rootView.findViewById(R.id.spinnerlayoutSpinner1);
					spinner.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_dropdown_item, AppUtils.DEX_VERSIONS));
					spinner.setSelection(0);
					// Builds from the smali folder. In selection mode, SpinnerJobListener uses the
					// whole selection.
					new AlertDialog.Builder(context).setTitle(R.string.dex_version).setView(rootView).setPositiveButton(R.string.ok, new SpinnerJobListener(context, spinner, fb, file, this.context)).setNegativeButton(R.string.cancel, null).create().show();
					break;
				}
				case R.id.extoname: {
					// The target folder sits beside the file and is named splitName[0]. It is created
					// if missing; the result of mkdirs is not checked.
					File extract = new File(file.getParent() + "/" + splitName[0]);
					if (!extract.exists()) extract.mkdirs();
					FileUtils.runSplitTask(context, fb, file, extract);
					break;
				}
				case R.id.jar2dex: {
					try {
						new DexConvertTask(context, fb, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fb.getFiles());
					} catch (RejectedExecutionException e) {
				    	Toaster.show(this.context, R.string.error_try_again);
					}
					break;
				}
				case R.id.dex2jar: {
					try {
						new DexConvertTask(context, fb, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fb.getFiles());
					} catch (RejectedExecutionException e) {
				    	Toaster.show(this.context, R.string.error_try_again);
					}
					break;
				}
				case R.id.exhere: {
					// Extracts into the folder that holds the archive.
					FileUtils.runSplitTask(context, fb, file, file.getParentFile());
					break;
				}
				case R.id.decompile_res:
				case R.id.antisplit: {
					act[1] = 3;
					File[] files = fb.getFiles();
					File[] temps = new File[files.length];
					File[] temp = new File[1];
					CleanupRunnable cleanupRunnable = new CleanupRunnable(temp, fb);
					DecompileRunnable decompileRunnable = new DecompileRunnable(context, fb, id, act, temps, this.context);
					AlertDialog progress = new AlertDialog.Builder(context).setView(progressText).setCancelable(false).create();
					progress.show();
					SplitRunnable splitRunnable = new SplitRunnable(context, canModify, progress, temp, file, files, temps, id, decompileRunnable, act, cleanupRunnable);
					// Posted after 100 ms, so the wait dialog shown above is drawn before the
					// copying starts. The copying runs on this same thread and blocks it.
					new Handler().postDelayed(splitRunnable, 100);
					break;
				}
				case R.id.select_file: {
					fb.toggleSelection(file.getAbsolutePath());
					break;
				}
				case R.id.set_as_output_directory: {
					AppSettings.setOutputDirectory(file.getAbsolutePath(), context);
					break;
				}
				case R.id.open_zip: {
					// Same pattern: the wait dialog comes first, the archive listing follows 100
					// ms later, and then the wait dialog closes.
					AlertDialog progress = new AlertDialog.Builder(context).setView(progressText).setCancelable(false).create();
					progress.show();
					Runnable runnable = new DismissAfterRunnable(context, file, fb, progress);
					new Handler().postDelayed(runnable, 100);
					break;
				}
				case R.id.compress: {
					if (fb.isSelectionMode()) {
						File[] files = fb.getFiles();
						// Several APKs default to .apks, and anything else to .zip.
						String ext = fb.isAllApk() && files.length > 1 ? ".apks" : ".zip";
						FileUtils.showArchiveDialog(context, fb, files, ext);
					} else FileUtils.showArchiveDialog(context, fb, new File[]{file}, ".zip");
					break;
				}
				case R.id.installSplit:
				case R.id.installnsignSplit: {
					// Needs API 21; earlier releases ignore the item.
					if (Build.VERSION.SDK_INT >= 21) {
						act[1] = 2;
						AlertDialog progress = new AlertDialog.Builder(context).setView(progressText).setCancelable(false).create();
						progress.show();
						File[] temp = new File[1];
						Runnable runnable = new SplitTempRunnable(canModify, context, progress, temp, file, fb, act, id, this.context);
						// With a custom signature file and signing requested, the signing dialog
						// comes first, the wait dialog closes at once, and copying starts only on
						// confirm. On cancel, temp[0] is still null, so DeleteFilesRunnable only
						// clears the browser.
						if (AppSettings.getPrefBoolean(context, "custom_signature_file", false) && id == R.id.installnsignSplit) {
							Runnable cleanupRunnable = new DeleteFilesRunnable(temp, fb);
							FileUtils.showSignatureDialog(context, act, runnable, cleanupRunnable);
							progress.cancel();
						} else new Handler().postDelayed(runnable, 100);
					}
					break;
				}
				case R.id.cp_name: {
					if (AppSettings.getPrefBoolean(context, "copy_with_ext", false)) {
						// For ".9.png" files the last two characters of splitName[0] are dropped; a
						// six-character value keeps its first four.
						if (file.getName().toLowerCase().endsWith(".9.png")) {
							Toaster.copyToClipboard(context, splitName[0].substring(0, splitName[0].length() - 2));
						} else Toaster.copyToClipboard(context, splitName[0]);
					} else Toaster.copyToClipboard(context, file.getName());
					break;
				}
				case R.id.copy_path: {
					Toaster.copyToClipboard(context, file.getAbsolutePath());
					break;
				}
				case R.id.copy_file:
				case R.id.cut_file: {
					// parts receives the parent folder with 0 and the name with 1, and its
					// toString() is saved under "copy_file_path". "cut_file_mode" is true only for
					// cut. If org.d.b_2 is thrown, an error is shown and nothing is saved.
					org.d.a_2 parts = new org.d.a_2();
					try {
						parts.a(0, file.getParent());
						parts.a(1, file.getName());
					} catch (org.d.b_2 e) {
						Toaster.showError(context, context.getString(R.string.error));
						return;
					}
					AppSettings.setPrefString(context, "copy_file_path", parts.toString());
					AppSettings.setPrefBoolean(context, "cut_file_mode", id == R.id.cut_file);
					fb.clear();
					break;
				}
				case R.id.open_in: {
					FileUtils.openFile(context, file);
					break;
				}
				case R.id.mark_file: {
					AppUtils.toggleMarkedFile(context, file.getAbsolutePath());
					fb.clear();
					break;
				}
				case R.id.open_in_editor: {
					fb.getFragment().openFile(file);
					fb.clear();
					break;
				}
				case R.id.file_details: {
					AppUtils.analyzeFile(context, file, fb);
					break;
				}
				case R.id.bookmark_add: {
					// Toasts success or error from the bookmark call, then refreshes the browser
					// and reloads the bookmarks.
					Toaster.show(this.context, bookmarks.addBookmark(file) ? R.string.success: R.string.error);
					fb.clear();
					bookmarks.reloadBookmarks();
					break;
				}
				case R.id.bookmark_remove: {
					Toaster.show(this.context, bookmarks.removeBookmark(file) ? R.string.success: R.string.error);
					fb.clear();
					bookmarks.reloadBookmarks();
					break;
				}
				case R.id.delete: {
					FileUtils.confirmDelete(context, new File[]{file}, fb);
					break;
				}
				case R.id.sharing_file: {
					if (fb.isSelectionMode()) FileUtils.shareFiles(context, fb.getFiles());
					else FileUtils.shareFiles(context, new File[]{file});
					break;
				}
				case R.id.add_media: {
					if (AppUtils.scanMediaFile(context, file)) Toaster.show(this.context, R.string.success);
					else Toaster.show(this.context, R.string.error);
					break;
				}
				// Sends the file to the package named below by ACTION_VIEW, with its own MIME
				// type, the real path as an extra, and granted URI access.
				case R.id.mpatcher: {
					Uri fileuri = FileUtils.getFileUri(context, file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT); 
					intent.setPackage("com.example.sheller");
					intent.setDataAndType(fileuri, "application/com.example.sheller-patch");
					intent.putExtra("realPath", file.getAbsolutePath());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					context.startActivity(intent);
					break;
				}
				case R.id.select_to: {
					fb.selectRange(file.getAbsolutePath());
					break;
				}
				case R.id.select_all: {
					fb.toggleSelectAll(false);
					break;
				}
				case R.id.compare_sign: {
					try {
						new SignatureMatchTask(context, fb).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fb.getFiles());
					} catch (RejectedExecutionException e) {
				    	Toaster.show(this.context, R.string.error_try_again);
					}
					break;
				}
				case R.id.rename: {
					if (fb.isSelectionMode()) {
						File[] files = fb.getFiles();
						// One selected file uses the single rename dialog; more use the batch
						// dialog.
						if (files.length == 1) FileUtils.showRenameDialog(context, fb, files[0]);
						else FileUtils.showBatchRenameDialog(context, fb, files);
					} else FileUtils.showRenameDialog(context, fb, file);
					break;
				}
				case R.id.create_list: {
					// Lists need selection mode; otherwise nothing happens.
					if (!fb.isSelectionMode()) break;
					File output;
					String filename = "LIST_" + System.currentTimeMillis();
					filename += ".txt";
					// With canModify the list goes beside the file. Otherwise the global output
					// directory is used, and the action stops with an error if it is unset.
					if (canModify) output = new File(file.getParent());
					else {
						String out = AppSettings.outputDirectory;
						if (out == null) {
							Toaster.showError(context, context.getString(R.string.output_directory_not_set));
							return;
						} else output = new File(out);
					}
					SearchHistory searchHistory = new SearchHistory(this.context, "list_names");
					View rootView = layoutInflater.inflate(R.layout.create_list, null);
					EditText listName = rootView.findViewById(R.id.createlistEditText1);
					CheckBox infoCheckBox = rootView.findViewById(R.id.createlistCheckBox1);
					CheckBox selectionCheckBox = rootView.findViewById(R.id.createlistCheckBox2);
					ImageView editImg = rootView.findViewById(R.id.createlistImageView1);
					editImg.setImageResource(AppSettings.lightTheme ? R.drawable.ic_collapse : R.drawable.ic_collapse_dark);
					editImg.setClickable(true);
					// The last list name used is prefilled. With no history, the default is LIST_
					// plus the current milliseconds plus .txt.
					List<String> list = searchHistory.getItems();
					if (list.isEmpty()) {
						editImg.setVisibility(View.GONE);
						listName.setText(filename);
					} else listName.setText(list.get(list.size() - 1));
					listName.setHint(R.string.name);
					editImg.setOnClickListener(new EditSaveClickListener(searchHistory, editImg, listName));
					new AlertDialog.Builder(context).setTitle(R.string.create_list).setView(rootView).setPositiveButton(R.string.mtr_create, new SaveListConfirmListener(listName, filename, searchHistory, selectionCheckBox, file, fb, infoCheckBox, output, context)).setNegativeButton(R.string.cancel, null).create().show();
					break;
				}
			}
		}


		class AlignRunnable implements Runnable {

	    	private final Context context;
	    	private final FileBrowser browser;
	    	private final int[] choices;
	    	private final Context errorContext;

	    	AlignRunnable(Context context, FileBrowser activity, int[] choices, Context errorContext) {
	    		this.context = context;
	    		this.browser = activity;
	    		this.choices = choices;
	    		this.errorContext = errorContext;
	    	}

	        @Override
	        public void run() {
	        	// Aligns the whole selection with the signing mode from choices[0].
	        	AlignTask task = new AlignTask(context, browser, choices[0]);
	        	try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, browser.getFiles());
				} catch (RejectedExecutionException e) {
		    		Toaster.show(errorContext, R.string.error_try_again);
		    	}
	        }
	    }


		class DecompileRunnable implements Runnable {

	    	private final Context context;
	    	private final FileBrowser browser;
	    	private final int option;
	    	private final int[] choices;
	    	private final File[] files;
	    	private final Context errorContext;

	    	DecompileRunnable(Context context, FileBrowser activity, int btn_action, int[] choices, File[] files, Context errorContext) {
	    		this.context = context;
	    		this.browser = activity;
	    		this.option = btn_action;
	    		this.choices = choices;
	    		this.files = files;
	    		this.errorContext = errorContext;
	    	}

	        @Override
	        public void run() {
	        	DecompileTask task = new DecompileTask(context, browser, null);
	        	AbstractTask.setRunning(true);
	        	task.setDecompileResources(option == R.id.decompile_res);
	        	task.setSignatureType(choices[0]);
	        	try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
				} catch (RejectedExecutionException e) {
		    		Toaster.show(errorContext, R.string.error_try_again);
		    	}
	        }
	    }


		class OptimizeRunnable implements Runnable {

	    	private final Context context;
	    	private final FileBrowser browser;
	    	private final int[] choices;
	    	private final Context errorContext;

	    	OptimizeRunnable(Context context, FileBrowser activity, int[] choices, Context errorContext) {
	    		this.context = context;
	    		this.browser = activity;
	    		this.choices = choices;
	    		this.errorContext = errorContext;
	    	}

	        @Override
	        public void run() {
	        	// Runs OptimizeTask2 on the whole selection with the chosen signing mode.
	        	OptimizeTask2 task = new OptimizeTask2(context, browser, choices[0]);
	        	try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, browser.getFiles());
				} catch (RejectedExecutionException e) {
		    		Toaster.show(errorContext, R.string.error_try_again);
		    	}
	        }
	    }


		class CleanupRunnable implements Runnable {

	    	private final File[] files;
	    	private final FileBrowser browser;

	    	CleanupRunnable(File[] files, FileBrowser activity) {
	    		this.files = files;
	    		this.browser = activity;
	    	}

	        @Override
	        public void run() {
	        	// files[0] is null when the step that creates the temporary folder never ran; then
	        	// only the browser is cleared.
	        	if (files[0] != null && files[0].exists()) DirectoryUtils.deleteRecursively(files[0]);
	        	if (browser != null) browser.clear();
	        }
	    }


		class DeleteFilesRunnable implements Runnable {

	    	private final File[] files;
	    	private final FileBrowser browser;

	    	DeleteFilesRunnable(File[] files, FileBrowser activity) {
	    		this.files = files;
	    		this.browser = activity;
	    	}

	        @Override
	        public void run() {
	        	// The same cleanup, used when the install-and-sign signing dialog is canceled.
	        	if (files[0] != null && files[0].exists()) DirectoryUtils.deleteRecursively(files[0]);
	        	if (browser != null) browser.clear();
	        }
	    }


		class ChoiceClickListener implements DialogInterface.OnClickListener {

	    	private final int[] choice;

	    	ChoiceClickListener(final int[] choice) {
	    		this.choice = choice;
	    	}

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	    		// Records the tapped position for the listener that reads it on confirm.
	    		choice[0] = which;
	        }
	    }


		class DismissAfterRunnable implements Runnable {

	    	private final File file;
	    	private final FileBrowser browser;
	    	private final Context context;
	    	private final AlertDialog dialog;

	    	DismissAfterRunnable(Context context, File file, FileBrowser browser, AlertDialog dialog) {
	    		this.context = context;
	    		this.file = file;
	    		this.browser = browser;
	    		this.dialog = dialog;
	    	}

	        @Override
	        public void run() {
	        	// Opens the archive dialog, then closes the wait dialog.
	        	FileUtils.showArchiveDialog(context, file, browser);
	        	dialog.cancel();
	        }
	    }


		class DexVersionClickListener implements DialogInterface.OnClickListener {

	    	private final Context context;
	    	private final Spinner spinner;
	    	private final FileBrowser browser;
	    	private final Context errorContext;

	    	DexVersionClickListener(Context context, Spinner spinner, FileBrowser browser, Context errorContext) {
	    		this.context = context;
	    		this.spinner = spinner;
	    		this.browser = browser;
	    		this.errorContext = errorContext;
	    	}

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	try {
					// AppUtils.DEX_SDK_LEVELS is indexed by the spinner position over
					// DEX_VERSIONS, so both arrays must list the versions in the same order.
					new SmaliTask(context, AppUtils.DEX_SDK_LEVELS[spinner.getSelectedItemPosition()], browser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, browser.getFiles());
				} catch (RejectedExecutionException e) {
		    		Toaster.show(errorContext, R.string.error_try_again);
		    	}
	    		dialog.dismiss();
	        }
	    }

		/**
		 * The dialog helpers below share single-element arrays such as choice, indextmp and tempDirRef. A
		 * value is written by one listener and read when a later step runs, so it reflects the
		 * last selection, not the value at construction time.
		 */
		class SpinnerJobListener implements DialogInterface.OnClickListener {

			private final Context context;
			private final Spinner versionSpinner;
			private final FileBrowser fileBrowser;
			private final File file;
			private final Context errorContext;

			SpinnerJobListener(Context context, Spinner versionSpinner, FileBrowser fileBrowser, File file, Context errorContext) {
				this.context = context;
				this.versionSpinner = versionSpinner;
				this.fileBrowser = fileBrowser;
				this.file = file;
				this.errorContext = errorContext;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int selectedPosition = versionSpinner.getSelectedItemPosition();
				int apiVersion = AppUtils.DEX_SDK_LEVELS[selectedPosition];
				SmaliTask task = new SmaliTask(context, apiVersion, fileBrowser);
				try {
					// When isSelectionMode() is true the whole list from getFiles() is processed;
					// otherwise only the file the action was opened on.
					if (fileBrowser.isSelectionMode()) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileBrowser.getFiles());
					} else {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
					}
				} catch (RejectedExecutionException e) {
					Toaster.showToast(errorContext, R.string.error_try_again);
				}
				dialog.dismiss();
			}

		}

		class SelectedFilesJobListener implements DialogInterface.OnClickListener {

			private final Context context;
			private final Spinner versionSpinner;
			private final FileBrowser fileBrowser;
			private final Context errorContext;

			SelectedFilesJobListener(Context context, Spinner versionSpinner, FileBrowser fileBrowser, Context errorContext) {
				this.context = context;
				this.versionSpinner = versionSpinner;
				this.fileBrowser = fileBrowser;
				this.errorContext = errorContext;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Always uses the whole selection.
					new SmaliTask(context, AppUtils.DEX_SDK_LEVELS[versionSpinner.getSelectedItemPosition()], fileBrowser)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileBrowser.getFiles());
				} catch (RejectedExecutionException e) {
					Toaster.showToast(errorContext, R.string.error_try_again);
				}
				dialog.dismiss();
			}

		}

		class SplitFilesRunnable implements Runnable {

			private final FileBrowser fileBrowser;
			private final File file;
			private final Context context;
			private final int[] choice;
			private final Context errorContext;

			SplitFilesRunnable(FileBrowser fileBrowser, File file, Context context, int[] choice, Context errorContext) {
				this.fileBrowser = fileBrowser;
				this.file = file;
				this.context = context;
				this.choice = choice;
				this.errorContext = errorContext;
			}

			@Override
			public void run() {
				File[] inFiles;
				// Uses the whole selection in selection mode, otherwise the pressed file. Slot 2
				// == 0 means the encryption box was unchecked.
				if (fileBrowser.isSelectionMode()) {
					inFiles = fileBrowser.getFiles();
				} else {
					inFiles = new File[] {file};
				}
				try {
					SplitTask splitTask = new SplitTask(context, fileBrowser, choice[0], choice[2] == 0);
					splitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inFiles);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(errorContext, R.string.error_try_again);
				}
			}

		}

		class ResourceEncryptRunnable implements Runnable {

			private final FileBrowser fileBrowser;
			private final File file;
			private final Context context;
			private final int[] choice;

			ResourceEncryptRunnable(FileBrowser fileBrowser, File file, Context context, int[] choice) {
				this.fileBrowser = fileBrowser;
				this.file = file;
				this.context = context;
				this.choice = choice;
			}

			@Override
			public void run() {
				File[] files;
				if (fileBrowser.isSelectionMode()) {
					files = fileBrowser.getFiles();
				} else {
					files = new File[] {file};
				}
				try {
					// Passes false to OptimizeTask, where ResourceOptimizeRunnable passes true;
					// choice[0] is the signing mode.
					OptimizeTask optimizeTask = new OptimizeTask(context, false, choice[0]);
					optimizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			}

		}

		class ResourceOptimizeRunnable implements Runnable {
			
			private final FileBrowser fileBrowser;
			private final File file;
			private final Context context;
			private final int[] choice;

			ResourceOptimizeRunnable(FileBrowser fileBrowser, File file, Context context, int[] choice) {
				this.fileBrowser = fileBrowser;
				this.file = file;
				this.context = context;
				this.choice = choice;
			}

			@Override
			public void run() {
				File[] files;
				if (fileBrowser.isSelectionMode()) {
					files = fileBrowser.getFiles();
				} else {
					files = new File[] {file};
				}
				try {
					// This differs from ResourceEncryptRunnable only in the true flag passed to
					// OptimizeTask.
					OptimizeTask optimizeTask = new OptimizeTask(context, true, choice[0]);
					optimizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			}

		}

		class SplitTempRunnable implements Runnable {
			
			private final boolean canModify;
			private final Context context;
			private final AlertDialog progressDialog;
			private final File[] tempDirRef;
			private final File file;
			private final FileBrowser fileBrowser;
			private final int[] choice;
			private final int result;
			private final Context errorContext;

			SplitTempRunnable(boolean canModify, Context context, AlertDialog progressDialog, File[] tempDirRef, File file, FileBrowser fileBrowser, int[] choice, int result, Context errorContext) {
				this.canModify = canModify;
				this.context = context;
				this.progressDialog = progressDialog;
				this.tempDirRef = tempDirRef;
				this.file = file;
				this.fileBrowser = fileBrowser;
				this.choice = choice;
				this.result = result;
				this.errorContext = errorContext;
			}

			@Override
			public void run() {
				// Copies the selected splits into a temporary folder, then installs the APKs found there
				File tempDir;
				// Without write access, the folder goes under the output directory, and an unset
				// output directory ends the action. Unlike SplitRunnable, this does not check
				// "all_to_out_dir".
				if (!canModify) {
					String of = AppSettings.outputDirectory;
					if (of == null) {
						Toaster.showLongToast(context, context.getString(R.string.output_directory_not_set));
						progressDialog.cancel();
						return;
					}
					StringBuffer outDir = new StringBuffer().append(of).append("/.AM_TempSplit_").append(System.currentTimeMillis());
					tempDir = new File(outDir.toString());
				} else {
					StringBuffer outDir = new StringBuffer().append(file.getParent()).append("/.AM_TempSplit").append('_').append(System.currentTimeMillis());
					tempDir = new File(outDir.toString());
				}
				// Publish the temp folder through tempDirRef[0] before filling it, so a cleanup runnable
				// holding the same array can delete it later; on the early return above tempDirRef[0] is
				// left untouched.
				tempDirRef[0] = tempDir;
				// mkdir creates one level only; the parent already exists in both branches.
				tempDir.mkdir();
				for (File f: fileBrowser.getFiles()) {
					File op = new File(tempDirRef[0], f.getName());
					// A copy that fails leaves its file out of the folder, and so out of the
					// install list.
					FileUtils.copyFile(f, op);
				}
				// Only names ending in .apk are installed.
				File[] lsF = tempDirRef[0].listFiles(new ApkFilenameFilter());
				if (lsF != null && lsF.length != 0) {
					// Loads the keys for mode choice[0], and the callback starts the install. The
					// wait dialog closes right after the request.
					ApkSignHelper.loadSigningKeys(context, choice[0], new SplitResultCallback(context, fileBrowser, result, lsF, errorContext));
					progressDialog.cancel();
				} else {
					progressDialog.cancel();
					Toaster.showLongToast(context, context.getString(R.string.error));
					// When no APK was copied, the folder is removed and the browser refreshed.
					DirectoryUtils.deleteRecursively(tempDirRef[0]);
					fileBrowser.clear();
				}
			}

			class ApkFilenameFilter implements FilenameFilter {

				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".apk");
				}

			}

			class SplitResultCallback implements ApkSignHelper.SignCallback {

				private final Context context;
				private final FileBrowser fileBrowser;
				private final int result;
				private final File[] lsF;
				private final Context errorContext;

				SplitResultCallback(Context context, FileBrowser fileBrowser, int result, File[] lsF, Context errorContext) {
					this.context = context;
					this.fileBrowser = fileBrowser;
					this.result = result;
					this.lsF = lsF;
					this.errorContext = errorContext;
				}

				@Override
				public void onSigned(ApkSignHelper apkSignHelper, boolean camouflage) {
					try {
						// Install-and-sign passes true and plain install passes false.
						boolean manySplit = result == R.id.installnsignSplit;
						new SplitInstallTask(context, fileBrowser, apkSignHelper, manySplit)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lsF);
					} catch (RejectedExecutionException e) {
						Toaster.showToast(errorContext, R.string.error_try_again);
					}
				}

			}

		}

		class SplitRunnable implements Runnable {
			
			private final Context context;
			private final boolean canModify;
			private final AlertDialog progressDialog;
			private final File[] tempDirRef;
			private final File file;
			private final File[] lsF;
			private final File[] outFiles;
			private final int result;
			private final Runnable onFinish;
			private final int[] selectedSigning;
			private final Runnable onCancel;

			SplitRunnable(Context context, boolean canModify, AlertDialog progressDialog, File[] tempDirRef, File file, File[] lsF, File[] outFiles, int result, Runnable onFinish, int[] selectedSigning, Runnable onCancel) {
				this.context = context;
				this.canModify = canModify;
				this.progressDialog = progressDialog;
				this.tempDirRef = tempDirRef;
				this.file = file;
				this.lsF = lsF;
				this.outFiles = outFiles;
				this.result = result;
				this.onFinish = onFinish;
				this.selectedSigning = selectedSigning;
				this.onCancel = onCancel;
			}

			@Override
			public void run() {
				File outDir;
				// The folder goes beside the pressed file when it is writable and "all_to_out_dir"
				// is off, and under the output directory otherwise.
				if (!canModify || AppSettings.getPrefBoolean(context, "all_to_out_dir", false)) {
					String of = AppSettings.outputDirectory;
					if (of == null) {
						Toaster.showLongToast(context, context.getString(R.string.output_directory_not_set));
						progressDialog.cancel();
						return;
					}
					StringBuffer outDirString = new StringBuffer().append(of).append("/.AM_AntiSplit_").append(System.currentTimeMillis());
					outDir = new File(outDirString.toString());
				} else {
					StringBuffer outDirString = new StringBuffer().append(file.getParent()).append("/.AM_AntiSplit_").append(System.currentTimeMillis());
					outDir = new File(outDirString.toString());
				}
				// Set before copying, so CleanupRunnable can delete the folder if the signing
				// dialog is canceled.
				tempDirRef[0] = outDir;
				if (!outDir.exists()) {
					outDir.mkdirs();
				}
				for (int i = 0; i < lsF.length; i++) {
					File op = new File(outDir, lsF[i].getName());
					FileUtils.copyFile(lsF[i], op);
					outFiles[i] = op;
				}
				progressDialog.cancel();
				if (result == R.id.decompile_res) {
					onFinish.run();
				} else {
					FileUtils.showSignatureDialog(context, selectedSigning, onFinish, onCancel, true);
				}
			}

		}

		class SignFilesRunnable implements Runnable {
			
			private final Context context;
			private final int[] choice;
			private final FileBrowser fileBrowser;
			private final Context errorContext;
			
			SignFilesRunnable(Context context, int[] choice, FileBrowser fileBrowser, Context errorContext) {
				this.context = context;
				this.choice = choice;
				this.fileBrowser = fileBrowser;
				this.errorContext = errorContext;
			}

			@Override
			public void run() {
				// Signs the whole selection once the keys for mode choice[0] are loaded.
				ApkSignHelper.loadSigningKeys(context, choice[0], new SignFilesCallback(context, fileBrowser, errorContext));
			}

			class SignFilesCallback implements ApkSignHelper.SignCallback {

				private final Context context;
				private final FileBrowser fileBrowser;
				private final Context errorContext;

				SignFilesCallback(Context context, FileBrowser fileBrowser, Context errorContext) {
					this.context = context;
					this.fileBrowser = fileBrowser;
					this.errorContext = errorContext;
				}

				@Override
				public void onSigned(ApkSignHelper apkSignHelper, boolean camouflage) {
					try {
						new SignTask(context, fileBrowser, apkSignHelper).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, 
							fileBrowser.getFiles());
					} catch (RejectedExecutionException e) {
						Toaster.showToast(errorContext, R.string.error_try_again);
					}
				}

			}

		}

		class VectorModeListener implements DialogInterface.OnClickListener {

			private final Context context;
			private final int[] indextmp;
			private final FileBrowser fileBrowser;
			private final File file;
			private final Context errorContext;

			VectorModeListener(Context context, int[] indextmp, FileBrowser fileBrowser, File file, Context errorContext) {
				this.context = context;
				this.indextmp = indextmp;
				this.fileBrowser = fileBrowser;
				this.file = file;
				this.errorContext = errorContext;
			}

			@Override
			public void onClick(DialogInterface d, int w) {
				// Mode 0 is plain, 1 traced, 2 traced to SVG. The choice is saved as the next
				// default.
				int vcto = indextmp[0];
				AppSettings.setPrefInt(context, "to_vector_mode", vcto);
				ImageVectorizeTask task = new ImageVectorizeTask(context, fileBrowser);
				try {
					task.setTrace(vcto > 0);
					task.setSvg(vcto == 2);
					if (fileBrowser.isSelectionMode()) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileBrowser.getFiles());
					} else {
						File[] svd = {file};
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, svd);
					}
				} catch (RejectedExecutionException e) {
					Toaster.showToast(errorContext, R.string.error_try_again);
				}
			}

		}

		class EditSaveClickListener implements View.OnClickListener {

			private final SearchHistory sugg;
			private final ImageView ivSugg;
			private final EditText edListFileName;

			EditSaveClickListener(SearchHistory sugg, ImageView ivSugg, EditText edListFileName) {
				this.sugg = sugg;
				this.ivSugg = ivSugg;
				this.edListFileName = edListFileName;
			}

			@Override
			public void onClick(View v) {
				sugg.showDropdown(ivSugg, edListFileName);
			}

		}

		class SaveListConfirmListener implements DialogInterface.OnClickListener {

			private final EditText edListFileName;
			private final String defFileName;
			private final SearchHistory sugg;
			private final CheckBox relativeDir;
			private final File folder;
			private final FileBrowser callback;
			private final CheckBox lastPart;
			private final File outDir;
			private final Context context;

			SaveListConfirmListener(EditText edListFileName, String defFileName, SearchHistory sugg, CheckBox relativeDir, File folder, FileBrowser callback, CheckBox lastPart, File outDir, Context context) {
				this.edListFileName = edListFileName;
				this.defFileName = defFileName;
				this.sugg = sugg;
				this.relativeDir = relativeDir;
				this.folder = folder;
				this.callback = callback;
				this.lastPart = lastPart;
				this.outDir = outDir;
				this.context = context;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The typed name is sanitized, and a blank name falls back to the default LIST_
				// name. The name joins the history.
				String fileName = Toaster.sanitizeFileName(edListFileName.getText().toString());
				if (fileName.trim().isEmpty()) {
					fileName = defFileName;
				}

				sugg.add(fileName);

				// Paths are written relative to the folder's parent when requested
				int root = relativeDir.isChecked() ? folder.getParent().length() + 1 : 0;
				// With the box checked, root is the length of the pressed file's parent plus one.
				// The parent /sdcard/work (12 characters) gives 13, so /sdcard/work/res/a.xml is
				// written as res/a.xml.
				File[] files = this.callback.getFiles();
				// This box is passed as the recursive flag of listFilePaths.
				boolean last = lastPart.isChecked();
				String t = FileUtils.listFilePaths(files, root, last);
				File lf = new File(outDir, fileName);
				// Written as UTF-8 into the folder chosen when the menu item ran.
				ResourceUtils.writeFileUtf8(lf, t);

				String path = new StringBuffer().append(outDir.getAbsolutePath()).append(File.separator).append(fileName).toString();
				Toaster.showLongToast(context, context.getString(R.string.successf, path));

				this.callback.clear();
				dialog.dismiss();
			}

		}

    }

// Click listeners, runnables and callbacks that carry out file actions
// such as signing, splitting, optimizing and renaming.

	static class SelectAllOnShowListener implements DialogInterface.OnShowListener {

		private final EditText edName;

		SelectAllOnShowListener(EditText edName) {
			this.edName = edName;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			edName.requestFocus();
			edName.selectAll();
		}

	}


    static class ApkNameDialogListener implements DialogInterface.OnShowListener {

        private final AlertDialog dialog;

        private final ApkInfo apkInfo;

        private final Context context;

        private final EditText nameInput;

        private final File file;

        ApkNameDialogListener(AlertDialog dialog, ApkInfo apkInfo, Context context, EditText nameInput, File file) {
            this.dialog = dialog;
            this.apkInfo = apkInfo;
            this.context = context;
            this.nameInput = nameInput;
            this.file = file;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {

            // The neutral button is rewired after showing, so it does not close the dialog.
            Button copyNameButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);

            // Files that are not loaded APKs get date and time stamps. APKs get the naming
            // template, which a long press lets the user edit.
            if (apkInfo == null || !apkInfo.isLoaded()) {
                copyNameButton.setOnClickListener(new DateInsertClickListener(context, nameInput));
            } else {
                copyNameButton.setOnClickListener(new ApkTemplateClickListener(context, apkInfo, nameInput));
                copyNameButton.setOnLongClickListener(new ApkTemplateLongClickListener(context));
            }

            nameInput.requestFocus();

            // Backups get their ".bak" suffix selected, other files their base name
            String fileName = file.getName();
            int lastDot = fileName.lastIndexOf('.');
            // For backup names, the text from the last dot to the end is selected, so app.apk.bak
            // selects .bak. Other files get their base name selected; folders and names without a
            // dot after position 0 are selected whole.
            if (fileName.endsWith(".bak")) {
                nameInput.setSelection(lastDot, fileName.length());
            } else if (lastDot > 0 && !file.isDirectory()) {
                nameInput.setSelection(0, lastDot);
            } else {
                nameInput.setSelection(0, fileName.length());
            }

        }

        class ApkTemplateClickListener implements View.OnClickListener {

            private final Context context;

            private final ApkInfo apkInfo;

            private final EditText nameInput;

            ApkTemplateClickListener(Context context, ApkInfo apkInfo, EditText nameInput) {
                this.context = context;
                this.apkInfo = apkInfo;
                this.nameInput = nameInput;
            }

            @Override
            public void onClick(View view) {
                // The default template is {LABEL}_v{VERSION}({CODE}). A formatting failure falls
                // back to file_ plus the current milliseconds. The result gets .apk appended, and
                // only the base part is selected.
                String tpl = AppSettings.getPrefString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
                String formatted;
                try {
                    formatted = Toaster.sanitizeFileName(Toaster.formatApkName(apkInfo, tpl));
                } catch (Exception e) {
                    formatted = "file_" + System.currentTimeMillis();
                }
                nameInput.setText(formatted + ".apk");
                nameInput.requestFocus();
                nameInput.setSelection(0, formatted.length());
            }

        }

        class ApkTemplateLongClickListener implements View.OnLongClickListener {

            private final Context context;

            ApkTemplateLongClickListener(Context context) {
                this.context = context;
            }

            @Override
            public boolean onLongClick(View view) {
                LayoutInflater li = LayoutInflater.from(context);
                // Template editor. Saved templates go into the "apk_name" history, and reset
                // restores the default.
                final String template = AppSettings.getPrefString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
                final View dialogView = li.inflate(R.layout.aname_tpl, null);
                EditText input = (EditText) dialogView.findViewById(R.id.anametplEditText1);
                input.setText(template);
                input.setHint("{LABEL}_v{VERSION}({CODE})");
                SearchHistory history = new SearchHistory(context, "apk_name");
                final ImageView historyDropdown = (ImageView) dialogView.findViewById(R.id.anametplImageView1);
                historyDropdown.setClickable(true);
                historyDropdown.setImageResource(AppSettings.lightTheme ? R.drawable.ic_collapse : R.drawable.ic_collapse_dark);
                if (history.getItems().isEmpty()) {
                    historyDropdown.setVisibility(View.GONE);
                }
                historyDropdown.setOnClickListener(new ApkHistoryDropdownClickListener(history, historyDropdown, input));
                historyDropdown.setOnLongClickListener(new ApkHistoryLongClickListener(history, historyDropdown, context));
                Button varsButton = (Button) dialogView.findViewById(R.id.anametplButton1);
                varsButton.setOnClickListener(new TemplateVariableClickListener(context, input));

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                AlertDialog tplDialog = builder
                        .setView(dialogView)
                        .setTitle(R.string.apk_template)
                        .setPositiveButton(R.string.save, new TemplateSaveClickListener(input, context, history))
                        .setNeutralButton(R.string.search_reset, new TemplateResetClickListener(context))
                        .setNegativeButton(R.string.cancel, null)
                        .create();
                tplDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                tplDialog.setOnShowListener(new TemplateShowListener(input));
                tplDialog.show();
                return true;
            }

            class ApkHistoryDropdownClickListener implements View.OnClickListener {

                private final SearchHistory history;

                private final ImageView historyDropdown;

                private final EditText input;

                ApkHistoryDropdownClickListener(SearchHistory history, ImageView historyDropdown, EditText input) {
                    this.history = history;
                    this.historyDropdown = historyDropdown;
                    this.input = input;
                }

                @Override
                public void onClick(View view) {
                    history.showDropdown(historyDropdown, input);
                }

            }

            class ApkHistoryLongClickListener implements View.OnLongClickListener {

                private final SearchHistory history;

                private final ImageView historyDropdown;

                private final Context context;

                ApkHistoryLongClickListener(SearchHistory history, ImageView historyDropdown, Context context) {
                    this.history = history;
                    this.historyDropdown = historyDropdown;
                    this.context = context;
                }

                @Override
                public boolean onLongClick(View view) {
                    new AlertDialogHelper(context)
                            .setMessageResource(R.string.clear_history)
                            .setPositiveButton(R.string.yes, new ClearHistoryRunnable(history, historyDropdown))
                            .setNegativeButtonText(R.string.cancel)
                            .show();
                    return true;
                }

                class ClearHistoryRunnable implements Runnable {

                    private final SearchHistory history;

                    private final ImageView historyDropdown;

                    ClearHistoryRunnable(SearchHistory history, ImageView historyDropdown) {
                        this.history = history;
                        this.historyDropdown = historyDropdown;
                    }

                    @Override
                    public void run() {
                        // Empties the history and hides its icon, since there is nothing left to
                        // show.
                        history.clear();
                        historyDropdown.setVisibility(View.GONE);
                    }

                }

            }

            class TemplateVariableClickListener implements View.OnClickListener {

                private final Context context;

                private final EditText nameInput;

                TemplateVariableClickListener(Context context, EditText nameInput) {
                    this.context = context;
                    this.nameInput = nameInput;
                }

                @Override
                public void onClick(View view) {
                    PopupMenu menu = new PopupMenu(context, view);
                    for (int i = 0; i < Toaster.apkNameVariables.length; i++) {
                        String item = Toaster.apkNameVariables[i];
                        // Item ids start at 1100. The variable text is the item title, inserted
                        // into the field when picked.
                        menu.getMenu().add(0, i + 1100, 0, item).setOnMenuItemClickListener(new TemplateVariableMenuListener(nameInput));
                    }
                    menu.show();
                }

                class TemplateVariableMenuListener implements MenuItem.OnMenuItemClickListener {

                    private final EditText nameInput;

                    TemplateVariableMenuListener(EditText nameInput) {
                        this.nameInput = nameInput;
                    }

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        String text = item.getTitle().toString();
                        Toaster.insertText(nameInput, text);
                        return true;
                    }

                }

            }

            class TemplateSaveClickListener implements DialogInterface.OnClickListener {

                private final EditText nameInput;

                private final Context context;

                private final SearchHistory history;

                TemplateSaveClickListener(EditText nameInput, Context context, SearchHistory history) {
                    this.nameInput = nameInput;
                    this.context = context;
                    this.history = history;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String value = nameInput.getText().toString();
                    // Saved as typed, even when empty, and added to the history.
                    AppSettings.setPrefString(context, "apk_name_tpl", value);
                    history.add(value);
                    dialogInterface.dismiss();
                }

            }

            class TemplateResetClickListener implements DialogInterface.OnClickListener {

                private final Context context;

                TemplateResetClickListener(Context context) {
                    this.context = context;
                }

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Restores the built-in template.
                    AppSettings.setPrefString(context, "apk_name_tpl", "{LABEL}_v{VERSION}({CODE})");
                    dialogInterface.dismiss();
                }

            }

            class TemplateShowListener implements DialogInterface.OnShowListener {

                private final EditText nameInput;

                TemplateShowListener(EditText nameInput) {
                    this.nameInput = nameInput;
                }

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    nameInput.requestFocus();
                    nameInput.selectAll();
                }

            }

        }

        class DateInsertClickListener implements View.OnClickListener {

            private final Context context;

            private final EditText nameInput;

            DateInsertClickListener(Context context, EditText nameInput) {
                this.context = context;
                this.nameInput = nameInput;
            }

            @Override
            public void onClick(View view) {
                // Offers the current date and time, formatted by Toaster.formatNow, as stamps to
                // insert.
                String[] timestamps = new String[]{
                    Toaster.formatNow("yyyy-MM-dd"),
                    Toaster.formatNow("HH-mm-ss")
                };
                PopupMenu menu = new PopupMenu(context, view);
                for (int i = 0; i < timestamps.length; i++) {
                    menu.getMenu().add(0, i + 1100, 0, timestamps[i]).setOnMenuItemClickListener(new DateMenuItemListener(nameInput));
                }
                menu.show();
            }

            class DateMenuItemListener implements MenuItem.OnMenuItemClickListener {

                private final EditText nameInput;

                DateMenuItemListener(EditText nameInput) {
                    this.nameInput = nameInput;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String text = item.getTitle().toString();
                    Toaster.insertText(nameInput, text);
                    return true;
                }

            }

        }

    }

    static class CheckTextWatcher implements TextWatcher {

        private final Button okButton;

        private final File file;

        CheckTextWatcher(Button okButton, File file) {
            this.okButton = okButton;
            this.file = file;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Same rule as RenameTextWatcher: Save is enabled only for a non-empty name that is
            // not already in the folder.
            if (editable.length() == 0) {
                okButton.setEnabled(false);
            } else {
                File newFile = new File(file.getParentFile(), editable.toString());
                if (newFile.exists()) {
                    okButton.setEnabled(false);
                } else {
                    okButton.setEnabled(true);
                }
            }
        }

    }
    
    static class HistoryClickListener implements View.OnClickListener {

        private final SearchHistory history;

        private final ImageView historyDropdown;

        private final EditText nameInput;

        HistoryClickListener(SearchHistory history, ImageView historyDropdown, EditText nameInput) {
            this.history = history;
            this.historyDropdown = historyDropdown;
            this.nameInput = nameInput;
        }

        @Override
        public void onClick(View view) {
            history.showDropdown(historyDropdown, nameInput);
        }

    }

    static class RenameDialogShowListener implements DialogInterface.OnShowListener {

        private final AlertDialog dialog;

        private final EditText nameEdit;

        private final EditText prefixEdit;

        private final EditText suffixEdit;

        private final SearchHistory prefixHistory;

        private final ImageView prefixIcon;

        private final SearchHistory suffixHistory;

        private final ImageView suffixIcon;

        private final SearchHistory templateHistory;

        private final ImageView templateIcon;

        private final Context context;

        private final FileBrowser fileBrowser;

        private final CheckBox useRegexCheck;

        private final File[] files;

        RenameDialogShowListener(AlertDialog dialog, EditText nameEdit, EditText prefixEdit, EditText suffixEdit, SearchHistory prefixHistory, ImageView prefixIcon, SearchHistory suffixHistory, ImageView suffixIcon, SearchHistory templateHistory, ImageView templateIcon, Context context, FileBrowser fileBrowser, CheckBox useRegexCheck, File[] files) {
            this.dialog = dialog;
            this.nameEdit = nameEdit;
            this.prefixEdit = prefixEdit;
            this.suffixEdit = suffixEdit;
            this.prefixHistory = prefixHistory;
            this.prefixIcon = prefixIcon;
            this.suffixHistory = suffixHistory;
            this.suffixIcon = suffixIcon;
            this.templateHistory = templateHistory;
            this.templateIcon = templateIcon;
            this.context = context;
            this.fileBrowser = fileBrowser;
            this.useRegexCheck = useRegexCheck;
            this.files = files;
        }

        @Override
        public void onShow(DialogInterface dialogInterface) {
            // The buttons are wired after showing, so the preview button no longer closes the
            // dialog by itself.
            Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button varsButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            okButton.setOnClickListener(new RenameOkListener(
                    nameEdit,
                    prefixEdit,
                    suffixEdit,
                    prefixHistory,
                    prefixIcon,
                    suffixHistory,
                    suffixIcon,
                    templateHistory,
                    templateIcon,
                    context,
                    fileBrowser,
                    useRegexCheck,
                    dialog,
                    files));
            varsButton.setOnClickListener(new ReplacementVariableClickListener(context, nameEdit));
            nameEdit.requestFocus();
            Editable nameText = nameEdit.getText();
            // Puts the cursor at the end of the template text.
            nameEdit.setSelection(nameText.toString().length());

        }

        class RenameOkListener implements View.OnClickListener {

            private final EditText nameEdit;

            private final EditText prefixEdit;

            private final EditText suffixEdit;

            private final SearchHistory prefixHistory;

            private final ImageView prefixIcon;

            private final SearchHistory suffixHistory;

            private final ImageView suffixIcon;

            private final SearchHistory templateHistory;

            private final ImageView templateIcon;

            private final Context context;

            private final FileBrowser fileBrowser;

            private final CheckBox useRegexCheck;

            private final AlertDialog dialog;

            private final File[] files;

            RenameOkListener(EditText nameEdit, EditText prefixEdit, EditText suffixEdit, SearchHistory prefixHistory, ImageView prefixIcon, SearchHistory suffixHistory, ImageView suffixIcon, SearchHistory templateHistory, ImageView templateIcon, Context context, FileBrowser fileBrowser, CheckBox useRegexCheck, AlertDialog dialog, File[] files) {
                this.nameEdit = nameEdit;
                this.prefixEdit = prefixEdit;
                this.suffixEdit = suffixEdit;
                this.prefixHistory = prefixHistory;
                this.prefixIcon = prefixIcon;
                this.suffixHistory = suffixHistory;
                this.suffixIcon = suffixIcon;
                this.templateHistory = templateHistory;
                this.templateIcon = templateIcon;
                this.context = context;
                this.fileBrowser = fileBrowser;
                this.useRegexCheck = useRegexCheck;
                this.dialog = dialog;
                this.files = files;
            }

            @Override
            public void onClick(View view) {
                String nameValue = nameEdit.getText().toString();
                // An empty template or search becomes null. The replace text is kept even when
                // empty, so replacing with nothing is possible.
                if (nameValue.isEmpty()) {
                    nameValue = null;
                }
                String prefixValue = prefixEdit.getText().toString();
                if (prefixValue.isEmpty()) {
                    prefixValue = null;
                }
                String templateValue = suffixEdit.getText().toString();
                // SearchHistory.add returns true when it stored the value; the icon then appears
                // so the new entry can be picked later.
                if (prefixHistory.add(nameValue)) {
                    prefixIcon.setVisibility(View.VISIBLE);
                }
                if (suffixHistory.add(prefixValue)) {
                    suffixIcon.setVisibility(View.VISIBLE);
                }
                if (templateHistory.add(templateValue)) {
                    templateIcon.setVisibility(View.VISIBLE);
                }
                try {
                    // RenameTask receives the dialog along with the three texts and the regex
                    // flag.
                    new RenameTask(
                            context,
                            fileBrowser,
                            nameValue,
                            prefixValue,
                            templateValue,
                            useRegexCheck.isChecked(),
                            dialog
                    ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
                } catch (RejectedExecutionException e) {
                    Toaster.showToast(context, R.string.error_try_again);
                }
            }

        }

        class ReplacementVariableClickListener implements View.OnClickListener {

            private final Context context;

            private final EditText nameEdit;

            ReplacementVariableClickListener(Context context, EditText nameEdit) {
                this.context = context;
                this.nameEdit = nameEdit;
            }

            @Override
            public void onClick(View view) {
                // Variables offered for insertion into the template field.
                String[] replacementVars = {
                    "{NAME}",
                    "{EXT}",
                    "{DATE}",
                    "{TIME}",
                    "{0}"
                };
                PopupMenu menu = new PopupMenu(context, view);
                for (int i = 0; i < replacementVars.length; i++) {
                    String var = replacementVars[i];
                    menu.getMenu().add(0, i + 1100, 0, var)
                            .setOnMenuItemClickListener(new VariableMenuItemListener(nameEdit));
                }
                menu.show();
            }

            class VariableMenuItemListener implements MenuItem.OnMenuItemClickListener {

                private final EditText nameEdit;

                VariableMenuItemListener(EditText nameEdit) {
                    this.nameEdit = nameEdit;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    String text = item.getTitle().toString();
                    Toaster.insertText(nameEdit, text);
                    return true;
                }

            }

        }

    }

    static class CompressOkListener implements DialogInterface.OnClickListener {

        private final Spinner methodSpinner;

        private final boolean[] useCustomPath;

        private final Spinner levelSpinner;

        private final EditText pathEdit;

        private final Context context;

        private final TextView customPathView;

        private final String baseDir;

        private final FileBrowser fileBrowser;

        private final File[] files;

        CompressOkListener(Spinner methodSpinner, boolean[] useCustomPath, Spinner levelSpinner, EditText pathEdit, Context context, TextView customPathView, String baseDir, FileBrowser fileBrowser, File[] files) {
            this.methodSpinner = methodSpinner;
            this.useCustomPath = useCustomPath;
            this.levelSpinner = levelSpinner;
            this.pathEdit = pathEdit;
            this.context = context;
            this.customPathView = customPathView;
            this.baseDir = baseDir;
            this.fileBrowser = fileBrowser;
            this.files = files;
        }

        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
            // Despite the field names, this spinner is the compression-level one. After an
            // existing archive is picked, its list starts with an extra mode entry, so position 6
            // means level 5 and position 0 gives -1, which is not saved.
            int method = methodSpinner.getSelectedItemPosition();
            if (useCustomPath[0]) {
                method--;
            }
            // This position comes from the add, replace and skip spinner.
            int level = levelSpinner.getSelectedItemPosition();
            String newName = pathEdit.getText().toString();
            newName = Toaster.sanitizeFileName(newName);
            // The typed name is sanitized and split so getUniqueName can number it: my.zip becomes
            // my (1).zip if my.zip is taken.
            String[] nameParts = splitNameAndExtension(newName);
            if (method >= 0) {
                AppSettings.setPrefInt(context, "compression_level", method);
            }
            // The output is the picked archive's path, or a free name in baseDir.
            CompressTask task = new CompressTask(
                    context,
                    useCustomPath[0] ? customPathView.getText().toString() : (baseDir + "/" + getUniqueName(context, baseDir, nameParts[0], "." + nameParts[1], 0)),
                    method,
                    fileBrowser);

            // Keep-names is on exactly when an existing archive is the target.
            task.setKeepNames(useCustomPath[0]);
            task.setLevel(level);
            try {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
            } catch (RejectedExecutionException e) {
                Toaster.showToast(context, R.string.error_try_again);
            }
        }

    }


	static class RunFileTaskClickListener implements MenuItem.OnMenuItemClickListener {
		private final Context context;
		private final File file;

		RunFileTaskClickListener(Context context, File file) {
			this.context = context;
			this.file = file;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			try {
				new FrameworkImportTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
			return true;
		}
	}

	static class ArchiveDialogShowListener implements DialogInterface.OnShowListener {
		private final EditText nameEdit;
		private final AlertDialog dialog;
		private final Context context;
		private final Spinner spinner;
		private final TextView pathText;
		private final boolean[] archiveChosen;
		private final Spinner levelSpinner;

		ArchiveDialogShowListener(EditText nameEdit, AlertDialog dialog, Context context, Spinner spinner,
				TextView pathText, boolean[] archiveChosen, Spinner levelSpinner) {
			this.nameEdit = nameEdit;
			this.dialog = dialog;
			this.context = context;
			this.spinner = spinner;
			this.pathText = pathText;
			this.archiveChosen = archiveChosen;
			this.levelSpinner = levelSpinner;
		}

		@Override
		public void onShow(DialogInterface di) {
			nameEdit.requestFocus();
			// Select the name without its extension
			int lastIndexOf = nameEdit.getText().toString().lastIndexOf('.');
			// A name with a dot only at position 0, or with no dot, is selected whole.
			if (lastIndexOf <= 0) {
				nameEdit.selectAll();
			} else {
				nameEdit.setSelection(0, lastIndexOf);
			}
			// The neutral button opens a picker for an existing archive instead of closing the
			// dialog.
			dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(
					new ArchivePickClickListener(context, nameEdit, spinner, pathText, archiveChosen, levelSpinner));
		}

		class ArchivePickClickListener implements View.OnClickListener {
			private final Context context;
			private final EditText nameEdit;
			private final Spinner spinner;
			private final TextView pathText;
			private final boolean[] archiveChosen;
			private final Spinner levelSpinner;

			ArchivePickClickListener(Context context, EditText nameEdit, Spinner spinner, TextView pathText,
					boolean[] archiveChosen, Spinner levelSpinner) {
				this.context = context;
				this.nameEdit = nameEdit;
				this.spinner = spinner;
				this.pathText = pathText;
				this.archiveChosen = archiveChosen;
				this.levelSpinner = levelSpinner;
			}

			@Override
			public void onClick(View view) {
				FileBrowserList picker = new FileBrowserList(context);
				ArchivePickedRunnable callback = new ArchivePickedRunnable(nameEdit, spinner, pathText, picker,
						archiveChosen, context, levelSpinner);
				// Only these archive types can be picked as a target.
				String[] filter = {"zip", "apk", "xapk", "apks", "jar"};
				picker.setCallback(callback);
				picker.setFilter(filter);
				picker.resetPathToStorage();
				picker.reload();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(picker.getFileName());
				builder.setView(picker);
				// The positive button, labelled cancel, just closes the picker.
				builder.setPositiveButton(R.string.cancel, (DialogInterface.OnClickListener) null);
				builder.setCancelable(false);
				builder.setOnKeyListener(new PickerBackKeyListener(picker));
				AlertDialog pickerDialog = builder.create();
				picker.setDialog(pickerDialog);
				pickerDialog.show();
			}

			class ArchivePickedRunnable implements Runnable {
				private final EditText nameEdit;
				private final Spinner spinner;
				private final TextView pathText;
				private final FileBrowserList picker;
				private final boolean[] archiveChosen;
				private final Context context;
				private final Spinner levelSpinner;

				ArchivePickedRunnable(EditText nameEdit, Spinner spinner, TextView pathText, FileBrowserList picker,
						boolean[] archiveChosen, Context context, Spinner levelSpinner) {
					this.nameEdit = nameEdit;
					this.spinner = spinner;
					this.pathText = pathText;
					this.picker = picker;
					this.archiveChosen = archiveChosen;
					this.context = context;
					this.levelSpinner = levelSpinner;
				}

				@Override
				public void run() {
					int level = 0;
					// Switches the dialog to add-to-archive mode. The name field hides, the mode
					// spinner and chosen path appear, and the level list gets the extra first
					// entry that CompressOkListener subtracts.
					nameEdit.setVisibility(View.GONE);
					spinner.setVisibility(View.VISIBLE);
					pathText.setVisibility(View.VISIBLE);
					pathText.setText(picker.getPath());
					// CompressOkListener reads this flag when the user confirms.
					archiveChosen[0] = true;
					String string = context.getString(R.string.compress_level);
					String[] items = new String[11];
					items[0] = context.getString(R.string.archive_mode);
					for (; level < 10; level++) {
						items[level + 1] = string + " - " + String.valueOf(level);
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<>(context,
							android.R.layout.simple_spinner_dropdown_item, items);
					levelSpinner.setAdapter(adapter);
				}
			}

			class PickerBackKeyListener implements DialogInterface.OnKeyListener {
				private final FileBrowserList picker;

				PickerBackKeyListener(FileBrowserList picker) {
					this.picker = picker;
				}

				@Override
				public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
					boolean handled;
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
							&& !event.isCanceled()) {
						// Back moves the picker up a folder; at the top it closes the picker.
						handled = picker.goUp();
						if (!handled) {
							di.dismiss();
						}
					} else {
						handled = false;
					}
					return handled;
				}
			}
		}
	}

	static class ArchiveViewBackKeyListener implements DialogInterface.OnKeyListener {
		private final ZipBrowserView archiveView;

		ArchiveViewBackKeyListener(ZipBrowserView archiveView) {
			this.archiveView = archiveView;
		}

		@Override
		public boolean onKey(DialogInterface di, int keyCode, KeyEvent event) {
			boolean handled;
			// Same back-key handling as ArchiveDismissListener.
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
				handled = archiveView.onBackPressed();
				if (!handled) {
					di.dismiss();
				}
			} else {
				handled = false;
			}
			return handled;
		}
	}

	static class ArchiveViewShowListener implements DialogInterface.OnShowListener {
		private final AlertDialog dialog;
		private final ZipBrowserView archiveView;
		private final Context context;
		private final FileBrowser browser;
		private final File file;
		private final String folderName;

		ArchiveViewShowListener(AlertDialog dialog, ZipBrowserView archiveView, Context context, FileBrowser browser,
				File file, String folderName) {
			this.dialog = dialog;
			this.archiveView = archiveView;
			this.context = context;
			this.browser = browser;
			this.file = file;
			this.folderName = folderName;
		}

		@Override
		public void onShow(DialogInterface di) {
			Button extractButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// Extract and delete start disabled, and their listeners keep the dialog open.
			extractButton.setEnabled(false);
			extractButton.setOnClickListener(new ExtractClickListener(archiveView, context, browser, file, folderName));
			Button deleteButton = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			deleteButton.setEnabled(false);
			deleteButton.setOnClickListener(new DeleteEntriesClickListener(archiveView, context, browser, file));
			try {
				// The title is ellipsized at the start so the end of a long file name stays
				// visible. A missing title view is skipped.
				TextView view = (TextView) dialog.findViewById(R.id.alertTitle);
				if (view != null) {
					view.setEllipsize(TextUtils.TruncateAt.START);
				}
			} catch (Exception e) {}
			archiveView.refresh();
		}

		class ExtractClickListener implements View.OnClickListener {
			private final ZipBrowserView archiveView;
			private final Context context;
			private final FileBrowser browser;
			private final File file;
			private final String folderName;

			ExtractClickListener(ZipBrowserView archiveView, Context context, FileBrowser browser, File file,
					String folderName) {
				this.archiveView = archiveView;
				this.context = context;
				this.browser = browser;
				this.file = file;
				this.folderName = folderName;
			}

			@Override
			public void onClick(View view) {
				// The selection is read when the button is pressed, and both menu items share it.
				List<String> selection = archiveView.getSelection();
				PopupMenu menu = new PopupMenu(context, view);
				menu.getMenu().add(0, 1100, 0, context.getString(R.string.mextract_zip))
						.setOnMenuItemClickListener(
								new ExtractHereMenuListener(context, browser, file, selection, archiveView));
				menu.getMenu().add(0, 1101, 0, context.getString(R.string.mextract_zip_to, folderName))
						.setOnMenuItemClickListener(new ExtractToFolderMenuListener(file, folderName, context,
								browser, selection, archiveView));
				menu.show();
			}

			class ExtractHereMenuListener implements MenuItem.OnMenuItemClickListener {
				private final Context context;
				private final FileBrowser browser;
				private final File file;
				private final List<String> entries;
				private final ZipBrowserView archiveView;

				ExtractHereMenuListener(Context context, FileBrowser browser, File file, List<String> entries,
						ZipBrowserView archiveView) {
					this.context = context;
					this.browser = browser;
					this.file = file;
					this.entries = entries;
					this.archiveView = archiveView;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Extracts the chosen entries beside the archive, keeping their paths and
					// overwriting existing files. The selection is cleared only when the task was
					// accepted.
					ApkExtractTask task = new ApkExtractTask(context, browser, file.getParentFile(), entries,
							(Runnable) null);
					task.setKeepPaths(true);
					task.setOverwrite(true);
					try {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
						archiveView.clearSelection();
					} catch (RejectedExecutionException e) {
						Toaster.showToast(context, R.string.error_try_again);
					}
					return true;
				}
			}

			class ExtractToFolderMenuListener implements MenuItem.OnMenuItemClickListener {
				private final File file;
				private final String folderName;
				private final Context context;
				private final FileBrowser browser;
				private final List<String> entries;
				private final ZipBrowserView archiveView;

				ExtractToFolderMenuListener(File file, String folderName, Context context, FileBrowser browser,
						List<String> entries, ZipBrowserView archiveView) {
					this.file = file;
					this.folderName = folderName;
					this.context = context;
					this.browser = browser;
					this.entries = entries;
					this.archiveView = archiveView;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The folder named after the archive is created beside it if missing.
					File target = new File(file.getParent() + "/" + folderName);
					if (!target.exists()) {
						target.mkdirs();
					}
					ApkExtractTask task = new ApkExtractTask(context, browser, target, entries, (Runnable) null);
					task.setKeepPaths(true);
					task.setOverwrite(true);
					try {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
						archiveView.clearSelection();
					} catch (RejectedExecutionException e) {
						Toaster.showToast(context, R.string.error_try_again);
					}
					return true;
				}
			}
		}

		class DeleteEntriesClickListener implements View.OnClickListener {
			private final ZipBrowserView archiveView;
			private final Context context;
			private final FileBrowser browser;
			private final File file;

			DeleteEntriesClickListener(ZipBrowserView archiveView, Context context, FileBrowser browser, File file) {
				this.archiveView = archiveView;
				this.context = context;
				this.browser = browser;
				this.file = file;
			}

			@Override
			public void onClick(View view) {
				List<String> selection = archiveView.getSelection();
				// RestoreTask gets the chosen entry names and the archive. The entries leave the
				// view right after the job is queued.
				RestoreTask task = new RestoreTask(context, browser);
				task.addMessages(selection);
				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
				archiveView.removeEntries(selection);
			}
		}
	}

	static class SignatureOptionListener implements PopupMenuHelper.ItemClickCallback {
		private final File file;
		private final FileBrowser browser;

		SignatureOptionListener(File file, FileBrowser browser) {
			this.file = file;
			this.browser = browser;
		}

		@Override
		public void onItemClick(Context context, int id) {
			switch (id) {
				case R.id.open_in:
					FileUtils.openFile(context, file);
					break;
				case R.id.import_jks:
				case R.id.convert_jks:
					{
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
						boolean importKey;
						// import_jks saves the key for signing; convert_jks exports it.
						if (id != R.id.import_jks) {
							importKey = false;
						} else {
							importKey = true;
						}
						// A .pk8 key is used together with the .x509.pem certificate beside it
						if (importKey && file.getName().toLowerCase().endsWith(".pk8")) {
							// A .pk8 import needs no passwords. Key type 3, the key path and the
							// certificate path (the trailing pk8 replaced by x509.pem) are
							// committed at once.
							editor.putBoolean("custom_signature_file", true);
							editor.putInt("key_type", 3);
							editor.putString("key_path", file.getAbsolutePath());
							editor.putString("cert_or_alias",
									file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 3)
									+ "x509.pem");
							editor.commit();
							Toaster.showToast(context, R.string.success);
							break;
						}
						View view = LayoutInflater.from(context).inflate(R.layout.conver_jks, (ViewGroup) null);
						EditText storePassEdit = (EditText) view.findViewById(R.id.converjksEditText1);
						EditText aliasEdit = (EditText) view.findViewById(R.id.converjksEditText2);
						EditText keyPassEdit = (EditText) view.findViewById(R.id.converjksEditText3);
						ImageView storePassToggle = (ImageView) view.findViewById(R.id.converjksImageView1);
						ImageView keyPassToggle = (ImageView) view.findViewById(R.id.converjksImageView2);
						AppUtils.setupPasswordToggle(storePassToggle, storePassEdit);
						AppUtils.setupPasswordToggle(keyPassToggle, keyPassEdit);
						AlertDialog dialog = new AlertDialog.Builder(context)
								.setTitle(importKey ? R.string.import_jks : R.string.convert_jks).setView(view)
								.setPositiveButton(R.string.save, new KeystoreSaveClickListener(importKey, editor,
										file, aliasEdit, storePassEdit, keyPassEdit, context, browser))
								.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null).create();
						dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
						dialog.setOnShowListener(
								new KeystoreDialogShowListener(storePassEdit, dialog, aliasEdit, keyPassEdit));
						dialog.show();
						break;
					}
				default:
					break;
			}
		}

		class KeystoreSaveClickListener implements DialogInterface.OnClickListener {
			private final boolean importKey;
			private final SharedPreferences.Editor editor;
			private final File file;
			private final EditText aliasEdit;
			private final EditText storePassEdit;
			private final EditText keyPassEdit;
			private final Context context;
			private final FileBrowser browser;

			KeystoreSaveClickListener(boolean importKey, SharedPreferences.Editor editor, File file, EditText aliasEdit,
					EditText storePassEdit, EditText keyPassEdit, Context context, FileBrowser browser) {
				this.importKey = importKey;
				this.editor = editor;
				this.file = file;
				this.aliasEdit = aliasEdit;
				this.storePassEdit = storePassEdit;
				this.keyPassEdit = keyPassEdit;
				this.context = context;
				this.browser = browser;
			}

			@Override
			public void onClick(DialogInterface di, int which) {
				// Import stores key type 0, the path, the alias and both passwords, and turns on
				// the custom signature file. Conversion writes key files through ApkSignHelper and
				// shows the resulting path, or the error message.
				if (importKey) {
					editor.putBoolean("custom_signature_file", true);
					editor.putInt("key_type", 0);
					editor.putString("key_path", file.getAbsolutePath());
					editor.putString("cert_or_alias", aliasEdit.getText().toString());
					editor.putString("store_pass", storePassEdit.getText().toString());
					editor.putString("key_pass", keyPassEdit.getText().toString());
					// commit writes synchronously before the toast.
					editor.commit();
					Toaster.showToast(context, R.string.success);
				} else {
					try {
						File converted = ApkSignHelper.exportKeyFiles(context, file, aliasEdit.getText().toString(),
								storePassEdit.getText().toString(), keyPassEdit.getText().toString());
						Toaster.showMessage(context,
								context.getString(R.string.successf, converted.getAbsolutePath()));
					} catch (Exception e) {
						Toaster.showMessage(context, context.getString(R.string.errorf, e.getMessage()));
					}
				}
				browser.clear();
			}
		}

		class KeystoreDialogShowListener implements DialogInterface.OnShowListener {
			private final EditText storePassEdit;
			private final AlertDialog dialog;
			private final EditText aliasEdit;
			private final EditText keyPassEdit;

			KeystoreDialogShowListener(EditText storePassEdit, AlertDialog dialog, EditText aliasEdit,
					EditText keyPassEdit) {
				this.storePassEdit = storePassEdit;
				this.dialog = dialog;
				this.aliasEdit = aliasEdit;
				this.keyPassEdit = keyPassEdit;
			}

			@Override
			public void onShow(DialogInterface di) {
				storePassEdit.requestFocus();
				Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
				// Save stays disabled until all three fields have text.
				button.setEnabled(false);
				KeystoreFieldsWatcher watcher = new KeystoreFieldsWatcher(button, storePassEdit, aliasEdit,
						keyPassEdit);
				storePassEdit.addTextChangedListener(watcher);
				aliasEdit.addTextChangedListener(watcher);
				keyPassEdit.addTextChangedListener(watcher);
			}

			// Enables the save button only when all fields are filled
			class KeystoreFieldsWatcher implements TextWatcher {
				private final Button button;
				private final EditText storePassEdit;
				private final EditText aliasEdit;
				private final EditText keyPassEdit;

				KeystoreFieldsWatcher(Button button, EditText storePassEdit, EditText aliasEdit,
						EditText keyPassEdit) {
					this.button = button;
					this.storePassEdit = storePassEdit;
					this.aliasEdit = aliasEdit;
					this.keyPassEdit = keyPassEdit;
				}

				@Override
				public void afterTextChanged(Editable editable) {
					button.setEnabled(storePassEdit.getText().length() > 0 && aliasEdit.getText().length() > 0
							&& keyPassEdit.getText().length() > 0);
				}

				@Override
				public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
			}
		}
	}

	static class ApkActionListener implements PopupMenuHelper.ItemClickCallback {
		private final File file;
		private final FileBrowser browser;

		ApkActionListener(File file, FileBrowser browser) {
			this.file = file;
			this.browser = browser;
		}

		@Override
		public void onItemClick(Context context, int id) {
			// Translates menu ids into runFileAction codes; runFileAction's switch holds the other
			// half of this mapping.
			switch (id) {
				case R.id.install:
					FileUtils.runFileAction(context, file, 3, browser);
					break;
				case R.id.install_session:
					FileUtils.runFileAction(context, file, 4, browser);
					break;
				case R.id.app_details:
					FileUtils.runFileAction(context, file, 5, browser);
					break;
				case R.id.quick_edit:
					FileUtils.runFileAction(context, file, 7, browser);
					break;
				case R.id.decompile:
					FileUtils.runFileAction(context, file, 0, browser);
					break;
				case R.id.sign:
					FileUtils.runFileAction(context, file, 1, browser);
					break;
				case R.id.verify:
					FileUtils.runFileAction(context, file, 2, browser);
					break;
				case R.id.encrypt:
					FileUtils.runFileAction(context, file, 12, browser);
					break;
				case R.id.optimize:
					FileUtils.runFileAction(context, file, 8, browser);
					break;
				case R.id.optimize2:
					FileUtils.runFileAction(context, file, 13, browser);
					break;
				case R.id.zipalign:
					FileUtils.runFileAction(context, file, 9, browser);
					break;
				case R.id.split_arch:
					FileUtils.runFileAction(context, file, 11, browser);
					break;
				case R.id.ultrazip:
					FileUtils.runFileAction(context, file, 10, browser);
					break;
				case R.id.import_framework:
					FileUtils.runFileAction(context, file, 6, browser);
					break;
				default:
					break;
			}
		}
	}

	static class SignRunnable implements Runnable {
		private final Context context;
		private final int[] options;
		private final FileBrowser browser;
		private final File file;

		SignRunnable(Context context, int[] options, FileBrowser browser, File file) {
			this.context = context;
			this.options = options;
			this.browser = browser;
			this.file = file;
		}

		@Override
		public void run() {
			// Loads the keys for options[0], then signs this one file.
			ApkSignHelper.loadSigningKeys(context, options[0], new SignKeysCallback(context, browser, file));
		}

		class SignKeysCallback implements ApkSignHelper.SignCallback {
			private final Context context;
			private final FileBrowser browser;
			private final File file;

			SignKeysCallback(Context context, FileBrowser browser, File file) {
				this.context = context;
				this.browser = browser;
				this.file = file;
			}

			@Override
			public void onSigned(ApkSignHelper signer, boolean custom) {
				try {
					new SignTask(context, browser, signer)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			}
		}
	}

	static class ArchiveTaskRunnable implements Runnable {
		private final Context context;
		private final FileBrowser browser;
		private final int[] options;
		private final File file;

		ArchiveTaskRunnable(Context context, FileBrowser browser, int[] options, File file) {
			this.context = context;
			this.browser = browser;
			this.options = options;
			this.file = file;
		}

		@Override
		public void run() {
			// Runs OptimizeTask2 on the one file with mode options[0].
			OptimizeTask2 task = new OptimizeTask2(context, browser, options[0]);
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		}
	}

	static class RepackTaskRunnable implements Runnable {
		private final Context context;
		private final FileBrowser browser;
		private final int[] options;
		private final File file;

		RepackTaskRunnable(Context context, FileBrowser browser, int[] options, File file) {
			this.context = context;
			this.browser = browser;
			this.options = options;
			this.file = file;
		}

		@Override
		public void run() {
			// Runs AlignTask on the one file with mode options[0].
			AlignTask task = new AlignTask(context, browser, options[0]);
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		}
	}

	static class ConvertTaskRunnable implements Runnable {
		private final Context context;
		private final FileBrowser browser;
		private final int[] options;
		private final File file;

		ConvertTaskRunnable(Context context, FileBrowser browser, int[] options, File file) {
			this.context = context;
			this.browser = browser;
			this.options = options;
			this.file = file;
		}

		@Override
		public void run() {
			try {
				// Runs SplitTask, with the encryption flag taken from slot 2.
				new SplitTask(context, browser, options[0], options[2] == 0)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		}
	}

	static class FileTaskMenuListener implements MenuItem.OnMenuItemClickListener {
		private final Context context;
		private final File file;

		FileTaskMenuListener(Context context, File file) {
			this.context = context;
			this.file = file;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			try {
				// Imports the file as a framework.
				new FrameworkImportTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
			} catch (RejectedExecutionException e) {
				Toaster.show(context, R.string.error_try_again);
			}
			return true;
		}

	}

	static class ImportSchemeMenuListener implements MenuItem.OnMenuItemClickListener {
		private final Context context;
		private final File file;

		ImportSchemeMenuListener(Context context, File file) {
			this.context = context;
			this.file = file;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			ImportSchemeRunnable runnable = new ImportSchemeRunnable(context, file);
			// Asks for confirmation before importing the scheme.
			new AlertDialogHelper(context)
				.setMessage(context.getString(R.string.import_scheme_confirm, file.getAbsolutePath()))
				.setPositiveButton(R.string.yes, runnable)
				.setNegativeButtonText(R.string.cancel)
				.show();
			return true;
		}

		static class ImportSchemeRunnable implements Runnable {
			private final Context context;
			private final File file;

			ImportSchemeRunnable(Context context, File file) {
				this.context = context;
				this.file = file;
			}

			@Override
			public void run() {
				new SchemeImporter().importScheme(context, file);
			}

		}

	}

	static class ArchSelectionListener implements DialogInterface.OnClickListener {
		private final int[] select;
		private final Context context;
		private final FileBrowser fileBrowser;
		private final File input;

		ArchSelectionListener(int[] select, Context context, FileBrowser fileBrowser, File input) {
			this.select = select;
			this.context = context;
			this.fileBrowser = fileBrowser;
			this.input = input;
		}

		@Override
		public void onClick(DialogInterface dInterface, int p2) {
			// Collects the checked ABIs. Despite its name, exclude holds the checked items here
			// and is handed to SplitArchTask.
			List<String> exclude = new ArrayList<>();
			ListView listView = ((AlertDialog)dInterface).getListView();
			for (int i = 0; i < listView.getCount(); i ++) {
				if (listView.isItemChecked(i)) exclude.add((String) listView.getItemAtPosition(i));
			}
			// With nothing checked, the dialog just closes.
			if (exclude.isEmpty()) dInterface.dismiss();
			else {
				// Slot 1 = 3 so the signing list offers no signing; the task then runs with the
				// chosen mode.
				select[1] = 3;
				ArchTaskRunnable task = new ArchTaskRunnable(context, fileBrowser, exclude, select, input);
				showSignatureDialog(context, select, task, (Runnable) null);
				dInterface.dismiss();
			}
		}

		static class ArchTaskRunnable implements Runnable {
			private final Context context;
			private final FileBrowser fileBrowser;
			private final List<String> exclude;
			private final int[] select;
			private final File input;

			ArchTaskRunnable(Context context, FileBrowser fileBrowser, List<String> exclude, int[] select, File input) {
				this.context = context;
				this.fileBrowser = fileBrowser;
				this.exclude = exclude;
				this.select = select;
				this.input = input;
			}

			@Override
			public void run() {
				try {
					new SplitArchTask(context, fileBrowser, exclude, select[0]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, input);
				} catch (RejectedExecutionException e) {
					Toaster.show(context, R.string.error_try_again);
				}
			}

		}

	}

	static class ArchListShowListener implements DialogInterface.OnShowListener {
		private final AlertDialog dialog;
		private final List<String> exclude;
		private final Context context;

		ArchListShowListener(AlertDialog dialog, List<String> exclude, Context context) {
			this.dialog = dialog;
			this.exclude = exclude;
			this.context = context;
		}

		@Override
		public void onShow(DialogInterface dInterface) {
			Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			ListView listView = dialog.getListView();
			boolean enable = false;
			// Checks every ABI that is not in the saved list. OK is enabled when at least one item
			// is checked.
			for (int i = 0; i < listView.getCount(); i++) {
				String key = (String)listView.getItemAtPosition(i);
				boolean check = !exclude.contains(key);
				listView.setItemChecked(i, check);
				if (check) enable = true;
			}
			button.setEnabled(enable);
			// The list, the OK button and the neutral button all share the exclude list and save
			// it on every change.
			listView.setOnItemClickListener(new ArchItemClickListener(listView, exclude, button, context));

			Button allNone = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			allNone.setOnClickListener(new SelectAllClickListener(listView, exclude, button, context));
			allNone.setOnLongClickListener(new ClearAllLongClickListener(listView, exclude, context, button));
		}

		static class ArchItemClickListener implements AdapterView.OnItemClickListener {
			private final ListView listView;
			private final List<String> exclude;
			private final Button button;
			private final Context context;

			ArchItemClickListener(ListView listView, List<String> exclude, Button button, Context context) {
				this.listView = listView;
				this.exclude = exclude;
				this.button = button;
				this.context = context;
			}

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				boolean enable = false;
				// Rebuilds the saved list from the unchecked items and saves it, so unchecking x86
				// adds x86.
				for (int i = 0; i < listView.getCount(); i++) {
					String key = (String)listView.getItemAtPosition(i);
					if (listView.isItemChecked(i)) {
						exclude.remove(key);
						enable = true;
					} else {
						if (!exclude.contains(key)) exclude.add(key);
					}
				}
				button.setEnabled(enable);
				AppSettings.setPrefString(context, "exclude_arch", new org.d.a_2(exclude).toString());
			}
		}

		static class SelectAllClickListener implements View.OnClickListener {
			private final ListView listView;
			private final List<String> exclude;
			private final Button button;
			private final Context context;

			SelectAllClickListener(ListView listView, List<String> exclude, Button button, Context context) {
				this.listView = listView;
				this.exclude = exclude;
				this.button = button;
				this.context = context;
			}

			@Override
			public void onClick(View p1) {
				boolean enable = false;
				// Inverts every check and moves each ABI into or out of the saved list to match.
				for (int i = 0; i < listView.getCount(); i++) {
					String key = (String)listView.getItemAtPosition(i);
					boolean check = listView.isItemChecked(i);
					listView.setItemChecked(i, !check);
					if (!check) {
						exclude.remove(key);
						enable = true;
					} else {
						if (!exclude.contains(key)) exclude.add(key);
					}
				}
				button.setEnabled(enable);
				AppSettings.setPrefString(context, "exclude_arch", new org.d.a_2(exclude).toString());
			}
		}

		static class ClearAllLongClickListener implements View.OnLongClickListener {
			private final ListView listView;
			private final List<String> exclude;
			private final Context context;
			private final Button button;

			ClearAllLongClickListener(ListView listView, List<String> exclude, Context context, Button button) {
				this.listView = listView;
				this.exclude = exclude;
				this.context = context;
				this.button = button;
			}

			@Override
			public boolean onLongClick(View p1) {
				// A long press checks everything and clears the list.
				for (int i = 0; i < listView.getCount(); i++) {
					String key = (String)listView.getItemAtPosition(i);
					exclude.remove(key);
					listView.setItemChecked(i, true);
				}
				AppSettings.setPrefString(context, "exclude_arch", new org.d.a_2(exclude).toString());
				button.setEnabled(true);
				return true;
			}
		}

	}

	static class DefaultKeyLongClickListener implements View.OnLongClickListener {
		private final String[] keys;
		private final Context context;
		private final Spinner spinner;
		private final String[] items;

		DefaultKeyLongClickListener(String[] keys, Context context, Spinner spinner, String[] items) {
			this.keys = keys;
			this.context = context;
			this.spinner = spinner;
			this.items = items;
		}

		@Override
		public boolean onLongClick(View p1) {
			// Finds the index of the current default key, or -1 when it is absent, which leaves no
			// item checked.
			int index = 0;
			while (true) {
				if (index >= keys.length) {
					index = -1;
					break;
				}
				if (keys[index].equals(AppSettings.defaultKey)) {
					break;
				}
				index++;
			}
			new AlertDialog.Builder(context).setTitle(R.string.default_key)
				.setSingleChoiceItems(keys, index, new DefaultKeySelectListener(context, keys, spinner, items))
				.setPositiveButton(R.string.cancel, (DialogInterface.OnClickListener) null).create().show();
			return true;
		}

		static class DefaultKeySelectListener implements DialogInterface.OnClickListener {
			private final Context context;
			private final String[] keys;
			private final Spinner spinner;
			private final String[] items;

			DefaultKeySelectListener(Context context, String[] keys, Spinner spinner, String[] items) {
				this.context = context;
				this.keys = keys;
				this.spinner = spinner;
				this.items = items;
			}

			@Override
			public void onClick(DialogInterface dInterface, int p2) {
				// The stored value and the static field are both updated before copyKeys runs.
				AppSettings.setPrefString(context, "default_key", keys[p2]);
				AppSettings.defaultKey = keys[p2];
				try {
					AppSettings.copyKeys(context.getAssets(), context.getFilesDir());
					String defaultFile = context.getString(R.string.default_signature_file);
					int selected = spinner.getSelectedItemPosition();
					int i = 0;
					while (true) {
						// If no entry carries the default-key label, the current selection is
						// kept.
						if (i >= items.length) {
							i = selected;
							break;
						}
						// Update the label of the default signature entry with the chosen key
						if (items[i].startsWith(defaultFile)) {
							items[i] = defaultFile + " (" + AppSettings.defaultKey + ")";
							break;
						}
						i++;
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
					spinner.setAdapter(adapter);
					// When an entry matched, the selection moves to the default entry.
					spinner.setSelection(i);
				} catch (Exception e) {
					Toaster.show(context, R.string.error);
				}
				dInterface.dismiss();
			}

		}

	}

	static class SignatureConfirmListener implements DialogInterface.OnClickListener {
		private final int[] select;
		private final Spinner spinner;
		private final Context context;
		private final boolean aapt2Option;
		private final RadioButton aapt2Radio;
		private final Runnable runnable;

		SignatureConfirmListener(int[] select, Spinner spinner, Context context, boolean aapt2Option, RadioButton aapt2Radio, Runnable runnable) {
			this.select = select;
			this.spinner = spinner;
			this.context = context;
			this.aapt2Option = aapt2Option;
			this.aapt2Radio = aapt2Radio;
			this.runnable = runnable;
		}

		@Override
		public void onClick(DialogInterface dInterface, int p2) {
			// Position to mode: with select[1] = 3, positions 0, 1 and 2 give 0, 1 and 2; with
			// select[1] = 2, positions 0 and 1 give 1 and 2. The mode is also saved as the next
			// default.
			select[0] = spinner.getSelectedItemPosition() + 3 - select[1];
			AppSettings.setPrefInt(context, "selected_signature", select[0]);
			if (aapt2Option) {
				boolean checked = aapt2Radio.isChecked();
				// The tool choice is saved as "use_aapt2" and copied into a.a.d_2.t as a path and
				// the number 2 or 1.
				a.a.d_2 options = a.a.d_2.t;
				if (checked) {
					options.r = AppSettings.aapt2Path;
					options.s = 2;
				} else {
					options.r = AppSettings.aaptPath;
					options.s = 1;
				}
				AppSettings.setPrefBoolean(context, "use_aapt2", checked);
				AppSettings.useAapt2 = checked;
			}
			// The action is posted 100 ms later, once this click handler returns.
			if (runnable != null) new Handler().postDelayed(runnable, 100);
		}

	}

	static class ActionOnShowListener implements DialogInterface.OnShowListener {
		private final int action;
		private final AlertDialog dialog;
		private final Context context;

		ActionOnShowListener(int action, AlertDialog dialog, Context context) {
			this.action = action;
			this.dialog = dialog;
			this.context = context;
		}

		@Override
		public void onShow(DialogInterface dInterface) {
			// Action 0 has no Settings button. Action 1 opens the optimization settings, 2 the
			// aapt2 options, and 3 the aapt2 options under the "enc_" prefix.
			if (action != 0) {
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new OptionsButtonClickListener(action, context));
			}
		}

		static class OptionsButtonClickListener implements View.OnClickListener {
			private final int action;
			private final Context context;

			OptionsButtonClickListener(int action, Context context) {
				this.action = action;
				this.context = context;
			}

			@Override
			public void onClick(View p1) {
				switch (action) {
					case 1:
						FileUtils.showOptimizationDialog(context);
						break;
					case 2:
						FileUtils.showAapt2OptionsDialog(context, "");
						break;
					case 3:
						FileUtils.showAapt2OptionsDialog(context, "enc_");
						break;
					default:
						break;
				}
			}

		}

	}

	static class EncryptNoticeDismissListener implements DialogInterface.OnClickListener {
		private final Context context;

		EncryptNoticeDismissListener(Context context) {
			this.context = context;
		}

		@Override
		public void onClick(DialogInterface dInterface, int p2) {
			// Clears the same preference as DisableEncryptNoticeListener.
			AppSettings.setPrefBoolean(context, "encript_notice_dialog", false);
			dInterface.dismiss();
		}

	}

	static class OptimizationRulesSaveListener implements DialogInterface.OnClickListener {
		private final EditText editText;
		private final Context context;
		private final CheckBox over;
		private final CheckBox za;
		private final Spinner senl;

		OptimizationRulesSaveListener(EditText editText, Context context, CheckBox over, CheckBox za, Spinner senl) {
			this.editText = editText;
			this.context = context;
			this.over = over;
			this.za = za;
			this.senl = senl;
		}

		@Override
		public void onClick(DialogInterface dInterface, int p2) {
			try {
				String jsonString = editText.getText().toString();
				org.d.a_2 runnable = new org.d.a_2();
				// Each line of the box is handed to the new object in order, and its toString() is
				// saved. If anything throws, the error toast replaces the success toast.
				String[] temp = jsonString.split("\n");
				for (int i = 0; i < temp.length; i++) runnable.a(temp[i]);
				AppSettings.setPrefString(context, "optimization_rules", runnable.toString());
				AppSettings.setPrefBoolean(context, "optimization_over", over.isChecked());
				AppSettings.setPrefBoolean(context, "optimization_za", za.isChecked());
				AppSettings.setPrefInt(context, "optimization_senl", senl.getSelectedItemPosition());
				Toaster.show(context, R.string.success);
			} catch (Exception e) {
				Toaster.show(context, R.string.error);
			}
			dInterface.cancel();
		}

	}

	static class Aapt2SaveListener implements DialogInterface.OnClickListener {
		private final Context context;
		private final String prefix;
		private final CheckBox densityCheck;
		private final EditText densityInput;
		private final SearchHistory densityHistory;
		private final CheckBox configCheck;
		private final EditText configInput;
		private final SearchHistory configHistory;
		private final Spinner minSdk;
		private final Spinner targetSdk;

		Aapt2SaveListener(Context context, String prefix, CheckBox densityCheck, EditText densityInput, SearchHistory densityHistory, CheckBox configCheck, EditText configInput, SearchHistory configHistory, Spinner minSdk, Spinner targetSdk) {
			this.context = context;
			this.prefix = prefix;
			this.densityCheck = densityCheck;
			this.densityInput = densityInput;
			this.densityHistory = densityHistory;
			this.configCheck = configCheck;
			this.configInput = configInput;
			this.configHistory = configHistory;
			this.minSdk = minSdk;
			this.targetSdk = targetSdk;
		}

		@Override
		public void onClick(DialogInterface p1, int p2) {
			// Each enable flag is always saved, but its text only when enabled, with all
			// whitespace removed: "xhdpi, xxhdpi" becomes "xhdpi,xxhdpi". Saved texts join their
			// histories.
			AppSettings.setPrefBoolean(context, prefix + "aapt2_densities_enable", densityCheck.isChecked());
			if (densityCheck.isChecked()) {
				String text = densityInput.getText().toString().replaceAll("\\s", "");
				AppSettings.setPrefString(context, prefix + "aapt2_target_densities", text);
				densityHistory.add(text);
			}
			AppSettings.setPrefBoolean(context, prefix + "aapt2_configurations_enable", configCheck.isChecked());
			if (configCheck.isChecked()) {
				String text = configInput.getText().toString().replaceAll("\\s", "");
				AppSettings.setPrefString(context, prefix + "aapt2_configurations_include", text);
				configHistory.add(text);
			}
			// Spinner positions are stored; each position equals the API level, and 0 means none.
			AppSettings.setPrefInt(context, prefix + "aapt2_minSdk", minSdk.getSelectedItemPosition());
			AppSettings.setPrefInt(context, prefix + "aapt2_targetSdk", targetSdk.getSelectedItemPosition());
			Toaster.show(context, R.string.success);
			p1.cancel();
		}

	}


    static class ApkDirRunnable implements Runnable {

        @Override
        public void run() {
            // Given to ApkExtractTask by the APK picker. When run and deleteSource is set, the
            // source bundle is deleted first.
            if (deleteSource) {
                sourceFile.delete();
            }
        
            // With no APK in the folder, the folder is removed and the browser refreshed.
            File[] files = apkDir.listFiles(new ApkSuffixFilterDir());
            if ((files == null) || (files.length == 0)) {
                Toaster.showText(context, context.getString(R.string.error));
                DirectoryUtils.deleteRecursively(apkDir);
                itemsFragment.clear();
                return;
            }
        
            Runnable apkRunnable = new ApkBuildRunnable(context, itemsFragment, recursive, flags, files);
 
            if (recursive) {
                apkRunnable.run();
            } else {
                DirCleanupRunnable cleanupRunnable = new DirCleanupRunnable(apkDir, itemsFragment);
                FileUtils.showSignatureDialog(context, flags, apkRunnable, cleanupRunnable, true);
            }
        }

        class ApkBuildRunnable implements Runnable {

            @Override
            public void run() {
                DecompileTask task = new DecompileTask(context, itemsFragment, (String) null);
                AbstractTask.setRunning(true);
                // Resources are decoded only in the recursive case.
                task.setDecompileResources(recursive);
                task.setSignatureType(flags[0]);
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apks);
                } catch (RejectedExecutionException unused) {
                    Toaster.show(context, R.string.error_try_again);
                }
            }

            private final Context context;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
            private final boolean recursive;
            private final int[] flags;
            private final File[] apks;

            ApkBuildRunnable(Context context, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment, boolean recursive, int[] flags, File[] apks) {
                this.context = context;
                this.itemsFragment = itemsFragment;
                this.recursive = recursive;
                this.flags = flags;
                this.apks = apks;
            }
        }

        class DirCleanupRunnable implements Runnable {

            @Override
            public void run() {
                if ((tempFile != null) && tempFile.exists()) {
                    DirectoryUtils.deleteRecursively(tempFile);
                }
                if (itemsFragment != null) {
                    itemsFragment.clear();
                }
            }

            private final File tempFile;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;

            DirCleanupRunnable(File tempFile, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment) {
                this.tempFile = tempFile;
                this.itemsFragment = itemsFragment;
            }
        }

        class ApkSuffixFilterDir implements FilenameFilter {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".apk");
            }
        }

        private final boolean deleteSource;
        private final File sourceFile;
        private final File apkDir;
        private final Context context;
        private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
        private final boolean recursive;
        private final int[] flags;

        ApkDirRunnable(boolean deleteSource, File sourceFile, File apkDir, Context context, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment, boolean recursive, int[] flags) {
            this.deleteSource = deleteSource;
            this.sourceFile = sourceFile;
            this.apkDir = apkDir;
            this.context = context;
            this.itemsFragment = itemsFragment;
            this.recursive = recursive;
            this.flags = flags;
        }
    }

    static class ApkScanRunnable implements Runnable {

        @Override
        public void run() {
            File[] apks = apkDir.listFiles(new ApkSuffixFilter());
            if ((apks == null) || (apks.length == 0)) {
                Toaster.showText(context, context.getString(R.string.error));
                DirectoryUtils.deleteRecursively(apkDir);
                itemsFragment.clear();
                return;
            }
        
            // An Android folder found in the extracted bundle, such as obb data, is copied into
            // the Android folder of external storage. A failed copy is ignored.
            File androidDir = new File(apkDir, "/Android");
            if (androidDir.exists() && androidDir.isDirectory()) {
                try {
                    DirectoryUtils.copyDirectory(androidDir, new File(Environment.getExternalStorageDirectory(), "/Android"));
                } catch (FileOperationException ignored) {
                    // пропускаем ошибку
                }
            }
            Runnable signRunnable = new ApkSignStarter(context, flags, itemsFragment, mode, apks);
 
            // The signing dialog is shown only for install-and-sign with a custom signature file.
            // Otherwise the keys load 100 ms later with flags[0] still 1.
            boolean hasSignature = AppSettings.getPrefBoolean(context, "custom_signature_file", false);
            boolean isSignMode = (mode == 2);
            if (hasSignature && isSignMode) {
                CleanupRunnable cleanupRunnable = new CleanupRunnable(apkDir, itemsFragment);
                FileUtils.showSignatureDialog(context, flags, signRunnable, cleanupRunnable);
            } else {
                new Handler().postDelayed(signRunnable, 100L);
            }
        }

        class ApkSignStarter implements Runnable {

            @Override
            public void run() {
                ApkSignHelper.loadSigningKeys(context, flags[0], new SignedListener(context, itemsFragment, mode, apks));
            }

            private final Context context;
            private final int[] flags;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
            private final int mode;
            private final File[] apks;

            ApkSignStarter(Context context, int[] flags, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment, int mode, File[] apks) {
                this.context = context;
                this.flags = flags;
                this.itemsFragment = itemsFragment;
                this.mode = mode;
                this.apks = apks;
            }

            class SignedListener implements ApkSignHelper.SignCallback {

                @Override
                public void onSigned(ApkSignHelper signer, boolean useMemory) {
                    try {
                        // Passes true only in mode 2, the install-and-sign mode.
                        new SplitInstallTask(context, itemsFragment, signer, mode == 2).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apks);
                    } catch (RejectedExecutionException err) {
                        Toaster.show(context, R.string.error_try_again);
                    }
                }

                private final Context context;
                private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
                private final int mode;
                private final File[] apks;

                SignedListener(Context context, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment, int mode, File[] apks) {
                    this.context = context;
                    this.itemsFragment = itemsFragment;
                    this.mode = mode;
                    this.apks = apks;
                }
            }
        }

        class CleanupRunnable implements Runnable {

            @Override
            public void run() {
                if ((tempFile != null) && tempFile.exists()) {
                    DirectoryUtils.deleteRecursively(tempFile);
                }
                if (itemsFragment != null) {
                    itemsFragment.clear();
                }
            }

            private final File tempFile;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;

            CleanupRunnable(File tempFile, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment) {
                this.tempFile = tempFile;
                this.itemsFragment = itemsFragment;
            }
        }

        class ApkSuffixFilter implements FilenameFilter {

            @Override
            public boolean accept(File dir, String name) {
                return name.endsWith(".apk");
            }
        }

        private final File apkDir;
        private final Context context;
        private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
        private final int[] flags;
        private final int mode;

        ApkScanRunnable(File apkDir, Context context, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment, int[] flags, int mode) {
            this.apkDir = apkDir;
            this.context = context;
            this.itemsFragment = itemsFragment;
            this.flags = flags;
            this.mode = mode;
        }
    }

    static class FileActionListener implements PopupMenuHelper.ItemClickCallback {

        @Override
        public void onItemClick(Context context, int itemId) {
            if (itemId == R.id.app_details) {
                AppUtils.showPackageDialog(context, file, (PackageInfo) null, (PackageManager) null);
                return;
            }
        
            if (itemId == R.id.decompile || itemId == R.id.antisplit) {
                FileUtils.processSplitApk(context, file, itemsFragment, 0, itemId == R.id.decompile);
                return;
            }
        
            if (itemId == R.id.sign) {
                // Slot 1 = 2 for a signing list without the no-signing entry, shown only with a
                // custom signature file.
                signFlags[1] = 2;
                SignRunnable signRunnable = new SignRunnable(context, signFlags, itemsFragment, file);
                if (AppSettings.getPrefBoolean(context, "custom_signature_file", false)) {
                    FileUtils.showSignatureDialog(context, signFlags, signRunnable, (Runnable) null);
                } else {
                    new Handler().postDelayed(signRunnable, 100L);
                }
                return;
            }
        
            if (itemId == R.id.zipalign) {
                // Aligns in place with mode 0.
                AlignTask task = new AlignTask(context, itemsFragment, 0);
                task.setInPlace();
                try {
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] {file});
                } catch (RejectedExecutionException unused) {
                    Toaster.show(context, R.string.error_try_again);
                }
                return;
            }
        
            if (itemId == R.id.installSplit || itemId == R.id.installnsignSplit) {
                // installEnabled is true on API 21 and later, as set by populateApksMenu.
                if (installEnabled) {
                    boolean installAndSign = itemId != R.id.installSplit;
                    FileUtils.processSplitApk(context, file, itemsFragment, installAndSign ? 2 : 1, false);
                }
                return;
            }
        
            if (itemId == R.id.exhere) {
                runSplitTask(context, itemsFragment, file, file.getParentFile());
                return;
            }
        
            if (itemId == R.id.extoname) {
                // Extracts into a folder beside the archive, named with the archive's base name.
                File extractDir = new File(file.getParent() + "/" + newName);
                if (!extractDir.exists()) {
                    extractDir.mkdirs();
                }
                runSplitTask(context, itemsFragment, file, extractDir);
                return;
            }
        
            if (itemId == R.id.open_zip) {
                View progressView = LayoutInflater.from(context)
                                              .inflate(R.layout.search_progress, (ViewGroup) null);
                ((TextView) progressView.findViewById(R.id.searchprogressTextView1))
                    .setText(R.string.mplease_wait);
                // The wait dialog comes first and the archive listing 100 ms later.
                AlertDialog progressDialog = new AlertDialog.Builder(context)
                    .setView(progressView).setCancelable(false).create();
                progressDialog.show();
                new Handler().postDelayed(new OpenZipRunnable(context, file, itemsFragment, progressDialog), 100L);
                return;
            }
        
            if (itemId == R.id.jar2dex) {
                try {
                    new DexConvertTask(context, itemsFragment, true)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
                } catch (RejectedExecutionException ignored) {
                    Toaster.show(context, R.string.error_try_again);
                }
            }
        }

        class OpenZipRunnable implements Runnable {
            @Override
            public void run() {
                FileUtils.showArchiveDialog(context, file, itemsFragment);
                progressDialog.cancel();
            }

            private final Context context;
            private final File file;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
            private final AlertDialog progressDialog;

            OpenZipRunnable(Context context, File file,
                            ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                            AlertDialog progressDialog) {
                this.context = context;
                this.file = file;
                this.itemsFragment = itemsFragment;
                this.progressDialog = progressDialog;
            }
        }

        class SignRunnable implements Runnable {
            @Override
            public void run() {
                // Signs the single file with the keys for flags[0].
                ApkSignHelper.loadSigningKeys(
                        context,
                        flags[0],
                        new SignChoiceListener(context, itemsFragment, file)
                );
            }

            class SignChoiceListener implements ApkSignHelper.SignCallback {
                @Override
                public void onSigned(ApkSignHelper signer, boolean useMemory) {
                    try {
                        new SignTask(context, itemsFragment, signer)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
                    } catch (RejectedExecutionException e) {
                        Toaster.show(context, R.string.error_try_again);
                    }
                }

                private final Context context;
                private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
                private final File file;

                SignChoiceListener(Context context,
                                   ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                                   File file) {
                    this.context = context;
                    this.itemsFragment = itemsFragment;
                    this.file = file;
                }
            }

            private final Context context;
            private final int[] flags;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
            private final File file;

            SignRunnable(Context context, int[] flags,
                         ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                         File file) {
                this.context = context;
                this.flags = flags;
                this.itemsFragment = itemsFragment;
                this.file = file;
            }
        }

        private final File file;
        private final boolean installEnabled;
        private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
        private final String newName;
        private final int[] signFlags;

        FileActionListener(File file,
                           boolean installEnabled,
                           ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                           String newName,
                           int[] signFlags) {
            this.file = file;
            this.installEnabled = installEnabled;
            this.itemsFragment = itemsFragment;
            this.newName = newName;
            this.signFlags = signFlags;
        }
    }

    static class ItemSelectionListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Collects the checked APK names. With none checked, the dialog just closes.
            List selectedItems = new ArrayList();
        
            ListView listView = ((AlertDialog) dialog).getListView();
        
            for (int position = 0; position < listView.getCount(); position++) {
                if (listView.isItemChecked(position)) {
                    String name = (String) listView.getItemAtPosition(position);
                    selectedItems.add(name);
                }
            }
        
            if (selectedItems.isEmpty()) return;
        
            // The target folder is created if it is missing.
            if (!target.exists()) {
                target.mkdirs();
            }
        
            if (!items.isEmpty()) {
                // The obb entries from an .xapk are extracted along with the chosen APKs.
                selectedItems.addAll(items);
            }
        
            try {
                // onDone is passed to ApkExtractTask together with the target folder.
                new ApkExtractTask(
                    context,
                    itemsFragment,
                    target,
                    selectedItems,
                    onDone
                ).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { apk });
            } catch (RejectedExecutionException ignored) {
                Toaster.show(context, R.string.error_try_again);
            }
        }

        private final File target;
        private final List items;
        private final Context context;
        private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
        private final Runnable onDone;
        private final File apk;

        ItemSelectionListener(File target,
                              List items,
                              Context context,
                              ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                              Runnable onDone,
                              File apk) {
            this.target = target;
            this.items = items;
            this.context = context;
            this.itemsFragment = itemsFragment;
            this.onDone = onDone;
            this.apk = apk;
        }
    }

    static class ApkFileActionListener implements PopupMenuHelper.ItemClickCallback {

        @Override
        public void onItemClick(Context context, int itemId) {
            if (itemId == R.id.open_in) {
                FileUtils.openFile(context, file);
            } else if (itemId == R.id.sharing_file) {
                FileUtils.shareFiles(context, new File[] { file });
            } else if (itemId == R.id.to_apks) {
                // Converts at once when not-remind was chosen earlier or
                // AppUtils.isOriginalSignature reports true. Otherwise a warning offers to
                // uninstall the helper, or to convert and stop warning.
                if (AppSettings.getPrefBoolean(context, "plugin_mod_nrm", false)
                        || AppUtils.isOriginalSignature(this.context, true)) {
                    try {
                        new ApksConvertTask(context, itemsFragment)
                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { file });
                    } catch (RejectedExecutionException unused) {
                        Toaster.show(this.context, R.string.error_try_again);
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.attention);
                    builder.setMessage(R.string.plugin_modif);
                    builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
                    builder.setPositiveButton(R.string.delete, new UnApkmDeleteListener(context));
                    builder.setNeutralButton(R.string.not_remind,
                              new PluginConfirmListener(context, itemsFragment, file, this.context));
                    builder.create().show();
                }
            }
        }

        class PluginConfirmListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Sets the not-remind flag, then converts.
                AppSettings.setPrefBoolean(context, "plugin_mod_nrm", true);
                try {
                    new ApksConvertTask(context, itemsFragment)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { file });
                } catch (RejectedExecutionException unused) {
                    Toaster.show(errorContext, R.string.error_try_again);
                }
            }

            private final Context context;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
            private final File file;
            private final Context errorContext;

            PluginConfirmListener(Context context,
                                  ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                                  File file,
                                  Context errorContext) {
                this.context = context;
                this.itemsFragment = itemsFragment;
                this.file = file;
                this.errorContext = errorContext;
            }
        }

        class UnApkmDeleteListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String unapkmPackage = context.getPackageName();
                // Uninstalls the helper package named after this app with its suffix.
                AppUtils.uninstallApp(context, unapkmPackage + ".unapkm");
            }

            private final Context context;
            UnApkmDeleteListener(Context context) {
                this.context = context;
            }
        }

        private final Context context;
        private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
        private final File file;

        ApkFileActionListener(Context context,
                              ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                              File file) {
            this.context = context;
            this.itemsFragment = itemsFragment;
            this.file = file;
        }
    }

    static class DexFileActionListener implements PopupMenuHelper.ItemClickCallback {

        @Override
        public void onItemClick(Context context, int itemId) {
            if (itemId == R.id.open_in) {
                FileUtils.openFile(context, file);
            } else if (itemId == R.id.sharing_file) {
                FileUtils.shareFiles(context, new File[] { file });
            } else if (itemId == R.id.decompile_dex) {
                // The spinner starts on the version read from the header, or on the first version
                // when the header is unknown.
                int suggestedIndex = FileUtils.detectFormatIndex(file);
                if (suggestedIndex < 0) {
                    suggestedIndex = 0;
                }
                View spinnerView = LayoutInflater.from(context)
                                                 .inflate(R.layout.spinner_layout, (ViewGroup) null);
                Spinner spinner = (Spinner) spinnerView.findViewById(R.id.spinnerlayoutSpinner1);
                spinner.setAdapter(new ArrayAdapter(context,
                                                    android.R.layout.simple_spinner_dropdown_item,
                                                    AppUtils.DEX_VERSIONS));
                spinner.setSelection(suggestedIndex);

                new AlertDialog.Builder(context)
                    .setTitle(R.string.dex_version)
                    .setView(spinnerView)
                    .setPositiveButton(R.string.ok,
                       new DexVersionDialogListener(context, spinner, itemsFragment, file))
                    .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
                    .create().show();
            } else if (itemId == R.id.dex2jar) {
                try {
                    new DexConvertTask(context, itemsFragment, false)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { file });
                } catch (RejectedExecutionException unused) {
                    Toaster.show(context, R.string.error_try_again);
                }
            }
        }

        class DexVersionDialogListener implements DialogInterface.OnClickListener {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    new SmaliTask(context,
                                  AppUtils.DEX_SDK_LEVELS[spinner.getSelectedItemPosition()],
                                  itemsFragment)
                        .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
                } catch (RejectedExecutionException unused) {
                    Toaster.show(context, R.string.error_try_again);
                }
                dialog.dismiss();
            }

            private final Context context;
            private final Spinner spinner;
            private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;
            private final File file;

            DexVersionDialogListener(Context context, Spinner spinner,
                                     ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment,
                                     File file) {
                this.context = context;
                this.spinner = spinner;
                this.itemsFragment = itemsFragment;
                this.file = file;
            }
        }

        private final File file;
        private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;

        DexFileActionListener(File file, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment) {
            this.file = file;
            this.itemsFragment = itemsFragment;
        }
    }

    static class DictFileActionListener implements PopupMenuHelper.ItemClickCallback {

        @Override
        public void onItemClick(Context context, int itemId) {
            if (itemId == R.id.add_dict) {
                // Needs an output directory. The file is copied into its dictionary subfolder,
                // which is created if missing.
                if (AppSettings.outputDirectory == null) {
                    Toaster.showText(context, context.getString(R.string.output_directory_not_set));
                    return;
                }
        
                File dictDir = new File(AppSettings.outputDirectory, "dictionary");
                if (!dictDir.exists() || !dictDir.isDirectory()) {
                    dictDir.mkdir();
                }
        
                String originalName = file.getName();
                int dotIndex = originalName.lastIndexOf('.');
                // Base name before the last dot. Only .mtd and .amd names reach this code, so a
                // dot always exists.
                String namePrefix = originalName.substring(0, dotIndex);
                String legacyExt = ".amd";
        
                // Always saved as .amd under a free name, ignoring overwrite_apk: words.mtd
                // becomes words.amd, or words (1).amd if that exists.
                String uniqueName = FileUtils.getUniqueName(
                    context,
                    dictDir.getAbsolutePath(),
                    namePrefix,
                    legacyExt,
                    0,
                    true
                );
 
                File targetFile = new File(dictDir, uniqueName);
                FileUtils.copyFile(file, targetFile);
                itemsFragment.clear();
                Toaster.showText(context, context.getString(R.string.success));
            } else if (itemId == R.id.open_in_editor) {
                itemsFragment.getFragment().openFile(file);
            }
        }

        private final File file;
        private final ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment;

        DictFileActionListener(File file, ru.solranor.apktoom.fragment.apps.FileBrowser itemsFragment) {
            this.file = file;
            this.itemsFragment = itemsFragment;
        }
    }

	static class ExtractLongClickListener implements View.OnLongClickListener {

		private final Context context;

		private final String dir;

		private final ApkInfo apk;

		private final String name;

		private final FileBrowser fb;

		ExtractLongClickListener(Context context, String dir, ApkInfo apk, String name, FileBrowser fb) {
			this.context = context;
			this.dir = dir;
			this.apk = apk;
			this.name = name;
			this.fb = fb;
		}

		@Override
		public boolean onLongClick(View v) {
			String ext = ".png";
			// The name is built from the label, the version and the part after the first slash of
			// the icon name, with whitespace turned into underscores. For example, label My App,
			// version 1.0 and drawable/ic give My_App_v1.0_ic.png, if Toaster.safeFileName keeps
			// those characters.
			String name = FileUtils.getUniqueName(context, dir, Toaster.safeFileName(apk.getLabel() + "_v" + apk.getVersionName() + "_" + this.name.split("/")[1]).replaceAll("\\s", "_"), ext, 0);
			File out = BitmapUtils.saveQuantizedPng(BitmapUtils.drawableToBitmap(apk.getIcon()), new File(dir, name));
			Toaster.showLongToast(context, context.getString(R.string.extraction, out.getAbsolutePath()));
			if (fb!=null) {
				fb.clear();
			} else {
				// Without a browser, MainActivity restores its tabs instead.
				MainActivity.getInstance().restoreTabs();
			}
			return true;
		}

	}

	static class ChooseImageClickListener implements View.OnClickListener {

		private final Context context;

		private final Bitmap[] bitmaps;

		private final ImageView iv;

		private final TextView tv;

		private final CheckBox cb1;

		private final CheckBox cb2;

		ChooseImageClickListener(Context context, Bitmap[] bitmaps, ImageView iv, TextView tv, CheckBox cb1, CheckBox cb2) {
			this.context = context;
			this.bitmaps = bitmaps;
			this.iv = iv;
			this.tv = tv;
			this.cb1 = cb1;
			this.cb2 = cb2;
		}

		class LoadPreviewRunnable implements Runnable {

			private final Bitmap[] bitmaps;

			private final FileBrowserList picker;

			private final Context context;

			private final ImageView iv;

			private final TextView tv;

			private final CheckBox cb1;

			private final CheckBox cb2;

			LoadPreviewRunnable(Bitmap[] bitmaps, FileBrowserList picker, Context context, ImageView iv, TextView tv, CheckBox cb1, CheckBox cb2) {
				this.bitmaps = bitmaps;
				this.picker = picker;
				this.context = context;
				this.iv = iv;
				this.tv = tv;
				this.cb1 = cb1;
				this.cb2 = cb2;
			}

			@Override
			public void run() {
				try {
					// Loads the picked image, scaled to 192, into bitmaps[0], which
					// SignatureSaveClickListener2 passes as the new icon. Then it shows the
					// icon-processing boxes.
					bitmaps[0] = BitmapUtils.loadScaledBitmap(picker.getPath(), 192);
					BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmaps[0]);
					iv.setImageDrawable(drawable);
					tv.setText(picker.getPath());
					cb1.setVisibility(View.VISIBLE);
					cb2.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Toaster.showToast(context, R.string.error);
				}
			}

		}

		class BackKeyListener implements DialogInterface.OnKeyListener {

			private final FileBrowserList picker;

			BackKeyListener(FileBrowserList picker) {
				this.picker = picker;
			}

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
					boolean handled = picker.goUp();
					if (!handled) {
						dialog.dismiss();
					}
					return handled;
				}
				return false;
			}

		}

		@Override
		public void onClick(View v) {
			FileBrowserList picker = new FileBrowserList(context);
			picker.setCallback(new LoadPreviewRunnable(bitmaps, picker, context, iv, tv, cb1, cb2));
			// The same list as IMAGE_EXTENSIONS, written out here.
			picker.setFilter(new String[] { "gif", "png", "jpg", "jpeg", "bmp", "webp" });
			picker.reload();
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.setTitle(picker.getFileName());
			adb.setView(picker);
			adb.setPositiveButton(R.string.cancel, null);
			// The neutral button is rewired on show to list storage roots to jump to.
			adb.setNeutralButton("/...", null);
			adb.setCancelable(false);
			adb.setOnKeyListener(new BackKeyListener(picker));
			AlertDialog ad = adb.create();
			ad.setOnShowListener(new PickerShowListener(ad, context, picker));
			picker.setDialog(ad);
			ad.show();
		}

		class PickerShowListener implements DialogInterface.OnShowListener {

			private final AlertDialog dialog;

			private final Context context;

			private final FileBrowserList picker;

			PickerShowListener(AlertDialog dialog, Context context, FileBrowserList picker) {
				this.dialog = dialog;
				this.context = context;
				this.picker = picker;
			}

			class PickerMenuItemListener implements MenuItem.OnMenuItemClickListener {

				private final FileBrowserList picker;

				PickerMenuItemListener(FileBrowserList picker) {
					this.picker = picker;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					File file = new File(item.getTitle().toString());
					picker.open(file);
					return true;
				}

			}

			class PickerPopupClickListener implements View.OnClickListener {

				private final Context context;

				private final FileBrowserList picker;

				PickerPopupClickListener(Context context, FileBrowserList picker) {
					this.context = context;
					this.picker = picker;
				}

				@Override
				public void onClick(View v) {
					// Without volume paths, nothing is shown.
					String[] storage = getStorageVolumePaths(context);
					if (storage==null) {
						return;
					}
					// Offer each storage root as a jump target for the picker
					PopupMenu pop = new PopupMenu(context, v);
					for (int i=0; i<storage.length; i++) {
						pop.getMenu().add(0, i + 1100, 0, storage[i]).setOnMenuItemClickListener(new PickerMenuItemListener(picker));
					}
					pop.show();
				}

			}

			@Override
			public void onShow(DialogInterface di) {
				// -3 is DialogInterface.BUTTON_NEUTRAL.
				dialog.getButton(-3).setOnClickListener(new PickerPopupClickListener(context, picker));
			}

		}

	}

	static class PermissionsShowListener implements DialogInterface.OnShowListener {

		private final EditText field;

		private final Button[] buttons;

		private final AlertDialog dialog;

		private final List<String> permissions;

		private final Context context;

		PermissionsShowListener(EditText field, Button[] buttons, AlertDialog dialog, List<String> permissions, Context context) {
			this.field = field;
			this.buttons = buttons;
			this.dialog = dialog;
			this.permissions = permissions;
			this.context = context;
		}

		class PermissionsDismissListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface d, int which) {

			}

		}

		class PermissionsCancelListener implements DialogInterface.OnCancelListener {

			@Override
			public void onCancel(DialogInterface di) {

			}

		}

		class PermissionsButtonClickListener implements View.OnClickListener {

			private final Context context;

			private final List<String> permissions;

			PermissionsButtonClickListener(Context context, List<String> permissions) {
				this.context = context;
				this.permissions = permissions;
			}

			@Override
			public void onClick(View v) {
				PermissionListAdapter adapter = new PermissionListAdapter(context, permissions, true);
				CustomListView listView = new CustomListView(context);
				listView.setDivider(null);
				listView.setDividerHeight(0);
				listView.setFastScrollEnabled(true);
				listView.setAdapter(adapter);
				// The title shows the count: the permissions label followed by " (12)", for
				// example.
				AlertDialog dialog = (new AlertDialog.Builder(context)).setTitle(context.getString(R.string.permissions) + " (" + permissions.size() + ")").setView(listView).setPositiveButton(R.string.close_cur, new PermissionsDismissListener()).create();
				dialog.setOnCancelListener(new PermissionsCancelListener());
				dialog.show();
			}

		}

		@Override
		public void onShow(DialogInterface di) {
			field.requestFocus();
			field.selectAll();
			// -1, -2 and -3 are the positive, negative and neutral buttons; the text watchers use
			// buttons[0].
			buttons[0] = dialog.getButton(-1);
			buttons[1] = dialog.getButton(-2);
			buttons[2] = dialog.getButton(-3);
			// The permissions button is disabled when the APK declares none.
			buttons[2].setEnabled(!permissions.isEmpty());
			buttons[2].setOnClickListener(new PermissionsButtonClickListener(context, permissions));
		}

	}

	static class SignatureSaveClickListener2 implements DialogInterface.OnClickListener {

		private final String dir;

		private final Context context;

		private final EditText label;

		private final ApkInfo apk;

		private final EditText pkg;

		private final EditText verName;

		private final EditText verCode;

		private final int max;

		private final Spinner minsdk;

		private final Spinner maxsdk;

		private final Spinner signSpinner;

		private final FileBrowser callback;

		private final Spinner installSpinner;

		private final CheckBox removeSplitRequired;

		private final CheckBox removeDebuggable;

		private final CheckBox removeTestOnly;

		private final CheckBox removeSharedUserId;

		private final Bitmap[] bitmaps;

		private final CheckBox iconVectors;

		private final CheckBox pixelPaths;

		private final String spec;

		private final List<String> selectedPerms;

		private final String secIcon;

		private final CheckBox addBanner;

		private final File file;

		SignatureSaveClickListener2(String dir, Context context, EditText label, ApkInfo apk, EditText pkg, EditText verName, EditText verCode, int max, Spinner minsdk, Spinner maxsdk, Spinner signSpinner, FileBrowser callback, Spinner installSpinner, CheckBox removeSplitRequired, CheckBox removeDebuggable, CheckBox removeTestOnly, CheckBox removeSharedUserId, Bitmap[] bitmaps, CheckBox iconVectors, CheckBox pixelPaths, String spec, List<String> selectedPerms, String secIcon, CheckBox addBanner, File file) {
			this.dir = dir;
			this.context = context;
			this.label = label;
			this.apk = apk;
			this.pkg = pkg;
			this.verName = verName;
			this.verCode = verCode;
			this.max = max;
			this.minsdk = minsdk;
			this.maxsdk = maxsdk;
			this.signSpinner = signSpinner;
			this.callback = callback;
			this.installSpinner = installSpinner;
			this.removeSplitRequired = removeSplitRequired;
			this.removeDebuggable = removeDebuggable;
			this.removeTestOnly = removeTestOnly;
			this.removeSharedUserId = removeSharedUserId;
			this.bitmaps = bitmaps;
			this.iconVectors = iconVectors;
			this.pixelPaths = pixelPaths;
			this.spec = spec;
			this.selectedPerms = selectedPerms;
			this.secIcon = secIcon;
			this.addBanner = addBanner;
			this.file = file;
		}

		@Override
		public void onClick(DialogInterface d, int which) {
			// The work folder is .AM_TempQE_ plus the current milliseconds, in the save folder. If
			// mkdir fails, an error is shown and nothing runs.
			File dest = new File(dir + File.separator + ".AM_TempQE_" + System.currentTimeMillis());
			boolean md_ok = dest.mkdir();
			if (!md_ok) {
				Toaster.showLongToast(context, context.getString(R.string.error));
				return;
			}
			// Values left unchanged from the original APK are passed as null / 0
			String appName = label.getText().toString();
			// Values that are blank or equal to the original become null or 0, and ApkRebuildTask
			// receives those in place of the entered text.
			if (Toaster.isBlank(appName) || appName.equals(apk.getLabel())) {
				appName = null;
			}
			String pkgName = pkg.getText().toString();
			// The package name must be 1 to 127 characters long and use only letters, digits, dots
			// and underscores, the same rule ForegroundColorWatcher applies while typing.
			if (Toaster.isBlank(pkgName) || pkgName.length()>127 || !pkgName.matches("[a-zA-Z0-9\\._]+") || pkgName.equals(apk.getPackageName())) {
				pkgName = null;
			}
			String versionName = verName.getText().toString();
			if (Toaster.isBlank(versionName) || versionName.equals(apk.getVersionName())) {
				versionName = null;
			}
			int verCode_tmp, versionCode;
			if (Toaster.isEmpty(verCode.getText())) {
				verCode_tmp = 0;
			} else {
				try {
					// Math.abs turns -5 into 5. Unparsable text becomes 0, which is treated as
					// unchanged.
					verCode_tmp = Math.abs(Integer.parseInt(verCode.getText().toString()));
				} catch (Exception e) {
					verCode_tmp = 0;
				}
			}
			if (verCode_tmp==apk.getVersionCode()) {
				versionCode = 0;
			} else {
				versionCode = verCode_tmp;
			}
			// Converts spinner position back to level: with max 34, position 13 gives 21, and if
			// 21 equals the original the value becomes 0.
			int sdk = max - minsdk.getSelectedItemPosition();
			int sdk_min = sdk==apk.getMinSdkVersion() ? 0 : sdk;
			sdk = max - maxsdk.getSelectedItemPosition();
			int sdk_max = sdk==apk.getTargetSdkVersion() ? 0 : sdk;
			int sigPos = signSpinner.getSelectedItemPosition();
			// The signing position is saved as the next default and passed as the mode.
			AppSettings.setPrefInt(context, "selected_signature", sigPos);
			ApkRebuildTask qe = new ApkRebuildTask(context, callback);
			qe.setAppLabel(appName);
			qe.setLabelRef(Toaster.isBlank(apk.getLabelRef()) ? null : apk.getLabelRef());
			qe.setLabelRefAlt(Toaster.isBlank(apk.getLauncherLabel()) ? null : apk.getLauncherLabel());
			qe.setNewPackage(pkgName);
			qe.setOldPackage(apk.getPackageName());
			qe.setVersionName(versionName);
			qe.setVersionCode(versionCode);
			qe.setMinSdk(sdk_min);
			qe.setTargetSdk(sdk_max);
			qe.setInstallLocation(installSpinner.getSelectedItemPosition());
			qe.setRemoveSplitRequired(removeSplitRequired.isChecked());
			qe.setRemoveDebuggable(removeDebuggable.isChecked());
			qe.setRemoveTestOnly(removeTestOnly.isChecked());
			qe.setRemoveSharedUserId(removeSharedUserId.isChecked());
			qe.setIcon(bitmaps[0]);
			qe.setProcessXml(iconVectors.isChecked());
			// The default quantizer only applies when iconVectors is checked as well.
			qe.setUseDefaultQuantizer(pixelPaths.isChecked() && iconVectors.isChecked());
			qe.setIconSpec(spec);
			qe.setIconRes(apk.getIconRes());
			qe.setSignMode(sigPos);
			qe.setPermissionNames(selectedPerms);
			qe.setPngPaths(apk.getIconVariants());
			qe.setXmlPaths(apk.getRoundIconVariants());
			// The round icon is handled separately only when its name differs from the main
			// icon's.
			if (!spec.equals(secIcon)) {
				qe.setSecondIconSpec(secIcon);
				qe.setRoundIconRes(apk.getRoundIconRes());
			}
			qe.setAddBanner(addBanner.isChecked());
			try {
				// The input is the original APK; the output keeps its file name inside the work
				// folder.
				qe.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file.getAbsolutePath(), dest.getAbsolutePath() + File.separator + file.getName());
			} catch (RejectedExecutionException reex) {
				Toaster.showToast(context, R.string.error_try_again);
			}
			d.dismiss();
		}

	}

	static class DefaultKeyLongClickListener2 implements View.OnLongClickListener {

		private final String[] keys;

		private final Context context;

		private final Spinner spinner;

		private final String[] values;

		DefaultKeyLongClickListener2(String[] keys, Context context, Spinner spinner, String[] values) {
			this.keys = keys;
			this.context = context;
			this.spinner = spinner;
			this.values = values;
		}

		class DefaultKeyClickListener implements DialogInterface.OnClickListener {

			private final Context context;

			private final String[] keys;

			private final Spinner spinner;

			private final String[] values;

			DefaultKeyClickListener(Context context, String[] keys, Spinner spinner, String[] values) {
				this.context = context;
				this.keys = keys;
				this.spinner = spinner;
				this.values = values;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AppSettings.setPrefString(context, "default_key", keys[which]);
				AppSettings.defaultKey = keys[which];
				try {
					AppSettings.copyKeys(context.getAssets(), context.getFilesDir());
					String base = context.getString(R.string.default_signature_file);
					int pos = spinner.getSelectedItemPosition();
					// The default-key entry is relabelled and selected; other entries stay as they
					// are.
					for (int i=0; i<values.length; i++) {
						if (values[i].startsWith(base)) {
							values[i] = base + " (" + AppSettings.defaultKey + ")";
							pos = i;
							break;
						}
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>( context, android.R.layout.simple_spinner_dropdown_item, values);
					spinner.setAdapter(adapter);
					spinner.setSelection(pos);
				} catch (Exception e) {
					Toaster.showToast(context, R.string.error);
				}
				dialog.dismiss();
			}

		}

		@Override
		public boolean onLongClick(View v) {
			// -1 when the current key is not in the list, which leaves no item checked.
			int checkedItem = -1;
			for (int i=0;i<keys.length;i++) {
				if (keys[i].equals(AppSettings.defaultKey)) {
					checkedItem = i;
					break;
				}
			}
			AlertDialog dialog = (new AlertDialog.Builder(context)).setTitle(R.string.default_key).setSingleChoiceItems(keys, checkedItem, new DefaultKeyClickListener(context, keys, spinner, values)).setPositiveButton(R.string.cancel, null).create();
			dialog.show();
			return true;
		}

	}

	static class SignatureDialogShowListener implements DialogInterface.OnShowListener {

		private final AlertDialog dialog;

		private final Context context;

		SignatureDialogShowListener(AlertDialog dialog, Context context) {
			this.dialog = dialog;
			this.context = context;
		}

		class ItemCheckListener implements AdapterView.OnItemClickListener {

			private final ListView list;

			private final Button button;

			ItemCheckListener(ListView list, Button button) {
				this.list = list;
				this.button = button;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				boolean enable = false;
				// OK stays enabled while any item is checked.
				for (int i=0; i<list.getCount(); i++) {
					if (list.isItemChecked(i)) {
						enable = true;
						break;
					}
				}
				button.setEnabled(enable);
			}

		}

		class ToggleAllClickListener implements View.OnClickListener {

			private final ListView list;

			private final Button button;

			ToggleAllClickListener(ListView list, Button button) {
				this.list = list;
				this.button = button;
			}

			@Override
			public void onClick(View v) {
				boolean enable = false;
				for (int i=0; i<list.getCount(); i++) {
					// Inverts every item; OK follows whether any item ends up checked.
					boolean val = !list.isItemChecked(i);
					list.setItemChecked(i, val);
					if (val) enable = true;
				}
				button.setEnabled(enable);
			}

		}

		class SelectAllLongClickListener implements View.OnLongClickListener {

			private final ListView list;

			private final Button button;

			SelectAllLongClickListener(ListView list, Button button) {
				this.list = list;
				this.button = button;
			}

			@Override
			public boolean onLongClick(View v) {
				// A long press checks all items.
				for (int i=0; i<list.getCount(); i++) {
					list.setItemChecked(i, true);
				}
				button.setEnabled(true);
				return true;
			}

		}

		@Override
		public void onShow(DialogInterface d) {
			Button button = dialog.getButton(-1);
			ListView list = dialog.getListView();
			// The upper-cased language, the ABI with dashes as underscores, and the density bucket
			// are compared with each upper-cased entry name. So split_config.arm64_v8a.apk matches
			// the ABI arm64-v8a.
			String lang = AppUtils.getLanguage(context).toUpperCase();
			String cpu = AppSettings.cpuAbi.replace("-", "_").toUpperCase();
			String dpi = AppUtils.getDensityBucket(context);
			boolean enable = false;
			// Pre-select the base APK and the splits matching this device's language, ABI and density
			for (int i=0; i<list.getCount(); i++) {
				String value = list.getItemAtPosition(i).toString().toUpperCase();
				// base.apk is always checked. OK is enabled when anything is checked.
				if (value.equals("BASE.APK") || value.endsWith("." + lang + ".APK") || value.endsWith("." + cpu + ".APK") || value.endsWith("." + dpi + ".APK")) {
					list.setItemChecked(i, true);
					enable = true;
				}
			}
			button.setEnabled(enable);
			list.setOnItemClickListener(new ItemCheckListener(list, button));
			Button toggle = dialog.getButton(-3);
			toggle.setOnClickListener(new ToggleAllClickListener(list, button));
			toggle.setOnLongClickListener(new SelectAllLongClickListener(list, button));
		}

	}

	static class IntegerTextWatcher implements TextWatcher {

		private final Button[] buttons;

		IntegerTextWatcher(Button[] buttons) {
			this.buttons = buttons;
		}

		@Override
		public void afterTextChanged (Editable s) {
			// Each edit clears earlier red marks and re-enables OK, then marks the text again if
			// it is still bad.
			Class fcsClass = null;
			try {
				fcsClass = Class.forName("android.text.style.ForegroundColorSpan");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			Toaster.removeSpans(s, fcsClass);
			// buttons[0] is null until the dialog has been shown.
			if (buttons[0]!=null) buttons[0].setEnabled(true);
			if (s.length() == 0) {
				return;
			}
			boolean faulty = false;
			try {
				// Integer.parseInt rejects anything above 2147483647, so 2147483648 is marked red.
				Integer.parseInt(s.toString());
			} catch (Exception e) {
				faulty = true;
			}
			if (faulty) {
				s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (buttons[0]!=null) buttons[0].setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count) {

		}

	}

	static class ForegroundColorWatcher implements TextWatcher {

		private final Button[] buttons;

		ForegroundColorWatcher(Button[] buttons) {
			this.buttons = buttons;
		}

		@Override
		public void afterTextChanged (android.text.Editable s) {
			Class fcsClass = null;
			try {
				fcsClass = Class.forName("android.text.style.ForegroundColorSpan");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			Toaster.removeSpans(s, fcsClass);
			if (buttons[0]!=null) buttons[0].setEnabled(true);
			if (s.length() == 0) {
				return;
			}
			// Marked red when longer than 127 characters or when any character is not a letter,
			// digit, dot or underscore, so com.app-x is rejected for the dash. Empty text is
			// allowed and means unchanged.
			if (s.length() > 127 || !s.toString().matches("[a-zA-Z0-9\\._]+")) {
				s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (buttons[0]!=null) buttons[0].setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count) {

		}

	}

}
