/*
 * Holds the app's settings as static fields loaded from the default SharedPreferences, and
 * installs what the tools need in the app's files directory: signing keys, aapt and aapt2
 * binaries, a framework file and the editor theme. init reads preferences into the fields, detects
 * the CPU ABI and version, installs files through setupFiles, prepares the thumbnail folder,
 * creates the ProjectService and ends with applyPreferences. applyPreferences can run again later:
 * it rereads the preferences, raises settingsChanged or editorNeedsRefresh when a value differs
 * from the field it replaces, then copies tool paths and options into a.a.d_2.t. The remaining
 * methods are preference getters and setters, dialogs for the license, battery optimization and
 * binary downloads, and a reset that wipes the files directory and installs everything again.
 */
package ru.solranor.apktoom.util;

import a.d.f;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import ru.solranor.apktoom.ApktoolApplication;
import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileSorter;
import ru.solranor.apktoom.service.OngoingNotifier;
import ru.solranor.apktoom.service.ProjectService;
import ru.solranor.apktoom.storage.UsageStore;
import ru.solranor.apktoom.task.BinaryDownloadTask;
import ru.solranor.apktoom.util.files.ResourceUtils;

public class AppSettings {
	
	/**
	 * Version name with the version code in parentheses, e.g. "2.4.0(0)" when package info cannot
	 * be read; setupFiles and ResetRunnable encode it into the checkpoint file.
	 */
	public static String versionInfo;
	/**
	 * Font sizes are in sp as stored, and the Px fields hold the same sizes converted with spToPx;
	 * autoSave is parsed from the string preference auto_save.
	 */
	public static int themeRes, appFontSize, appFontPx, editorFontSize, editorFontPx, autoSave;
	/**
	 * Within this class settingsChanged is set by loadAppSettings and reset only in init; enabled
	 * starts true and nothing here writes it.
	 */
	public static boolean lightTheme, showErrors, wordWrap, scrollbarLeft, enabled = true, showHiddenFiles, roundIcons, settingsChanged, screenOn, refreshing;
	/**
	 * Paths filled by the install steps: aaptPath and aapt2Path by setupAapt and setupAapt2,
	 * pk8Path and keyPath by copyKeyFile for files under key/ starting with defaultKey, and
	 * thumbnailsPath by prepareThumbnails.
	 */
	public static String aaptPath, pk8Path, keyPath, defaultKey, language, thumbnailsPath, aapt2Path;
	/**
	 * frameworkPath is the framework directory, not the apk inside it; cpuAbi is the detected ABI
	 * string used to pick binary assets; cachePath is the app cache directory.
	 */
	public static String dateFormat, editorTheme, themePath, projectPath, frameworkPath, cpuAbi, screenOrientation, cachePath;
	/**
	 * Created in init before applyPreferences, because loadAppSettings passes the restored project
	 * path to it.
	 */
	public static ProjectService projectService;
	/**
	 * clearPreview is the age in whole days at which thumbnails are deleted, 7 by default.
	 */
	public static int bufferSize, clearPreview;
	public static boolean fileSizeFlag, iconsOutline, nonPrintingChars, lineNumbers, fastScroll, scaling, keyboardSuggestions, editorNeedsRefresh;
	public static boolean quickPanel, editorCaps, editorState, editorMagnifier, highlightColors, fixLineNumbers, useAapt2, analyzeAllSmali;
	/**
	 * Set to Typeface.DEFAULT in init so that checkEditorChanges has a non-null value to compare
	 * the newly built typeface against.
	 */
	public static Typeface typeface;
	/**
	 * outputDirectory is null while unset; loadEditorPrefs turns an empty stored string into null.
	 */
	public static String outputDirectory, versionName, userAgent;
	// "service_base_url": when set (e.g. "http://127.0.0.1:8080"), it replaces the scheme and host
	// of the online service URLs passed through serviceUrl; empty means the real hosts.
	public static String serviceBaseUrl = "";
	public static boolean dirsSize;
	/**
	 * Time in ms when the cached user agent was stored, read from system_ua_time.
	 */
	private static long uaTime;

	public static String serviceUrl(String url) {
		return serviceBaseUrl == null || serviceBaseUrl.isEmpty() ? url : url.replaceFirst("^[a-z]+://[^/]+", serviceBaseUrl);
	}

	/**
	 * Every preference helper here goes to the default SharedPreferences of the given context, so
	 * all keys share one store.
	 */
	public static int getPrefInt(Context context, String key, int def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, def);		
	}
	
	public static long getPrefLong(Context context, String key, long def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, def);		
	}

	/**
	 * With use_monospace on, which is the default, it loads monospace.ttf from assets and falls
	 * back to the system monospace face if loading throws; with it off it returns the default
	 * face. The result is never null.
	 */
	public static Typeface createTypeface(SharedPreferences prefs, Context context) {
		Typeface tface = null;
		if (prefs.getBoolean("use_monospace", true)) {
			try {
				tface = Typeface.createFromAsset(context.getAssets(), "monospace.ttf");
			} catch (Exception e2) {
				tface = Typeface.MONOSPACE;
			}
		} else {
			tface = Typeface.DEFAULT;
		}
		return tface;
	}

	/**
	 * The key depends on the card index: 0 reads home_dir, 2 reads home_dir_2. The default is
	 * path[sdcard] when that index exists, otherwise the external storage root; e.g. sdcard 3 with
	 * a 2-element array falls back to the root.
	 */
	public static String getHomeDir(Context context, int sdcard, String[] path) {
		String def = null;
		if ((path != null) && (sdcard < path.length)) {
			def = path[sdcard];
		} else {
			def = Environment.getExternalStorageDirectory().getAbsolutePath();
		}
		return getPrefString(context, "home_dir" + (sdcard > 0 ? "_" + sdcard : ""), def);
	}

	public static String getPrefString(Context context, String key, String def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, def);
	}

	/**
	 * Walks an asset folder depth-first and returns leaf paths joined with "/": an entry whose own
	 * listing is empty is added itself, otherwise its children replace it, so an empty asset
	 * folder also appears as a path. An exception while listing path itself returns null; a nested
	 * call that returns null is treated like an empty listing and its entry is added as a leaf.
	 */
	public static List<String> listAssetFiles(AssetManager amgr, String path) {
		try {
			List<String> result = new ArrayList<String>();
			String[] list = amgr.list(path);
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					List<String> files = listAssetFiles(amgr, path + "/" + list[i]);
					if (files != null && !files.isEmpty()) {
						result.addAll(files);
					} else {
						result.add(path + "/" + list[i]);
					}
				}
			}
			return result;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Age is truncated to whole days by toDays, so with days = 7 a file 7 days 3 hours old is
	 * deleted and one 6 days 23 hours old stays; days = 0 removes every entry not dated in the
	 * future. thumbnailsPath must already be set, which prepareThumbnails does.
	 */
	public static void deleteOldThumbnails(int days) {
		File thumbnails = new File(thumbnailsPath);
		if (thumbnails.exists() && thumbnails.isDirectory()) {
			File[] files = thumbnails.listFiles();
			if (files != null) {
				long currentTime = System.currentTimeMillis();
				for (int i = 0; i < files.length; i++) {
					File thumbnail = files[i];
					long old = currentTime - thumbnail.lastModified();
					long diff = TimeUnit.MILLISECONDS.toDays(old);
					if (diff >= days) {
						thumbnail.delete();
					}
				}
			}
		}
	}

	/**
	 * ResetRunnable is posted 100 ms later on a Handler bound to the calling thread's looper; the
	 * delay lets the non-cancelable dialog appear before the reset blocks that thread while it
	 * deletes and copies files.
	 */
	public static void showProgressDialog(Activity context) {
		LayoutInflater inflater = context.getLayoutInflater();
		View view = inflater.inflate(R.layout.search_progress, null);
		TextView tv = view.findViewById(R.id.searchprogressTextView1);
		tv.setText(R.string.mplease_wait);
		AlertDialog dialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();	
		dialog.show();
		new Handler().postDelayed(new ResetRunnable(context, dialog), 100);
	}

	/**
	 * Order matters: loadAppSettings updates useAapt2 and other fields first, so the binary choice
	 * below reads the new value. The aapt paths and frameworkPath must already be set by
	 * setupFiles, which is why init calls this last.
	 */
	public static void applyPreferences(Context context) {

		SharedPreferences prefs = PreferenceManager
			.getDefaultSharedPreferences(context);

		AppSettings.loadAppSettings(prefs, context);

		AppSettings.checkEditorChanges(prefs, context);

		AppSettings.loadEditorPrefs(prefs);

		// The key is read exactly as spelled; another spelling would read the default comparator
		// 0.
		FileSorter.setDefaultComparator(prefs.getInt("defaultCompator", 0));

		a.a.d_2 t = a.a.d_2.t;
		// useAapt2 selects which binary goes into the shared instance: aapt2Path with 2, or
		// aaptPath with 1.
		if (useAapt2) {
			t.r = aapt2Path;
			t.s = 2;
		} else {
			t.r = aaptPath;
			t.s = 1;
		}

		t.p = frameworkPath;

	}

	/**
	 * The checkpoint marks a prepared files directory, and only its existence as a regular file is
	 * checked. When it is missing or is a directory, everything in the directory is deleted, the
	 * checkpoint is written, load_aapts_dialog is cleared and the editor theme is reset to "new".
	 * Each install step then runs in its own try, and the usage store is loaded from assets.
	 */
	public static void setupFiles(Context context, AssetManager assets, File files) {
		try {

			File checkpoint = new File(files, ".checkpoint_2");
			if (!checkpoint.exists() || checkpoint.isDirectory()) {
				File[] deleteAll = files.listFiles();
				if (deleteAll != null) {
					for (int i = 0; i < deleteAll.length; i++) {
						if (deleteAll[i].isDirectory()) {
							f.a(deleteAll[i]);
						} else {
							deleteAll[i].delete();
						}
					}
				}
				checkpoint.createNewFile();
				// The content is versionInfo encoded with the file name; this method never reads
				// it back, it only tests that the file exists.
				ResourceUtils.writeFileUtf8(checkpoint, TextCodec.encode(versionInfo, checkpoint.getName()));
				AppSettings.removePref(context, "load_aapts_dialog");
				AppSettings.setPrefString(context, "editor_theme", "new");
				editorTheme = "new";
				// themePath must follow the reset theme so that copyEditorTheme below installs and
				// points at the same file.
				themePath = new File(files, "theme/" + editorTheme + ".json").getAbsolutePath();
			}

			// copyKeys depends on defaultKey, and setupAapt and setupAapt2 on cpuAbi, so init sets
			// those fields before calling this method.
			try { AppSettings.copyKeys(assets, files); } catch (Exception e) { e.printStackTrace(); }

			try { AppSettings.setupAapt(context, assets, files); } catch (Exception e) { e.printStackTrace(); }
			try { AppSettings.setupAapt2(context, assets, files); } catch (Exception e) { e.printStackTrace(); }
			try { AppSettings.setupFramework(context, assets, files); } catch (Exception e) { e.printStackTrace(); }

			try { AppSettings.copyEditorTheme(context, assets, files); } catch (Exception e) { e.printStackTrace(); }

			UsageStore.load(assets);
			UsageStore.init();

		} catch (Exception e) {
			// Each install step catches its own exception, so a failed step does not skip the others,
			// though setupFiles can still leave keys, binaries, framework or theme partly installed.
			e.printStackTrace();
		}
	}

	/**
	 * With app false and license_version at least 1, no dialog appears and yes runs at once.
	 * Otherwise the agreement text from assets is shown, and only with app true can it be
	 * cancelled. Without yes the positive button is a plain OK with no action, and the refuse
	 * button exists only when no is given. The neutral button's click handler is attached after
	 * show.
	 */
	public static void showLicenseDialog(Context c, Runnable yes, Runnable no, boolean app) {
		if (!app && (AppSettings.getPrefInt(c, "license_version", 0) >= 1)) {
			if ((yes != null) && (yes instanceof Runnable)) yes.run();
			return;
		}
		String text = AppUtils.readAssetText("agreement.txt", c);
		AlertDialogHelper dialogHelper = new AlertDialogHelper(c);
		dialogHelper.setTitle(R.string.license_agreement);
		dialogHelper.setLinkifiedMessage(text);
		dialogHelper.setCancelable(app);
		if (yes != null) {
			dialogHelper.setPositiveButton(R.string.license_accept, yes);
		} else {
			dialogHelper.setPositiveButtonText(R.string.ok);
		}
		if (no != null) {
			dialogHelper.setNegativeButton(R.string.license_refuse, no);
		}
		dialogHelper.setNeutralButton(R.string.mtranslation, null);
		dialogHelper.show();
		dialogHelper.getNeutralButton().setOnClickListener(new TranslateClickListener(c));
	}

	/**
	 * Opens a translation page for the agreement in the current app language through
	 * AppUtils.openUrl.
	 */
	static class TranslateClickListener implements android.view.View.OnClickListener {

		private final Context c;

		TranslateClickListener(Context context) {
			c = context;
		}

		@Override
		public void onClick(View container) {
			AppUtils.openUrl(c, "https://translate.google.com/translate?u=https%3A%2F%2Fdeveloper.example%2Fapktool%2Fagreement%2F&hl=" + AppUtils.getLanguage(c));
		}

	}

	/**
	 * Writes use commit, which persists synchronously before returning, so a read right after sees
	 * the value; all the setters below do the same.
	 */
	public static void removePref(Context context, String key) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.remove(key);
		editor.commit();		
	}

	public static void setPrefFloat(Context context, String key, float value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putFloat(key, value);
		editor.commit();		
	}

	/**
	 * Runs only on API 23 and above. With force, a settings screen opens directly; without it, a
	 * reminder dialog appears only while new_optimization_dialog is true and the app is not yet
	 * exempt. An exempt app gets the general optimization settings list, otherwise a request for
	 * this package; failing to start either screen shows an error toast instead of throwing.
	 */
	public static void checkBatteryOptimization(Context context, boolean force) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (AppSettings.getPrefBoolean(context, "new_optimization_dialog", true) || force) {
				String packageName = context.getPackageName();
				PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				if (force) {
					try {
						if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
							// FLAG_ACTIVITY_NEW_TASK allows starting the screen from a
							// non-Activity context such as the application.
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						} else {
							Intent intent = new Intent();
							intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
							intent.setData(Uri.parse("package:" + packageName));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					} catch (Exception e) {
						Toaster.show(context, R.string.error);
					}
				} else {
					if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
						new AlertDialog.Builder(context)
							.setTitle(R.string.attention)
							.setMessage(R.string.optimization_notice)
							.setPositiveButton(R.string.yes, new OptimizationClickListener(powerManager, packageName, context))
							.setNegativeButton(R.string.no, (DialogInterface.OnClickListener) null)
							.setNeutralButton(R.string.not_remind, new OptimizationDismissListener(context))
							.setCancelable(false)
							.create()
							.show();
					}
				}
			}
		}
	}
	
	/**
	 * Repeats the forced branch of checkBatteryOptimization, rechecking the exemption at click
	 * time, and dismisses the dialog whether or not the screen opened.
	 */
	static class OptimizationClickListener implements DialogInterface.OnClickListener {

		private final Context c;

		private final PowerManager powerManager;
		private final String packageName;

		OptimizationClickListener(PowerManager pm, String name, Context context) {
			powerManager = pm;
			packageName = name;
			c = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			try {
				if (powerManager.isIgnoringBatteryOptimizations(packageName)) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(intent);
				} else {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
					intent.setData(Uri.parse("package:" + packageName));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					c.startActivity(intent);
				}
			} catch (Exception e) {
				Toaster.show(c, R.string.error);
			}
			dialog.dismiss();

		}

	}

	/**
	 * Clearing new_optimization_dialog stops later non-forced checks from showing the reminder.
	 */
	static class OptimizationDismissListener implements DialogInterface.OnClickListener {

		private final Context c;

		OptimizationDismissListener(Context context) {
			c = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			AppSettings.setPrefBoolean(c, "new_optimization_dialog", false);
			dialog.dismiss();
		}

	}

	/**
	 * With app true, only binaries still at their bundled path are offered: a path ending in _64
	 * or _usr is skipped, and if both are skipped no dialog appears; aaptPath and aapt2Path must
	 * be set. With app false both are offered. tmp names the ABI folder of the download, the
	 * checkbox picks the sdk33 variant, and the never-remind button exists only for app calls.
	 */
	public static void showBinaryLoadDialog(Context context, boolean app, String tmp) {

		List<String> s = new ArrayList<String>();
		if (app) {
			if (!aaptPath.endsWith("_64") && !aaptPath.endsWith("_usr")) {
				s.add("aapt");
			}
			if (!aapt2Path.endsWith("_64") && !aapt2Path.endsWith("_usr")) {
				s.add("aapt2");
			}
		} else {
			s.add("aapt");
			s.add("aapt2");
		}

		if (!s.isEmpty()) {

			View view = LayoutInflater.from(context).inflate(R.layout.alert, null);

			TextView tv = view.findViewById(R.id.alertTextView1);
			tv.setText(R.string.load_binaries);

			CheckBox sdk33 = view.findViewById(R.id.alertCheckBox1);
			sdk33.setVisibility(View.VISIBLE);

			AlertDialog.Builder b = new AlertDialog.Builder(context)
				.setTitle(R.string.attention)
				.setView(view)
				.setPositiveButton(R.string.mupdate_down, new BinaryInstallListener(tmp, sdk33, context, app, s))
				.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
				.setCancelable(true);

			if (app) {
				b.setNeutralButton(R.string.not_remind, new LoadAaptsDismissListener(context));
			}

			b.create().show();
		}

	}
	
	/**
	 * Runs the reset on the thread that posted it: wipes the files directory, writes a fresh
	 * checkpoint and resets the theme, after which setupFiles finds the checkpoint, skips its own
	 * wipe and reinstalls everything. It then closes the wait dialog and, for arm64-v8a, x86-64 or
	 * x86_64, offers the 64-bit binary download with cpuAbi as the folder.
	 */
	static class ResetRunnable implements Runnable {

		private final Activity context;
		private final AlertDialog dialog;

		ResetRunnable(Activity activity, AlertDialog ad) {
			context = activity;
			dialog = ad;
		}

		@Override
		public void run() {

			File files = context.getFilesDir();

			if (files.isDirectory()) {
				File[] deleteAll = files.listFiles();
				for (int i = 0; i < deleteAll.length; i++) {
					if (deleteAll[i].isDirectory()) {
						f.a(deleteAll[i]);
					} else {
						deleteAll[i].delete();
					}
				}
			}

			File checkpoint = new File(files, ".checkpoint_2");
			try {
				checkpoint.createNewFile();
			} catch (IOException e) {}
			// Writing the checkpoint before setupFiles keeps setupFiles from wiping the directory
			// a second time.
			ResourceUtils.writeFileUtf8(checkpoint, TextCodec.encode(versionInfo, checkpoint.getName()));
			AppSettings.removePref(context, "load_aapts_dialog");
			AppSettings.setPrefString(context, "editor_theme", "new");
			editorTheme = "new";
			themePath = new File(files, "theme/" + editorTheme + ".json").getAbsolutePath();
			AppSettings.setupFiles(context, context.getAssets(), files);
			// Recreates the thumbnails folder deleted above and sets thumbnailsPath again.
			AppSettings.prepareThumbnails(files);

			dialog.cancel();
			Toaster.showText(context, context.getString(R.string.complete));

			if ((cpuAbi.equals("arm64-v8a")) || (cpuAbi.equals("x86-64")) || (cpuAbi.equals("x86_64"))) {
				AppSettings.showBinaryLoadDialog(context, true, cpuAbi);
			}

		}

	}

	/**
	 * Builds the download path from the ABI folder: tmp arm64-v8a gives /bin/arm64-v8a/, or
	 * /bin/arm64-v8a/sdk33/ with the box checked. Files go to bin in the files directory and are
	 * installed on success only for app calls. keepTempFile is true when "64" occurs after index
	 * 0: arm64-v8a (index 3) and x86_64 (index 4) keep it, x86 (-1) does not. A rejected task
	 * shows a retry toast.
	 */
	static class BinaryInstallListener implements DialogInterface.OnClickListener {

		private final String tmp;
		private final CheckBox sdk33;
		private final boolean app;
		private final List s;
		private final Context context;

		BinaryInstallListener(String tmp, CheckBox sdk33, Context c, boolean app, List s) {
			this.tmp = tmp;
			this.sdk33= sdk33;
			this.context = c;
			this.app = app;
			this.s = s;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {

			dialog.dismiss();

			String prepath = "/bin/" + tmp + "/";
			String path = sdk33.isChecked() ? prepath + "sdk33/" : prepath;
			BinaryDownloadTask task = new BinaryDownloadTask(context, new File(context.getFilesDir(), "bin"), path);
			task.setInstallOnSuccess(app);
			task.setKeepTempFile(tmp.indexOf("64") > 0);
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (String[]) s.toArray(new String[s.size()]));
			} catch (RejectedExecutionException e) {
				Toaster.show(context, R.string.error_try_again);
			}

		}
	}

	static class LoadAaptsDismissListener implements DialogInterface.OnClickListener {

		private final Context c;

		LoadAaptsDismissListener(Context context) {
			c = context;
		}

		@Override
		public void onClick(DialogInterface dialog, int id) {
			AppSettings.setPrefBoolean(c, "load_aapts_dialog", false);
			dialog.dismiss();
		}

	}

	/**
	 * Reads options into fields of the shared a.a.d_2 instance and the output directory; an empty
	 * output_directory counts as unset, so ensureOutputDirectory treats it like a missing one.
	 */
	private static void loadEditorPrefs(SharedPreferences prefs) {
		a.a.d_2 t = a.a.d_2.t;
		t.e = prefs.getBoolean("copyOriginalFiles", false);
		t.f = prefs.getBoolean("copy_original_sign", true);
		t.g = prefs.getBoolean("copy_original_mf", true);		
		t.c = prefs.getBoolean("debug_mode", false);
		t.d = prefs.getBoolean("verbose_mode", false);
		t.m = prefs.getBoolean("add_nsc", false);
		t.n = prefs.getBoolean("add_nsc_ex", true);
		analyzeAllSmali = prefs.getBoolean("analysis_all_smali", false);
		outputDirectory = prefs.getString("output_directory", null);
		if (outputDirectory != null && outputDirectory.equals("")) {
			outputDirectory = null;
		}
	}

	/**
	 * Copies each file under the key asset folder to the same relative path below files, skipping
	 * copies already present, and records the default key paths through copyKeyFile.
	 */
	public static void copyKeys(AssetManager amgr, File files) throws IOException {
		List<String> keys = listAssetFiles(amgr, "key");
		for (String key : keys) {
			copyKeyFile(amgr, files, key);
		}
	}

	/**
	 * A name belongs to the default key when it starts with key/ plus defaultKey; with testkey,
	 * key/testkey.pk8 sets pk8Path and any other matching file sets keyPath. Both branches set the
	 * path, so an existing copy still updates the fields after defaultKey changes.
	 */
	private static void copyKeyFile(AssetManager amgr,
									File base,
									String name)
		throws IOException {
		boolean def = name.startsWith("key/" + defaultKey);
		File out = new File(base, name);
		if (!out.exists() || !out.isFile()) {
			out.getParentFile().mkdirs();
			AppUtils.copyAsset(amgr, name, out);

			if (def) {
				if (name.endsWith(".pk8")) {
					pk8Path = out.getAbsolutePath();
				} else {
					keyPath = out.getAbsolutePath();
				}
			}

		} else {
			if (def) {
				if (name.endsWith(".pk8")) {
					pk8Path = out.getAbsolutePath();
				} else {
					keyPath = out.getAbsolutePath();
				}
			}
		}
	}

	/**
	 * Updates the field, the project service and the stored projectPath together; projectService
	 * must already exist.
	 */
	public static void setProjectPath(String value, Context context) {
		projectPath = value;
		projectService.setProject(projectPath);
		setPrefString(context, "projectPath", projectPath);
	}

	/**
	 * Order matters: cpuAbi, defaultKey, editorTheme and versionInfo are all read by setupFiles;
	 * prepareThumbnails must set thumbnailsPath before applyPreferences prunes it; and
	 * projectService must exist before applyPreferences restores the project. Editor fields are
	 * read here so the first checkEditorChanges compares against stored values rather than
	 * defaults.
	 */
	public static void init(ApktoolApplication app) {
		long time = System.currentTimeMillis();
		AppSettings.settingsChanged = false;

		AppSettings.wordWrap = AppSettings.getPrefBoolean(app, "is_wordwrap", false);
		AppSettings.lineNumbers = AppSettings.getPrefBoolean(app, "editor_line_num", true);
		AppSettings.fixLineNumbers = AppSettings.getPrefBoolean(app, "editor_fix_line_num", false);
		AppSettings.keyboardSuggestions = AppSettings.getPrefBoolean(app, "keyboard_suggestions", false);
		AppSettings.editorNeedsRefresh = false;

		AppSettings.cpuAbi = getCpuAbi();
		AppSettings.lightTheme = AppUtils.isLightTheme(app);
		themeRes = lightTheme ? R.style.AppThemeLight : R.style.AppTheme;

		AppSettings.useAapt2 = AppSettings.getPrefBoolean(app, "use_aapt2", false);

		AppSettings.appFontSize = AppSettings.getPrefInt(app, "napp_fontsz", 16);
		AppSettings.appFontPx = AppUtils.spToPx(app, AppSettings.appFontSize);

		AppSettings.editorFontSize = AppSettings.getPrefInt(app, "nfont_size", 14);
		clearPreview = getPrefInt(app, "clear_preview", 7);
		AppSettings.editorFontPx = AppUtils.spToPx(app, AppSettings.editorFontSize);
		// auto_save is stored as a string and must parse as an integer, such as "15".
		AppSettings.autoSave = Integer.parseInt(AppSettings.getPrefString(app, "auto_save", "15"));
		AppSettings.bufferSize = AppSettings.getPrefInt(app, "buffer_size", 10);
		AppSettings.showErrors = AppSettings.getPrefBoolean(app, "show_errors", false);
		AppSettings.scrollbarLeft = AppSettings.getPrefBoolean(app, "scrollbar_left", false);
		// getLanguage stores the device's language as "lang" on the first start, so that the value read
		// here and the one applyPreferences reads agree
		AppUtils.getLanguage(app);
		AppSettings.language = AppSettings.getPrefString(app, "lang", "en");

		AppSettings.defaultKey = AppSettings.getPrefString(app, "default_key", "testkey");

		AppSettings.editorTheme = AppSettings.getPrefString(app, "editor_theme", "new");
		AppSettings.themePath = new File(app.getFilesDir(), "theme/" + editorTheme + ".json").getAbsolutePath();

		AppSettings.showHiddenFiles = AppSettings.getPrefBoolean(app, "hide_files", true);
		AppSettings.roundIcons = AppSettings.getPrefBoolean(app, "round_icons", false);
		AppSettings.dirsSize = AppSettings.getPrefBoolean(app, "dirs_size", false);
		AppSettings.screenOn = AppSettings.getPrefBoolean(app, "screen_on", false);
		AppSettings.iconsOutline = AppSettings.getPrefBoolean(app, "icons_outline", true);
		AppSettings.refreshing = AppSettings.getPrefBoolean(app, "refreshing", true);

		AppSettings.nonPrintingChars = AppSettings.getPrefBoolean(app, "non_printing_chars", false);
		AppSettings.fastScroll = AppSettings.getPrefBoolean(app, "fast_scroll", true);
		AppSettings.scaling = AppSettings.getPrefBoolean(app, "scaling", true);
		AppSettings.highlightColors = AppSettings.getPrefBoolean(app, "editor_hlcolors", true);
		// Set to DEFAULT rather than through createTypeface; checkEditorChanges builds the real
		// face and compares it with this one.
		AppSettings.typeface = Typeface.DEFAULT;

		AppSettings.quickPanel = AppSettings.getPrefBoolean(app, "quick_panel", true);
		AppSettings.editorState = AppSettings.getPrefBoolean(app, "editor_state", true);
		AppSettings.editorCaps = AppSettings.getPrefBoolean(app, "editor_caps", false);
		AppSettings.editorMagnifier = AppSettings.getPrefBoolean(app, "editor_magnifier", false);

		AppSettings.dateFormat = AppSettings.getPrefString(app, "date_format", "yyyy/MM/dd HH:mm");
		AppSettings.screenOrientation = AppSettings.getPrefString(app, "screen_orientation", "0");
		AppSettings.fileSizeFlag = AppSettings.getPrefString(app, "file_size", "0").equals("1");
		cachePath = app.getCacheDir().getAbsolutePath();

		loadVersion(app);

		userAgent = AppSettings.getPrefString(app, "system_ua", null);
		uaTime = getPrefLong(app, "system_ua_time", 0L);
		// The cached user agent expires after 7 days, 604,800,000 ms; a missing or expired one is
		// rebuilt from a WebView and stored with the current time, and a WebView failure falls
		// back to the fixed string below.
		if (time - uaTime > 1000L * 60L * 60L * 24L * 7L) { //неделя
			userAgent = null;
		}
		if (userAgent == null) {
			try {
				userAgent = new WebView(app).getSettings().getUserAgentString();
			} catch (Exception e) {
				userAgent = "Mozilla/5.0 (Linux; Android 10) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.119 Mobile Safari/537.36 Apktool_M_Default";
			}
			setPrefString(app, "system_ua", userAgent);
			setPrefLong(app, "system_ua_time", time);
		}

		// A stored default_key of releasekey is replaced by editorkey in both the preference and
		// the field, before setupFiles copies keys for it.
		if (AppSettings.defaultKey.equals("releasekey")) {
			setPrefString(app, "default_key", "editorkey");
			defaultKey = "editorkey";
		}

		// The notification channel is created before ProjectService receives the notifier.
		OngoingNotifier notifier = new OngoingNotifier(app);
		notifier.createChannel(app.getText(R.string.smali_snalysis), app.getText(R.string.smali_snalysis_desc));

		setupFiles(app, app.getAssets(), app.getFilesDir());

		prepareThumbnails(app.getFilesDir());

		projectService = new ProjectService(notifier, androidx.core.content.ContextCompat.getMainExecutor(app));

		applyPreferences(app);

	}

	/**
	 * Re-copies the framework only if it is absent, using the activity from
	 * MainActivity.getInstance; any exception makes it return false.
	 */
	public static boolean reloadAssets() {
		boolean result = false;
		try {
			MainActivity context = MainActivity.getInstance();
			File files = context.getFilesDir();
			AppSettings.setupFramework(context, context.getAssets(), files);
			result = true;
		} catch (Exception e) {}
		return result;
	}

	public static boolean getPrefBoolean(Context context, String key, boolean def) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, def);		
	}

	/**
	 * Acts only while outputDirectory is null: it uses Apktool_M at the external storage root,
	 * creating it if absent. If that name exists as a plain file, or mkdirs fails, outputDirectory
	 * stays null.
	 */
	public static void ensureOutputDirectory(Context context) {
		if (outputDirectory == null) {
			try {
				File out = new File(Environment.getExternalStorageDirectory(), "Apktool_M");
				if (out.exists()) {
					if (out.isDirectory()) {
						setOutputDirectory(out.getAbsolutePath(), context);
					}
				} else {
					if (out.mkdirs()) {
						setOutputDirectory(out.getAbsolutePath(), context);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Deletes the whole bin folder, including any _64 or _usr binaries, so setupAapt and
	 * setupAapt2 fall through to copying the bundled assets for the current ABI; any exception
	 * returns false.
	 */
	public static boolean reinstallBinaries() {
		boolean result = false;
		try {
			MainActivity context = MainActivity.getInstance();
			File files = context.getFilesDir();
			File bin = new File(files, "bin");
			if (bin.isDirectory()) {
				f.a(bin);
			} else {
				bin.delete();
			}
			AppSettings.setupAapt(context, context.getAssets(), files);
			AppSettings.setupAapt2(context, context.getAssets(), files);
			result = true;
		} catch (Exception e) {}
		return result;
	}

	/**
	 * An existing theme file is used as it is. When it is missing, a name not in
	 * editor_themes_values is reset to "new" in both preference and field before the asset
	 * themes/<name>.json is copied; e.g. a stored theme "x" with no file becomes "new".
	 */
	public static void copyEditorTheme(Context c, AssetManager amgr, File files) throws IOException {
		File out = new File(files, "theme/" + editorTheme + ".json");
		if (!out.isFile()) {
			String[] values = c.getResources().getStringArray(R.array.editor_themes_values);
			boolean found = false;
			for (int i = 0; i < values.length; i++) {
				if (editorTheme.equals(values[i])) {
					found = true;
					break;
				}
			}
			if (!found) {
				setPrefString(c, "editor_theme", "new");
				editorTheme = "new";
				out = new File(files, "theme/" + editorTheme + ".json");
			}
			out.getParentFile().mkdirs();
			AppUtils.copyAsset(amgr, "themes/" + editorTheme + ".json", out);
			themePath = out.getAbsolutePath();
		} else {
			themePath = out.getAbsolutePath();
		}
	}

	public static void setPrefInt(Context context, String key, int value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public static void setPrefLong(Context context, String key, long value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putLong(key, value);
		editor.commit();
	}

	public static void setPrefString(Context context, String key, String value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString(key, value);
		editor.commit();	
	}

	public static void setPrefBoolean(Context context, String key, boolean value) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(key, value);
		editor.commit();	
	}

	/**
	 * Compares each editor preference with its field, sets editorNeedsRefresh on any difference
	 * and then stores the new value; the flag is only raised here, never cleared.
	 */
	private static void checkEditorChanges(SharedPreferences prefs, Context context) {

		int editorFontSz = prefs.getInt("nfont_size", 14);
		if (AppSettings.editorFontSize != editorFontSz) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.editorFontSize = editorFontSz;
		AppSettings.editorFontPx = AppUtils.spToPx(context, AppSettings.editorFontSize);

		int autoSv = Integer.parseInt(prefs.getString("auto_save", "15"));
		if (AppSettings.autoSave != autoSv) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.autoSave = autoSv;		

		boolean wordW = prefs.getBoolean("is_wordwrap", false);
		// !old ? new : !new is true exactly when the two differ: old false and new true gives
		// true, old true and new true gives false.
		if (!AppSettings.wordWrap ? wordW : !wordW) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.wordWrap = wordW;

		boolean lineNum = prefs.getBoolean("editor_line_num", true);
		if (!AppSettings.lineNumbers ? lineNum : !lineNum) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.lineNumbers = lineNum;

		boolean fixLineNum = prefs.getBoolean("editor_fix_line_num", false);
		if (!AppSettings.fixLineNumbers ? fixLineNum: !fixLineNum) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.fixLineNumbers = fixLineNum;

		boolean ksug = prefs.getBoolean("keyboard_suggestions", false);
		if (!AppSettings.keyboardSuggestions ? ksug : !ksug) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.keyboardSuggestions = ksug;

		boolean npc = prefs.getBoolean("non_printing_chars", false);
		if (!AppSettings.nonPrintingChars ? npc : !npc) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.nonPrintingChars = npc;

		boolean fastScr = prefs.getBoolean("fast_scroll", true);
		if (!AppSettings.fastScroll ? fastScr : !fastScr) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.fastScroll = fastScr;

		boolean scal = prefs.getBoolean("scaling", true);
		if (!AppSettings.scaling ? scal : !scal) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.scaling = scal;

		boolean hlc = prefs.getBoolean("editor_hlcolors", true);
		if (!AppSettings.highlightColors ? hlc : !hlc) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.highlightColors = hlc;

		boolean qp = prefs.getBoolean("quick_panel", true);
		if (!AppSettings.quickPanel ? qp : !qp) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.quickPanel = qp;

		boolean es = prefs.getBoolean("editor_state", true);
		if (!AppSettings.editorState ? es : !es) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.editorState = es;

		boolean ec = prefs.getBoolean("editor_caps", false);
		if (!AppSettings.editorCaps ? ec : !ec) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.editorCaps = ec;

		boolean em = prefs.getBoolean("editor_magnifier", false);
		if (!AppSettings.editorMagnifier ? em : !em) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.editorMagnifier = em;

		// typeface must be non-null here, which init ensures by setting DEFAULT.
		Typeface tf = createTypeface(prefs, context);
		if (!AppSettings.typeface.equals(tf)) {
			AppSettings.editorNeedsRefresh = true;
		}
		AppSettings.typeface = tf;

	}

	/**
	 * A plain file named thumbnails is replaced by a directory; then thumbnailsPath is set and
	 * entries older than clearPreview days are removed.
	 */
	private static void prepareThumbnails(File files) {
		File thumbnails = new File(files, "thumbnails");
		if (thumbnails.exists() && !thumbnails.isDirectory()) {
			thumbnails.delete();
			thumbnails.mkdir();
		}
		if (!thumbnails.exists()) {
			thumbnails.mkdir();
		}
		AppSettings.thumbnailsPath = thumbnails.getAbsolutePath();

		deleteOldThumbnails(clearPreview);
	}

	public static void setOutputDirectory(String path, Context context) {
		outputDirectory = path;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putString("output_directory", path);
		editor.commit();
	}

	/**
	 * Below API 21 it reads Build.CPU_ABI, otherwise the first and most preferred entry of
	 * SUPPORTED_ABIS; any exception there falls back to detectCpuArch.
	 */
	private static String getCpuAbi() {
		String cpuAbi = "";
		try {
			if (Build.VERSION.SDK_INT < 21) {
				cpuAbi = Build.CPU_ABI;
			} else {
				cpuAbi = Build.SUPPORTED_ABIS[0];
			}
		} catch (Exception e) {
			cpuAbi = detectCpuArch();
		}
		return cpuAbi;
	}

	/**
	 * Falls back to name 2.4.0 and code 0 when package info cannot be read; name 3.1 with code 42
	 * gives versionInfo 3.1(42).
	 */
	private static void loadVersion(Context c) {
		String vn = "2.4.0";
		int vc = 0;
		try {
			PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
			vc = pInfo.versionCode;
			vn = pInfo.versionName;
		} catch (Exception e) {}
		versionInfo = vn + "(" + vc + ")";
		versionName = vn;
	}

	/**
	 * The framework lives at framework/1.apk, copied from the resources.amres asset when absent;
	 * frameworkPath names the folder, not the file.
	 */
	private static void setupFramework(Context context, AssetManager assets, File files) throws IOException {

		File framework = new File(files, "framework/1.apk");

		if (framework.exists() && framework.isFile()) {
			frameworkPath = framework.getParentFile().getAbsolutePath();
		} else {
			File dir = framework.getParentFile();
			dir.mkdirs();
			AppUtils.copyAsset(assets, "resources.amres", framework);
			frameworkPath = dir.getAbsolutePath();
		}

	}

	/**
	 * Reads app-wide settings, sets settingsChanged when a shown value differs from its field, and
	 * stores the new value. It also prunes thumbnails with the new age, recopies keys when
	 * default_key changes, and restores the project path.
	 */
	private static void loadAppSettings(SharedPreferences prefs, Context context) {

		bufferSize = prefs.getInt("buffer_size", 10);

		// Read on every apply, so a changed service_base_url affects later serviceUrl calls
		// without a restart.
		serviceBaseUrl = prefs.getString("service_base_url", "");

		screenOn = prefs.getBoolean("screen_on", false);

		int clearPreview2 = prefs.getInt("clear_preview", 7);
		clearPreview = clearPreview2;
		deleteOldThumbnails(clearPreview);

		String lang = prefs.getString("lang", "en");
		if (!lang.equals(language)) {
			settingsChanged = true;
		}
		language = lang;

		int appFontSz = prefs.getInt("napp_fontsz", 16);
		if (AppSettings.appFontSize != appFontSz) {
			settingsChanged = true;
		}
		AppSettings.appFontSize = appFontSz;
		AppSettings.appFontPx = AppUtils.spToPx(context, AppSettings.appFontSize);

		boolean dt = AppUtils.isLightTheme(context);
		themeRes = dt ? R.style.AppThemeLight : R.style.AppTheme;
		// Same XOR form as in checkEditorChanges: settingsChanged is set only when the stored
		// lightTheme differs from the freshly read value.
		if (!dt ? lightTheme : !lightTheme) {
			settingsChanged = true;
		}
		lightTheme = dt;

		boolean hf = prefs.getBoolean("hide_files", true);
		if (!hf ? showHiddenFiles : !showHiddenFiles) {
			settingsChanged = true;
		}
		showHiddenFiles = hf;

		boolean ri = prefs.getBoolean("round_icons", false);
		if (!ri ? roundIcons : !roundIcons) {
			settingsChanged = true;
		}
		roundIcons = ri;

		boolean ds = prefs.getBoolean("dirs_size", false);
		if (!ds ? dirsSize : !dirsSize) {
			settingsChanged = true;
		}
		dirsSize = ds;

		boolean io = prefs.getBoolean("icons_outline", true);
		if (!io ? iconsOutline : !iconsOutline) {
			settingsChanged = true;
		}
		iconsOutline = io;

		boolean rr = prefs.getBoolean("refreshing", true);
		if (!rr ? refreshing : !refreshing) {
			settingsChanged = true;
		}
		refreshing = rr;

		boolean se = prefs.getBoolean("show_errors", false);
		if (!se ? showErrors : !showErrors) {
			settingsChanged = true;
			// show_errors also affects the editor, so it raises both flags.
			editorNeedsRefresh = true;
		}
		showErrors = se;

		String df = prefs.getString("date_format", "yyyy/MM/dd HH:mm");
		if (!df.equals(dateFormat)) {
			settingsChanged = true;
		}
		dateFormat = df;

		String et = prefs.getString("editor_theme", "new");
		if (!editorTheme.equals(et)) {
			settingsChanged = true;
		}
		editorTheme = et;
		// Only the path is recomputed here; copying the theme file is left to copyEditorTheme.
		themePath = new File(context.getFilesDir(), "theme/" + editorTheme + ".json").getAbsolutePath();

		boolean ap = prefs.getBoolean("use_aapt2", false);
		if (!ap ? useAapt2 : !useAapt2) {
			settingsChanged = true;
		}
		useAapt2 = ap;

		boolean sl = prefs.getBoolean("scrollbar_left", false);
		if (!sl ? scrollbarLeft : !scrollbarLeft) {
			settingsChanged = true;
		}
		scrollbarLeft = sl;

		String dk = prefs.getString("default_key", "testkey");
		// A new default key does not set settingsChanged; copyKeys refreshes pk8Path and keyPath,
		// and an IOException from it is ignored.
		if (!defaultKey.equals(dk)) {
			defaultKey = dk;
			try {
				copyKeys(context.getAssets(), context.getFilesDir());
			} catch (IOException e) {}
		}

		String sO = prefs.getString("screen_orientation", "0");
		if (!screenOrientation.equals(sO)) {
			settingsChanged = true;
		}
		screenOrientation = sO;

		boolean fsf = prefs.getString("file_size", "0").equals("1");
		if (!fsf ? fileSizeFlag : !fileSizeFlag) {
			settingsChanged = true;
		}
		fileSizeFlag = fsf;

		// A missing path, one that does not exist, or one whose check throws is replaced by an
		// empty path through setProjectPath, which also saves it.
		projectPath = prefs.getString("projectPath", null);
		if (projectPath == null) {
			setProjectPath("", context);
		} else {
			try {
				File pp = new File(projectPath);
				if (!pp.exists()) {
					setProjectPath("", context);
				} else {
					projectService.setProject(projectPath);
				}
			} catch (Exception e) {
				setProjectPath("", context);
			}
		}

	}
	
	/**
	 * Maps os.arch to an ABI name: anything containing 64 becomes x86-64, mips64 or arm64-v8a by
	 * prefix, e.g. aarch64 gives arm64-v8a; armv8l gives arm64-v8a through v8, and armv7l gives
	 * armeabi-v7a. If os.arch is null the call throws before assignment and armeabi is returned.
	 */
	private static String detectCpuArch() {
		String cpuAbi = "armeabi";
		try {
			cpuAbi = System.getProperty("os.arch").toLowerCase();
			if (cpuAbi.contains("64")) {
				if (cpuAbi.startsWith("x86")) {
					cpuAbi = "x86-64";
				} else {
					if (cpuAbi.startsWith("mips")) {
						cpuAbi = "mips64";
					} else {
						cpuAbi = "arm64-v8a";
					}

				}
			} else {
				if (cpuAbi.contains("v8")) {
					cpuAbi = "arm64-v8a";
				} else {
					if (cpuAbi.startsWith("x86")) {
						cpuAbi = "x86";
					} else {
						if (cpuAbi.startsWith("mips")) {
							cpuAbi = "mips";
						} else {
							cpuAbi = "armeabi-v7a";
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return cpuAbi;
	}

	/**
	 * Picks aapt by priority: bin/aapt_usr, then bin/aapt_64, then bin/aapt, else copies x86_aapt
	 * or arm_aapt from assets. A chosen _usr deletes the other two, a chosen _64 deletes the plain
	 * one, and the chosen file is marked executable on every call.
	 */
	private static void setupAapt(Context context, AssetManager assets, File files) throws IOException {

		File aapt = new File(files, "bin/aapt");
		File aapt_64 = new File(aapt.getAbsolutePath() + "_64");
		File aapt_usr = new File(aapt.getAbsolutePath() + "_usr");

		if (aapt_usr.exists() && aapt_usr.isFile()) {
			if (aapt.exists()) aapt.delete();
			if (aapt_64.exists()) aapt_64.delete();
			aaptPath = aapt_usr.getAbsolutePath();
			aapt_usr.setExecutable(true);
		} else
			if (aapt_64.exists() && aapt_64.isFile()) {
			if (aapt.exists()) {
				aapt.delete();
			}
			aaptPath = aapt_64.getAbsolutePath();
			aapt_64.setExecutable(true);
		} else if (aapt.exists() && aapt.isFile()) {
			aaptPath = aapt.getAbsolutePath();
			aapt.setExecutable(true);
		} else {
			aapt.getParentFile().mkdirs();
			// Every ABI starting with x86, x86 and x86_64 alike, takes the x86 asset; all others,
			// mips included, take the arm one.
			String prefix = cpuAbi.startsWith("x86") ? "x86" : "arm";
			AppUtils.copyAsset(assets, "bin/" + prefix + "_aapt", aapt);
			aapt.setExecutable(true);
			aaptPath = aapt.getAbsolutePath();
		}

	}

	/**
	 * Same priority as setupAapt, applied to aapt2: _usr, then _64, then plain, then the bundled
	 * asset for the ABI.
	 */
	private static void setupAapt2(Context context, AssetManager assets, File files) throws IOException {

		File aapt2 = new File(files, "bin/aapt2");
		File aapt2_64 = new File(aapt2.getAbsolutePath() + "_64");
		File aapt2_usr = new File(aapt2.getAbsolutePath() + "_usr");

		if (aapt2_usr.exists() && aapt2_usr.isFile()) {
			if (aapt2.exists()) aapt2.delete();
			if (aapt2_64.exists()) aapt2_64.delete();
			aapt2Path = aapt2_usr.getAbsolutePath();
			aapt2_usr.setExecutable(true);
		} else
			if (aapt2_64.exists() && aapt2_64.isFile()) {
			if (aapt2.exists()) {
				aapt2.delete();
			}
			aapt2Path = aapt2_64.getAbsolutePath();
			aapt2_64.setExecutable(true);
		} else if (aapt2.exists() && aapt2.isFile()) {
			aapt2Path = aapt2.getAbsolutePath();
			aapt2.setExecutable(true);
		} else {
			aapt2.getParentFile().mkdirs();
			String prefix = cpuAbi.startsWith("x86") ? "x86" : "arm";

			AppUtils.copyAsset(assets, "bin/" + prefix + "_aapt2", aapt2);
			aapt2.setExecutable(true);
			aapt2Path = aapt2.getAbsolutePath();
		}

	}

}
