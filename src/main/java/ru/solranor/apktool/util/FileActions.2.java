/*
 * Handles file actions for a file browser: opening a tapped file in a viewer, menu or external app
 * based on its extension, sharing, confirming deletion, copying files and folder trees, and
 * building the signing-options dialog. Each dialog is wired to a small listener class declared
 * below, which captures the context, files or flag array it needs. Some of these listeners delete
 * a companion file when the dialog is dismissed, and others post a Runnable after a short delay.
 * Helpers such as countFiles, findAvailableName and isInPaths answer file-system questions for
 * callers, and several results depend on app preferences.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.b.a.a.f;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.task.ApplyIconTask;
import ru.solranor.apktool.task.DeleteTask;
import ru.solranor.apktoom.R;

public class FileActions {

	/**
	 * Lowercase extensions that openFile compares against the lowercased file name, so entries
	 * must stay lowercase to match.
	 */
	private static final String[] IMAGE_EXTENSIONS = {"gif", "png", "jpg", "jpeg", "bmp", "webp"};

	/**
	 * Scans the archive for top-level .apk entries and, for .xapk archives only, for entries under
	 * Android/obb/, then lets the user tick which apks to use. file2 is a companion file that is
	 * deleted if no apk is found or the dialog is cancelled in either way. Confirming passes the
	 * obb list, both files and onOk to CheckedItemsConfirmListener. Opening the archive can throw
	 * IOException before any dialog appears.
	 */
	private static void showZipApkChooser(final Context context, final FileBrowser browser, final File file, final File file2, String title, int posButton, final Runnable onOk)
	throws IOException {
		final List<String> files = new ArrayList<>(), obbs = new ArrayList<>();
		ZipFile zip = new ZipFile(file);
		int count = 0;
		try {
			for (Enumeration en = zip.entries(); en.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) en.nextElement();
				// Example: "base.apk" is taken, while "splits/config.apk" is skipped because its
				// name contains '/'. The extension test ignores case.
				if (entry.getName().toLowerCase().endsWith(".apk") && entry.getName().indexOf('/') == -1) {
					files.add(entry.getName());
					count++;
				} else if (file.getName().toLowerCase().endsWith(".xapk") && entry.getName().startsWith("Android/obb/")) {
					obbs.add(entry.getName());
				}
			}
		} finally {
			// Closing in finally releases the zip handle even if reading entries throws; only
			// entry names are kept, so the archive is not needed afterwards.
			zip.close();
		}
		if (files.isEmpty()) {
			Toaster.showToast(context, context.getString(R.string.errorf, "apk files not found in " + file.getAbsolutePath()));
			if (file2.exists()) {
				file2.delete();
			}
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// No items start checked and no item listener is set, so the ticked items must be read
			// from the dialog later.
			builder.setMultiChoiceItems(files.toArray(new String[files.size()]), null, null);
			builder.setTitle(title);
			builder.setNegativeButton(R.string.cancel, new DeleteFileClickListener(file2));
			builder.setOnCancelListener(new DeleteFileCancelListener(file2));
			builder.setPositiveButton(posButton, new CheckedItemsConfirmListener(file2, obbs, context, browser, onOk, file));
			// A null listener would simply dismiss the dialog; the OnShowListener set below
			// receives the built dialog and can take over the button once it exists.
			builder.setNeutralButton(R.string.mselect_inv, null);
			final AlertDialog alert = builder.create();
			alert.setOnShowListener(new ApkSelectDialogListener(alert, context));
			alert.show();
		}
	}

	/**
	 * Runs ApplyIconTask on the shared thread pool, with icon as its argument and drw/file as its
	 * source. At least one of icon or drw must be non-null; otherwise only an error toast appears.
	 * If the pool rejects the task, the user is asked to retry instead of the app crashing.
	 */
	public static void applyIcon(Context context, PreviewState icon, Drawable drw, File file) {
		if (icon != null || drw != null) {
			ApplyIconTask mic = new ApplyIconTask(context);
			mic.setIconSource(drw, file);
			try {
				mic.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, icon);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		} else {
			Toaster.showToast(context, context.getString(R.string.error));
		}
	}

	/**
	 * Defaults: not split, apksMode 0 (no Settings button) and no AAB checkbox.
	 */
	public static void showSignDialog(Context context, int[] flags, Runnable r, Runnable c) {
		showSignDialog(context, flags, r, c, false, 0, false);
	}

	public static void showSignDialog(Context context, int[] flags, Runnable r, Runnable c, boolean split) {
		showSignDialog(context, flags, r, c, split, 0, false);
	}

	/**
	 * flags is shared mutable state: flags[1] decides which signing choices the spinner offers,
	 * and flags[2] is written by the optimize checkbox. The positive button hands flags, the
	 * spinner and the aapt2 radio to SignatureChoiceListener together with r. Cancelling by button
	 * or by back posts c after 100 ms. apksMode 1 to 3 adds a Settings button whose target depends
	 * on the mode.
	 */
	public static void showSignDialog(Context context, int[] flags, Runnable r, Runnable c, boolean split, int apksMode, boolean allowAabMode) {
		LayoutInflater inflater = LayoutInflater.from(context);
		View sign_dialog = inflater.inflate(R.layout.sign, null);
		LinearLayout linear = (LinearLayout) sign_dialog.findViewById(R.id.signLinearLayout1);
		String str_aapt2 = context.getString(R.string.use_aapt2);
		RadioButton aapt = (RadioButton) sign_dialog.findViewById(R.id.signRadioButton1);
		RadioButton aapt2 = (RadioButton) sign_dialog.findViewById(R.id.signRadioButton2);
		CheckBox optimizeDrawable = (CheckBox) sign_dialog.findViewById(R.id.signCheckBox1);
		// Both radio labels come from one string, so the resource must contain the literal "aapt2"
		// for the aapt label to differ.
		aapt.setText(str_aapt2.replace("aapt2", "aapt"));
		aapt2.setText(str_aapt2);
		aapt2.setChecked(Prefs.USE_AAPT2);
		if (split) {
			linear.setVisibility(View.VISIBLE);
		} else {
			linear.setVisibility(View.GONE);
		}
		// The checkbox appears only when there is a third flag slot, because
		// CheckBoxFlagClickListener writes flags[2].
		if (allowAabMode && flags.length == 3) {
			optimizeDrawable.setVisibility(View.VISIBLE);
			optimizeDrawable.setOnClickListener(new CheckBoxFlagClickListener(optimizeDrawable, flags));
		} else {
			optimizeDrawable.setVisibility(View.GONE);
		}
		String[] keys = context.getResources().getStringArray(R.array.keys);
		Spinner spinner = (Spinner) sign_dialog.findViewById(R.id.signSpinner1);
		// Saved spinner position, defaulting to 1.
		int index = Prefs.getInt(context, "selected_signature", 1);
		boolean customKey = Prefs.getBoolean(context, "custom_signature_file", false);
		// The list has three entries only when flags[1] is 3 and the custom-key preference is on;
		// otherwise it has two.
		String[] signatureNames = new String[flags[1] == 3 && customKey ? 3 : 2];
		// This list has no "not sign" entry, so the saved index shifts down by one: saved 1
		// becomes 0 and saved 2 becomes 1, while 0 stays 0.
		if (flags[1] == 2) {
			if (index > 0) index--;
			signatureNames[0] = context.getString(R.string.default_signature_file) + " ("
				+ Prefs.DEFAULT_SIGNATURE_NAME + ")";
			signatureNames[1] = context.getString(R.string.custom_signature_file);
		} else {
			signatureNames[0] = context.getString(R.string.not_sign);
			signatureNames[1] = context.getString(R.string.default_signature_file) + " ("
				+ Prefs.DEFAULT_SIGNATURE_NAME + ")";
			if (flags[1] == 3 && customKey) {
				signatureNames[2] = context.getString(R.string.custom_signature_file);
			} else if (index > 1) {
				index = 1;
			}
		}
		spinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, signatureNames));
		spinner.setSelection(index);
		spinner.setOnLongClickListener(new DefaultKeyLongClickListener(keys, context, spinner, signatureNames));
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setView(sign_dialog)
			.setTitle(split ? R.string.mantisplit : R.string.signature_file)
			.setCancelable(true)
			.setNegativeButton(R.string.cancel, new DelayedRunOnClickListener(c))
			.setPositiveButton(R.string.mselect, new SignatureChoiceListener(flags, spinner, context, split, aapt2, r));
		// The null listener is replaced after show by DialogActionOnShowListener; a handler set
		// directly on the button keeps the dialog open when clicked.
		if (apksMode > 0) {
			builder.setNeutralButton(R.string.settings, null);
		}
		final AlertDialog alert = builder.create();
		alert.setOnShowListener(new DialogActionOnShowListener(apksMode, alert, context));
		alert.setOnCancelListener(new DelayedRunOnCancelListener(c));
		alert.show();
		// In mode 3 the notice appears on top of the sign dialog until "not remind" clears the
		// preference through EncryptNoticeDismissListener.
		if (apksMode == 3
			&& Prefs.getBoolean(context, "encript_notice_dialog", true)) {
			new AlertDialog.Builder(context).setTitle(R.string.attention).setMessage(R.string.encript_notice).setPositiveButton(R.string.close_cur, null).setNeutralButton(R.string.not_remind, new EncryptNoticeDismissListener(context)).create().show();
		}
	}

	public static void shareFiles(Context context, File[] files) {
		try {
			Intent intent = new Intent();
			if (files.length > 1) {
				ArrayList<Uri> uris = new ArrayList<>();
				for (int i = 0; i < files.length; i++) {
					File file = files[i];
					if (file.isDirectory()) {
						// Directories are skipped here; if every entry is a directory, the
						// empty-list toast is shown and nothing is sent.
						continue;
					}
					uris.add(getFileUri(context, file));
				}
				if (uris.isEmpty()) {
					Toaster.showToast(context, context.getString(R.string.errorf, "files list is empty"));
					return;
				}
				intent.setType("*/*");
				intent.setAction("android.intent.action.SEND_MULTIPLE");
				intent.putParcelableArrayListExtra("android.intent.extra.STREAM", uris);
			} else {
				Uri path = getFileUri(context, files[0]);
				String mimeType = getMimeType(path.toString());
				intent.setType(Toaster.isBlank(mimeType) || mimeType.equals("application/octet-stream") || !Prefs.getBoolean(context, "share_type", true) ? "*/*" : mimeType);
				intent.putExtra("android.intent.extra.STREAM", path);
				intent.setAction("android.intent.action.SEND");
			}
			intent.addFlags(268435456);
			intent.addFlags(1);
			intent.addFlags(2);
			context.startActivity(Intent.createChooser(intent, context.getString(R.string.sharing_file)));
		} catch (Exception e) {
			Toaster.showToast(context, context.getString(R.string.errorf, e.getMessage()));
		}
	}

	/**
	 * The message lists every name joined by ", ". The title gains a count when more than one file
	 * is selected; for example, three files add " (3)". Only OK starts deletion, through
	 * DeleteConfirmListener.
	 */
	public static void confirmDelete(Context context, File[] list, FileBrowser browser) {
		String text = "";
		for (int i = 0; i < list.length; i++) {
			if (i > 0) {
				text += ", ";
			}
			text += list[i].getName();
		}
		String title = context.getString(R.string.delete);
		if (list.length > 1) {
			title += " (" + list.length + ")";
		}
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(text)
			.setPositiveButton(R.string.ok, new DeleteConfirmListener(context, browser, list))
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/**
	 * The convert-to-JKS item is hidden for .pk8 keys, compared case-insensitively, and shown for
	 * the other key types.
	 */
	public static void showKeystoreMenu(View anchor, File file, FileBrowser browser) {
		PopupMenuHelper.show(anchor, R.menu.keystore, new KeystoreActionCallback(file, browser))
			.findItem(R.id.convert_jks).setVisible(!file.getName().toLowerCase().endsWith(".pk8"));
	}

	/**
	 * Chooses an action from the lowercased name. A file named exactly "Apktool_M.backup" in any
	 * case opens settings with its path. Names matching no branch and no image extension go to the
	 * generic openFile(context, file).
	 */
	public static void openFile(File file, View anchor, FileBrowser browser) {
		Context context = anchor.getContext();
		String name = file.getName().toLowerCase();
		Intent intent;
		if (name.equalsIgnoreCase("Apktool_M.backup")) {
			try {
				// The activity is looked up by class name; a missing class is rethrown as the
				// unchecked NoClassDefFoundError, since this method declares no checked
				// exceptions.
				intent = new Intent(context, Class.forName("ru.solranor.apktool.SettingActivity"));
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			intent.putExtra("backup_file", file.getAbsolutePath());
			context.startActivity(intent);
		} else if (name.endsWith(".mp3") || name.endsWith(".wav") || name.endsWith(".ogg") || name.endsWith(".amr") || name.endsWith(".awb")) {
			new AudioPlayerDialog(context, file).showDialog();
		} else if (name.endsWith(".apks") || name.endsWith(".zip") || name.endsWith(".jar") || name.endsWith(".hwt") || name.endsWith(".xapk") || name.endsWith(".aab")) {
			showApksMenu(file, anchor, browser);
		} else if (name.endsWith(".apk")) {
			showApkMenu(file, anchor, browser);
		} else if (name.endsWith(".dex")) {
			showDexMenu(file, anchor, browser);
		} else if (name.endsWith(".apkm")) {
			showApkmMenu(file, anchor, browser);
		} else if (name.endsWith(".bak")) {
			showRenameDialog(context, browser, file);
		} else if (name.endsWith(".mtd") || name.endsWith(".amd")) {
			showDictMenu(file, anchor, browser);
		} else if (name.endsWith(".ttf") || name.endsWith(".otf")) {
			openFontViewer(context, file);
		} else if (name.endsWith(".jks") || name.endsWith(".keystore") || name.endsWith(".key") || name.endsWith(".pk8")) {
			// A .pk8 key is only usable together with its x509.pem certificate
			if (name.endsWith(".pk8") && !new File(file.getAbsolutePath().substring(0, file.getAbsolutePath().length() - 3) + "x509.pem").isFile()) {
				openFile(context, file);
			} else {
				showKeystoreMenu(anchor, file, browser);
			}
		} else {
			for (String extension1 : IMAGE_EXTENSIONS) {
				if (name.endsWith("." + extension1)) {
					try {
						intent = new Intent(context, Class.forName("ru.solranor.apktool.PreviewActivity"));
					} catch (ClassNotFoundException e) {
						throw new NoClassDefFoundError(e.getMessage());
					}
					intent.putExtra("data", file.getAbsolutePath());
					// Started through the MainActivity instance with a request code, so the result
					// returns to that activity; the return below skips the generic open.
					MainActivity.getInstance().startActivityForResult(intent, 1013);
					return;
				}
			}
			openFile(context, file);
		}
	}

	public static boolean copyFile(File file, File file_to_copy) {
		return copyFile(file, file_to_copy, false);
	}

	/**
	 * With cut set, the work goes to renameFile. Otherwise bytes are streamed through a buffer
	 * sized by Buffers, and FileOutputStream replaces any existing destination. The method returns
	 * true only if reading, flushing and closing all succeed; every exception is caught and
	 * reported as false.
	 */
	public static boolean copyFile(File file, File file_to_copy, boolean cut) {
		if (cut) return renameFile(file, file_to_copy);
		boolean result = false;
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(file);
			out = new FileOutputStream(file_to_copy);
			byte[] buffer = new byte[Buffers.getBufferSize()];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			// Closing explicitly lets a flush or close failure count as a failure; the finally
			// block covers early exits, and closing twice has no effect on these streams.
			in.close();
			out.flush();
			out.close();
			result = true;
		} catch (FileNotFoundException e) {
			// ignore it
		} catch (Exception e) {
			// ignore it
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
		return result;
	}

	/**
	 * Closes c if it is not null and drops any IOException, so that a close error in a finally
	 * block cannot hide the real result.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// ignore it
			}
		}
	}

	/**
	 * Recursively copies srcDir into dstDir, creating dstDir first. When a file already exists at
	 * the destination and merge is set, MD5 checksums are compared, and mergeValuesFile(dst, src,
	 * false) is called only if they differ. Without merge, overwrite decides whether the file is
	 * replaced or kept, so merge takes precedence. A copy IOException is rethrown with the source
	 * path.
	 */
	public static boolean copyDirectory(File srcDir, File dstDir, boolean overwrite, boolean merge) throws Exception {
		dstDir.mkdirs();
		File[] files = srcDir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File src = files[i];
			// Skips dstDir when it sits inside srcDir, so copying a folder into its own subfolder
			// does not recurse into the copy.
			if (src.equals(dstDir)) {
				continue;
			}
			File dst = new File(dstDir.getPath() + File.separatorChar + src.getName());
			if (src.isDirectory()) {
				copyDirectory(src, dst, overwrite, merge);
			} else {
				boolean dstExists = dst.exists();
				if (dstExists && merge) {
					String srcChecksum = computeChecksum(src.getAbsolutePath(), "MD5");
					String dstChecksum = computeChecksum(dst.getAbsolutePath(), "MD5");

					// Identical checksums mean there is nothing to merge; in both cases continue
					// skips the plain copy below.
					if (!srcChecksum.equals(dstChecksum)) {
						FileUtils.ResourceUtils.mergeValuesFile(dst, src, false);	
					}
					continue;
				} else if (dstExists && !overwrite) {
					continue;
				}
				FileInputStream in = null;
				FileOutputStream out = null;
				try {
					in = new FileInputStream(src);
					out = new FileOutputStream(dst);
					f.a(in, out);	
					in.close();
					out.close();
				} catch (IOException e) {
					throw new Exception("Could not copy file: " + src, e);
				} finally {
					closeQuietly(in);
					closeQuietly(out);
				}
			}
		}
		return true;
	}

	/**
	 * Keeps only the last segment after '/', so "res/values/strings.xml" becomes "strings.xml". It
	 * then checks for that exact, case-sensitive name in file's parent folder and returns false
	 * when the listing is null or empty.
	 */
	public static boolean existsInParent(File file, String path) {
		int p = path.lastIndexOf('/');
		if (p >= 0) {
			path = path.substring(p + 1);
		}
		File[] res = file.getParentFile().listFiles(new NameFilter(path));
		return res != null && res.length > 0;
	}

	/**
	 * If the lookup succeeds the package counts as installed; NameNotFoundException leaves the
	 * result false.
	 */
	public static boolean isPackageInstalled(String packagename, PackageManager pm) {
		boolean result = false;
		try {
			pm.getPackageInfo(packagename, 0);
			result = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return result;
	}

	/**
	 * Uses a plain string-prefix test on the absolute path, so a root of "/a" also accepts
	 * "/ab/c". A null arr defaults to the external storage root, and a null file gives false.
	 */
	public static boolean isInPaths(String[] arr, File file) {
		if (file != null) {
			if (arr == null) {
				arr = new String[] {Environment.getExternalStorageDirectory().getAbsolutePath()};
			}
			for (int i = 0; i < arr.length; i++) {
				String path = arr[i];
				if (file.getAbsolutePath().startsWith(path)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns two strings: "versionName(versionCode)" of the installed package, and the matches or
	 * not-match text. A match needs both hash sets non-empty and every hash from the apk at
	 * sourceDir to appear in the installed set. Any exception returns null.
	 */
	public static String[] getPackageVersionInfo(Context context, PackageInfo pi, PackageManager pm) {
		try {
			HashSet<Integer> fromRepo = getInstalledPackageHashes(context, pi.packageName);
			HashSet<Integer> fromApk =  getApkSignatureHashes(context, pi.applicationInfo.sourceDir);
			PackageInfo pir = pm.getPackageInfo(pi.packageName, 0);
			String matches = context.getString(R.string.matches);
			String notMatches = context.getString(R.string.not_match);
			return new String[] {
				pir.versionName + "(" + pir.versionCode + ")",
				!fromRepo.isEmpty() && !fromApk.isEmpty() && fromRepo.containsAll(fromApk) ? matches : notMatches
			};
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static int countFiles(Context context, File file, boolean asDir) throws Exception {
		return countFiles(context, file, asDir, false);
	}

	/**
	 * Counts only directories when asDir is set, otherwise only non-directories, following the
	 * hidden-file preference; recursive adds the counts of subfolders. Example: a folder with 2
	 * subfolders and 3 files gives 2 for asDir and 3 otherwise. A missing path or a non-directory
	 * throws.
	 */
	public static int countFiles(Context context, File file, boolean asDir, boolean recursive) throws Exception {
		// The starting 1 survives only for the two special paths below; every other case resets c
		// to 0.
		int c = 1;
		if (file == null || !file.exists() || !file.isDirectory()) throw new Exception("error of counting, break");
		File[] list = file.listFiles(new VisibleFileFilter());
		// When listing fails and isEditableFile is false, the count uses the mounted directories
		// that MountEntry reports instead.
		if (list == null && !isEditableFile(context, file)) {
			list = MountEntry.findMountedDirs(context, file.getAbsolutePath(), Prefs.SHOW_HIDDEN);
		}
		if (list != null && list.length != 0) {
			c = 0;
			for (int i = 0; i < list.length; i++) {
				File fl = list[i];
				// Same as fl.isDirectory() == asDir.
				if (fl.isDirectory() ? asDir : !asDir) {
					c++;
				}
				if (fl.isDirectory() && recursive) {
					c += countFiles(context, fl, asDir, recursive);
				}
			}
		} else {
			// Unreadable protected data folders still count as non-empty when counting directories
			if (!(asDir && file.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data") || (asDir && file.getAbsolutePath().equalsIgnoreCase("/data/user/0")))) {
				c = 0;
			}
		}
		return c;
	}

	/**
	 * buildOutputName splits the name into a base (arr[0]) and an extension (arr[1]). If the
	 * "overwrite_apk" preference is on, base.ext is returned unchecked. Otherwise the method tries
	 * base.ext, then "base (1).ext", "base (2).ext" and so on in path; for example, if app.apk and
	 * app (1).apk exist, the result is "app (2).apk". Only the name is returned, and any exception
	 * falls back to base.ext.
	 */
	public static String findAvailableName(Context context, String path, String filename, String ext, int num) {
		String[] arr = buildOutputName(filename, ext);
		String result;
		if (Prefs.getBoolean(context, "overwrite_apk", false)) {
			result = arr[0] + "." + arr[1];
		} else {
			try {
				String uniqueName = arr[0];
				if (num > 0) {
					uniqueName = arr[0] + " (" + num + ")";
				}
				File file = new File(path + File.separator + uniqueName + "." + arr[1]);
				result = file.exists() ? findAvailableName(context, path, filename, ext, num + 1) : uniqueName + "." + arr[1];
			} catch (Exception e) {
				e.printStackTrace();
				result = arr[0] + "." + arr[1];
			}
		}
		return result;
	}
	
	/**
	 * Starts DeleteTask on the shared thread pool for the confirmed files, with the browser as its
	 * callback; a rejected task shows a retry toast.
	 */
	static class DeleteConfirmListener implements DialogInterface.OnClickListener {
		private final Context context;
		private final FileBrowser callback;
		private final File[] files;
		DeleteConfirmListener(Context context, FileBrowser callback, File[] files) {
			this.context = context;
			this.callback = callback;
			this.files = files;
		}
		
		@Override
		public void onClick(DialogInterface dlg, int res) {
			try {
				new DeleteTask(context, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		}
	}

	/**
	 * Clears the preference so the encryption notice is not shown again, then closes the notice.
	 */
	static class EncryptNoticeDismissListener implements DialogInterface.OnClickListener {
		private final Context context;
		EncryptNoticeDismissListener(Context context) {
			this.context = context;
		}
		@Override
		public void onClick(DialogInterface d, int w) {
			Prefs.putBoolean(context, "encript_notice_dialog", false);
			d.dismiss();
		}
	}

	/**
	 * Deletes the companion file when the dialog is cancelled by back or by an outside tap, since
	 * cancelling does not trigger the Cancel button's listener.
	 */
	static class DeleteFileCancelListener implements DialogInterface.OnCancelListener {
		private final File file;
		DeleteFileCancelListener(File file) {
			this.file = file;
		}
		@Override
		public void onCancel(DialogInterface dlg) {
			if (file.exists()) {
				file.delete();
			}
		}

	}

	static class DeleteFileClickListener implements DialogInterface.OnClickListener {
		private final File file;
		DeleteFileClickListener(File file) {
			this.file = file;
		}
		@Override
		public void onClick(DialogInterface dlg, int res) {
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Button views exist only after show, so the neutral button's handler is replaced here; when
	 * choice is 0 the button is left unchanged.
	 */
	static class DialogActionOnShowListener implements DialogInterface.OnShowListener {
		private final int choice;
		private final AlertDialog d;
		private final Context context;
		DialogActionOnShowListener(int choice, AlertDialog dialog, Context context) {
			this.choice = choice;
			this.d = dialog;
			this.context = context;
		}
		@Override
		public void onShow(DialogInterface dlg) {
			if (choice != 0) {
				d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
					new DialogActionButtonClick(choice, context)
				);
			}	
		}
		
		class DialogActionButtonClick implements View.OnClickListener {
			private final int choice;
			private final Context context;
			
			DialogActionButtonClick(int choice, Context context) {
				this.choice = choice;
				this.context = context;
			}
			
			@Override
			public void onClick(View view) {
				// 1 opens the optimization dialog, and 2 and 3 open the aapt2 options without and
				// with the "enc_" prefix; other values do nothing.
				switch (choice) {
					case 1:
						showOptimizationDialog(context);
						break;
					case 2:
						showAapt2Options(context, "");
						break;
					case 3:
						showAapt2Options(context, "enc_");
						break;
				}
			}
		}
	}

	/**
	 * Posts r 100 ms later on a Handler bound to the calling thread's Looper; a null r is ignored.
	 */
	static class DelayedRunOnClickListener implements DialogInterface.OnClickListener {
		private final Runnable r;
		DelayedRunOnClickListener(Runnable run) {
			this.r = run;
		}
		@Override
		public void onClick(DialogInterface dlg, int res) {
			if (r != null) {
				new Handler().postDelayed(r, 100);
			}
		}
	}

	/**
	 * Same delayed run as the click variant, but triggered by back or by an outside cancel.
	 */
	static class DelayedRunOnCancelListener implements DialogInterface.OnCancelListener {
		private final Runnable r;
		DelayedRunOnCancelListener(Runnable run) {
			this.r = run;
		}
		@Override
		public void onCancel(DialogInterface dlg) {
			if (r != null) {
				new Handler().postDelayed(r, 100);
			}
		}
	}

	/**
	 * Mirrors the checkbox state into flags[2] as 1 or 0; the same array object is later read by
	 * SignatureChoiceListener.
	 */
	static class CheckBoxFlagClickListener implements View.OnClickListener {
		private final CheckBox cb;
		private final int[] flags;

		CheckBoxFlagClickListener(CheckBox cb, int[] flags) {
			this.cb = cb;
			this.flags = flags;
		}
		@Override
		public void onClick(View view) {
			if (cb.isChecked()) {
				flags[2] = 1;
			} else {
				flags[2] = 0;
			}
		}
	}

	/**
	 * Hides names that start with '.' unless SHOW_HIDDEN is set; names given by listFiles are
	 * never empty, so charAt(0) is valid.
	 */
	static class VisibleFileFilter implements FilenameFilter {
		@Override
		public boolean accept(File d, String name) {
			return Prefs.SHOW_HIDDEN || (name.charAt(0) != '.');
		}
	}

	/**
	 * Accepts only names exactly equal to the given one, compared case-sensitively.
	 */
	static class NameFilter implements FilenameFilter {
		private final String name;

		NameFilter(String name) {
			this.name = name;
		}

		@Override
		public boolean accept(File d, String name) {
			return name.equals(this.name);
		}
	}

}
