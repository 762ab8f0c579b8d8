/*
 * Static helpers behind a file browser: reading a little-endian int from a file header, formatting
 * sizes, resolving display names and collision-free output names, hashing files, listing directory
 * trees, and dispatching menu choices to dialogs or background tasks. performAction maps a menu id
 * to a dialog, an install, or an AsyncTask started on AsyncTask.THREAD_POOL_EXECUTOR. Many actions
 * pass one int[] ids array to both showSignDialog and a Runnable, so the Runnable sees the array's
 * values as they are when it runs. processSplitFile makes a timestamped hidden temp directory and
 * hands it to showZipApkChooser. On API 26+, install paths first send the user to settings if the
 * app may not request package installs.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.OpenableColumns;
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

import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.task.ApkOptimizer;
import ru.solranor.apktool.task.CheckTask;
import ru.solranor.apktool.task.ExtractTask;
import ru.solranor.apktool.task.ImportFrameworkTask;
import ru.solranor.apktool.task.InstallTask;
import ru.solranor.apktool.task.ListTask;
import ru.solranor.apktool.task.ManifestTask;
import ru.solranor.apktool.task.VectorHelper;
import ru.solranor.apktoom.R;

public class FileActions {

	private static final String[] IMAGE_EXTENSIONS = new String[] { "gif", "png", "jpg", "jpeg", "bmp", "webp" };

	// Checks the 4-byte magic, then reads the little-endian int stored 84 bytes after it.
	public static int readVersionCode(File apk) {
		// A null file, a short read, a wrong magic or any exception all give 0, so callers cannot
		// tell a failure from a stored zero.
		if (apk == null) return 0;
		InputStream fis = null;
		int versionCode = 0;
		try {
			fis = new FileInputStream(apk);
			byte[] b = new byte[4];
			int r = fis.read(b);
			// If fewer than 4 bytes arrive, nothing is parsed and versionCode stays 0.
			if (r == b.length) {
				if (!Arrays.equals(b, Buffers.HEADER)) {
					return 0;
				}
				// After the 4 magic bytes and this skip, the next read starts 88 bytes into the
				// file.
				fis.skip(84);
				r = fis.read(b);
				if (r != b.length) {
					return 0;
				}
				// Masking with 0xff stops negative bytes from sign-extending; e.g. bytes 0x10 0x27
				// 0x00 0x00 assemble to 0x2710 = 10000.
				versionCode = b[0]&0xff;
				versionCode |= (b[1]&0xff)<<8;
				versionCode |= (b[2]&0xff)<<16;
				versionCode |= (b[3]&0xff)<<24;
			}
		} catch (Exception ie) {} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {}
			}
		}
		return versionCode;
	}


	/**
	 * Picks the largest power of the unit that fits and prints two decimals in the default locale,
	 * e.g. 1536 bytes gives "1.50 KiB" in binary mode and "1.54 kB" in SI mode.
	 */
	public static String formatFileSize(long size, boolean useSI) {
		int unit = useSI ? 1000: 1024;
		// Values below one unit, including zero and negatives, are printed as plain bytes with no
		// decimals.
		if (size < unit) return size + " B";
		int exp = (int) (Math.log(size) / Math.log(unit));
		// exp is at least 1 here because size >= unit, so exp-1 indexes the prefix string from 0;
		// Long.MAX_VALUE gives exp 6, the last prefix 'E'.
		String pre = (useSI ? "kMGTPE": "KMGTPE").charAt(exp-1) + (useSI ? "": "i");
		return String.format("%.2f %sB", size / Math.pow(unit, exp), pre);
	}


	/**
	 * For content URIs, asks the content resolver for the display name; otherwise, or when none is
	 * found, uses the last path segment.
	 */
	public static String getFileName(Context context, Uri uri) {
		String result = null;
		if (uri.getScheme().equals("content")) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
					}
				} finally {
					cursor.close();
				}
			}
		}
		// Reached for non-content schemes, a null cursor, an empty cursor or a null display name.
		if (result == null) {
			result = uri.getPath();
			int cut = result.lastIndexOf("/");
			if (cut != -1) result = result.substring(cut + 1);
		}
		return result;
	}


	/**
	 * Delegates with extract mode off and no cache, so only files on disk count as taken.
	 */
	public static String getUniqueFileName(Context context, String path, String name, String ext, int num) {
		return getUniqueFileName(context, path, name, ext, num, false, null);
	}


	public static String getUniqueFileName(Context context, String path, String name, String ext, int num, HashMap<String, String> cache) {
		return getUniqueFileName(context, path, name, ext, num, false, cache);
	}


	public static String getUniqueFileName(Context context, String path, String name, String ext, int num, boolean extractMode) {
		return getUniqueFileName(context, path, name, ext, num, extractMode, null);
	}


	// Appends " (n)" to the name until it is free on disk and not taken in the cache.
	public static String getUniqueFileName(Context context, String path, String name, String ext, int num, boolean extractMode, HashMap<String, String> cache) {
		// With the "overwrite_apk" preference on, outside extract mode, the base name is returned
		// even if that file already exists.
		if (Prefs.getBoolean(context, "overwrite_apk", false) && !extractMode) return name + ext;
		try {
			String file = name;
			// num 0 means the bare name; e.g. "app"/".apk" tries "app.apk", then "app (1).apk",
			// "app (2).apk" and so on.
			if (num > 0) file = name + " (" + num + ")";
			File testFile = new File(path + File.separator + file + ext);
			// A name is taken if the file exists or its absolute path appears as either a key or a
			// value in the cache; each taken name costs one recursion with num+1.
			return (testFile.exists()) ? getUniqueFileName(context, path, name, ext, ++num, extractMode, cache): ((cache != null) && (cache.containsKey(testFile.getAbsolutePath()) || cache.containsValue(testFile.getAbsolutePath()))) ? getUniqueFileName(context, path, name, ext, ++num, extractMode, cache): file + ext;
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Any exception while testing falls back to the name with no numeric suffix.
		return name + ext;
	}


	/**
	 * Returns null when MimeTypeMap has no type for the extension taken from the URL.
	 */
	public static String getMimeType(String url) {
		String type = null;
		String ext = MimeTypeMap.getFileExtensionFromUrl(url);
		if (ext != null) type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		return type;
	}


	/**
	 * id is a MessageDigest algorithm name; the file is read in Buffers.bufferSize() chunks and
	 * the digest is returned as lowercase hex.
	 */
	public static String computeChecksum(String path, String id) {
		try (InputStream fis =  new FileInputStream(path)) {
			byte fileArray[] = new byte[ Buffers.bufferSize() ];
			int r;
			MessageDigest md = MessageDigest.getInstance(id);
			while((r = fis.read(fileArray)) != -1) {
				md.update(fileArray, 0, r);
			};
			fis.close();
			return Toaster.bytesToHex(md.digest()).toLowerCase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any failure, including a missing file or an unknown algorithm name, yields null.
		return null;
	}


	/**
	 * Rejects dot-prefixed names unless Prefs.showHiddenFiles is set; the flag is read on every
	 * accept call, so it tracks the current setting.
	 */
	static class HiddenFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File dir, String name) {
			return !name.startsWith(".") || Prefs.showHiddenFiles;
		}
	}


	/**
	 * Builds a newline-separated list, depth first, each directory before its contents, with the
	 * first commonRootLength characters cut from every absolute path; e.g. root "/sdcard/x"
	 * (length 9) turns "/sdcard/x/a.txt" into "/a.txt".
	 */
	public static String listFilePaths(File[] array, int commonRootLength, boolean recursive) {
		// Null or empty input gives null, which the recursive call uses so empty or unreadable
		// directories add no blank line.
		if ((array == null) || (array.length == 0)) return null;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < array.length; i++) {
			File file = array[i];
			if (i > 0) builder.append("\n");
			builder.append(file.getAbsolutePath().substring(commonRootLength));
			if (recursive && file.isDirectory()) {
				// Only children pass through the hidden-file filter; entries in the top-level
				// array are always listed.
				File[] subFiles = file.listFiles(new HiddenFileFilter());
				String subList = listFilePaths(subFiles, commonRootLength, recursive);
				if (subList != null) builder.append("\n").append(subList);
			}
		}
		return builder.toString();
	}


	/**
	 * Returns every file and directory in pre-order, directories included, with no hidden-file
	 * filter; never null.
	 */
	public static List<File> flattenFiles(File[] files) {
		List<File> result = new ArrayList<>();
		// listFiles returns null for unreadable directories, so this check also ends recursion
		// there.
		if ((files == null) || (files.length == 0)) return result;
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			result.add(file);
			if (file.isDirectory()) {
				result.addAll(flattenFiles(file.listFiles()));
			}
		}
		return result;
	}


	/**
	 * Resolves the viewer activity by name at run time and turns a missing class into
	 * NoClassDefFoundError; the file's absolute path goes in the "data" extra.
	 */
	public static void openFontViewer(Context context, File file) {
		Class<?> clz;
		try {
			clz = Class.forName("ru.solranor.apktool.FontViewer");
		} catch (ClassNotFoundException ie) {
			throw new NoClassDefFoundError(ie.getMessage());
		}
		Intent intent = new Intent(context, clz);
		intent.putExtra("data", file.getAbsolutePath());
		context.startActivity(intent);
	}


	/**
	 * ids starts as {1, 2, 0}; several cases set ids[1] before handing the same array to
	 * showSignDialog and to a Runnable that reads ids[0] or ids[2] only when it runs.
	 */
	public static void performAction(Context context, File apkFile, int menuId, FileBrowser fragment) {
		int[] ids = new int[] { 1, 2, 0 };
		switch (menuId) {
			case 0:
			ApkUtils.showDecompileDialog(context, fragment, new File[]{apkFile}, apkFile.getName(), null);
			break;
			case 1:
			ids[1] = 2;
			Runnable runnable = new SignatureStarter(context, ids, fragment, apkFile);
			// With "custom_signature_file" on, the dialog gets the runnable; otherwise it runs
			// after 100 ms through a Handler on the calling thread's Looper.
			if (Prefs.getBoolean(context, "custom_signature_file", false)) {
				showSignDialog(context, ids, runnable, null);
			} else {
				new Handler().postDelayed(runnable, 100);
			}
			break;
			case 2:
			VectorHelper vector = new VectorHelper(context);
			vector.setTarget(apkFile);
			try {
				vector.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apkFile);
			} catch (RejectedExecutionException e) {
				Toaster.show(context, R.string.error_try_again);
			}
			break;
			case 3:
			// Cases 3 and 4 differ only in the toExternal flag passed to the installer.
			installApk(context, apkFile, false);
			break;
			case 4:
			installApk(context, apkFile, true);
			break;
			case 5:
			ApkUtils.showScanProgress(context, apkFile, null, null);
			break;
			case 6:
			try {
				new ImportFrameworkTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, apkFile);
			} catch (RejectedExecutionException e) {
				Toaster.show(context, R.string.error_try_again);
			}
			break;
			case 7:
			showQuickEditDialog(context, apkFile, fragment);
			break;
			case 8:
			ids[1] = 3;
			runnable = new TaskStarter(context, fragment, ids, apkFile);
			showSignDialog(context, ids, runnable, null, false, 1, false);
			break;
			case 9:
			ids[1] = 3;
			runnable = new AnTaskRunnable(context, fragment, ids, apkFile);
			showSignDialog(context, ids, runnable, null, false);
			break;
			case 10:
			ids[1] = 3;
			runnable = new CheckTaskStarter(context, fragment, ids, apkFile);
			showSignDialog(context, ids, runnable, null, false, 0, true);
			break;
			case 11:
			FileBrowserNameHolder holder = new FileBrowserNameHolder(apkFile);
			List<String> list = holder.getNativeAbis();
			// No native ABIs found means there is nothing to choose, so a toast is shown and the
			// dialog is skipped.
			if (list.isEmpty()) {
				Toaster.show(context, R.string.sets_nf);
				break;
			}
			List<String> enabled = new ArrayList<>();
			try {
				// The "exclude_arch" preference defaults to "[]"; if parsing fails, the list is
				// cleared rather than partly filled.
				org.d.a_2 exclude = new org.d.a_2(Prefs.getString(context, "exclude_arch", "[]"));
				for (int i = 0; i < exclude.a(); i++) {
					enabled.add(exclude.f(i));
				}
			} catch (Exception e) {
				enabled.clear();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// No checked array is given here; the enabled list and the dialog are passed to
			// ArchListDialogShow, attached before show().
			builder.setMultiChoiceItems(list.toArray(new String[list.size()]), null, null);
			builder.a(R.string.split_arch);
			builder.b(R.string.cancel, null);
			builder.a(R.string.ok, new ArchSelectionListener(ids, context, fragment, apkFile));
			builder.c(R.string.mselect_inv, null);
			AlertDialog alert = builder.b();
			alert.setOnShowListener(new ArchListDialogShow(alert ,enabled, context));
			alert.show();
			break;
			case 12:
			ids[1] = 3;
			runnable = new ListStarter(context, ids, apkFile);
			showSignDialog(context, ids, runnable, null, false, 3, false);
			break;
			case 13:
			ids[1] = 3;
			runnable = new ListWithFlagStarter(context, ids, apkFile);
			showSignDialog(context, ids, runnable, null, false, 2, false);
			break;
		}
	}


	public static void processSplitFile(Context context, File file, String name, FileBrowser fragment, int requestCode, boolean decompileAfterProcess, boolean forceOutputDir) {
		// overwrite decides whether temp directories may be created next to the source file.
		boolean overwrite = canModifyFile(context, file);
		int[] ids = new int[] { 1, 3 };
		switch (requestCode) {
			case 0:
			boolean to_out = Prefs.getBoolean(context, "all_to_out_dir", false);
			File tmp_installer;
			// Uses the file's own folder only when it is writable and neither the "all_to_out_dir"
			// preference nor forceOutputDir asks for the output directory.
			if (overwrite && !to_out && !forceOutputDir) {
				// The millisecond timestamp gives each run its own hidden folder name.
				tmp_installer = new File(file.getParent() + "/.AM_AntiSplit_" + System.currentTimeMillis());
			} else {
				String outDestination = Prefs.outputDirectory;
				// With no output directory set, the user is told and nothing is created.
				if (outDestination == null) {
					Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
					break;
				}
				tmp_installer = new File(outDestination + "/.AM_AntiSplit_" + System.currentTimeMillis());
			}
			if (!tmp_installer.exists()) tmp_installer.mkdirs();
			ApkDirProcessor skipRunner = new ApkDirProcessor(forceOutputDir, file, tmp_installer, context, fragment, decompileAfterProcess, ids);
			int title = decompileAfterProcess ? R.string.decompile : R.string.mantisplit;
			try {
				showZipApkChooser(context, fragment, file, tmp_installer, name, title, skipRunner);
			} catch (Exception e) {
				Toaster.showMessage(context, context.getString(R.string.failed_open, file.getName()));
				e.printStackTrace();
			}
			break;
			case 1:
			case 2:
			// If the install permission is missing, the user is sent to settings and processing
			// stops; if starting that screen throws, processing continues.
			if ((Build.VERSION.SDK_INT >= 26) && !context.getPackageManager().canRequestPackageInstalls()) {
				try {
					Intent permissionRequestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
					permissionRequestIntent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
					permissionRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(permissionRequestIntent);
					break;
				} catch (Exception ie) {}
			}
			File tmp_split;
			// Unlike case 0, the temp location here depends only on whether the source folder is
			// writable.
			if (!overwrite) {
				String outDestination = Prefs.outputDirectory;
				if (outDestination == null) {
					Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
					break;
				}
				tmp_split = new File(outDestination + "/.AM_TempSplit_" + System.currentTimeMillis());
			} else {
				tmp_split = new File(file.getParent() + "/.AM_TempSplit_" + System.currentTimeMillis());
			}
			if (!tmp_split.exists()) tmp_split.mkdirs();
			ApkFilesProcessor splitRunner = new ApkFilesProcessor(tmp_split, context, fragment, ids, requestCode);
			// requestCode 1 uses the plain install title; 2 uses the install-and-sign title.
			title = (requestCode == 1) ? R.string.install: R.string.install_sign;
			try {
				showZipApkChooser(context, fragment, file, tmp_split, name, title, splitRunner);
			} catch (Exception e) {
				Toaster.showMessage(context, context.getString(R.string.failed_open, file.getName()));
				e.printStackTrace();
			}
			break;
		}
	}


	/**
	 * Builds an archive viewer dialog; the dialog is given to the view and to its show listener,
	 * and extractTo is the first part splitFileName returns for the file name.
	 */
	public static void showArchiveDialog(Context context, File file, FileBrowser fragment) {
		try {
			boolean overwrite = canModifyFile(context, file);
			String extractTo = splitFileName(file.getName())[0];
			ArchiveView av = new ArchiveView(context, file);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.a(file.getName());
			builder.b(av);
			builder.a(false);
			builder.b(R.string.close_cur, null);
			builder.a(R.string.extract, null);
			builder.c(R.string.delete, null);
			DialogInterface.OnKeyListener backListener = new DismissOnBackListener(av);
			builder.setOnKeyListener(backListener);
			AlertDialog dialog = builder.b();
			dialog.setOnShowListener(new ArchiveDialogShowListener(dialog, av, context, fragment, file, extractTo));
			av.setDialog(dialog);
			av.setAccess(overwrite);
			dialog.show();
		} catch (Exception e) {
			Toaster.showMessage(context, context.getString(R.string.failed_open, file.getAbsolutePath()));
		}
	}


	/**
	 * Gives the archive view first claim on the Back key before the dialog is dismissed.
	 */
	static class DismissOnBackListener implements DialogInterface.OnKeyListener {

		private final ArchiveView view;

		DismissOnBackListener(ArchiveView view) {
			this.view = view;
		}

		@Override
		public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
			boolean handled = false;
			// Acts only on key-up of a Back press that was not canceled, so a single press
			// triggers once.
			if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && !keyEvent.isCanceled()) {
				handled = view.onBackPressed();
				// If the view does not consume Back, the dialog is dismissed and false is
				// returned.
				if (!handled) dialogInterface.dismiss();
			}
			return handled;
		}
	}


	/**
	 * Uses the file's own name as the display name and never forces the output directory.
	 */
	public static void processFile(Context context, File file, FileBrowser fragment, int requestCode, boolean decompileAfterProcess) {
		processSplitFile(context, file, file.getName(), fragment, requestCode, decompileAfterProcess, false);
	}


	/**
	 * Delegates with overwrite false.
	 */
	public static void installApk(Context context, File file, boolean toExternal) {
		installApkWithCheck(context, file, false, toExternal);
	}


	public static void installApkWithCheck(Context context, File file, boolean overwrite, boolean toExternal) {
		// On API 26+ without install permission, opens the settings screen and returns; if that
		// launch throws, it falls through and tries to install anyway.
		if ((Build.VERSION.SDK_INT >= 26) && !context.getPackageManager().canRequestPackageInstalls()) {
			try {
				Intent permissionRequestIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
				permissionRequestIntent.setData(Uri.parse(String.format("package:%s", context.getPackageName())));
				permissionRequestIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(permissionRequestIntent);
				return;
			} catch (Exception ie) {}
		}
		// The "check_install" preference, on by default, runs InstallTask in the background;
		// otherwise installPackage is called directly on this thread.
		if (Prefs.getBoolean(context, "check_install", true)) {
			try {
				new InstallTask(context, overwrite, toExternal).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
			} catch (RejectedExecutionException e) {
				Toaster.show(context, R.string.error_try_again);
			}
		} else {
			installPackage(context, file);
		}
	}


	/**
	 * Runs ExtractTask on source into dest on the thread pool, showing a retry toast if the
	 * executor rejects it.
	 */
	public static void runSplitTask(Context context, FileBrowser fragment, File source, File dest) {
		try {
			new ExtractTask(context, fragment, dest).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{ source });
		} catch (RejectedExecutionException e) {
			Toaster.show(context, R.string.error_try_again);
		}
	}


	/**
	 * Runnable for the menu action that starts ApkOptimizer with ids[0] read at run time.
	 */
	static class TaskStarter implements Runnable {
		private final Context context;
		private final FileBrowser fragment;
		private final int[] ids;
		private final File file;

		TaskStarter(Context context, FileBrowser fragment, int[] ids, File file) {
			this.context = context;
			this.fragment = fragment;
			this.ids = ids;
			this.file = file;
		}

		@Override
		public void run() {
			ApkOptimizer bgTask = new ApkOptimizer(context, fragment, ids[0]);
			try {
				bgTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
			} catch (RejectedExecutionException e) {
				Toaster.show(context, R.string.error_try_again);
			}
		}
	}


	/**
	 * Runnable for the menu action that starts ManifestTask with ids[0] read at run time.
	 */
	static class AnTaskRunnable implements Runnable {
		private final Context context;
		private final FileBrowser fragment;
		private final int[] ids;
		private final File file;

		AnTaskRunnable(Context context, FileBrowser fragment, int[] ids, File file) {
			this.context = context;
			this.fragment = fragment;
			this.ids = ids;
			this.file = file;
		}

		@Override
		public void run() {
			ManifestTask manifest = new ManifestTask(context, fragment, ids[0]);
			try {
				manifest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
			} catch (RejectedExecutionException e) {
				Toaster.show(context, R.string.error_try_again);
			}
		}
	}


	/**
	 * Runnable for the menu action that starts CheckTask; the boolean argument is whether ids[2]
	 * equals 0 at run time.
	 */
	static class CheckTaskStarter implements Runnable {
		private final Context context;
		private final FileBrowser fragment;
		private final int[] ids;
		private final File file;

		CheckTaskStarter(Context context, FileBrowser fragment, int[] ids, File file) {
			this.context = context;
			this.fragment = fragment;
			this.ids = ids;
			this.file = file;
		}

		@Override
		public void run() {
			try {
				new CheckTask(context, fragment, ids[0], ids[2] == 0).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
			} catch (RejectedExecutionException e) {
				Toaster.show(context, R.string.error_try_again);
			}
		}
	}


	/**
	 * Runnable for the menu action that starts ListTask with its flag false and mode[0] read at
	 * run time.
	 */
	static class ListStarter implements Runnable {

		private final Context context;
		private final int[] mode;
		private final File file;

		ListStarter(Context context, int[] mode, File file) {
			this.context = context;
			this.mode = mode;
			this.file = file;
		}

		@Override
		public void run() {
			try {
				new ListTask(context, false, mode[0]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{ file });
			} catch (RejectedExecutionException e) {
				Toaster.show(context, R.string.error_try_again);
			}
		}
	}


	/**
	 * Same as ListStarter except that ListTask gets true as its flag.
	 */
	static class ListWithFlagStarter implements Runnable {

		private final Context context;
		private final int[] mode;
		private final File file;

		ListWithFlagStarter(Context context, int[] mode, File file) {
			this.context = context;
			this.mode = mode;
			this.file = file;
		}

		@Override
		public void run() {
			try {
				new ListTask(context, true, mode[0]).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{ file });
			} catch (RejectedExecutionException e) {
				Toaster.show(context, R.string.error_try_again);
			}
		}
	}

}
