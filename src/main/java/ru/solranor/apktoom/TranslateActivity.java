/*
 * Edits the entries of one Android resource values file at a time, chosen with a language-folder
 * spinner and a resource-type spinner, or, in smali mode, a list of strings loaded by a search
 * task. The full list lives in entries. TranslateAdapter shows a copy of it narrowed by the search
 * text and the hide-translated option, and it keeps the selected rows as positions in that
 * narrowed view. Edits change the shared SearchResult objects in place and raise the modified
 * flag. That flag decides when leaving the screen or switching a spinner first opens a save
 * dialog, which writes through ResourceXml or a SaveTask. Auto translation first fetches a token
 * map, then starts one TranslateRunner per entry; their results fill hints and update a shared
 * progress counter, and dictionaries can also be applied, exported or built by comparing two
 * strings files.
 */
package ru.solranor.apktoom;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.PopupMenu;

import com.g.a.b.g;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktoom.service.FileItem;
import ru.solranor.apktoom.storage.XmlTreeParser;
import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.PublicResourceEntry;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.files.ResourceUtils;
import ru.solranor.apktoom.util.text.SearchHistory;
import ru.solranor.apktoom.util.translate.ApplyDictionaryTask;
import ru.solranor.apktoom.util.translate.CompareTask;
import ru.solranor.apktoom.util.translate.Dictionary;
import ru.solranor.apktoom.util.translate.ExportTask;
import ru.solranor.apktoom.util.translate.ResultAdapter;
import ru.solranor.apktoom.util.translate.ResourceXml;
import ru.solranor.apktoom.util.translate.SaveTask;
import ru.solranor.apktoom.util.translate.SearchResult;
import ru.solranor.apktoom.util.translate.SearchTask;
import ru.solranor.apktoom.util.translate.TokenFetchTask;
import ru.solranor.apktoom.util.translate.TranslateRunner;
import ru.solranor.apktoom.view.CustomListView;
import ru.solranor.apktoom.view.Editor;

public class TranslateActivity extends BaseActivity {

	private Context context;
	/**
	 * Set to the newest created activity in onCreate and handed out by getInstance; nothing in
	 * this class clears it when the activity finishes.
	 */
	private static TranslateActivity instance;
	/**
	 * Full entry list of the current values file, or of the smali search. Search results and the
	 * adapter's source are separate lists that hold the same SearchResult objects, so edits made
	 * through either show up in both.
	 */
	private List<SearchResult> entries;
	private List<PublicResourceEntry> publicEntries;
	private Spinner projectSpinner, resSpinner;
	private CustomListView listView;
	/**
	 * modified is raised by edits, deletes, adds and translation results, and lowered only by
	 * updateList, a reload or removeAt; it drives the save prompts and enables the
	 * save-to-dictionary item. translationCancelled is set by the progress dialog's cancel button
	 * and read by the loop that starts translation requests.
	 */
	public boolean modified, translationCancelled;
	private String currentProject, currentResType, langSuffix, defaultLang, searchQuery;
	private String[] resDirs, projects;
	private TranslateAdapter adapter;
	private boolean caseSensitive = false, lineNumbers, sortStrings, oldLayout, wholeWord = false, hideTranslated;
	/**
	 * Raised just before code changes a spinner's adapter or selection. The next selection
	 * callback from either spinner lowers it and skips its reload or save prompt, so a change made
	 * by code is not taken as a user choice.
	 */
	private boolean spinnerSilent;
	private CheckBox caseCheck, wholeWordCheck;
	private EditText searchEdit;
	private LinearLayout searchLayout;
	private File projectDir;
	/**
	 * Time of the first back press; a second one within 2000 ms closes the screen.
	 */
	private long lastBackPress = 0;
	private Comparator comparator;
	private boolean smaliMode;

	@Override
	protected void initContent(Bundle savedInstanceState) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.translate);
		Intent intent = getIntent();
		if (intent == null || !intent.hasExtra("data")) {
			Toaster.showMessage(this, getString(R.string.errorf, "no data available"));
			finish();
			return;
		}
		try {
			smaliMode = intent.getBooleanExtra("smali", false);
			projectDir = new File(intent.getStringExtra("data"));
			if (smaliMode) {
				findViewById(R.id.translateLinearLayout2).setVisibility(View.GONE);
				findViewById(R.id.translateView1).setVisibility(View.GONE);
				// A single empty folder name lets later code that reads projects[0], builds paths
				// or fills the spinners run unchanged in smali mode.
				projects = new String[]{""};
			} else {
				projects = ResourceXml.listValuesDirs(projectDir.getAbsolutePath());
				if (projects == null || projects.length == 0)
					throw new FileNotFoundException(getString(R.string.not_found));
			}
		} catch (Exception e) {
			Toaster.showMessage(this, getString(R.string.errorf, e.getMessage()));
			finish();
			return;
		}
		getSupportActionBar().setSubtitle(projectDir.getName());
		context = this;
		instance = this;
		translationCancelled = false;
		modified = false;
		wholeWord = false;
		caseSensitive = false;
		searchQuery = "";
		defaultLang = AppUtils.getLanguage(this);
		currentProject = projects[0];
		// Keeps everything after the first dash as the language suffix: "values-ru" gives "ru",
		// "values-zh-rCN" gives "zh-rCN", and plain "values" gives an empty suffix. The save
		// dialog builds its default folder name from this value.
		if (currentProject.contains("-"))
			langSuffix = currentProject.split("-", 2)[1];
		else
			langSuffix = "";
		ImageView clearView = (ImageView) findViewById(R.id.clearText1);
		if (AppSettings.lightTheme)
			clearView.setImageResource(R.drawable.ic_close);
		else
			clearView.setImageResource(R.drawable.ic_close_dark);
		searchLayout = (LinearLayout) findViewById(R.id.translateLinearLayout1);
		searchEdit = (EditText) findViewById(R.id.translateEditText1);
		wholeWordCheck = (CheckBox) findViewById(R.id.translateCheckBox1);
		wholeWordCheck.setOnClickListener(new ModeCheckListener());
		caseCheck = (CheckBox) findViewById(R.id.translateCheckBox2);
		caseCheck.setOnClickListener(new CaseCheckListener());
		clearView.setOnClickListener(new ClearTextListener());
		// The clear icon is shown only while the search box has text; SearchTextWatcher keeps this
		// up to date after each edit.
		if (searchEdit.getText().length() == 0) {
			clearView.setVisibility(View.GONE);
		}
		searchEdit.addTextChangedListener(new SearchTextWatcher(clearView));
		SearchHistory history = new SearchHistory(this, "translate");
		ImageView collapseView = (ImageView) findViewById(R.id.translateImageView1);
		if (AppSettings.lightTheme)
			collapseView.setImageResource(R.drawable.ic_collapse);
		else
			collapseView.setImageResource(R.drawable.ic_collapse_dark);
		// The history drop-down icon stays hidden until the history has at least one item; a
		// search that SearchHistory.add accepts makes it visible again.
		if (history.getItems().isEmpty()) {
			collapseView.setVisibility(View.GONE);
		}
		collapseView.setOnClickListener(new HistoryClickListener(history, collapseView));
		collapseView.setOnLongClickListener(new HistoryLongClickListener(history, collapseView));
		searchEdit.setImeOptions(
			EditorInfo.IME_ACTION_SEARCH
		);
		searchEdit.setOnEditorActionListener(new SearchEditorActionListener(history, collapseView));
		listView = (CustomListView) findViewById(R.id.translateListView1);
		projectSpinner = (Spinner) findViewById(R.id.translateSpinner1);
		resSpinner = (Spinner) findViewById(R.id.translateSpinner2);
		resSpinner.setVisibility(View.VISIBLE);
		if (smaliMode) {
			resDirs = new String[]{""};
		} else {
			resDirs = ResourceXml.getResourceTypes(new File(projectDir, "/res/" + currentProject));
		}
		currentResType = resDirs[0];
		// The listeners are attached only after these calls, so the flag is still raised when the
		// first selection callback arrives after layout, and that callback is swallowed instead of
		// reloading the file just loaded below. Both spinners share this one flag.
		spinnerSilent = true;
		projectSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, projects));
		spinnerSilent = true;
		projectSpinner.setSelection(0);
		spinnerSilent = true;
		resSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, resDirs));
		spinnerSilent = true;
		resSpinner.setSelection(0);
		projectSpinner.setOnItemSelectedListener(new ResourceSelectListener());
		resSpinner.setOnItemSelectedListener(new ValuesSelectListener());
		comparator = new KeyComparator();
		lineNumbers = AppSettings.getPrefBoolean(this, "mtr_line_num", true);
		sortStrings = AppSettings.getPrefBoolean(this, "mtr_sort_strings", true);
		oldLayout = AppSettings.getPrefBoolean(this, "mtr_old_layout", false);
		hideTranslated = AppSettings.getPrefBoolean(this, "mtr_hide_trans", false);
		// In smali mode publicEntries is empty, so getPublicId never finds an id. A
		// RejectedExecutionException from a full thread pool only shows a toast, and the list then
		// stays empty.
		if (smaliMode) {
			publicEntries = new ArrayList<PublicResourceEntry>();
			try {
				new SearchTask(this, projectDir)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{null});
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		} else {
			// public.xml maps resource type and name to ids, which the row menu offers to copy;
			// without the file no row gets that menu item.
			File publicFile = new File(projectDir.getAbsolutePath() + "/res/values/public.xml");
			if (publicFile.isFile()) {
				publicEntries = ResourceUtils.readPublicXml(publicFile);
			} else {
				publicEntries = new ArrayList<PublicResourceEntry>();
			}
			// The adapter starts over an empty list of its own, so updateList can clear and refill
			// it without touching entries.
			entries = ResourceXml.loadEntries(projectDir.getAbsolutePath() + "/res/" + currentProject + "/" + currentResType + ".xml");
			adapter = new TranslateAdapter(new ArrayList<SearchResult>());
			listView.setAdapter(adapter);
			updateList(entries, modified);
		}
	}

	public boolean isSimpleValue(String value) {
		// vector path data
		Pattern p = Pattern.compile("^M[\\d\\.]+,[\\d\\.]+");
		Matcher m = p.matcher(value);
		if (m.find()) {
			return true;
		}
		// resource references
		String[] simpleVals = {"string", "color", "dimen", "attr", "style", "drawable", "anim", "layout", "raw", "xml"};
		for (String r : simpleVals) {
			// Only references whose type appears in the list count: "@string/x" and
			// "@android:attr/y" return true, while "@id/z" goes on to the literal checks.
			if (value.startsWith("@android:" + r + "/") || value.startsWith("@" + r + "/")) {
				return true;
			}
		}
		// values that need no translation
		String[] allAVals = { "", "true", "false", "null", "%1$d of %2$d",
			"%b %-e, %Y, %-l:%M:%S %p", "%1$d P", "MMMM d", "ccc, dd MMM yyyy",
			"MM/dd HH:mm:ss", "yy/MM/dd HH:mm:ss", "sans-serif", "sans-serif-light",
			"sans-serif-condensed", "sans-serif-black", "sans-serif-thin", "sans-serif-medium" };
		for (String a : allAVals) {
			if (value.equals(a)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * With unsaved changes the save dialog (with its Exit button) opens instead of closing the
	 * screen. Without changes, forceExit closes at once; otherwise the first press only records
	 * the time and shows a hint, and a second press within two seconds finishes.
	 */
	public void onExit(boolean forceExit) {
		if (modified) {
			showSaveDialog(true);
		} else {
			long time = System.currentTimeMillis();
			if (forceExit || (time - lastBackPress) <= 2000) {
				finish();
			} else {
				Toast.makeText(this, R.string.click_once_more, Toast.LENGTH_SHORT).show();
				lastBackPress = time;
			}
		}
	}

	/**
	 * Returns the same list when the option is off. When it is on, it returns a new list that
	 * keeps only entries without changes, so an entry drops out of view as soon as it gets a
	 * translation.
	 */
	public List<SearchResult> filterHidden(List<SearchResult> source) {
		if (hideTranslated) {
			List<SearchResult> filtered = new ArrayList<SearchResult>();
			for (SearchResult entry: source) {
				if (!entry.hasChanges()) {
					filtered.add(entry);
				}
			}
			source = filtered;
		}
		return source;
	}

	/**
	 * Takes a finished result list, typically from the smali search. An empty result ends the
	 * screen with a not-found toast; otherwise entries is a fresh copy and a new adapter replaces
	 * any earlier one.
	 */
	public void setEntries(List<SearchResult> list) {
		if (list.isEmpty()) {
			Toaster.showToast(this, R.string.not_found);
			finish();
		} else {
			entries = new ArrayList<SearchResult>();
			entries.addAll(list);
			adapter = new TranslateAdapter(new ArrayList<SearchResult>());
			listView.setAdapter(adapter);
			updateList(entries, modified);
		}
	}

	/**
	 * The flag only rises here: notifyChanged(false) leaves an earlier true in place, which keeps
	 * an unsaved edit from being forgotten by a later refresh that found nothing new.
	 */
	public void notifyChanged(boolean newModified) {
		if (!modified) {
			modified = newModified;
		}
		adapter.notifyDataSetChanged();
		invalidateOptionsMenu();
	}

	/**
	 * Sorting works in place on the list passed in, so when that list is entries itself, the
	 * stored order changes too. The adapter's own list is cleared and refilled, which also drops
	 * the selection, and unlike notifyChanged the flag is overwritten, so passing false marks the
	 * view as saved.
	 */
	public void updateList(List<SearchResult> newEntries, boolean isModified) {
		if (sortStrings && currentResType.equals("strings"))
			Collections.sort(newEntries, comparator);
		adapter.clear();
		adapter.addEntries(newEntries);
		modified = isModified;
		invalidateOptionsMenu();
	}

	/**
	 * Compares keys only and returns the first match, or -1. The edit dialog uses it to refuse a
	 * rename onto an existing string key.
	 */
	private int indexOfName(String name) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i).getKey().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * For strings a key is unique, so the key alone finds the entry. For other types several items
	 * share one name (see distinctNames), so the text must match as well: two array items named
	 * "days" with texts "Mon" and "Tue" are told apart by text. Returns the first match or -1.
	 */
	private int indexOfEntry(SearchResult entry) {
		for (int i = 0; i < entries.size(); i++) {
			SearchResult e = entries.get(i);
			if (e.getKey().equals(entry.getKey())) {
				if (currentResType.equals("strings") || e.getText().equals(entry.getText())) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Smali mode only asks for confirmation, because a SaveTask writes the entries back to their
	 * own files. Resource mode asks for a target folder name so the same entries can be saved into
	 * another language folder.
	 */
	private void showSaveDialog(final boolean exitAfter) {
		if (smaliMode) {
			showSaveConfirm(exitAfter);
		} else {
			View view = getLayoutInflater().inflate(R.layout.translate_save, null);
			final EditText valueEdit = (EditText) view.findViewById(R.id.translatesaveEditText1);
			// With an empty suffix the default is plain "values"; otherwise "values-" is joined to
			// the suffix after ResourceXml.mapLocale converts it. SelectionShowListener then
			// preselects the part after the dash so typing replaces only the language.
			String text = "values" + (langSuffix.equals("") ? "" : "-" + ResourceXml.mapLocale(langSuffix));
			valueEdit.setText(text);
			valueEdit.setHint(text);
			ImageView pick = (ImageView) view.findViewById(R.id.translatesaveImageView1);
			if (AppSettings.lightTheme)
				pick.setImageResource(R.drawable.ic_collapse);
			else
				pick.setImageResource(R.drawable.ic_collapse_dark);
			pick.setOnClickListener(new ValueSuggestListener(valueEdit));
			final CheckBox keyCheck = (CheckBox) view.findViewById(R.id.translatesaveCheckBox1);
			final CheckBox emptyCheck = (CheckBox) view.findViewById(R.id.translatesaveCheckBox2);
			// Only writeStrings takes the merge option, so it is hidden for other types.
			if (!currentResType.equals("strings")) {
				emptyCheck.setVisibility(View.GONE);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view)
				.setCancelable(false)
				.setTitle(getString(R.string.save) + " (" + currentResType + ".xml)")
				.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null)
				.setPositiveButton(R.string.save, new SaveValuesListener(valueEdit, keyCheck, emptyCheck, exitAfter));
			// When called on exit, the neutral button closes without saving; otherwise it reloads
			// the file from disk and throws away the unsaved edits.
			if (exitAfter) {
				builder.setNeutralButton(R.string.exit, new ExitListener());
			} else {
				builder.setNeutralButton(R.string.search_reset, new ReloadListener());
			}
			AlertDialog dialog = builder.create();
			// Asks for the soft keyboard as soon as the dialog window appears, since the user is
			// expected to edit the folder name right away.
			dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
			);
			dialog.setOnShowListener(new SelectionShowListener(text, valueEdit));
			dialog.show();
		}
	}

	/**
	 * Save starts a SaveTask over entries. The neutral button either finishes or restarts the
	 * screen, and either way the unsaved edits in memory are dropped.
	 */
	private void showSaveConfirm(final boolean exitAfter) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
			.setMessage(R.string.save_file_msg)
			.setCancelable(false)
			.setTitle(R.string.save)
			.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null)
			.setPositiveButton(R.string.save, new SaveFileListener(exitAfter));
		if (exitAfter) {
			builder.setNeutralButton(R.string.exit, new FinishListener());
		} else {
			builder.setNeutralButton(R.string.search_reset, new RecreateListener());
		}
		builder.create().show();
	}

	/**
	 * Returns the adapter's live source list, which holds every entry of the current search before
	 * the hide filter, not the rows the user selected. refreshEntries copies these objects back
	 * into entries.
	 */
	public List<SearchResult> getSelectedEntries() {
		return adapter.getSource();
	}

	/**
	 * When existing dictionaries are listed and create is false, the user picks one from a
	 * single-choice list; otherwise, or after the Create button, a name prompt opens with "New
	 * Dictionary.amd" prefilled.
	 */
	public void showSaveToDict(boolean create, List<SearchResult> entriesToSave) {
		final String[] dictNames = Dictionary.listDictionaryNames();
		if (!create && dictNames != null) {
			// A one-element array lets DictChoiceListener change the pick after this method
			// returns; SaveDictListener then passes the array itself as the export task's
			// parameters. The first dictionary is the default.
			final String[] chosen = new String[1];
			chosen[0] = dictNames[0];
			new AlertDialog.Builder(context)
				.setSingleChoiceItems(
					dictNames,
					0,
					new DictChoiceListener(chosen, dictNames))
				.setCancelable(true)
				.setTitle(R.string.mtr_save_to_dict)
				.setNegativeButton(
					R.string.cancel,
					(DialogInterface.OnClickListener)null)
				.setNeutralButton(R.string.mtr_create, new SaveDictCreateListener(entriesToSave))
				.setPositiveButton(R.string.save, new SaveDictListener(entriesToSave, chosen))
				.create().show();
		} else {
			String defaultName = "New Dictionary";
			final EditText nameEdit = new EditText(this);
			nameEdit.setSingleLine(true);
			nameEdit.setHint(defaultName + ".amd");
			nameEdit.setText(defaultName + ".amd");
			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.mtr_create_dict)
				.setView(nameEdit)
				.setPositiveButton(R.string.save, new SaveNewDictListener(entriesToSave, nameEdit))
				.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null)
				.create();
			dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
			);
			// select the name without the extension
			dialog.setOnShowListener(new DictNameShowListener(nameEdit, defaultName));
			dialog.show();
		}
	}

	public static TranslateActivity getInstance() {
		return instance;
	}

	/**
	 * Shows the file read-only, without word wrap and with a tab size of two, inside a dialog. The
	 * jump to the requested line is made in EditorShowListener once the dialog is shown.
	 */
	private void showFileViewer(File file, int line) {
		Editor prevEditor = new Editor(this);
		XmlTreeParser lexCfg = new XmlTreeParser((FileItem)null);
		g memoryProv = new g();
		memoryProv.a(ResourceUtils.readFileUtf8(file));
		prevEditor.setLexTask(lexCfg);
		prevEditor.setDocumentProvider(memoryProv);
		prevEditor.setEditable(false);
		prevEditor.setWordWrap(false);
		prevEditor.setTabSize(2);
		AlertDialog prevDialog = new AlertDialog.Builder(this)
			.setTitle(file.getName())
			.setView(prevEditor)
			.setPositiveButton(R.string.close_cur, (DialogInterface.OnClickListener)null)
			.create();
		prevDialog.setOnShowListener(new EditorShowListener(prevEditor, line));
		prevDialog.show();
	}

	/**
	 * Returns null in smali mode or when no public.xml entry has both the matching type and the
	 * given name.
	 */
	public String getPublicId(String key) {
		if (!smaliMode) {
			// "strings" -> "string", "arrays" -> "array", ...
			String rt = currentResType.substring(0, currentResType.length() - 1);
			for (PublicResourceEntry entry: publicEntries) {
				if (entry.getType().equals(rt) && key.equals(entry.getName())) {
					return entry.getId();
				}
			}
		}
		return null;
	}

	/**
	 * Offers strings from another language folder whose keys are not in the current list. Each
	 * offered entry gets its own text as its hint before it is shown, so added entries carry a
	 * hint from the start. Nothing found gives a toast instead of a dialog.
	 */
	private void showAddFromStrings(String langKey) {
		List<SearchResult> items = new ArrayList<SearchResult>();
		List<SearchResult> parsed = ResourceXml.parseStrings(projectDir.getAbsolutePath() + "/res/" + langKey + "/strings.xml");
		for (SearchResult entry: parsed) {
			if (indexOfEntry(entry) == -1) {
				entry.setHint(entry.getText());
				items.add(entry);
			}
		}
		if (items.isEmpty()) {
			Toaster.showToast(context, R.string.not_found);
		} else {
			CustomListView list = new CustomListView(this);
			list.setFastScrollEnabled(true);
			list.setDivider(null);
			list.setDividerHeight(0);
			ResultAdapter adapter = new ResultAdapter(this, items);
			list.setAdapter(adapter);
			AlertDialog dialog = new AlertDialog.Builder(this).setView(list)
				.setTitle(getString(R.string.madd) + " (" + langKey + ")")
				.setPositiveButton(R.string.madd, new AddStringsListener(adapter))
				.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null)
				.setNeutralButton(R.string.mselect_inv, (DialogInterface.OnClickListener)null)
				.create();
			// The show listener hands the add button to the ResultAdapter and rebinds the neutral
			// button, which has to wait until the dialog's buttons exist.
			dialog.setOnShowListener(new AddDialogShowListener(dialog, adapter));
			dialog.show();
		}
	}

	/**
	 * Needs a network connection and a non-empty set: the selected rows, or all visible rows when
	 * none are selected. A modal progress dialog opens, then a TokenFetchTask fetches the token
	 * map, and TranslateCallback starts the actual requests once it arrives. Cancel only sets
	 * translationCancelled.
	 */
	private void runAutoTranslate(String source, String target, boolean skipTrans, boolean fixTrans, final int service) {
		if (AppUtils.isNetworkAvailable(context)) {
			List<SearchResult> entriesToTranslate = adapter.getSelectedOrAll();
			if (entriesToTranslate.isEmpty()) {
				Toaster.showToast(context, R.string.not_found);
			} else {
				translationCancelled = false;
				View view = LayoutInflater.from(context)
					.inflate(R.layout.search_progress, null);
				TextView message = (TextView)view.findViewById(R.id.searchprogressTextView1);
				message.setText(R.string.mplease_wait);
				AlertDialog dialog = new AlertDialog.Builder(context)
					.setView(view)
					.setCancelable(false)
					.setPositiveButton(R.string.cancel, new CancelTranslateListener())
					.create();
				dialog.show();
				// The service index picks how the token is fetched; the same index reaches each
				// TranslateRunner through setStrategy.
				TokenFetchTask tokenTask = new TokenFetchTask(this, AppSettings.userAgent);
				tokenTask.setMode(service);
				tokenTask.setListener(new TranslateCallback(dialog, entriesToTranslate, skipTrans, fixTrans, source, target, service, message));
				try {
					tokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			}
		} else {
			Toaster.showMessage(context, getString(R.string.errorf, getString(R.string.mtr_net_err)));
		}
	}

	/**
	 * Reads the folder list again after a save or delete and keeps the current folder and type
	 * when they still exist; otherwise position 0 is used. Both spinners are rebuilt and the
	 * entries reloaded with modified cleared. An empty folder list ends the screen.
	 */
	private void reloadResFiles() {
		try {
			projects = ResourceXml.listValuesDirs(projectDir.getAbsolutePath());
			if (projects == null || projects.length == 0) {
				throw new FileNotFoundException("Files not found!");
			}
		} catch (Exception e) {
			Toaster.showMessage(context, getString(R.string.errorf, e.getMessage()));
			finish();
			return;
		}
		int projPos = 0, resPos = 0;
		for (int i = 0; i < projects.length; i++) {
			if (projects[i].equals(currentProject)) {
				projPos = i;
				break;
			}
		}
		currentProject = projects[projPos];
		resDirs = ResourceXml.getResourceTypes(new File(projectDir, "/res/" + currentProject));
		for (int j = 0; j < resDirs.length; j++) {
			if (resDirs[j].equals(currentResType)) {
				resPos = j;
				break;
			}
		}
		currentResType = resDirs[resPos];
		// Each programmatic adapter or selection change is preceded by raising the shared flag, so
		// that a selection callback it causes does not reload the file or open the save dialog.
		spinnerSilent = true;
		projectSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, projects));
		spinnerSilent = true;
		projectSpinner.setSelection(projPos);
		spinnerSilent = true;
		resSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, resDirs));
		spinnerSilent = true;
		resSpinner.setSelection(resPos);
		entries = ResourceXml.loadEntries(projectDir.getAbsolutePath() + "/res/" + currentProject + "/" + currentResType + ".xml");
		updateList(entries, false);
	}

	/**
	 * After confirmation DeleteFileListener removes the whole current file (folder and type from
	 * the message), not the selected rows.
	 */
	private void confirmDeleteSelected() {
		new AlertDialog.Builder(context)
			.setCancelable(true)
			.setTitle(R.string.confirmation)
			.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null)
			.setPositiveButton(R.string.delete, new DeleteFileListener())
			.setMessage(getString(R.string.mtr_confirmation, currentProject, currentResType))
			.create().show();
	}

	/**
	 * Only arrays and plurals can be grouped by name, and the menu item is hidden for strings, so
	 * for strings this only refreshes the menu. Otherwise it lists each distinct name for deletion
	 * and shows a toast if the list is empty.
	 */
	private void showDeleteArrayDialog() {
		if (currentResType.equals("strings")) {
			invalidateOptionsMenu();
		} else {
			List<String> names = ResourceXml.distinctNames(entries);
			if (names.isEmpty()) {
				Toaster.showToast(this, R.string.empty);
			} else {
				String[] list = names.toArray(new String[names.size()]);
				AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.mtr_del_array)
					.setMultiChoiceItems(list, null, (DialogInterface.OnMultiChoiceClickListener)null)
					.setPositiveButton(R.string.delete, new DeleteArrayListener())
					.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null)
					.setNeutralButton(R.string.mselect_inv, (DialogInterface.OnClickListener)null)
					.create();
				// The buttons need wiring after the dialog appears so that the neutral button can
				// toggle the checks without closing the dialog.
				dialog.setOnShowListener(new MultiChoiceShowListener(dialog));
				dialog.show();
			}
		}
	}

	/**
	 * Repairs common damage that machine translation does to escapes and format specifiers; it is
	 * applied to results when the fix option is on. null passes through. The backslash rules run
	 * first; the format rules run only when the text has a % or $, and otherwise a trailing " ..."
	 * loses its space.
	 */
	public String fixEscapes(String value) {
		if (value == null) {
			return null;
		}
		// A backslash followed by one or two spaces and then a quote becomes a plain escaped
		// quote: a backslash, a space and a double quote turn into backslash plus double quote,
		// and the same happens for a single quote.
		value = value
			.replaceAll("\\\\\\s{1,2}\"", "\\\\\"")
			.replaceAll("\\\\\\s{1,2}'", "\\\\'");
		if (value.contains("%") || value.contains("$")) {
			// The rules run in order. First, spaces inside positional specifiers are removed while
			// the type letter is kept, so "% 1 $ С" (Cyrillic С) becomes "%1$С". Spaces after a
			// lone % are then dropped, and d, D or a Cyrillic д become d and s-like letters become
			// s, both after % and after $. A positional specifier followed by "ов" or "ы" becomes
			// "%n$s", so the C example ends as "%1$s". A space is put back between a letter or
			// :/., and a glued %, so "abc%d" becomes "abc %d", and "%d %%" becomes "%d%% ".
			value = value
				.replaceAll("%\\s{0,2}(\\d)\\s{0,2}\\$\\s{0,2}([dDsSдДсС])", "%$1\\$$2")
				.replaceAll("%\\s{0,2}(\\d)\\s{0,2}\\$\\s{0,2}(\\d+)([dDsSдДсС])", "%$1\\$$2$3")
				.replaceAll("%\\s{0,2}(\\d|\\w)", "%$1")
				.replaceAll("%\\s{0,2}([dDдД])", "%d")
				.replaceAll("%\\s{0,2}([sSсС])", "%s")
				.replaceAll("\\$\\s{0,2}([dDдД])", "\\$d")
				.replaceAll("\\$\\s{0,2}(\\d+)([dDдД])", "\\$$1d")
				.replaceAll("\\$\\s{0,2}([sSсС])", "\\$s")
				.replaceAll("%\\s{0,2}(\\d)\\$(ов|ы)", "%$1\\$s")
				.replaceAll("%(\\d)\\$s\\sв$", "%$1\\$s")
				.replaceAll("([a-zA-Zа-яА-Я:/.,])%(\\d|\\w)", "$1 %$2")
				.replaceAll("%d\\s{1,2}%%", "%d%% ");
		} else if (value.contains("...")) {
			// Only a space-dot-dot-dot at the very end is touched: "Loading ..." becomes
			// "Loading...", while " ..." in the middle of the text stays.
			value = value.replaceAll("\\s\\.{3}$", "...");
		}
		return value;
	}

	/**
	 * The layout is shared with the edit dialog. For arrays and plurals the translatable box is
	 * hidden and a picker offers existing names; plurals also get the quantity spinner. The
	 * positive and neutral buttons get their listeners only after the dialog is shown, so a
	 * rejected name keeps it open.
	 */
	private void showAddDialog() {
		boolean isString = currentResType.equals("strings");
		View view = getLayoutInflater().inflate(R.layout.translate_dialog, null);
		LinearLayout linearLayout2 = (LinearLayout) view.findViewById(R.id.translatedialogLinearLayout2);
		TextView name = (TextView) view.findViewById(R.id.translatedialogTextView1);
		name.setText(R.string.name);
		TextView value = (TextView) view.findViewById(R.id.translatedialogTextView2);
		value.setText(R.string.value);
		final EditText nameEdit = (EditText) view.findViewById(R.id.translatedialogEditText1);
		nameEdit.setSingleLine(true);
		final EditText valueEdit = (EditText) view.findViewById(R.id.translatedialogEditText2);
		final Spinner spinner = (Spinner) view.findViewById(R.id.translatedialogSpinner1);
		ImageView pick = (ImageView) view.findViewById(R.id.translatedialogImageView1);
		final CheckBox keyCheck = (CheckBox) view.findViewById(R.id.translatedialogCheckBox1);
		final String[] quantity_items = getResources().getStringArray(R.array.quantity_items);
		// The name picker only fills the name box; AddSaveListener adds a new item under that name
		// next to the existing ones.
		if (!isString) {
			keyCheck.setVisibility(View.GONE);
			List<String> names = ResourceXml.distinctNames(entries);
			if (!names.isEmpty()) {
				pick.setVisibility(View.VISIBLE);
				if (AppSettings.lightTheme) {
					pick.setImageResource(R.drawable.ic_collapse);
				} else {
					pick.setImageResource(R.drawable.ic_collapse_dark);
				}
				String[] list = names.toArray(new String[names.size()]);
				pick.setOnClickListener(new PluralPickListener(list, nameEdit));
			}
			if (currentResType.equals("plurals")) {
				linearLayout2.setVisibility(View.VISIBLE);
				spinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, quantity_items));
				spinner.setSelection(0);
			}
		}
		AlertDialog dialog = new AlertDialog.Builder(context).setView(view)
			.setCancelable(true)
			.setTitle(getString(R.string.madd) + " (" + currentResType + ".xml)")
			.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null)
			.setPositiveButton(R.string.madd, (DialogInterface.OnClickListener)null)
			.setNeutralButton(R.string.add_from, (DialogInterface.OnClickListener)null)
			.create();
		dialog.getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
		);
		dialog.setOnShowListener(new AddStringShowListener(nameEdit, dialog, valueEdit, isString, quantity_items, spinner, keyCheck));
		dialog.show();
	}

	/**
	 * The value box holds the source text and the hint box the translation, prefilled with the
	 * text when no hint exists so untranslated entries can be edited from the original. The save
	 * button is rebound after the dialog is shown, so a rejected rename keeps the dialog open, and
	 * Reset is offered only when the entry has changes.
	 */
	private void showEditDialog(final SearchResult entry) {
		final boolean isString = currentResType.equals("strings");
		View view = getLayoutInflater().inflate(R.layout.translate_dialog, null);
		LinearLayout linearLayout1 = (LinearLayout) view.findViewById(R.id.translatedialogLinearLayout1);
		LinearLayout linearLayout2 = (LinearLayout) view.findViewById(R.id.translatedialogLinearLayout2);
		TextView formatText = (TextView) view.findViewById(R.id.translatedialogTextView3);
		TextView translText = (TextView) view.findViewById(R.id.translatedialogTextView4);
		// The translatable notice appears only for strings whose isChecked is false; the check box
		// below starts as the inverse of isChecked, and saving stores the inverse of the box as
		// the translatable flag.
		if (isString && !entry.isChecked()) {
			translText.setVisibility(View.VISIBLE);
		} else {
			translText.setVisibility(View.GONE);
		}
		final Spinner spinner = (Spinner) view.findViewById(R.id.translatedialogSpinner1);
		linearLayout1.setVisibility(View.VISIBLE);
		final EditText nameEdit = (EditText) view.findViewById(R.id.translatedialogEditText3);
		nameEdit.setSingleLine(true);
		nameEdit.setText(entry.getKey());
		final EditText valueEdit = (EditText) view.findViewById(R.id.translatedialogEditText1);
		valueEdit.setText(entry.getText());
		final EditText hintEdit = (EditText) view.findViewById(R.id.translatedialogEditText2);
		hintEdit.setText(entry.getHint() == null ? entry.getText() : entry.getHint());
		final CheckBox keyCheck = (CheckBox) view.findViewById(R.id.translatedialogCheckBox1);
		keyCheck.setChecked(!entry.isChecked());
		ImageView pick = (ImageView) view.findViewById(R.id.translatedialogImageView2);
		final String[] quantity_items = getResources().getStringArray(R.array.quantity_items);
		// For arrays and plurals, an entry whose getValue is not null is a plural item: its value
		// is one of quantity_items, and the spinner starts on the matching position, or stays at
		// the first one if there is no match.
		if (!isString && !smaliMode) {
			keyCheck.setVisibility(View.GONE);
			List<String> names = ResourceXml.distinctNames(entries);
			if (!names.isEmpty()) {
				pick.setVisibility(View.VISIBLE);
				if (AppSettings.lightTheme) {
					pick.setImageResource(R.drawable.ic_collapse);
				} else {
					pick.setImageResource(R.drawable.ic_collapse_dark);
				}
				String[] list = names.toArray(new String[names.size()]);
				pick.setOnClickListener(new ArrayPickListener(list, nameEdit));
			}
			if (entry.getValue() != null) {
				linearLayout2.setVisibility(View.VISIBLE);
				spinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, quantity_items));
				for (int j = 0; j < quantity_items.length; j++) {
					if (quantity_items[j].equals(entry.getValue())) {
						spinner.setSelection(j);
						break;
					}
				}
			}
		}
		if (smaliMode) {
			keyCheck.setVisibility(View.GONE);
			nameEdit.setVisibility(View.GONE);
			// The location is the file path relative to the project plus the index shown from 1:
			// index 4 in "/x/proj/smali/A.smali" with project "/x/proj" shows "/smali/A.smali
			// (5)". A tap opens the file at that line, and a long press copies its full path.
			String where = entry.getFile().getAbsolutePath().substring(projectDir.getAbsolutePath().length());
			where += " (" + (entry.getIndex() + 1) + ")";
			Toaster.setFormattedText(formatText, getString(R.string.filef, where));
			formatText.setOnClickListener(new ShowFileListener(entry));
			formatText.setOnLongClickListener(new CopyPathListener(entry));
		}
		// Smali keys are trimmed only for display here and in the list rows; the stored key keeps
		// its whitespace.
		String title = smaliMode ? entry.getKey().trim() : entry.getKey();
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(view)
			.setCancelable(true)
			.setTitle(title + (smaliMode ? "" : " (" + currentResType + ".xml)"))
			.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null)
			.setPositiveButton(R.string.save, (DialogInterface.OnClickListener)null);
		if (entry.hasChanges()) {
			builder.setNeutralButton(R.string.search_reset, new ResetStringListener(entry));
		}
		AlertDialog dialog = builder.create();
		dialog.getWindow().setSoftInputMode(
			WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
		);
		dialog.setOnShowListener(new EditStringShowListener(hintEdit, dialog, entry, valueEdit, nameEdit, isString, keyCheck, quantity_items, spinner));
		dialog.show();
	}

	/**
	 * Stores the query so toggles and sort changes can run it again. An empty query restores the
	 * full list and first writes edits from the shown list back into entries when modified is set.
	 * Key, text and hint are matched, lower-cased when the search ignores case.
	 */
	private void filterEntries(String query) {
		this.searchQuery = query;
		if (query.equals("")) {
			refreshEntries(this.modified);
		} else {
			if (!caseSensitive) {
				query = query.toLowerCase();
			}
			List<SearchResult> filtered = new ArrayList<SearchResult>();
			for (SearchResult entry: entries) {
				String key = entry.getKey();
				String text = entry.getText();
				String hint = entry.getHint() != null ? entry.getHint() : "";
				if (!caseSensitive) {
					text = text.toLowerCase();
					hint = hint.toLowerCase();
					key = key.toLowerCase();
				}
				// Whole-word mode compares whole fields, not words: with case ignored, "ok"
				// matches a text "OK" but not "ok then".
				if (wholeWord) {
					if (text.equals(query) || hint.equals(query) || key.equals(query)) {
						filtered.add(entry);
					}
				} else {
					if (text.contains(query) || hint.contains(query) || key.contains(query)) {
						filtered.add(entry);
					}
				}
			}
			updateList(filtered, modified);
		}
	}

	/**
	 * Copies each object in the shown list back into entries at the position indexOfEntry finds,
	 * then shows entries again. Entries that can't be found are left out of entries.
	 */
	private void refreshEntries(boolean update) {
		if (update) {
			List<SearchResult> selected = getSelectedEntries();
			for (SearchResult entry: selected) {
				int index = indexOfEntry(entry);
				if (index >= 0) {
					entries.set(index, entry);
				}
			}
		}
		updateList(entries, modified);
	}

	/**
	 * With sort false this restores file order. The file is reloaded, and each loaded entry still
	 * in memory is replaced by the in-memory entry, which leaves entries. Loaded entries no longer in memory are
	 * dropped, and what remains in entries goes to the end. File [b, a, c] with memory [a, b, x]
	 * gives [b, a, x].
	 */
	private void applySortChange(boolean sort) {
		// Sorting on needs no reload, because updateList sorts strings itself; sorting off
		// rebuilds file order as described above, then shows either the search result or the full
		// list.
		if (!sort) {
			List<SearchResult> loaded = ResourceXml.loadEntries(projectDir.getAbsolutePath() + "/res/" + currentProject + "/" + currentResType + ".xml");
			List<SearchResult> missing = new ArrayList<SearchResult>();
			for (int i = 0; i < loaded.size(); i++) {
				SearchResult entry = loaded.get(i);
				int index = indexOfEntry(entry);
				if (index >= 0) {
					// Taking the match out of entries means each in-memory entry is placed once,
					// and whatever is left in entries afterwards (added entries not yet saved) is
					// appended after the file order.
					loaded.set(i, entries.remove(index));
				} else {
					missing.add(entry);
				}
			}
			loaded.removeAll(missing);
			loaded.addAll(entries);
			entries.clear();
			entries.addAll(loaded);
			if (!searchQuery.equals("")) {
				filterEntries(searchQuery);
			} else {
				updateList(entries, modified);
			}
		} else {
			if (!searchQuery.equals("")) {
				filterEntries(searchQuery);
			} else {
				updateList(entries, modified);
			}
		}
	}

	/**
	 * Builds the service list from four fixed online services plus one "#name" item per
	 * dictionary, and restores the last service and the last source and target codes for each
	 * service from preferences. The code and name arrays must have equal lengths; otherwise only
	 * an error message appears.
	 */
	private void showAutoTranslateDialog() {
		String[] dictNames = Dictionary.listDictionaryNames();
		int dictCount = dictNames != null ? dictNames.length : 0;
		String[] yandexCodes = getResources().getStringArray(R.array.yandex_translator_codes);
		String[] yandexNames = getResources().getStringArray(R.array.yandex_translator_names);
		String[] bingCodes = getResources().getStringArray(R.array.bing_translator_codes);
		String[] bingNames = getResources().getStringArray(R.array.bing_translator_names);
		String[] googleCodes = getResources().getStringArray(R.array.google_translator_codes);
		String[] googleNames = getResources().getStringArray(R.array.google_translator_names);
		if (yandexCodes.length != yandexNames.length || bingCodes.length != bingNames.length || googleCodes.length != googleNames.length) {
			Toaster.showMessage(context, getString(R.string.error));
			return;
		}
		View view = getLayoutInflater().inflate(R.layout.translate_auto, null);
		LinearLayout linearLayout1 = (LinearLayout) view.findViewById(R.id.translateautoLinearLayout1);
		int lastService = AppSettings.getPrefInt(context, "auto_translate_service", 0);
		// A stored position outside 0..dictCount+3, for example after a dictionary was removed,
		// falls back to the first service.
		if (lastService < 0 || lastService > dictCount + 3) {
			lastService = 0;
		}
		int service;
		// A dictionary position still needs valid language adapters behind the hidden row, so the
		// adapters are set up as for service 0 while the service spinner keeps the dictionary
		// position.
		if (lastService > 3) {
			service = 0;
		} else {
			service = lastService;
		}
		// positions above 3 are dictionaries
		final boolean[] dictMode = {
			lastService > 3
		};
		if (dictMode[0]) {
			linearLayout1.setVisibility(View.GONE);
		}
		final String[] services = new String[dictCount + 4];
		services[0] = context.getString(R.string.mtr_yandex);
		services[1] = context.getString(R.string.mtr_bing);
		services[2] = context.getString(R.string.mtr_google);
		services[3] = context.getString(R.string.mtr_google_web);
		for (int n = 4; n < dictCount + 4; n++) {
			services[n] = "#" + dictNames[n - 4];
		}
		final Spinner serviceSpinner = (Spinner) view.findViewById(R.id.translateautoSpinner0);
		serviceSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, services));
		serviceSpinner.setSelection(lastService);
		final Spinner sourceSpinner = (Spinner) view.findViewById(R.id.translateautoSpinner1);
		final Spinner targetSpinner = (Spinner) view.findViewById(R.id.translateautoSpinner2);
		final CheckBox skipBox = (CheckBox) view.findViewById(R.id.translateautoCheckBox1);
		final CheckBox fixBox = (CheckBox) view.findViewById(R.id.translateautoCheckBox2);
		skipBox.setChecked(AppSettings.getPrefBoolean(context, "auto_translate_skip_transl", true));
		fixBox.setChecked(AppSettings.getPrefBoolean(context, "auto_translate_fix_transl", true));
		String yandexLastCode = AppSettings.getPrefString(context, "auto_translate_ysource_code", "auto");
		String yandexLastCodeT = AppSettings.getPrefString(context, "auto_translate_ytarget_code", defaultLang);
		String bingLastCode = AppSettings.getPrefString(context, "auto_translate_bsource_code", "auto");
		String bingLastCodeT = AppSettings.getPrefString(context, "auto_translate_btarget_code", defaultLang);
		String googleLastCode = AppSettings.getPrefString(context, "auto_translate_gsource_code", "auto");
		String googleLastCodeT = AppSettings.getPrefString(context, "auto_translate_gtarget_code", defaultLang);
		String googleLastCodeW = AppSettings.getPrefString(context, "auto_translate_gwsource_code", "auto");
		String googleLastCodeTW = AppSettings.getPrefString(context, "auto_translate_gwtarget_code", defaultLang);
		int[] lastCodePos = {0, 0, 0, 0};
		int[] lastCodeTPos = {0, 0, 0, 0};
		// Index 0 of each code list is left out of the search and stays the default source. Target
		// adapters drop that first name, so a target match at code index i is spinner position
		// i-1: with codes [auto, en, ru], a stored target "ru" gives target position 1 and a
		// stored source "en" gives source position 1. The else means a code equal to the stored
		// target is never also taken as the source.
		for (int i = 1; i < yandexCodes.length; i++) {
			if (yandexCodes[i].equals(yandexLastCodeT)) {
				lastCodeTPos[0] = i - 1;
			} else if (yandexCodes[i].equals(yandexLastCode)) {
				lastCodePos[0] = i;
			}
		}
		for (int i = 1; i < bingCodes.length; i++) {
			if (bingCodes[i].equals(bingLastCodeT)) {
				lastCodeTPos[1] = i - 1;
			} else if (bingCodes[i].equals(bingLastCode)) {
				lastCodePos[1] = i;
			}
		}
		for (int i = 1; i < googleCodes.length; i++) {
			if (googleCodes[i].equals(googleLastCodeT)) {
				lastCodeTPos[2] = i - 1;
			} else if (googleCodes[i].equals(googleLastCode)) {
				lastCodePos[2] = i;
			}
		}
		// Both Google entries share one code list but store separate preferences, so each keeps
		// its own last pair.
		for (int i = 1; i < googleCodes.length; i++) {
			if (googleCodes[i].equals(googleLastCodeTW)) {
				lastCodeTPos[3] = i - 1;
			} else if (googleCodes[i].equals(googleLastCodeW)) {
				lastCodePos[3] = i;
			}
		}
		final ArrayAdapter tAdapter1 = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, yandexNames);
		final ArrayAdapter tAdapter1T = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, Arrays.copyOfRange(yandexNames, 1, yandexNames.length));
		final ArrayAdapter tAdapter2 = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, bingNames);
		final ArrayAdapter tAdapter2T = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, Arrays.copyOfRange(bingNames, 1, bingNames.length));
		final ArrayAdapter tAdapter3 = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, googleNames);
		final ArrayAdapter tAdapter3T = new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, Arrays.copyOfRange(googleNames, 1, googleNames.length));
		switch (service) {
			case 0:
				sourceSpinner.setAdapter(tAdapter1);
				targetSpinner.setAdapter(tAdapter1T);
				break;
			case 1:
				sourceSpinner.setAdapter(tAdapter2);
				targetSpinner.setAdapter(tAdapter2T);
				break;
			case 2:
			case 3:
				sourceSpinner.setAdapter(tAdapter3);
				targetSpinner.setAdapter(tAdapter3T);
				break;
		}
		// service is at most 3 here, so both index arrays are in range.
		sourceSpinner.setSelection(lastCodePos[service]);
		targetSpinner.setSelection(lastCodeTPos[service]);
		serviceSpinner.setOnItemSelectedListener(new AutoServiceListener(linearLayout1, dictMode, sourceSpinner, tAdapter1, targetSpinner, tAdapter1T, tAdapter2, tAdapter2T, tAdapter3, tAdapter3T, lastCodePos, lastCodeTPos));
		new AlertDialog.Builder(context).setView(view)
			.setCancelable(true)
			.setTitle(R.string.mtr_auto)
			.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null)
			.setPositiveButton(R.string.translate, new AutoTranslateListener(skipBox, fixBox, dictMode, services, serviceSpinner, bingCodes, sourceSpinner, targetSpinner, yandexCodes, googleCodes))
			.create().show();
	}

	/**
	 * Restores the source and target folders from stored language codes and hands them to
	 * CompareTask when Create is pressed. The target defaults to position 1 so the two spinners
	 * start on different folders; the menu item only exists when there are at least two folders.
	 */
	private void showCreateDictDialog() {
		String selected = AppSettings.getPrefString(context, "dict_language_src", null);
		String target = AppSettings.getPrefString(context, "dict_language_target", defaultLang);
		// indexOfPrefix returns -1 when no folder matches, and Math.max turns that into 0 for the
		// source and 1 for the target.
		int selPosition = Math.max(0, indexOfPrefix(projects, selected));
		int tPosition = Math.max(1, indexOfPrefix(projects, target));
		View view = getLayoutInflater().inflate(R.layout.create_dict, null);
		ArrayAdapter adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_dropdown_item, projects);
		Spinner selectSpinner = (Spinner) view.findViewById(R.id.createdictSpinner1);
		Spinner targetSpinner = (Spinner) view.findViewById(R.id.createdictSpinner2);
		selectSpinner.setAdapter(adapter);
		selectSpinner.setSelection(selPosition);
		targetSpinner.setAdapter(adapter);
		targetSpinner.setSelection(tPosition);
		DictLanguageListener listener = new DictLanguageListener();
		selectSpinner.setOnItemSelectedListener(listener);
		targetSpinner.setOnItemSelectedListener(listener);
		new AlertDialog.Builder(context).setCancelable(true)
			.setView(view)
			.setTitle(R.string.mtr_create_dict)
			.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener)null)
			.setPositiveButton(R.string.mtr_create, new CreateDictListener(selectSpinner, targetSpinner))
			.create().show();
	}

	@Override
	public void onBackPressed() {
		// Each back press does one step: it first clears a selection, then closes an open search
		// bar and restores the full list, and only then starts the exit logic.
		if (adapter.hasSelection()) {
			adapter.clearSelection();
		} else {
			if (searchLayout.getVisibility() == View.GONE) {
				onExit(false);
			} else {
				searchLayout.setVisibility(View.GONE);
				filterEntries("");
			}
		}
	}

	/**
	 * Returns 0 for a null or empty code, and otherwise the first folder that starts with
	 * "values-" plus the code, or -1. With [values, values-de, values-ru] and "ru" the result is
	 * 2; a code "r" would also match "values-ru", since only the prefix is compared.
	 */
	private int indexOfPrefix(String[] projects, String preferred) {
		if (preferred != null && !preferred.equals("")) {
			for (int i = 0; i < projects.length; i++) {
				if (projects[i].startsWith("values-" + preferred)) {
					return i;
				}
			}
			return -1;
		}
		return 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.translate, menu);
		boolean isStrings = currentResType.equals("strings");
		MenuItem il = menu.findItem(R.id.line_num);
		il.setChecked(lineNumbers);
		MenuItem is = menu.findItem(R.id.sorting);
		is.setChecked(sortStrings);
		is.setVisible(isStrings);
		menu.findItem(R.id.add).setVisible(!smaliMode);
		menu.findItem(R.id.delete).setVisible(!smaliMode);
		MenuItem ih = menu.findItem(R.id.hide_trans);
		ih.setChecked(hideTranslated);
		menu.findItem(R.id.delete_array).setVisible(!isStrings && !smaliMode);
		MenuItem io;
		io = menu.findItem(R.id.old_layout);
		io.setChecked(oldLayout);
		// In resource mode saving is always allowed, because it can copy the file to another
		// folder; in smali mode it needs unsaved edits.
		menu.findItem(R.id.save).setEnabled(!smaliMode || modified);
		menu.findItem(R.id.save_to_dict).setEnabled(modified);
		menu.findItem(R.id.create_dict).setVisible(projects.length > 1 && isStrings);
		return true;
	}

	/**
	 * Removes every entry whose name was checked, marks the list modified and redraws through
	 * applySortChange. With sorting off, that rebuild drops file entries that are no longer in
	 * memory, so the deleted items don't come back.
	 */
	private class DeleteArrayListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			List<String> arrays = new ArrayList<String>();
			ListView list = ((AlertDialog)dialog).getListView();
			for (int i = 0; i < list.getCount(); i++) {
				if (list.isItemChecked(i)) {
					arrays.add((String)list.getItemAtPosition(i));
				}
			}
			if (arrays.isEmpty()) {
				dialog.dismiss();
			} else {
				entries = ResourceXml.excludeNames(entries, arrays);
				modified = true;
				applySortChange(sortStrings);
				dialog.dismiss();
			}
		}
	}

	private class MultiChoiceShowListener implements DialogInterface.OnShowListener {
		private final AlertDialog dialog;

		public MultiChoiceShowListener(AlertDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onShow(DialogInterface di) {
			Button saveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// Delete starts disabled and ChoiceItemClickListener turns it on while at least one
			// name is checked.
			saveButton.setEnabled(false);
			ListView checkList = dialog.getListView();
			checkList.setOnItemClickListener(new ChoiceItemClickListener(checkList, saveButton));
			Button selAll = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			// Setting the listener directly on the shown button replaces the dialog's own click
			// handling, so inverting the checks does not close the dialog.
			selAll.setOnClickListener(new SelectToggleListener(checkList, saveButton));
			selAll.setOnLongClickListener(new SelectAllLongListener(checkList, saveButton));
		}

		private class ChoiceItemClickListener implements AdapterView.OnItemClickListener {
			private final ListView list;
			private final Button okButton;

			public ChoiceItemClickListener(ListView list, Button okButton) {
				this.list = list;
				this.okButton = okButton;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Looks at every check after each click and enables the button if any item is
				// checked.
				for (int i = 0; i < list.getCount(); i++) {
					if (list.isItemChecked(i)) {
						okButton.setEnabled(true);
						return;
					}
				}
				okButton.setEnabled(false);
			}
		}

		private class SelectToggleListener implements View.OnClickListener {
			private final ListView list;
			private final Button okButton;

			public SelectToggleListener(ListView list, Button okButton) {
				this.list = list;
				this.okButton = okButton;
			}

			@Override
			public void onClick(View view) {
				// Inverts every check and enables the button only if at least one item ended up
				// checked.
				boolean selected = false;
				for (int i = 0; i < list.getCount(); i++) {
					boolean checked = !list.isItemChecked(i);
					if (checked && !selected) {
						selected = true;
					}
					list.setItemChecked(i, checked);
				}
				okButton.setEnabled(selected);
			}
		}

		private class SelectAllLongListener implements View.OnLongClickListener {
			private final ListView list;
			private final Button okButton;

			public SelectAllLongListener(ListView list, Button okButton) {
				this.list = list;
				this.okButton = okButton;
			}

			@Override
			public boolean onLongClick(View view) {
				for (int i = 0; i < list.getCount(); i++) {
					list.setItemChecked(i, true);
				}
				okButton.setEnabled(true);
				return true;
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Checkable items are toggled by hand: Android does not flip a menu item's check state on
		// its own, so each option computes the new value from isChecked, stores it, and refreshes
		// the menu.
		switch (item.getItemId()) {
			case R.id.save:
				showSaveDialog(false);
				break;
			case R.id.prop:
				showProperties();
				break;
			case R.id.exit:
				onExit(true);
				break;
			case R.id.line_num:
				lineNumbers = !item.isChecked();
				AppSettings.setPrefBoolean(this, "mtr_line_num", lineNumbers);
				invalidateOptionsMenu();
				adapter.notifyDataSetChanged();
				break;
			case R.id.search:
				if (searchLayout.getVisibility() == View.GONE) {
					searchLayout.setVisibility(View.VISIBLE);
					// The keyboard request is posted with a short delay so the search box is
					// already visible when it gets focus.
					new Handler().postDelayed(new ShowKeyboardRunnable(), 100);
				} else {
					searchLayout.setVisibility(View.GONE);
					filterEntries("");
				}
				break;
			case R.id.sorting:
				sortStrings = !item.isChecked();
				AppSettings.setPrefBoolean(this, "mtr_sort_strings", sortStrings);
				applySortChange(sortStrings);
				break;
			case R.id.delete:
				confirmDeleteSelected();
				break;
			case R.id.hide_trans:
				// Redrawing makes the adapter notice the changed option, refilter, and drop the
				// selection, since its positions no longer fit the new view.
				hideTranslated = !item.isChecked();
				AppSettings.setPrefBoolean(this, "mtr_hide_trans", hideTranslated);
				invalidateOptionsMenu();
				adapter.notifyDataSetChanged();
				break;
			case R.id.add:
				showAddDialog();
				break;
			case R.id.save_to_dict:
				showSaveToDict(false, entries);
				break;
			case R.id.create_dict:
				showCreateDictDialog();
				break;
			case R.id.delete_array:
				showDeleteArrayDialog();
				break;
			case R.id.auto_trans:
				showAutoTranslateDialog();
				break;
			case R.id.old_layout:
				// The row layout is chosen when rows are inflated, so switching needs a restart,
				// and the restart loses unsaved edits; with changes pending, a confirmation comes
				// first.
				if (modified) {
					new AlertDialog.Builder(this)
						.setMessage(R.string.mtr_sure_continue)
						.setPositiveButton(R.string.yes, new OldLayoutConfirmListener(item))
						.setNegativeButton(R.string.no, (DialogInterface.OnClickListener)null)
						.create().show();
				} else {
					AppSettings.setPrefBoolean(this, "mtr_old_layout", !item.isChecked());
					recreate();
				}
				break;
			default:
				return false;
		}
		return true;
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
		// Only the project directory is kept across state restore; lists and positions are rebuilt
		// from disk by onCreate.
		String directory = state.getString("PROJECT_DIRECTORY", null);
		if (directory != null) {
			projectDir = new File(directory);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle state) {
		if (projectDir != null) {
			state.putString("PROJECT_DIRECTORY", projectDir.getAbsolutePath());
		}
		super.onSaveInstanceState(state);
	}

	@Override
	public void recreate() {
		finish();
		startActivity(getIntent());
	}

	/**
	 * Counts entries with changes and fills the properties text; in resource mode it reports an
	 * error and stops if the current file no longer exists.
	 */
	public void showProperties() {
		int checked = 0;
		for (SearchResult entry: entries) {
			if (entry.hasChanges()) {
				checked++;
			}
		}
		String size;
		if (smaliMode) {
			size = getString(
				R.string.mtr_properties,
				projectDir.getAbsolutePath(),
				"-",
				"smali",
				"-",
				String.valueOf(entries.size()),
				String.valueOf(checked)
			);
		} else {
			File file = new File(projectDir.getAbsolutePath() + "/res/" + currentProject + "/" + currentResType + ".xml");
			if (!file.exists()) {
				Toaster.showMessage(this, getString(R.string.error));
				return;
			}
			String fileSize = FileUtils.formatFileSize(file.length(), AppSettings.fileSizeFlag);
			size = getString(
				R.string.mtr_properties,
				projectDir.getAbsolutePath(),
				String.valueOf(projects.length),
				currentProject + " (" + currentResType + ".xml)",
				fileSize,
				String.valueOf(entries.size()),
				String.valueOf(checked)
			);
		}
		new AlertDialog.Builder(context).setMessage(size)
			.setCancelable(true)
			.setPositiveButton(R.string.close_cur, (DialogInterface.OnClickListener)null)
			.create().show();
	}

	class ModeCheckListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Each toggle runs the stored query again; an empty query only refreshes the full
			// list.
			wholeWord = wholeWordCheck.isChecked();
			filterEntries(searchQuery);
		}
	}

	class CaseCheckListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			caseSensitive = caseCheck.isChecked();
			filterEntries(searchQuery);
		}
	}

	class ClearTextListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			searchEdit.requestFocus();
			searchEdit.setText("");
		}
	}

	class SearchTextWatcher implements TextWatcher {
		private final ImageView clearView;

		public SearchTextWatcher(ImageView clearView) {
			this.clearView = clearView;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Filtering runs on every text change, so typing narrows the list live; the search
			// action below is what records the query in history.
			if (s.length() == 0) {
				clearView.setVisibility(View.GONE);
			} else {
				clearView.setVisibility(View.VISIBLE);
			}
			filterEntries(s.toString());
			searchEdit.requestFocus();
		}
	}

	class HistoryClickListener implements View.OnClickListener {
		private final SearchHistory history;
		private final ImageView collapseView;

		public HistoryClickListener(SearchHistory history, ImageView collapseView) {
			this.history = history;
			this.collapseView = collapseView;
		}

		@Override
		public void onClick(View view) {
			history.showDropdown(collapseView, searchEdit);
		}
	}

	class HistoryLongClickListener implements View.OnLongClickListener {
		private final SearchHistory history;
		private final ImageView collapseView;

		public HistoryLongClickListener(SearchHistory history, ImageView collapseView) {
			this.history = history;
			this.collapseView = collapseView;
		}

		@Override
		public boolean onLongClick(View view) {
			// Long press asks before clearing; the runnable empties the history and hides the
			// icon, which stays hidden until a new search is recorded.
			ClearHistoryRunnable clear = new ClearHistoryRunnable(history, collapseView);
			new AlertDialogHelper(context)
				.setMessageResource(R.string.clear_history)
				.setPositiveButton(R.string.yes, clear)
				.setNegativeButtonText(R.string.cancel)
				.show();
			return true;
		}

		class ClearHistoryRunnable implements Runnable {
			private final SearchHistory history;
			private final ImageView collapseView;

			public ClearHistoryRunnable(SearchHistory history, ImageView collapseView) {
				this.history = history;
				this.collapseView = collapseView;
			}

			@Override
			public void run() {
				history.clear();
				collapseView.setVisibility(View.GONE);
			}
		}
	}

	class SearchEditorActionListener implements TextView.OnEditorActionListener {
		private final SearchHistory history;
		private final ImageView collapseView;

		public SearchEditorActionListener(SearchHistory history, ImageView collapseView) {
			this.history = history;
			this.collapseView = collapseView;
		}

		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent key) {
			boolean ret = false;
			// Only the search action is handled; other actions return false and get the default
			// handling.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				filterEntries(searchEdit.getText().toString());
				if (history.add(searchEdit.getText().toString())) {
					collapseView.setVisibility(View.VISIBLE);
				}
				ret = true;
			}
			return ret;
		}
	}

	class ShowKeyboardRunnable implements Runnable {
		@Override
		public void run() {
			// Selects the whole query so typing replaces the previous search.
			searchEdit.requestFocus();
			((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
				.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
			searchEdit.selectAll();
		}
	}

	class KeyComparator implements Comparator {
		public int compareKeys(SearchResult p1, SearchResult p2) {
			// Plain String.compareTo, so the order is case-sensitive: "Zoom" sorts before "apple"
			// because capitals come first in UTF-16 order.
			return p1.getKey().compareTo(p2.getKey());
		}

		@Override
		public int compare(Object p1, Object p2) {
			return compareKeys((SearchResult) p1, (SearchResult) p2);
		}
	}

	class SelectionShowListener implements DialogInterface.OnShowListener {
		private final String name;
		private final EditText valueEdit;

		public SelectionShowListener(String name, EditText valueEdit) {
			this.name = name;
			this.valueEdit = valueEdit;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			// Selects the text after the first dash, or puts the cursor at the end when there is
			// none: "values-ru" selects "ru" (positions 7 to 9), while "values" only places the
			// cursor after it.
			int index = name.indexOf('-');
			valueEdit.requestFocus();
			if (index > 0) {
				valueEdit.setSelection(index + 1, name.length());
			} else {
				valueEdit.setSelection(name.length());
			}
		}
	}

	private class EditorShowListener implements DialogInterface.OnShowListener {
		private final Editor editor;
		private final int line;

		public EditorShowListener(Editor editor, int line) {
			this.editor = editor;
			this.line = line;
		}

		@Override
		public void onShow(DialogInterface di) {
			editor.gotoLine(line);
			editor.requestFocus();
		}
	}

	private class OldLayoutConfirmListener implements DialogInterface.OnClickListener {
		private final MenuItem item;

		public OldLayoutConfirmListener(MenuItem item) {
			this.item = item;
		}

		@Override
		public void onClick(DialogInterface di, int which) {
			di.dismiss();
			// The dialog is dismissed and the preference stored before restarting, so the new
			// instance already reads the new layout setting.
			AppSettings.setPrefBoolean(TranslateActivity.this, "mtr_old_layout", !item.isChecked());
			recreate();
		}
	}

	class RecreateListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			TranslateActivity.this.recreate();
		}
	}

	class FinishListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}

	class ResetStringListener implements DialogInterface.OnClickListener {
		private final SearchResult entry;

		public ResetStringListener(SearchResult entry) {
			this.entry = entry;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// In resource mode this also restores the stored default value and the original
			// translatable flag; in smali mode only the hint is cleared. The modified flag is left
			// as it was.
			entry.setHint(null);
			if (!smaliMode) {
				entry.setValue(entry.getDefaultValue());
				entry.setTranslatable(entry.wasTranslatable());
			}
			adapter.notifyDataSetChanged();
		}
	}

	class ReloadListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Rereads the current file and clears modified, so all unsaved edits are thrown away.
			entries = ResourceXml.loadEntries(projectDir.getAbsolutePath() + "/res/" + currentProject + "/" + currentResType + ".xml");
			updateList(entries, false);
		}
	}

	class ExitListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			finish();
		}
	}

	class SaveValuesListener implements DialogInterface.OnClickListener {
		private final EditText valueEdit;
		private final CheckBox keyCheck;
		private final CheckBox emptyCheck;
		private final boolean exitAfter;

		public SaveValuesListener(EditText valueEdit, CheckBox keyCheck, CheckBox emptyCheck, boolean exitAfter) {
			this.valueEdit = valueEdit;
			this.keyCheck = keyCheck;
			this.emptyCheck = emptyCheck;
			this.exitAfter = exitAfter;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The folder name must start with "values". The translatable box is passed inverted,
			// like in the edit dialog, and the empty check box reaches only the strings writer.
			String dir = valueEdit.getText().toString();
			if (!dir.startsWith("values")) {
				Toaster.showMessage(context, getString(R.string.error));
			} else {
				// the list is filtered, merge the shown entries back first
				if (adapter.getCount() < entries.size()) {
					refreshEntries(true);
				}
				try {
					// The writer is chosen by type: arrays and plurals have their own; every other
					// type, strings included, goes to writeStrings.
					if (currentResType.equals("arrays")) {
						ResourceXml.writeArrays(projectDir.getAbsolutePath(), dir, entries, !keyCheck.isChecked());
					} else if (currentResType.equals("plurals")) {
						ResourceXml.writePlurals(projectDir.getAbsolutePath(), dir, entries, !keyCheck.isChecked());
					} else {
						ResourceXml.writeStrings(projectDir.getAbsolutePath(), dir, entries, !keyCheck.isChecked(), emptyCheck.isChecked());
					}
					Toaster.showMessage(context, getString(R.string.success));
				} catch (Exception e) {
					Toaster.showMessage(context, getString(R.string.errorf, e.getMessage()));
					return;
				}
				// This runs only after a successful save; reloading also clears modified.
				if (exitAfter) {
					finish();
				} else {
					reloadResFiles();
				}
			}
		}
	}

	class EditStringShowListener implements DialogInterface.OnShowListener {
		private final EditText hintEdit;
		private final AlertDialog dialog;
		private final SearchResult entry;
		private final EditText valueEdit;
		private final EditText nameEdit;
		private final boolean isString;
		private final CheckBox keyCheck;
		private final String[] quantity_items;
		private final Spinner spinner;

		public EditStringShowListener(EditText hintEdit, AlertDialog dialog, SearchResult entry, EditText valueEdit, EditText nameEdit, boolean isString, CheckBox keyCheck, String[] quantity_items, Spinner spinner) {
			this.hintEdit = hintEdit;
			this.dialog = dialog;
			this.entry = entry;
			this.valueEdit = valueEdit;
			this.nameEdit = nameEdit;
			this.isString = isString;
			this.keyCheck = keyCheck;
			this.quantity_items = quantity_items;
			this.spinner = spinner;
		}

		@Override
		public void onShow(DialogInterface i) {
			// Focus starts in the hint box because that is the translation being edited.
			hintEdit.requestFocus();
			hintEdit.selectAll();
			Button save = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			save.setOnClickListener(new SaveEditListener(entry, valueEdit, hintEdit, dialog, nameEdit, isString, keyCheck, quantity_items, spinner));
		}

		private class SaveEditListener implements View.OnClickListener {
			private final SearchResult entry;
			private final EditText valueEdit;
			private final EditText hintEdit;
			private final AlertDialog dialog;
			private final EditText nameEdit;
			private final boolean isString;
			private final CheckBox keyCheck;
			private final String[] quantity_items;
			private final Spinner spinner;

			public SaveEditListener(SearchResult entry, EditText valueEdit, EditText hintEdit, AlertDialog dialog, EditText nameEdit, boolean isString, CheckBox keyCheck, String[] quantity_items, Spinner spinner) {
				this.entry = entry;
				this.valueEdit = valueEdit;
				this.hintEdit = hintEdit;
				this.dialog = dialog;
				this.nameEdit = nameEdit;
				this.isString = isString;
				this.keyCheck = keyCheck;
				this.quantity_items = quantity_items;
				this.spinner = spinner;
			}

			@Override
			public void onClick(View view) {
				// Smali entries keep their key and position; only text and hint change, and the
				// dialog closes without a name check.
				if (smaliMode) {
					entry.setText(valueEdit.getText().toString());
					entry.setHint(hintEdit.getText().toString());
					adapter.notifyDataSetChanged();
					modified = true;
					invalidateOptionsMenu();
					dialog.cancel();
					return;
				}
				// Every character other than letters, digits, $ and _ becomes an underscore: "my
				// key!" becomes "my_key_".
				String name = nameEdit.getText().toString().replaceAll("[^\\d\\w\\$_]", "_");
				// A rename is rejected only for strings and only when the new key differs from the
				// old one and already exists; the dialog stays open with the name selected.
				if (!entry.getKey().equals(name) && indexOfName(name) != -1 && isString) {
					Toaster.showMessage(context, getString(R.string.string_exists));
					nameEdit.requestFocus();
					nameEdit.selectAll();
				} else {
					entry.setKey(name);
					entry.setText(valueEdit.getText().toString());
					entry.setHint(hintEdit.getText().toString());
					entry.setTranslatable(!keyCheck.isChecked());
					// Only plural items carry a quantity value, so others keep a null value.
					if (entry.getValue() != null) {
						entry.setValue(quantity_items[spinner.getSelectedItemPosition()]);
					}
					adapter.notifyDataSetChanged();
					modified = true;
					invalidateOptionsMenu();
					dialog.cancel();
				}
			}
		}
	}

	class DeleteFileListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Fails with an error message if the path is missing, is not a file or cannot be
			// deleted. Reloading always follows; when the type disappears, reloadResFiles falls
			// back to the first type of the folder.
			File file = new File(projectDir.getAbsolutePath() + "/res/" + currentProject + "/" + currentResType + ".xml");
			if (!file.exists() || !file.isFile() || !file.delete()) {
				Toaster.showMessage(context, getString(R.string.error));
			} else {
				Toaster.showMessage(context, getString(R.string.success));
			}
			reloadResFiles();
		}
	}

	class SaveFileListener implements DialogInterface.OnClickListener {
		private final boolean exitAfter;

		public SaveFileListener(boolean exitAfter) {
			this.exitAfter = exitAfter;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The task runs in the background while the screen finishes or restarts at once,
			// without waiting for the save to complete.
			try {
				new SaveTask(TranslateActivity.this, entries)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
				if (exitAfter) {
					finish();
				} else {
					TranslateActivity.this.recreate();
				}
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		}
	}

	class ResourceSelectListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// The first callback after a programmatic change only lowers the flag. With unsaved
			// edits the save dialog opens and the spinner is put back on the current folder,
			// behind a raised flag so that the revert does not come back here.
			if (spinnerSilent) {
				spinnerSilent = false;
			} else {
				if (modified) {
					spinnerSilent = true;
					showSaveDialog(false);
					int i = 0;
					for (; i < projects.length; i++) {
						if (projects[i].equals(currentProject)) {
							break;
						}
					}
					if (i >= projects.length) {
						i = 0;
					}
					projectSpinner.setSelection(i);
				} else {
					// Switching folders resets the type to the folder's first one and reloads with
					// modified cleared.
					currentProject = projects[position];
					if (currentProject.contains("-"))
						langSuffix = currentProject.split("-", 2)[1];
					else
						langSuffix = "";
					resDirs = ResourceXml.getResourceTypes(new File(projectDir, "/res/" + currentProject));
					currentResType = resDirs[0];
					resSpinner.setAdapter(new ArrayAdapter(context, android.R.layout.simple_spinner_dropdown_item, resDirs));
					resSpinner.setSelection(0);
					entries = ResourceXml.loadEntries(projectDir.getAbsolutePath() + "/res/" + currentProject + "/" + currentResType + ".xml");
					updateList(entries, false);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	class ValuesSelectListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Works like the folder listener but only for the type spinner: with unsaved edits it
			// reverts to the current type and prompts; otherwise it loads the chosen type's file.
			if (spinnerSilent) {
				spinnerSilent = false;
			} else {
				if (modified) {
					spinnerSilent = true;
					showSaveDialog(false);
					int i = 0;
					for (; i < resDirs.length; i++) {
						if (resDirs[i].equals(currentResType)) {
							break;
						}
					}
					if (i >= resDirs.length) {
						i = 0;
					}
					resSpinner.setSelection(i);
				} else {
					currentResType = resDirs[position];
					entries = ResourceXml.loadEntries(projectDir.getAbsolutePath() + "/res/" + currentProject + "/" + currentResType + ".xml");
					updateList(entries, false);
				}
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	class SelectToMenuListener implements MenuItem.OnMenuItemClickListener {
		private final int position;

		public SelectToMenuListener(int position) {
			this.position = position;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Extends the selection from the nearest selected row up or down to this one; see
			// selectRangeTo.
			adapter.selectRangeTo(position);
			return true;
		}
	}

	class SelectMenuListener implements MenuItem.OnMenuItemClickListener {
		private final int position;

		public SelectMenuListener(int position) {
			this.position = position;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			adapter.toggleSelection(position);
			return true;
		}
	}

	class AutoMenuListener implements MenuItem.OnMenuItemClickListener {
		private final int position;

		public AutoMenuListener(int position) {
			this.position = position;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Without a selection the pressed row becomes the selection, so the translate dialog
			// works on that row alone.
			if (!adapter.hasSelection()) {
				adapter.toggleSelection(position);
			}
			showAutoTranslateDialog();
			return true;
		}
	}

	class CopyNameMenuListener implements MenuItem.OnMenuItemClickListener {
		private final SearchResult entry;

		public CopyNameMenuListener(SearchResult entry) {
			this.entry = entry;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			Toaster.copyToClipboard(context, entry.getKey());
			return true;
		}
	}

	class CopyIdMenuListener implements MenuItem.OnMenuItemClickListener {
		private final String id;

		public CopyIdMenuListener(String id) {
			this.id = id;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			Toaster.copyToClipboard(context, id);
			return true;
		}
	}

	class ResetMenuListener implements MenuItem.OnMenuItemClickListener {
		private final SearchResult entry;

		public ResetMenuListener(SearchResult entry) {
			this.entry = entry;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// With a selection, every selected changed row is reset; otherwise only this entry's
			// hint and translatable flag. Unlike ResetStringListener, the value is not restored
			// here.
			if (adapter.hasSelection()) {
				adapter.resetSelected();
			} else {
				entry.setHint(null);
				entry.setTranslatable(entry.wasTranslatable());
				adapter.notifyDataSetChanged();
			}
			return true;
		}
	}

	class SelectModMenuListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			adapter.selectModified();
			return true;
		}
	}

	class InvertMenuListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			adapter.selectAll(true);
			return true;
		}
	}

	class SelectAllMenuListener implements MenuItem.OnMenuItemClickListener {
		@Override
		public boolean onMenuItemClick(MenuItem item) {
			adapter.selectAll(false);
			return true;
		}
	}

	class DeleteMenuListener implements MenuItem.OnMenuItemClickListener {
		private final int position;

		public DeleteMenuListener(int position) {
			this.position = position;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			if (adapter.hasSelection()) {
				adapter.deleteSelected();
			} else {
				adapter.removeAt(position);
			}
			return true;
		}
	}

	/**
	 * positions in selected refer to filtered, which is rebuilt from source on every
	 * notifyDataSetChanged. source is the list given to the constructor and is refilled by
	 * updateList.
	 */
	private class TranslateAdapter extends BaseAdapter {
		private List<SearchResult> filtered = null;
		private List<SearchResult> source = null;
		private List<Integer> selected = null;
		private boolean lastHide;
		private int numberWidth = 0;

		/**
		 * filtered is built before lastHide is recorded, so the first refresh finds the two equal
		 * and keeps the selection.
		 */
		public TranslateAdapter(List<SearchResult> source) {
			filtered = filterHidden(source);
			this.source = source;
			lastHide = hideTranslated;
			selected = new ArrayList<Integer>();
		}

		public SearchResult getEntry(int position) {
			return (filtered != null && position < filtered.size()) ? filtered.get(position) : null;
		}

		/**
		 * Clears the list the adapter was built with; in this class that is always a new list,
		 * never entries.
		 */
		public void clear() {
			selected.clear();
			filtered.clear();
			source.clear();
		}

		public void addEntries(List<SearchResult> entries) {
			source.addAll(entries);
			notifyDataSetChanged();
		}

		/**
		 * With invert true each visible row flips; with false the selection is cleared first, so
		 * every visible row ends up selected.
		 */
		public void selectAll(boolean invert) {
			if (!invert) {
				selected.clear();
			}
			for (int i = 0; i < filtered.size(); i++) {
				toggleSelection(i);
			}
			notifyDataSetChanged();
		}

		/**
		 * Removes the row from the adapter's list and, when found, from entries too, so the
		 * deletion survives a refresh. A position past the end changes nothing but still redraws.
		 */
		public void removeAt(int position) {
			SearchResult entry = getEntry(position);
			if (entry != null) {
				int index = indexOfEntry(entry);
				source.remove(entry);
				if (index >= 0) {
					entries.remove(index);
				}
				modified = !smaliMode;
			}
			notifyDataSetChanged();
		}

		@Override
		public void notifyDataSetChanged() {
			numberWidth = 0;
			if (lastHide == hideTranslated) {
				filtered = filterHidden(source);
				super.notifyDataSetChanged();
			} else {
				// the hide mode changed, selected positions are no longer valid
				lastHide = hideTranslated;
				clearSelection();
			}
		}

		public boolean hasSelection() {
			return !selected.isEmpty();
		}

		public void selectModified() {
			selected.clear();
			for (int i = 0; i < filtered.size(); i++) {
				if (filtered.get(i).hasChanges()) {
					toggleSelection(i);
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Boxing to Integer makes remove take out the value pos; remove with a plain int would
		 * remove the element at index pos instead.
		 */
		public void toggleSelection(int pos) {
			if (selected.contains(new Integer(pos))) {
				selected.remove(new Integer(pos));
			} else {
				selected.add(new Integer(pos));
			}
			notifyDataSetChanged();
		}

		/**
		 * Removing from the highest position down keeps the lower positions pointing at the same
		 * rows: with [2, 5], row 5 goes first and row 2 is still row 2.
		 */
		public void deleteSelected() {
			if (hasSelection()) {
				Collections.sort(selected);
				for (int j = selected.size(); j > 0; j--) {
					removeAt(selected.get(j - 1));
				}
				clearSelection();
			}
		}

		/**
		 * Only unselected rows lie between the chosen row and its nearest selected neighbour, so
		 * toggling selects them. With [5, 9], pressing row 2 toggles 2 to 4 and gives [2, 3, 4, 5,
		 * 9]; pressing row 7 finds 5 as the nearest lower row and toggles 6 and 7, giving [5, 6,
		 * 7, 9].
		 */
		public void selectRangeTo(int position) {
			if (hasSelection()) {
				Collections.sort(selected);
				int prev = -1;
				for (int i = 0; i < selected.size(); i++) {
					int index = selected.get(i);
					if (i == 0 && position < index) {
						for (int j = position; j < index; j++) {
							toggleSelection(j);
						}
						break;
					}
					if (index >= position) break;
					prev = index;
				}
				if (prev >= 0) {
					for (int i = prev; i < position; i++) {
						toggleSelection(i + 1);
					}
				}
				notifyDataSetChanged();
			}
		}

		/**
		 * Clears hint and restores translatable for each selected changed row, counting them;
		 * modified can only rise here, and only if something was reset.
		 */
		public void resetSelected() {
			if (hasSelection()) {
				int n = 0;
				for (Integer num: selected) {
					if (num < filtered.size()) {
						SearchResult entry = filtered.get(num);
						if (entry.hasChanges()) {
							filtered.get(num).setHint(null);
							filtered.get(num).setTranslatable(entry.wasTranslatable());
							n++;
						}
					}
				}
				if (!modified) {
					modified = n > 0;
				}
				clearSelection();
			}
		}

		public void clearSelection() {
			selected.clear();
			notifyDataSetChanged();
		}

		public List<SearchResult> getSource() {
			return source;
		}

		@Override
		public int getCount() {
			return filtered != null ? filtered.size() : 0;
		}

		@Override
		public Object getItem(int i) {
			return getEntry(i);
		}

		@Override
		public long getItemId(int i) {
			return i * 7;
		}

		/**
		 * Without a selection this returns the live filtered list, not a copy, so later refreshes
		 * can swap it out; selected positions beyond the list end are skipped.
		 */
		public List<SearchResult> getSelectedOrAll() {
			if (hasSelection()) {
				List<SearchResult> selEntries = new ArrayList<SearchResult>();
				for (Integer position: selected) {
					SearchResult entry = getEntry(position);
					if (entry != null) {
						selEntries.add(entry);
					}
				}
				return selEntries;
			}
			return filtered;
		}

		private class ItemHolder {
			public int position;
			public LinearLayout numberWrap;
			public TextView nameView;
			public TextView valueView;
			public TextView transView;
			public TextView numberView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int pos = position;
			final SearchResult entry = filtered.get(position);
			View view;
			TranslateActivity.TranslateAdapter.ItemHolder holder;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				if (oldLayout) {
					view = inflater.inflate(R.layout.translate_item_old, null);
				} else {
					view = inflater.inflate(R.layout.translate_item, null);
				}
				holder = new TranslateActivity.TranslateAdapter.ItemHolder();
				holder.position = pos;
				holder.valueView = (TextView)view.findViewById(R.id.itemValue);
				holder.numberView = (TextView)view.findViewById(R.id.itemNumber);
				if (oldLayout) {
					holder.nameView = null;
					holder.numberWrap = (LinearLayout)view.findViewById(R.id.itemNumberWrap);
					holder.transView = (TextView)view.findViewById(R.id.itemValueTrans);
				} else {
					holder.nameView = (TextView)view.findViewById(R.id.itemName);
					holder.numberWrap = null;
					holder.transView = null;
				}
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (TranslateActivity.TranslateAdapter.ItemHolder)view.getTag();
			}
			if (lineNumbers) {
				if (oldLayout) {
					holder.numberWrap.setVisibility(View.VISIBLE);
				} else {
					holder.numberView.setVisibility(View.VISIBLE);
				}
				// The width is measured once per refresh from the widest number, the row count,
				// plus a padding of 6 before scaling by density, and then reused for every row.
				if (numberWidth == 0) {
					float colWidth = holder.numberView.getPaint().measureText(String.valueOf(filtered.size())) + 6;
					float density = context.getResources().getDisplayMetrics().density;
					numberWidth = (int) (colWidth * density * 0.5f);
				}
				holder.numberView.setMinimumWidth(numberWidth);
				holder.numberView.setText(String.valueOf(pos + 1));
			} else {
				if (oldLayout) {
					holder.numberWrap.setVisibility(View.GONE);
				} else {
					holder.numberView.setVisibility(View.GONE);
				}
				holder.numberView.setText("0");
			}
			// Selection colour wins over the changed colour; rows with neither get no background.
			boolean isSelected = selected.contains(new Integer(position));
			if (isSelected) {
				view.setBackgroundColor(ColorUtils.getColor(context, R.color.tvery_light_blue));
			} else if (entry.hasChanges()) {
				view.setBackgroundColor(ColorUtils.getColor(context, AppSettings.lightTheme ? R.color.tvery_light_grey2 : R.color.tvery_light_grey));
			} else {
				view.setBackgroundColor(0);
			}
			view.setMinimumHeight(0);
			holder.valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
			if (oldLayout) {
				holder.valueView.setText(entry.getText());
				holder.transView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
				if (entry.getHint() != null) {
					holder.transView.setText(entry.getHint());
				} else {
					holder.transView.setText("");
				}
			} else {
				if (smaliMode) {
					holder.nameView.setText(entry.getKey().trim());
				} else {
					holder.nameView.setText(entry.getKey());
				}
				holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 2);
				if (AppSettings.lightTheme)
					holder.valueView.setBackgroundResource(R.drawable.border);
				else
					holder.valueView.setBackgroundResource(R.drawable.border_dark);
				if (entry.getHint() != null) {
					holder.valueView.setText(entry.getHint());
				} else {
					holder.valueView.setText(entry.getText());
				}
			}
			// New listeners are bound on every bind because reused views would otherwise keep the
			// position and entry of an older row.
			view.setOnClickListener(new ItemClickListener(pos, entry));
			view.setOnLongClickListener(new ItemLongClickListener(isSelected, pos, entry));
			return view;
		}

		class ItemClickListener implements View.OnClickListener {
			private final int position;
			private final SearchResult entry;

			public ItemClickListener(int pos, SearchResult entry) {
				this.position = pos;
				this.entry = entry;
			}

			@Override
			public void onClick(View v) {
				// While a selection exists, a tap toggles the row instead of opening the editor.
				if (hasSelection()) {
					toggleSelection(position);
				} else {
					showEditDialog(entry);
				}
			}
		}

		class ItemLongClickListener implements View.OnLongClickListener {
			private final boolean selected;
			private final int position;
			private final SearchResult entry;

			public ItemLongClickListener(boolean selected, int pos, SearchResult entry) {
				this.selected = selected;
				this.position = pos;
				this.entry = entry;
			}

			@Override
			public boolean onLongClick(View v) {
				PopupMenu popupMenu = new PopupMenu(context, v);
				popupMenu.setGravity(AppSettings.getPrefString(context, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
				// A long press on an unselected row while others are selected offers only range
				// selection. Otherwise the menu lists translate, delete, and reset when there is
				// something to reset; without a selection it adds copy name, select, select
				// modified (only when modified) and copy id (only with a public id); with one it
				// adds invert, and select all comes last.
				if (hasSelection() && !selected) {
					popupMenu.getMenu()
						.add(Menu.NONE, 1900, 0, context.getString(R.string.mselect_to))
						.setOnMenuItemClickListener(new SelectToMenuListener(position));
					popupMenu.show();
				} else {
					popupMenu.getMenu()
						.add(Menu.NONE, 1900, 0, context.getString(R.string.mtr_auto))
						.setOnMenuItemClickListener(new AutoMenuListener(position));
					popupMenu.getMenu()
						.add(Menu.NONE, 1901, 0, context.getString(R.string.delete))
						.setOnMenuItemClickListener(new DeleteMenuListener(position));
					// Ids are given out in order, so they stay unique whether or not the reset
					// item was added.
					int itemId = 1902;
					if (entry.hasChanges() || hasSelection()) {
						popupMenu.getMenu()
							.add(Menu.NONE, 1902, 0, context.getString(R.string.search_reset))
							.setOnMenuItemClickListener(new ResetMenuListener(entry));
						itemId = 1903;
					}
					if (!hasSelection()) {
						popupMenu
							.getMenu()
							.add(Menu.NONE, itemId++, 0, context.getString(R.string.cp_name))
							.setOnMenuItemClickListener(new CopyNameMenuListener(entry));
						popupMenu
							.getMenu()
							.add(Menu.NONE, itemId++, 0, context.getString(R.string.mselect))
							.setOnMenuItemClickListener(new SelectMenuListener(position));
						if (modified) {
							popupMenu
								.getMenu()
								.add(Menu.NONE, itemId++, 0, context.getString(R.string.select_mod))
								.setOnMenuItemClickListener(new SelectModMenuListener());
						}
						String id = getPublicId(entry.getKey());
						if (id != null) {
							popupMenu
								.getMenu()
								.add(Menu.NONE, itemId++, 0, context.getString(R.string.copy_id))
								.setOnMenuItemClickListener(new CopyIdMenuListener(id));
						}
					} else {
						popupMenu
							.getMenu()
							.add(Menu.NONE, itemId++, 0, context.getString(R.string.mselect_inv))
							.setOnMenuItemClickListener(new InvertMenuListener());
					}
					popupMenu
						.getMenu()
						.add(Menu.NONE, itemId, 0, context.getString(R.string.mselect_all))
						.setOnMenuItemClickListener(new SelectAllMenuListener());
					popupMenu.show();
				}
				return true;
			}
		}
	}

	class ShowFileListener implements View.OnClickListener {
		private final SearchResult entry;

		public ShowFileListener(SearchResult entry) {
			this.entry = entry;
		}

		@Override
		public void onClick(View view) {
			try {
				showFileViewer(entry.getFile(), entry.getIndex() + 1);
			} catch (Exception e) {
				Toaster.showToast(TranslateActivity.this, R.string.error);
			}
		}
	}

	class CopyPathListener implements View.OnLongClickListener {
		private final SearchResult entry;

		public CopyPathListener(SearchResult entry) {
			this.entry = entry;
		}

		@Override
		public boolean onLongClick(View view) {
			Toaster.copyToClipboard(TranslateActivity.this, entry.getFile().getAbsolutePath());
			return true;
		}
	}

	/**
	 * Fills the name box with an existing name picked from a drop-down anchored to it and puts the
	 * cursor at the end; ArrayPickListener below does the same for the edit dialog.
	 */
	private class PluralPickListener implements View.OnClickListener {
		private final String[] names;
		private final EditText nameEdit;

		public PluralPickListener(String[] names, EditText nameEdit) {
			this.names = names;
			this.nameEdit = nameEdit;
		}

		@Override
		public void onClick(View view) {
			final ListPopupWindow pm = new ListPopupWindow(context);
			pm.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, names));
			pm.setAnchorView(nameEdit);
			pm.setOnItemClickListener(new ItemPickListener(pm, names, nameEdit));
			pm.show();
		}

		private class ItemPickListener implements AdapterView.OnItemClickListener {
			private final ListPopupWindow pm;
			private final String[] names;
			private final EditText nameEdit;

			public ItemPickListener(ListPopupWindow pm, String[] names, EditText nameEdit) {
				this.pm = pm;
				this.names = names;
				this.nameEdit = nameEdit;
			}

			@Override
			public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4) {
				pm.dismiss();
				String selected = names[p3];
				nameEdit.setText(selected);
				nameEdit.requestFocus();
				nameEdit.setSelection(selected.length());
			}
		}
	}

	private class ArrayPickListener implements View.OnClickListener {
		private final String[] names;
		private final EditText nameEdit;

		public ArrayPickListener(String[] names, EditText nameEdit) {
			this.names = names;
			this.nameEdit = nameEdit;
		}

		@Override
		public void onClick(View view) {
			final ListPopupWindow pm = new ListPopupWindow(context);
			pm.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, names));
			pm.setAnchorView(nameEdit);
			pm.setOnItemClickListener(new ItemPickListener(pm, names, nameEdit));
			pm.show();
		}

		private class ItemPickListener implements AdapterView.OnItemClickListener {
			private final ListPopupWindow pm;
			private final String[] names;
			private final EditText nameEdit;

			public ItemPickListener(ListPopupWindow pm, String[] names, EditText nameEdit) {
				this.pm = pm;
				this.names = names;
				this.nameEdit = nameEdit;
			}

			@Override
			public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4) {
				pm.dismiss();
				String selected = names[p3];
				nameEdit.setText(selected);
				nameEdit.requestFocus();
				nameEdit.setSelection(selected.length());
			}
		}
	}

	/**
	 * Offers the folder names of this project so the save target can be another existing language
	 * folder.
	 */
	class ValueSuggestListener implements View.OnClickListener {
		private final EditText valueEdit;

		public ValueSuggestListener(EditText valueEdit) {
			this.valueEdit = valueEdit;
		}

		@Override
		public void onClick(View view) {
			final ListPopupWindow pm = new ListPopupWindow(context);
			pm.setAdapter(new ArrayAdapter(context, android.R.layout.simple_list_item_1, TranslateActivity.this.projects));
			pm.setAnchorView(valueEdit);
			pm.setOnItemClickListener(new ItemPickListener(pm, valueEdit));
			pm.show();
		}

		private class ItemPickListener implements AdapterView.OnItemClickListener {
			private final ListPopupWindow pm;
			private final EditText valueEdit;

			public ItemPickListener(ListPopupWindow pm, EditText valueEdit) {
				this.pm = pm;
				this.valueEdit = valueEdit;
			}

			@Override
			public void onItemClick(AdapterView<?> p1, View p2, int p3, long p4) {
				pm.dismiss();
				String selected = TranslateActivity.this.projects[p3];
				valueEdit.setText(selected);
				valueEdit.requestFocus();
				valueEdit.setSelection(selected.length());
			}
		}
	}

	private class AddDialogShowListener implements DialogInterface.OnShowListener {
		private final AlertDialog dialog;
		private final ResultAdapter adapter;

		public AddDialogShowListener(AlertDialog dialog, ResultAdapter adapter) {
			this.dialog = dialog;
			this.adapter = adapter;
		}

		@Override
		public void onShow(DialogInterface di) {
			Button addButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			addButton.setEnabled(false);
			adapter.setActionButton(addButton);
			Button selButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			selButton.setOnClickListener(new SelectAllListener(adapter));
			selButton.setOnLongClickListener(new ClearSelectionListener(adapter));
		}

		private class SelectAllListener implements View.OnClickListener {
			private final ResultAdapter adapter;

			public SelectAllListener(ResultAdapter adapter) {
				this.adapter = adapter;
			}

			@Override
			public void onClick(View view) {
				adapter.selectAll();
			}
		}

		private class ClearSelectionListener implements View.OnLongClickListener {
			private final ResultAdapter adapter;

			public ClearSelectionListener(ResultAdapter adapter) {
				this.adapter = adapter;
			}

			@Override
			public boolean onLongClick(View view) {
				adapter.clearSelection();
				return true;
			}
		}
	}

	private class AddStringsListener implements DialogInterface.OnClickListener {
		private final ResultAdapter adapter;

		public AddStringsListener(ResultAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onClick(DialogInterface di, int which) {
			// Picked strings are appended to entries; modified is set only when at least one was
			// added, and the count is reported.
			List<SearchResult> selItems = adapter.getSelectedItems();
			entries.addAll(selItems);
			updateList(entries, selItems.size() > 0);
			Toaster.showMessage(context, getString(R.string.mtr_added, selItems.size()));
			di.dismiss();
		}
	}

	private class AddStringShowListener implements DialogInterface.OnShowListener {
		private final EditText nameEdit;
		private final AlertDialog dialog;
		private final EditText valueEdit;
		private final boolean isString;
		private final String[] quantity_items;
		private final Spinner spinner;
		private final CheckBox keyCheck;

		public AddStringShowListener(EditText nameEdit, AlertDialog dialog, EditText valueEdit, boolean isString, String[] quantity_items, Spinner spinner, CheckBox keyCheck) {
			this.nameEdit = nameEdit;
			this.dialog = dialog;
			this.valueEdit = valueEdit;
			this.isString = isString;
			this.quantity_items = quantity_items;
			this.spinner = spinner;
			this.keyCheck = keyCheck;
		}

		@Override
		public void onShow(DialogInterface di) {
			// Copying from another language works only for strings and needs at least two folders.
			nameEdit.requestFocus();
			Button addButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			addButton.setOnClickListener(new AddSaveListener(nameEdit, valueEdit, isString, quantity_items, spinner, keyCheck, dialog));
			Button copyButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			copyButton.setEnabled(projects.length > 1 && isString);
			copyButton.setOnClickListener(new CopyToLangListener(dialog));
		}

		private class AddSaveListener implements View.OnClickListener {
			private final EditText nameEdit;
			private final EditText valueEdit;
			private final boolean isString;
			private final String[] quantity_items;
			private final Spinner spinner;
			private final CheckBox keyCheck;
			private final AlertDialog dialog;

			public AddSaveListener(EditText nameEdit, EditText valueEdit, boolean isString, String[] quantity_items, Spinner spinner, CheckBox keyCheck, AlertDialog dialog) {
				this.nameEdit = nameEdit;
				this.valueEdit = valueEdit;
				this.isString = isString;
				this.quantity_items = quantity_items;
				this.spinner = spinner;
				this.keyCheck = keyCheck;
				this.dialog = dialog;
			}

			@Override
			public void onClick(View view) {
				// The key is sanitized as in the edit dialog and the value is used as both text
				// and hint. The duplicate check applies only to strings, where indexOfEntry
				// compares keys alone.
				String key = nameEdit.getText().toString().replaceAll("[^\\d\\w\\$_]", "_");
				SearchResult entry = new SearchResult(key, valueEdit.getText().toString(), valueEdit.getText().toString());
				if (indexOfEntry(entry) != -1 && isString) {
					Toaster.showMessage(context, getString(R.string.string_exists));
					nameEdit.requestFocus();
					nameEdit.selectAll();
				} else {
					if (currentResType.equals("plurals")) {
						entry.setValue(quantity_items[spinner.getSelectedItemPosition()]);
					}
					entry.setTranslatable(!keyCheck.isChecked());
					entries.add(entry);
					modified = true;
					// applySortChange places the new entry: with sorting on, by key; with sorting
					// off, after the entries loaded from the file, because it is not in the file
					// yet.
					applySortChange(sortStrings);
					dialog.cancel();
				}
			}
		}

		private class CopyToLangListener implements View.OnClickListener {
			private final AlertDialog dialog;

			public CopyToLangListener(AlertDialog dialog) {
				this.dialog = dialog;
			}

			@Override
			public void onClick(View view) {
				// The current folder is left out, so strings are never offered from the folder
				// being edited.
				List<String> otherProjects = new ArrayList<String>();
				for (String proj : projects) {
					if (!proj.equals(currentProject)) {
						otherProjects.add(proj);
					}
				}

				new AlertDialog.Builder(context).setCancelable(true)
					.setItems(otherProjects.toArray(new String[otherProjects.size()]), new LangPickListener(otherProjects, dialog))
					.create().show();
			}

			private class LangPickListener implements DialogInterface.OnClickListener {
				private final List otherProjects;
				private final AlertDialog dialog;

				public LangPickListener(List otherProjects, AlertDialog dialog) {
					this.otherProjects = otherProjects;
					this.dialog = dialog;
				}

				@Override
				public void onClick(DialogInterface di, int which) {
					// Opens the picker for that folder, then closes both the language list and the
					// add dialog behind it.
					showAddFromStrings((String)otherProjects.get(which));
					di.dismiss();
					dialog.cancel();
				}
			}
		}
	}

	class AutoTranslateListener implements DialogInterface.OnClickListener {
		private final CheckBox skipBox;
		private final CheckBox fixBox;
		private final boolean[] dictMode;
		private final String[] services;
		private final Spinner serviceSpinner;
		private final String[] bingCodes;
		private final Spinner sourceSpinner;
		private final Spinner targetSpinner;
		private final String[] yandexCodes;
		private final String[] googleCodes;

		public AutoTranslateListener(CheckBox skipBox, CheckBox fixBox, boolean[] dictMode, String[] services, Spinner serviceSpinner, String[] bingCodes, Spinner sourceSpinner, Spinner targetSpinner, String[] yandexCodes, String[] googleCodes) {
			this.skipBox = skipBox;
			this.fixBox = fixBox;
			this.dictMode = dictMode;
			this.services = services;
			this.serviceSpinner = serviceSpinner;
			this.bingCodes = bingCodes;
			this.sourceSpinner = sourceSpinner;
			this.targetSpinner = targetSpinner;
			this.yandexCodes = yandexCodes;
			this.googleCodes = googleCodes;
		}

		@Override
		public void onClick(DialogInterface di, int which) {
			// Both options are stored first so the next dialog starts with them. Dictionary mode
			// runs ApplyDictionaryTask over the selection or the visible rows. The other services
			// store their source and target codes under that service's own keys.
			AppSettings.setPrefBoolean(context, "auto_translate_skip_transl", skipBox.isChecked());
			AppSettings.setPrefBoolean(context, "auto_translate_fix_transl", fixBox.isChecked());
			if (dictMode[0]) {
				ApplyDictionaryTask applyDict = new ApplyDictionaryTask(TranslateActivity.this, adapter.getSelectedOrAll(), skipBox.isChecked(), fixBox.isChecked());
				try {
					// strip the leading '#' of the dictionary name
					applyDict.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{services[serviceSpinner.getSelectedItemPosition()].substring(1)});
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			} else {
				String sourceCode, targetCode;
				switch (serviceSpinner.getSelectedItemPosition()) {
					case 0: default:
						sourceCode = yandexCodes[sourceSpinner.getSelectedItemPosition()];
						// The target spinner is shifted by one against the code list, so target
						// position 0 means yandexCodes[1].
						targetCode = yandexCodes[targetSpinner.getSelectedItemPosition() + 1];
						AppSettings.setPrefString(context, "auto_translate_ysource_code", sourceCode);
						AppSettings.setPrefString(context, "auto_translate_ytarget_code", targetCode);
						break;
					case 1:
						sourceCode = bingCodes[sourceSpinner.getSelectedItemPosition()];
						targetCode = bingCodes[targetSpinner.getSelectedItemPosition() + 1];
						AppSettings.setPrefString(context, "auto_translate_bsource_code", sourceCode);
						AppSettings.setPrefString(context, "auto_translate_btarget_code", targetCode);
						break;
					case 2:
						sourceCode = googleCodes[sourceSpinner.getSelectedItemPosition()];
						targetCode = googleCodes[targetSpinner.getSelectedItemPosition() + 1];
						AppSettings.setPrefString(context, "auto_translate_gsource_code", sourceCode);
						AppSettings.setPrefString(context, "auto_translate_gtarget_code", targetCode);
						break;
					case 3:
						sourceCode = googleCodes[sourceSpinner.getSelectedItemPosition()];
						targetCode = googleCodes[targetSpinner.getSelectedItemPosition() + 1];
						AppSettings.setPrefString(context, "auto_translate_gwsource_code", sourceCode);
						AppSettings.setPrefString(context, "auto_translate_gwtarget_code", targetCode);
						break;
				}
				// The target code's part before the first dash becomes the language suffix, so
				// "zh-CN" gives "zh", and the next save dialog suggests a folder for the
				// translated language.
				langSuffix = targetCode.contains("-") ? targetCode.split("-")[0] : targetCode;
				runAutoTranslate(sourceCode, targetCode, skipBox.isChecked(), fixBox.isChecked(), serviceSpinner.getSelectedItemPosition());
			}
		}
	}

	class TranslateCallback implements TokenFetchTask.TokenListener {

		private final AlertDialog dialog;
		private final List<SearchResult> entriesToTranslate;
		private final boolean skipTranslated, fixTranslated;
		private final int service;
		private final TextView progressView;
		private final String sourceCode, targetCode;

		public TranslateCallback(AlertDialog dialog, List<SearchResult> entriesToTranslate, boolean skipTranslated, boolean fixTranslated, String sourceCode, String targetCode, int service, TextView progressView) {
			this.dialog = dialog;
			this.entriesToTranslate = entriesToTranslate;
			this.skipTranslated = skipTranslated;
			this.fixTranslated = fixTranslated;
			this.sourceCode = sourceCode;
			this.targetCode = targetCode;
			this.service = service;
			this.progressView = progressView;
		}

		@Override
		public void onSuccess(Map<String, String> tokenMap) {
			// count[0] = processed, count[1] = translated
			int[] count = {0, 0};
			for (SearchResult entry: entriesToTranslate) {
				if (translationCancelled) {
					break;
				}
				// With skip on, an entry that already has a hint is counted as processed without a
				// request; with fix on, values that isSimpleValue accepts are skipped the same
				// way.
				if (skipTranslated && entry.getHint() != null) {
					count[0]++;
					if (count[0] >= entriesToTranslate.size()) {
						Toaster.showMessage(context, getString(R.string.mtr_success_count, count[1]));
						try {
							if (dialog != null && dialog.isShowing())
								dialog.cancel();
						} catch (Exception e) {}
					}
					continue;
				} else if (fixTranslated && isSimpleValue(entry.getText())) {
					count[0]++;
					if (count[0] >= entriesToTranslate.size()) {
						Toaster.showMessage(context, getString(R.string.mtr_success_count, count[1]));
						try {
							if (dialog != null && dialog.isShowing())
								dialog.cancel();
						} catch (Exception e) {}
					}
					continue;
				}
				TranslateRunner tr = new TranslateRunner(TranslateActivity.this, entry.getText(), sourceCode, targetCode);
				tr.setUserAgent(AppSettings.userAgent);
				// The mode is computed from the success count at the time of dispatch, which may
				// still be 0 for several requests started in a row.
				tr.setMode(count[1] + 1);
				tr.setParams(tokenMap);
				tr.setStrategy(service);
				tr.setListener(new ResultListener(fixTranslated, entry, count, progressView, entriesToTranslate, dialog));
				tr.execute();
			}
		}

		@Override
		public void onCancelled() {
			try {
				if (dialog != null && dialog.isShowing())
					dialog.cancel();
			} catch (Exception e) {}
		}

		@Override
		public void onError(String message) {
			Toaster.showMessage(context, getString(R.string.errorf, message));
			try {
				if (dialog != null && dialog.isShowing())
					dialog.cancel();
			} catch (Exception e) {}
		}

		class ResultListener implements TranslateRunner.TranslateListener {

			private final boolean fixTranslated;
			private final SearchResult entry;
			private final int[] count;
			private final TextView progressView;
			private final List<SearchResult> entriesToTranslate;
			private final AlertDialog dialog;

			public ResultListener(boolean fixTranslated, SearchResult entry, int[] count, TextView progressView, List<SearchResult> entriesToTranslate, AlertDialog dialog) {
				this.fixTranslated = fixTranslated;
				this.entry = entry;
				this.count = count;
				this.progressView = progressView;
				this.entriesToTranslate = entriesToTranslate;
				this.dialog = dialog;
			}

			@Override
			public void onSuccess(String result) {
				// With fix on, the result goes through fixEscapes before becoming the hint. The
				// first result raises modified and refreshes the menu. When the processed count
				// reaches the list size, the success count is shown and the dialog closes: 3
				// entries with 1 skipped and 2 translated end at {3, 2}.
				String converted = fixTranslated ? fixEscapes(result) : result;
				entry.setHint(converted);
				adapter.notifyDataSetChanged();
				if (!modified) {
					modified = true;
					invalidateOptionsMenu();
				}
				count[0]++;
				count[1]++;
				progressView.setText(getString(R.string.mtr_translating, count[0], entriesToTranslate.size()));
				if (count[0] >= entriesToTranslate.size()) {
					Toaster.showMessage(context, getString(R.string.mtr_success_count, count[1]));
					try {
						if (dialog != null && dialog.isShowing())
							dialog.cancel();
					} catch (Exception e) {}
				}
			}

			@Override
			public void onFailure(String message) {
				// A failure is counted as processed but not as translated, so the run still ends
				// once every entry is accounted for.
				Toaster.showMessage(context, getString(R.string.errorf, message));
				count[0]++;
				progressView.setText(getString(R.string.mtr_translating, count[0], entriesToTranslate.size()));
				if (count[0] >= entriesToTranslate.size()) {
					Toaster.showMessage(context, getString(R.string.mtr_success_count, count[1]));
					try {
						if (dialog != null && dialog.isShowing())
							dialog.cancel();
					} catch (Exception e) {}
				}
			}

			@Override
			public void onCancelled() {}
		}

	}

	class CancelTranslateListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Only sets the flag; the dialog is a regular button dialog and closes on its own.
			translationCancelled = true;
		}
	}

	private class DictNameShowListener implements DialogInterface.OnShowListener {
		private final EditText nameEdit;
		private final String defaultName;

		public DictNameShowListener(EditText nameEdit, String defaultName) {
			this.nameEdit = nameEdit;
			this.defaultName = defaultName;
		}

		@Override
		public void onShow(DialogInterface di) {
			nameEdit.requestFocus();
			// Selects "New Dictionary" but not the ".amd" extension, so typing a name keeps the
			// extension.
			nameEdit.setSelection(0, defaultName.length());
		}
	}

	private class SaveNewDictListener implements DialogInterface.OnClickListener {
		private final List<SearchResult> entriesToSave;
		private final EditText nameEdit;

		public SaveNewDictListener(List<SearchResult> entriesToSave, EditText nameEdit) {
			this.entriesToSave = entriesToSave;
			this.nameEdit = nameEdit;
		}

		@Override
		public void onClick(DialogInterface di, int which) {
			// The typed name, extension included, is the task's only parameter.
			ExportTask export = new ExportTask(TranslateActivity.this.context, entriesToSave);
			try {
				export.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{nameEdit.getText().toString()});
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
		}
	}

	private class SaveDictListener implements DialogInterface.OnClickListener {
		private final List<SearchResult> entriesToSave;
		private final String[] chosen;

		public SaveDictListener(List<SearchResult> entriesToSave, String[] chosen) {
			this.entriesToSave = entriesToSave;
			this.chosen = chosen;
		}

		@Override
		public void onClick(DialogInterface di, int which) {
			ExportTask export = new ExportTask(TranslateActivity.this.context, entriesToSave);
			try {
				// The one-element chosen array becomes the parameter list as it stands, holding
				// the dictionary picked in the list.
				export.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, chosen);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
			di.dismiss();
		}
	}

	private class SaveDictCreateListener implements DialogInterface.OnClickListener {
		private final List<SearchResult> entriesToSave;

		public SaveDictCreateListener(List<SearchResult> entriesToSave) {
			this.entriesToSave = entriesToSave;
		}

		@Override
		public void onClick(DialogInterface di, int which) {
			// Opens the name prompt for the same entries and closes the chooser.
			showSaveToDict(true, entriesToSave);
			di.dismiss();
		}
	}

	private class DictChoiceListener implements DialogInterface.OnClickListener {
		private final String[] chosen;
		private final String[] dictNames;

		public DictChoiceListener(String[] chosen, String[] dictNames) {
			this.chosen = chosen;
			this.dictNames = dictNames;
		}

		@Override
		public void onClick(DialogInterface di, int which) {
			chosen[0] = dictNames[which];
		}
	}

	private class CreateDictListener implements DialogInterface.OnClickListener {
		private final Spinner projectSpinner;
		private final Spinner targetSpinner;

		public CreateDictListener(Spinner projectSpinner, Spinner targetSpinner) {
			this.projectSpinner = projectSpinner;
			this.targetSpinner = targetSpinner;
		}

		@Override
		public void onClick(DialogInterface di, int which) {
			try {
				// Compares strings.xml in the two chosen folders; the task builds the dictionary
				// from them.
				new CompareTask(TranslateActivity.this,
					projectDir.getAbsolutePath() + "/res/" + projects[projectSpinner.getSelectedItemPosition()] + "/strings.xml",
					projectDir.getAbsolutePath() + "/res/" + projects[targetSpinner.getSelectedItemPosition()] + "/strings.xml")
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
			di.dismiss();
		}

	}

	class DictLanguageListener implements AdapterView.OnItemSelectedListener {
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Stores the language part of the chosen folder: "values-ru" stores "ru", "values"
			// stores an empty code that indexOfPrefix maps back to position 0, and "values-zh-rCN"
			// stores only "zh". The spinner id decides whether the source or the target preference
			// is written.
			String[] code = projects[position].split("-");
			String lang = code.length > 1 ? code[1] : "";
			switch (parent.getId()) {
				case R.id.createdictSpinner1:
					AppSettings.setPrefString(context, "dict_language_src", lang);
					break;
				case R.id.createdictSpinner2:
					AppSettings.setPrefString(context, "dict_language_target", lang);
					break;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	}

	private class AutoServiceListener implements AdapterView.OnItemSelectedListener {
		private final LinearLayout linearLayout1;
		private final boolean[] dictMode;
		private final Spinner sourceSpinner;
		private final ArrayAdapter tAdapter1;
		private final Spinner targetSpinner;
		private final ArrayAdapter tAdapter1T;
		private final ArrayAdapter tAdapter2;
		private final ArrayAdapter tAdapter2T;
		private final ArrayAdapter tAdapter3;
		private final ArrayAdapter tAdapter3T;
		private final int[] lastCodePos;
		private final int[] lastCodeTPos;

		public AutoServiceListener(LinearLayout linearLayout1, boolean[] dictMode, Spinner sourceSpinner, ArrayAdapter tAdapter1, Spinner targetSpinner, ArrayAdapter tAdapter1T, ArrayAdapter tAdapter2, ArrayAdapter tAdapter2T, ArrayAdapter tAdapter3, ArrayAdapter tAdapter3T, int[] lastCodePos, int[] lastCodeTPos) {
			this.linearLayout1 = linearLayout1; this.dictMode = dictMode; this.sourceSpinner = sourceSpinner; this.tAdapter1 = tAdapter1; this.targetSpinner = targetSpinner; this.tAdapter1T = tAdapter1T; this.tAdapter2 = tAdapter2; this.tAdapter2T = tAdapter2T; this.tAdapter3 = tAdapter3; this.tAdapter3T = tAdapter3T; this.lastCodePos = lastCodePos; this.lastCodeTPos = lastCodeTPos;
		}

		@Override
		public void onItemSelected(AdapterView<?> p1, View p2, int pos, long p4) {
			// Every selection, including the one right after the dialog opens, stores the position
			// as the last service. Positions above 3 are dictionaries and hide the language row;
			// the other positions swap in that service's adapters and restore its last source and
			// target positions.
			AppSettings.setPrefInt(context, "auto_translate_service", pos);
			if (pos > 3) {
				linearLayout1.setVisibility(View.GONE);
				dictMode[0] = true;
			} else {
				linearLayout1.setVisibility(View.VISIBLE);
				dictMode[0] = false;
				switch (pos) {
					case 0:
						sourceSpinner.setAdapter(tAdapter1);
						targetSpinner.setAdapter(tAdapter1T);
						break;
					case 1:
						sourceSpinner.setAdapter(tAdapter2);
						targetSpinner.setAdapter(tAdapter2T);
						break;
					case 2:
					case 3:
						sourceSpinner.setAdapter(tAdapter3);
						targetSpinner.setAdapter(tAdapter3T);
						break;
				}
				sourceSpinner.setSelection(lastCodePos[pos]);
				targetSpinner.setSelection(lastCodeTPos[pos]);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> p1) {}
	}
}
