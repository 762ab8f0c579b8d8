/*
 * Keeps an ordered list of SmaliEditor pages, one per open file URI, and feeds each page's Editor
 * view to a ViewPager, so a page's list index is its pager position. One shared instance serves
 * the editor: setup supplies the context and edit-state listener that new pages receive, and
 * setFragment links the fragment that removePage, closeUnmodified and getPager call without a null
 * check. Most per-page methods take a position and do nothing, or return false or null, when it is
 * at or past the page count. Closing goes through closePage, which may show a save/discard dialog
 * whose listeners save or clear flags and then call removePage. showSaveAsDialog builds a Save As
 * form with a nested folder browser.
 */
package ru.solranor.apktoom.fragment.editor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.EditorFragment;
import ru.solranor.apktoom.fragment.apps.TreeNode;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.FileBrowserList;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.IconCache;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.files.ResourceUtils;
import ru.solranor.apktoom.view.Editor;
import ru.solranor.apktoom.view.EditorPager;

/**
 * Each pager item is the page's Editor view itself, so isViewFromObject compares by identity and
 * getItemPosition looks that view up in the list.
 */
public class EditorPagerAdapter extends PagerAdapter {

    /**
     * Shared adapter; the package-private constructor keeps other packages from creating more.
     */
    public static final EditorPagerAdapter INSTANCE = new EditorPagerAdapter();

    /**
     * Set by setup; used for new pages, dialogs, inflation and toasts.
     */
    private Context context;
    private EditorFragment fragment;
    /**
     * Stays null until setup runs; passed to every page opened afterwards.
     */
    private Editor.EditStateListener editorListener = null;
    /**
     * Default editability handed to new pages; setEditable also pushes it to open pages.
     */
    private boolean editable = true;
    private List<SmaliEditor> pages = new ArrayList<>();
    /**
     * Only notifyChanged uses it, to clear its children; clearAll drops it.
     */
    private TreeNode tabListener;

    EditorPagerAdapter(){}

    /**
     * Pages are matched with equals, so only mainPage keeps its flag; the discard dialog uses this
     * when it closes every other page.
     */
    private void setOthersEdited(SmaliEditor mainPage, boolean flag) {
        for(SmaliEditor page : pages) {
    		if (!page.equals(mainPage))
    		    page.setEdited(flag);
    	}
    }

    private void setAllEditFlags(boolean flag) {
        for(SmaliEditor page : pages)
    		page.setEdited(flag);
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    /**
     * A URI that is already open returns that page's index, so no duplicate page is made.
     * Otherwise the page is appended and its index returned: with 2 pages open, a new file gets
     * index 2.
     */
    public int openPage(ContentResolver cont, Uri uri, boolean readonly) {
    	for(SmaliEditor page : pages) {
    	    if (page.isSameFile(uri))
    		    return pages.indexOf(page);
    	}
    	SmaliEditor page = new SmaliEditor(cont, uri, context, editable, readonly, editorListener);
    	pages.add(page);
    	// Notifies the pager before focusing, so it already counts the new page.
    	notifyDataSetChanged();
        page.requestEditorFocus();
    	return pages.size() - 1;
    }

    /**
     * The pager calls this after notifyDataSetChanged. The view's current index is returned, so
     * after page 0 is removed the former page 1 reports 0. A view with no page gets POSITION_NONE,
     * which makes the pager destroy it.
     */
    @Override
    public int getItemPosition(Object ed) {
        for(SmaliEditor page : pages) {
            if (page.getEditor() == ed)
                return pages.indexOf(page);
		}
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int pos) {
        if (pos >= pages.size())
            return "";
        SmaliEditor p = pages.get(pos);
        CharSequence title = p.getTitle();
        // An unsaved page gets a trailing asterisk, e.g. "Foo.smali" becomes "Foo.smali*".
        if(p.canSave())
            title = new StringBuffer().append(title).append("*").toString();
        return title;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Attaches the page's editor and returns it as the item key; destroyItem detaches the same
        // view.
        SmaliEditor p = pages.get(position);
        Editor ed = p.getEditor();
        container.addView(ed);
        return ed;
    }

    // opt: 0 closes this page, 1 closes all other pages, otherwise closes all pages
    public void closePage(final int num, int opt) {
        if (num >= pages.size())
            return;
        final SmaliEditor page = pages.get(num);
        // An unmodified page closed on its own (opt 0) skips the dialog and goes to the else
        // branch. Closing several pages always checks for unsaved work first.
        if (opt != 0 || page.canSave()) {
        	boolean important = opt == 1;
            boolean can = false;
            // Keeping one page (opt 1) ignores that page, since it stays open; other options scan
            // every page, and with opt 0 that scan finds the page itself.
            if (important)
        	    for(SmaliEditor p : pages) {
        		    if (page.equals(p))
        		        continue;
        		    else if (p.canSave()) {
        		        can = true;
        		        break;
        		    }
        	    }
            else
        	    for(SmaliEditor p : pages) {
        		    if (p.canSave()) {
        		        can = true;
        		        break;
        		    }
        	    }
            // The option goes to the dialog listeners as their choice, so saving or discarding
            // covers the same pages that removePage then drops.
            int handler = opt;
            if (can) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.save_file);
                builder.setMessage(R.string.save_file_msg);
                builder.setPositiveButton(R.string.yes, new SaveChoiceListener(handler, page, num));
                builder.setNegativeButton(R.string.no, new DiscardChoiceListener(handler, page, num));
                // Cancel only closes the dialog; no page is removed.
                builder.setNeutralButton(R.string.cancel, (DialogInterface.OnClickListener) null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            else {
        	    removePage(num, opt);
        	    if (opt == 0 && fragment != null)
        		    fragment.performTitleClick();
        	}
        }
        else {
            // Single unmodified page: removed without asking.
            removePage(num, opt);
            if (fragment != null)
        	    fragment.performTitleClick();
        }
    }

    public void setSelection(int pos, int start, int end) {
    	if (pages.size() == 0 || pos >= pages.size())
    		return;
    	pages.get(pos).selectLines(start, end);
    }

    public void setMenuItemVisible(int pos, MenuItem item) {
        if (pages.size() == 0) {
            item.setVisible(false);
            return;
        }
        if (pos >= pages.size())
            return;
        item.setVisible(true);
        pages.get(pos).updateTranslateItem(item);
    }

    public void setSearchView(int pos, SearchView searchView) {
        if (pages.size() == 0 || pos >= pages.size())
            return;
        pages.get(pos).getEditor().setupGotoLineView(searchView);
    }

    public void setCharset(int pos, String name) {
        if (pages.size() == 0 || pos >= pages.size())
            return;
        pages.get(pos).setCharsetName(name);
    }

    /**
     * Only editable pages are changed. The search starts one character before the caret and is
     * moved back over any selection: caret 10 with a 4-character selection gives start 10 - 1 - 4
     * = 5.
     */
    public void replaceText(int pos, String search, String replace, boolean regexp, boolean casesens, boolean sshift) {
        if (pages.size() == 0 || pos >= pages.size())
            return;
        if (pages.get(pos).isEditable()) {
            Editor edit = pages.get(pos).getEditor();
            int start = edit.getCaretPosition() - 1;
            if (edit.hasSelection())
                start -= edit.getSelection().length();
            edit.replaceText(search, replace, start, regexp, casesens, sshift);
        }
    }

    /**
     * The search starts at the caret.
     */
    public void findNext(int page, String text, boolean shift, boolean stripes, boolean shiftm, boolean quests) {
        if (pages.size() == 0 || page >= pages.size())
            return;
        int lastpos = pages.get(page).getEditor().getCaretPosition();
        pages.get(page).getEditor().findNext(text, lastpos, shift, stripes, shiftm, quests);
    }

    /**
     * Puts the text in place of the page's selection, or at its caret.
     */
    public void insertText(int page, String text) {
        if (pages.size() == 0 || page >= pages.size())
            return;
        pages.get(page).getEditor().paste(text);
    }

    /**
     * Sets the flag through the editor, unlike setOthersEdited and setAllEditFlags, which call the
     * page.
     */
    public void setEdited(int pos, boolean flag) {
        if (pos >= pages.size())
            return;
        pages.get(pos).getEditor().setEdited(flag);
    }

    /**
     * Stores the context and listener for later pages and rebuilds the editor of each open page
     * against them.
     */
    public void setup(Context ctx, Editor.EditStateListener listener) {
        editorListener = listener;
        context = ctx;
        for(SmaliEditor page : pages)
            page.createEditor(ctx, listener);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view that instantiateItem added.
        container.removeView((View) object);
    }

    /**
     * Save option 1 of the close dialog: every page but mainPage is saved.
     */
    public void saveOthers(SmaliEditor mainPage) {
    	for(SmaliEditor page : pages) {
    		if (!page.equals(mainPage))
    		    page.save();
    	}
    }

    public void setFragment(EditorFragment fragment) {
        this.fragment = fragment;
    }

    public void setTabListener(TreeNode cb) {
    	tabListener = cb;
    }

    /**
     * Updates both the default for new pages and every open page.
     */
    public void setEditable(boolean edit) {
    	editable = edit;
		for(SmaliEditor page : pages)
		    page.setEditableState(edit);
    }
    @Override
    public boolean isViewFromObject(View p1, Object p2) {
        return p1 == p2;
    }


    /**
     * Compares each page's URI with the file: URI of the file; a page whose URI has another form
     * does not match.
     */
    public boolean isOpen(File file) {
    	Uri uri = Uri.fromFile(file);
    	for(SmaliEditor page : pages) {
    		if (page.getUri().equals(uri))
    		    return true;
    	}
    	return false;
    }

    /**
     * opt 0 removes this page; opt 1 clears the list and re-adds this page; any other value
     * removes all. The fragment then gets the new count, and any exception from the tab-restore
     * call is ignored.
     */
    public void removePage(int num, int opt) {
        if (num >= pages.size())
            return;
        SmaliEditor page = pages.get(num);
        if (opt == 0)
            pages.remove(page);
        else {
        	pages.clear();
        	if (opt == 1)
        	    pages.add(page);
        }
        notifyDataSetChanged();
        fragment.onPageTitleUpdate(getCount());
        try {
            MainActivity.getInstance().restoreTabsDelayed(0);
        } catch(Exception e) {}
    }

    /**
     * Same guards as the other menu handlers; the page toggles its own translated view and updates
     * the item.
     */
    public void handleMenuItem(int pos, MenuItem item) {
        if (pages.size() == 0)
            return;
        if (pos >= pages.size())
            return;
        pages.get(pos).toggleTranslate(item);
    }

    /**
     * Exceptions from the page search are printed and not passed on.
     */
    public void search(int page, String classname) {
        if (page >= pages.size())
            return;
        try {
            pages.get(page).search(classname);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replace-all starts at the caret and only runs on editable pages.
     */
    public void replaceAllText(int page, String search, String replace, boolean shift, boolean casesens, boolean sshift) {
        if (pages.size() == 0 || page >= pages.size())
            return;
        if (pages.get(page).isEditable()) {
            int mylastpos = pages.get(page).getEditor().getCaretPosition();
            pages.get(page).getEditor().replaceAll(search, replace, mylastpos, shift, casesens, sshift);
        }
    }

    /**
     * Same start rule as replaceText: one before the caret, moved back over a selection.
     */
    public void findPrevious(int page, String text, boolean shift, boolean stripes, boolean shiftm, boolean quests) {
        if (pages.size() == 0 || page >= pages.size())
            return;
        Editor edit = pages.get(page).getEditor();
        int start = edit.getCaretPosition() - 1;
        if (edit.hasSelection())
            start -= edit.getSelection().length();
        edit.findPrevious(text, start, shift, stripes, shiftm, quests);
    }

    /**
     * Sets the flag through each editor, not through the page as setAllEditFlags does.
     */
    public void setAllEdited(boolean isEdited) {
    	for(SmaliEditor page : pages) {
    		page.getEditor().setEdited(isEdited);
    	}
    }

    /**
     * A position past the end falls back to the first page: position 5 with 3 pages focuses page
     * 0.
     */
    public void selectPage(int position) {
        if (pages.size() == 0)
            return;
        int pos = position >= pages.size() ? 0 : position;
        pages.get(pos).requestEditorFocus();
    }

    public void handleSecondaryMenu(int position, MenuItem item) {
        if (pages.size() == 0)
            return;
        if (position >= pages.size())
            return;
        pages.get(position).showMethodList(item);
    }

    public EditorFragment getFragment() {
        return fragment;
    }

    /**
     * "Edited" here means the page reports it can be saved.
     */
    public boolean isEdited(int position) {
        return pages.size() != 0 && position < pages.size() ? pages.get(position).canSave() : false;
    }

    /**
     * Needs setFragment to have been called.
     */
    public EditorPager getPager() {
    	return fragment.getPager();
    }

    public boolean isEditable(int position) {
        return pages.size() != 0 && position < pages.size() ? pages.get(position).isEditable() : false;
    }

    /**
     * Removes every page whose file no longer exists, calling touch on it first. Removal goes
     * through the iterator, so the loop over the list does not throw
     * ConcurrentModificationException.
     */
    public void closeUnmodified() {
    	for(Iterator<SmaliEditor> iter = pages.iterator(); iter.hasNext();) {
    		SmaliEditor page = iter.next();
    	    if (!page.fileExists()) {
    	    	page.touch();
    	    	iter.remove();
    	    }
    	}
    	fragment.refresh();
    	notifyDataSetChanged();
    }

    public boolean canUndo(int pos) {
    	return pages.size() != 0 && pos < pages.size() ? pages.get(pos).canUndo() : false;
    }

    /**
     * Synchronized like clearAll, so a concurrent clearAll cannot null tabListener between the
     * check and the call.
     */
    public synchronized void notifyChanged() {
    	if (tabListener != null)
    	    tabListener.clearChildren();
    }

    public boolean canRedo(int pos) {
        return pages.size() != 0 && pos < pages.size() ? pages.get(pos).canRedo() : false;
    }

    public void refreshAll() {
    	for(SmaliEditor page : pages)
    	    page.getEditor().applySettings();
    }

    public boolean canCut(int position) {
        return pages.size() != 0 && position < pages.size() ? pages.get(position).hasSelection() : false;
    }

    public void undo(int position) {
        if (pages.size() != 0 && position < pages.size())
            pages.get(position).undo();
    }

    /**
     * True as soon as any page reports it can be saved; hasUnsaved gives the same answer.
     */
    public boolean hasEdited() {
    	for(SmaliEditor page : pages) {
    		if (page.canSave())
    		    return true;
    	}
    	return false;
    }

    /**
     * Saves every page and shows one toast after the loop; no per-page result is checked.
     */
    public void saveAll() {
    	for(SmaliEditor p : pages)
    	    p.save();
    	Toaster.showToast(context, R.string.all_files_saved);
    }

    public void redo(int position) {
        if (pages.size() != 0 && position < pages.size())
            pages.get(position).redo();
    }

    /**
     * Drops pages whose files are gone, then reloads each remaining page with false; no page with
     * an existing file is closed.
     */
    public void closeAll() {
    	if (pages.size() == 0)
    	    return;
        closeUnmodified();
    	for(SmaliEditor page : pages)
    		page.reload(false);
    }

    public void copy(int position) {
        if (pages.size() != 0 && position < pages.size())
            pages.get(position).copy();
    }

    public Uri getUri(int position) {
    	return pages.size() != 0 && position < pages.size() ? pages.get(position).getUri() : null;
    }

    /**
     * Drops every page and the tab listener, then tells the pager.
     */
    public synchronized void clearAll() {
        pages.clear();
        tabListener = null;
        notifyDataSetChanged();
    }

    public String getCharset(int position) {
        return pages.size() == 0 ? null : position >= pages.size() ? null : pages.get(position).getCharset();
    }

    public boolean hasUnsaved() {
        for(SmaliEditor page : pages) {
    	    if (page.canSave())
    		    return true;
        }
        return false;
    }

    /**
     * True only for a translated page that is not read-only; the same test decides the ".java"
     * name in FileNameShowListener.
     */
    public boolean isExternal(int position) {
        if (pages.size() != 0 && position < pages.size()) {
            SmaliEditor page = pages.get(position);
            return page.isTranslated() && !page.isReadOnly();
        }
        return false;
    }

    public void save(int position) {
        if (position >= pages.size())
            return;
        pages.get(position).save();
    }

    /**
     * Fills the name with the page title. The folder is the current file's parent unless that is
     * the app cache directory, then AppSettings.outputDirectory if set, then the external storage
     * root.
     */
    public void showSaveAsDialog(int position) {
        if (position >= pages.size())
            return;
        final SmaliEditor page = pages.get(position);
        View saveas = LayoutInflater.from(context).inflate(R.layout.save_as, null);
        EditText editText = (EditText) saveas.findViewById(R.id.saveasEditText1);
        editText.setText(page.getTitle() );
        editText.setHint(page.getTitle() );
        EditText editText2 = (EditText) saveas.findViewById(R.id.saveasEditText2);
        File curfile = page.getFileObject();
        // Files in the cache directory fall through to the other defaults, so that directory is
        // never suggested.
        if (curfile != null && !curfile.getParentFile().equals(context.getCacheDir())) {
            editText2.setText(curfile.getParentFile().getAbsolutePath() );
            editText2.setHint(curfile.getParentFile().getAbsolutePath() );
        }
        else if (AppSettings.outputDirectory != null) {
            editText2.setText(AppSettings.outputDirectory);
            editText2.setHint(AppSettings.outputDirectory);
        }
        else {
            editText2.setText(Environment.getExternalStorageDirectory().getAbsolutePath() );
            editText2.setHint(Environment.getExternalStorageDirectory().getAbsolutePath() );
        }
        ImageButton imageButton = (ImageButton) saveas.findViewById(R.id.saveasImageButton1);
        int color = !AppSettings.lightTheme ? Color.BLACK : Color.DKGRAY;
        Bitmap bitmap = new IconCache(context).getIcon(color, R.drawable.ic_folder, 24, 16, 0);
        imageButton.setImageBitmap(bitmap);
        // The browse button writes its choice back into the folder and name fields.
        imageButton.setOnClickListener(new BrowseClickListener(editText2, editText));

        Spinner spinner = (Spinner) saveas.findViewById(R.id.saveasSpinner1);
        String[] charsets = context.getResources().getStringArray(R.array.charsets);
        spinner.setAdapter(new ArrayAdapter(context,
                                            android.R.layout.simple_spinner_dropdown_item,
                                            charsets));
        // The first entry of the charset array is the default; SaveAsConfirmListener reads the
        // same array by the selected index.
        spinner.setSelection(0);
        CheckBox checkBox = (CheckBox) saveas.findViewById(R.id.saveasCheckBox1);
        checkBox.setText(context.getString(R.string.open_in_editor).toLowerCase() );

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.save_as);
        builder.setView(saveas);
        builder.setPositiveButton(R.string.save, new SaveAsConfirmListener(editText2, editText, page, charsets, spinner, checkBox));
        builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
        AlertDialog dialog = builder.create();
        // Shows the soft keyboard when the dialog opens, for editing the name.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.setOnShowListener(new FileNameShowListener(editText, page));
        dialog.show();
    }

    /**
     * Reloads with true, unlike closeAll, which passes false.
     */
    public void reloadPage(int position) {
        if (position < pages.size())
            pages.get(position).reload(true);
    }

    /**
     * The choice is closePage's option: 0 saves the page, 1 saves all others and leaves the kept
     * page as it is, 2 saves all. Any other value saves nothing, yet removePage still drops all
     * pages.
     */
    class SaveChoiceListener implements android.content.DialogInterface.OnClickListener {

        private final EditorPagerAdapter adapter = EditorPagerAdapter.this;

        private final int choice;
        private final SmaliEditor page;
        private final int position;

        SaveChoiceListener(int choice, SmaliEditor page, int position) {
            this.choice = choice;
            this.page = page;
            this.position = position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Closes the dialog before saving and removing pages.
            dialog.cancel();
            switch(choice) {
                case 0:
                    page.save();
                    break;
                case 1:
                    adapter.saveOthers(page);
                    break;
                case 2:
                    adapter.saveAll();
            }
            // Uses the position captured when the dialog opened.
            adapter.removePage(position, choice);
            if (choice == 0 && adapter.fragment != null)
        	    adapter.fragment.performTitleClick();
        }

    }

    /**
     * Clears edited flags instead of saving, so the pages being closed are no longer counted as
     * unsaved. With choice 1 the kept page keeps its flag.
     */
    class DiscardChoiceListener implements android.content.DialogInterface.OnClickListener {

        private final EditorPagerAdapter adapter = EditorPagerAdapter.this;

        private final int choice;
        private final SmaliEditor page;
        private final int position;

        DiscardChoiceListener(int choice, SmaliEditor page, int position) {
            this.choice = choice;
            this.page = page;
            this.position = position;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();

            switch(choice) {
        		case 0:
        			page.setEdited(false);
        			break;
        		case 1:
        			adapter.setOthersEdited(page, false);
        			break;
        		case 2:
        			adapter.setAllEditFlags(false);
            }

        	adapter.removePage(position, choice);
        	if (choice == 0 && adapter.fragment != null)
        		adapter.fragment.performTitleClick();
        }

    }

    /**
     * Opens a FileBrowserList dialog at the folder typed in pathField; picks return through
     * PathUpdater.
     */
    class BrowseClickListener implements android.view.View.OnClickListener {

        private final EditorPagerAdapter adapter = EditorPagerAdapter.this;

        private final EditText pathField;
        private final EditText nameField;

        BrowseClickListener(EditText pathField, EditText nameField) {
            this.pathField = pathField;
            this.nameField = nameField;
        }

        @Override
        public void onClick(View v) {
            final FileBrowserList fileList = new FileBrowserList(adapter.context);
            PathUpdater pathUpdater = new PathUpdater(fileList, pathField, nameField);
            fileList.enableShowAll();
            // The same PathUpdater runs as the browser callback and again from the OK button.
            fileList.setCallback(pathUpdater);
            fileList.setPath(pathField.getText().toString());
            fileList.reload();
            AlertDialog.Builder builder = new AlertDialog.Builder(adapter.context);
            builder.setTitle(fileList.getFileName());
            builder.setView(fileList);
            builder.setPositiveButton(R.string.mselect, new DirectoryOkListener(pathUpdater));
            builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
            // Gets no listener here; BrowserShowListener attaches one directly to the button, so a
            // click opens the volume menu instead of dismissing the dialog.
            builder.setNeutralButton("/...", (DialogInterface.OnClickListener) null);
            // Back and outside touches do not cancel the dialog; Back goes to BrowserKeyListener
            // instead, which moves up a folder first.
            builder.setCancelable(false);
            builder.setOnKeyListener(new BrowserKeyListener(fileList));
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new BrowserShowListener(dialog, fileList));
            fileList.setDialog(dialog);
            dialog.show();
        }

        /**
         * A directory fills only the folder field. A file fills the name field and puts its parent
         * in the folder field. A path that is neither leaves both fields as they are.
         */
        class PathUpdater implements Runnable {

            private final FileBrowserList browser;
            private final EditText dirField;
            private final EditText nameField;

            PathUpdater(FileBrowserList browser, EditText dirField, EditText nameField) {
                this.browser = browser;
                this.dirField = dirField;
                this.nameField = nameField;
            }

            @Override
            public void run() {
                File file = new File(browser.getPath());
                if (file.isDirectory()) {
                    dirField.setText(browser.getPath());
                }
                else if (file.isFile()) {
                    nameField.setText(file.getName());
                    dirField.setText(file.getParentFile().getAbsolutePath() );
                }
            }

        }

        class DirectoryOkListener implements android.content.DialogInterface.OnClickListener {

            private final Runnable action;

            DirectoryOkListener(Runnable action) {
                this.action = action;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Copies the browser's current path into the fields before closing.
                action.run();
                dialog.dismiss();
            }

        }

        class BrowserKeyListener implements DialogInterface.OnKeyListener {

            private final FileBrowserList browser;

            BrowserKeyListener(FileBrowserList browser) {
                this.browser = browser;
            }

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Acts only on a Back key release that was not canceled. If the browser cannot go
                // up, the dialog closes and false is returned.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                    boolean handled = browser.goUp();
                    if (!handled)
                        dialog.dismiss();
                    return handled;
                }
                return false;
            }

        }

        /**
         * The dialog buttons exist only once it is shown, so the neutral button's listener is
         * attached here.
         */
        class BrowserShowListener implements DialogInterface.OnShowListener {

            private final BrowseClickListener owner = BrowseClickListener.this;

            private final AlertDialog dialog;
            private final FileBrowserList browser;

            BrowserShowListener(AlertDialog dialog, FileBrowserList browser) {
                this.dialog = dialog;
                this.browser = browser;
            }

            @Override
            public void onShow(DialogInterface dialog) {
                this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new FolderMenuClickListener(browser));
            }

            class FolderMenuClickListener implements View.OnClickListener {

                private final BrowserShowListener owner = BrowserShowListener.this;

                private final FileBrowserList browser;

                FolderMenuClickListener(FileBrowserList browser) {
                    this.browser = browser;
                }

                @Override
                public void onClick(View v) {
                    // Nothing is shown when no volume paths are returned. Each volume becomes a
                    // popup item with id 1100 plus its index, and its path as the title.
                    String[] volumes = FileUtils.getStorageVolumePaths(owner.owner.adapter.context);
                    if (volumes != null) {

                        PopupMenu pum = new PopupMenu(owner.owner.adapter.context, v);
                        for (int i = 0; i < volumes.length; i++) {
                            pum.getMenu().add(0, i + 1100, 0, volumes[i]).setOnMenuItemClickListener(new MenuItemClickListener(browser));
                        }
                        pum.show();

                    }
                }

                class MenuItemClickListener implements MenuItem.OnMenuItemClickListener {

                    private final FileBrowserList browser;

                    MenuItemClickListener(FileBrowserList browser) {
                        this.browser = browser;
                    }

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The item title is the volume path, so it is opened in the browser;
                        // returning true consumes the click.
                        File file = new File(item.getTitle().toString());
                        browser.open(file);
                        return true;
                    }

                }

            }

        }

    }

    /**
     * Writes the editor's text to the chosen folder and name in the selected charset, then may
     * open the new file. Any exception shows an error toast, and the dialog is dismissed in every
     * case.
     */
    class SaveAsConfirmListener implements android.content.DialogInterface.OnClickListener {

        private final EditorPagerAdapter adapter = EditorPagerAdapter.this;

        private final EditText pathField;
        private final EditText nameField;
        private final SmaliEditor page;
        private final String[] charsets;
        private final Spinner charsetSpinner;
        private final CheckBox openCheck;

        SaveAsConfirmListener(EditText pathField, EditText nameField, SmaliEditor page, String[] charsets, Spinner charsetSpinner, CheckBox openCheck) {
            this.pathField = pathField;
            this.nameField = nameField;
            this.page = page;
            this.charsets = charsets;
            this.charsetSpinner = charsetSpinner;
            this.openCheck = openCheck;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                String path = pathField.getText().toString();
                // Adds a trailing slash when missing, so "/x/out" plus "a.txt" gives
                // "/x/out/a.txt".
                if (!path.endsWith("/"))
                    path = new StringBuffer().append(path).append("/").toString();
                File file = new File(new StringBuffer().append(path).append(nameField.getText().toString()).toString());
                ResourceUtils.writeFile(file, page.getEditor().getText().toString(), charsets[charsetSpinner.getSelectedItemPosition()]);
                Toaster.showToast(adapter.context, R.string.success);
                MainActivity.getInstance().restoreTabs();
                if (openCheck.isChecked())
                    adapter.fragment.openFile(file);
            } catch(Exception e) {
                Toaster.showErrorToast(adapter.context, adapter.context.getString(R.string.errorf, e.getMessage()));
            }
            dialog.dismiss();
        }

    }

    /**
     * Focuses the name field and puts the caret before the extension, or at the end when the title
     * has no dot.
     */
    class FileNameShowListener implements android.content.DialogInterface.OnShowListener {

        private final EditText nameField;
        private final SmaliEditor page;

        FileNameShowListener(EditText nameField, SmaliEditor page) {
            this.nameField = nameField;
            this.page = page;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            nameField.requestFocus();
            String text = page.getTitle().toString();
            // For "Foo.smali" point is 3.
            int point = text.lastIndexOf('.');
            if (point >= 0) {
                if (page.isTranslated() && !page.isReadOnly())
                    nameField.setText(text.substring(0, point) + ".java");
                nameField.setSelection(point);
            }
            else {
                nameField.setSelection(text.length() );
            }
        }

    }

}
