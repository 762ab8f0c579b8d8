/*
 * Backs the editor's pager with a list of open tabs, each supplying an Editor view, and routes
 * menu, search, replace, save and close requests to the tab at a given index. One shared instance
 * holds the tabs, the context and listener given by setup, the owning EditorFragment and a package
 * node. setup and setFragment must run before any method that shows a dialog or calls back into
 * the fragment. Closing first checks for unsaved edits and, if there are any, asks whether to
 * save; removeTab then trims the list and informs the pager and fragment. Save As builds a dialog
 * with a folder browser and a charset choice, then writes the editor text to the chosen file.
 */
package ru.solranor.apktool.fragment.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.fragment.EditorFragment;
import ru.solranor.apktool.fragment.apps.PackageNode;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.FileBrowser;
import ru.solranor.apktool.util.IconDrawer;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.res.ResourceUtils;
import ru.solranor.apktool.view.Editor;
import ru.solranor.apktool.view.EditorPager;
import ru.solranor.apktoom.R;

public class EditorTabAdapter extends PagerAdapter {

	/**
	 * Default edit mode passed to each tab that addTab creates; setEditable also pushes a new
	 * value to the tabs already open.
	 */
	private boolean editable = true;

	private Editor.EditorListener el = null;

	private Context c;

	private List<EditorTab> tabs = new ArrayList<>();

	private PackageNode host;

	private EditorFragment f;

	/**
	 * Shared instance; the constructor is package-private, so classes outside this package can
	 * only use this field.
	 */
	public static final EditorTabAdapter instance = new EditorTabAdapter();

	EditorTabAdapter() {}

	/**
	 * Sets the edited flag on every tab except t, compared with equals; used when discarding
	 * changes for a close-others request.
	 */
	private void updateEditedExcept(EditorTab t, boolean edited) {
		for (EditorTab rt : tabs) {
			if (!rt.equals(t)) rt.setEdited(edited);
		}
	}

	private void updateEdited(boolean edited) {
		for (EditorTab t : tabs) {
			t.setEdited(edited);
		}
	}

	@Override
	public int getCount() {
		return tabs.size();
	}

	/**
	 * If an open tab's uri matches, returns that tab's index so the same uri does not get a second
	 * tab. Otherwise appends a new tab, notifies the pager before opening it, and returns the last
	 * index.
	 */
	public int addTab(ContentResolver cr, Uri u, boolean newFile) {
		for (EditorTab t : tabs) { 
			if (t.matchesUri(u)) return tabs.indexOf(t);
		}
		EditorTab t = new EditorTab(cr, u, c, editable, newFile, el);
		tabs.add(t);
		notifyDataSetChanged();
		t.open();
		return tabs.size() - 1;
	}

	/**
	 * ViewPager calls this after notifyDataSetChanged. Matching by Editor identity keeps a
	 * surviving page at its index, and POSITION_NONE for an editor no longer in the list makes the
	 * pager destroy that page.
	 */
	@Override
	public int getItemPosition(Object object) {
		for (EditorTab t : tabs) {
			if (t.getEditor() == object) return tabs.indexOf(t);
		}
		return POSITION_NONE;
	}

	@Override
	public CharSequence getPageTitle(int i) {
		// An out-of-range index yields an empty title instead of throwing.
		if (i >= tabs.size()) return "";
		EditorTab t  = tabs.get(i);
		CharSequence ss = t.getTitle();
		// An edited tab gets a trailing asterisk, e.g. a tab titled Main.java with unsaved edits
		// reads Main.java*.
		return !t.isEdited() ? ss : new StringBuffer().append(ss).append("*").toString();
	}

	/**
	 * The page object is the tab's Editor view itself, which is why isViewFromObject compares by
	 * identity and destroyItem casts the object to View.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		EditorTab t = tabs.get(position);
		Editor e = t.getEditor();
		container.addView(e);
		return e;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	public void saveOthers(EditorTab tt) {
		for (EditorTab t : tabs) {
			if (!t.equals(tt)) t.save();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Uses an explicit iterator so unmodified tabs can be removed inside the loop without a
	 * ConcurrentModificationException, closing each one first. The fragment must be set, since
	 * onTabsChanged is called unconditionally.
	 */
	public void closeUnmodified() {
		Iterator<EditorTab> it = tabs.iterator();
		while (it.hasNext()) {
			EditorTab t = it.next();
			if (!t.isModified()) {
				t.close();
				it.remove();
			}
		}
		f.onTabsChanged();
		notifyDataSetChanged();
	}

	/**
	 * Only a tab whose uri equals Uri.fromFile of the given file counts as open.
	 */
	public boolean isOpen(File file) {
		Uri u = Uri.fromFile(file);
		for (EditorTab t : tabs) {
			if (t.getUri().equals(u)) return true;
		}
		return false;
	}

	public void reloadTab(int index) {
		if (tabs.size() != 0 && index < tabs.size()) tabs.get(index).reload();
	}

	public void undo(int index) {
		if (tabs.size() != 0 && index < tabs.size()) tabs.get(index).selectAll();
	}

	/**
	 * An index past the end falls back to the first tab; with no tabs nothing happens.
	 */
	public void selectTab(int index) {
		if (tabs.size() != 0) {
			if (index >= tabs.size()) index = 0;
			tabs.get(index).open();
		}
	}

	public void setEdited(int index, boolean edited) {
		if (index < tabs.size()) tabs.get(index).getEditor().setEdited(edited);
	}

	public void setEditedAll(boolean edited) {
		for (EditorTab t : tabs) {
			t.getEditor().setEdited(edited);
		}
	}

	/**
	 * Choice 0 drops only the tab at position; choice 1 clears the list and puts that tab back
	 * alone; any other value clears every tab. The pager is then notified, the fragment gets the
	 * new count, and the activity moves to page 0, with any exception from that last step ignored.
	 */
	public void removeTab(int position, int choice) {
		if (position < tabs.size()) {
			EditorTab t = tabs.get(position);
			if (choice == 0) tabs.remove(t);
			else {
				tabs.clear();
				if (choice == 1) tabs.add(t);
			}
			notifyDataSetChanged();
			f.setTabCount(getCount());
			try {
				MainActivity.getInstance().setPage(0);
			} catch (Exception e) {}
		}
	}

	// choice: 0 closes this tab, 1 closes all other tabs, anything else closes all tabs
	public void closeTab(final int position, final int choice) {
		// An index past the end is ignored.
		if ( position < tabs.size() ) {
			final EditorTab t = tabs.get(position);
			// A single unedited tab closes at once, with no prompt.
			if (choice == 0 && !t.isEdited()) {
				removeTab(position, choice);
				if (f != null) f.updateMenu();
			} else {
				// ed becomes true once any tab that this choice would close has unsaved edits; for
				// choice 1 the kept tab t is skipped.
				boolean ed = false;
				switch (choice) {
					case 0:
						ed = t.isEdited();
						break;
					case 1:
						Iterator<EditorTab> it = tabs.iterator();
						while (it.hasNext()) {
							EditorTab tt = it.next();
							if (!t.equals(tt) && tt.isEdited()){
								ed = true;
								break;
							}
						}
						break;
					default:
						Iterator<EditorTab> rt = tabs.iterator();
						while (rt.hasNext()) {
							if (rt.next().isEdited()) {
								ed = true;
								break;
							}
						}
				}

				// Yes saves the affected tabs before removing them, No clears their edited flags
				// and removes them, and Cancel has a null listener, so it only dismisses the
				// prompt and leaves every tab open.
				if (ed) new AlertDialog.Builder(c)
					.setTitle(R.string.save_file)
					.setMessage(R.string.save_file_msg)
					.setPositiveButton(R.string.yes,
							new SaveChoiceListener(choice, t, position))
					.setNegativeButton(R.string.no,
							new DiscardChoiceListener(choice, t, position))
					.setNeutralButton(R.string.cancel, null)
					.create()
					.show();
				else {
					removeTab(position, choice);
					// The fragment menu is refreshed only for a single-tab close, as in the save
					// and discard listeners.
					if (choice == 0 && f != null) f.updateMenu();
				}
			}
		}
	}

	public void updateMenuItem(int index, MenuItem item) {
		if (tabs.size() != 0 && index < tabs.size()) tabs.get(index)
			.updateMenu(item);
	}

	/**
	 * With no tabs the item is hidden; an index past the end of a non-empty list leaves its
	 * visibility unchanged.
	 */
	public void setMenuVisible(int i, MenuItem item) {
		if (tabs.size() == 0) item.setVisible(false);
		else if (i < tabs.size()) {
			item.setVisible(true);
			tabs.get(i).applyMenu(item);
		}
	}

	public EditorFragment getFragment() {
		return f;
	}

	public void prepareMenu(int split, MenuItem item) {
		if (tabs.size() != 0 && split < tabs.size()) {
			tabs.get(split).prepareMenu(item);
		}
	}

	public void setSearchView(int split, SearchView sview) {
		if (tabs.size() != 0 && split < tabs.size()) tabs
			.get(split).getEditor().setSearchView(sview);
	}

	public void findNext(int split,String search, boolean matchCase,boolean wholeWord,boolean regex, boolean scroll) {
		if (tabs.size() != 0 && split < tabs.size()) {
			int caret = tabs.get(split).getEditor().getCaretPosition();
			tabs.get(split).getEditor().findNext( search, caret, matchCase, wholeWord, regex, scroll);
		}
	}

	/**
	 * The search starts one character before the caret, and a further selection length back when
	 * there is a selection, so the selected match itself is skipped. For example, caret 20 with a
	 * 5-character selection gives 20 - 1 - 5 = 14.
	 */
	public void findPrevious(int split,String search, boolean matchCase,boolean wholeWord,boolean regex, boolean scroll) {
		if (tabs.size() != 0 && split < tabs.size()) {
			int caret = tabs.get(split).getEditor().getCaretPosition() -1;
			Editor e = tabs.get(split).getEditor();
			if (e.hasSelection()) {
				caret = caret - e.getSelection().length();
			}
			e.findPrevious( search, caret, matchCase, wholeWord, regex, scroll);
		}
	}

	/**
	 * Replacement only happens in tabs whose canSave is true; the start offset is computed as in
	 * findPrevious.
	 */
	public void replaceNext(int split, String search, String next,boolean matchCase,boolean wholeWord,boolean regex) {
		if (tabs.size() != 0 && split < tabs.size()) {
			EditorTab tab = tabs.get(split);
			if (tab.canSave()) {
				Editor e = tabs.get(split).getEditor();
				int caret = e.getCaretPosition() - 1;
				if (e.hasSelection()) caret = caret - e.getSelection().length();
				e.replaceNext(search, next, caret, matchCase, wholeWord, regex);
			}
		}
	}

	public void replaceAll(int split, String search, String next,boolean matchCase,boolean wholeWord,boolean regex) {
		if (tabs.size() != 0 && split < tabs.size()) {
			EditorTab tab = tabs.get(split);
			if (tab.canSave()) {
				int caret = tabs.get(split).getEditor().getCaretPosition();
				tabs.get(split).getEditor().replaceAll(search, next, caret, matchCase, wholeWord, regex);
			}
		}
	}

	public void setFragment(EditorFragment f) {
		this.f = f;
	}

	public void setHost(PackageNode node) {
		this.host = node;
	}

	/**
	 * Shares the adapter lock with reset; with no host set it does nothing.
	 */
	public synchronized void refresh() {
		if (host != null) host.clearChildren();
	}

	/**
	 * Empties the tab list and forgets the host, then notifies the pager so its pages are rebuilt.
	 */
	public synchronized void reset() {
		tabs.clear();
		host = null;
		notifyDataSetChanged();
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
		for (EditorTab t : tabs) {
			t.setEditable(editable);
		}
	}

	public EditorPager getPager() {
		return f.getPager();
	}

	public String getTabName(int split) {
		// Null for an empty list or an index past the end.
		return tabs.size() == 0 ? null : split >= tabs.size() ? null : tabs.get(split).getName();
	}

	public Uri getUri(int split) {
		return tabs.size() == 0 ? null : split >= tabs.size() ? null : tabs.get(split).getUri();
	}

	public boolean hasUnsaved() {
		for (EditorTab t : tabs) {
			if (t.isEdited()) return true;
		}
		return false;
	}

	public boolean hasChanges() {
		for (EditorTab t : tabs) {
			if (t.isEdited()) return true;
		}
		return false;
	}

	public void refreshEditors() {
		for (EditorTab t : tabs) {
			t.getEditor().refreshEditor();
		}
	}

	/**
	 * Stores the context and listener used by later addTab calls and dialogs, and hands them to
	 * the tabs already open.
	 */
	public void setup(Context c, Editor.EditorListener el) {
		this.el = el;
		this.c = c;
		for (EditorTab t : tabs) {
			t.setup(c, el);
		}
	}

	public void redo(int split) {
		if (tabs.size() != 0 && split < tabs.size()) {
			tabs.get(split).saveQuietly();
		}
	}

	public void saveTabFile(int split) {
		if ( split < tabs.size() ) {
			tabs.get(split).save();
		}
	}

	public boolean isLocked(int split) {
		return tabs.size() != 0 && split < tabs.size() && tabs.get(split).isLocked();
	}

	public boolean canUndo(int split) {
		return tabs.size() != 0 && split < tabs.size() && tabs.get(split).canUndo();
	}

	public boolean canRedo(int split) {
		return tabs.size() != 0 && split < tabs.size() && tabs.get(split).canRedo();
	}

	public boolean canSave(int split) {
		return tabs.size() != 0 && split < tabs.size() && tabs.get(split).canSave();
	}

	/**
	 * Save As is offered only for a new tab that is not backed by an existing file.
	 */
	public boolean canSaveAs(int split) {
		return tabs.size() != 0 && split < tabs.size() && tabs.get(split).isNewFile()
				&& !tabs.get(split).isExisting();
	}

	public boolean isEdited(int split) {
		return tabs.size() != 0 && split < tabs.size() && tabs.get(split).isEdited();
	}

	public void applyString(int split, String s) {
		if (tabs.size() != 0 && split < tabs.size()) tabs.get(split).applyString(s);
	}

	/**
	 * Exceptions from the tab are printed and swallowed, so a failed set does not reach the
	 * caller.
	 */
	public void setContent(int split, String text) {
		if (split < tabs.size()) {
			try {
				tabs.get(split).setContent(text);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void setSelection(int split, int start, int end) {
		if (tabs.size() != 0 && split < tabs.size()) tabs.get(split).setSelection(start,end);
	}

	public void focusTab(int split) {
		if (split < tabs.size()) tabs.get(split).setFocused(true);
	}

	/**
	 * Builds the Save As dialog. The name field is prefilled with the tab title, and the folder
	 * field gets a default from the sources below. The dialog also has a folder-browse button, a
	 * charset spinner starting at its first entry, and an open-in-editor check box.
	 */
	public void showSaveAsDialog(int split) {
		if (split < tabs.size()) {
			final EditorTab t = tabs.get(split);
			View v = LayoutInflater.from(c).inflate(R.layout.save_as, null);
			final EditText etn = (EditText) v.findViewById(R.id.saveasEditText1);
			etn.setText(t.getTitle());
			etn.setHint(t.getTitle());
			File f = t.getFile();
			final EditText etp = (EditText) v.findViewById(R.id.saveasEditText2);
			// A file lying directly in the app cache directory does not supply the default folder;
			// the next choices are Prefs.lastDirectory, then the external storage root.
			if (f != null && !f.getParentFile().equals(c.getCacheDir())) {
				etp.setText(f.getParentFile().getAbsolutePath());
				etp.setHint(f.getParentFile().getAbsolutePath());
			} else if (Prefs.lastDirectory != null) {
				etp.setText(Prefs.lastDirectory);
				etp.setHint(Prefs.lastDirectory);
			} else {
				etp.setText(Environment.getExternalStorageDirectory().getAbsolutePath());
				etp.setHint(Environment.getExternalStorageDirectory().getAbsolutePath());
			}
			ImageButton ib = (ImageButton) v.findViewById(R.id.saveasImageButton1);
			// The icon is opaque black on the light theme and opaque dark grey on the dark theme.
			int color = !Prefs.darkTheme ? 0xff000000 : 0xff444444;
			ib.setImageBitmap(new IconDrawer(
						this.c).createIcon(color, R.drawable.ic_folder, 24, 16, 0));
			ib.setOnClickListener(new BrowseClickListener(etp, etn));
			Spinner sp = (Spinner) v.findViewById(R.id.saveasSpinner1);
			final String[] charsets = c.getResources().getStringArray(R.array.charsets);
			sp.setAdapter(new ArrayAdapter<>(c, android.R.layout.simple_spinner_dropdown_item,
						charsets));
			sp.setSelection(0);
			CheckBox cb = (CheckBox) v.findViewById(R.id.saveasCheckBox1);
			cb.setText(c.getString(R.string.open_in_editor).toLowerCase());

			AlertDialog d = new AlertDialog.Builder(c)
					.setTitle(R.string.save_as)
					.setView(v)
					.setPositiveButton(R.string.save, new SaveFileListener(etp,etn,t, charsets, sp, cb))
					.setNegativeButton(R.string.cancel, null)
					.create();

			// Asks for the soft keyboard as soon as the dialog shows, since NameFocusListener then
			// focuses the name field.
			d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			d.setOnShowListener(new NameFocusListener(etn, t));
			d.show();
		}
	}

	/**
	 * Opens a FileBrowser dialog at the typed folder. The same PathUpdateRunnable serves as the
	 * browser's callback and as the Select action, copying a picked folder, or a picked file's
	 * name and parent folder, back into the Save As fields.
	 */
	class BrowseClickListener implements View.OnClickListener {

		private final EditText etp, etn;

		BrowseClickListener(EditText etp, EditText etn) {
			this.etp = etp;
			this.etn = etn;
		}

		public void onClick(View v) {
			final FileBrowser fb = new FileBrowser(c);

			Runnable runnable = new PathUpdateRunnable(fb, etp, etn);

			fb.init();
			fb.setCallback(runnable);
			fb.setPath(etp.getText().toString());
			fb.load();

			AlertDialog.Builder bd = new AlertDialog.Builder(c);
			bd.setCustomTitle(fb.getView());
			bd.setView(fb);

			bd.setPositiveButton(R.string.mselect, new RunAndDismissListener(runnable));
			bd.setNegativeButton(R.string.cancel, null);
			// The null listener is replaced in ButtonShowListener once the dialog shows, so
			// tapping this button opens the storage menu instead of closing the dialog.
			bd.setNeutralButton("/...", null);
			// Not cancelable, so back presses go to BackKeyListener, which navigates up before
			// dismissing.
			bd.setCancelable(false);

			bd.setOnKeyListener(new BackKeyListener(fb));

			AlertDialog d = bd.create();
			d.setOnShowListener(new ButtonShowListener(d, fb));
			fb.setDialog(d);
			d.show();
		}

		class PathUpdateRunnable implements Runnable {

			private final EditText edp, edn;

			private final FileBrowser fb;

			PathUpdateRunnable(FileBrowser fb, EditText edp, EditText edn) {
				this.fb = fb;
				this.edp = edp;
				this.edn = edn;
			}

			@Override
			public void run() {
				// A path that is neither an existing directory nor an existing file leaves both
				// fields unchanged.
				File f = new File(fb.getPath());
				if (f.isDirectory()) {
					edp.setText(fb.getPath());
				} else if (f.isFile()) {
					edn.setText(f.getName());
					edp.setText(f.getParentFile().getAbsolutePath());
				}
			}
		}

		class ButtonShowListener implements DialogInterface.OnShowListener {

			private final AlertDialog d;

			private final FileBrowser fb;

			ButtonShowListener(AlertDialog d, FileBrowser fb) {
				this.d = d;
				this.fb = fb;
			}

			@Override
			public void onShow(DialogInterface p1) {
				d.getButton(AlertDialog.BUTTON_NEUTRAL)
					.setOnClickListener(new ShowFilesMenuListener(fb));
			}

			class ShowFilesMenuListener implements View.OnClickListener {

				private final FileBrowser fb;

				ShowFilesMenuListener(FileBrowser fb) {
					this.fb = fb;
				}

				/**
				 * Adds one menu item per storage volume path; a null list shows no menu.
				 */
				public void onClick(View v) {
					String[] ss = FileActions.getStorageVolumes(c);
					if (ss == null) return;
					PopupMenu pop = new PopupMenu(c, v);
					// menu item ids for the storage roots start at 1100
					for (int i = 0; i < ss.length; i++) {
						pop.getMenu().add(0, i + 1100, 0, ss[i])
							.setOnMenuItemClickListener(new FileSelectListener(fb));
					}
					pop.show();
				}

				class FileSelectListener implements MenuItem.OnMenuItemClickListener {

					private final FileBrowser fb;

					FileSelectListener(FileBrowser fb) {
						this.fb = fb;
					}

					@Override
					public boolean onMenuItemClick(MenuItem p1) {
						// The item title is the volume path, so it is turned back into a File to
						// navigate to.
						File f = new File(p1.getTitle().toString());
						fb.navigateTo(f);
						return true;
					}
				}
			}
		}

		class RunAndDismissListener implements DialogInterface.OnClickListener {

			private final Runnable runnable;

			RunAndDismissListener(Runnable runnable) {
				this.runnable = runnable;
			}

			@Override
			public void onClick(DialogInterface p1, int p2) {
				runnable.run();
				p1.dismiss();
			}
		}

		class BackKeyListener implements DialogInterface.OnKeyListener {

			private final FileBrowser fb;

			BackKeyListener(FileBrowser fb) {
				this.fb = fb;
			}

			@Override
			public boolean onKey(DialogInterface p1, int p2, KeyEvent p3) {
				// Handles only the release of an uncanceled back press. It goes up one folder if
				// the browser can; otherwise it dismisses the dialog and returns false.
				if (p2 == KeyEvent.KEYCODE_BACK && p3.getAction() == KeyEvent.ACTION_UP
					&& !p3.isCanceled()) {
					boolean handled = fb.goUp();
					if (!handled) p1.dismiss();
					return handled;
				}
				return false;
			}
		}
	}

	class DiscardChoiceListener implements DialogInterface.OnClickListener {

		private final int choice;

		private final EditorTab tab;

		private final int index;

		DiscardChoiceListener(int choice, EditorTab tab, int index) {
			this.choice = choice;
			this.tab = tab;
			this.index = index;
		}

		/**
		 * Cancels the prompt, clears the edited flag on the tabs this choice closes (choice 1
		 * leaves the kept tab's flag alone), then removes them without saving.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			switch(choice) {
				case 0:
					tab.setEdited(false);
					break;
				case 1:
					updateEditedExcept(tab, false);
					break;
				case 2:
					updateEdited(false);
			}

			removeTab(index, choice);

			if (choice == 0 && f != null) f.updateMenu();
		}
	}

	class NameFocusListener implements DialogInterface.OnShowListener {

		private final EditText etn;

		private final EditorTab t;

		NameFocusListener(EditText etn, EditorTab t) {
			this.etn = etn;
			this.t = t;
		}

		@Override
		public void onShow(DialogInterface p1) {
			// Puts the caret just before the extension, ready for a new base name: a title
			// Foo.smali gives index 3. A new, non-existing file first has its extension replaced
			// with .java, keeping that same caret index. A title with no dot puts the caret at the
			// end.
			etn.requestFocus();
			String name = t.getTitle().toString();
			int index = name.lastIndexOf('.');
			if (index >= 0) {
				if (t.isNewFile() && !t.isExisting()) {
					etn.setText(new StringBuffer(name.substring(0, index))
							.append(".java").toString());
				}
				etn.setSelection(index);
			} else etn.setSelection(name.length());
		}
	}

	class SaveChoiceListener implements DialogInterface.OnClickListener {

		private final int choice;

		private final EditorTab tab;

		private final int index;

		SaveChoiceListener(int choice, EditorTab tab, int index) {
			this.choice = choice;
			this.tab = tab;
			this.index = index;
		}

		/**
		 * After cancelling the prompt, saves the tabs this choice would close (choice 1 saves
		 * every tab except the kept one), then removes them.
		 */
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
			switch(choice) {
				case 0:
					tab.save();
					break;
				case 1:
					saveOthers(tab);
					break;
				case 2:
					saveAll();
					break;
			}

			removeTab(index, choice);

			if (choice == 0 && f != null) f.updateMenu();
		}
	}

	class SaveFileListener implements DialogInterface.OnClickListener {

		private final EditText etp, etn;

		private final EditorTab t;

		private final String[] charsets;

		private final Spinner sp;

		private final CheckBox cb;

		SaveFileListener(EditText etp, EditText etn, EditorTab t, String[] charsets, Spinner sp, CheckBox cb) {
			this.etp = etp;
			this.etn = etn;
			this.t = t;
			this.charsets = charsets;
			this.sp = sp;
			this.cb = cb;
		}

		/**
		 * Adds a slash to the folder if it lacks one, e.g. /sdcard and a.txt give /sdcard/a.txt.
		 * Writes the editor text in the charset chosen in the spinner, refreshes the file list,
		 * and opens the file if the box is checked. Any failure shows an error toast, and the
		 * dialog is dismissed either way.
		 */
		@Override
		public void onClick(DialogInterface p1, int p2) {
			try {
				String dir = etp.getText().toString();
				if (!dir.endsWith("/")) dir += "/";
				File file = new File(dir + etn.getText().toString());
				ResourceUtils.writeFile(file, t.getEditor().getText()
						.toString(), charsets[sp.getSelectedItemPosition()]);
				Toaster.show(c, R.string.success);
				MainActivity.getInstance().refreshFileList();
				if (cb.isChecked()) f.openFile(file);
			} catch (Exception e) {
				Toaster.showError(c, c.getString(R.string.errorf, e.getMessage()));
			}
			p1.dismiss();
		}
	}

	public void saveAll() {
		for (EditorTab t : tabs) t.save();
		Toaster.show(c, R.string.all_files_saved);
	}

	/**
	 * Closes tabs with no modifications and unfocuses the rest; with no tabs it does nothing, so
	 * the fragment callback in closeUnmodified is skipped.
	 */
	public void closeAll() {
		if (tabs.size() != 0) {
			closeUnmodified();
			for (EditorTab t : tabs) t.setFocused(false);
		}
	}
}
