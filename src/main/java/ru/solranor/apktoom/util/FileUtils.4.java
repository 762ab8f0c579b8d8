package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.storage.StorageManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.task.FrameworkImportTask;

public class FileUtils {

		private static final String[] IMAGE_EXTENSIONS = new String[]{"gif", "png", "jpg", "jpeg", "bmp", "webp"};

		private static void showArchiveDialog(Context context, FileBrowser fileBrowser, File[] files, String name) {
				// Nothing to archive, so report an error and open no dialog.
				if (files == null || files.length == 0) {
						Toaster.showError(context, context.getString(R.string.error));
						return;
				}
				String parent = files[0].getParent();
				// The suggested name comes from the parent folder when several files are selected,
				// or from the file's base name when there is only one.
				String text = (files.length > 1) ? files[0].getParentFile().getName() : splitNameAndExtension(files[0].getName())[0];
				View view = LayoutInflater.from(context).inflate(R.layout.zip, null);
				EditText nameEdit = (EditText)view.findViewById(R.id.zipEditText1);
				TextView sizeText = (TextView)view.findViewById(R.id.zipTextView1);
				Spinner typeSpinner = (Spinner)view.findViewById(R.id.zipSpinner2);
				String[] sat = new String[]{context.getString(R.string.add_to_archive), context.getString(R.string.replace_to_archive), context.getString(R.string.skip_to_archive)};
				ArrayAdapter saat = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, sat);
				typeSpinner.setAdapter(saat);
				Spinner levelSpinner = (Spinner)view.findViewById(R.id.zipSpinner1);
				String cl = context.getString(R.string.compress_level);
				String[] lat = new String[10];
				for (int i = 0; i < 10; i++) {
						lat[i] = cl + " - " + String.valueOf(i);
				}
				// This is a one-element array so the OK listener and the show listener share one
				// mutable flag.
				boolean[] LevelSpinnerItemSelected = new boolean[]{false};
				ArrayAdapter levelAdapter = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, lat);
				int level = AppSettings.getPrefInt(context, "compression_level", 5);
				// The level spinner has exactly ten entries (0-9), so an out-of-range stored value
				// falls back to 5 to keep setSelection in bounds.
				if (level < 0 || level > 9) level = 5;
				levelSpinner.setAdapter(levelAdapter);
				levelSpinner.setSelection(level);
				nameEdit.setText(getUniqueFileName(context, parent, text, name, 0));
				AlertDialog dialog = new AlertDialog.Builder(context).
				a(R.string.mcompress).
				b(view).
				a(R.string.ok, new ArchiveOkListener(levelSpinner, LevelSpinnerItemSelected, typeSpinner, nameEdit, context, sizeText, parent, fileBrowser, files)).
				b(R.string.cancel, null).
				c(R.string.to_archive, null).
				b();
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				// This is registered before show() so it runs on the first display.
				dialog.setOnShowListener(new ArchiveDialogShowListener(nameEdit, dialog, context, typeSpinner, sizeText, LevelSpinnerItemSelected, levelSpinner));
				dialog.show();
		}

		public static void populateFileMenu(File file, View anchor, FileBrowser parent) {
				Context context = anchor.getContext();
				String[] splitName = splitNameAndExtension(file.getName());
				boolean canModify = canModifyFile(context, file);
				int[] ids = new int[]{1, 2, 0};
				ApkIconReader icon;
				// Only XML and SVG files are read for vector content. For all other files the icon
				// is null, and the icon-based items below are skipped.
				if (file.isFile() && (splitName[1].equalsIgnoreCase("xml") || splitName[1].equalsIgnoreCase("svg"))) {
						icon = new ApkIconReader(context, file);
				} else {
						icon = null;
				}
				Drawable drawable;
				// A bitmap preview is tried only for XML that did not parse as a vector, and only
				// outside sorted mode.
				if (!parent.isSorted() && (icon == null || !icon.isVector()) && file.isFile() && splitName[1].equalsIgnoreCase("xml")) {
						drawable = BitmapUtils.loadDrawable(context, file);
				} else {
						drawable = null;
				}
				Bookmarks bookmarks = new Bookmarks(context, parent);
				FileActionCallback callback = new FileActionCallback(file, parent, splitName, ids, context, canModify, icon, drawable, bookmarks);
				Menu menu = PopupMenuHelper.showPopupMenu(anchor, R.menu.file, callback);
				// Unsorted mode builds the single-file menu and returns early. Everything after
				// this block applies to sorted mode only.
				if (!parent.isSorted()) {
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
						boolean isZip = file.isFile() && (splitName[1].equalsIgnoreCase("apk") || splitName[1].equalsIgnoreCase("xapk") || splitName[1].equalsIgnoreCase("apks") || splitName[1].equalsIgnoreCase("zip") || splitName[1].equalsIgnoreCase("jar") || splitName[1].equalsIgnoreCase("hwt"));
						if (file.isFile() && splitName[1].equalsIgnoreCase("jar")) {
								// Items 1000 and 1001 are added at runtime, not taken from the
								// menu resource.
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
						// The patcher item appears only when the package named here is installed.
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
						// This check comes after the icon checks, so a loaded preview shows the
						// preview item even when the icon is not a vector.
						if (drawable != null) {
								menu.findItem(R.id.prev_vector).setVisible(true);
						}
						// Exactly one of add and remove is visible, depending on the bookmark
						// state.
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
				// Entries that are not supported lose file actions and get the selection item
				// instead.
				if (!parent.isSupported(file.getAbsolutePath())) {
						menu.findItem(R.id.rename).setVisible(false);
						menu.findItem(R.id.compress).setVisible(false);
						menu.findItem(R.id.sharing_file).setVisible(false);
						menu.findItem(R.id.select_to).setVisible(true);
						menu.findItem(R.id.build_dex).setVisible(false);
				} else {
						// In this mode, these items follow the browser's state rather than the
						// file's type.
						menu.findItem(R.id.invert_color).setVisible(parent.isShowHidden());
						menu.findItem(R.id.to_vector).setVisible(parent.isShowHidden());
						menu.findItem(R.id.to_svg).setVisible(parent.isSearching());
						menu.findItem(R.id.to_xml).setVisible(parent.isEmpty());
						menu.findItem(R.id.to_png).setVisible(parent.isEmpty() || parent.isSearching());
						menu.findItem(R.id.pngquant).setVisible(parent.isReadOnly());
						menu.findItem(R.id.compress).setVisible(canModify);
						menu.findItem(R.id.rename).setVisible(canModify);
						menu.findItem(R.id.select_file).setVisible(false);
						menu.findItem(R.id.create_list).setVisible(true);
						menu.findItem(R.id.build_dex).setVisible(areAllSmaliDirectories(parent.getFiles()));
				}
				// Multi-select takes precedence. The root and selection branches are checked only
				// when it is off.
				if (parent.isMultiSelect() && parent.isSupported(file.getAbsolutePath())) {
						menu.findItem(R.id.decompile).setVisible(true);
						menu.findItem(R.id.decompile_res).setVisible(true);
						menu.findItem(R.id.antisplit).setVisible(true);
						menu.findItem(R.id.zipalign).setVisible(true);
						menu.findItem(R.id.ultrazip).setVisible(true);
						menu.findItem(R.id.optimize).setVisible(true);
						menu.findItem(R.id.optimize2).setVisible(true);
						menu.findItem(R.id.encrypt).setVisible(true);
						menu.findItem(R.id.sign).setVisible(true);
						menu.findItem(R.id.decompile_res).setTitle(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(context.getString(R.string.decompile_res)).append(" (").toString()).append(context.getString(R.string.split).toLowerCase()).toString()).append(")").toString());
						// The split install titles and items are shown only on API 21 and above.
						if (Build.VERSION.SDK_INT >= 21) {
								menu.findItem(R.id.installSplit).setTitle(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(context.getString(R.string.install)).append(" (").toString()).append(context.getString(R.string.split).toLowerCase()).toString()).append(")").toString());
								menu.findItem(R.id.installnsignSplit).setTitle(new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(context.getString(R.string.install_sign)).append(" (").toString()).append(context.getString(R.string.split).toLowerCase()).toString()).append(")").toString());
								menu.findItem(R.id.installSplit).setVisible(true);
								menu.findItem(R.id.installnsignSplit).setVisible(true);
						}
						// Signature comparison is offered only when exactly two files are listed.
						if (parent.getFiles().length == 2) {
								menu.findItem(R.id.compare_sign).setVisible(true);
						}
				} else if (parent.isRoot() && parent.isSupported(file.getAbsolutePath())) {
						menu.findItem(R.id.decompile_dex).setVisible(true);
						menu.findItem(R.id.dex2jar).setVisible(true);
				} else if (parent.hasSelection() && parent.isSupported(file.getAbsolutePath())) {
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
						// A file shorter than four bytes cannot match any signature and counts as
						// not an archive.
						if (in.read(signature) != signature.length) {
								return false;
						}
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
				// This returns File.renameTo's result. A failed rename gives false rather than an
				// exception.
				boolean i = file.renameTo(file1);
				return i;
		}

		private static boolean areAllSmaliDirectories(File[] files) {
				// A null array gives false, but an empty array gives true because no entry fails
				// the check.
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
						Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
						Method getPath = storageVolumeClazz.getMethod("getPath");
						Object result = getVolumeList.invoke(storageManager);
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
		 * Splits a file name at its last dot. A null input gives two empty strings. A dot at index
		 * 0 is not a separator, so ".nomedia" has no extension. If the part after the dot contains
		 * a path separator, the dot belongs to a folder, so "a.b/c" gives {"a.b/c", ""}. "app.apk"
		 * gives {"app", "apk"}, and "file." gives {"file", ""}.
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
		 * The extension returned is always "apk", and sStr is appended to the name. For example,
		 * ("base.apk", "_s") gives {"base_s", "apk"}, ("lib.zip", "_s") gives {"lib.zip_s",
		 * "apk"}, and a null or empty nameStr gives {"out_s", "apk"}.
		 */
		public static String[] getOutputNameAndExtension(String nameStr, String sStr) {
				String name = "out" + sStr;
				String extension = "apk";
				if (!Toaster.isNullOrEmpty(nameStr)) {
						int extIndex = nameStr.lastIndexOf('.');
						// A non-empty name with no dot, or with only a leading dot, keeps the
						// default "out" + sStr.
						if (extIndex > 0) {
								name = nameStr.substring(0, extIndex) + sStr;
								extension = nameStr.substring(extIndex + 1);
								if (!extension.equalsIgnoreCase("apk")) {
										name = nameStr + sStr;
										extension = "apk";
								}
						}
				}
				return new String[]{name, extension};
		}

		private static void showOptimizationDialog(Context context) {
				String[] bat = new String[]{"\u2014", "true", "false"};
				View view = LayoutInflater.from(context).inflate(R.layout.optimization, null);
				EditText edittext = (EditText)view.findViewById(R.id.optimizationEditText1);
				CheckBox over = (CheckBox)view.findViewById(R.id.optimizationCheckBox1);
				CheckBox za = (CheckBox)view.findViewById(R.id.optimizationCheckBox2);
				Spinner senl = (Spinner)view.findViewById(R.id.optimizationSpinner1);
				ArrayAdapter sada = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, bat);
				senl.setAdapter(sada);
				over.setChecked(AppSettings.getPrefBoolean(context, "optimization_over", false));
				za.setChecked(AppSettings.getPrefBoolean(context, "optimization_za", true));
				// The stored index selects among the three entries: the dash, "true", and "false".
				senl.setSelection(AppSettings.getPrefInt(context, "optimization_senl", 0));
				String rules = AppSettings.getPrefString(context, "optimization_rules", null);
				try {
						// If no rules are saved, the defaults are used. If parsing fails, the
						// editor is left empty.
						org.d.a_2 ruleArray = (rules == null) ? new org.d.a_2(Constants.DEFAULT_OPTIMIZATION_RULES) : new org.d.a_2(rules);
						String edit = "";
						for (int i = 0; i < ruleArray.a(); i++) {
								// Rules are shown one per line, with no trailing newline.
								if (i > 0) edit += "\n";
								edit += ruleArray.a(i);
						}
						edittext.setText(edit);
				} catch (Exception e) {
						edittext.setText("");
				}
				AlertDialog dlg = new AlertDialog.Builder(context).
				a(R.string.settings).
				b(view).
				a(R.string.save, new OptimizationRulesSaveListener(edittext, context, over, za, senl)).
				b(R.string.cancel, null).
				c(R.string.search_reset, new OptimizationResetListener(context)).
				b();
				dlg.show();
		}

		public static void openFile(Context context, File file) {
				try {
						Uri uri = getFileUri(context, file);
						String type = getMimeType(uri.toString());
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(uri, (Toaster.isNullOrEmpty(type) || type.equals("application/octet-stream")) ? "*/*" : type);
						// This flag is needed because the context may not be an Activity.
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// This lets the receiving app read and write through the content URI.
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						context.startActivity(intent);
				} catch (Exception e) {
						Toaster.showError(context, context.getString(R.string.errorf, e.getMessage()));
				}
		}

		private static void populateApkMenu(File file, View view, FileBrowser parent) {
				Menu menu = PopupMenuHelper.showPopupMenu(view, R.menu.apk, new ActionSelectListener(file, parent));
				// Session installs use PackageInstaller, which is available from API 21.
				menu.findItem(R.id.install_session).setVisible(Build.VERSION.SDK_INT >= 21);
				ManifestParser mf = new ManifestParser(file);
				// Splitting by architecture is offered only when there is more than one native
				// ABI.
				menu.findItem(R.id.split_arch).setVisible(mf.getNativeLibAbis().size() > 1);
		}

		// True when the path lies on none of the storage volumes
		public static boolean isInternalPath(Context context, String path) {
				String[] spaths = FileUtils.getStorageVolumePaths(context.getApplicationContext());
				// If the volume list cannot be read, the path is treated as not internal.
				if (spaths == null) {
						return false;
				}
				for (String spath : spaths) {
						// This is a plain prefix match on the path string.
						if (path.startsWith(spath)) {
								return false;
						}
				}
				return true;
		}

		public static boolean isKnownPackageFile(File file) {
				return hasHeaderD(file) || hasHeaderE(file) || hasArchiveHeader(file) || hasHeaderG(file);
		}

		public static Uri getFileUri(Context context, File file) {
				if (Build.VERSION.SDK_INT >= 24) {
						return FileProvider.getUriForFile(context, new StringBuffer().append(context.getPackageName()).append(".outprovider").toString(), file);
				}
				return Uri.fromFile(file);
		}

		public static HashSet<Integer> getPackageIds(Context context, String sPath) {
				try {
						PackageManager pm = context.getPackageManager();
						// sPath is looked up as an installed package name, not as a file path.
						PackageInfo packageInfo = pm.getPackageInfo(sPath, 0);
						return FileUtils.getSignatureHashes(context, packageInfo.applicationInfo.sourceDir);
				} catch (Exception ex) {
						ex.printStackTrace();
						// Any failure yields an empty set, never null.
						return new HashSet<>();
				}
		}

		private static void populateApksMenu(File file, View view, FileBrowser parent) {
				// Extraction writes next to the file, so those items depend on whether its folder
				// is writable.
				boolean cw = file.getParentFile().canWrite();
				boolean sdk = Build.VERSION.SDK_INT >= 21;
				String name = splitNameAndExtension(file.getName())[0];
				Menu menu = PopupMenuHelper.showPopupMenu(view, R.menu.apks, new FileActionListener(file, sdk, parent, name, new int[]{1, 2}));
				// This is a case-sensitive suffix check, so ".APKS" does not count as a bundle.
				boolean isApks = file.getName().endsWith(".apks") || file.getName().endsWith(".xapk") || file.getName().endsWith(".apkm");
				menu.findItem(R.id.app_details).setVisible(isApks);
				menu.findItem(R.id.installSplit).setVisible(sdk && isApks);
				menu.findItem(R.id.installnsignSplit).setVisible(sdk && isApks);
				menu.findItem(R.id.antisplit).setVisible(isApks);
				menu.findItem(R.id.decompile).setVisible(isApks);
				menu.findItem(R.id.exhere).setVisible(cw);
				menu.findItem(R.id.extoname).setVisible(cw);
				menu.findItem(R.id.extoname).setTitle(view.getContext().getString(R.string.mextract_zip_to, name));
				// Signing is offered only for files that are not bundles.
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
						// Removing all four keys makes the next dialog show the defaults: default
						// rules, over off, za on, and spinner index 0.
						AppSettings.removePref(context, "optimization_rules");
						AppSettings.removePref(context, "optimization_over");
						AppSettings.removePref(context, "optimization_za");
						AppSettings.removePref(context, "optimization_senl");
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
								FrameworkImportTask task = new FrameworkImportTask(context);
								// This runs on the shared thread pool. If the executor rejects the
								// task, the user is asked to retry instead of crashing.
								task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
						} catch (RejectedExecutionException e) {
								Toaster.showToast(context, R.string.error_try_again);
						}
						// Returning true consumes the click whether or not the task started.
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
						AlertDialogHelper builder = new AlertDialogHelper(context);
						// The scheme is imported only after the user confirms. Cancel does
						// nothing.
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
}
