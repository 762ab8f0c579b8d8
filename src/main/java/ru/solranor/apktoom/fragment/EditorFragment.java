/*
 * Runs the editor screen: a pager of open documents backed by the shared
 * EditorPagerAdapter.INSTANCE, a search-and-replace panel, a row of quick-insert symbols, a
 * translate dialog, a color picker and a jump to definitions in smali folders. onCreateView
 * inflates the views and builds the search panel. onActivityCreated then finds the action bar
 * title views, registers this fragment with the adapter and restores the selected page, and most
 * other methods rely on both having run. Most actions pass editorPager.getCurrentItem() to the
 * adapter. onPageSelected keeps the title and the options menu in step with the current page.
 */
package ru.solranor.apktoom.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONArray;

import java.io.File;
import java.io.FileFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.TreeNode;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoom.fragment.editor.TitleAdapter;
import ru.solranor.apktoom.menu.EditorMenus;
import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.Constants;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.PopupMenuHelper;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.UndoRedoLongClickListener;
import ru.solranor.apktoom.util.text.SearchHistory;
import ru.solranor.apktoom.util.text.TextFileUtils;
import ru.solranor.apktoom.util.translate.TokenFetchTask;
import ru.solranor.apktoom.util.translate.TranslateRunner;
import ru.solranor.apktoom.view.Editor;
import ru.solranor.apktoom.view.EditorPager;
import ru.solranor.color.ColorPickerDialog;

/**
 * The fragment is its own listener for several things: page changes in the pager, clicks on the
 * title, menu-expand and errors views, expand and collapse of the go_to_line action view, and
 * edit-state changes reported by Editor.
 */
public class EditorFragment extends Fragment implements MenuItem.OnActionExpandListener, View.OnClickListener, ViewPager.OnPageChangeListener, Editor.EditStateListener {
	
	/**
	 * Created in onActivityCreated from this fragment and the pager. The pager itself is bound to
	 * EditorPagerAdapter.INSTANCE, not to this object.
	 */
	public TitleAdapter pagerAdapter;
	
	private EditorPager editorPager;
	private TextView emptyView,titleView;
	private ImageView drawerButton,menuExpandView;
	private View errorsView, searchPanel;
	private LinearLayout quickPanel, quickPanelWrapper;
	/**
	 * Maps each page index returned by openPage to the File it came from. Entries are added only
	 * when a File is known, and the map is first created in onActivityCreated, so openFile cannot
	 * run before that.
	 */
	private Map<Integer,File> openedFiles;
	/**
	 * searchMenuItem is set only while the go_to_line action view is expanded and is cleared on
	 * collapse. translateItem is replaced on every onPrepareOptionsMenu call and stays null until
	 * the first one.
	 */
	private MenuItem searchMenuItem = null, translateItem;
	/**
	 * Shared between showColorPicker, which sets it from the incoming color text, and
	 * ColorSelectedListener, which puts it in front of the hex digits it inserts. It is "#" unless
	 * the picked text had no leading "#".
	 */
	private String colorPrefix = "#";
	
	/**
	 * Starts the first step of the translation chain: TokenFetchTask runs on the shared
	 * thread-pool executor, and its TranslateTaskListener carries the text, language codes, mode
	 * and output view forward to TranslateRunner. If the executor refuses the task, the user only
	 * gets a retry toast and the caller's blinking dots keep running on the handler.
	 */
	private void translate(final Context context, int mode, String text, String sourceCode, String targetCode, TextView textView, Handler handler) {
		TokenFetchTask tfs = new TokenFetchTask(context, AppSettings.userAgent);
		tfs.setMode(mode);
		tfs.setListener(new TranslateTaskListener(handler, textView, context, sourceCode, targetCode, text, mode));
		try {
			tfs.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} catch (RejectedExecutionException ree) {
			Toaster.show(context, R.string.error_try_again);
		}
	}
	
	/**
	 * Called at the end of onActivityCreated, after the adapter is attached. The saved index falls
	 * back to 0 when there is no bundle or no "CURRENT_ITEM" key. onPageSelected is called
	 * directly because setCurrentItem does not notify listeners when the index is already current.
	 */
	private void restoreState(Bundle savedInstanceState) {
		int cur = 0;
		if (savedInstanceState != null) {
			cur = savedInstanceState.getInt("CURRENT_ITEM", 0);
		}
		if (EditorPagerAdapter.INSTANCE.getCount() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			quickPanelWrapper.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			// The quick panel is only shown, never hidden, on this branch, so with the setting off
			// it keeps whatever visibility the layout gave it.
			if (AppSettings.quickPanel) {
				quickPanelWrapper.setVisibility(View.VISIBLE);
			}
			editorPager.setCurrentItem(cur);
			onPageSelected(cur);
		}
		// The quick panel is built 100 ms later through RefreshTitleRunnable rather than inline.
		// Every later rebuild also goes through a posted runnable.
		new Handler().postDelayed(new RefreshTitleRunnable(), 100);
	}
	
	private void showCloseMenu(final int position) {
		// The popup is anchored on the title view and keeps the position it was opened for.
		// CloseFilesCallback turns the chosen item into a close type.
		PopupMenuHelper.showPopupMenu(titleView, R.menu.close_file, new CloseFilesCallback(position));
	}
	
	@Override
	public void onResume() {
		// Recomputes quick-panel visibility on each resume, because the setting or the page count
		// may have changed while the fragment was paused: the panel shows only when at least one
		// page is open and the setting is on.
		super.onResume();
		if (EditorPagerAdapter.INSTANCE.getCount() != 0 && AppSettings.quickPanel) {
			quickPanelWrapper.setVisibility(View.VISIBLE);
		} else {
			quickPanelWrapper.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Themes and wires the search panel that is inside rootView and returns it, so onCreateView
	 * can keep it as searchPanel. The panel starts with both fields prefilled from history. Each
	 * field has a history expander, which opens a dropdown on click and offers to clear on long
	 * click, and a clear icon that shows only while the field has text. All four buttons share one
	 * SearchButtonsClickListener, and the keyboard search action is routed to the matching button.
	 */
	public View createSearchPanel(final Context context, View rootView) {
		int color = AppSettings.lightTheme ? Color.WHITE : Color.DKGRAY;
		LinearLayout panel = (LinearLayout) rootView.findViewById(R.id.editorpagerLinearLayout1);
		panel.setBackgroundColor(color);
		ImageView historyExpanderSearch = (ImageView) panel.findViewById(R.id.editorpagerImageView1);
		if (AppSettings.lightTheme) {
			historyExpanderSearch.setImageResource(R.drawable.ic_collapse);
		} else {
			historyExpanderSearch.setImageResource(R.drawable.ic_collapse_dark);
		}
		ImageView historyExpanderReplace = (ImageView) panel.findViewById(R.id.editorpagerImageView2);
		if (AppSettings.lightTheme) {
			historyExpanderReplace.setImageResource(R.drawable.ic_collapse);
		} else {
			historyExpanderReplace.setImageResource(R.drawable.ic_collapse_dark);
		}
		ImageView menuExpander = (ImageView) panel.findViewById(R.id.editorpagerImageView3);
		if (AppSettings.lightTheme) {
			menuExpander.setImageResource(R.drawable.ic_dotsmenu);
		} else {
			menuExpander.setImageResource(R.drawable.ic_dotsmenu_dark);
		}
		menuExpander.setOnClickListener(new SearchMenuClickListener(context));
		EditText search = (EditText) panel.findViewById(R.id.editorpagerEditText1);
		EditText replace = (EditText) panel.findViewById(R.id.editorpagerEditText2);
		search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		replace.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	
		// Search and replace strings are kept in two separate histories, named "editor_search" and
		// "editor_replace", so clearing one leaves the other intact.
		final SearchHistory searchhistory = new SearchHistory(context, "editor_search");
		final SearchHistory replacehistory = new SearchHistory(context, "editor_replace");

		List<String> sl = searchhistory.getItems();
		List<String> rl = replacehistory.getItems();
		
		// An empty history hides its expander. Otherwise the field is prefilled with the last item
		// in the list, so a new panel starts with that query ready.
		if (sl.isEmpty()) {
			historyExpanderSearch.setVisibility(View.GONE);
		} else {
			search.setText(sl.get(sl.size()-1));
		}
		if (rl.isEmpty()) {
			historyExpanderReplace.setVisibility(View.GONE);
		} else {
			replace.setText(rl.get(rl.size()-1));
		}
		
		historyExpanderSearch.setOnClickListener(new SearchHistoryClickListener(searchhistory, historyExpanderSearch, search));
		historyExpanderSearch.setOnLongClickListener(new SearchHistoryLongClickListener(searchhistory, historyExpanderSearch, context));
		historyExpanderReplace.setOnClickListener(new ReplaceHistoryClickListener(replacehistory, historyExpanderReplace, replace));
		historyExpanderReplace.setOnLongClickListener(new ReplaceHistoryLongClickListener(replacehistory, historyExpanderReplace, context));
		
		ImageView clearText1 = (ImageView) panel.findViewById(R.id.clearText1);
		ImageView clearText2 = (ImageView) panel.findViewById(R.id.clearText2);
		
		if (AppSettings.lightTheme) {
			clearText1.setImageResource(R.drawable.ic_close);
			clearText2.setImageResource(R.drawable.ic_close);
		} else {
			clearText1.setImageResource(R.drawable.ic_close_dark);
			clearText2.setImageResource(R.drawable.ic_close_dark);
		}
		// These checks run after the prefill and before the text watchers are attached, so the
		// clear icons start in the right state. From then on, SearchTextWatcher and
		// ReplaceTextWatcher keep them in sync.
		if (search.getText().length() == 0) {
			clearText1.setVisibility(View.GONE);
		}
		if (replace.getText().length() == 0) {
			clearText2.setVisibility(View.GONE);
		}
		
		clearText1.setOnClickListener(new ClearSearchTextClickListener(search));
		clearText2.setOnClickListener(new ClearReplaceTextClickListener(replace));
		search.addTextChangedListener(new SearchTextWatcher(clearText1));
		replace.addTextChangedListener(new ReplaceTextWatcher(clearText2));
		
		Button first = (Button) panel.findViewById(R.id.editorpagerButton1);
		Button next = (Button) panel.findViewById(R.id.editorpagerButton2);
		Button secondary = (Button) panel.findViewById(R.id.editorpagerButton3);
		Button replaceAll = (Button) panel.findViewById(R.id.editorpagerButton4);
		
		// Replace-all stays disabled until the replace row is opened by the secondary button.
		// closeSearch disables it again when the panel closes.
		replaceAll.setEnabled(false);
		
		// One listener serves all four buttons and tells them apart by view id, so any new button
		// needs a new case in SearchButtonsClickListener.onClick.
		SearchButtonsClickListener listener = 
		  new SearchButtonsClickListener(search, replace, searchhistory, historyExpanderSearch, context, panel, replaceAll, replacehistory, historyExpanderReplace);
		
		first.setOnClickListener(listener);
		next.setOnClickListener(listener);
		secondary.setOnClickListener(listener);
		replaceAll.setOnClickListener(listener);
		
		// Pressing the keyboard search action in either field is turned into a click on next or
		// secondary. The field choosing the action is told apart by its view id.
		SearchEditorActionListener editorActionListener = 
		  new SearchEditorActionListener(next, search, secondary, replace);
		
		search.setOnEditorActionListener(editorActionListener);
		replace.setOnEditorActionListener(editorActionListener);
		return panel;
	}
	
	/**
	 * Called when the set of open pages may have changed. It re-registers this fragment with the
	 * shared adapter and, if the activity is still alive, redraws for one of two states. With no
	 * pages it shows the empty view, hides the quick panel and menu expander, closes search, asks
	 * the activity to reload its tab and resets the title to the app name. Otherwise it re-selects
	 * the current page. Either way the options menu is invalidated so onPrepareOptionsMenu runs
	 * again.
	 */
	public void refresh() {
		EditorPagerAdapter.INSTANCE.setFragment(this);
		MainActivity mac = (MainActivity) getActivity();
		if (mac != null && !mac.isFinishing()) {
			if (EditorPagerAdapter.INSTANCE.getCount() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				quickPanelWrapper.setVisibility(View.GONE);
				menuExpandView.setVisibility(View.GONE);
				closeSearch();
				mac.reloadTab();
				if (titleView != null) {
					Spanned title;
					if (AppSettings.versionName.endsWith("-beta")) {
						// The three nested buffers build the string app name + " <sup><small>" +
						// beta + "</small></sup>", so beta builds show a small raised tag after
						// the name. onPageTitleUpdate and onActivityCreated build the same title.
						title = Toaster.fromHtml(new StringBuffer().append(
                          new StringBuffer().append(
						    new StringBuffer().append(getString(R.string.app_name)).append(" <sup><small>").toString()	
						  ).append(getString(R.string.beta)).toString()
						).append("</small></sup>").toString());
					} else {
						title = new SpannableString(getString(R.string.app_name));
					}
					titleView.setText(title);
				}
			} else {
				onPageSelected(editorPager.getCurrentItem());
				emptyView.setVisibility(View.GONE);
				menuExpandView.setVisibility(View.VISIBLE);
				if (AppSettings.quickPanel) {
					quickPanelWrapper.setVisibility(View.VISIBLE);
				}
			}
			mac.invalidateOptionsMenu();
		}
	}
	
	@Override
	public void onPageScrollStateChanged(int position) { }
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
	
	/**
	 * The type is the one CloseFilesCallback picks: 0 for the current page, 1 for the other pages,
	 * 2 for all pages. ClosePageCallback always passes 0.
	 */
	protected void closeFiles(int current, int type) {
		EditorPagerAdapter.INSTANCE.closePage(current, type);
	}
	
	/**
	 * With clickToClose set, choosing the page that is already current opens the close menu
	 * instead of switching. This is how the history popup lets the user close a file. Otherwise
	 * the pager moves, and onPageSelected is called explicitly so the title and menu update even
	 * when the index did not change.
	 */
	public void selectPage(int page, boolean clickToClose) {
		if (clickToClose && page == editorPager.getCurrentItem()) {
			showCloseMenu(page);
		} else {
			editorPager.setCurrentItem(page);
			onPageSelected(page);
		}
	}
	
	public void openFile(Uri uri, File file) {
		openFile(uri, file, false);
	}
	
	/**
	 * A null file means a content URI with no backing File, and it is opened as well. A non-null
	 * file must be an existing regular file, or nothing happens. The adapter returns the index of
	 * the new or reused page, which is selected, and the empty view gives way to the editor. The
	 * drawer is closed afterwards.
	 */
	public void openFile(Uri uri, File file, boolean readOnly) {
		if (file == null || file.isFile()) {
			ContentResolver cr = ((AppCompatActivity) getActivity()).getContentResolver();
			int page = EditorPagerAdapter.INSTANCE.openPage(cr, uri, readOnly);
			selectPage(page, false);
			emptyView.setVisibility(View.GONE);
			if (AppSettings.quickPanel) {
				quickPanelWrapper.setVisibility(View.VISIBLE);
			}
			((MainActivity) getActivity()).closeDrawerIfOpen();
			if (file != null) {
				// Only pages with a File behind them get an entry, keyed by the page index as it
				// was at open time.
				openedFiles.put(new Integer(page), file);
			}
		}
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// -1 tells EditorMenus.setupMenu that no page is open. Otherwise it gets the current page
		// index.
		EditorMenus.setupMenu(menu, EditorPagerAdapter.INSTANCE.getCount() == 0 ? -1 : editorPager.getCurrentItem());
		translateItem = menu.findItem(R.id.translate);
		menu.findItem(R.id.go_to_line).setOnActionExpandListener(this);
		menu.findItem(R.id.wordwrap).setChecked(AppSettings.wordWrap);
		// The adapter decides per page whether the translate and methods items are visible. This
		// runs on every menu preparation, so invalidateOptionsMenu is enough to refresh them.
		EditorPagerAdapter.INSTANCE.setMenuItemVisible(editorPager.getCurrentItem(), menu.findItem(R.id.translate));
		EditorPagerAdapter.INSTANCE.setMenuItemVisible(editorPager.getCurrentItem(), menu.findItem(R.id.methods));
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.editor, menu);
		super.onCreateOptionsMenu(menu,inflater);
		// The toolbar action views for undo, redo and save are looked up 100 ms after inflation
		// rather than right away. BindToolbarLongClicksRunnable checks each one for null.
		new Handler().postDelayed(new BindToolbarLongClicksRunnable(), 100);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	public void openFile(File file) {
		openFile(file, false);
	}
	
	/**
	 * Non-files are ignored. The selection is applied 200 ms after the page is opened, through
	 * GoToPositionRunnable. It lands on whatever page is current when the runnable fires, which is
	 * normally the one just opened.
	 */
	public void openFileAt(File file, int start, int end) {
		if (file.isFile()) {
			openFile(Uri.fromFile(file), file);
			editorPager.postDelayed(new GoToPositionRunnable(start, end), 200);
		}
	}
	
	public void openFile(File file, boolean readOnly) {
		if (file == null || file.isFile()) {
			Uri uri = Uri.fromFile(file);
			openFile(uri, file, readOnly);
		}
	}
	
	/**
	 * Finds the smali definition for the first class named in one line of smali. Given
	 * "invoke-virtual {v0}, Lcom/ex/Foo;->bar(I)V", the class is "com/ex/Foo" and the file is
	 * com/ex/Foo.smali inside the first smali* folder of the activity's current path that has it.
	 * If the line also names a member, the file opens at its .method or .field line. Otherwise the
	 * whole file opens. Each missing piece ends in a toast: an error toast with no file list or
	 * path, or no class in the line, and a not_found toast with no smali folders or no file in any
	 * of them.
	 */
	public void findDefinition(CharSequence line) {
		FilesPagerFragment files = ((MainActivity) getActivity()).getFileListFragment();
		String currentPath = ((MainActivity) getActivity()).getCurrentPath();
		if (files != null && currentPath != null) {
			String className = null;
			// The first "L...;" in the line wins, so with several class types in one line only the
			// earliest is used. The group excludes ";" and whitespace, giving the path with "/"
			// separators.
			Matcher m = Pattern.compile("L([^;\\s]+);", Pattern.MULTILINE).matcher(line);
			if (m.find()) {
				className = m.group(1);
			}
			if (className == null) {
				Toaster.show(((AppCompatActivity) getActivity()), R.string.error);
			} else {
				File dir = new File(currentPath);
				// the class may be in any of the smali* folders
				File[] list = dir.listFiles(new SmaliFileFilter());
				if (list == null || list.length == 0) {
					Toaster.show(((AppCompatActivity) getActivity()), R.string.not_found);
				} else {
					File file = null;
					// The folders are checked in the order listFiles returns them, which is not
					// guaranteed, and the first folder holding a regular file of that name wins.
					// file is reset to null on each miss, so a null after the loop means none had
					// it.
					for (int i = 0; i < list.length; i++) {
						dir = list[i];
						file = new File(new StringBuffer().append(
                          new StringBuffer().append(
						    new StringBuffer().append(dir.getAbsolutePath()).append(File.separator).toString()
						  ).append(className).toString()
						).append(".smali").toString());
						if (file.exists() && file.isFile()) {
							break;
						} else {
							file = null;
						}
					}
					if (file == null) {
						Toaster.show(((AppCompatActivity) getActivity()), R.string.not_found);
						return;
					}
					File target = file;
					// For "Lcom/ex/Foo;->bar(I)V" this captures "bar(I)V": a name without ':' or
					// '(', the argument list and the rest of the line. At least one character must
					// follow ')'. The class name is escaped before it goes into the pattern, so
					// characters such as '$' in inner class names are not read as regex syntax.
					Pattern pat = Pattern.compile(new StringBuffer().append(
                      new StringBuffer().append("L").append(Toaster.escape(className)).toString()
					).append(";->([^\\:\\(]+\\([^\\)]*\\)[^\\n]+)").toString(), Pattern.MULTILINE);
					m = pat.matcher(line);
					String method = null;
					boolean field = false;
					if (m.find()) {
						method = m.group(1);
					} else {
						// Used only when no method form matched. For "Lcom/ex/Foo;->count:I" it
						// captures "count:I", and field is set so the lookup below searches for a
						// .field line instead.
						pat = Pattern.compile(new StringBuffer().append(
                          new StringBuffer().append("L").append(Toaster.escape(className)).toString()
						).append(";->([^\\:\\(]+\\:[^\\n]+)").toString(), Pattern.MULTILINE);
						m = pat.matcher(line);
						if (m.find()) {
							method = m.group(1);
							field = true;
						}
					}
					if (method == null) {
						files.openFile(target);
					} else {
						// The pattern is ".method" or ".field", then the shortest run of other
						// characters on that line, then the escaped member text. For bar(I)V it
						// matches ".method public bar(I)V" and gives its start and end offsets,
						// read as UTF-8.
						int[] pos = TextFileUtils.findRegexRange(target, new StringBuffer().append(
                          new StringBuffer().append(
                            field ? "\\.field([^\\n]+?)" : "\\.method([^\\n]+?)"
						  ).append(Toaster.escape(method)).toString()
						).toString(), false, "UTF-8");
						// Only a positive start offset opens a range. The end passed on is pos[1]
						// - 1. Any other start value opens the whole file.
						if (pos[0] > 0) {
							files.openFileRange(target, pos[0], pos[1]-1);
						} else {
							files.openFile(target);
						}
					}
				}
			}
		} else {
			Toaster.show(((AppCompatActivity) getActivity()), R.string.error);
		}
	}
	
	/**
	 * The panel is shown at once, but the text is filled and focused in ShowSearchRunnable 100 ms
	 * later. The regex preference is read now, so with regex search on the text is escaped before
	 * it goes into the field.
	 */
	public void showSearch(CharSequence string, boolean setFocus) {
		boolean isexp = AppSettings.getPrefBoolean((AppCompatActivity) getActivity(), "search_editor_regexp", false);
		EditText text = (EditText) searchPanel.findViewById(R.id.editorpagerEditText1);
		searchPanel.setVisibility(View.VISIBLE);
		text.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
		new Handler().postDelayed(new ShowSearchRunnable(string, isexp, text, setFocus), 100);
	}
	
	/**
	 * Links both ways: the adapter reports tab events to owner, and owner gets this fragment as
	 * its owner.
	 */
	public void attach(TreeNode owner) {
		EditorPagerAdapter.INSTANCE.setTabListener(owner);
		owner.setOwner(this);
	}
	
	/**
	 * Saving all pages never shows a toast. Saving one page shows the success toast only when
	 * asked.
	 */
	public void save(boolean all, boolean toast) {
		if (all) {
			EditorPagerAdapter.INSTANCE.saveAll();
		} else {
			EditorPagerAdapter.INSTANCE.save(editorPager.getCurrentItem());
			if (toast) {
				Toaster.show(((AppCompatActivity) getActivity()), R.string.success);
			}
		}
	}
	
	/**
	 * Also handles items from the search panel's popup, which SearchMenuItemListener forwards
	 * here. Every branch returns true, including the default one that passes unknown items to
	 * EditorMenus.handleItem with the current page.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item){
		boolean rv = true;
		EditText text = (EditText) searchPanel.findViewById(R.id.editorpagerEditText1);
		switch(item.getItemId()){
			case R.id.save:
				save(false, true);
				break;
			case R.id.translate:
				// The adapter handles the item for the current page, and the menu is invalidated
				// because handling it may change what onPrepareOptionsMenu shows.
				EditorPagerAdapter.INSTANCE.handleMenuItem(editorPager.getCurrentItem(), item);
				((MainActivity) getActivity()).invalidateOptionsMenu();
				break;
			case R.id.methods:
				EditorPagerAdapter.INSTANCE.handleSecondaryMenu(editorPager.getCurrentItem(), item);
				break;
			case R.id.find:
				// The find item toggles the panel: it opens empty with focus, or it closes.
				if (!isSearchVisible()) {
					showSearch("", true);
				} else {
					closeSearch();
				}
				break;
			// The item title is switched to the other string together with the mode. The quick
			// panel hides while editing is off and shows again only when the setting allows it.
			case R.id.edit_mode:
				if (EditorPagerAdapter.INSTANCE.isEditable(editorPager.getCurrentItem())) {
					item.setTitle(R.string.edit_mode);
					setEditMode(false);
					quickPanelWrapper.setVisibility(View.GONE);
				} else {
					item.setTitle(R.string.scan_mode);
					setEditMode(true);
					if (AppSettings.quickPanel) {
						quickPanelWrapper.setVisibility(View.VISIBLE);
					}
				}
				break;
			case R.id.reload:
				// The page reloads now, and ReloadRunnable re-selects it 100 ms later so the title
				// and menu follow the reloaded state.
				EditorPagerAdapter.INSTANCE.reloadPage(editorPager.getCurrentItem());
				new Handler().postDelayed(new ReloadRunnable(), 100);
				break;
			case R.id.encoding: {
				final String charset = EditorPagerAdapter.INSTANCE.getCharset(editorPager.getCurrentItem());
				if (charset == null) {
					Toaster.show(((AppCompatActivity) getActivity()), R.string.error);
					break;
				}
				final String[] charsets = getResources().getStringArray(R.array.charsets);
				// The index of the page's current charset in the charsets array is preselected. A
				// charset not in the array leaves index 0 selected. A null charset ends the case
				// with an error toast before the dialog is built.
				int wh = 0;
				for (int i = 0; i < charsets.length; i++) {
					if (charset.equals(charsets[i])) {
						wh = i;
						break;
					}
				}
				// Picking a charset sets it on the page and marks the page edited at once, through
				// EncodingChoiceListener. OK only closes the dialog. Reload rereads the page
				// through ReloadDialogListener.
				AlertDialog ad = new AlertDialog.Builder(((AppCompatActivity) getActivity()))
				.setTitle(R.string.encoding)
				.setSingleChoiceItems(charsets, wh, new EncodingChoiceListener(charsets))
				.setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) null)
				.setNeutralButton(R.string.reload, new ReloadDialogListener())
				.create();
				ad.show();
				break;
			}
			case R.id.wordwrap:
				// isChecked still holds the old state, so the new value is its inverse. The field
				// and the stored preference are written first, and refreshAll then redraws every
				// page. The check mark follows on the next onPrepareOptionsMenu, which reads
				// AppSettings.wordWrap.
				AppSettings.wordWrap = !item.isChecked();
				AppSettings.setPrefBoolean(((AppCompatActivity) getActivity()), "is_wordwrap", !item.isChecked());
				EditorPagerAdapter.INSTANCE.refreshAll();
				break;
			case R.id.color:
				showColorPicker(null);
				break;
			case R.id.properties:
				Uri uri = EditorPagerAdapter.INSTANCE.getUri(editorPager.getCurrentItem());
				if (uri == null) {
					Toaster.show((AppCompatActivity) getActivity(), R.string.error);
				} else {
					try {
						InputStream in = ((AppCompatActivity) getActivity()).getContentResolver().openInputStream(uri);
						// The size shown is whatever available() returns on a freshly opened
						// stream, formatted with the app's size flag.
						int size = in.available();
						String receiver = FileUtils.formatFileSize(size, AppSettings.fileSizeFlag);
						in.close();
						String info = getString(R.string.editor_prop_dialog, FileUtils.getFileName(((AppCompatActivity) getActivity()), uri), uri.toString(), receiver);
						AlertDialog.Builder ab = 
						new AlertDialog.Builder(((AppCompatActivity) getActivity()))
						.setTitle(R.string.properties)
						.setMessage(info)
						.setPositiveButton(R.string.close_cur, (DialogInterface.OnClickListener) null);
						if (uri.getScheme().equals("file")) {
							ab.setNeutralButton(R.string.show, new OpenFileInfoClickListener(uri));
						}
						AlertDialog ad = ab.create();
						// The message text is made selectable when the dialog appears, so the user
						// can copy the path or URI.
						ad.setOnShowListener(new SelectableMessageListener(ad));
						ad.show();
					} catch (Exception e) {
						Toaster.show((AppCompatActivity) getActivity(), R.string.error);
					}
				}
				break;
			case R.id.search_regexp:
				// Each search option is stored as the inverse of its current check, and the next
				// search reads it from preferences. The query is then focused and selected, ready
				// to search again. The loop toggle does not change focus.
				AppSettings.setPrefBoolean(((AppCompatActivity) getActivity()), "search_editor_regexp", !item.isChecked());
				text.requestFocus();
				text.selectAll();
				break;
			case R.id.whole_words:
				AppSettings.setPrefBoolean(((AppCompatActivity) getActivity()), "search_editor_whole", !item.isChecked());
				text.requestFocus();
				text.selectAll();
				break;
			case R.id.search_case_sens:
				AppSettings.setPrefBoolean(((AppCompatActivity) getActivity()), "search_editor_csens", !item.isChecked());
				text.requestFocus();
				text.selectAll();
				break;
			case R.id.search_loop:
				AppSettings.setPrefBoolean(((AppCompatActivity) getActivity()), "search_editor_loop", !item.isChecked());
				break;
			case R.id.search_close:
				closeSearch();
				break;
			default:
				EditorMenus.handleItem(item, editorPager.getCurrentItem());
				break;
        }
		return rv;
	}
	
	/**
	 * Also hides the replace row and disables replace-all, so the panel reopens in its search-only
	 * state. Returns true only when the panel was open, which tells the caller whether anything
	 * was closed.
	 */
	public boolean closeSearch() {
		if (isSearchVisible()) {
			searchPanel.findViewById(R.id.editorpagerLinearLayout2).setVisibility(View.GONE);
			searchPanel.findViewById(R.id.editorpagerButton4).setEnabled(false);
			searchPanel.setVisibility(View.GONE);
			clearSearchHighlight();
			return true;
		}
		return false;
	}
	
	/**
	 * Runs only for external pages and only after onPrepareOptionsMenu has supplied the translate item.
	 */
	public boolean triggerTranslate() {
		if (EditorPagerAdapter.INSTANCE.isExternal(editorPager.getCurrentItem()) && translateItem != null) {
			onOptionsItemSelected(translateItem);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Clears highlights by selecting the current page again in the adapter. No separate clear call
	 * is used.
	 */
	public void clearSearchHighlight(){
		EditorPagerAdapter.INSTANCE.selectPage(editorPager.getCurrentItem());
	}
	
	public void performTitleClick() {
		if (titleView != null) {
			// The click is replayed 100 ms later through ClickTitleRunnable, which goes through
			// onClick and opens the page history popup if pages are open.
			new Handler().postDelayed(new ClickTitleRunnable(), 100);
		}
	}
	
	@Override
	public void onEditStateChanged() {
		onPageSelected(editorPager.getCurrentItem());
	}
	
	/**
	 * Despite the name, this returns the adapter's answer to whether any page has unsaved changes.
	 */
	public boolean hasOpenFiles() {
		return  EditorPagerAdapter.INSTANCE.hasUnsaved();
	}
	
	/**
	 * Returns false when nothing is expanded. Otherwise it collapses the view, and
	 * onMenuItemActionCollapse then clears the field.
	 */
	public boolean collapseSearchView(){
		if(searchMenuItem == null){
			return false;
		}else{
			searchMenuItem.collapseActionView();
			return true;
		}
	}

	public boolean isSearchVisible() {
		return searchPanel.getVisibility() == View.VISIBLE;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the views inside the fragment layout are found here. The action bar views are found
		// in onActivityCreated, so methods that touch titleView or menuExpandView must not run
		// before it.
		View rootView = inflater.inflate(R.layout.editor_pager, container, false);
		editorPager = (EditorPager) rootView.findViewById(R.id.editorPager);
		emptyView = (TextView) rootView.findViewById(R.id.empty);
		quickPanelWrapper = (LinearLayout) rootView.findViewById(R.id.quickPanelWrapper);
		quickPanel = (LinearLayout) quickPanelWrapper.findViewById(R.id.quickPanel);
		searchPanel = createSearchPanel(((AppCompatActivity) getActivity()), rootView);
		return rootView;
	}

	/**
	 * Selects the page in the adapter, then shows that page's title. The menu expander is made
	 * visible, and the options menu is invalidated so per-page items are recomputed. Called both
	 * by the pager and directly from several methods in this class.
	 */
	@Override
	public void onPageSelected(int position) {
		EditorPagerAdapter.INSTANCE.selectPage(position);
		titleView.setText(EditorPagerAdapter.INSTANCE.getPageTitle(position));
		menuExpandView.setVisibility(View.VISIBLE);
		((MainActivity) getActivity()).invalidateOptionsMenu();
	}

	/**
	 * Rebuilds the symbol row from scratch. It is always cleared first, so turning the setting off
	 * leaves the row empty.
	 */
	public void buildQuickPanel(Context context) {
		quickPanel.removeAllViews();
		if (!AppSettings.quickPanel) {
			return;
		}
		String[] symbols;
		try {
			String value = AppSettings.getPrefString(context, "quick_panel_symbols", null);
			// Symbols come from a JSON array in the "quick_panel_symbols" preference. Empty
			// strings are dropped. The defaults are used when the preference is missing or empty,
			// when every entry is empty, or when parsing or casting fails: a non-string element
			// makes the cast throw and lands in the catch.
			if (value == null || value.equals("")) {
				symbols = Constants.DEFAULT_SYMBOLS;
			} else {
				JSONArray ja = new JSONArray(value);
				List<String> list = new ArrayList<String>();
				for (int i = 0; i < ja.length(); i++) {
					String s = (String) ja.get(i);
					if (!s.equals("")) {
						list.add(s);
					}
				}
				if (list.isEmpty()) {
					symbols = Constants.DEFAULT_SYMBOLS;
				} else {
					symbols = (String[]) list.toArray(new String[list.size()]);
				}
			}
		} catch (Exception e) {
			symbols = Constants.DEFAULT_SYMBOLS;
		}
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int size = AppUtils.spToPx(context, AppSettings.appFontSize + 4);
        int padding = AppUtils.dpToPx(context, 7f);
		
		// The theme's selectableItemBackground resource is resolved once and reused for every
		// symbol view. The TypedArray is recycled straight after the read.
		int[] attrs = new int[] { android.R.attr.selectableItemBackground };
		TypedArray ta = getActivity().obtainStyledAttributes(attrs);
		int backgroundResource = ta.getResourceId(0, 0);
		ta.recycle();
		
		for (int i = 0; i < symbols.length; i++) {
			String str = symbols[i];
			SpannableString value;
			// tab and four spaces are shown as a tab arrow
			if (str.equals("\t") || str.equals("    ")) {
				value = new SpannableString("\u21e5");
			} else {
				value = new SpannableString(str);
			}
			StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
			value.setSpan(boldSpan, 0, value.length(), 0);
		    TextView bt = new TextView(context);
			bt.setClickable(true);
		    bt.setFocusable(true);
			bt.setBackgroundResource(backgroundResource);
		    bt.setEllipsize(TextUtils.TruncateAt.END);
		    bt.setGravity(Gravity.CENTER);
		    // Each view is at least size + 2 × padding in both directions, so single characters
		    // still get a square touch target. The size comes from the app font size plus 4 sp,
		    // and the padding is 7 dp.
		    bt.setMinimumHeight(size + (padding * 2));
		    bt.setMinimumWidth(size + (padding * 2));
		    bt.setText(value);
			bt.setTypeface(AppSettings.typeface);
		    // The label size uses the editor font size plus 4 sp. The minimum box above uses the
		    // app font size, so the two can differ.
		    bt.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.editorFontSize + 4);
		    bt.setPadding(padding, padding, padding, padding);
			bt.setOnClickListener(new SymbolClickListener(str));
		    quickPanel.addView(bt,llp);
		}
		int color = AppSettings.lightTheme ? Color.WHITE : Color.DKGRAY;
		quickPanelWrapper.setBackgroundColor(color);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	public void insertText(String text) {
		EditorPagerAdapter.INSTANCE.insertText(editorPager.getCurrentItem(), text);
	}

	/**
	 * Opens the translate dialog for text with four services. 2 and 3 share the gcodes and gnames
	 * arrays, and each service has its own saved source and target codes, defaulting to "auto" and
	 * the device language. Spinners are filled for the saved service and positioned from the saved
	 * codes. A first translation starts straight after the dialog is shown. Changing the service,
	 * a language, or pressing the negative button starts another one, and each start stops the
	 * previous blinking and restarts the dots.
	 */
	public void showTranslateDialog(final String text) {
		final AppCompatActivity activity = ((AppCompatActivity) getActivity());
		String[] services = new String[]{ getString(R.string.mtr_yandex), getString(R.string.mtr_bing), getString(R.string.mtr_google), getString(R.string.mtr_google_web) };
		int serviceSelection = AppSettings.getPrefInt(activity, "editor_translate_service", 0);
		String deflang = AppUtils.getLanguage(activity);
		String[] ycodes = getResources().getStringArray(R.array.yandex_translator_codes);
		String[] ynames = getResources().getStringArray(R.array.yandex_translator_names);
		String[] bcodes = getResources().getStringArray(R.array.bing_translator_codes);
		String[] bnames = getResources().getStringArray(R.array.bing_translator_names);
		String[] gcodes = getResources().getStringArray(R.array.google_translator_codes);
		String[] gnames = getResources().getStringArray(R.array.google_translator_names);
		String ySourceCode = AppSettings.getPrefString(activity, "editor_translate_ysource_code", "auto");
		String yTargetCode = AppSettings.getPrefString(activity, "editor_translate_ytarget_code", deflang);
		String bSourceCode = AppSettings.getPrefString(activity, "editor_translate_bsource_code", "auto");
		String bTargetCode = AppSettings.getPrefString(activity, "editor_translate_btarget_code", deflang);
		String gSourceCode = AppSettings.getPrefString(activity, "editor_translate_gsource_code", "auto");
		String gTargetCode = AppSettings.getPrefString(activity, "editor_translate_gtarget_code", deflang);
		String gwSourceCode = AppSettings.getPrefString(activity, "editor_translate_gwsource_code", "auto");
		String gwTargetCode = AppSettings.getPrefString(activity, "editor_translate_gwtarget_code", deflang);
		
		// One slot per service index, 0 to 3, read back with sourcePos[serviceSelection] and
		// targetPos[serviceSelection].
		int[] sourcePos = new int[]{0,0,0,0};
		int[] targetPos = new int[]{0,0,0,0};

		// Target spinners list names from index 1 onward, so a target found at codes[i] sits at
		// spinner position i - 1 and is read back as codes[position + 1]. A saved target at
		// codes[3] gives targetPos 2, and codes[2 + 1] returns it. Source spinners use the full list, so
		// codes[i] is position i. Index 0 is never taken as a target, and a source code that is
		// not found leaves position 0 selected.
		for (int i = 1; i < ycodes.length; i++) {
			if (ycodes[i].equals(yTargetCode)) {
				targetPos[0] = i -1;
			} else if (ycodes[i].equals(ySourceCode)) {
				sourcePos[0] = i;
			}
		}
		for (int i = 1; i < bcodes.length; i++) {
			if (bcodes[i].equals(bTargetCode)) {
				targetPos[1] = i -1;
			} else if (bcodes[i].equals(bSourceCode)) {
				sourcePos[1] = i;
			}
		}
		for (int i = 1; i < gcodes.length; i++) {
			if (gcodes[i].equals(gTargetCode)) {
				targetPos[2] = i -1;
			} else if (gcodes[i].equals(gSourceCode)) {
				sourcePos[2] = i;
			}
		}
		// Services 2 and 3 share the same code and name arrays but keep separately saved
		// languages, so each has its own slot in sourcePos and targetPos.
		for (int i = 1; i < gcodes.length; i++) {
			if (gcodes[i].equals(gwTargetCode)) {
				targetPos[3] = i -1;
			} else if (gcodes[i].equals(gwSourceCode)) {
				sourcePos[3] = i;
			}
		}
		
		// Each service has a source adapter with every name and a target adapter without the first
		// name. The spinners swap adapters when the service changes, and all six are built once
		// here for that.
		final ArrayAdapter ypairSpinnerAdapterSource = new ArrayAdapter<>(activity,  android.R.layout.simple_spinner_dropdown_item, ynames);
		final ArrayAdapter ypairSpinnerAdapterTarget = new ArrayAdapter<>(activity,  android.R.layout.simple_spinner_dropdown_item, Arrays.copyOfRange(ynames, 1, ynames.length));
		
		final ArrayAdapter bpairSpinnerAdapterSource = new ArrayAdapter<>(activity,  android.R.layout.simple_spinner_dropdown_item, bnames);
		final ArrayAdapter bpairSpinnerAdapterTarget = new ArrayAdapter<>(activity,  android.R.layout.simple_spinner_dropdown_item, Arrays.copyOfRange(bnames, 1, bnames.length));
		
		final ArrayAdapter gpairSpinnerAdapterSource = new ArrayAdapter<>(activity,  android.R.layout.simple_spinner_dropdown_item, gnames);
		final ArrayAdapter gpairSpinnerAdapterTarget = new ArrayAdapter<>(activity,  android.R.layout.simple_spinner_dropdown_item, Arrays.copyOfRange(gnames, 1, gnames.length));
		
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = inflater.inflate(R.layout.editor_translate, null);
		((TextView) view.findViewById(R.id.editortranslateTextView2)).setText(text);
		TextView output = (TextView) view.findViewById(R.id.editortranslateTextView1);
		String dot = getString(R.string.dot);
		output.setText(dot);
		// The tag marks a translation in progress. TranslateMenuClickListener refuses copy and
		// paste while it is non-null, and only ShowTranslationRunnable sets it back to null.
		output.setTag(dot);
		Handler handler = new Handler();
		// The same runnable object is posted and removed on this handler for the whole dialog, so
		// every removeCallbacksAndMessages(null) call stops the blinking before a new request.
		Runnable translateTask = new BlinkingDotsRunnable(output, dot, handler);
		Spinner servicesSpinner = (Spinner) view.findViewById(R.id.editortranslateSpinner1);
		Spinner sourceSpinner = (Spinner) view.findViewById(R.id.editortranslateSpinner2);
		Spinner targetSpinner = (Spinner) view.findViewById(R.id.editortranslateSpinner3);
		ArrayAdapter servicesAdapter = new ArrayAdapter<>(activity,  android.R.layout.simple_spinner_dropdown_item, services);
		servicesSpinner.setAdapter(servicesAdapter);
		servicesSpinner.setSelection(serviceSelection);
		
		// Must match the switch in ServiceSpinnerListener. A saved service value outside 0 to 3
		// leaves the language spinners without adapters.
		switch (serviceSelection) {
			case 0:
				sourceSpinner.setAdapter(ypairSpinnerAdapterSource);
				targetSpinner.setAdapter(ypairSpinnerAdapterTarget);
				break;
			case 1:
				sourceSpinner.setAdapter(bpairSpinnerAdapterSource);
				targetSpinner.setAdapter(bpairSpinnerAdapterTarget);
				break;
			case 2:
			case 3:
				sourceSpinner.setAdapter(gpairSpinnerAdapterSource);
				targetSpinner.setAdapter(gpairSpinnerAdapterTarget);
				break;
		}
		sourceSpinner.setSelection(sourcePos[serviceSelection]);
		targetSpinner.setSelection(targetPos[serviceSelection]);
		
		servicesSpinner.setOnItemSelectedListener(new ServiceSpinnerListener(activity, sourceSpinner, ypairSpinnerAdapterSource, targetSpinner, ypairSpinnerAdapterTarget, bpairSpinnerAdapterSource, bpairSpinnerAdapterTarget, gpairSpinnerAdapterSource, gpairSpinnerAdapterTarget, sourcePos, targetPos, servicesSpinner, ycodes, bcodes, gcodes, handler, output, dot, translateTask, text));
		
		LanguageSpinnerListener listener = new LanguageSpinnerListener(servicesSpinner, ycodes, sourceSpinner, targetSpinner, activity, bcodes, gcodes, handler, output, dot, translateTask, text);
		sourceSpinner.setOnItemSelectedListener(listener);
		targetSpinner.setOnItemSelectedListener(listener);
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.mtranslator).setView(view);
		builder.setPositiveButton(R.string.ok, new CancelDialogListener());
		builder.setNegativeButton(R.string.mupdate_get, (DialogInterface.OnClickListener) null);
		builder.setNeutralButton(R.string.mshow_more_options, (DialogInterface.OnClickListener) null);
		builder.setCancelable(false);
		AlertDialog ad = builder.create();
		ad.setOnCancelListener(new TranslateCancelListener(handler));
		ad.setOnShowListener(new TranslateDialogShowListener(ad , servicesSpinner, ycodes, sourceSpinner, targetSpinner, bcodes, gcodes, handler, output, dot, translateTask, activity, text));
		ad.show();
		String yoranSelector, ytaaSelector;
		// Reads the codes back from the spinners rather than the saved strings, so a saved code
		// not in the list still turns into a real code: for a target, position 0 means codes[1].
		switch (servicesSpinner.getSelectedItemPosition()) {
			case 1:
				yoranSelector = bcodes[sourceSpinner.getSelectedItemPosition()];
				ytaaSelector = bcodes[targetSpinner.getSelectedItemPosition()+1];
				break;
			case 2:
			case 3:
				yoranSelector = gcodes[sourceSpinner.getSelectedItemPosition()];
				ytaaSelector = gcodes[targetSpinner.getSelectedItemPosition()+1];
				break;
			default:
				yoranSelector = ycodes[sourceSpinner.getSelectedItemPosition()];
				ytaaSelector = ycodes[targetSpinner.getSelectedItemPosition()+1];
				break;
		}
		// The dots first change one second after the request starts, and the request runs in
		// parallel.
		handler.postDelayed(translateTask, 1000);
		translate(activity, serviceSelection, text, yoranSelector, ytaaSelector, output, handler);
	}
	
	public EditorPager getPager() { 
		return editorPager;
	}

	/**
	 * A page value of 0 puts back the empty-editor state: app title, empty view, hidden quick
	 * panel and menu expander, and a refreshed menu. Any other value re-selects the current page
	 * so its new title shows.
	 */
	public void onPageTitleUpdate(int page) {
		if (page == 0) {
			Spanned title;
			if (AppSettings.versionName.endsWith("-beta")) {
				title = Toaster.fromHtml(new StringBuffer().append(
                  new StringBuffer().append(
                    new StringBuffer().append(getString(R.string.app_name)).append(" <sup><small>").toString()	
                  ).append(getString(R.string.beta)).toString()
				).append("</small></sup>").toString());
			} else {
				title = new SpannableString(getString(R.string.app_name));
			}
			titleView.setText(title);
			emptyView.setVisibility(View.VISIBLE);
			quickPanelWrapper.setVisibility(View.GONE);
			menuExpandView.setVisibility(View.GONE);
			((MainActivity) getActivity()).invalidateOptionsMenu();
		} else {
			onPageSelected(editorPager.getCurrentItem());
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the page index that restoreState reads back.
		outState.putInt("CURRENT_ITEM", editorPager.getCurrentItem());
	}

	/**
	 * Opens the color picker, preset from color when it can be parsed and black otherwise. Text
	 * starting with "0x" or "-0x" is first passed to AppUtils.normalizeHexColor. Text without "#"
	 * gets one added, and colorPrefix is set to "" so the inserted result will have no "#" either.
	 * A null color, or any parse failure, resets the prefix to "#".
	 */
	public void showColorPicker(String color) {
		int selected = Color.BLACK;
		if (color == null) {
			colorPrefix = "#";
		} else {
			try {
				if (color.startsWith("-0x") || color.startsWith("0x")) {
					color = AppUtils.normalizeHexColor(color);
				}
				if (color.startsWith("#")) {
					colorPrefix = "#";
				} else {
					color = "#" + color;
					colorPrefix = "";
				}
				// expand short forms (#RGB, #ARGB) by doubling every digit
				StringBuilder sb = new StringBuilder();
				// Short forms double each digit: "#abc" (length 4) becomes "#aabbcc" and "#fabc"
				// (length 5) becomes "#ffaabbcc". Any other length passes through as it is.
				if (color.length() == 5) {
					sb.append("#");
					for (int i = 1; i < 5; i++) {
						sb.append(color.charAt(i)).append(color.charAt(i));
					}
				} else if (color.length() == 4) {
					sb.append("#");
					for (int i = 1; i < 4; i++) {
						sb.append(color.charAt(i)).append(color.charAt(i));
					}
				} else {
					sb.append(color);
				}
				// Color.parseColor throws on malformed input such as "#12", and the catch then
				// leaves selected as black.
				selected = Color.parseColor(sb.toString());
			} catch (Exception ignored) {
				colorPrefix = "#";
			}
		}      
		new ColorPickerDialog(getActivity())
		.setColor(selected)
		.setTitle(getString(R.string.select_color))
		.setListener(new ColorPickedListener())
		.build().show();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Runs after onCreateView. The order matters: the map and pagerAdapter come first, the
		// action bar views are found before the adapter and listeners are attached, and
		// restoreState runs last because it reads the page count and calls onPageSelected, which
		// needs titleView and menuExpandView.
		super.onActivityCreated(savedInstanceState);
		openedFiles = new HashMap<Integer,File>();
		pagerAdapter = new TitleAdapter(this, editorPager);
		setHasOptionsMenu(true);
		final AppCompatActivity act = ((AppCompatActivity) getActivity());
		// The action bar must already have a custom view with these ids, or the lookups below
		// fail.
		final View customNav = act.getSupportActionBar().getCustomView();
		titleView = (TextView) customNav.findViewById(R.id.name);
		drawerButton = (ImageView) customNav.findViewById(R.id.titleOpenDrawer);
		// The title views are found in customNav here; onPageSelected, refresh and onClick rely on them
		// afterwards.
		EditorPagerAdapter.INSTANCE.setup(act, this);
		errorsView = (View) customNav.findViewById(R.id.errors);
		menuExpandView = (ImageView) customNav.findViewById(R.id.menu_expand);
		if (AppSettings.lightTheme) {
			menuExpandView.setImageResource(R.drawable.ic_collapse);
		} else {
			menuExpandView.setImageResource(R.drawable.ic_collapse_dark);
		}
		menuExpandView.setOnClickListener(this);
		Spanned title;
		if (AppSettings.versionName.endsWith("-beta")) {
			title = Toaster.fromHtml(new StringBuffer().append(
              new StringBuffer().append(
			    new StringBuffer().append(getString(R.string.app_name)).append(" <sup><small>").toString()	
			  ).append(getString(R.string.beta)).toString()
			).append("</small></sup>").toString());
		} else {
			title = new SpannableString(getString(R.string.app_name));
		}
		titleView.setText(title);
		titleView.setOnClickListener(this);
		editorPager.addOnPageChangeListener(this);
		// The listener is added before the adapter is set, and the adapter before restoreState, so
		// that setCurrentItem there has pages to select.
		editorPager.setAdapter(EditorPagerAdapter.INSTANCE);
		errorsView.setOnClickListener(this);
		restoreState(savedInstanceState);
	}

	public void setEditMode(boolean editable) {
		EditorPagerAdapter.INSTANCE.setEditable(editable);
	}
	
	public void setErrorsVisible(boolean visible) {
		errorsView.setVisibility(visible ? View.VISIBLE : View.GONE);
	}
	
	public void setReadOnly(boolean readOnly) {
		EditorPagerAdapter.INSTANCE.setAllEdited(readOnly);
	}

	@Override
	public void onClick(View view) {
		final int id = view.getId();
		switch (id) {
			case R.id.errors:
				((MainActivity) getActivity()).showTab(3);
				break;
			case R.id.name:
			case R.id.menu_expand:
				if (EditorPagerAdapter.INSTANCE.getCount() != 0) {
					PopupMenuHelper.showHistoryPopup(drawerButton, EditorPagerAdapter.INSTANCE, new SwitchPageCallback(), new ClosePageCallback());
				}
				break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The quick panel is rebuilt 100 ms after a configuration change, through
		// ConfigChangedRunnable.
		new Handler().postDelayed(new ConfigChangedRunnable(), 100);
	}
	
	@Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
		// Clearing the field makes collapseSearchView report that nothing is expanded.
		searchMenuItem = null;
		return true;
    }
    
	@Override
    public boolean onMenuItemActionExpand(MenuItem item) {
		// Only go_to_line registers this listener, in onPrepareOptionsMenu; its SearchView is handed to the
		// current page.
		searchMenuItem = item;
		final int curPage = editorPager.getCurrentItem();
		if (item.getItemId() == R.id.go_to_line) {
			EditorPagerAdapter.INSTANCE.setSearchView(curPage, (SearchView) item.getActionView());
		}
		return true;
	}
	
	/**
	 * Attaches the same UndoRedoLongClickListener type, built with the pager, to the undo, redo
	 * and save toolbar views. It skips any view not found and does nothing if the fragment has
	 * lost its activity or the pager is not built yet.
	 */
	class BindToolbarLongClicksRunnable implements Runnable {
		
		private final EditorFragment fragment = EditorFragment.this;
		
		@Override
		public void run() {
			AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();
			if (activity != null && fragment.editorPager != null) {
				View undo = (View) activity.findViewById(R.id.undo);
				if (undo != null) {
					undo.setOnLongClickListener(new UndoRedoLongClickListener(fragment.editorPager));
				}
				View redo = (View) activity.findViewById(R.id.redo);
				if (redo != null) {
					redo.setOnLongClickListener(new UndoRedoLongClickListener(fragment.editorPager));
				}
				View save = (View) activity.findViewById(R.id.save);
				if (save != null) {
					save.setOnLongClickListener(new UndoRedoLongClickListener(fragment.editorPager));
				}
			}
		}
		
	}

	
	/**
	 * Posted from restoreState. Its only job is to rebuild the quick panel with the current
	 * activity as the context.
	 */
	class RefreshTitleRunnable implements Runnable {
		
		private final EditorFragment fragment = EditorFragment.this;
		
		@Override
		public void run() {
			fragment.buildQuickPanel(((AppCompatActivity) fragment.getActivity()));
		}
		
	}
	
	/**
	 * The start and end offsets are applied to whichever page is current when the runnable runs,
	 * not to a page fixed in advance.
	 */
	class GoToPositionRunnable implements Runnable {
		
		private final int start, end;
		private final EditorFragment fragment = EditorFragment.this;
		
		GoToPositionRunnable(int start, int end) {
			this.start = start;
			this.end = end;
		}
		
		@Override
		public void run() {
			EditorPagerAdapter.INSTANCE.setSelection(fragment.editorPager.getCurrentItem(), start, end);
		}
		
	}
	
	/**
	 * Turns the close-menu item id into the close type for closeFiles: 0 for the current page, 1
	 * for the others, 2 for all. Any other id returns without closing anything.
	 */
	class CloseFilesCallback implements PopupMenuHelper.ItemClickCallback {
		
		private final int position;
		private final EditorFragment fragment = EditorFragment.this;
		
		CloseFilesCallback(int position) {
			this.position = position;
		}
		
		@Override
		public void onItemClick(Context c, int id) {
			final int type;
			switch (id) {
				case R.id.close_cur: 
					type = 0; 
					break;
				case R.id.close_others:
					type = 1;
					break;
				case R.id.close_all:
					type = 2;
					break;
				default:
					return;
			}
			fragment.closeFiles(position, type);
		}
		
	}
	
	class ClickTitleRunnable implements Runnable {
		
		private final EditorFragment fragment = EditorFragment.this;
		
		@Override
		public void run() {
			// The click goes through onClick, so the title's history-popup behaviour is reused.
			fragment.titleView.performClick();
		}
		
	}
	
	/**
	 * Treats the item id as a page index. It passes clickToClose as true, so picking the current
	 * page again opens its close menu. The drawer is closed after any pick.
	 */
	class SwitchPageCallback implements PopupMenuHelper.ItemClickCallback {
		
		private final EditorFragment fragment = EditorFragment.this;
		
		@Override
		public void onItemClick(Context c, int id) {
			fragment.selectPage(id, true);
			((MainActivity) fragment.getActivity()).closeDrawer();
		}
		
	}
	
	class ClosePageCallback implements PopupMenuHelper.ItemClickCallback {
		
		private final EditorFragment fragment = EditorFragment.this;
		
		@Override
		public void onItemClick(Context c, int id) {
			// Treats the item id as a page index and closes just that page, type 0.
			fragment.closeFiles(id, 0);
		}
		
	}
	
	class OpenFileInfoClickListener implements DialogInterface.OnClickListener {
		
		private final Uri uri;
		private final EditorFragment fragment = EditorFragment.this;
		
		OpenFileInfoClickListener(Uri uri) {
			this.uri = uri;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			((MainActivity)fragment.getActivity()).openFile(new File(uri.getPath()));
			dialog.dismiss();
		}
		
	}
	
	class SelectableMessageListener implements DialogInterface.OnShowListener {
		
		private final AlertDialog alertDialog;
		private final EditorFragment fragment = EditorFragment.this;
		
		SelectableMessageListener(AlertDialog alertDialog) {
			this.alertDialog = alertDialog;
		}
		
		@Override
		public void onShow(DialogInterface dialog) {
			// The message view is looked up when the dialog is shown, because it does not exist
			// before then. A missing view is skipped.
			TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
			if (textView != null) {
				textView.setTextIsSelectable(true);
			}
		}
		
	}
	
	class ReloadRunnable implements Runnable {
		
		private final EditorFragment fragment = EditorFragment.this;
		
		@Override
		public void run() {
			// Posted 100 ms after a reload so the title and menu reflect the reloaded page.
			fragment.onPageSelected(fragment.editorPager.getCurrentItem());
		}
		
	}
	
	class EncodingChoiceListener implements DialogInterface.OnClickListener {
		
		private final String[] charsets;
		private final EditorFragment fragment = EditorFragment.this;
		
		EncodingChoiceListener(String[] charsets) {
			this.charsets = charsets;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// which is the index of the chosen row, and it lines up with the charsets array shown
			// in the dialog. The page is also marked edited, so the new charset counts as an
			// unsaved change.
			EditorPagerAdapter.INSTANCE.setCharset(fragment.editorPager.getCurrentItem(), charsets[which]);
			EditorPagerAdapter.INSTANCE.setEdited(fragment.editorPager.getCurrentItem(), true);
		}
		
	}
	
	class ReloadDialogListener implements DialogInterface.OnClickListener {
		
		private final EditorFragment fragment = EditorFragment.this;
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Rereads the current page, so a charset picked in the same dialog can take effect
			// without saving.
			EditorPagerAdapter.INSTANCE.reloadPage(fragment.editorPager.getCurrentItem());
		}
		
	}
	
	class ConfigChangedRunnable implements Runnable {
		
		private final EditorFragment fragment = EditorFragment.this;
		
		@Override
		public void run() {
			// Posted after a configuration change so the symbol sizes are worked out again from
			// the current font settings.
			fragment.buildQuickPanel(((AppCompatActivity) fragment.getActivity()));
		}
		
	}
	
	/**
	 * Animates waiting text in output. Each tick appends dot, and once the text is 5 or more
	 * characters long it goes back to a single dot. With a one-character dot the cycle shows 1, 2,
	 * 3, 4 and 5 dots, then starts again. It reposts itself every second until
	 * removeCallbacksAndMessages clears the handler.
	 */
	class BlinkingDotsRunnable implements Runnable {
		
		private final TextView output;
		private final String dot;
		private final Handler handler;
		private final EditorFragment fragment = EditorFragment.this;
		
		BlinkingDotsRunnable(TextView output, String dot, Handler handler) {
			this.output = output;
			this.dot = dot;
			this.handler = handler;
		}
		
		@Override
		public void run() {
			if (output.getText().length() >= 5) {
				output.setText(dot);
			} else {
				output.setText(new StringBuffer().append(output.getText()).append(dot).toString());
			}
			handler.postDelayed(this, 1000);
		}
		
	}
	
	/**
	 * Handles a change of service in the translate dialog. It stores the choice, swaps in that
	 * service's adapters, positions the spinners, reads the codes back and starts a fresh
	 * translation with the dots reset.
	 */
	class ServiceSpinnerListener implements AdapterView.OnItemSelectedListener {
		
		private final Context context;
		private final Spinner sourceSpinner, targetSpinner, servicesSpinner;
		private final ArrayAdapter ypairSpinnerAdapterSource;
		private final ArrayAdapter ypairSpinnerAdapterTarget;
		private final ArrayAdapter bpairSpinnerAdapterSource;
		private final ArrayAdapter bpairSpinnerAdapterTarget;
		private final ArrayAdapter gpairSpinnerAdapterSource;
		private final ArrayAdapter gpairSpinnerAdapterTarget;
		private final int[] sourcePos, targetPos;
		private final String[] ycodes, bcodes, gcodes;
		private final Handler handler;
		private final TextView output;
		private final String dot;
		private final Runnable translateTask;
		private final String text;
		private final EditorFragment fragment = EditorFragment.this;
		
		ServiceSpinnerListener(Context context, Spinner sourceSpinner, ArrayAdapter ypairSpinnerAdapterSource, Spinner targetSpinner, ArrayAdapter ypairSpinnerAdapterTarget, ArrayAdapter bpairSpinnerAdapterSource, ArrayAdapter bpairSpinnerAdapterTarget, ArrayAdapter gpairSpinnerAdapterSource, ArrayAdapter gpairSpinnerAdapterTarget, int[] sourcePos, int[] targetPos, Spinner servicesSpinner, String[] ycodes, String[] bcodes, String[] gcodes, Handler handler, TextView output, String dot, Runnable translateTask, String text) {
			this.context = context;
			this.sourceSpinner = sourceSpinner;
			this.ypairSpinnerAdapterSource = ypairSpinnerAdapterSource;
			this.targetSpinner = targetSpinner;
			this.ypairSpinnerAdapterTarget = ypairSpinnerAdapterTarget;
			this.bpairSpinnerAdapterSource = bpairSpinnerAdapterSource;
			this.bpairSpinnerAdapterTarget = bpairSpinnerAdapterTarget;
			this.gpairSpinnerAdapterSource = gpairSpinnerAdapterSource;
			this.gpairSpinnerAdapterTarget = gpairSpinnerAdapterTarget;
			this.sourcePos = sourcePos;
			this.targetPos = targetPos;
			this.servicesSpinner = servicesSpinner;
			this.ycodes = ycodes;
			this.bcodes = bcodes;
			this.gcodes = gcodes;
			this.handler = handler;
			this.output = output;
			this.dot = dot;
			this.translateTask = translateTask;
			this.text = text;
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int selection, long id) {
			// The preference is written before anything else, so the next dialog opens on this
			// service even if the translation fails.
			AppSettings.setPrefInt(context, "editor_translate_service", selection);
			switch (selection) {
				case 0:
					sourceSpinner.setAdapter(ypairSpinnerAdapterSource);
					targetSpinner.setAdapter(ypairSpinnerAdapterTarget);
					break;
				case 1:
					sourceSpinner.setAdapter(bpairSpinnerAdapterSource);
					targetSpinner.setAdapter(bpairSpinnerAdapterTarget);
					break;
				case 2:
				case 3:
					sourceSpinner.setAdapter(gpairSpinnerAdapterSource);
					targetSpinner.setAdapter(gpairSpinnerAdapterTarget);
					break;
			}
			// sourcePos and targetPos still hold the positions computed when the dialog opened, since the
			// language listener only writes prefs. Switching back to a service therefore restores
			// those initial languages, not the ones picked since.
			sourceSpinner.setSelection(sourcePos[selection]);
			targetSpinner.setSelection(targetPos[selection]);
			
			String yoranSelector, ytaaSelector;
			
			// The spinner is read again here, but it should agree with selection, the position
			// that triggered this call. The codes follow the same rule as in showTranslateDialog:
			// source is codes[position] and target is codes[position + 1].
			switch (servicesSpinner.getSelectedItemPosition()) {
				case 1:
					yoranSelector = bcodes[sourceSpinner.getSelectedItemPosition()];
					ytaaSelector = bcodes[targetSpinner.getSelectedItemPosition()+1];
					break;
				case 2:
				case 3:
					yoranSelector = gcodes[sourceSpinner.getSelectedItemPosition()];
					ytaaSelector = gcodes[targetSpinner.getSelectedItemPosition()+1];
					break;
				default:
					yoranSelector = ycodes[sourceSpinner.getSelectedItemPosition()];
					ytaaSelector = ycodes[targetSpinner.getSelectedItemPosition()+1];
					break;
			}
			
			// Removing every callback stops the blinking loop from the previous request before a
			// new one is posted, so only one loop runs on the handler.
			handler.removeCallbacksAndMessages(null);
			output.setText(dot);
			output.setTag(dot);
			handler.postDelayed(translateTask, 1000);
			fragment.translate(context, selection, text, yoranSelector, ytaaSelector, output,handler);
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
		
	}
	
	/**
	 * Shared by the source and target spinners. Either change rereads both positions, stores both
	 * codes under the current service's preference keys and starts a new translation.
	 */
	class LanguageSpinnerListener implements AdapterView.OnItemSelectedListener {
		
		private final Spinner servicesSpinner, sourceSpinner, targetSpinner;
		private final String[] ycodes, bcodes, gcodes;
		private final Context context;
		private final Handler handler;
		private final TextView output;
		private final String dot;
		private final Runnable translateTask;
		private final String text;
		private final EditorFragment fragment = EditorFragment.this;
		
		LanguageSpinnerListener(Spinner servicesSpinner, String[] ycodes, Spinner sourceSpinner, Spinner targetSpinner, Context context, String[] bcodes, String[] gcodes, Handler handler, TextView output, String dot, Runnable translateTask, String text) {
			this.servicesSpinner = servicesSpinner;
			this.ycodes = ycodes;
			this.sourceSpinner = sourceSpinner;
			this.targetSpinner = targetSpinner;
			this.context = context;
			this.bcodes = bcodes;
			this.gcodes = gcodes;
			this.handler = handler;
			this.output = output;
			this.dot = dot;
			this.translateTask = translateTask;
			this.text = text;
		}
		
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int selection, long id) {
			String yoranSelector;
			String ytaaSelector;
			switch (servicesSpinner.getSelectedItemPosition()) {
				case 1:
					yoranSelector = bcodes[sourceSpinner.getSelectedItemPosition()];
					ytaaSelector = bcodes[targetSpinner.getSelectedItemPosition()+1];
					AppSettings.setPrefString(context, "editor_translate_bsource_code", yoranSelector);
					AppSettings.setPrefString(context, "editor_translate_btarget_code", ytaaSelector);
					break;
				// Services 2 and 3 read the same gcodes but store under different keys:
				// "gsource"/"gtarget" and "gwsource"/"gwtarget". This keeps their saved languages
				// apart.
				case 2:
					yoranSelector = gcodes[sourceSpinner.getSelectedItemPosition()];
					ytaaSelector = gcodes[targetSpinner.getSelectedItemPosition()+1];
					AppSettings.setPrefString(context, "editor_translate_gsource_code", yoranSelector);
					AppSettings.setPrefString(context, "editor_translate_gtarget_code", ytaaSelector);
					break;
				case 3:
					yoranSelector = gcodes[sourceSpinner.getSelectedItemPosition()];
					ytaaSelector = gcodes[targetSpinner.getSelectedItemPosition()+1];
					AppSettings.setPrefString(context, "editor_translate_gwsource_code", yoranSelector);
					AppSettings.setPrefString(context, "editor_translate_gwtarget_code", ytaaSelector);
					break;
				default:
					yoranSelector = ycodes[sourceSpinner.getSelectedItemPosition()];
					ytaaSelector = ycodes[targetSpinner.getSelectedItemPosition()+1];
					AppSettings.setPrefString(context, "editor_translate_ysource_code", yoranSelector);
					AppSettings.setPrefString(context, "editor_translate_ytarget_code", ytaaSelector);
					break;
			}
			// Same reset as for a service change: stop the old blink loop, show one dot, mark the
			// output busy, then restart.
			handler.removeCallbacksAndMessages(null);
			output.setText(dot);
			output.setTag(dot);
			handler.postDelayed(translateTask, 1000);
			fragment.translate(context, servicesSpinner.getSelectedItemPosition(), text, yoranSelector, ytaaSelector, output,handler);
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent) { }
		
	}
	
	class CancelDialogListener implements DialogInterface.OnClickListener {
		
		private final EditorFragment fragment = EditorFragment.this;
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Cancelling rather than dismissing makes TranslateCancelListener run, which stops the
			// blinking.
			dialog.cancel();
		}
		
	}
	
	class TranslateCancelListener implements DialogInterface.OnCancelListener {
		
		private final Handler handler;
		private final EditorFragment fragment = EditorFragment.this;
		
		TranslateCancelListener(Handler handler) {
			this.handler = handler;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Stops the blinking runnable when the dialog is cancelled. A translation already
			// running is not stopped here.
			handler.removeCallbacksAndMessages(null);
		}
		
	}
	
	/**
	 * Replaces the click handlers of the negative and neutral buttons once the dialog is shown. At
	 * that point the buttons exist, and views given their own OnClickListener do not close the
	 * dialog on click. This is how both buttons act without closing it.
	 */
	class TranslateDialogShowListener implements DialogInterface.OnShowListener {
		
		private final AlertDialog dialog;
		private final Spinner servicesSpinner;
		private final Spinner sourceSpinner, targetSpinner;
		private final Context context;
		private final String[] ycodes, bcodes, gcodes;
		private final Handler handler;
		private final TextView output;
		private final String dot;
		private final Runnable translateTask;
		private final String text;
		private final EditorFragment fragment = EditorFragment.this;
		
		TranslateDialogShowListener(AlertDialog dialog, Spinner servicesSpinner, String[] ycodes, Spinner sourceSpinner, Spinner targetSpinner, String[] bcodes, String[] gcodes, Handler handler, TextView output, String dot, Runnable translateTask, Context context, String text) {
			this.dialog = dialog;
			this.servicesSpinner = servicesSpinner;
			this.ycodes = ycodes;
			this.sourceSpinner = sourceSpinner;
			this.targetSpinner = targetSpinner;
			this.bcodes = bcodes;
			this.gcodes = gcodes;
			this.handler = handler;
			this.output = output;
			this.dot = dot;
			this.translateTask = translateTask;
			this.context = context;
			this.text = text;
		}
		
		@Override
		public void onShow(DialogInterface dialog) {
			Button button1 = this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			Button button2 = this.dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			button1.setOnClickListener(new ApplyTranslationClickListener(servicesSpinner, ycodes, sourceSpinner, targetSpinner, bcodes, gcodes, handler, output, dot, translateTask, context, text));
			button2.setOnClickListener(new TranslateMenuClickListener(output, context, this.dialog));
		}
		
		/**
		 * Reruns the translation with the languages currently picked in the spinners, using the
		 * same code lookup and dots reset as the spinner listeners.
		 */
		class ApplyTranslationClickListener implements View.OnClickListener {
			
			private final Spinner servicesSpinner;
			private final Spinner sourceSpinner, targetSpinner;
			private final Context context;
			private final String[] ycodes, bcodes, gcodes;
			private final Handler handler;
			private final TextView output;
			private final String dot;
			private final Runnable translateTask;
			private final String text;
			private final TranslateDialogShowListener outer = TranslateDialogShowListener.this;
			
			ApplyTranslationClickListener(Spinner servicesSpinner, String[] ycodes, Spinner sourceSpinner, Spinner targetSpinner, String[] bcodes, String[] gcodes, Handler handler, TextView output, String dot, Runnable translateTask, Context context, String text) {
				this.servicesSpinner = servicesSpinner;
				this.ycodes = ycodes;
				this.sourceSpinner = sourceSpinner;
				this.targetSpinner = targetSpinner;
				this.bcodes = bcodes;
				this.gcodes = gcodes;
				this.handler = handler;
				this.output = output;
				this.dot = dot;
				this.translateTask = translateTask;
				this.context = context;
				this.text = text;
			}
			
			@Override
			public void onClick(View view) {
				String yoranSelector, ytaaSelector;
				switch (servicesSpinner.getSelectedItemPosition()) {
					case 1:
						yoranSelector = bcodes[sourceSpinner.getSelectedItemPosition()];
						ytaaSelector = bcodes[targetSpinner.getSelectedItemPosition()+1];
						break;
					case 2:
					case 3:
						yoranSelector = gcodes[sourceSpinner.getSelectedItemPosition()];
						ytaaSelector = gcodes[targetSpinner.getSelectedItemPosition()+1];
						break;
					default:
						yoranSelector = ycodes[sourceSpinner.getSelectedItemPosition()];
						ytaaSelector = ycodes[targetSpinner.getSelectedItemPosition()+1];
						break;
				}
				handler.removeCallbacksAndMessages(null);
				output.setText(dot);
				output.setTag(dot);
				handler.postDelayed(translateTask, 1000);
				outer.fragment.translate(context, servicesSpinner.getSelectedItemPosition(), text, yoranSelector, ytaaSelector, output, handler);
			}
			
		}
		
		/**
		 * Offers copy and paste of the result, but only after ShowTranslationRunnable has cleared
		 * the busy tag. While a request is running, or after a stop or error that left the tag
		 * set, it shows a please-wait toast instead.
		 */
		class TranslateMenuClickListener implements View.OnClickListener {
			
			private final TextView output;
			private final Context context;
			private final AlertDialog dialog;
			private final TranslateDialogShowListener outer = TranslateDialogShowListener.this;
			
			TranslateMenuClickListener(TextView output, Context context, AlertDialog dialog) {
				this.output = output;
				this.context = context;
				this.dialog = dialog;
			}
			
			@Override
			public void onClick(View view) {
				if (output.getTag() != null) {
					Toaster.show(context, R.string.mplease_wait);
				} else {
					PopupMenu pm = new PopupMenu(context, view);
					// A stored "menu_position" of "0" puts the popup on the left. Any other value,
					// including the default "1", puts it on the right.
					pm.setGravity(AppSettings.getPrefString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
					pm.getMenu().add(0, 1700, 0, context.getString(R.string.copy))
					.setOnMenuItemClickListener(new CopyMenuItemListener(context, output));
					pm.getMenu().add(0, 1701, 0, context.getString(R.string.paste))
					.setOnMenuItemClickListener(new PasteMenuItemListener(output, dialog));
					pm.show();
				}
			}
			
			class CopyMenuItemListener implements MenuItem.OnMenuItemClickListener {
				
				private final Context context;
				private final TextView output;
				private final TranslateMenuClickListener outer = TranslateMenuClickListener.this;
				
				CopyMenuItemListener(Context context, TextView output) {
					this.context = context;
					this.output = output;
				}
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Copies whatever output shows at that moment, through
					// Toaster.copyToClipboard.
					String string = output.getText().toString();
					Toaster.copyToClipboard(context, string);
					return true;
				}
				
			}
			
			class PasteMenuItemListener implements MenuItem.OnMenuItemClickListener {
				
				private final TextView output;
				private final AlertDialog dialog;
				private final TranslateMenuClickListener outer = TranslateMenuClickListener.this;
				
				PasteMenuItemListener(TextView output, AlertDialog dialog) {
					this.output = output;
					this.dialog = dialog;
				}
				
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Inserts the translated text into the current editor page via the fragment,
					// then cancels the dialog, which also stops any blinking.
					outer.outer.fragment.insertText(output.getText().toString());
					dialog.cancel();
					return true;
				}
			}
			
		}
		
	}
	
	/**
	 * Receives the TokenFetchTask result. On success it passes the returned params, the service
	 * index as strategy and mode 1 to TranslateRunner, whose TranslatorCallback delivers the text.
	 * A cancel stops the dots and writes an error message into output.
	 */
	class TranslateTaskListener implements TokenFetchTask.TokenListener {
		
		private final int service;
		private final Handler handler;
		private final TextView output;
		private final Context context;
		private final String sourceCode;
		private final String targetCode;
		private final String text;
		private final EditorFragment fragment = EditorFragment.this;
		
		TranslateTaskListener(Handler handler, TextView output, Context context, String sourceCode, String targetCode, String text, int service) {
			this.handler = handler;
			this.output = output;
			this.context = context;
			this.sourceCode = sourceCode;
			this.targetCode = targetCode;
			this.text = text;
			this.service = service;
		}
		
		@Override
		public void onCancelled() {
			handler.removeCallbacksAndMessages(null);
			output.setText("Error: translator stopped!");
		}
		
		@Override
		public void onSuccess(Map<String, String> params) {
			TranslateRunner tr = new TranslateRunner(context, text, sourceCode, targetCode);
			tr.setUserAgent(AppSettings.userAgent);
			tr.setMode(1);
			tr.setParams(params);
			tr.setStrategy(service);
			tr.setListener(new TranslatorCallback(handler, output, context));
			tr.execute();
		}
		
		@Override
		public void onError(String error) {
			// Errors are only shown as a toast. The handler is not cleared here, so the dots keep
			// blinking and the output stays marked busy.
			Toaster.showLong(context, context.getString(R.string.errorf, error));
		}
		
		/**
		 * Final stage of the chain. A success stops the blinking and posts the result 100 ms
		 * later, so no pending dot tick can overwrite it.
		 */
		class TranslatorCallback implements TranslateRunner.TranslateListener {
			
			private final Handler handler;
			private final TextView output;
			private final Context context;
			private final TranslateTaskListener outer = TranslateTaskListener.this;
			
			TranslatorCallback(Handler handler, TextView output, Context context) {
				this.handler = handler;
				this.output = output;
				this.context = context;
			}
			
			@Override
			public void onCancelled() {
				handler.removeCallbacksAndMessages(null);
				output.setText("Error: translator stopped!");
			}
			
			@Override
			public void onSuccess(String result) {
				handler.removeCallbacksAndMessages(null);
				new Handler().postDelayed(new ShowTranslationRunnable(output, result), 100);
			}
			
			@Override
			public void onFailure(String error) {
				Toaster.showLong(context, context.getString(R.string.errorf, error));
			}
			
			class ShowTranslationRunnable implements Runnable {
				
				private final TextView output;
				private final String result;
				private final TranslatorCallback outer = TranslatorCallback.this;
				
				ShowTranslationRunnable(TextView output, String result) {
					this.output = output;
					this.result = result;
				}
				
				@Override
				public void run() {
					// Clearing the tag marks the translation as finished, which turns on copy and
					// paste in TranslateMenuClickListener.
					output.setText(result);
					output.setTag(null);
				}
			}
		}
		
	}
	
	class ColorPickedListener implements ColorPickerDialog.ColorPickerListener {
		
		private final EditorFragment fragment = EditorFragment.this;
		
		@Override
		public void onCancelled() { }
		
		/**
		 * After a color is picked, the user chooses an output format from the color_var array.
		 * ColorSelectedListener inserts the chosen form.
		 */
		@Override
		public void onColorPicked(final int color) {
			final String[] c = fragment.getActivity().getResources().getStringArray(R.array.color_var);
			new AlertDialog.Builder(fragment.getActivity())
			.setTitle(R.string.mselect)
			.setItems(c, new ColorSelectedListener(color))
			.create()
			.show();
		}
		
		@Override
		public void onTextPicked(String result) { }
		
		@Override
		public void onTextCopied(String result) { }
		
		class ColorSelectedListener implements DialogInterface.OnClickListener {
			
			private final int color;
			private final ColorPickedListener outer = ColorPickedListener.this;
			
			ColorSelectedListener(int color) {
				this.color = color;
			}
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Formats the color as eight hex digits, alpha first, after colorPrefix. With
				// prefix "#", opaque 0xFF336699 gives "#ff336699". With prefix "" it gives
				// "ff336699". Any row after the first passes that string through
				// AppUtils.colorToHex before inserting.
				String result = String.format(new StringBuffer().append(
                  outer.fragment.colorPrefix
				).append("%08x").toString(), new Object[]{
				  Integer.valueOf(0xffffffff & color)
				});
				if(which > 0) {
					result = AppUtils.colorToHex(result);
				}
				EditorPagerAdapter.INSTANCE.insertText(outer.fragment.editorPager.getCurrentItem(), result);
				dialog.dismiss();
			}
			
		}
	}
	
	/**
	 * Accepts only folders whose names start with "smali", so findDefinition searches smali,
	 * smali_classes2 and similar folders side by side.
	 */
	class SmaliFileFilter implements FileFilter {
		
		private final EditorFragment fragment = EditorFragment.this;
		
		@Override
		public boolean accept(File pathname) {
			return pathname.isDirectory() && pathname.getName().startsWith("smali");
	    }
		
	}
	
	class ShowSearchRunnable implements Runnable {
		
		private final CharSequence string;
		private final boolean isexp;
		private final EditText text;
		private final boolean setFocus;
		private final EditorFragment fragment = EditorFragment.this;
		
		ShowSearchRunnable(CharSequence string, boolean isexp, EditText text, boolean setFocus) {
			this.string = string;
			this.isexp = isexp;
			this.text = text;
			this.setFocus = setFocus;
		}
		
		@Override
		public void run() {
			// A null or empty string keeps the field's current text, such as the history prefill.
			if (string != null && !string.equals("")) {
				if (isexp) {
					text.setText(Toaster.escape(string));
				} else {
					text.setText(string);
				}
			}
			if (setFocus) {
				text.requestFocus();
				text.selectAll();
				// The keyboard is asked for only when focus is requested. SHOW_IMPLICIT lets the
				// system decline when no request was made by the user.
				InputMethodManager imm = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
			}
		}
		
	}
	
	class SymbolClickListener implements View.OnClickListener {
		
		private final String symbol;
		private final EditorFragment fragment = EditorFragment.this;
		
		SymbolClickListener(String symbol) {
			this.symbol = symbol;
		}
		
		@Override
		public void onClick(View view) {
			String string = symbol;
			// While the search panel is open, a symbol goes into whichever of its two fields has
			// focus. Only when neither has focus, or the panel is hidden, does it go into the
			// current editor page.
			if (fragment.isSearchVisible()) {
				EditText text1 = (EditText) fragment.searchPanel.findViewById(R.id.editorpagerEditText1);
				EditText text2 = (EditText) fragment.searchPanel.findViewById(R.id.editorpagerEditText2);
				if (text1.isFocused()) {
					Toaster.insert(text1, string);
					return;
				} else if (text2.isFocused()) {
					Toaster.insert(text2, string);
					return;
				}
			}
			EditorPagerAdapter.INSTANCE.insertText(fragment.editorPager.getCurrentItem(), string);
		}
		
	}
	
	class SearchMenuClickListener implements View.OnClickListener {
		
		private final Context context;
		private final EditorFragment fragment = EditorFragment.this;
		
		SearchMenuClickListener(Context context) {
			this.context = context;
		}
		
		@Override
		public void onClick(View view) {
			// Builds the search options popup each time, setting the check marks from the stored
			// preferences: loop defaults to on, the others to off. SearchMenuItemListener forwards
			// clicks to onOptionsItemSelected.
			PopupMenu menu = new PopupMenu(context, view);
			menu.inflate(R.menu.search);
			menu.setGravity(AppSettings.getPrefString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
			menu.setOnMenuItemClickListener(new SearchMenuItemListener());
			menu.getMenu().findItem(R.id.whole_words).setChecked(AppSettings.getPrefBoolean(context, "search_editor_whole", false));
			menu.getMenu().findItem(R.id.search_regexp).setChecked(AppSettings.getPrefBoolean(context, "search_editor_regexp", false));
			menu.getMenu().findItem(R.id.search_case_sens).setChecked(AppSettings.getPrefBoolean(context, "search_editor_csens", false));
			menu.getMenu().findItem(R.id.search_loop).setChecked(AppSettings.getPrefBoolean(context, "search_editor_loop", true));
			menu.show();
		}
		
		class SearchMenuItemListener implements PopupMenu.OnMenuItemClickListener {
			
			private final SearchMenuClickListener outer = SearchMenuClickListener.this;
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return outer.fragment.onOptionsItemSelected(item);
			}
			
		}
		
	}
	
	/**
	 * Opens the search history dropdown for the search field. What it shows and how it fills the
	 * field is up to SearchHistory.showDropdown.
	 */
	class SearchHistoryClickListener implements View.OnClickListener {
		
		private final SearchHistory searchhistory;
		private final ImageView hide;
		private final EditText text;
		private final EditorFragment fragment = EditorFragment.this;
		
		SearchHistoryClickListener(SearchHistory searchhistory, ImageView hide, EditText text) {
			this.searchhistory = searchhistory;
			this.hide = hide;
			this.text = text;
		}
		
		@Override
		public void onClick(View view) {
			searchhistory.showDropdown(hide, text);
		}
		
	}
	
	/**
	 * A long press asks before clearing the search history. On yes, the expander is hidden because
	 * the list is now empty.
	 */
	class SearchHistoryLongClickListener implements View.OnLongClickListener {
		
		private final SearchHistory searchhistory;
		private final ImageView hide;
		private final Context context;
		private final EditorFragment fragment = EditorFragment.this;
		
		SearchHistoryLongClickListener(SearchHistory searchhistory, ImageView hide, Context context) {
			this.searchhistory = searchhistory;
			this.hide = hide;
			this.context = context;
		}
		
		@Override
		public boolean onLongClick(View p1) {
			Runnable r = new ClearSearchHistoryRunnable(searchhistory, hide);
			new AlertDialogHelper(context)
			.setMessageResource(R.string.clear_history)
			.setPositiveButton(R.string.yes, r)
			.show();
			return true;
		}
		
		class ClearSearchHistoryRunnable implements Runnable {
			
			private final SearchHistory searchhistory;
			private final ImageView hide;
			private final SearchHistoryLongClickListener outer = SearchHistoryLongClickListener.this;
			
			ClearSearchHistoryRunnable(SearchHistory searchhistory, ImageView hide) {
				this.searchhistory = searchhistory;
				this.hide = hide;
			}
			
			@Override
			public void run() {
				searchhistory.clear();
				hide.setVisibility(View.GONE);
			}
			
		}
		
	}
	
	/**
	 * Same as SearchHistoryClickListener, but for the replace field and its history.
	 */
	class ReplaceHistoryClickListener implements View.OnClickListener {
		
		private final SearchHistory replacehistory;
		private final ImageView hide;
		private final EditText text;
		private final EditorFragment fragment = EditorFragment.this;
		
		ReplaceHistoryClickListener(SearchHistory replacehistory, ImageView hide, EditText text) {
			this.replacehistory = replacehistory;
			this.hide = hide;
			this.text = text;
		}
		
		@Override
		public void onClick(View view) {
			replacehistory.showDropdown(hide, text);
		}
		
	}
	
	/**
	 * Same as the search version, but this confirmation dialog also has a cancel button.
	 */
	class ReplaceHistoryLongClickListener implements View.OnLongClickListener {
		
		private final SearchHistory replacehistory;
		private final ImageView hide;
		private final Context context;
		private final EditorFragment fragment = EditorFragment.this;
		
		ReplaceHistoryLongClickListener(SearchHistory replacehistory, ImageView hide, Context context) {
			this.replacehistory = replacehistory;
			this.hide = hide;
			this.context = context;
		}
		
		@Override
		public boolean onLongClick(View p1) {
			Runnable r = new ClearReplaceHistoryRunnable(replacehistory, hide);
			new AlertDialogHelper(context)
			.setMessageResource(R.string.clear_history)
			.setPositiveButton(R.string.yes, r)
			.setNegativeButtonText(R.string.cancel)
			.show();
			return true;
		}
		
		class ClearReplaceHistoryRunnable implements Runnable {
			
			private final SearchHistory replacehistory;
			private final ImageView hide;
			private final ReplaceHistoryLongClickListener outer = ReplaceHistoryLongClickListener.this;
			
			ClearReplaceHistoryRunnable(SearchHistory replacehistory, ImageView hide) {
				this.replacehistory = replacehistory;
				this.hide = hide;
			}
			
			@Override
			public void run() {
				replacehistory.clear();
				hide.setVisibility(View.GONE);
			}
			
		}
		
	}
	
	class ClearSearchTextClickListener implements View.OnClickListener {
		
		private final EditText text;
		private final EditorFragment fragment = EditorFragment.this;
		
		ClearSearchTextClickListener(EditText text) {
			this.text = text;
		}
		
		@Override
		public void onClick(View view) {
			// Focus goes to the field before it is cleared, so typing can start at once. The text
			// watcher then hides the clear icon.
			text.requestFocus();
			text.setText("");
		}
		
	}
	
	class ClearReplaceTextClickListener implements View.OnClickListener {
		
		private final EditText text;
		private final EditorFragment fragment = EditorFragment.this;
		
		ClearReplaceTextClickListener(EditText text) {
			this.text = text;
		}
		
		@Override
		public void onClick(View view) {
			text.requestFocus();
			text.setText("");
		}
		
	}
	
	/**
	 * Shows the search clear icon only while the search field has text, checked after every
	 * change.
	 */
	class SearchTextWatcher implements TextWatcher {
		
		private final ImageView clearText1;
		private final EditorFragment fragment = EditorFragment.this;
		
		SearchTextWatcher(ImageView clearText1) {
			this.clearText1 = clearText1;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				clearText1.setVisibility(View.GONE);
			} else {
				clearText1.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		
	}
	
	/**
	 * Same rule as SearchTextWatcher, for the replace field's clear icon.
	 */
	class ReplaceTextWatcher implements TextWatcher {
		
		private final ImageView clearText2;
		private final EditorFragment fragment = EditorFragment.this;
		
		ReplaceTextWatcher(ImageView clearText2) {
			this.clearText2 = clearText2;
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if (s.length() == 0) {
				clearText2.setVisibility(View.GONE);
			} else {
				clearText2.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		
	}
	
	/**
	 * Handles the four panel buttons. Button1 finds the previous match and Button2 the next.
	 * Button3 first opens the replace row and later replaces one match. Button4 replaces all. Each
	 * search reads the regex, case, whole-word and loop options from preferences at click time. A
	 * non-blank query is stored in history and shows its expander.
	 */
	class SearchButtonsClickListener implements View.OnClickListener {
		
		private final EditText search, replace;
		private final SearchHistory searchhistory, replacehistory;
		private final Context context;
		private final ImageView hideSearch, hideReplace;
		private final LinearLayout panel;
		private final Button replaceAll;
		private final EditorFragment fragment = EditorFragment.this;
		
		SearchButtonsClickListener(EditText search, EditText replace, SearchHistory searchhistory, ImageView hideSearch, Context context, LinearLayout panel, Button replaceAll, SearchHistory replacehistory, ImageView hideReplace) {
			this.search = search;
			this.replace = replace;
			this.searchhistory = searchhistory;
			this.hideSearch = hideSearch;
			this.context = context;
			this.panel = panel;
			this.replaceAll = replaceAll;
			this.replacehistory = replacehistory;
			this.hideReplace = hideReplace;
		}
		
		@Override
		public void onClick(View view) {
			String str = search.getText().toString();
			String repl = replace.getText().toString();
			// an empty query is only allowed for opening the replace row
			if (Toaster.isBlank(str) && view.getId() != R.id.editorpagerButton3) {
				return;
			}
			if (!Toaster.isBlank(str)) {
				searchhistory.add(str);
				hideSearch.setVisibility(View.VISIBLE);
			}
			final boolean isexp = AppSettings.getPrefBoolean(context, "search_editor_regexp", false);
			final boolean iscase = AppSettings.getPrefBoolean(context, "search_editor_csens", false);
			final boolean whole = AppSettings.getPrefBoolean(context, "search_editor_whole", false);
			final boolean loop = AppSettings.getPrefBoolean(context, "search_editor_loop", true);
			switch (view.getId()) {
				case R.id.editorpagerButton1:
					EditorPagerAdapter.INSTANCE.findPrevious(fragment.editorPager.getCurrentItem(), str, iscase, whole, isexp, loop);
					break;
				case R.id.editorpagerButton2:
					EditorPagerAdapter.INSTANCE.findNext(fragment.editorPager.getCurrentItem(), str, iscase, whole, isexp, loop);
					break;
				case R.id.editorpagerButton3:
					LinearLayout replacePanel = (LinearLayout) panel.findViewById(R.id.editorpagerLinearLayout2);
					// The first press only opens the row, turns on replace-all and focuses the
					// replace field. It returns before any replacement, which is why a blank query
					// is let through for this button.
					if (replacePanel.getVisibility() == View.GONE) {
						replacePanel.setVisibility(View.VISIBLE);
						replaceAll.setEnabled(true);
						replace.requestFocus();
						replace.selectAll();
						break;
					}
					// A replacement needs a non-blank query. The replacement text is stored in
					// history even when it is empty, and it is escaped with
					// Toaster.escapeReplacement before being handed to the adapter.
					if (!Toaster.isBlank(str)) {
						replacehistory.add(repl);
						hideReplace.setVisibility(View.VISIBLE);
						EditorPagerAdapter.INSTANCE.replaceText(fragment.editorPager.getCurrentItem(), str, Toaster.escapeReplacement(repl), iscase, whole, isexp);
					}
					break;
				case R.id.editorpagerButton4:
					// The query can be non-blank here without a check, because a blank one has
					// already returned above for every button except Button3.
					replacehistory.add(repl);
					hideReplace.setVisibility(View.VISIBLE);
					EditorPagerAdapter.INSTANCE.replaceAllText(fragment.editorPager.getCurrentItem(), str, Toaster.escapeReplacement(repl), iscase, whole, isexp);
					break;
			}
		}
		
	}
	
	/**
	 * Turns the keyboard search action into a button click: next for the search field, secondary
	 * for the replace field. Focus then goes back to the field the action came from. Other actions
	 * are not consumed and return false.
	 */
	class SearchEditorActionListener implements TextView.OnEditorActionListener {
		
		private final Button next, secondary;
		private final EditText search, replace;
		private final EditorFragment fragment = EditorFragment.this;
		
		SearchEditorActionListener(Button next, EditText search, Button secondary, EditText replace) {
			this.next = next;
			this.search = search;
			this.secondary = secondary;
			this.replace = replace;
		}
		
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			boolean processed = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				switch(view.getId()) {
					case R.id.editorpagerEditText1:
						next.performClick();
						search.requestFocus();
						break;
					case R.id.editorpagerEditText2:
						secondary.performClick();
						replace.requestFocus();
						break;
				}
				processed = true;
			}
			return processed;
		}
		
	}
	
}
