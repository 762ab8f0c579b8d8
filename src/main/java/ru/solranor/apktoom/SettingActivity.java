/*
 * Runs the app's settings screen: it loads preference headers from an XML resource, applies the
 * saved theme, orientation and language, and inserts a toolbar whose menu drives backup, restore,
 * reset, heap info, logcat and permission actions. Backup gathers the default shared preferences,
 * optionally bookmark paths and search histories into one object, writes it to a cache file and
 * zips it, with optional dictionary files, into backupFile. Restore extracts that archive into a
 * temporary cache directory, copies dictionary files back, hands the JSON file to restoreBackup
 * and then recreates the activity. One boolean array is shared by each dialog and its listeners;
 * by the way the code reads it, index 0 is settings, 1 bookmarks, 2 history and 3 dictionaries.
 * onCreate picks backupFile, and a pendingRestore flag makes onPostCreate open the restore dialog
 * right after the toolbar is built.
 */
package ru.solranor.apktoom;

import lib.io.DirectoryUtils;

import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.d.c_2;

import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.preference.PreferenceHeaderAdapter;
import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.Bookmarks;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.HeapInfo;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.ZipUtils;
import ru.solranor.apktoom.util.files.ResourceUtils;
import ru.solranor.apktoom.util.text.SearchHistory;

public class SettingActivity extends PreferenceActivity {

	/**
	 * Archive that restore reads and backup writes; chosen in onCreate, and put back to the
	 * default location when the restore dialog is cancelled.
	 */
	private File backupFile;
	/**
	 * Same list instance that onBuildHeaders fills, so setListAdapter can reuse it instead of
	 * reading the adapter.
	 */
	private List<Header> headers;
	/**
	 * Bookmark store whose prefs name doubles as the top-level key for the bookmark array in the
	 * backup.
	 */
	private Bookmarks settingsStore;
	private Toolbar toolbar;

	/**
	 * Set when the activity was started with a backup_file extra; onPostCreate then fires the
	 * restore action itself.
	 */
	private boolean pendingRestore = false;
	/**
	 * Top-level key under which all search histories are nested.
	 */
	private final String historyKey = "history";
	/**
	 * Whitelist of history stores: buildBackup reads only these, and restoreBackup writes only
	 * names that isHistoryKey finds here.
	 */
	private final String[] historyKeys = {"translate", "colors", "editor_search", "editor_replace", "apps", "global", "global_replace", "rename_template", "rename_search", "rename_replace", "favorites_colors", "aapt2_densities", "aapt2_configurations", "apk_name"};
	/**
	 * Preference keys removed by the reset_remind menu action.
	 */
	private final String[] dialogKeys = {"plugin_mod_nrm", "scoped_storage_dialog", "new_scoped_storage_dialog", "optimization_dialog", "new_optimization_dialog", "load_aapts_dialog", "update_skip", "app_killed_dialog", "encript_notice_dialog", "show_miui_dialog"};

	/**
	 * Keys are the default prefs plus the bookmark and history keys, sorted so output follows key
	 * order; e.g. prefs "theme" and "apps" plus "history" give "apps", "history", "theme". The two
	 * extra keys first get c_2.b so they take their sorted slot, then below either receive content
	 * or are passed to json.k.
	 */
	private c_2 buildBackup(boolean collections, boolean history) {
		c_2 json = new c_2();
		Map<String,?> prefs = PreferenceManager.getDefaultSharedPreferences(this).getAll();
		List<String> keys = new ArrayList<>(prefs.keySet());
		keys.add(settingsStore.getPrefsName());
		keys.add(historyKey);
		Collections.sort(keys);
		for (String key: keys) {
			if (key.equals(settingsStore.getPrefsName()) || key.equals(historyKey)) {
				json.a(key, c_2.b);
			} else {
				json.a(key, prefs.get(key));
			}
		}
		// Bookmarks are attached only when that category is chosen and the store has entries;
		// otherwise the key goes to json.k.
		if (collections && !settingsStore.isEmpty()) {
			org.d.a_2 jsonArray = new org.d.a_2();
			List<String> favourites = settingsStore.readBookmarks();
			for (String favourite: favourites) {
				jsonArray.a(favourite);
			}
			json.a(settingsStore.getPrefsName(), jsonArray);
		} else {
			json.k(settingsStore.getPrefsName());
		}
		if (history) {
			c_2 historyJson = new c_2();
			// Each whitelisted store with at least one item becomes an array under its own name
			// inside a nested object.
			for (String key: historyKeys) {
				SearchHistory store = new SearchHistory(this, key);
				List<String> items = store.getItems();
				if (!items.isEmpty()) {
					org.d.a_2 jsonArray = new org.d.a_2();
					for (String item: items) {
						jsonArray.a(item);
					}
					historyJson.a(key, jsonArray);
				}
			}
			// The nested object is attached only when historyJson.d() is positive; otherwise the
			// history key goes to json.k, as when history is not chosen.
			if (historyJson.d() > 0) {
				json.a(historyKey, historyJson);
			} else {
				json.k(historyKey);
			}
		} else {
			json.k(historyKey);
		}
		return json;
	}

	/**
	 * Must run before super.onCreate so the theme applies to views created there; on API 26 and
	 * later it also sets or clears the light navigation bar flag to match.
	 */
	private void applyTheme() {
		boolean isLight = AppUtils.isLightTheme(this);
		if (isLight) {
			setTheme(R.style.AppThemeLight);
		} else {
			setTheme(R.style.AppTheme);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			View decor = getWindow().getDecorView();
			int flags = decor.getSystemUiVisibility();
			if (isLight) {
				flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			} else {
				flags &= ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
			}
			decor.setSystemUiVisibility(flags);
		}
	}

	private void applyLocale(Context context) {
		String lang = AppUtils.getLanguage(context);
		// "en" maps to Locale.ROOT so the default resources are used; any other code becomes its
		// own Locale.
		Locale locale = lang.equals("en") ? Locale.ROOT: new Locale(lang);
		Locale.setDefault(locale);
		Configuration config;
		// Above Android N a copy of the configuration is changed through setLocale; older versions
		// change the live configuration, setting layout direction only from API 17 where that call
		// exists.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
			config = new Configuration(context.getResources().getConfiguration());
			config.setLocale(locale);
			config.setLayoutDirection(locale);
		} else {
			config = context.getResources().getConfiguration();
			config.locale = locale;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				config.setLayoutDirection(locale);
			}
		}
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}

	/**
	 * Walks the top-level keys of the parsed file; choiches decides which categories apply. The
	 * bookmark and history keys are tested before the general branch, so each is handled only by
	 * its own category or, when that is off, by the last branch.
	 */
	private void restoreBackup(File file, boolean[] choiches) {
		c_2 json = new c_2(ResourceUtils.readFileUtf8(file));
		Iterator<String> keys = json.a();
		while (keys.hasNext()) {
			String key = keys.next();
			if (choiches[1] && key.equals(settingsStore.getPrefsName())) {
				if (!json.h(key)) {
					org.d.a_2 jsonArray = json.d(key);
					for (int i = 0; i < jsonArray.a(); i++) {
						// Each stored path is passed to addBookmarkPath in array order.
						settingsStore.addBookmarkPath(jsonArray.f(i));
					}
				}
			} else if (choiches[2] && key.equals(historyKey)) {
				if (!json.h(key)) {
					c_2 historyJson = json.e(key);
					Iterator<String> historyKeys = historyJson.a();
					while (historyKeys.hasNext()) {
						String historyKey = historyKeys.next();
						// History names not in the whitelist are ignored, so a file cannot add new
						// stores.
						if (isHistoryKey(historyKey)) {
							SearchHistory store = new SearchHistory(this, historyKey);
							org.d.a_2 jsonArray = historyJson.d(historyKey);
							for (int i = 0; i < jsonArray.a(); i++) {
								store.add(jsonArray.f(i));
							}
						}
					}
				}
			} else if (choiches[0]) {
				// Only String, Boolean, Integer, Long and Float values are written back; a value
				// of any other type leaves its key untouched.
				Object value = json.a(key);
				if (value instanceof String) {
					AppSettings.setPrefString(this, key, (String) value);
				} else if (value instanceof Boolean) {
					AppSettings.setPrefBoolean(this, key, (Boolean) value);
				} else if (value instanceof Integer) {
					AppSettings.setPrefInt(this, key, (Integer) value);
				} else if (value instanceof Long) {
					AppSettings.setPrefLong(this, key, (Long) value);
				} else if (value instanceof Float) {
					AppSettings.setPrefFloat(this, key, (Float) value);
				}
			}
		}
	}

	/**
	 * Linear scan over historyKeys; a null key matches nothing and returns false.
	 */
	private boolean isHistoryKey(String key) {
		boolean res = false;
		for (String p: historyKeys) {
			if (p.equals(key)) {
				res = true;
				break;
			}
		}
		return res;
	}

	private void clearAllSettings() {
		// commit() writes synchronously, so the recreate below, which reloads AppSettings, already
		// sees the cleared preferences.
		PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
		Toaster.showToast(this, R.string.completed_success);
		recreate();
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		if (fragmentName == null) {
			return false;
		}
		List<Header> known = new ArrayList<Header>();
		loadHeadersFromResource(R.xml.preference, known);
		for (Header header: known) {
			if (fragmentName.equals(header.fragment)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Puts the main title back after leaving a header's fragment, which also updates the
		// toolbar through the overridden setTitle.
		setTitle(R.string.settings);
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		// Keeps the framework's list so setListAdapter wraps the same headers.
		headers = target;
		loadHeadersFromResource(R.xml.preference, target);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A configuration change can reset the resources' locale, so the chosen language is
		// applied again.
		applyLocale(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		applyTheme();
		super.onCreate(savedInstanceState);
		// Orientation comes from AppSettings.screenOrientation: "1" sensor landscape, "2" sensor
		// portrait, anything else unspecified.
		if (AppSettings.screenOrientation.equals("1")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if (AppSettings.screenOrientation.equals("2")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		applyLocale(this);
		// An explicit archive path marks a pending restore; the extra is removed so a later
		// recreate, which keeps this intent, does not trigger the restore again.
		if (getIntent() != null && getIntent().hasExtra("backup_file")) {
			backupFile = new File(getIntent().getStringExtra("backup_file"));
			getIntent().removeExtra("backup_file");
			pendingRestore = true;
		} else if (AppSettings.outputDirectory != null) {
			backupFile = new File(new File(AppSettings.outputDirectory), "Apktool_M.backup");
		} else {
			backupFile = new File(Environment.getExternalStorageDirectory(), "Apktool_M.backup");
		}
		// Bookmarks is built without a FileBrowser; this screen only reads and adds bookmark
		// paths.
		settingsStore = new Bookmarks(this, (FileBrowser) null);
	}

	@Override
	public void onHeaderClick(Header header, int position) {
		super.onHeaderClick(header, position);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar is inserted at the top of the layout three parents above the header list;
		// this runs after onCreate, so backupFile is already known.
		LinearLayout rootLayout = (LinearLayout) findViewById(android.R.id.list).
			getParent().getParent().getParent();
		toolbar = (Toolbar) LayoutInflater.from(this).inflate(R.layout.settings_toolbar,
														 rootLayout, 
														 false);
		toolbar.inflateMenu(R.menu.settings);
		// Menu items are taken by index: index 1 is the restore item, enabled only while the
		// archive exists; index 3 shows only above Android Q and index 4 from Android M.
		MenuItem restore = toolbar.getMenu().getItem(1);
		restore.setEnabled(backupFile.exists());
		toolbar.getMenu().getItem(3).setVisible(Build.VERSION.SDK_INT > Build.VERSION_CODES.Q);
		toolbar.getMenu().getItem(4).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
		String[] backups = getResources().getStringArray(R.array.backup_values);
		// One selection array, sized to the backup_values labels, is shared by the backup and
		// restore dialogs; 3 is the index left unchecked by default in the backup dialog.
		boolean[] choiches = new boolean[backups.length];
		toolbar.setOnMenuItemClickListener(new MenuItemClickListener(choiches, 3, backups, restore));
		rootLayout.addView(toolbar, 0);
		toolbar.setNavigationOnClickListener(new NavigationClickListener());
		if (pendingRestore) {
			// Runs the restore case of the menu listener exactly as a tap would, including the
			// missing-file check.
			toolbar.getMenu().performIdentifierAction(R.id.restore, 0);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.setKeepScreenOn(this, AppSettings.screenOn);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void recreate() {
		// Preferences and locale are reapplied before super.recreate so the new instance starts
		// with them; reset and restore both end here.
		AppSettings.applyPreferences(this);
		applyLocale(this);
		super.recreate();
	}

	@Override
	public void setListAdapter(ListAdapter adapter) {
		// When onBuildHeaders did not supply the list, it is rebuilt from the framework adapter's
		// items; either way the list is shown through PreferenceHeaderAdapter.
		if (headers == null) {
			headers = new ArrayList<Header>();
			int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				headers.add((Header) adapter.getItem(i));
			}
		}
		super.setListAdapter(new PreferenceHeaderAdapter(this, headers, R.layout.preference_header_item, true));
	}

	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		// toolbar is null until onPostCreate, so early titles only reach the window.
		if (toolbar != null) {
			toolbar.setTitle(titleId);
		}
	}

	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		if (toolbar != null) {
			toolbar.setTitle(title);
		}
	}

	/**
	 * Makes the toolbar's navigation icon behave like the back key.
	 */
	private class NavigationClickListener implements View.OnClickListener {

		private final SettingActivity activity = SettingActivity.this;

		@Override
		public void onClick(View v) {
			activity.onBackPressed();
		}

	}

	/**
	 * Dispatches toolbar actions by item id. It holds the shared selection array, the default-off
	 * index, the labels and the restore menu item; it returns false for unknown ids or a missing
	 * archive and true otherwise.
	 */
	private class MenuItemClickListener implements Toolbar.OnMenuItemClickListener {

		private final SettingActivity activity = SettingActivity.this;
		private final boolean[] choiches;
		private final int position;
		private final String[] backups;
		private final MenuItem item;

		MenuItemClickListener(boolean[] choiches, int position, String[] backups, MenuItem item) {
			this.choiches = choiches;
			this.position = position;
			this.backups = backups;
			this.item = item;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			boolean res = true;
			switch (item.getItemId()) {
				case R.id.backup:
					// Backup preselects every category except index position; e.g. with four
					// labels and position 3 the array becomes true, true, true, false.
					for (int i = 0; i < choiches.length; i++) {
						choiches[i] = i != position;
					}
					AlertDialog dialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.backup)
						.setMultiChoiceItems(backups, choiches, new BackupChoiceListener(choiches))
						.setPositiveButton(R.string.backup, new BackupConfirmListener(choiches, position, this.item))
						.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
						.create();
					// The show listener locks the first row, which stays checked.
					dialog.setOnShowListener(new BackupDialogShowListener(dialog));
					dialog.show();
					break;
				case R.id.heap:
					HeapInfo heapinfo = new HeapInfo();
					// Heap figures are boxed as Long to fill the heap_info format string.
					String message = activity.getString(R.string.heap_info, new Long(heapinfo.getMaxMemory()), new Long(heapinfo.getTotalMemory()), new Long(heapinfo.getFreeMemory()));
					dialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.heap_memory)
						.setMessage(message)
						.setPositiveButton(R.string.close_cur, (DialogInterface.OnClickListener) null)
						.setNeutralButton(R.string.minfo, (DialogInterface.OnClickListener) null)
						.create();
					dialog.setOnShowListener(new HeapDialogShowListener(this, dialog));
					dialog.show();
					break;
				case R.id.restore:
					// With no archive on disk the dialog is not shown; the toast gives the path
					// that was looked for.
					if (!activity.backupFile.exists()) {
						res = false;
						Toaster.showText(activity, activity.getString(R.string.file_not_found, activity.backupFile.getAbsolutePath()));
						break;
					}
					// Restore starts with every category checked.
					for (int i = 0; i < choiches.length; i++) {
						choiches[i] = true;
					}
					// One-slot holder that the show listener fills with the positive button, so
					// the choice listener can toggle it; it stays null until the dialog is shown.
					Button[] okBtn = new Button[1];
					dialog = new AlertDialog.Builder(activity)
						.setTitle(R.string.restore)
						.setMultiChoiceItems(backups, choiches, new RestoreChoiceListener(choiches, okBtn))
						.setPositiveButton(R.string.restore, new RestoreConfirmListener(choiches, position))
						.setNegativeButton(R.string.cancel, new DialogCancelListener())
						.create();
					dialog.setOnShowListener(new RestoreDialogShowListener(okBtn, dialog));
					// Leaving the restore dialog resets the archive path and the pending flag, so
					// an archive passed by intent is used only for that dialog.
					dialog.setOnCancelListener(new RestoreCancelListener());
					dialog.show();
					break;
				case R.id.reset_settings:
					AlertDialogHelper helper = new AlertDialogHelper(activity);
					helper.setTitle(R.string.reset_settings)
						.setMessageResource(R.string.mreset_app_settings)
						.setPositiveButton(R.string.search_reset, new ResetSettingsRunnable())
						.setNegativeButtonText(R.string.cancel)
						.show();
					break;
				case R.id.reset_files:
					helper = new AlertDialogHelper(activity);
					helper.setTitle(R.string.reset_files)
						.setMessageResource(R.string.mreset_app_files)
						.setPositiveButton(R.string.search_reset, new ResetFilesRunnable())
						.setNegativeButtonText(R.string.cancel)
						.show();
					break;
				case R.id.reset_remind:
					for (String key: activity.dialogKeys) {
						AppSettings.removePref(activity, key);
					}
					Toaster.showToast(activity, R.string.success);
					break;
				case R.id.scoped:
					// First tries the first action with a package: URI for this app; on any
					// exception it tries the second action with no data, and only if both fail
					// shows an error.
					String[] actions = AppUtils.getAllFilesAccessActions();
					try {
						Intent intent = new Intent(actions[0]);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setData(Uri.parse(String.format("package:%s", activity.getPackageName())));
						activity.startActivity(intent);
					} catch (Exception ex) {
						try {
							Intent intent = new Intent();
							intent.setAction(actions[1]);
							activity.startActivity(intent);
						} catch (Exception ex1) {
							Toaster.showToast(activity, R.string.error);
						}
					}
					break;
				case R.id.clear_preview:
					// Thumbnail folder is deleted with its contents, then created again empty.
					DirectoryUtils.deleteRecursively(AppSettings.thumbnailsPath);
					new File(AppSettings.thumbnailsPath).mkdir();
					Toaster.showToast(activity, R.string.success);
					break;
				case R.id.create_logcat:
					try {
						// Log goes to the output directory or the external storage root, named
						// with the app's version code and the current time in yyyyMMdd_HHmmss
						// form.
						String path = AppSettings.outputDirectory == null ?
							Environment.getExternalStorageDirectory().getAbsolutePath(): AppSettings.outputDirectory;
						PackageInfo pkgInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
						path = String.format("%s/Apktool_M_LogCat_%d_%s.txt", path, pkgInfo.versionCode, Toaster.formatNow("yyyyMMdd_HHmmss"));
						if (AppUtils.dumpLogcatTo(new File(path))) {
							Toaster.showText(activity, activity.getString(R.string.extraction, path));
						} else {
							Toaster.showToast(activity, R.string.error);
						}
					} catch (Exception ex) {
						Toaster.showToast(activity, R.string.error);
					}
					break;
				case R.id.license_agreement:
					AppSettings.showLicenseDialog(activity, (Runnable) null,(Runnable) null, true);
					break;
				case R.id.optimize:
					try {
						AppSettings.checkBatteryOptimization(activity, true);
					} catch (Exception ex) {
						Toaster.showToast(activity, R.string.error);
					}
					break;
				case R.id.exit:
					// Finishes only this activity.
					activity.finish();
					break;
				default:
					res = false;
					break;
			}
			return res;
		}

		/**
		 * Mirrors each checkbox change into the shared array read at confirm time.
		 */
		private class BackupChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

			private final boolean[] choiches;

			BackupChoiceListener(boolean[] choiches) {
				this.choiches = choiches;
			}

			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				choiches[which] = isChecked;
			}

		}

		private class RestoreChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

			private final boolean[] choiches;
			private final Button[] okBtn;

			RestoreChoiceListener(boolean[] choiches, Button[] okBtn) {
				this.choiches = choiches;
				this.okBtn = okBtn;
			}

			/**
			 * Updates the shared array, then enables the restore button only while at least one
			 * category is checked; before the dialog is shown okBtn holds null and the button is
			 * left as is.
			 */
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				choiches[which] = isChecked;
				boolean allowed = false;
				for (boolean choiche: choiches) {
					if (choiche) {
						allowed = true;
						break;
					}
				}
				if (okBtn[0] != null) {
					okBtn[0].setEnabled(allowed);
				}
			}

		}

		private class BackupConfirmListener implements DialogInterface.OnClickListener {

			private final boolean[] choiches;
			private final int position;
			private final MenuItem item;

			BackupConfirmListener(boolean[] choiches, int position, MenuItem item) {
				this.choiches = choiches;
				this.position = position;
				this.item = item;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				try {
					PackageInfo pkgInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
					// Only the bookmark and history flags are passed: buildBackup always writes
					// the preferences, matching the locked first row.
					c_2 json = activity.buildBackup(choiches[1], choiches[2]);
					File jsonFile = new File(activity.getCacheDir(), "backup_" + pkgInfo.versionCode + ".json");
					ResourceUtils.writeFileUtf8(jsonFile, json.a(2));
					List<File> files = new ArrayList<>();
					files.add(jsonFile);
					// Dictionary files are taken only when that category is chosen and an output
					// directory is set; they are first copied into the cache so every zipped file
					// sits in one folder.
					if (choiches[3] && AppSettings.outputDirectory != null) {
						File directory = new File(AppSettings.outputDirectory, "dictionary");
						if (directory.exists() || directory.isDirectory()) {
							File[] dicts = directory.listFiles(new BackupFileFilter());
							if (dicts != null) {
								for (File df: dicts) {
									File distFile = new File(activity.getCacheDir(), df.getName());
									FileUtils.copyFile(df, distFile);
									files.add(distFile);
								}
							}
						}
					}
					ZipUtils.zipFiles(files.toArray(new File[files.size()]), activity.backupFile.getAbsolutePath(), 5);
					for (File f: files) {
						f.delete();
					}
					Toaster.showText(activity, activity.getString(R.string.extraction, activity.backupFile.getAbsolutePath()));
				} catch (Exception ex) {
					Toaster.showText(activity, activity.getString(R.string.err_save, ex.getMessage()));
				}
				// Runs after success or failure, so the restore item tracks whether an archive now
				// exists.
				item.setEnabled(activity.backupFile.exists());
			}

			private class BackupFileFilter implements FilenameFilter {

				@Override
				public boolean accept(File dir, String name) {
					// Extension match ignores case, so ".AMD" is accepted too.
					return name.toLowerCase().endsWith(".amd") || name.toLowerCase().endsWith(".mtd");
				}

			}

		}

		private class RestoreConfirmListener implements DialogInterface.OnClickListener {

			private final boolean[] choiches;
			private final int position;

			RestoreConfirmListener(boolean[] choiches, int position) {
				this.choiches = choiches;
				this.position = position;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// cancel() rather than dismiss() also fires RestoreCancelListener, so afterwards
				// the archive path returns to the default and the pending flag is cleared.
				dialog.cancel();
				// The current time in milliseconds gives each restore its own temporary folder in
				// the cache.
				File tmpDir = new File(activity.getCacheDir(), ".AM_restore_" + System.currentTimeMillis());
				try {
					tmpDir.mkdirs();
					ZipUtils.extractZip(activity, activity.backupFile, tmpDir, null, false);
					File[] files = tmpDir.listFiles();
					if (files != null) {
						for (File f: files) {
							// Dictionary files are picked by extension, ignoring case; the
							// substring drops the four-character extension, e.g. "words.mtd"
							// becomes "words", before getUniqueName picks a free name in the
							// dictionary folder.
							if (choiches[3] && (f.getName().toLowerCase().endsWith(".amd") || f.getName().toLowerCase().endsWith(".mtd"))) {
								// With no output directory set, dictionary files in the archive
								// are skipped.
								if (AppSettings.outputDirectory != null) {
									File directory = new File(AppSettings.outputDirectory, "dictionary");
									if (!directory.exists() || !directory.isDirectory()) {
										directory.mkdir();
									}
									String baseName = FileUtils.getUniqueName(activity, directory.getAbsolutePath(), f.getName().substring(0, f.getName().length() - 4), ".amd", 0);
									File outputFile = new File(directory, baseName);
									FileUtils.copyFile(f, outputFile);
								}
							} else if (f.getName().endsWith(".json")) {
								activity.restoreBackup(f, choiches);
							}
						}
					}
					Toaster.showToast(activity, R.string.completed_success);
					activity.recreate();
				} catch (Exception ex) {
					Toaster.showText(activity, activity.getString(R.string.errorf, ex.getMessage()));
				} finally {
					// The temporary folder is removed whether the restore succeeded or threw.
					if (tmpDir.exists()) {
						DirectoryUtils.deleteRecursively(tmpDir);
					}
				}
			}

		}

		private class RestoreDialogShowListener implements DialogInterface.OnShowListener {

			private final Button[] okBtn;
			private final AlertDialog d;

			RestoreDialogShowListener(Button[] okBtn, AlertDialog d) {
				this.okBtn = okBtn;
				this.d = d;
			}

			@Override
			public void onShow(DialogInterface dialog) {
				// Stores the positive button once it exists so RestoreChoiceListener can enable or
				// disable it.
				okBtn[0] = d.getButton(DialogInterface.BUTTON_POSITIVE);
			}

		}

		private class BackupDialogShowListener implements DialogInterface.OnShowListener {

			private final AlertDialog d;

			BackupDialogShowListener(AlertDialog d) {
				this.d = d;
			}

			@Override
			public void onShow(DialogInterface dialog) {
				// Row 0 is disabled and its click listener removed, so it cannot be unchecked.
				CheckedTextView checkedTextView = (CheckedTextView) d.getListView()
					.getChildAt(0);
				checkedTextView.setEnabled(false);
				checkedTextView.setOnClickListener(null);
			}

		}

		private class HeapDialogShowListener implements DialogInterface.OnShowListener {

			private final MenuItemClickListener listener;
			private final AlertDialog alertDialog;

			HeapDialogShowListener(MenuItemClickListener listener, AlertDialog alertDialog) {
				this.listener = listener;
				this.alertDialog = alertDialog;
			}

			@Override
			public void onShow(DialogInterface p1) {
				// -3 is the neutral button; setting its click listener directly replaces the
				// dialog's own handler, so opening the help keeps the heap dialog open. The
				// message is made selectable so the numbers can be copied.
				alertDialog.getButton(-3).setOnClickListener(new HeapHelpClickListener());
				TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
				if (textView != null) {
					textView.setTextIsSelectable(true);
				}
			}

			private class HeapHelpClickListener implements View.OnClickListener {

				@Override
				public void onClick(View v) {
					AlertDialogHelper helper = new AlertDialogHelper(activity);
					helper.setMessageFromResource(R.string.heap_help)
						.setPositiveButtonText(R.string.ok)
						.setCancelable(true)
						.show();
				}

			}

		}

		private class DialogCancelListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling, not dismissing, routes the negative button through
				// RestoreCancelListener as well.
				dialog.cancel();
			}

		}

		private class RestoreCancelListener implements DialogInterface.OnCancelListener {

			@Override
			public void onCancel(DialogInterface dialog) {
				// Same default-path rule as onCreate: the output directory when set, else the
				// external storage root.
				if (AppSettings.outputDirectory != null) {
					activity.backupFile = new File(new File(AppSettings.outputDirectory), "Apktool_M.backup");
				} else {
					activity.backupFile = new File(Environment.getExternalStorageDirectory(), "Apktool_M.backup");
				}
				activity.pendingRestore = false;
			}

		}

		private class ResetFilesRunnable implements Runnable {

			@Override
			public void run() {
				// Resetting files is handed to AppSettings.showProgressDialog; nothing else runs
				// here.
				AppSettings.showProgressDialog(activity);
			}

		}

		private class ResetSettingsRunnable implements Runnable {

			@Override
			public void run() {
				// Clears the preferences, shows a toast and recreates the activity through
				// clearAllSettings.
				activity.clearAllSettings();
			}

		}

	}

}
