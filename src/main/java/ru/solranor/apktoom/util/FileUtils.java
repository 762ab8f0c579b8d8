package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.KeyEvent;
import android.webkit.MimeTypeMap;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.task.AlignTask;
import ru.solranor.apktoom.task.ApkCheckTask;
import ru.solranor.apktoom.task.ApkExtractTask;
import ru.solranor.apktoom.task.FrameworkImportTask;
import ru.solranor.apktoom.task.HashVerifyTask;
import ru.solranor.apktoom.task.OptimizeTask;
import ru.solranor.apktoom.task.OptimizeTask2;
import ru.solranor.apktoom.task.SplitTask;

public class FileUtils {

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
		FileInputStream fs = null;
		try {
			byte[] buffer = new byte[4];
			fs = new FileInputStream(fl);
			// A file shorter than 4 bytes, a wrong magic or any exception all return 0, so callers
			// cannot tell a stored 0 from a failure.
			if (fs.read(buffer) != buffer.length) return 0;
			if (!Arrays.equals(buffer, Constants.HEADER_MAGIC)) return 0;
			// Skipping 84 bytes after the 4-byte magic puts the read at offset 4 + 84 = 88.
			fs.skip(84);
			if (fs.read(buffer) != buffer.length) return 0;
			// Each byte is masked with 0xff so a negative byte does not sign-extend over the
			// higher bits. For example, bytes 0x10 0x01 0x00 0x00 give 0x0110 = 272.
			return (buffer[0] & 0xff) | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
		} catch (Exception e) {
			return 0;
		} finally {
			try {
				if (fs != null) fs.close();
			} catch (IOException ignored) {}
		}
	}
	
	public static void installApk(Context context, File file, boolean clone) {
		installApk(context, file, false, clone);
	}
	
	public static void installApk(Context context, File file, boolean xposed, boolean clone) {
		// On API 26+ without install permission, the settings screen for this package opens and
		// nothing is installed. If opening it throws, installation goes ahead anyway.
		if (Build.VERSION.SDK_INT >= 26) {
			if (!context.getPackageManager().canRequestPackageInstalls()) {
				try {
					Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
					intent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
					// FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(intent);
					return;
				} catch (Exception ignored) {}
			}
		}
		// The "check_install" preference, default true, runs ApkCheckTask before installing.
		// Otherwise the file goes straight to startInstall.
		if (AppSettings.getPrefBoolean(context, "check_install", true)) {
			try {
				new ApkCheckTask(context, xposed, clone).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		} else startInstall(context, file);
	}
	
	public static void runSplitTask(final Context context,
	final FileBrowser fb, File file, File tempDir) {
		try {
			new ApkExtractTask(context, fb, tempDir).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
		} catch (RejectedExecutionException e) {
			Toaster.showToast(context, R.string.error_try_again);
		}
	}
	
	static class NonHiddenFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			// Names starting with "." pass only when AppSettings.hideFiles is true.
			return !name.startsWith(".") || AppSettings.hideFiles;
		}
	}
	
	public static String formatFileSize(long size, boolean si) {
		int unit = si ? 1000 : 1024;
		// Values below one unit, including zero and negatives, are printed as plain bytes, which
		// also keeps Math.log away from zero.
		if (size < unit) return size + " B";
		// The exponent is floor(log base unit of size). For example, 1536 with si false gives exp
		// 1, prefix "Ki" and "1.50 KiB"; with si true it gives "1.54 kB".
		int exp = (int) (Math.log(size) / Math.log(unit));
		// Index exp - 1 stays within the six prefixes because Long.MAX_VALUE is below 1000^7 and
		// 1024^7.
		String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp - 1)) + (si ? "" : "i");
		// String.format uses the default locale, so the decimal separator can be a comma.
		return String.format("%.2f %sB", size / Math.pow(unit, exp), pre);
	}
	
	public static String getFileName(Context context, Uri uri) {
		String name = null;
		// Only content URIs are queried for a display name.
		if (uri.getScheme().equals("content")) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						name = cursor.getString(cursor.getColumnIndex("_display_name"));
					}
				} finally {
					cursor.close();
				}
			}
		}
		// Falls back to the last path segment when there is no content name. A path without '/' is
		// returned whole.
		if (name == null) {
			name = uri.getPath();
			int cut = name.lastIndexOf('/');
			if (cut != -1) name = name.substring(cut + 1);
		}
		return name;
	}
	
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
		// With the overwrite preference on, the plain name is returned without any existence
		// check, unless ignoreOverwrite is set.
		if (AppSettings.getPrefBoolean(context, "overwrite_apk", false) && !ignoreOverwrite) return name + ext;
		try {
			// Index 0 gives the bare name. For example, "app" + ".apk" tries "app.apk", then "app
			// (1).apk", then "app (2).apk".
			String candidate = index > 0 ? name + " (" + index + ")" : name;
			File file = new File(dir + File.separator + candidate + ext);
			// Each taken name adds one level of recursion.
			if (file.exists()) return getUniqueName(context, dir, name, ext, index + 1, ignoreOverwrite, reserved);
			// Reserved paths are matched against both keys and values as absolute paths. This
			// skips names already handed out in the same batch that do not exist on disk yet.
			if (reserved != null && (reserved.containsKey(file.getAbsolutePath()) || reserved.containsValue(file.getAbsolutePath())))
				return getUniqueName(context, dir, name, ext, index + 1, ignoreOverwrite, reserved);
			return candidate + ext;
		} catch (Exception e) {
			e.printStackTrace();
			// On any error the unnumbered name is returned, which may already exist.
			return name + ext;
		}
	}
	
	public static String getMimeType(String url) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(url);
		return ext != null ? MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) : null;
	}
	
	public static String calculateHash(String path, String algorithm) {
		try {
			InputStream is = new FileInputStream(path);
			byte[] buffer = new byte[Constants.getBufferSize()];
			MessageDigest digest = MessageDigest.getInstance(algorithm);
			int read;
			while ((read = is.read(buffer)) != -1) {
				digest.update(buffer, 0, read);
			}
			is.close();
			// The digest is hex in lower case. Any failure, including an unknown algorithm name,
			// returns null.
			return Toaster.bytesToHex(digest.digest()).toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	public static List<File> listAllFiles(File[] files) {
		List<File> out = new ArrayList<>();
		// Covers listFiles returning null for unreadable directories.
		if (files == null || files.length == 0) return out;
		for (int i=0; i<files.length; i++) {
			File file = files[i];
			// Each directory is added before its contents. Hidden entries are included here,
			// unlike in listFilePaths.
			out.add(file);
			if (file.isDirectory()) out.addAll(listAllFiles(file.listFiles()));
		}
		return out;
	}
	
	public static String listFilePaths(File[] files, int offset, boolean recursive) {
		if (files == null || files.length == 0) return null;
		StringBuilder sb = new StringBuilder();
		for (int i=0; i<files.length; i++) {
			File file = files[i];
			if (i > 0) sb.append("\n");
			// offset removes a leading part of the absolute path. For example, offset 8 turns
			// "/sdcard/dir/a.txt" into "dir/a.txt".
			sb.append(file.getAbsolutePath().substring(offset));
			if (recursive && file.isDirectory()) {
				// Only nested levels go through NonHiddenFilter. The top-level array is used as
				// passed.
				String list = listFilePaths(file.listFiles(new NonHiddenFilter()), offset, recursive);
				// An empty or unreadable subdirectory yields null and adds no line.
				if (list != null) sb.append("\n").append(list);
			}
		}
		return sb.toString();
	}
	
	public static void startFontViewer(Context context, File ttf) {
		Intent intent;
		try {
			intent = new Intent(context, Class.forName("ru.solranor.apktoom.FontViewer"));
		} catch (ClassNotFoundException e) {
			// A missing viewer class is rethrown as an unchecked error, so callers need no checked
			// handling.
			throw new NoClassDefFoundError(e.getMessage());
		}
		intent.putExtra("data", ttf.getAbsolutePath());
		context.startActivity(intent);
	}
	
	// Runs the file action chosen by its index in the action list
	public static void runFileAction(Context context, File sel, int item, FileBrowser fileBrowser) {
		// The same array goes to the runnable and to the dialog. Runnables read indexes[0] only
		// when they run, so a value changed before then is the one used.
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
			case 1: {
				indexes[1] = 2;
				Runnable runnable = new ToolRunnable(context, indexes, fileBrowser, sel);
				if (AppSettings.getPrefBoolean(context, "custom_signature_file", false)) {
					showSignatureDialog(context, indexes, runnable, null);
				} else {
					// new Handler() binds to the calling thread's looper, so this path must run on
					// a looper thread such as the UI thread.
					final Handler handler = new Handler();
					handler.postDelayed(runnable, 100);
				}
				break; }
			case 2: {
				HashVerifyTask hashVerifyTask = new HashVerifyTask(context);
				hashVerifyTask.setFile(sel);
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
				indexes[1] = 3;
				Runnable runnable = new ExtractTaskRunnable(context, fileBrowser, indexes, sel);
				showSignatureDialog(context, indexes, runnable, null, false, 1, false);
				break;
			case 9:
				indexes[1] = 3;
				Runnable runnable2 = new DecompileTaskRunnable(context, fileBrowser, indexes, sel);
				showSignatureDialog(context, indexes, runnable2, null, false);
				break;
			case 10:
				indexes[1] = 3;
				Runnable runnable3 = new SplitTaskRunnable(context, fileBrowser, indexes, sel);
				// SplitTaskRunnable passes indexes[2] == 0, which is true unless something changes
				// the initial 0 before it runs.
				showSignatureDialog(context, indexes, runnable3, null, false, 0, true);
				break;
			case 11:
				ManifestParser mfp = new ManifestParser(sel);
				List<String> abis = mfp.getNativeLibAbis();
				// With no native ABIs in the file, only a toast is shown.
				if (abis.isEmpty()) {
					Toaster.showToast(context, R.string.sets_nf);
					break;
				}
				final List<String> ex = new ArrayList<>();
				try {
					org.d.a_2 ja = new org.d.a_2(AppSettings.getPrefString(context, "exclude_arch", "[]"));
					for (int i=0; i<ja.a(); i++) {
						ex.add(ja.f(i));
					}
				} catch (Exception ignored) {
					// Any parse failure of the stored "exclude_arch" value leaves the exclusion
					// list empty.
					ex.clear();
				}
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setMultiChoiceItems(abis.toArray(new String[abis.size()]), null, null);
				b.setTitle(R.string.split_arch);
				b.setNegativeButton(R.string.cancel, null);
				b.setPositiveButton(R.string.ok, new ArchSelectionListener(indexes, context, fileBrowser, sel));
				b.setNeutralButton(R.string.mselect_inv, null);
				AlertDialog dialog = b.create();
				dialog.setOnShowListener(new ArchListShowListener(dialog, ex, context));
				dialog.show();
				break;
			case 12:
				indexes[1] = 3;
				Runnable runnable5 = new LaunchTaskRunnable(context, indexes, sel);
				showSignatureDialog(context, indexes, runnable5, null, false, 3, false);
				break;
			case 13:
				indexes[1] = 3;
				Runnable runnable6 = new ArchiveSignTaskRunnable(context, indexes, sel);
				showSignatureDialog(context, indexes, runnable6, null, false, 2, false);
				break;
		}
	}
	
	public static void processSplitApk(Context context, File file, String name, FileBrowser fb, int mode, boolean decompile,
	boolean useOutputDir) {
		boolean canWrite = canWriteTo(context, file);
		int[] indexes = {1, 3};
		switch (mode) {
			case 0: {
				boolean allToOutDir = AppSettings.getPrefBoolean(context, "all_to_out_dir", false);
				File tempDir;
				if (canWrite && !allToOutDir && !useOutputDir) {
					// The temporary folder sits next to the source only when it is writable and
					// neither the setting nor useOutputDir asks for the output directory. The
					// leading dot and timestamp keep each run's folder separate and hidden from
					// NonHiddenFilter listings.
					tempDir = new File(file.getParent() + "/.AM_AntiSplit_" + System.currentTimeMillis());
				} else {
					String outDir = AppSettings.outputDir;
					if (outDir == null) {
						Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
						// Without an output directory nothing is unpacked.
						break;
					}
					tempDir = new File(outDir + "/.AM_AntiSplit_" + System.currentTimeMillis());
				}
				if (!tempDir.exists()) tempDir.mkdirs();
				ApkDirRunnable callback = new ApkDirRunnable(useOutputDir, file, tempDir, context, fb, decompile, indexes);
				int title = decompile ? R.string.decompile : R.string.mantisplit;
				try {
					unpackSplits(context, fb, file, tempDir, name, title, callback);
				} catch (Exception e) {
					Toaster.showMessage(context, context.getString(R.string.failed_open, file.getName()));
					e.printStackTrace();
				}
				break; }
			case 1:
			case 2: {
				// This is the same unknown-sources gate as installApk. When the settings screen
				// opens, the split is not processed this time.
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
				if (!canWrite) {
					String outDir = AppSettings.outputDir;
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
				// Only modes 0, 1 and 2 do anything. Mode 1 and mode 2 differ only in the title
				// and the mode passed to the callback.
				int title = mode == 1 ? R.string.install : R.string.install_sign;
				try {
					unpackSplits(context, fb, file, tempDir, name, title, callback);
				} catch (Exception e) {
					Toaster.showMessage(context, context.getString(R.string.failed_open, file.getName()));
					e.printStackTrace();
				}
				break; }
		}
	}
	
	public static void showArchiveDialog(Context context, File file, FileBrowser fb) {
		try {
			boolean canWrite = canWriteTo(context, file);
			String name = splitExtension(file.getName())[0];
			ZipBrowserView browserView = new ZipBrowserView(context, file);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(file.getName());
			builder.setView(browserView);
			// The dialog is not cancelable, so the back key reaches only the key listener below.
			builder.setCancelable(false);
			builder.setNegativeButton(R.string.close_cur, null);
			builder.setPositiveButton(R.string.extract, null);
			builder.setNeutralButton(R.string.delete, null);
			builder.setOnKeyListener(new ArchiveDismissListener(browserView));
			AlertDialog dialog = builder.create();
			dialog.setOnShowListener(new ActionDialogShowListener(dialog, browserView, context, fb, file, name));
			browserView.setDialog(dialog);
			browserView.setAccess(canWrite);
			dialog.show();
		} catch (Exception e) {
			Toaster.showMessage(context, context.getString(R.string.failed_open, file.getAbsolutePath()));
		}
	}
	
	public static void processSplitApk(Context context, File file, FileBrowser fb, int mode, boolean decompile) {
		processSplitApk(context, file, file.getName(), fb, mode, decompile, false);
	}
	
	static class ExtractTaskRunnable implements Runnable {
		
		Context context;
		FileBrowser fileBrowser;
		int[] indexes;
		File sel;
		
		ExtractTaskRunnable(Context context, FileBrowser fileBrowser, int[] indexes, File sel) {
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
	
	static class DecompileTaskRunnable implements Runnable {
		
		Context context;
		FileBrowser fileBrowser;
		int[] indexes;
		File sel;
		
		DecompileTaskRunnable(Context context, FileBrowser fileBrowser, int[] indexes, File sel) {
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
				new SplitTask(context, fileBrowser, indexes[0], indexes[2] == 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sel);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		}
		
	}
	
	static class LaunchTaskRunnable implements Runnable {
		
		Context context;
		int[] indexes;
		File sel;
		
		LaunchTaskRunnable(Context context, int[] indexes, File sel) {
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
	
	static class ArchiveSignTaskRunnable implements Runnable {
		
		Context context;
		int[] indexes;
		File sel;
		
		ArchiveSignTaskRunnable(Context context, int[] indexes, File sel) {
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
	
	static class ArchiveDismissListener implements DialogInterface.OnKeyListener {
		
		private final ZipBrowserView archiveView;
		
		ArchiveDismissListener(ZipBrowserView archiveView) {
			this.archiveView = archiveView;
		}
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				// Acting only on an uncanceled key-up handles one press once. When the view has
				// nothing to go back to, the dialog is dismissed.
				if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
					boolean retval = this.archiveView.onBackPressed();
					if (!retval) dialog.dismiss();
					return retval;
				}
			}
			// Key-down events and other keys are left unconsumed.
			return false;
		}

	}
	
}
