/*
 * Runs a file search over a directory tree from a dialog, matching either file names or file
 * contents, with optional in-place replacement of content matches. showSearchDialog builds the
 * form and wires listeners that read and write the shared fields (query, flags, charset,
 * fileFilter). SearchConfirmListener or startSearch fills those fields and starts a SearchTask,
 * whose doInBackground calls searchFiles. searchFiles either matches names on the task thread
 * through listMatchingFiles, or walks the tree in submitSearch and hands each candidate file to a
 * thread pool as a FileSearchJob that adds hits to the task. showResults displays the hits and
 * stores them in results, which a later search can be limited to, while the cancelled flag set
 * from the progress dialog stops the walkers between files.
 */
package ru.solranor.apktoom.util.text;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.appcompat.app.AlertDialog;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.Toaster;

public class FileSearcher {

	/**
	 * Both histories are built in the constructor: the query history uses SearchHistory's default
	 * store, and the replace history uses a separate store named global_replace.
	 */
	private SearchHistory queryHistory, replaceHistory;
	private LayoutInflater inflater;
	private RadioButton contentRadio, nameRadio;
	/**
	 * These views are only assigned in showSearchDialog. Code that reads fileFilterCheckBox tests
	 * fileFilter != null first, so while no filter is set the box is never touched.
	 */
	private CheckBox caseCheckBox, recursiveCheckBox, searchResultsCheckBox, replaceCheckBox, regexCheckBox, fileFilterCheckBox;
	private Context context;
	private FileBrowser fragment;
	/**
	 * Search settings shared by the dialog, the task and the pool jobs. They are written before a
	 * task starts, by SearchConfirmListener or startSearch, and read during the run. sequential is
	 * true for a name search and false for a content search, and cancelled is set by the progress
	 * dialog's Cancel button.
	 */
	private boolean cancelled, regex, caseInsensitive, sequential, recursive, searchInResults = false, replaceMode, freshSearch;
	/**
	 * The last list shown by showResults. It is the source for search-in-results, is replaced by
	 * clearResults, and stays null until then if the constructor was not asked to clear.
	 */
	private List<SearchResult> results;
	/**
	 * fileFilter holds a glob pattern, or null when no filter is active. charset starts as UTF-8,
	 * changes with the spinner, and is passed to every TextFileUtils call.
	 */
	private String query, replacement, fileFilter, charset;
	/**
	 * The total number of replacements in the current content run. searchFiles resets it before
	 * the pool starts, and the jobs add to it while holding the FileSearcher lock.
	 */
	private int replaceCount ;

	/**
	 * When clear is false, results is left null; hasNoResults treats null the same as an empty
	 * list.
	 */
	public FileSearcher(Context context, FileBrowser fragment, boolean clear) {
		this.context = context;
		this.fragment = fragment;
		cancelled = false;
		replaceCount = 0;
		freshSearch = false;
		charset = "UTF-8";
		inflater = LayoutInflater.from(this.context);
		queryHistory = new SearchHistory(this.context);
		replaceHistory = new SearchHistory(this.context, "global_replace");
		if (clear) {
			clearResults();
		}
	}

	/**
	 * Accepts directories only. submitSearch uses it to find the subdirectories it recurses into
	 * during a content search.
	 */
	private class DirectoryFileFilter implements FileFilter { // каталоги для поиска по содержимому

		public boolean accept(File path) {
			return path.isDirectory();
		}

	}

	/**
	 * Applies the same directory test, but is used by listMatchingFiles for a name search.
	 */
	private class DirectoryFileFilter2 implements FileFilter { // каталоги для поиска по именам

		public boolean accept(File path) {
			return path.isDirectory();
		}

	}

	/**
	 * Chooses which files a content search reads. Extensions are tried in order, and a name ending
	 * in "." plus the current extension is accepted. When that test fails and a file filter is set
	 * with its box enabled and checked, the glob match on the full path decides the result right
	 * there and the loop ends. With no active filter, only the extension test counts.
	 */
	private class DirectoryNameFilter implements FilenameFilter { // файлы для поиска по содержимому

		public boolean accept(File pathName, String fileName) {
			boolean ok = false;
			for (String ext : Toaster.EXTENSIONS) {
				if (fileName.toLowerCase().endsWith("." + ext)) {
					ok = true;
					break;
				} else if (fileFilter != null && fileFilterCheckBox.isEnabled() && fileFilterCheckBox.isChecked()) {
					String glob = fileFilter;
					// The glob goes through Toaster.globToRegex, and String.matches needs the
					// whole absolute path to match, not just the file name.
					String pgrep = Toaster.globToRegex(glob);
					File tested = new File(pathName, fileName);
					ok = tested.getAbsolutePath().matches(pgrep);
					break;
				}
			}
			return ok;
		}

	}

	/**
	 * Matches the query against the entry name only, never the path, and accepts directories as
	 * well as files. In regex mode find() accepts a match anywhere in the name. An invalid pattern
	 * throws inside compile, the exception is caught, and the name is rejected. Example: query
	 * "log" with caseInsensitive true accepts "App.LOG.txt".
	 */
	private class FileNameFilter implements FilenameFilter { // фильтр по имени файла

		public boolean accept(File pathName, String fileName) {
			boolean ok = false;
			if (regex) {
				try {
					// The pattern is compiled again for every entry listed.
					Pattern p = Pattern.compile(query, 
												caseInsensitive 
												? Pattern.CASE_INSENSITIVE | Pattern.MULTILINE 
												: Pattern.MULTILINE);
					Matcher m = p.matcher(fileName);
					ok = m.find();
				} catch (Exception e) {
				}
			} else {
				if (caseInsensitive) {
					ok = fileName.toLowerCase().indexOf(query.toLowerCase()) >= 0;
				} else {
					ok = fileName.indexOf(query) >= 0;
				}
			}
			return ok;
		}

	}

	private class PasteFindTextListener implements View.OnClickListener {

		private EditText field;

		PasteFindTextListener(EditText field) {
			this.field = field;
		}

		/**
		 * Unlike PasteReplaceTextListener, this one hands the text to Toaster.pasteText instead of
		 * replacing the field, and it reports an empty clipboard.
		 */
		public void onClick(View v) {
			String text = Toaster.getClipboardText(FileSearcher.this.context);
			if (text != null) {
				Toaster.pasteText(field, text);
			} else {
				Toaster.showToast(FileSearcher.this.context, R.string.empty);
			}
		}

	}

	/**
	 * Overwrites the whole field with the clipboard text and moves the cursor to the end. A null
	 * clipboard leaves the field as it is and shows no message.
	 */
	private class PasteReplaceTextListener implements View.OnClickListener {

		private EditText field;

		PasteReplaceTextListener(EditText field) {
			this.field = field;
		}

		public void onClick(View v) {
			String text = Toaster.getClipboardText(FileSearcher.this.context);
			if (text != null) {
				field.setText(text);
				field.setSelection(field.getText().length());
			}
		}

	}

	/**
	 * Converts the field text with Toaster.toUnicode and then selects it all so that the next
	 * keystroke replaces it. If the conversion throws, setText is never reached and the field is
	 * unchanged.
	 */
	private class FindToUnicodeListener implements View.OnClickListener {

		private EditText field;

		FindToUnicodeListener(EditText field) {
			this.field = field;
		}

		public void onClick(View v) {
			try {
				String text = Toaster.toUnicode(field.getText().toString());
				field.setText(text);
				field.requestFocus();
				field.selectAll();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Converts in the reverse direction with Toaster.fromUnicode, with the same behaviour on
	 * failure.
	 */
	private class FindFromUnicodeListener implements View.OnClickListener {

		private EditText field;

		FindFromUnicodeListener(EditText field) {
			this.field = field;
		}

		public void onClick(View v) {
			try {
				String text = Toaster.fromUnicode(field.getText().toString());
				field.setText(text);
				field.requestFocus();
				field.selectAll();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Same conversion as FindToUnicodeListener, bound to the replace field.
	 */
	private class ReplaceToUnicodeListener implements View.OnClickListener {

		private EditText field;

		ReplaceToUnicodeListener(EditText field) {
			this.field = field;
		}

		public void onClick(View v) {
			try {
				String text = Toaster.toUnicode(field.getText().toString());
				field.setText(text);
				field.requestFocus();
				field.selectAll();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Same conversion as FindFromUnicodeListener, bound to the replace field.
	 */
	private class ReplaceFromUnicodeListener implements View.OnClickListener {

		private EditText field;

		ReplaceFromUnicodeListener(EditText field) {
			this.field = field;
		}

		public void onClick(View v) {
			try {
				String text = Toaster.fromUnicode(field.getText().toString());
				field.setText(text);
				field.requestFocus();
				field.selectAll();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Empties the search field. The FindTextWatcher on that field then hides the clear icon.
	 */
	private class ClearFindTextListener implements View.OnClickListener {
		
		private EditText field;
		
		ClearFindTextListener(EditText field) {
			this.field = field;
		}
		
		public void onClick(View p1) {
			field.requestFocus();
			field.setText("");
		}

    }
	
	/**
	 * Empties the replace field. The ReplaceTextWatcher on that field then hides its clear icon.
	 */
	private class ClearReplaceTextListener implements View.OnClickListener {
		
		private EditText field;
		
		ClearReplaceTextListener(EditText field) {
			this.field = field;
		}
		
		public void onClick(View p1) {
			field.requestFocus();
			field.setText("");
		}

    }
	
	/**
	 * Shows the clear icon only while the field has text. It reacts only to changes, so
	 * showSearchDialog sets the icon's starting visibility itself.
	 */
	private class FindTextWatcher implements TextWatcher {
		
		private ImageView icon;
		
		FindTextWatcher(ImageView icon) {
			this.icon = icon;
		}

        public void onTextChanged(CharSequence s, int b, int b1, int b2) {}

        public void beforeTextChanged(CharSequence s, int b, int b1, int b2) {}

        public void afterTextChanged(Editable s) {
			if (s.length() == 0)
				icon.setVisibility(View.GONE);
			else  
				icon.setVisibility(View.VISIBLE);
        }
		
    }
	
	/**
	 * Replace-field counterpart of FindTextWatcher.
	 */
	private class ReplaceTextWatcher implements TextWatcher {
		
		private ImageView icon;
		
		ReplaceTextWatcher(ImageView icon) {
			this.icon = icon;
		}

        public void onTextChanged(CharSequence s, int b, int b1, int b2) {}

        public void beforeTextChanged(CharSequence s, int b, int b1, int b2) {}

        public void afterTextChanged(Editable s) {
			if (s.length() == 0)
				icon.setVisibility(View.GONE);
			else  
				icon.setVisibility(View.VISIBLE);
        }
		
    }

	/**
	 * With dirs true this keeps only directories, and with dirs false only regular files.
	 */
	private File[] filterFilesOnly(List<SearchResult> list, boolean dirs) {
		return filterFiles(list, dirs, false);
	}

	/**
	 * Turns stored result paths into File objects. When a glob filter is active, regular files
	 * must match it, while directories bypass it. With all true, every remaining entry is kept,
	 * even a path that is now neither a file nor a directory. Otherwise only directories (dirs
	 * true) or only files (dirs false) are kept. Example: [a.txt, sub] with dirs false and all
	 * false gives [a.txt]. A null list gives null, and callers treat that as nothing to search.
	 */
	private File[] filterFiles(List<SearchResult> list, boolean dirs, boolean all) {
		if (list != null) {
			List<File> result = new ArrayList<>();
			for (SearchResult r : list) {
				File f = new File(r.getPath());
				// The filter is only applied to entries that exist as regular files.
				if (f.isFile() && fileFilter != null && fileFilterCheckBox.isChecked() && fileFilterCheckBox.isEnabled()) {
					String glob = fileFilter;
					String pgrep = Toaster.globToRegex(glob);
					if (!f.getAbsolutePath().matches(pgrep))
						continue;
				}
				if (all) {
					result.add(f);
				} else {
					if (f.isDirectory() && dirs) {
						result.add(f);
					} else if (f.isFile() && !dirs) {
						result.add(f);
					}
				}
			}
			return result.toArray(new File[result.size()]);
		} else {
			return null;
		}
	}
	
	/**
	 * Copies the chosen entry into charset. arr must be the same array given to the spinner's
	 * adapter so that positions line up.
	 */
	private class CharsetSelectListener implements Spinner.OnItemSelectedListener {
		
		private String[] arr;
		
		CharsetSelectListener(String[] arr) {
			this.arr = arr;
		}

        public void onItemSelected(AdapterView<?> p1, View p2, int p3, long p4) {
			charset = arr[p3];
        }

        public void onNothingSelected(AdapterView<?> p1) {}
		
    }
	
	/**
	 * Attached to the name radio button. A name search uses no replace, file filter or charset, so
	 * this unchecks and disables replace, disables the filter box and spinner, hides the replace
	 * row, and puts the button label back to Find. buttons[0] is null until the dialog's onShow
	 * runs, hence the check.
	 */
	private class ReplaceModeOffListener implements View.OnClickListener {
		
		private Button[] buttons;
		private Spinner sp;
		private LinearLayout ll;
		private EditText searchField;
		
		ReplaceModeOffListener(Spinner sp, LinearLayout ll, EditText field, Button[] buttons) {
			this.sp = sp;
			this.ll = ll;
			searchField = field;
			this.buttons = buttons;
		}

        public void onClick(View p1) {
			replaceCheckBox.setChecked(false);
            replaceCheckBox.setEnabled(false);
            fileFilterCheckBox.setEnabled(false);
            sp.setEnabled(false);
            ll.setVisibility(View.GONE);
            searchField.requestFocus();
            searchField.selectAll();
            if (buttons[0] != null) {
                buttons[0].setText(R.string.find);
			}
        }
		
    }
	
	/**
	 * Attached to the content radio button. It only re-enables the controls; the replace box stays
	 * unchecked, and the replace row reappears only through ReplaceToggleListener.
	 */
	private class ReplaceModeOnListener implements View.OnClickListener {
		
		private Spinner sp;
		
		ReplaceModeOnListener(Spinner sp) {
			this.sp = sp;
		}

        public void onClick(View p1) {
			replaceCheckBox.setEnabled(true);
            fileFilterCheckBox.setEnabled(true);
            sp.setEnabled(true);
        }
		
    }
	
	/**
	 * Shows or hides the replace row to follow the checkbox, moves focus to the field that now
	 * matters, and relabels the positive button as Replace or Find.
	 */
	private class ReplaceToggleListener implements View.OnClickListener {
		
		private LinearLayout ll;
		private Button[] buttons;
		private EditText searchField, replaceField;
		
		ReplaceToggleListener(LinearLayout ll, EditText replaceField, Button[] buttons, EditText searchField) {
			this.ll = ll;
			this.replaceField = replaceField;
			this.buttons = buttons;
			this.searchField = searchField;
		}

        public void onClick(View p1) {
			if (replaceCheckBox.isChecked()) {
				ll.setVisibility(View.VISIBLE);
				replaceField.requestFocus();
				replaceField.selectAll();
				if (buttons[0] != null) {
					buttons[0].setText(R.string.replace);
				}
			} else {
				ll.setVisibility(View.GONE);
				searchField.requestFocus();
				searchField.selectAll();
				if (buttons[0] != null) {
					buttons[0].setText(R.string.find);
				}
			}
        }
		
    }
	
	/**
	 * The click has already toggled the box, so the first line sets it back to whether a filter
	 * exists; after that only the dialog's buttons change it. The field is prefilled from the
	 * saved preference search_files_filter, falling back to the current fileFilter. Cancel changes
	 * nothing.
	 */
	private class FileFilterClickListener implements View.OnClickListener {

        public void onClick(View p1) {
			fileFilterCheckBox.setChecked(fileFilter != null);
			View root = inflater.inflate(R.layout.mdialog, null);
			EditText field = root.findViewById(R.id.mdialogEditText1);
			String lastFilter = AppSettings.getPrefString(context, "search_files_filter", fileFilter);
			if (lastFilter != null) {
				field.setText(lastFilter);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.file_filter);
			builder.setView(root);
			builder.setPositiveButton(R.string.save, new SaveFilterListener(field));
			builder.setNegativeButton(R.string.cancel, null);
			builder.setNeutralButton(R.string.search_reset, new ClearFilterListener());
			AlertDialog dialog = builder.create();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			dialog.setOnShowListener(new FilterDialogShowListener(field));
			dialog.show();
        }
		
		/**
		 * Blank or whitespace-only text saves nothing, leaving fileFilter and the checkbox as they
		 * were. Non-blank text becomes the active filter and is also saved to preferences.
		 */
		private class SaveFilterListener implements DialogInterface.OnClickListener {
			
			private EditText field;
			
			SaveFilterListener(EditText field) {
				this.field = field;
			}

			public void onClick(DialogInterface p1, int p2) {
				String text = field.getText().toString();
				if (!text.trim().isEmpty()) {
					fileFilter = text;
					AppSettings.setPrefString(context, "search_files_filter", fileFilter);
					fileFilterCheckBox.setChecked(true);
					p1.dismiss();
				}
			}
			
		}
		
		/**
		 * Clears only the filter held in memory. The saved preference is kept, so the next time
		 * the filter dialog opens it is prefilled again.
		 */
		private class ClearFilterListener implements DialogInterface.OnClickListener {

			public void onClick(DialogInterface p1, int p2) {
				fileFilter = null;
				fileFilterCheckBox.setChecked(false);
				p1.dismiss();
			}
			
		}
		
		private class FilterDialogShowListener implements DialogInterface.OnShowListener {
			
			private EditText field;
			
			FilterDialogShowListener(EditText field) {
				this.field = field;
			}

			public void onShow(DialogInterface p1) {
				field.requestFocus();
			    field.selectAll();
			}
			
		}
		
    }
	
	/**
	 * Shows the query history as a dropdown under the icon; picking an item fills the field.
	 */
	private class FindHistoryClickListener implements View.OnClickListener {
		
		private ImageView icon;
		private EditText field;
		
		FindHistoryClickListener(ImageView icon, EditText field) {
			this.icon = icon;
			this.field = field;
		}

        public void onClick(View p1) {
			queryHistory.showDropdown(icon, field);
        }
		
    }
	
	private class FindHistoryLongClickListener implements View.OnLongClickListener {
		
		private ImageView icon;
		
		FindHistoryLongClickListener(ImageView icon) {
			this.icon = icon;
		}

        /**
         * Asks for confirmation before clearing. Returning true consumes the long press, so the
         * dropdown click does not fire as well.
         */
        public boolean onLongClick(View p1) {
			Runnable runnable = new ClearHistoryRunnable(icon);
			new AlertDialogHelper(context)
					.setMessageResource(R.string.clear_history)
					.setPositiveButton(R.string.yes, runnable)
					.setNegativeButtonText(R.string.cancel)
					.show();
			return true;
        }
		
		private class ClearHistoryRunnable implements Runnable {
			
			private ImageView icon;
			
			ClearHistoryRunnable(ImageView icon) {
				this.icon = icon;
			}

			public void run() {
				queryHistory.clear();
				icon.setVisibility(View.GONE);
			}
			
		}
		
    }
	
	/**
	 * Shows the replace history as a dropdown under the icon, like the query history.
	 */
	private class ReplaceHistoryClickListener implements View.OnClickListener {
		
		private ImageView icon;
		private EditText field;
		
		ReplaceHistoryClickListener(ImageView icon, EditText field) {
			this.icon = icon;
			this.field = field;
		}

        public void onClick(View p1) {
			replaceHistory.showDropdown(icon, field);
        }
		
    }
	
	private class ReplaceHistoryLongClickListener implements View.OnLongClickListener {
		
		private ImageView icon;
		
		ReplaceHistoryLongClickListener(ImageView icon) {
			this.icon = icon;
		}

        /**
         * Asks for confirmation, then clears the replace history and hides its icon.
         */
        public boolean onLongClick(View p1) {
			Runnable runnable = new ClearHistoryRunnable(icon);
			new AlertDialogHelper(context)
					.setMessageResource(R.string.clear_history)
					.setPositiveButton(R.string.yes, runnable)
					.setNegativeButtonText(R.string.cancel)
					.show();
			return true;
        }
		
		private class ClearHistoryRunnable implements Runnable {
			
			private ImageView icon;
			
			ClearHistoryRunnable(ImageView icon) {
				this.icon = icon;
			}

			public void run() {
				replaceHistory.clear();
				icon.setVisibility(View.GONE);
			}
			
		}
		
    }
	
	private class SearchConfirmListener implements DialogInterface.OnClickListener {
		
		private EditText searchField, replaceField;
		private String path;
		
		SearchConfirmListener(EditText searchField, EditText replaceField, String path) {
			this.searchField = searchField;
			this.replaceField = replaceField;
			this.path = path;
		}

        /**
         * A blank query is ignored. Otherwise the form is copied into the shared fields and a
         * SearchTask is started on the path. RejectedExecutionException, thrown when the AsyncTask
         * pool cannot take the task, is turned into a toast.
         */
        public void onClick(DialogInterface p1, int p2) {
			String query = searchField.getText().toString();
			if (!Toaster.isBlank(query)) {
				replacement = replaceField.getText().toString();
				FileSearcher.this.query = query;
				regex = regexCheckBox.isChecked();
				// The checkbox means case-sensitive, so the field holds the inverse. search_cb
				// below is stored without the inversion.
				caseInsensitive = !caseCheckBox.isChecked();
				// Stored inverted: contentRadio checked means a content search, which runs in
				// parallel.
				sequential = !contentRadio.isChecked();
				recursive = recursiveCheckBox.isChecked();
				searchInResults = searchResultsCheckBox.isChecked();
				replaceMode = replaceCheckBox.isChecked();
				// false lets the results view record history, unlike searches started through
				// startSearch.
				freshSearch = false;
				AppSettings.setPrefBoolean(context, "search_reg", regex);
				AppSettings.setPrefBoolean(context, "search_cb", !caseInsensitive);
				AppSettings.setPrefBoolean(context, "search_rec", recursive);
				AppSettings.setPrefBoolean(context, "search_rb2", !sequential);
				queryHistory.add(FileSearcher.this.query);
				if (replaceMode) {
					replaceHistory.add(replacement);
				}
				// Unescaping happens after the history add, so the history keeps the text as typed
				// while the jobs get the unescaped form.
				replacement = Toaster.unescape(replacement);
				try {
					new FileSearcher.SearchTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
				} catch (RejectedExecutionException ignored) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			}
        }
		
    }
	
	private class DismissListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface p1, int p2) {
            p1.dismiss();
        }
		
    }
	
	/**
	 * The dialog's buttons exist only once it is shown, so this fills the shared buttons array
	 * that the mode and replace-toggle listeners read.
	 */
	private class SearchDialogShowListener implements DialogInterface.OnShowListener {
		
		private EditText searchField; 
		private Button[] buttons;
		private AlertDialog dialog;
		private String infoText;
		
		SearchDialogShowListener(EditText searchField, Button[] buttons, AlertDialog dialog, String infoText) {
			this.searchField = searchField;
			this.buttons = buttons;
			this.dialog = dialog;
			this.infoText = infoText;
		}

        public void onShow(DialogInterface p1) {
			searchField.requestFocus();
			searchField.selectAll();
			buttons[0] = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// Find starts enabled only when the prefilled query is non-empty. The watcher below
			// keeps it in step while the user types.
			buttons[0].setEnabled(searchField.getText().length() > 0);
			searchField.addTextChangedListener(new SearchButtonTextWatcher(buttons));
			buttons[1] = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			buttons[2] = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			// A listener set on the Button itself replaces the dialog's handler, so the info
			// dialog opens and the search dialog stays open.
			buttons[2].setOnClickListener(new ShowHelpListener(infoText));
        }
		
		private class SearchButtonTextWatcher implements TextWatcher {
			
			private Button[] btns;
			
			SearchButtonTextWatcher(Button[] btns) {
				this.btns = btns;
			}

			public void onTextChanged(CharSequence s, int b, int b1, int b2) {}

			public void beforeTextChanged(CharSequence s, int b, int b1, int b2) {}

			public void afterTextChanged(Editable s) {
				btns[0].setEnabled(s.length() > 0);
			}

		}
		
		private class ShowHelpListener implements View.OnClickListener {
			
			private String infoText;
			
			ShowHelpListener(String infoText) {
				this.infoText = infoText;
			}

			public void onClick(View p1) {
				new AlertDialogHelper(context)
						.setTitle(R.string.minfo)
						.setMessage(infoText)
						.setPositiveButtonText(R.string.close_cur)
						.show();
			}
			
		}
		
    }

	private class DismissListener2 implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface p1, int p2) {
			p1.dismiss();
        }

    }

	/**
	 * After a reset, hasNoResults is true, so the next search dialog hides the search-in-results
	 * box.
	 */
	private class ResetResultsListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface p1, int p2) {
			clearResults();
			p1.dismiss();
        }

    }
	
	/**
	 * One search run with a modal progress dialog. When query is set, a finished first pass with
	 * hits starts a second task limited to those hits, and only a task whose query is null shows
	 * its results.
	 */
	public class SearchTask extends AsyncTask<String, Void, Boolean> {
		
		/**
		 * Synchronized because pool jobs call addResult from several threads at once.
		 */
		private List<SearchResult> results = Collections.<SearchResult>synchronizedList(new ArrayList<SearchResult>());
		private AlertDialog dialog;
		/**
		 * path is set in doInBackground and reused by a chained task. query is non-null only when
		 * startSearch passes a second query.
		 */
		private String path, query;
		private long startTime = 0, endTime = 0;
		
		public void setQuery(String q) {
			query = q;
		}
		
		public void addResult(SearchResult r) {
			results.add(r);
		}
		
		/**
		 * Setting cancelled stops the walkers from listing or submitting more files. cancel(true)
		 * interrupts the background thread, which searchFiles handles by dropping queued jobs.
		 * AsyncTask then calls onCancelled instead of onPostExecute.
		 */
		public class CancelListener implements DialogInterface.OnClickListener {

			public void onClick(DialogInterface p1, int p2) {
				cancelled = true;
				cancel(true);
				p1.dismiss();
			}
			
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog cannot be dismissed by the user, so its Cancel button is the only way to
			// stop the run. In replace mode the label changes to the replace text.
			startTime = System.currentTimeMillis();
			cancelled = false;
			View root = inflater.inflate(R.layout.search_progress, null);
			if (replaceMode) {
				((TextView)root.findViewById(R.id.searchprogressTextView1)).setText(R.string.replace_in_files);
			}
			dialog = new AlertDialog
							.Builder(context)
							.setView(root)
							.setCancelable(false)
							.setPositiveButton(R.string.cancel, new CancelListener())
							.create();
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(String... p) {
			// For a content search, searchFiles returns null because the hits already arrived
			// through addResult, so false here does not mean nothing was found. onPostExecute does
			// not read the flag.
			path = p[0];
			List<SearchResult> result = searchFiles(new File(path), this);
			Boolean ok;
			if (result != null) {
				results.addAll(result);
				ok = new Boolean(true);
			} else
				ok = new Boolean(false);
			return ok;
		}
		
		class ShowResultsRunnable implements Runnable {

			public void run() {
				showResults(results);
			}

		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			endTime = System.currentTimeMillis();
			try {
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
			} catch (Exception ignored) {}
			// Chaining case. Example: startSearch("foo", root, "bar") first searches contents for
			// "foo" as a regex. The files it hits become the stored results, the shared query
			// becomes "bar" and searchInResults becomes true. A new task with a null query then
			// searches only those files and shows what it finds. An empty first pass goes to the
			// else branch instead, which shows the not-found toast.
			if (query != null && !results.isEmpty()) {
				FileSearcher.this.query = query;
				searchInResults = true;
				FileSearcher.this.results.clear();
				FileSearcher.this.results.addAll(results);
				SearchTask task = new SearchTask();
				task.setQuery(null);
				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
				} catch (RejectedExecutionException ignored) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			} else {
				Runnable runnable = new ShowResultsRunnable();
				// Replace mode reports the total replacement count and the elapsed time. The list
				// of changed files opens from the neutral button.
				if (replaceMode) {
					String time = new StringBuffer().append("\n\n").append(context.getString(R.string.time_spent, AppUtils.formatDuration(endTime - startTime))).toString();
					new AlertDialogHelper(context)
							.setTitle(R.string.replace_in_files)
							.setMessage(new StringBuffer().append(context.getString(R.string.total_repl, replaceCount)).append(time).toString())
							.setPositiveButtonText(R.string.close_cur)
							.setNeutralButton(R.string.files, runnable)
							.setTextSelectable(true)
							.show();
				} else {
					runnable.run();
				}
				// Every editor page is closed through EditorPagerAdapter.INSTANCE, and the file
				// browser fragment is cleared.
				EditorPagerAdapter.INSTANCE.closeAll();
				fragment.clear();
			}
		}

		@Override
		protected void onCancelled(Boolean result) {
			super.onCancelled(result);
			endTime = System.currentTimeMillis();
			Runnable runnable = new ShowResultsRunnable2();
			if (replaceMode) {
				String time = new StringBuffer().append("\n\n").append(context.getString(R.string.time_spent, AppUtils.formatDuration(endTime - startTime))).toString();
				new AlertDialogHelper(context)
						.setTitle(R.string.replace_in_files)
						.setMessage(new StringBuffer().append(context.getString(R.string.total_repl, replaceCount)).append(time).toString())
						.setPositiveButtonText(R.string.close_cur)
						.setNeutralButton(R.string.files, runnable)
						.setTextSelectable(true)
						.show();
			} else {
				runnable.run();
			}
			EditorPagerAdapter.INSTANCE.closeAll();
			fragment.clear();
		}

		class ShowResultsRunnable2 implements Runnable {

			public void run() {
				showResults(results);
			}

		}

	}
	
	/**
	 * Handles one file on a pool thread. r holds a start offset and an end offset one past the
	 * match, and a negative start means no match. Example: a plain query "abc" found at 10 gives r
	 * = {10, 13}, stored as 10..12 because the result's end is inclusive.
	 */
	private class FileSearchJob implements Runnable {

        private File file;
        private SearchTask task;

        public FileSearchJob(File file, SearchTask task) {
            this.file = file;
			this.task = task;
        }

        public void run() {
			int[] r;
			if (regex) {
				// Regex replacement skips the find step: {1, 1} always passes the check below, and
				// the file is recorded only if the replace call reports more than zero changes.
				if (replaceMode) {
					r = new int[] {1, 1};
				} else {
					r = TextFileUtils.findRegexRange(file, query, caseInsensitive, charset);
				}
			} else {
				int s = TextFileUtils.findMultilineOffset(file, query, caseInsensitive, charset);
				r = new int[] {s, s + query.length()};
			}
			if (r[0] >= 0) {
				if (replaceMode) {
					int d;
					if (regex) {
						d = TextFileUtils.replaceRegexInFile(file, query, replacement, caseInsensitive, charset);
					} else {
						d = TextFileUtils.replaceInFile(file, query, replacement, caseInsensitive, charset);
					}
					if (d > 0) {
						// Replace results carry -1 offsets because positions shift once the file
						// is rewritten.
						task.addResult(new SearchResult(file.getAbsolutePath(), -1, -1));
						// задачи выполняются параллельно в пуле потоков
						synchronized (FileSearcher.this) {
							replaceCount += d;
						}
					}
				} else {
					task.addResult(new SearchResult(file.getAbsolutePath(), r[0], r[1] - 1));
				}
			}
        }

    }

	/**
	 * Runs on the task thread for a name search. Normally it lists the direct entries of souceFile
	 * whose names match, files and directories alike, then recurses into subdirectories when
	 * recursive is set. In search-in-results mode it re-filters the stored paths by name and does
	 * not recurse. Once cancelled is set, the rest of the list is dropped and deeper calls return
	 * empty lists.
	 */
	public List<SearchResult> listMatchingFiles(File souceFile) {
		List<SearchResult> result = new ArrayList<>();
		if (!cancelled) {
			File[] list;
			if (searchInResults) {
				// Every stored entry is considered, and the glob filter is applied to regular
				// files only.
				list = filterFileNames(filterFiles(getResults(), false, true), query, caseInsensitive, regex);
			} else {
				list = souceFile.listFiles(new FileNameFilter());
			}
			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					File f = list[i];
					if (cancelled) {
						break;
					} else {
						result.add(new SearchResult(f.getAbsolutePath(), -1, -1));
					}
				}
			}
			if (recursive && !searchInResults) {
				File[] children;
				
				if (searchInResults) {
					children = filterFilesOnly(getResults(), true);
				} else {
					children = souceFile.listFiles(new DirectoryFileFilter2());
				}
				
				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						List<SearchResult> children2 = listMatchingFiles(children[i]);
						result.addAll(children2);
					}
				}
				
			}
		}
		return result;
	}

	/**
	 * Reopens the stored list; a null or empty list gives the not-found toast.
	 */
	public void showLastResults() {
		showResults(results);
	}

	public List<SearchResult> searchFiles(File souceFile, SearchTask task) {
		List<SearchResult> result;
		
		// sequential is true when contentRadio is unchecked: names are matched on this thread and
		// the list is returned. Otherwise file contents are searched by a pool sized to the
		// processor count and null is returned.
		if (!sequential) {
			// Only a content run resets the count; a name search leaves the last value in place.
			replaceCount = 0;
			// One worker per available processor. submitSearch walks the tree on this thread while
			// the workers are already processing jobs.
			ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
			submitSearch(executor, souceFile, task);
			// shutdown accepts no new jobs but lets the queued ones run. The loop below then waits
			// for all of them to end.
			executor.shutdown();

			while (true) {
				try {
					// Long.MAX_VALUE nanoseconds is about 292 years, so each call waits until
					// every job has ended.
					if (executor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS))
						break;
				} catch (InterruptedException e) {
					// cancel(true) interrupts this thread. Queued jobs are dropped, and the wait
					// goes on only until the jobs already running have ended.
					((ThreadPoolExecutor) executor).getQueue().clear();
				}
			}
			
			// null tells doInBackground that the hits were already delivered through
			// task.addResult.
			result = null;
		} else {
			result = listMatchingFiles(souceFile);
		}
		
		return result;
	}

	public void showSearchDialog(String path) {
		int close = AppSettings.lightTheme ? R.drawable.ic_close : R.drawable.ic_close_dark;
		int touni = AppSettings.lightTheme ? R.drawable.ic_to_uni : R.drawable.ic_to_uni_dark;
		int fromuni = AppSettings.lightTheme ? R.drawable.ic_from_uni : R.drawable.ic_from_uni_dark;
		int paste = AppSettings.lightTheme ? R.drawable.ic_paste_light : R.drawable.ic_paste_dark;
		int collapse = AppSettings.lightTheme ? R.drawable.ic_collapse : R.drawable.ic_collapse_dark;
		View root = inflater.inflate(R.layout.search, null);
		// Filled in SearchDialogShowListener.onShow. Listeners created before then hold this same
		// array and read it later.
		final Button[] buttons = new Button[3];

		EditText searchField = root.findViewById(R.id.searchEditText1);
		ImageView searchDropdown = root.findViewById(R.id.searchImageView1);
		searchDropdown.setImageResource(collapse);
		List<String> list = queryHistory.getItems();
		
		// With no history the dropdown icon is hidden; otherwise the field is prefilled with the
		// last history entry.
		if (list.isEmpty())
			searchDropdown.setVisibility(View.GONE);
		else
			searchField.setText(list.get(list.size() - 1));
		
		ImageButton searchButton1 = root.findViewById(R.id.searchButton1);
		searchButton1.setImageResource(paste);
		searchButton1.setOnClickListener(new PasteFindTextListener(searchField));
		ImageButton searchButton2 = root.findViewById(R.id.searchButton2);
		ImageButton searchButton3 = root.findViewById(R.id.searchButton3);
		searchButton2.setImageResource(touni);
		searchButton3.setImageResource(fromuni);
		searchButton2.setOnClickListener(new FindToUnicodeListener(searchField));
		searchButton3.setOnClickListener(new FindFromUnicodeListener(searchField));

		final LinearLayout searchLinearLayout1 = root.findViewById(R.id.searchLinearLayout1);
		EditText replaceField = root.findViewById(R.id.searchEditText2);
		ImageView replaceDropdown = root.findViewById(R.id.searchImageView2);
		replaceDropdown.setImageResource(collapse);
		List<String> list1 = replaceHistory.getItems();
		
		if (list1.isEmpty())
			replaceDropdown.setVisibility(View.GONE);
		else
			replaceField.setText(list1.get(list1.size() - 1));
		
		ImageButton searchButton4 = root.findViewById(R.id.searchButton4);
		searchButton4.setImageResource(paste);
		searchButton4.setOnClickListener(new PasteReplaceTextListener(replaceField));
		ImageButton searchButton5 = root.findViewById(R.id.searchButton5);
		ImageButton searchButton6 = root.findViewById(R.id.searchButton6);
		searchButton5.setImageResource(touni);
		searchButton6.setImageResource(fromuni);
		searchButton5.setOnClickListener(new ReplaceToUnicodeListener(replaceField));
		searchButton6.setOnClickListener(new ReplaceFromUnicodeListener(replaceField));
		
		ImageView clear1 = root.findViewById(R.id.clearText1);
		ImageView clear2 = root.findViewById(R.id.clearText2);
		clear1.setImageResource(close);
		clear2.setImageResource(close);
		
		// The text watchers react only to changes, so the clear icons get their starting
		// visibility here.
		if (searchField.getText().length() == 0)
			clear1.setVisibility(View.GONE);
		
		if (replaceField.getText().length() == 0)
			clear2.setVisibility(View.GONE);
			
		clear1.setOnClickListener(new ClearFindTextListener(searchField));
		clear2.setOnClickListener(new ClearReplaceTextListener(replaceField));
		searchField.addTextChangedListener(new FindTextWatcher(clear1));
		replaceField.addTextChangedListener(new ReplaceTextWatcher(clear2));

		nameRadio = root.findViewById(R.id.searchRadioButton1);
		contentRadio = root.findViewById(R.id.searchRadioButton2);
		regexCheckBox = root.findViewById(R.id.searchCheckBox4);
		caseCheckBox = root.findViewById(R.id.searchCheckBox1);
		recursiveCheckBox = root.findViewById(R.id.searchCheckBox2);
		searchResultsCheckBox = root.findViewById(R.id.searchCheckBox3);
		replaceCheckBox = root.findViewById(R.id.searchCheckBox5);
		fileFilterCheckBox = root.findViewById(R.id.searchCheckBox6);
		// Saved defaults: content search off, regex off, case-sensitive off, recursive on.
		contentRadio.setChecked(AppSettings.getPrefBoolean(context, "search_rb2", false));
		regexCheckBox.setChecked(AppSettings.getPrefBoolean(context, "search_reg", false));
		caseCheckBox.setChecked(AppSettings.getPrefBoolean(context, "search_cb", false));
		recursiveCheckBox.setChecked(AppSettings.getPrefBoolean(context, "search_rec", true));
		fileFilterCheckBox.setChecked(fileFilter != null);
		// Searching inside earlier results is offered only when a stored list has entries.
		if (!hasNoResults()) {
			searchResultsCheckBox.setVisibility(View.VISIBLE);
		} else {
			searchResultsCheckBox.setVisibility(View.GONE);
		}
		// Replace, file filter and charset only apply to content search, so they start enabled
		// only when contentRadio is checked.
		replaceCheckBox.setEnabled(contentRadio.isChecked());
		fileFilterCheckBox.setEnabled(contentRadio.isChecked());
		replaceCheckBox.setText(context.getString(R.string.replace).toLowerCase());
		regexCheckBox.setText(context.getString(R.string.search_regexp).toLowerCase());

		final Spinner sp = root.findViewById(R.id.searchSpinner1);
		final String[] arr = context.getResources().getStringArray(R.array.charsets);
		int pos = 0;
		// Preselects the current charset; if it is not in the array, position 0 is used.
		for (int i = 0; i < arr.length; i++) {
			if (arr[i].equals(charset)) {
				pos = i;
				break;
			}
		}
		sp.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, arr));
		sp.setSelection(pos);
		sp.setOnItemSelectedListener(new CharsetSelectListener(arr));
		sp.setEnabled(contentRadio.isChecked());

		// The help text lists the extensions that a content search reads.
		String linkInfo =  context.getString(R.string.search_info, AppUtils.join(Toaster.EXTENSIONS, ", "));

		nameRadio.setOnClickListener(new ReplaceModeOffListener(sp, searchLinearLayout1, searchField, buttons));
		contentRadio.setOnClickListener(new ReplaceModeOnListener(sp));
		replaceCheckBox.setOnClickListener(new ReplaceToggleListener(searchLinearLayout1, replaceField, buttons, searchField));
		fileFilterCheckBox.setText(context.getString(R.string.file_filter).toLowerCase());
		fileFilterCheckBox.setOnClickListener(new FileFilterClickListener());
		
		searchDropdown.setOnClickListener(new FindHistoryClickListener(searchDropdown, searchField));
		searchDropdown.setOnLongClickListener(new FindHistoryLongClickListener(searchDropdown));
		replaceDropdown.setOnClickListener(new ReplaceHistoryClickListener(replaceDropdown, replaceField));
		replaceDropdown.setOnLongClickListener(new ReplaceHistoryLongClickListener(replaceDropdown));

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setView(root);
		builder.setTitle(R.string.search_files);
		builder.setPositiveButton(R.string.find, new SearchConfirmListener(searchField, replaceField, path));
		builder.setNegativeButton(R.string.cancel, new DismissListener());
		// The neutral button's handler is set directly on the Button in onShow, so clicking it
		// does not close this dialog.
		builder.setNeutralButton(R.string.minfo, null);
		AlertDialog dialog = builder.create();
		// ADJUST_RESIZE shrinks the window so that the fields stay visible above the keyboard.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		dialog.setOnShowListener(new SearchDialogShowListener(searchField, buttons, dialog, linkInfo));
		dialog.show();
	}

	/**
	 * Starts a search without the dialog: recursive, case-sensitive, content mode, no replace.
	 * Regex is on only when query2 is given, and then query2 also runs as the second chained pass.
	 * freshSearch is set so the results view does not record history.
	 */
	public void startSearch(String query, String root, String query2) {
		replacement = "";
		FileSearcher.this.query = query;
		regex = query2 != null;
		caseInsensitive = false;
		sequential = false;
		recursive = true;
		searchInResults = false;
		replaceMode = false;
		freshSearch = true;
		SearchTask task = new SearchTask();
		task.setQuery(query2);
		try {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, root);
		} catch (RejectedExecutionException ignored) {
			Toaster.showToast(context, R.string.error_try_again);
		}
	}

	public void showResults(List<SearchResult> list) {
		// A null or empty list only shows a not-found toast and leaves the stored results as they
		// were.
		if (list != null && !list.isEmpty()) {
			FileListView listView = new FileListView(context, fragment, query);
			// freshSearch is true only for searches started by startSearch.
			listView.setRecordHistory(!freshSearch);
			listView.setType(sequential);
			listView.addItems(list);
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(listView);
			// The title is the search_result text followed by the count in parentheses, for
			// example "<text> (3)" for three entries.
			builder.setTitle(new StringBuffer()
								.append(new StringBuffer()
									 .append(new StringBuffer().append(context.getString(R.string.search_result)).append(" (").toString())
									 .append(list.size()).toString())
								.append(")").toString());
			builder.setPositiveButton(R.string.close_cur, new DismissListener2());
			if (list.size() > 0) {
				// The shown list becomes the stored results, which back search-in-results,
				// showLastResults and the reset button.
				results = list;
				builder.setNeutralButton(R.string.search_reset, new ResetResultsListener());
			}
			AlertDialog dialog = builder.create();
			listView.setDialog(dialog);
			dialog.show();
		} else {
			Toaster.showToast(context, R.string.not_found);
		}
	}

	/**
	 * Called on the task's background thread. It walks the tree and submits one job per candidate
	 * file, checking cancelled before each submit. When searching in results, path is not listed;
	 * the stored result list is read once and not walked further.
	 */
	public void submitSearch(ExecutorService executor, File path, SearchTask task) {
		if (!cancelled) {
			File[] list;
			if (searchInResults) {
				// Only stored entries that are regular files are used, with the glob filter
				// applied.
				list = filterFilesOnly(getResults(), false);
			} else {
				list = path.listFiles(new DirectoryNameFilter());
			}

			if (list != null) {
				for (int i = 0; i < list.length; i++) {
					File f = list[i];
					if (cancelled) {
						break;
					} else {
						// submit returns at once; the job runs on a pool worker and reports
						// through task.addResult.
						executor.submit(new FileSearchJob(f, task));
					}
				}
			}
			
			File[] children;
			
			// Recursion happens only during a live walk of the tree, never over stored results.
			if (recursive && !searchInResults) {
				if (searchInResults) {
					children = filterFilesOnly(getResults(), true);
				} else {
					children = path.listFiles(new DirectoryFileFilter());
				}

				if (children != null) {
					for (int i = 0; i < children.length; i++) {
						submitSearch(executor, children[i], task);
					}
				}
			}

		}
	}

	public void clearResults() {
		results = new ArrayList<>();
	}

	/**
	 * True when there is no stored list or it is empty.
	 */
	public boolean hasNoResults() {
		return results == null || results.size() == 0;
	}

	/**
	 * Returns the stored list object itself, so callers see the same list that showResults last
	 * assigned.
	 */
	public List<SearchResult> getResults() {
		return results;
	}

	/**
	 * Entries that fail the regex or substring test are dropped, and an invalid pattern drops every
	 * entry.
	 */
	private File[] filterFileNames(File[] src, String query, boolean ignoreCase, boolean regexp) {
		if (src != null) {
			List<File> result = new ArrayList<>();
			for (int i = 0; i < src.length; i++) {
				File f = src[i];
				String fileName = f.getName();
				
				if (regexp) {
					try {
						Pattern p = Pattern.compile(query,
													ignoreCase 
													? Pattern.CASE_INSENSITIVE | Pattern.MULTILINE 
													: Pattern.MULTILINE);
						if (p.matcher(fileName).find()) {
							result.add(f);
						}
					} catch (Exception ignored) {
					}
				} else if (ignoreCase && fileName.toLowerCase().indexOf(query.toLowerCase()) >= 0 || !ignoreCase && fileName.indexOf(query) >= 0) {
					result.add(f);
				}
			}
			return result.toArray(new File[result.size()]);
		} else {
			return null;
		}
	}

}
