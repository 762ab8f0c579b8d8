/*
 * Runs the main screen, a DrawerLayout whose left pane holds a tabbed file browser
 * (FilesPagerFragment) and whose main area holds an EditorFragment, with the browser's callbacks
 * wired to the editor. Incoming VIEW or EDIT intents are routed by file extension. Split packages
 * and .apkm archives are copied to a temp file in the cache dir and offered through dialogs, while
 * archives and text files open in the editor after a short delay. Static flags (instance, started,
 * alive) and AppSettings.enabled share lifecycle and drawer state with other code, and a receiver
 * turns install-result broadcasts into dialogs. Back presses and exits pass through editor, drawer
 * and tab handling before the save prompt and finish.
 */
package ru.solranor.apktoom;

import a.d.f;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.RejectedExecutionException;

import org.apache.commons.io.IOUtils;
import ru.solranor.apktoom.fragment.EditorFragment;
import ru.solranor.apktoom.fragment.FilesPagerFragment;
import ru.solranor.apktoom.fragment.apps.TabPagerAdapter;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoom.service.OngoingNotifier;
import ru.solranor.apktoom.task.ApksConvertTask;
import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.DeviceUtil;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.ShortcutHelper;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.task.UpdateChecker;

public class MainActivity extends BaseActivity implements DrawerLayout.DrawerListener {
	
	
	/**
	 * Set to the newest activity in onCreate and handed out by getInstance.
	 */
	private static MainActivity instance;
	
	
	private EditorFragment editorFragment;
	
	private FilesPagerFragment fileListFragment;
	
	/**
	 * Time in ms of the last back press that showed the "click once more" toast. Starting at zero
	 * makes the first press always show it.
	 */
	private long lastBackPress = 0;
	
	private DrawerLayout drawer;
	
	private ImageView titleMenuButton;
	
	/**
	 * True between onStart and onStop. InstallResultReceiver shows its dialog only while this is
	 * true.
	 */
	public static boolean started = false;
	
	/**
	 * True from onCreate until onDestroy.
	 */
	public static boolean alive = false;
	
	/**
	 * Selection delivered by a request-1013 result. It is held until SelectionRestoreRunnable
	 * passes it to the pager adapter and resets it to null.
	 */
	private String[] pendingSelection = null;
	
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it only receives while this
	 * activity exists.
	 */
	private final BroadcastReceiver installReceiver = new InstallResultReceiver();
	
	/**
	 * Three-way exit prompt: SaveDialogListener finishes on Yes or No and keeps the activity on
	 * Cancel.
	 */
	private void showSaveDialog() {
		SaveDialogListener listener = new SaveDialogListener();
		new AlertDialog.Builder(this)
			.setTitle(R.string.save_file)
			.setMessage(R.string.save_file_msg)
			.setPositiveButton(R.string.yes, listener)
			.setNegativeButton(R.string.no, listener)
			.setNeutralButton(R.string.cancel, listener)
			.create()
			.show();
	}
	
	/**
	 * Sizes the drawer pane from the system display width. It is called from onCreate, from
	 * onWindowFocusChanged, and 100 ms after a configuration change, so rotations are picked up.
	 */
	private void updateLeftViewWidth() {
		final View leftView = drawer.findViewById(R.id.leftView);
		int screenWidth = Resources.getSystem()
			.getDisplayMetrics().widthPixels;
		// Without drawer_full the pane takes four fifths of the width, dividing first. For 1080 px
		// that is 1080/5 = 216, then ×4 = 864. A width of 1082 also gives 864 because the
		// remainder is dropped.
		int widthFull = !AppSettings.getPrefBoolean(MainActivity.this, "drawer_full", false) 
			? (screenWidth / 5) * 4 
			: screenWidth;
		ViewGroup.LayoutParams lp = leftView.getLayoutParams();
		lp.width = widthFull;
		leftView.setLayoutParams(lp);
	}
	
	/**
	 * Reuses the fragments the FragmentManager already holds only when both exist; otherwise it
	 * adds two new ones in a single transaction.
	 */
	private void setupFragments(FragmentManager fm) {
		Fragment editorFrag = fm.findFragmentById(R.id.editor);
		Fragment leftViewFrag = fm.findFragmentById(R.id.leftView);
		if (editorFrag != null && leftViewFrag != null) {
			editorFragment = (EditorFragment) editorFrag;
			fileListFragment = (FilesPagerFragment) leftViewFrag;
		} else {
			editorFragment = new EditorFragment();
			fileListFragment = new FilesPagerFragment();
			FragmentTransaction ft = fm.beginTransaction();
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			ft.add(R.id.editor, editorFragment);
			ft.add(R.id.leftView, fileListFragment);
			ft.commit();
		}
		
		// Set in both branches because a recreated fragment is a new object without the link.
		fileListFragment.setCallbacks(editorFragment);
		
	}
	
	public static MainActivity getInstance() {
		return instance;
	}

	@Override
	public void onDrawerStateChanged(int state) {
		// Records whether the drawer is open on each state change. onResume reads this to reopen
		// or close it.
		AppSettings.enabled = drawer.isDrawerOpen(Gravity.LEFT);
	}
	
	// Deletes the contents of the internal and external cache directories.
	public void applyLocale(Context context) {
		try {
			File cacheDir = context.getCacheDir();
			// Returns quietly when there is no usable directory. listFiles may also yield null,
			// which ends the method the same way.
			if (cacheDir == null || !cacheDir.exists() || cacheDir.isFile()) return;
			File[] files = cacheDir.listFiles();
			if (files == null) return;
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				// Subdirectories are handed to f.a and plain files are deleted. Delete results are
				// ignored, and any exception silently ends the loop.
				if (file.isDirectory())
					f.a(file);
				else file.delete();
			}
		} catch (Exception e) {}
		// Reached after the internal loop completes or throws; the early returns above skip it.
		clearExternalCache(context);
	}

	@Override
	protected void initContent(android.os.Bundle savedState) {

	}

	@Override
	public void onDrawerSlide(View drawerView, float slideOffset) {

	}
	
	/**
	 * Opens a directory in the browser. Page numbers above 1 fall back to page 0, the drawer is
	 * shown on that page, and that tab's file list navigates to the file. Any failure along the
	 * chain shows failed_open with the path.
	 */
	public void openFile(File file) {
		try {
			int page = fileListFragment.getCurrentPage();
			if (page > 1) page = 0;
			showTab(page);
			fileListFragment
				.getPagerAdapter()
				.getTab(page)
				.getFileList()
				.openDir(file);
		} catch (Exception e) {
			Toaster.showError(MainActivity.this, getString(R.string.failed_open, file.getAbsolutePath()));
		}
	}
	
	/**
	 * Delegates to the browser fragment with the read-only flag. Failures show the same
	 * failed_open error.
	 */
	public void openFileWithMode(File file, boolean readOnly) {
		try {
			fileListFragment.openFileFlagged(file, readOnly);
		} catch (Exception e) {
			Toaster.showError(MainActivity.this, getString(R.string.failed_open, file.getAbsolutePath()));
		}
	}
	
	/**
	 * Searches within the current browser page. A missing fragment or adapter shows a generic
	 * error instead.
	 */
	public void searchInProject(String name, String entry) {
		if (fileListFragment == null) {
			Toaster.showMessage(MainActivity.this, R.string.error);
			return;
		}
		TabPagerAdapter pagerAdapter = fileListFragment.getPagerAdapter();
		if (pagerAdapter == null) {
			Toaster.showMessage(MainActivity.this, R.string.error);
			return;
		}
		pagerAdapter.searchInProject(name, entry, fileListFragment.getCurrentPage());
	}
	
	/**
	 * Same cleanup as applyLocale, applied to the external cache dir. getExternalCacheDir returns
	 * null when shared storage is unavailable, and that case ends here.
	 */
	public void clearExternalCache(Context context) {
		try {
			File cacheDir = context.getExternalCacheDir();
			if (cacheDir == null || !cacheDir.exists() || cacheDir.isFile()) return;
			File[] files = cacheDir.listFiles();
			if (files == null) return;
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (file.isDirectory())
					f.a(file);
				else file.delete();
			}
		} catch (Exception e) {}
	}

	/**
	 * Selects a browser page and makes sure the drawer is open so the page can be seen.
	 */
	public void showTab(int index) {
		fileListFragment.selectPage(index);
		if (!drawer.isDrawerOpen(Gravity.LEFT))
			drawer.openDrawer(Gravity.LEFT);
	}
	
	public void restoreTabsDelayed(int tenths) {
		// The delay is given in tenths of a second, so 3 becomes 300 ms. The Handler is bound to
		// the calling thread's looper.
		new Handler().postDelayed(new SelectionRestoreRunnable(), 100L * tenths);
	}
	
	@Override
	public void finish() {
		// Editor pages are cleared on every finish path. With force_exit set, the task is finished
		// and then the process is killed.
		EditorPagerAdapter.INSTANCE.clearAll();	
		if (AppSettings.getPrefBoolean(MainActivity.this, "force_exit", false)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				finishAndRemoveTask();
			else 
				super.finish();
			android.os.Process.killProcess(android.os.Process.myPid());
			System.runFinalization();
			System.exit(0);
		} else 
			super.finish();
	}
	
	@Override
	protected void onActivityResult(int request, int result, Intent intent) {
		// Cancelled results or results without data are ignored, which leaves pendingSelection as
		// it was.
		if (intent == null || result != Activity.RESULT_OK) return;
		switch (request) {
			case 1012: {
				Uri uri = intent.getData();
				// Request 1012 carries a picked URI. The read/write grant is made persistable so
				// access survives restarts, and the URI's last path segment is then shown.
				grantUriPermission(getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
				new AlertDialogHelper(this)
					.setMessage(uri.getLastPathSegment())
					.show();
				Toaster.showMessage(this, R.string.complete);
				break;
			}
			case 1013: {
				// Request 1013 stores the selection. onActivityResult runs before onResume, whose
				// restoreTabs call then applies it.
				pendingSelection = intent.getStringArrayExtra("selection");
				break;
			}
		}
	}
	
	/**
	 * Returns whether the drawer was closed, so callers can treat the event as consumed.
	 */
	public boolean closeDrawerIfOpen() {
		if (drawer.isDrawerOpen(Gravity.LEFT)) {
			drawer.closeDrawer(Gravity.LEFT);
			return true;
		}
		return false;
	}
	
	@Override
	public void onBackPressed() {
		// Each handler returns true when it used the press, and the first one that does stops the
		// chain. The two-press exit check runs only when none of them does.
		if (editorFragment.triggerTranslate()) return;
		if (editorFragment.closeSearch()) return;
		if (closeCurrentTab()) return; 
		if (editorFragment.collapseSearchView()) return;
		long currentTime = System.currentTimeMillis();
		long timeSinceBackPress = currentTime - lastBackPress;
		// Exit needs two presses within 2000 ms. A press at 10,000 ms shows the toast; a second at
		// 11,500 (gap 1,500) requests exit. A second at 12,500 instead (gap 2,500) shows the toast
		// again and restarts the window.
		if (timeSinceBackPress > 2000l) {
			Toast.makeText(this, R.string.click_once_more, Toast.LENGTH_SHORT).show();
			lastBackPress = currentTime;
		} else {
			requestExit();
		}
	}
	
	public void reloadTab() {
		// Reselects the current page to refresh it, then makes sure the drawer is open.
		fileListFragment.selectPage(fileListFragment.getCurrentPage());
		if (!drawer.isDrawerOpen(Gravity.LEFT))
			drawer.openDrawer(Gravity.LEFT);
	}
	
	public void closeDrawer() {
		if (drawer.isDrawerOpen(Gravity.LEFT)) {
			drawer.closeDrawer(Gravity.LEFT);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// The width is recomputed after 100 ms so the new configuration's display metrics are in
		// place.
		new Handler().postDelayed(new ToolbarRefreshRunnable(), 100);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		instance = this;
		alive = true;
		
		IntentFilter filter = new IntentFilter("ru.solranor.apktoom.ACTION_FILTER");
		// The high priority, together with abortBroadcast in the receiver, lets it stop an ordered
		// broadcast before lower-priority receivers get it.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		// From API 33 an export flag is passed; RECEIVER_NOT_EXPORTED keeps other apps from
		// sending to this receiver.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			registerReceiver(installReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(installReceiver, filter);

		drawer = (DrawerLayout) findViewById(R.id.drawer);
		drawer.addDrawerListener(this);

		View title = getLayoutInflater().inflate(R.layout.title, null);
		// 0x10 is ActionBar.DISPLAY_SHOW_CUSTOM. Passing it alone turns off the title and home
		// display, so only the inflated custom view shows.
		getSupportActionBar().setDisplayOptions(0x10);
		getSupportActionBar().setCustomView(title);
		Toolbar parent = (Toolbar) title.getParent();
		// Zero padding and zero content insets let the custom title span the whole toolbar.
		parent.setPadding(0, 0, 0, 0);
		parent.setContentInsetsAbsolute(0, 0);

		titleMenuButton = (ImageView) findViewById(R.id.titleOpenDrawer);

		if (AppSettings.lightTheme)
			titleMenuButton.setImageResource(R.drawable.ic_menu_light);
		else 
			titleMenuButton.setImageResource(R.drawable.ic_menu_dark);

		// A tap toggles the drawer; a long press asks whether to reset.
		titleMenuButton.setOnClickListener(new DrawerToggleListener());

		titleMenuButton.setOnLongClickListener(new ResetLongClickListener());

		setupFragments(getSupportFragmentManager());
		
		// Needs drawer, which is assigned above, because it looks up the left pane inside it.
		updateLeftViewWidth();
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		// The crash-log entry is visible only when that log file exists in the app's external
		// files dir.
		File file = new File(getExternalFilesDir(null), "Apktool_M.crashlog.txt");
		menu.findItem(R.id.stack).setVisible(file.exists() && file.isFile());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case R.id.converter:
				startActivity(new Intent(MainActivity.this, Converter.class));
			    break;
			case R.id.stack:
				startActivity(new Intent(MainActivity.this, CrashActivity.class));
			    break;
			case R.id.settings:
				startActivity(new Intent(MainActivity.this, SettingActivity.class));
			    break;
			case R.id.exit:
				requestExit();
			    break;
			default:
				// Returning false for unknown items lets the framework offer them to other
				// handlers.
				return false;

		}

		return true;

	}
	
	@Override
	protected void onDestroy() {
		alive = false;
		// The receiver is dropped before caches are cleared through applyLocale.
		unregisterReceiver(installReceiver);
		applyLocale(MainActivity.this);// cleaning cache
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On every resume, tabs are restored after 300 ms and the lock mode follows drawer_fixed.
		// The drawer is then put back into the state saved in AppSettings.enabled.
		restoreTabs();
		if (AppSettings.getPrefBoolean(MainActivity.this, "drawer_fixed", false))
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN);
		else
			drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);	
		if (AppSettings.enabled) {
			if (!drawer.isDrawerOpen(Gravity.LEFT))
				drawer.openDrawer(Gravity.LEFT);
		} else if (drawer.isDrawerOpen(Gravity.LEFT))
			drawer.closeDrawer(Gravity.LEFT);
		// Replays the launching intent. onNewIntent clears that intent's data, so a file is opened
		// only once.
		onNewIntent(getIntent());
		EditorPagerAdapter.INSTANCE.closeAll();
		invalidateOptionsMenu();
		// The quick panel is rebuilt on each resume, when the editor exists.
		if (editorFragment != null) editorFragment.buildQuickPanel(MainActivity.this);
	}
	
	@Override
	protected void onStart() {
		MainActivity.started = true;
		super.onStart();
	}

	@Override
	protected void onStop() {
		MainActivity.started = false;
		super.onStop();
	}
	
	@Override
	public void onDrawerClosed(View drawerView) {
		// Clears search highlighting, updates the button's accessibility text, and changes whether
		// the drawer may intercept touches: disallowed while closed, allowed while open.
		editorFragment.clearSearchHighlight();
		titleMenuButton.setContentDescription(getString(R.string.open_files));
		drawer.requestDisallowInterceptTouchEvent(true);
	}

	@Override
	public void onDrawerOpened(View drawerView) {
		// Moves focus to the browser pager when the drawer opens.
		fileListFragment.focusPager();
		titleMenuButton.setContentDescription(getString(R.string.close_files));
		drawer.requestDisallowInterceptTouchEvent(false);
	}

	/**
	 * Copies the file or content URI of an opened intent into dest, closing both streams.
	 */
	private void copyIntentData(Uri intentData, File dest) throws IOException {
		// Content URIs are read through the ContentResolver; any other scheme is treated as a
		// plain file path.
		InputStream in = intentData.getScheme().equals("content")
			? getContentResolver().openInputStream(intentData)
			: new FileInputStream(new File(intentData.getPath()));

		OutputStream out = null;
		try {
			out = new FileOutputStream(dest);
			IOUtils.copy(in, out);
		} finally {
			// The nested finally closes the input even when closing the output throws.
			try {
				if (out != null) out.close();
			} finally {
				in.close();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		
		// start_tab is removed after use, so replaying this intent from onResume does not switch
		// tabs again.
		if (intent.hasExtra("start_tab")) {
			showTab(intent.getIntExtra("start_tab", 0));
			intent.removeExtra("start_tab");
		}
		
		final Uri intentData = intent.getData();
		// Only VIEW and EDIT intents that carry data are handled.
		if (intentData == null 
			|| (!intent.getAction().equals("android.intent.action.VIEW") && !intent.getAction().equals("android.intent.action.EDIT"))) return;
			
		String fileName = intentData.getLastPathSegment();
		
		boolean unknown = false;
		
		// Extension checks are case-insensitive because the name is lowercased first.
		if (fileName.toLowerCase().endsWith(".apks") || fileName.toLowerCase().endsWith(".xapk")) {
			
			try {
				
				// The stream is copied to a temp file in the cache dir, so later steps get a plain
				// File whether the URI is content or file. The cancel and dismiss listeners delete
				// it; OK passes it to processSplitApk.
				File apkArcName = File.createTempFile("AM_TempSplit", ".tmp", getCacheDir());

				copyIntentData(intentData, apkArcName);
				
				// shared between the choice listener and the OK listener
				int[] choice = {0};
				// Before API 21 only the first option is listed, so index 0 means the same thing
				// on every API level.
				String options[] = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP 
					? new String[]{getString(R.string.mantisplit), getString(R.string.install), getString(R.string.install_sign)}
					: new String[]{getString(R.string.mantisplit)};
					
				
				AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
				b.setTitle(fileName);
				// Choice and OK listeners share one array because inner classes cannot reassign a
				// local variable. SplitChoiceListener writes the index and SplitOkListener reads
				// it.
				b.setSingleChoiceItems(options, choice[0], new SplitChoiceListener(choice));
				b.setPositiveButton(R.string.ok, new SplitOkListener(apkArcName, intentData, choice));
				b.setNegativeButton(R.string.cancel, new SplitCancelDeleteListener(apkArcName));
				b.setOnCancelListener(new SplitDismissDeleteListener(apkArcName));
				b.create().show();
				
			} catch (Exception e) {
				// Any failure while copying or building the dialog marks the intent as unopenable.
				unknown = true;
			}
			
		} else if (fileName.toLowerCase().endsWith(".apkm")) {
			
			try {
				
				// The .apkm path needs a companion package named after this package plus
				// ".unapkm".
				if (FileUtils.isPackageInstalled(getPackageName() + ".unapkm", getPackageManager())) {
				
					File apkArcName = File.createTempFile("AM_TempApkm", ".tmp", getCacheDir());

					copyIntentData(intentData, apkArcName);
					
					// An AsyncTask runs at most once, so one task is made per intent and given to
					// whichever button starts it.
					ApksConvertTask task = new ApksConvertTask(MainActivity.this, intentData.getLastPathSegment(), true);
					
					// A warning is shown unless plugin_mod_nrm is set or
					// AppUtils.isOriginalSignature passes. Its buttons remove the plugin, mute the
					// warning and convert, or cancel.
					if (!AppSettings.getPrefBoolean(MainActivity.this, "plugin_mod_nrm", false) && !AppUtils.isOriginalSignature(MainActivity.this, true)) {
						AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
						b.setTitle(R.string.attention);
						b.setMessage(R.string.plugin_modif);
						b.setNegativeButton(R.string.cancel, null);
						b.setPositiveButton(R.string.delete, new UnApkmDeleteListener(apkArcName));
						b.setNeutralButton(R.string.not_remind, new PluginNotRemindListener(task, apkArcName));
						b.setOnCancelListener(new PluginDismissDeleteListener(apkArcName));
						b.create().show();
					} else {
						
						AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
						b.setTitle(fileName);
						b.setMessage(getString(R.string.to_apks) + "?");
						b.setNegativeButton(R.string.cancel, new PluginCancelDeleteListener(apkArcName));
						b.setPositiveButton(R.string.yes, new PluginInstallListener(task, apkArcName));
						b.setOnCancelListener(new PluginDismissDeleteListener2(apkArcName));
						b.create().show();
						
					}
					
				} else {
					// Without the plugin, API 19+ offers a download, while older versions get an
					// error.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
						AlertDialog.Builder b = new AlertDialog.Builder(MainActivity.this);
						b.setMessage(R.string.mapp_down_plugin);
						b.setNegativeButton(R.string.cancel, null);
						b.setPositiveButton(R.string.mplugin_down, new UnApkmDownloadListener());
						b.create().show();
					} else Toaster.showError(MainActivity.this, "Unsupported in your Android version!");
					return;
				}
				
			} catch (Exception e) {
				unknown = true;
			}
			
		} else {
			
			boolean type = false;
			
			final String[] archiveExtensions = Toaster.archiveExtensions;
			// A name ending in one of Toaster.archiveExtensions qualifies. Otherwise
			// FileUtils.getMimeType must report a text/ type.
			for (String ext : archiveExtensions) {
				if (fileName.toLowerCase().endsWith("." + ext)) {
					type = true;
					break;
				}
			}
			
			if (!type) {
				String mimeSearch = FileUtils.getMimeType(intentData.toString());
				type = mimeSearch != null && mimeSearch.startsWith("text/");
			}
			
			if (type) {
				// Opening is delayed by 100 ms and then done on the main thread.
				new Handler().postDelayed(new OpenUriRunnable(intentData), 100);
			} else {
				Toaster.showError(MainActivity.this, getString(R.string.failed_open, intentData.toString()));
			}
			
		}
		
		if (unknown) 
			Toaster.showError(MainActivity.this, getString(R.string.failed_open, intentData.toString()));
		
		// Clearing the data makes the onResume replay of this intent do nothing.
		intent.setData(null);
		
		
	}
	
	
	/**
	 * A back-press step. A closed drawer is opened and the press is consumed. With the drawer
	 * open, a current item above 1 reselects the current page. Otherwise the file list goes up and
	 * returns whether it moved. Exceptions return false, so back handling continues to the exit
	 * check.
	 */
	public boolean closeCurrentTab() {
		if (!drawer.isDrawerOpen(Gravity.LEFT)) {
			drawer.openDrawer(Gravity.LEFT);
			return true;
		} 
		try {
			int currentTab = fileListFragment.getCurrentPage();
			if (fileListFragment.getCurrentItem() > 1) {
				showTab(currentTab);
				return true;
			}
			return fileListFragment
				.getPagerAdapter()
				.getTab(currentTab)
				.getFileList()
				.goUp();
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Recomputed whenever focus changes, which includes the first layout after creation.
		updateLeftViewWidth();
	}
	
	public void requestExit() {
		// With files open in the editor the save prompt appears first; otherwise the activity
		// finishes at once.
		if (editorFragment.hasOpenFiles()) {
			showSaveDialog();
			return;
		}
		finish();
	}
	
	public void checkStartupTasks() {
		if (AppSettings.getPrefBoolean(MainActivity.this, "auto_update", true)) try {
			int freq = AppSettings.getPrefInt(MainActivity.this, "update_freq", 1);
			long lastCheck = AppSettings.getPrefLong(MainActivity.this, "update_last_time", 0);
			long now = System.currentTimeMillis();
			// update_freq counts days. A value of 1 needs 86,400,000 ms since update_last_time,
			// and 3 needs 259,200,000. The default last time of 0 makes the first run check.
			if (now - lastCheck >= freq * 86400000L) {
				int versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
				// The check starts after 100 ms on this thread's Handler, with the installed
				// version code.
				new Handler().postDelayed(new VersionCheckRunnable(versionCode), 100);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			// Errors from the battery-optimization check are ignored.
			AppSettings.checkBatteryOptimization(MainActivity.this, false);
		} catch (Exception e) {}
		// Only 64-bit ABIs reach the binary-load check, and both spellings of the x86 64-bit ABI
		// are accepted.
		if (AppSettings.cpuAbi.equals("arm64-v8a")
			|| AppSettings.cpuAbi.equals("x86-64") || AppSettings.cpuAbi.equals("x86_64")) {
			if (AppSettings.getPrefBoolean(MainActivity.this, "load_aapts_dialog", true)
				&& (!AppSettings.aaptPath.endsWith("_usr") || !AppSettings.aapt2Path.endsWith("_usr")
					|| !AppSettings.aaptPath.endsWith("_64") || !AppSettings.aapt2Path.endsWith("_64"))) {
				AppSettings.showBinaryLoadDialog(MainActivity.this, true, AppSettings.cpuAbi);
			}
		}
		// SDK_INT > Q means API 30 and later.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q && !AppUtils.hasAllFilesAccess()
			&& AppSettings.getPrefBoolean(MainActivity.this, "new_scoped_storage_dialog", true)) {
			AppUtils.showScopedStorageDialog(MainActivity.this);
		}
		// Shown when dont_kill_my_app is set and app_killed_dialog is not muted. showKilledDialog
		// clears dont_kill_my_app, so the dialog appears once per setting.
		if (AppSettings.getPrefBoolean(MainActivity.this, "dont_kill_my_app", false)
			&& AppSettings.getPrefBoolean(MainActivity.this, "app_killed_dialog", true)) 
			showKilledDialog();
		// Shown only when DeviceUtil's device check passes and its optimization mode is off.
		if (DeviceUtil.isMiui() && !DeviceUtil.isMiuiOptMode())
			showMiuiDialog();
		Intent intent = getIntent();
		// Unlike in onNewIntent, start_tab is not removed here.
		if (intent.hasExtra("start_tab")) {
			showTab(intent.getIntExtra("start_tab", 0));
		}
		// Dynamic shortcuts need API 25, and failures are ignored.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) try {
			new ShortcutHelper(this).refreshShortcuts();
		} catch (Exception e) {}
	}
	
	public void restoreTabs() {
		// Restores the browser tabs after 300 ms.
		restoreTabsDelayed(3);		
	}
	
	public FilesPagerFragment getFileListFragment() {
		return fileListFragment;
	}

	/**
	 * Path of the current browser tab, or null when the fragment or adapter is missing.
	 */
	public String getCurrentPath() {
		if (fileListFragment == null) return null;
		TabPagerAdapter pagerAdapter = fileListFragment.getPagerAdapter();
		if (pagerAdapter == null) return null;
		return pagerAdapter.getTabPath(fileListFragment.getCurrentPage());
	}
	
	public void showKilledDialog() {
		View alertView = getLayoutInflater().inflate(R.layout.alert, null);
		TextView tv = ((TextView)alertView.findViewById(R.id.alertTextView1));
		// Web URLs in the message become clickable spans. LinkMovementMethod makes the TextView
		// respond to taps on them.
		SpannableString ss = new SpannableString(getText(R.string.app_is_killed));
		Linkify.addLinks(ss, Linkify.WEB_URLS);
		tv.setText(ss);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		new AlertDialog.Builder(MainActivity.this)
			.setTitle(R.string.attention)
			.setView(alertView)
			.setPositiveButton(R.string.close_cur, null)
			.setNegativeButton(R.string.not_remind, new KillDialogNotRemindListener())
			.create()
			.show();
		AppSettings.setPrefBoolean(MainActivity.this, "dont_kill_my_app", false);
	}
	
	public void showMiuiDialog() {
		// The dialog cannot be cancelled, so the user must pick one of its three buttons.
		if (AppSettings.getPrefBoolean(MainActivity.this, "show_miui_dialog", true)) {
			new AlertDialog.Builder(MainActivity.this)
				.setTitle(R.string.miui_warn_title)
				.setMessage(R.string.miui_warn_message)
				.setPositiveButton(R.string.settings, new MiuiSettingsListener())
				.setNegativeButton(R.string.close_cur, new MiuiCloseListener())
				.setNeutralButton(R.string.not_remind, new MiuiNotRemindListener())
				.setCancelable(false)
				.create()
				.show();
		}
	}
	
	/**
	 * Recomputes the drawer width once it runs after a configuration change.
	 */
	class ToolbarRefreshRunnable implements Runnable {
		
		private final MainActivity activity = MainActivity.this;
		
		@Override
		public void run() {
			activity.updateLeftViewWidth();
		}
		
	}
	
	/**
	 * Yes saves and then finishes, and No also finishes. Cancel keeps the activity. close starts
	 * as true, so any other button value also finishes.
	 */
	class SaveDialogListener implements DialogInterface.OnClickListener {
		
		private final MainActivity activity = MainActivity.this;
		
		@Override
		public void onClick(DialogInterface di, int i) {
			boolean close = true;
			switch (i) {
				case DialogInterface.BUTTON_POSITIVE:
					activity.editorFragment.save(true, false);
					close = true;
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					activity.editorFragment.setReadOnly(false);
					close = true;
					break;
				case DialogInterface.BUTTON_NEUTRAL:
					close = false;
					break;			
			}
			if (close)
				activity.finish();
		}
		
	}
	
	/**
	 * Releases the pager adapter and then hands it the current page and pendingSelection, clearing
	 * the selection so it is used once. If the fragment or adapter is missing, the selection is
	 * kept for the next run.
	 */
	class SelectionRestoreRunnable implements Runnable {
		
		private final MainActivity activity = MainActivity.this;
		
		@Override
		public void run() {
			if (activity.fileListFragment != null) {
				TabPagerAdapter pagerAdapter = activity.fileListFragment.getPagerAdapter();
				if (pagerAdapter != null) {
					pagerAdapter.release();
					pagerAdapter.onPermissionsResult(activity.fileListFragment.getCurrentPage(), activity.pendingSelection);
					activity.pendingSelection = null;
				}
			}
		}
		
	}
	
	/**
	 * Opens the URI in the editor and then closes the drawer so the editor can be seen.
	 */
	class OpenUriRunnable implements Runnable {
		
		private final MainActivity activity = MainActivity.this;
		private final Uri uri;
		
		OpenUriRunnable(Uri uri) {
			this.uri = uri;
		}
		
		@Override
		public void run() {
			activity.editorFragment.openFile(uri, null);
			activity.closeDrawerIfOpen();
		}
		
	}
	
	/**
	 * Deletes the temp .apkm copy when the confirm dialog is cancelled.
	 */
	class PluginDismissDeleteListener2 implements DialogInterface.OnCancelListener {
		
		private final MainActivity activity = MainActivity.this;
		private final File file;
		
		PluginDismissDeleteListener2(File file) {
			this.file = file;
		}
		
		@Override
		public void onCancel(DialogInterface dia) {
			file.delete();
		}
		
	}
	
	/**
	 * Converts the temp copy on the shared thread pool. A rejected execution shows a try-again
	 * message instead.
	 */
	class PluginInstallListener implements DialogInterface.OnClickListener {
		
		private final MainActivity activity = MainActivity.this;
		private final ApksConvertTask task;
		private final File file;
		
		PluginInstallListener(ApksConvertTask task, File file) {
			this.task = task;
			this.file = file;
		}
		
		@Override
		public void onClick(DialogInterface dia, int which) {
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
			} catch (RejectedExecutionException e) {
				Toaster.showMessage(activity, R.string.error_try_again);
			}
		}
		
	}
	
	/**
	 * Deletes the temp .apkm copy when Cancel is pressed.
	 */
	class PluginCancelDeleteListener implements DialogInterface.OnClickListener {
		
		private final MainActivity activity = MainActivity.this;
		private final File file;
		
		PluginCancelDeleteListener(File file) {
			this.file = file;
		}
		
		@Override
		public void onClick(DialogInterface dia, int which) {
			file.delete();
		}
		
	}
	
	/**
	 * Deletes the temp .apkm copy when the warning dialog is cancelled.
	 */
	class PluginDismissDeleteListener implements DialogInterface.OnCancelListener {
		
		private final MainActivity activity = MainActivity.this;
		private final File file;
		
		PluginDismissDeleteListener(File file) {
			this.file = file;
		}
		
		@Override
		public void onCancel(DialogInterface dia) {
			file.delete();
		}
		
	}
	
	/**
	 * Mutes the warning for later intents and then starts the conversion, just as
	 * PluginInstallListener does.
	 */
	class PluginNotRemindListener implements DialogInterface.OnClickListener {
		
		private final MainActivity activity = MainActivity.this;
		private final ApksConvertTask task;
		private final File file;
		
		PluginNotRemindListener(ApksConvertTask task, File file) {
			this.task = task;
			this.file = file;
		}
		
		@Override
		public void onClick(DialogInterface dia, int which) {
			AppSettings.setPrefBoolean(activity, "plugin_mod_nrm", true);
			try {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
			} catch (RejectedExecutionException e) {
				Toaster.showMessage(activity, R.string.error_try_again);
			}
		}
		
	}
	
	/**
	 * Uninstalls the companion plugin and deletes the temp copy.
	 */
	class UnApkmDeleteListener implements DialogInterface.OnClickListener {
		
		private final MainActivity activity = MainActivity.this;
		private final File file;
		
		UnApkmDeleteListener(File file) {
			this.file = file;
		}
		
		@Override
		public void onClick(DialogInterface dia, int which) {
			AppUtils.uninstallApp(activity, activity.getPackageName() + ".unapkm");
			file.delete();
		}
		
	}
	
	/**
	 * Mutes the killed-app dialog for later startups.
	 */
	class KillDialogNotRemindListener implements DialogInterface.OnClickListener {
		
		private final MainActivity activity = MainActivity.this;
		
		@Override
		public void onClick(DialogInterface dia, int which) {
			AppSettings.setPrefBoolean(activity, "app_killed_dialog", false);
			dia.cancel();
		}
		
	}
	
	/**
	 * Opens developer settings and dismisses the warning.
	 */
	class MiuiSettingsListener implements DialogInterface.OnClickListener {
		
		private final MainActivity activity = MainActivity.this;
		
		@Override
		public void onClick(DialogInterface dia, int which) {
			DeviceUtil.openDevSettings(activity);
			dia.cancel();
		}
		
	}
	
	class MiuiCloseListener implements DialogInterface.OnClickListener {
		
		private final MainActivity activity = MainActivity.this;
		
		@Override
		public void onClick(DialogInterface dia, int which) {
			dia.cancel();
		}
		
	}
	
	class MiuiNotRemindListener implements DialogInterface.OnClickListener {
		
		private final MainActivity activity = MainActivity.this;
		
		@Override
		public void onClick(DialogInterface dia, int which) {
			// Mutes the device warning for later startups.
			AppSettings.setPrefBoolean(activity, "show_miui_dialog", false);
			dia.cancel();
		}
		
	}
	
	class UnApkmDownloadListener implements DialogInterface.OnClickListener {
		
		private final MainActivity activity = MainActivity.this;
		
		@Override
		public void onClick(DialogInterface dia, int which) {
			// Appending the current time as a query value makes each requested URL distinct.
			AppUtils.openUrl(activity, "https://plugins.example/apktool/UnApkm.apk?ts=" + System.currentTimeMillis());
		}
		
	}
	
	class SplitChoiceListener implements DialogInterface.OnClickListener {
		
		private final MainActivity activity = MainActivity.this;
		private final int[] selection;
		
		SplitChoiceListener(int[] selection) {
			this.selection = selection;
		}
		
		@Override
		public void onClick(DialogInterface dia, int which) {
			// Stores the tapped option index for SplitOkListener.
			selection[0] = which;
		}
		
	}
	
	/**
	 * Deletes the temp split copy when Cancel is pressed.
	 */
	class SplitCancelDeleteListener implements DialogInterface.OnClickListener {
		
		private final MainActivity activity = MainActivity.this;
		private final File file;
		
		SplitCancelDeleteListener(File file) {
			this.file = file;
		}
		
		@Override
		public void onClick(DialogInterface dia, int which) {
			file.delete();
		}
		
	}
	
	/**
	 * Deletes the temp split copy when the dialog is cancelled.
	 */
	class SplitDismissDeleteListener implements DialogInterface.OnCancelListener {
		
		private final MainActivity activity = MainActivity.this;
		private final File file;
		
		SplitDismissDeleteListener(File file) {
			this.file = file;
		}
		
		@Override
		public void onCancel(DialogInterface dia) {
			file.delete();
		}
		
	}
	
	class SplitOkListener implements DialogInterface.OnClickListener {
		
		private final MainActivity activity = MainActivity.this;
		private final File file;
		private final Uri uri;
		private final int[] selection;
		
		SplitOkListener(File file, Uri uri, int[] selection) {
			this.file = file;
			this.uri = uri;
			this.selection = selection;
		}
		
		@Override
		public void onClick(DialogInterface dia, int which) {
			final int input = selection[0];	
			final boolean arc = false;
			final boolean arsc = true;
			// Passes the temp copy, the original name, tab 0's file list and the chosen option
			// index on to FileUtils.processSplitApk.
			FileUtils.processSplitApk(
				activity, 
				file, 
				uri.getLastPathSegment(), 
				activity.fileListFragment.getPagerAdapter().getTab(0).getFileList(),
				input,
				arc,
				arsc);
		}
		
	}
	
	class VersionCheckRunnable implements Runnable {
		
		private final MainActivity activity = MainActivity.this;
		private final int versionCode;
		
		VersionCheckRunnable(int versionCode) {
			this.versionCode = versionCode;
		}
		
		@Override
		public void run() {
			UpdateChecker checker = new UpdateChecker(activity, versionCode, true);
			try {
				// A rejected execution is ignored, so that update check is simply skipped.
				checker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} catch (RejectedExecutionException e) {}
		}
		
	}
	
	class DrawerToggleListener implements View.OnClickListener {
		
		private final MainActivity activity = MainActivity.this;
		
		@Override
		public void onClick(View view) {
			// Toggles the drawer from the title menu button.
			if (activity.drawer.isDrawerOpen(Gravity.LEFT)) {
				activity.drawer.closeDrawer(Gravity.LEFT);
			} else {
				activity.drawer.openDrawer(Gravity.LEFT);
			}
		}
		
	}
	
	class ResetLongClickListener implements View.OnLongClickListener {
		
		private final MainActivity activity = MainActivity.this;
		
		@Override
		public boolean onLongClick(View view) {
			ResetRunnable listener = new ResetRunnable();
			new AlertDialogHelper(activity)
				.setTitle(R.string.reset_files)
				.setMessageResource(R.string.mreset_app_files)
				.setPositiveButton(R.string.search_reset, listener)
				.setNegativeButtonText(R.string.cancel)
				.show();
			// Returning true consumes the long press, so the click listener does not also fire.
			return true;
		}
		
		class ResetRunnable implements Runnable {
			
			private final ResetLongClickListener owner = ResetLongClickListener.this;
			
			@Override
			public void run() {
				// Reapplies preferences and then restores the tabs after the usual delay.
				AppSettings.applyPreferences(owner.activity);
				owner.activity.restoreTabs();
			}
			
		}
		
	}
	
	class InstallResultReceiver extends BroadcastReceiver {

		private final MainActivity activity = MainActivity.this;

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while the activity is finishing are ignored. Otherwise the
			// ongoing notification with id 1010 is cancelled.
			if (activity.isFinishing()) return;
			new OngoingNotifier(activity).cancelById(1010);
			String pkgName = intent.getStringExtra("packageName");
			boolean success = intent.getBooleanExtra("success", false);
			// The status falls back to -12345 when the extra is missing.
			int status = intent.getIntExtra("status", -12345);
			String message = intent.getStringExtra("message");
			// On failure the text is install_fail formatted with the status, then a newline and
			// the message. Java string concatenation turns a missing message into "null".
			String customMessage = success ? activity.getString(R.string.install_success) : activity.getString(R.string.install_fail, status) + "\n" + message;
			int okText = success ? R.string.launch_app : R.string.copy;
			int title = success ? R.string.success : R.string.error;
			abortBroadcast();
			// The dialog appears only while the activity is started; otherwise the result is
			// consumed without being shown.
			if (MainActivity.started) {
				new AlertDialog.Builder(activity)
					.setTitle(title)
					.setMessage(customMessage)
					.setPositiveButton(okText, new InstallResultDialogListener(success, pkgName, customMessage))
					.setNegativeButton(R.string.cancel, null)
					.create()
					.show();
				activity.restoreTabs();
			}
		}

		class InstallResultDialogListener implements DialogInterface.OnClickListener {

			private final InstallResultReceiver owner = InstallResultReceiver.this;
			private final boolean success;
			private final String packageName;
			private final String message;

			InstallResultDialogListener(boolean success, String packageName, String message) {
				this.success = success;
				this.packageName = packageName;
				this.message = message;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// On success the package is launched, or an error is shown when no name came with
				// it. On failure the message text is shown as a toast.
				if (success) {
					if (packageName != null)
						AppUtils.launchApp(owner.activity, packageName);
					else Toaster.showMessage(owner.activity, R.string.error);
				} else {
					Toaster.showMessage(owner.activity, message);
				}
			}

		}
	}
	
}
