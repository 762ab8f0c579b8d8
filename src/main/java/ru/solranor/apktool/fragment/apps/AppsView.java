/*
 * Builds the apps screen: a tree with two root groups, installed and system packages, plus a
 * search field with history, a sort spinner and a sort direction button. Each refresh starts a
 * worker thread that runs loadApps, which filters the device's packages by the query and sorts
 * them into the loaded groups. The worker then messages the handler, which runs on the thread that
 * built this object and calls showResults to copy those rows into the shown groups. The loading
 * and pending flags keep one worker at a time, and rows appear only after attach has created the
 * adapter.
 */
package ru.solranor.apktool.fragment.apps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.solranor.apktool.fragment.FilesFragment;
import ru.solranor.apktool.util.DialogHelper;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.InstalledPackageList;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.search.SearchHistory;
import ru.solranor.apktool.view.TreeView;
import ru.solranor.apktoom.R;

public class AppsView implements Runnable {
	
	private TreeView<PackageNode> tree;
	private PackageManager packageManager;
	private InstalledPackageList cache;
	private EditText searchField;
	private Handler handler;
	private View view;
	private CharSequence title;
	private Context context;
	private TreeAdapter adapter;
	private SwipeRefreshLayout swipeLayout;
	private boolean loading = false, ascending = false, pending = false;
	private String query, loadQuery;
	private AppGroup installedGroup, systemGroup;
	// The worker fills these two, and showResults moves their rows into the shown groups.
	private AppGroup loadedInstalled, loadedSystem;
	
	public AppsView(Context context) {
		LayoutInflater inflater = LayoutInflater.from(context);
		this.context = context;

		// query starts null; loadApps calls matchesQuery only when Toaster.isEmpty(loadQuery) is
		// false.
		query = null;
		// A Handler made without a Looper takes the looper of the thread running this constructor,
		// so handleMessage and the refresh it may start run there. Message 0 carries the worker's
		// exception text under "err"; message 1 means the loaded groups are ready.
		handler = new Handler(){ 
				public void handleMessage(Message msg) { 
					Bundle data = msg.getData();
					switch(msg.what){
						case 0:
							String err = data.getString("err");
							Toaster.show(context, context.getString(R.string.errorf, err));
							break;
						case 1:
							showResults();
							break;
					}	
					
					// Both outcomes end the load, so the spinner stops and a queued refresh runs
					// even after an error.
					loading = false;
					
					if (swipeLayout != null) {
						swipeLayout.setRefreshing(false);	
					}
					
					updateRefreshEnabled();
					
					// The queued refresh copies the current query into loadQuery, so it loads with
					// the latest text rather than the text of the request that set pending.
					if (pending) {
						pending = false;
						refresh();
					}
				}
			};
		packageManager = context.getPackageManager();
		// The layout and view ids are shared with the errors screen; only the search row is made
		// visible.
		view = inflater.inflate(R.layout.errors, null);
		title = context.getText(R.string.apps);
		tree = view.findViewById(R.id.errors);
		swipeLayout = view.findViewById(R.id.swipe_container);
		LinearLayout searchLayout = view.findViewById(R.id.errorsLinearLayout1);
		searchField = view.findViewById(R.id.errorsEditText1);
		final ImageView clearText = view.findViewById(R.id.clearText1);
		if (Prefs.darkTheme) {
			clearText.setImageResource(R.drawable.ic_close);
		} else  {
			clearText.setImageResource(R.drawable.ic_close_dark);
		}
		// The text watcher below keeps the clear button in step with the field after this first
		// check.
		if (searchField.getText().length() == 0) {
			clearText.setVisibility(View.GONE);
		}
		clearText.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Setting empty text fires afterTextChanged, which hides this button and
					// refreshes with an empty query.
					searchField.requestFocus();
					searchField.setText("");
				}
			});
		searchLayout.setVisibility(View.VISIBLE);
		// The cache is cleared at the start of every load but saved only after a load without a
		// query.
		cache = new InstalledPackageList(context);
		// installedGroup and systemGroup are what the adapter shows; loadedInstalled and
		// loadedSystem are the worker's copies with the same titles and flags.
		installedGroup = new AppGroup(context, context.getText(R.string.apps_installed), context.getText(R.string.apps_installed_sum), false);
		systemGroup = new AppGroup(context, context.getText(R.string.apps_system), context.getText(R.string.apps_system_sum), true);
		loadedInstalled = new AppGroup(context, context.getText(R.string.apps_installed), context.getText(R.string.apps_installed_sum), false);
		loadedSystem = new AppGroup(context, context.getText(R.string.apps_system), context.getText(R.string.apps_system_sum), true);

		searchField.addTextChangedListener(new TextWatcher(){

				@Override
				public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {
				}

				@Override
				public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
				}

				@Override
				public void afterTextChanged(Editable text) {
					if (text.length() == 0) {
						clearText.setVisibility(View.GONE);
					} else {
						clearText.setVisibility(View.VISIBLE);
					}
					// Each edit starts a refresh. Edits made while a load is running queue one
					// more refresh that starts when the running load reports back.
					query = text.toString();
					refresh();
					// Focus is requested again after the refresh starts.
					searchField.requestFocus();
				}
			});
		searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		// History is stored under the key "apps"; the collapse button stays hidden until it holds
		// at least one entry.
		final SearchHistory history = new SearchHistory(context, "apps");
		final ImageView collapseButton = view.findViewById(R.id.errorsImageView1);
		collapseButton.setClickable(true);
		if (Prefs.darkTheme) {
			collapseButton.setImageResource(R.drawable.ic_collapse);
		} else  {
			collapseButton.setImageResource(R.drawable.ic_collapse_dark);
		}
		if (history.getItems().isEmpty()) {
			collapseButton.setVisibility(View.GONE);
		}
		collapseButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					history.show(collapseButton, searchField);
				}
			});
		collapseButton.setOnLongClickListener(new View.OnLongClickListener(){

				@Override
				public boolean onLongClick(View view) {
					// A long press asks for confirmation, then clears the history and hides the
					// button, since nothing is left to show.
					new DialogHelper(context)
						.setMessageRes(R.string.clear_history)
						.setPositiveButton(R.string.yes, new Runnable(){

							@Override
							public void run() {
								history.clear();
								collapseButton.setVisibility(View.GONE);
							}
						})
						.setNegativeButtonOnly(R.string.cancel)
						.show();
					return true;
				}
			});
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener(){

				@Override
				public boolean onEditorAction(TextView textView, int id, KeyEvent event) {
					// The search action records the query, shows the history button when add
					// returns true and refreshes even if the text did not change since the last
					// edit.
					if (id == EditorInfo.IME_ACTION_SEARCH) {
						query = searchField.getText().toString();
						if (history.add(query)) {
							collapseButton.setVisibility(View.VISIBLE);
						}
						refresh();
						return true;
					}
					return false;
				}
			});
			
		// The order of these labels gives the spinner positions that compareNodes switches on: 0
		// name, 1 install time, 2 last update time, 3 APK size.
		String[] sorts = new String[]{context.getString(R.string.name), context.getString(R.string.inst_date), context.getString(R.string.inst_update), context.getString(R.string.apk_size_label)};
		Spinner sortSpin = view.findViewById(R.id.errorsSpinner1);
		sortSpin.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, sorts));
		sortSpin.setSelection(Prefs.getInt(context, "apps_sort", 0));
		sortSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

				@Override
				public void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
					// The position is saved before the refresh because the comparator reads
					// "apps_sort" from Prefs, not from the spinner.
					Prefs.putInt(context, "apps_sort", p3);
					refresh();
				}

				@Override
				public void onNothingSelected(AdapterView<?> p1) {
				}
			});
		
		// ascending defaults to false, which keeps the comparator's own order.
		ascending = Prefs.getBoolean(context, "apps_sort_asc", false);		
		final ImageView sortButton = view.findViewById(R.id.errorsImageButton1);
		sortButton.setClickable(true);
		if (Prefs.darkTheme) {
			if (ascending) {
				sortButton.setImageResource(R.drawable.ic_sort_asc);
			} else {
				sortButton.setImageResource(R.drawable.ic_sort_desc);
			}
		} else  {
			if (ascending) {
				sortButton.setImageResource(R.drawable.ic_sort_asc_dark);
			} else {
				sortButton.setImageResource(R.drawable.ic_sort_desc_dark);
			}
		}					
		sortButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					// Each tap flips the direction, saves it, swaps the icon for the theme and
					// reloads, since reversal happens inside loadApps.
					ascending = !ascending;
					Prefs.putBoolean(context, "apps_sort_asc", ascending);
					if (Prefs.darkTheme) {
						if (ascending) {
							sortButton.setImageResource(R.drawable.ic_sort_asc);
						} else {
							sortButton.setImageResource(R.drawable.ic_sort_desc);
						}
					} else  {
						if (ascending) {
							sortButton.setImageResource(R.drawable.ic_sort_asc_dark);
						} else {
							sortButton.setImageResource(R.drawable.ic_sort_desc_dark);
						}
					}		
					refresh();
				}
			});
	}
	
	public View getView() {
		return view;
	}
	
	public CharSequence getTitle() {
		return title;	
	}
	
	/**
	 * Called after each load and from notifyAdapter, so a change to Prefs.swipeEnabled takes
	 * effect the next time either runs.
	 */
	public void updateRefreshEnabled() {
		if (swipeLayout != null) {
			swipeLayout.setEnabled(Prefs.swipeEnabled);
		}
	}
	
	public void notifyAdapter() {
		updateRefreshEnabled();
		if (adapter != null) {
			adapter.notifyChanged();
		}
	}
	
	/**
	 * Does a case-insensitive substring test and skips null entries, such as a missing
	 * versionName. loadQuery must be non-null here.
	 */
	private boolean matchesQuery(List<String> list) {
		// Example: loadQuery "Cam" is lowered to "cam" and matches the entry "com.android.camera".
		for (String txt: list) {
			if (txt != null && txt.toLowerCase().contains(loadQuery.toLowerCase())) {
				return true;	
			}
		}
		return false;
	}
	
	/**
	 * Runs on the worker thread, on the loaded groups only; the shown groups are left to the UI
	 * thread. Any exception from one package drops only that package.
	 */
	private void loadApps() {
		// Rows from the previous run are dropped, so each load starts from empty groups.
		loadedInstalled.clearChildren();
		loadedSystem.clearChildren();
		cache.clear();
		for (PackageInfo info: packageManager.getInstalledPackages(0)) {
			try {
				// without a query every package is listed and the cache is rebuilt
				if (!Toaster.isEmpty(loadQuery)) {
					// The searchable text is the package name, the label, versionName, versionCode
					// in decimal and, on Lollipop and later, the localized "split" string when
					// split APKs exist, so a query matching that string lists every split app.
					List<String> list = new ArrayList<>();
					list.add(info.packageName.toLowerCase());
					list.add(info.applicationInfo.loadLabel(packageManager).toString().toLowerCase());
					list.add(info.versionName);
					list.add(String.valueOf(info.versionCode));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						if (info.applicationInfo.splitSourceDirs != null && info.applicationInfo.splitSourceDirs.length > 0) {
							list.add(context.getString(R.string.split));
						}
					}
					if (!matchesQuery(list)) {
						continue;
					}
				} else {
					cache.add(info.applicationInfo.sourceDir, info.packageName);
				}
				// packages under /data/ are user-installed, the rest are system apps
				if (info.applicationInfo.sourceDir.startsWith("/data/")) {
					loadedInstalled.addApp(info, packageManager);
				} else {
					loadedSystem.addApp(info, packageManager);
				}
			} catch (Exception ign) {}
		}
		if (Toaster.isEmpty(loadQuery)) {
			cache.save();
		}
		// Both groups use one comparator. With ascending set, the lists are reversed after
		// sorting: install time goes from newest first to oldest first, and name goes from A to Z
		// to Z to A.
		SortComparator comp = new SortComparator();
		Collections.sort(loadedInstalled.getChildren(), comp);
		Collections.sort(loadedSystem.getChildren(), comp);
		if (ascending) {
			Collections.reverse(loadedInstalled.getChildren());
			Collections.reverse(loadedSystem.getChildren());
		}
	}
	
	public void refresh() {	
		// Runs on the handler's thread. loadQuery is copied here, before the worker starts, so
		// edits during a load do not change the running filter; a call during a load only sets
		// pending.
		if (!loading) {
			loading = true;
			if (swipeLayout != null) {
				swipeLayout.setRefreshing(true);	
			}
			loadQuery = query;
			new Thread(this).start();	
		} else {
			pending = true;
		}
	}
	
	public void showResults() {	
		// Does nothing until attach sets the adapter, so a load that ends earlier shows no rows.
		if (adapter != null) {
			try {
				// The shown groups are cleared and filled on this thread from the loaded lists,
				// and each title gets a count. For example, 12 installed rows give "(12)" after
				// the installed label.
				adapter.clear();
				installedGroup.clearChildren();
				installedGroup.getChildren().addAll(loadedInstalled.getChildren());
				systemGroup.clearChildren();
				systemGroup.getChildren().addAll(loadedSystem.getChildren());
				installedGroup.setTitle(context.getText(R.string.apps_installed) + " (" + installedGroup.getChildCount() + ")");	
				adapter.addRoot(installedGroup);
				systemGroup.setTitle(context.getText(R.string.apps_system) + " (" + systemGroup.getChildCount() + ")");	
				adapter.addRoot(systemGroup);
				notifyAdapter();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void attach(FilesFragment files) {
		// The adapter shows its root rows, and clear empties its items so both groups can be added
		// again.
		adapter = new TreeAdapter(){

				@Override
				public boolean isRootVisible() {
					return true;
				}

				@Override
				public void clear() {
					items.clear();
				}
			};
		// The spinner arrow is dark gray on the dark theme and white otherwise, and its background
		// is the other color.
		int fg = Prefs.darkTheme ? Color.DKGRAY : Color.WHITE;
		int bg = !Prefs.darkTheme ? Color.DKGRAY : Color.WHITE;
		swipeLayout.setColorSchemeColors(fg);
		swipeLayout.setProgressBackgroundColorSchemeColor(bg);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){

				@Override
				public void onRefresh() {
					refresh();					
				}				
			});
		updateRefreshEnabled();	
		tree.setAdapter(adapter);
		// This load covers any earlier one whose results were skipped because the adapter was
		// still null.
		refresh();
	}

	@Override
	public void run() {
		try {
			// Failures for a single package are caught inside loadApps, so this catch sees errors
			// outside that per-package loop, such as listing packages, saving the cache or
			// sorting.
			loadApps();
			handler.sendEmptyMessage(1);
		} catch (Exception e) {
			Bundle bundle = new Bundle();
			Message msg = Message.obtain();
			msg.what = 0;

			bundle.putString("err", e.getMessage());

			msg.setData(bundle);
			handler.sendMessage(msg);							
		}
	}
	
	/**
	 * The sort mode is read from Prefs on each comparison, so it follows the spinner choice saved
	 * before the load.
	 */
	private class SortComparator implements Comparator {

		@Override
		public int compare(Object first, Object second) {
			return compareNodes((PackageNode) first, (PackageNode) second);
		}

		// dates and sizes are ordered from the largest value down
		public int compareNodes(PackageNode first, PackageNode second) {
			int res = 0;
			PackageInfo firstInfo = first.getPackageInfo();
			PackageInfo secondInfo = second.getPackageInfo();
			// When either node lacks PackageInfo the pair compares as 0 and keeps its relative
			// order.
			if (firstInfo != null && secondInfo != null) {
				switch (Prefs.getInt(context, "apps_sort", 0)) {
					case 1:
					// Example: firstInstallTime 200 against 100 gives -1, so the package installed
					// later comes first.
					res = firstInfo.firstInstallTime > secondInfo.firstInstallTime ? -1: firstInfo.firstInstallTime < secondInfo.firstInstallTime ? 1: 0;
					break;
					case 2:
					res = firstInfo.lastUpdateTime > secondInfo.lastUpdateTime ? -1: firstInfo.lastUpdateTime < secondInfo.lastUpdateTime ? 1: 0;
					break;
					case 3:
					// The total size of each APK path comes from FileActions.getTotalSize on both
					// nodes in every comparison.
					long firstSize = FileActions.getTotalSize(context, new File(firstInfo.applicationInfo.publicSourceDir));
					long secondSize = FileActions.getTotalSize(context, new File(secondInfo.applicationInfo.publicSourceDir));
					res = firstSize > secondSize ? -1: firstSize < secondSize? 1: 0;
					break;
					default:
					res = first.getTitle().toString().toLowerCase().compareTo(second.getTitle().toString().toLowerCase());
				}
			}
			return res;
		}
	}
}
