package ru.solranor.apktoom.menu;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.EditorFragment;
import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoom.view.Editor;
import ru.solranor.apktoom.view.EditorPager;

/**
 * The editor menu items that EditorFragment does not handle itself: undo, redo, translating the
 * selected text and going to the definition named on the caret's line (these two are added here,
 * at the end of the menu); and the state of the whole editor menu for the current page.
 */
public class EditorMenus {

	private static final int[] PAGE_ITEMS = {R.id.save, R.id.undo, R.id.redo, R.id.find, R.id.go_to_line, R.id.translate, R.id.methods, R.id.edit_mode, R.id.reload, R.id.encoding, R.id.wordwrap, R.id.color, R.id.properties, R.id.translate_text, R.id.definition};

	private static void setVisible(Menu menu, int id, boolean visible) {
		MenuItem item = menu.findItem(id);
		if (item != null) item.setVisible(visible);
	}

	private static void setEnabled(Menu menu, int id, boolean enabled) {
		MenuItem item = menu.findItem(id);
		if (item != null) {
			item.setEnabled(enabled);
			// a disabled action shows faded
			if (item.getIcon() != null) item.getIcon().mutate().setAlpha(enabled ? 255 : 96);
		}
	}

	/**
	 * page is the current page, or -1 when no page is open: then the page items are hidden.
	 */
	public static void setupMenu(Menu menu, int page) {
		if (menu.findItem(R.id.translate_text) == null) menu.add(Menu.NONE, R.id.translate_text, Menu.NONE, R.string.translate_text);
		if (menu.findItem(R.id.definition) == null) menu.add(Menu.NONE, R.id.definition, Menu.NONE, R.string.definition);
		boolean open = page >= 0;
		for (int id : PAGE_ITEMS) setVisible(menu, id, open);
		if (!open) return;
		EditorPagerAdapter adapter = EditorPagerAdapter.INSTANCE;
		setEnabled(menu, R.id.undo, adapter.canUndo(page));
		setEnabled(menu, R.id.redo, adapter.canRedo(page));
		setEnabled(menu, R.id.save, adapter.isEdited(page));
		setEnabled(menu, R.id.translate_text, adapter.canCut(page));
		MenuItem mode = menu.findItem(R.id.edit_mode);
		// the title names the mode a tap switches to
		if (mode != null) mode.setTitle(adapter.isEditable(page) ? R.string.scan_mode : R.string.edit_mode);
	}

	public static void handleItem(MenuItem item, int page) {
		EditorPagerAdapter adapter = EditorPagerAdapter.INSTANCE;
		if (page < 0 || page >= adapter.getCount()) return;
		switch (item.getItemId()) {
			case R.id.undo:
				adapter.undo(page);
				break;
			case R.id.redo:
				adapter.redo(page);
				break;
			case R.id.translate_text: {
				Editor editor = findEditor(page);
				EditorFragment fragment = adapter.getFragment();
				if (editor != null && fragment != null && editor.hasSelection()) {
					fragment.showTranslateDialog(editor.getSelection().toString());
				}
				break;
			}
			case R.id.definition: {
				Editor editor = findEditor(page);
				EditorFragment fragment = adapter.getFragment();
				if (editor != null && fragment != null) fragment.findDefinition(currentLine(editor));
				break;
			}
		}
	}

	/**
	 * The editor view of a page, among the pager's children.
	 */
	private static Editor findEditor(int page) {
		EditorPager pager = EditorPagerAdapter.INSTANCE.getPager();
		for (int i = 0; i < pager.getChildCount(); i++) {
			View child = pager.getChildAt(i);
			if (child instanceof Editor && EditorPagerAdapter.INSTANCE.getItemPosition(child) == page) {
				return (Editor) child;
			}
		}
		return null;
	}

	private static CharSequence currentLine(Editor editor) {
		CharSequence text = editor.getText();
		int caret = Math.min(editor.getCaretPosition(), text.length());
		int start = caret, end = caret;
		while (start > 0 && text.charAt(start - 1) != '\n') start--;
		while (end < text.length() && text.charAt(end) != '\n') end++;
		return text.subSequence(start, end);
	}

}
