/*
 * Builds the Apps page: a searchable, sortable tree of installed packages, split into two sections
 * by where each package's code lives. Typing, the search key, the sort spinner, the order button
 * and a swipe each set some state and call startRefresh. startRefresh runs loadApps on a new
 * thread through run. The worker fills the loaded sections from PackageManager, filters them by
 * the query snapshot in loadQuery and sorts them with ItemComparator. run then posts a message to
 * AppListHandler, which calls applyLoaded to copy the rows into the shown sections and starts any
 * queued load. init must attach the adapter before any results appear.
 */
package ru.solranor.apktoom.fragment.apps;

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

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.FilesPagerFragment;
import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.ApkScanner;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.text.SearchHistory;
import ru.solranor.apktoom.view.TreeView;

public class AppListPage implements Runnable {

    private PackageManager packageManager;

    /**
     * Built with the no-argument Handler constructor, so it delivers messages on the thread that
     * constructed the page. The worker reports back only through it.
     */
    private Handler handler;

    private View rootView;

    /**
     * Root of the tree shown in treeView. It stays null until init runs, and applyLoaded and
     * refreshAdapter do nothing while it is null.
     */
    private ErrorsRootNode adapter;

    private CharSequence title;

    private Context context;

    private SwipeRefreshLayout refreshLayout;

    /**
     * These are the sections the tree shows. Only applyLoaded changes their rows, and it adds the
     * row count to their titles.
     */
    private ApkItem installedSection;

    private ApkItem systemSection;

    // The worker fills these two, and applyLoaded moves their rows into the shown sections.
    private ApkItem loadedInstalled;

    private ApkItem loadedSystem;

    /**
     * True from startRefresh until AppListHandler handles the worker's message. pending records at
     * most one load asked for in between, and the worker thread reads neither flag.
     */
    private boolean loading = false;

    private boolean pending = false;

    private ApkScanner apkCache;

    /**
     * Current text of the search field, set by the text watcher and by the search key. It is null
     * until the first change.
     */
    private String query;

    /**
     * Snapshot of query taken when a load starts, so the worker filters by one fixed value while
     * typing goes on.
     */
    private String loadQuery;

    private EditText searchField;

    /**
     * When true, the sorted lists are reversed. The value is kept in the apps_sort_asc preference.
     */
    private boolean ascending = false;

    private TreeView<TreeNode> treeView;

    /**
     * Inflates the page layout and wires every control. It loads no apps itself; loads start in
     * init or when a listener calls startRefresh.
     */
    public AppListPage(Context ctx) {
        LayoutInflater inf = LayoutInflater.from(ctx);
        context = ctx;
        apkCache = new ApkScanner(ctx);
        query = null;
        handler = new AppListHandler(ctx);
        packageManager = ctx.getPackageManager();
        rootView = inf.inflate(R.layout.errors, null);
        title = ctx.getText(R.string.apps);
        treeView = (TreeView<TreeNode>) rootView.findViewById(R.id.errors);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        LinearLayout box = (LinearLayout) rootView.findViewById(R.id.errorsLinearLayout1);
        searchField = (EditText) rootView.findViewById(R.id.errorsEditText1);
        ImageView delImage = (ImageView) rootView.findViewById(R.id.clearText1);
        if (AppSettings.lightTheme) {
            delImage.setImageResource(R.drawable.ic_close);
        } else {
            delImage.setImageResource(R.drawable.ic_close_dark);
        }
        // The field starts empty here, so the clear button starts hidden. SearchWatcher shows it
        // once text appears.
        if (searchField.getText().length() == 0) {
            delImage.setVisibility(View.GONE);
        }
        delImage.setOnClickListener(new ClearTextListener());
        box.setVisibility(LinearLayout.VISIBLE);
        installedSection = new ApkItem(ctx, ctx.getText(R.string.apps_installed), ctx.getText(R.string.apps_installed_sum), false);
        systemSection = new ApkItem(ctx, ctx.getText(R.string.apps_system), ctx.getText(R.string.apps_system_sum), true);
        loadedInstalled = new ApkItem(ctx, ctx.getText(R.string.apps_installed), ctx.getText(R.string.apps_installed_sum), false);
        loadedSystem = new ApkItem(ctx, ctx.getText(R.string.apps_system), ctx.getText(R.string.apps_system_sum), true);
        searchField.addTextChangedListener(new SearchWatcher(delImage));
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        SearchHistory history = new SearchHistory(ctx, "apps");
        ImageView histImage = (ImageView) rootView.findViewById(R.id.errorsImageView1);
        histImage.setClickable(true);
        if (AppSettings.lightTheme) {
            histImage.setImageResource(R.drawable.ic_collapse);
        } else {
            histImage.setImageResource(R.drawable.ic_collapse_dark);
        }
        // The history button is hidden while there are no saved entries. EditorActionListener
        // shows it again when an entry is added.
        if (history.getItems().isEmpty()) {
            histImage.setVisibility(View.GONE);
        }
        histImage.setOnClickListener(new HistoryCollapseListener(history, histImage));
        histImage.setOnLongClickListener(new ClearHistoryListener(history, histImage, ctx));
        searchField.setOnEditorActionListener(new EditorActionListener(history, histImage));
        // The order of these labels gives the spinner positions that ItemComparator switches on: 0
        // name, 1 install date, 2 update date, 3 size.
        String[] sortItems = { context.getString(R.string.name), context.getString(R.string.inst_date), context.getString(R.string.inst_update), context.getString(R.string.apk_size_label) };
        Spinner sortSpinner = (Spinner) rootView.findViewById(R.id.errorsSpinner1);
        sortSpinner.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, sortItems));
        // Restoring the selection can make the spinner fire onItemSelected, which starts a load.
        // A load asked for while init's load runs is queued and starts when that one ends.
        sortSpinner.setSelection(AppSettings.getPrefInt(context, "apps_sort", 0));
        sortSpinner.setOnItemSelectedListener(new SortSpinnerListener());
        ascending = AppSettings.getPrefBoolean(context, "apps_sort_asc", false);
        ImageView sortOrderBtn = (ImageView) rootView.findViewById(R.id.errorsImageButton1);
        sortOrderBtn.setClickable(true);
        if (AppSettings.lightTheme) {
            if (ascending) {
                sortOrderBtn.setImageResource(R.drawable.ic_sort_asc);
            } else {
                sortOrderBtn.setImageResource(R.drawable.ic_sort_desc);
            }
        } else if (ascending) {
            sortOrderBtn.setImageResource(R.drawable.ic_sort_asc_dark);
        } else {
            sortOrderBtn.setImageResource(R.drawable.ic_sort_desc_dark);
        }
        sortOrderBtn.setOnClickListener(new SortOrderListener(sortOrderBtn));
    }

    /**
     * Case-insensitive substring test over the fields that returns true on the first field
     * containing loadQuery; loadQuery "Cam" matches a label "camera". loadQuery must be non-null,
     * which loadApps ensures by calling this only when the query is not blank. An empty list gives
     * false.
     */
    private boolean matchesQuery(List<String> fields) {
        for (String value : fields) {
            if (value.toLowerCase().contains(loadQuery.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs on the worker thread. The loaded sections and the scan cache are emptied first, so each
     * load rebuilds them from scratch; the shown sections are left to the UI thread.
     */
    private void loadApps() {
        loadedInstalled.clearChildren();
        loadedSystem.clearChildren();
        apkCache.reset();
        for (PackageInfo packageInfo : packageManager.getInstalledPackages(0)) {
            try {
                // With a query, each package is matched on its package name, label, version name,
                // version code as a decimal string and, on Lollipop and later, the split label
                // when it has split APKs. Version code 1203 is matched by the query "120".
                if (!Toaster.isBlank(loadQuery)) {
                    List<String> searchFields = new ArrayList<>();
                    searchFields.add(packageInfo.packageName.toLowerCase());
                    searchFields.add(packageInfo.applicationInfo.loadLabel(packageManager).toString().toLowerCase());
                    if (packageInfo.versionName != null) {
                        searchFields.add(packageInfo.versionName);
                    }
                    searchFields.add(String.valueOf(packageInfo.versionCode));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (packageInfo.applicationInfo.splitSourceDirs != null && packageInfo.applicationInfo.splitSourceDirs.length > 0) {
                            searchFields.add(context.getString(R.string.split));
                        }
                    }
                    if (!matchesQuery(searchFields)) {
                        continue;
                    }
                } else {
                    // Only an unfiltered load records each package in the scan cache, and only
                    // such a load flushes it below. The cache is therefore flushed only after a
                    // load that saw every package.
                    apkCache.record(packageInfo.applicationInfo.sourceDir, packageInfo.packageName);
                }
                // Apps installed under /data/ are user apps, the rest are system apps
                if (packageInfo.applicationInfo.sourceDir.startsWith("/data/")) {
                    loadedInstalled.bindPackage(packageInfo, packageManager);
                } else {
                    loadedSystem.bindPackage(packageInfo, packageManager);
                }
            } catch (Exception ignored) {
            }
        }
        if (Toaster.isBlank(loadQuery)) {
            apkCache.flush();
        }
        // Both sections use the same comparator. ascending then reverses whatever order the
        // comparator gave, which turns name order into Z to A.
        Comparator<TreeNode> comparator = new ItemComparator();
        Collections.sort(loadedInstalled.getChildren(), comparator);
        Collections.sort(loadedSystem.getChildren(), comparator);
        if (ascending) {
            Collections.reverse(loadedInstalled.getChildren());
            Collections.reverse(loadedSystem.getChildren());
        }
    }

    public View getView() {
        return rootView;
    }

    /**
     * Attaches the tree adapter, colors the swipe spinner by theme and starts the first load.
     * Until this runs, adapter is null and applyLoaded drops finished loads.
     */
    public void init(FilesPagerFragment fragment) {
        adapter = new AppsTreeAdapter();
        int primaryColor = AppSettings.lightTheme ? Color.DKGRAY : Color.WHITE;
        int backgroundColor = AppSettings.lightTheme ? Color.WHITE : Color.DKGRAY;
        refreshLayout.setColorSchemeColors(primaryColor);
        refreshLayout.setProgressBackgroundColorSchemeColor(backgroundColor);
        refreshLayout.setOnRefreshListener(new RefreshListener());
        updateRefreshEnabled();
        treeView.setAdapter(adapter);
        startRefresh();
    }

    public CharSequence getTitle() {
        return title;
    }

    /**
     * The swipe gesture is enabled only while the refreshing setting is on. It is called again
     * after each load, so a changed setting takes effect.
     */
    public void updateRefreshEnabled() {
        if (refreshLayout != null) {
            refreshLayout.setEnabled(AppSettings.refreshing);
        }
    }

    /**
     * Only one load runs at a time. A request made while a load is running queues one more load,
     * which starts when the running one reports back, so the list ends on the latest query.
     */
    public void startRefresh() {
        if (!loading) {
            loading = true;
            // loadQuery is copied here, before the worker starts, so it stays fixed for the whole
            // load.
            loadQuery = query;
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(true);
            }
            Thread loadThread = new Thread(this);
            loadThread.start();
        } else {
            pending = true;
        }
    }

    /**
     * Runs on the handler's thread after a successful load. The adapter and both shown sections
     * are emptied and refilled from the loaded sections, then each title gets its row count, such
     * as the installed label followed by (42) for 42 rows. An exception is printed and swallowed,
     * and the handler still ends the load afterwards.
     */
    public void applyLoaded() {
        if (adapter != null) {
            try {
                adapter.clearChildren();
                installedSection.clearChildren();
                installedSection.getChildren().addAll(loadedInstalled.getChildren());
                systemSection.clearChildren();
                systemSection.getChildren().addAll(loadedSystem.getChildren());
                installedSection.setTitle(context.getText(R.string.apps_installed) + " (" + installedSection.getChildCount() + ")");
                adapter.addChild(installedSection);
                systemSection.setTitle(context.getText(R.string.apps_system) + " (" + systemSection.getChildCount() + ")");
                adapter.addChild(systemSection);
                refreshAdapter();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void refreshAdapter() {
        updateRefreshEnabled();
        if (adapter != null) {
            adapter.notifyChanged();
        }
    }

    @Override
    public void run() {
        try {
            loadApps();
            handler.sendEmptyMessage(1);
        } catch (Exception e) {
            Bundle bd = new Bundle();
            Message msg = Message.obtain();
            msg.what = 0;
            bd.putString("err", e.getMessage());
            msg.setData(bd);
            handler.sendMessage(msg);
        }
    }

    // Orders dates and sizes from newest/largest first, names alphabetically
    private class ItemComparator implements Comparator {
        public int compareItems(TreeNode nodeA, TreeNode nodeB) {
            // result starts at -1, so for the date and size keys a larger A value puts A first.
            // With A = 200 and B = 100 the if fails and -1 is returned; A = 100 and B = 200 gives
            // 1, and equal values give 0.
            int result = -1;
            PackageInfo infoA = nodeA.getPackageInfo();
            PackageInfo infoB = nodeB.getPackageInfo();
            if (infoA != null && infoB != null) {
                // The sort key is read from preferences on each comparison, so it is whatever the
                // spinner last stored.
                switch (AppSettings.getPrefInt(context, "apps_sort", 0)) {
                    case 2:
                        if (infoA.lastUpdateTime <= infoB.lastUpdateTime) {
                            result = infoA.lastUpdateTime < infoB.lastUpdateTime ? 1 : 0;
                        }
                        break;
                    case 1:
                        if (infoA.firstInstallTime <= infoB.firstInstallTime) {
                            result = infoA.firstInstallTime < infoB.firstInstallTime ? 1 : 0;
                        }
                        break;
                    case 3: {
                        // Sizes come from each package's public source path and are computed
                        // afresh on every comparison.
                        long sizeA = FileUtils.computeSize(context, new File(infoA.applicationInfo.publicSourceDir));
                        long sizeB = FileUtils.computeSize(context, new File(infoB.applicationInfo.publicSourceDir));
                        if (sizeA <= sizeB) {
                            result = sizeA < sizeB ? 1 : 0;
                        }
                        break;
                    }
                    default:
                        result = nodeA.getTitle().toString().toLowerCase().compareTo(nodeB.getTitle().toString().toLowerCase());
                }
            } else {
                // If either node has no package info, the pair counts as equal.
                result = 0;
            }
            return result;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Comparator is used raw, so elements are cast to TreeNode here; any other element
            // type would throw ClassCastException.
            return compareItems((TreeNode) o1, (TreeNode) o2);
        }
    }

    /**
     * what 1 applies the loaded rows, and what 0 shows the worker's error in a toast. In both
     * cases the load is marked finished, the swipe spinner stops and a queued load starts.
     */
    class AppListHandler extends Handler {
        private final Context context;

        AppListHandler(Context ctx) {
            context = ctx;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bd = msg.getData();
            switch (msg.what) {
                case 0:
                    String errorText = bd.getString("err");
                    Toaster.show(context, context.getString(R.string.errorf, errorText));
                    break;
                case 1:
                    applyLoaded();
                    break;
            }
            loading = false;
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            updateRefreshEnabled();
            if (pending) {
                // loading is already false at this point, so startRefresh starts a new load at
                // once with the latest query instead of queuing again.
                pending = false;
                startRefresh();
            }
        }
    }

    class ClearTextListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            searchField.requestFocus();
            // Setting the text to empty fires SearchWatcher, which hides this button and starts a
            // load with an empty query.
            searchField.setText("");
        }
    }

    class SearchWatcher implements TextWatcher {
        private final ImageView clearButton;

        SearchWatcher(ImageView btn) {
            clearButton = btn;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (editable.length() == 0) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
            query = editable.toString();
            startRefresh();
            searchField.requestFocus();
        }
    }

    class HistoryCollapseListener implements View.OnClickListener {
        private final ImageView button;
        private final SearchHistory history;

        HistoryCollapseListener(SearchHistory h, ImageView btn) {
            history = h;
            button = btn;
        }

        @Override
        public void onClick(View view) {
            history.showDropdown(button, searchField);
        }
    }

    class ClearHistoryListener implements View.OnLongClickListener {
        private final ImageView button;
        private final SearchHistory history;
        private final Context context;

        ClearHistoryListener(SearchHistory h, ImageView btn, Context ctx) {
            history = h;
            button = btn;
            context = ctx;
        }

        @Override
        public boolean onLongClick(View view) {
            // Asks for confirmation, and only the positive button runs ClearHistoryAction.
            // Returning true consumes the long press, so no click follows.
            new AlertDialogHelper(context).setMessageResource(R.string.clear_history).setPositiveButton(R.string.yes, new ClearHistoryAction(history, button)).setNegativeButtonText(R.string.cancel).show();
            return true;
        }

        class ClearHistoryAction implements Runnable {
            private final SearchHistory history;
            private final ImageView button;

            ClearHistoryAction(SearchHistory h, ImageView btn) {
                history = h;
                button = btn;
            }

            @Override
            public void run() {
                history.clear();
                // After clearing, the history button is hidden, just as the constructor hides it
                // for an empty history.
                button.setVisibility(View.GONE);
            }
        }
    }

    class EditorActionListener implements TextView.OnEditorActionListener {
        private final ImageView button;
        private final SearchHistory history;

        EditorActionListener(SearchHistory h, ImageView btn) {
            history = h;
            button = btn;
        }

        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
            // Only the search action is handled: the field text becomes the query, is added to
            // history, and a load starts. add returning true shows the history button. Other
            // actions return false so the default handling runs.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                query = searchField.getText().toString();
                boolean added = history.add(query);
                if (added) {
                    button.setVisibility(View.VISIBLE);
                }
                startRefresh();
                return true;
            }
            return false;
        }
    }

    class SortSpinnerListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View selectedView, int position, long id) {
            // The position is saved before the load starts, because ItemComparator reads the sort
            // key from preferences, not from the spinner.
            AppSettings.setPrefInt(context, "apps_sort", position);
            startRefresh();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    }

    class SortOrderListener implements View.OnClickListener {
        private final ImageView button;

        SortOrderListener(ImageView btn) {
            button = btn;
        }

        @Override
        public void onClick(View view) {
            // Flipped and saved before reloading. loadApps reads ascending on the worker to decide
            // whether to reverse.
            ascending = !ascending;
            AppSettings.setPrefBoolean(context, "apps_sort_asc", ascending);
            if (AppSettings.lightTheme) {
                if (ascending) {
                    button.setImageResource(R.drawable.ic_sort_asc);
                } else {
                    button.setImageResource(R.drawable.ic_sort_desc);
                }
            } else if (ascending) {
                button.setImageResource(R.drawable.ic_sort_asc_dark);
            } else {
                button.setImageResource(R.drawable.ic_sort_desc_dark);
            }
            startRefresh();
        }
    }

    /**
     * Tree root used as the adapter. hasItems always reports true, and clearChildren empties the
     * children list, which applyLoaded relies on before adding both sections.
     */
    class AppsTreeAdapter extends ErrorsRootNode {
        @Override
        public boolean hasItems() {
            return true;
        }

        @Override
        public void clearChildren() {
            children.clear();
        }
    }

    /**
     * A swipe goes through startRefresh too, so a swipe during a load is queued like any other
     * request.
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            startRefresh();
        }
    }
}
