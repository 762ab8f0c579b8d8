/*
 * Lets the user view and edit the color entries of a decoded Android project. It lists the values
 * folders under res and parses the chosen folder's colors.xml into a master list of ColorEntry
 * objects. EntryAdapter shows a sorted, optionally filtered copy of that list. Changes stay in
 * memory as custom values, deletions and additions, and raise the dirty flag; only the save action
 * or the save dialog writes the list back through ColorResources.writeColors. The color picker
 * works through shared state: a caller stores target indices into the master list in
 * selectedIndices before opening it, and ColorPickerCallback applies the picked value to them.
 * Leaving, switching folders or resetting while dirty goes through confirmSave.
 */
package ru.solranor.apktoom;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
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
import android.view.Window;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.PublicResourceEntry;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.colors.ColorEntry;
import ru.solranor.apktoom.util.colors.ColorResources;
import ru.solranor.apktoom.util.files.ResourceUtils;
import ru.solranor.apktoom.util.text.SearchHistory;
import ru.solranor.apktoom.view.CustomListView;
import ru.solranor.apktoom.view.IconBuilder;
import ru.solranor.color.ColorPickerDialog;

/**
 * Holds both the master list and the adapter's displayed copy. Row positions differ from indices
 * in colors whenever a filter is active, so code that crosses between the two maps entries by name
 * through indexOf.
 */
public class ColorsEditor extends BaseActivity {

    /**
     * Root of the decoded project, taken from the "data" intent extra and kept across recreation;
     * each colors.xml path is built as projectDir/res/<folder>/colors.xml.
     */
    private File projectDir;
    /**
     * Names of the folders found by ColorResources.listValueDirs; onCreate finishes when this is
     * null or empty, so index 0 is valid for the rest of the activity.
     */
    private String[] valueFolders;
    /**
     * Folder whose colors.xml is loaded into colors and written on save; SpinnerSelection changes
     * it only while nothing is unsaved.
     */
    private String currentFolder;
    /**
     * Master list for currentFolder. updateList sorts it in place, so its order matches the
     * unfiltered adapter list and an index here equals a row position when no filter is active.
     */
    private List<ColorEntry> colors;
    private EntryAdapter adapter;
    private Context context;
    private Comparator sorter;
    /**
     * Raised by in-memory changes and cleared by updateList(..., false) after a save or reload; it
     * gates confirmSave on back and on folder switches, and is passed through unchanged when the
     * list is refiltered.
     */
    public boolean dirty;
    private LinearLayout searchBar;
    private EditText searchField;
    private CheckBox wholeWordBox;
    private CheckBox matchCaseBox;
    /**
     * Mirrors of the two search checkboxes, read by filterColors on each run.
     */
    private boolean wholeWord;
    private boolean matchCase;
    /**
     * Last text passed to filterColors; empty means no filter, which ColorPickerCallback checks to
     * choose between a full redisplay and re-running the filter.
     */
    private String query;
    private CustomListView listView;
    private Spinner folderSpinner;
    /**
     * Entries of res/values/public.xml, or an empty list when that file is absent; read only by
     * findPublicValue for the copy-id menu item.
     */
    private List<PublicResourceEntry> publicEntries;
    /**
     * One-shot flag that makes SpinnerSelection skip its next callback: the first one after the
     * listener is attached, and the programmatic reselect that undoes a blocked folder switch.
     */
    private boolean ignoreSelection;
    /**
     * Indices into colors that the next picked color is applied to; a negative first element means
     * no target, and ColorPickerCallback sets it back to {-1} after applying and on dismiss.
     */
    private int[] selectedIndices = new int[] { -1 };
    /**
     * Time of the last back press that showed the press-again toast; starting at 0 makes the first
     * such press always show the toast.
     */
    private long lastBackTime = 0L;

    /**
     * Only the project path is read back here, under the same key onSaveInstanceState writes.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String path = savedInstanceState.getString("PROJECT_DIRECTORY", null);
        if (path != null) {
            projectDir = new File(path);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // projectDir is still null when onCreate stopped early for a missing data extra, so
        // nothing is saved then.
        if (projectDir != null) {
            outState.putString("PROJECT_DIRECTORY", projectDir.getAbsolutePath());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the picker preset to currentValue. Which entries receive the result is decided by
     * selectedIndices, so callers must set it first; ColorPickerCallback does nothing while its
     * first element is negative.
     */
    public void pickColor(String currentValue) {
        int initialColor = Color.BLACK;
        if (currentValue != null) {
            // Any parse failure, such as an unresolved reference string, leaves the picker
            // starting at black.
            try {
                StringBuilder sb = new StringBuilder();
                // expand short #argb / #rgb notation to the full form
                if (currentValue.length() == 5) {
                    sb.append("#");
                    // Each digit is doubled: "#8abc" becomes "#88aabbcc", and the three-digit
                    // branch turns "#abc" into "#aabbcc".
                    for (int i = 1; i < 5; i++) {
                        char ch = currentValue.charAt(i);
                        sb.append(ch).append(ch);
                    }
                } else if (currentValue.length() == 4) {
                    sb.append("#");
                    for (int i = 1; i < 4; i++) {
                        char ch = currentValue.charAt(i);
                        sb.append(ch).append(ch);
                    }
                } else {
                    sb.append(currentValue);
                }
                // Color.parseColor accepts #rrggbb, #aarrggbb and some color names; anything else
                // throws and is swallowed below.
                initialColor = Color.parseColor(sb.toString());
            } catch (Exception ignored) {
            }
        }
        // The callback holds no state of its own; it acts on the activity's selectedIndices,
        // colors and query.
        ColorPickerDialog picker = new ColorPickerDialog(this)
            .setColor(initialColor)
            .setTitle(getString(R.string.select_color))
            .setListener(new ColorPickerCallback());
        picker.show();
    }

    /**
     * Filters on every edit, so the list updates without waiting for the keyboard's search action.
     */
    private class SearchTextWatcher implements TextWatcher {

        private final ImageView clearButton;

        SearchTextWatcher(ImageView clearButton) {
            this.clearButton = clearButton;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            // The clear button is visible only while the field holds text.
            if (s.length() == 0) {
                clearButton.setVisibility(View.GONE);
            } else {
                clearButton.setVisibility(View.VISIBLE);
            }
            filterColors(s.toString());
            searchField.requestFocus();
        }
    }

    /**
     * Re-runs the stored query so toggling the option changes the visible rows at once.
     */
    private class MatchCaseToggle implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            matchCase = matchCaseBox.isChecked();
            filterColors(query);
        }
    }

    private class WholeWordToggle implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            wholeWord = wholeWordBox.isChecked();
            filterColors(query);
        }
    }

    /**
     * Posted with a delay after the search bar is made visible, so the field is shown and
     * focusable when the keyboard is requested; selectAll lets new typing replace the previous
     * query.
     */
    private class ShowKeyboardTask implements Runnable {

        @Override
        public void run() {
            searchField.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
            searchField.selectAll();
        }
    }

    /**
     * Setting empty text fires SearchTextWatcher, which hides this button and restores the full
     * list through filterColors("").
     */
    private class ClearSearchClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            searchField.requestFocus();
            searchField.setText("");
        }
    }

    /**
     * onCreate passes the history icon here, so the dropdown is anchored to it.
     */
    private class HistoryClick implements View.OnClickListener {

        private final SearchHistory history;
        private final ImageView clearButton;

        HistoryClick(SearchHistory history, ImageView clearButton) {
            this.history = history;
            this.clearButton = clearButton;
        }

        @Override
        public void onClick(View v) {
            history.showDropdown(clearButton, searchField);
        }
    }

    /**
     * Hiding the history icon after clearing matches onCreate, which hides it while the history
     * has no items.
     */
    private class ClearHistoryTask implements Runnable {

        private final SearchHistory history;
        private final ImageView clearButton;

        ClearHistoryTask(SearchHistory history, ImageView clearButton) {
            this.history = history;
            this.clearButton = clearButton;
        }

        @Override
        public void run() {
            history.clear();
            clearButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation before running ClearHistoryTask; returning true consumes the long
     * press so no click follows.
     */
    private class HistoryLongClick implements View.OnLongClickListener {

        private final SearchHistory history;
        private final ImageView clearButton;

        HistoryLongClick(SearchHistory history, ImageView clearButton) {
            this.history = history;
            this.clearButton = clearButton;
        }

        @Override
        public boolean onLongClick(View v) {
            ClearHistoryTask clearTask = new ClearHistoryTask(history, clearButton);
            new AlertDialogHelper(context)
                .setMessageResource(R.string.clear_history)
                .setPositiveButton(R.string.yes, clearTask)
                .setNegativeButtonText(R.string.cancel)
                .show();
            return true;
        }
    }

    private class SpinnerSelection implements AdapterView.OnItemSelectedListener {

        /**
         * Switching folders replaces colors, so a switch while dirty is blocked: the save prompt
         * opens and the spinner is put back on currentFolder, with ignoreSelection set so that
         * programmatic reselect is not taken as a new choice.
         */
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Consumes the one-shot flag and ignores this callback.
            if (ignoreSelection) {
                ignoreSelection = false;
                return;
            }
            if (dirty) {
                ignoreSelection = true;
                // Saving writes currentFolder and reset reloads it; neither changes folder, so the
                // user picks the new folder again afterwards.
                confirmSave(false);
                // Finds currentFolder's spinner position, falling back to 0 if the name is not in
                // the list.
                int restoreIndex = 0;
                for (int i = 0; i < valueFolders.length; i++) {
                    if (valueFolders[i].equals(currentFolder)) {
                        restoreIndex = i;
                        break;
                    }
                }
                folderSpinner.setSelection(restoreIndex);
            } else {
                currentFolder = valueFolders[position];
                // Loads the new folder from disk; updateList with false clears dirty because the
                // list now matches the file.
                colors = ColorResources.parseColors(
                    projectDir.getAbsolutePath() + "/res/" + currentFolder + "/colors.xml");
                updateList(colors, false);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    }

    /**
     * Only the search action is handled; other actions return false so the default handling
     * continues.
     */
    private class SearchEditorAction implements TextView.OnEditorActionListener {

        private final SearchHistory history;
        private final ImageView clearButton;

        SearchEditorAction(SearchHistory history, ImageView clearButton) {
            this.history = history;
            this.clearButton = clearButton;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                filterColors(searchField.getText().toString());
                // When history.add returns true the history icon is shown, since onCreate hid it
                // while the history was empty.
                if (history.add(searchField.getText().toString())) {
                    clearButton.setVisibility(View.VISIBLE);
                }
                return true;
            }
            return false;
        }
    }

    /**
     * The positive button's listener is replaced after the dialog is shown because builder buttons
     * always dismiss the dialog; a listener set here decides itself when to close.
     */
    private class EditColorDialogShow implements DialogInterface.OnShowListener {

        private final EditText input;
        private final AlertDialog dialog;
        private final ColorEntry entry;

        EditColorDialogShow(EditText input, AlertDialog dialog, ColorEntry entry) {
            this.input = input;
            this.dialog = dialog;
            this.entry = entry;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            // Focus and select-all so typing replaces the current value.
            input.requestFocus();
            input.selectAll();
            Button positive = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(new EditColorConfirmClick(input, entry, this.dialog));
        }

        private class EditColorConfirmClick implements View.OnClickListener {

            private final EditText input;
            private final ColorEntry entry;
            private final AlertDialog dialog;

            EditColorConfirmClick(EditText input, ColorEntry entry, AlertDialog dialog) {
                this.input = input;
                this.entry = entry;
                this.dialog = dialog;
            }

            @Override
            public void onClick(View view) {
                // The text is stored as typed; createSwatch shows its fallback marker for values
                // it cannot parse.
                String newValue = input.getText().toString();
                entry.setCustomValue(newValue);
                dirty = true;
                // Only the rows are redrawn; the list is not re-sorted because the entry's name
                // does not change.
                adapter.notifyDataSetChanged();
                dialog.cancel();
            }
        }
    }

    /**
     * Same pattern as EditColorDialogShow: the real add handler is installed after show so a
     * duplicate name keeps the dialog open.
     */
    private class NewColorDialogShow implements DialogInterface.OnShowListener {

        private final EditText input;
        private final AlertDialog dialog;

        NewColorDialogShow(EditText input, AlertDialog dialog) {
            this.input = input;
            this.dialog = dialog;
        }

        @Override
        public void onShow(DialogInterface dialog) {
            input.requestFocus();
            Button positive = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setOnClickListener(new NewColorConfirmClick(input, this.dialog));
        }

        private class NewColorConfirmClick implements View.OnClickListener {

            private final EditText input;
            private final AlertDialog dialog;

            NewColorConfirmClick(EditText input, AlertDialog dialog) {
                this.input = input;
                this.dialog = dialog;
            }

            @Override
            public void onClick(View view) {
                // Replaces every character that is not a digit, word character or $ with an
                // underscore, e.g. "my color!" becomes "my_color_".
                String name = input.getText().toString().replaceAll("[^\\d\\w\\$_]", "_");
                ColorEntry newEntry = new ColorEntry(name, "#ff000000", "#ff000000");
                // Names stay unique in colors; indexOf compares names only.
                if (indexOf(newEntry) == -1) {
                    colors.add(newEntry);
                    // Sorting moves the new entry, so its index is looked up again after
                    // updateList instead of assuming the last position.
                    updateList(colors, true);
                    dialog.cancel();
                    // Targets the picker at the new entry, so the first picked color becomes its
                    // custom value.
                    selectedIndices[0] = indexOf(newEntry);
                    pickColor(newEntry.getValue());
                } else {
                    Toaster.showError(context, getString(R.string.string_exists));
                    input.requestFocus();
                    input.selectAll();
                }
            }
        }
    }

    private class ColorPickerCallback implements ColorPickerDialog.ColorPickerListener {

        /**
         * Dropping the targets on dismiss keeps a later picker opened without targets from writing
         * to old entries.
         */
        @Override
        public void onDismiss() {
            selectedIndices = new int[] { -1 };
        }

        @Override
        public void onValueChanged(int value) {}

        @Override
        public void onColorSelected(String value) {
            // No target was set, so there is nothing to apply.
            if (selectedIndices[0] < 0) {
                return;
            }
            // These are indices into colors, not row positions, so they stay valid while a filter
            // is active.
            for (int index : selectedIndices) {
                colors.get(index).setCustomValue(value);
            }
            dirty = true;
            // With no filter the full list is redisplayed; otherwise the filter runs again so an
            // edited entry that no longer matches drops out.
            if (query.equals("")) {
                updateList(colors, dirty);
            } else {
                filterColors(query);
            }
            selectedIndices = new int[] { -1 };
        }

        @Override
        public void onColorPreview(String value) {}
    }

    /**
     * Writes currentFolder's colors.xml from colors; exitAfter finishes the activity only after a
     * successful write.
     */
    private class SaveClick implements DialogInterface.OnClickListener {

        private final boolean exitAfter;

        SaveClick(boolean exitAfter) {
            this.exitAfter = exitAfter;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                ColorResources.writeColors(
                    projectDir.getAbsolutePath(), currentFolder, colors);
                Toast.makeText(context, R.string.success, Toast.LENGTH_LONG).show();
                // Redisplays with false to clear dirty now that the file matches the list.
                updateList(colors, false);
            } catch (Exception e) {
                // On failure dirty stays set and the activity stays open, so the edits are still
                // there.
                Toast.makeText(context,
                    context.getString(R.string.errorf, e.getMessage()), Toast.LENGTH_LONG).show();
                dialog.dismiss();
                return;
            }
            dialog.dismiss();
            if (exitAfter) {
                finish();
            }
        }
    }

    /**
     * Neutral button of confirmSave; it discards in-memory edits either by finishing or by reading
     * colors.xml from disk again.
     */
    private class ReloadClick implements DialogInterface.OnClickListener {

        private final boolean exitAfter;

        ReloadClick(boolean exitAfter) {
            this.exitAfter = exitAfter;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (exitAfter) {
                finish();
            } else {
                colors = ColorResources.parseColors(
                    projectDir.getAbsolutePath() + "/res/" + currentFolder + "/colors.xml");
                updateList(colors, false);
            }
        }
    }

    /**
     * Builds a new list of entries whose name, original value or custom value matches. Whole-word
     * requires the full field to equal the term, otherwise a substring is enough. Example: with
     * match case off, "ff" matches value "#FFFFFF" after lowercasing; with whole word on, it
     * matches only a field equal to "ff".
     */
    private void filterColors(String searchTerm) {
        // Stored before the empty check, so query is "" whenever the full list is shown.
        query = searchTerm;
        if (searchTerm.equals("")) {
            // An empty term shows everything through refreshList, keeping dirty as it is.
            refreshList(dirty);
            return;
        }
        if (!matchCase) {
            searchTerm = searchTerm.toLowerCase();
        }
        List<ColorEntry> filtered = new ArrayList<>();
        for (ColorEntry entry : colors) {
            String entryName = entry.getName();
            String entryValue = entry.getValue();
            // Entries without a custom value compare against an empty string, which cannot match
            // the non-empty term.
            String customValue = "";
            if (entry.hasCustomValue()) {
                customValue = entry.getCustomValue();
            }
            if (!matchCase) {
                entryValue = entryValue.toLowerCase();
                customValue = customValue.toLowerCase();
                entryName = entryName.toLowerCase();
            }
            boolean matches;
            if (wholeWord) {
                matches = entryValue.equals(searchTerm) 
                       || customValue.equals(searchTerm) 
                       || entryName.equals(searchTerm);
            } else {
                matches = entryValue.contains(searchTerm) 
                       || customValue.contains(searchTerm) 
                       || entryName.contains(searchTerm);
            }
            if (matches) {
                filtered.add(entry);
            }
        }
        // filtered is a new list holding the same entry objects, so edits made to shown rows also
        // change colors.
        updateList(filtered, dirty);
    }

    /**
     * With preserveEdits, puts each entry shown in the adapter back into colors at the index of
     * the same name, then redisplays colors.
     */
    private void refreshList(boolean preserveEdits) {
        if (preserveEdits) {
            // getEntries returns the adapter's own list; updateList below clears it only after
            // this loop has finished.
            for (ColorEntry entry : getEntries()) {
                int idx = indexOf(entry);
                if (idx >= 0) {
                    colors.set(idx, entry);
                }
            }
        }
        updateList(colors, preserveEdits);
    }

    /**
     * Linear scan comparing names only, so any entry object with the same name counts; returns -1
     * when no name matches.
     */
    private int indexOf(ColorEntry entry) {
        for (int i = 0; i < colors.size(); i++) {
            if (colors.get(i).getName().equals(entry.getName())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first entry whose name equals the argument exactly, or null.
     */
    private ColorEntry findByName(String name) {
        for (int i = 0; i < colors.size(); i++) {
            ColorEntry entry = colors.get(i);
            if (entry.getName().equals(name)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Keeps its own list, which updateList refills from colors or from a filtered list. Selection
     * is stored as row positions in that list and is cleared whenever the list is refilled.
     */
    private class EntryAdapter extends BaseAdapter {
        private List<ColorEntry> entries;
        private List<Integer> selected;
        private int scrollState = 0;

        public EntryAdapter(List<ColorEntry> items) {
            entries = items;
            selected = new ArrayList<>();
        }

        public List<ColorEntry> getEntryList() {
            return entries;
        }

        /**
         * Positions at or past the end return null.
         */
        public ColorEntry getEntry(int position) {
            if (entries != null && position < entries.size()) {
                return entries.get(position);
            }
            return null;
        }

        /**
         * Selection is dropped with the rows because stored positions would point at other entries
         * after a refill.
         */
        public void clearEntries() {
            selected.clear();
            entries.clear();
        }

        public void addEntries(List<ColorEntry> newEntries) {
            entries.addAll(newEntries);
            notifyDataSetChanged();
        }

        /**
         * With invert true, each row is toggled, so selected rows become unselected and the others
         * selected; with false the selection is cleared first, so every row ends up selected.
         * Example: four rows with {1} selected, inverting gives {0, 2, 3}.
         */
        public void selectAll(boolean invert) {
            if (!invert) {
                selected.clear();
            }
            for (int i = 0; i < entries.size(); i++) {
                toggleSelection(i);
            }
            notifyDataSetChanged();
        }

        /**
         * Removes the row from the shown list and the same-named entry from colors, so a deletion
         * made while filtering also leaves the master list.
         */
        public void removeAt(int position) {
            ColorEntry entry = getEntry(position);
            if (entry != null) {
                int realPosition = indexOf(entry);
                entries.remove(position);
                if (realPosition >= 0) {
                    colors.remove(realPosition);
                }
                dirty = true;
            }
            notifyDataSetChanged();
        }

        public boolean hasSelection() {
            return !selected.isEmpty();
        }

        /**
         * Replaces the selection with the rows that have a custom value.
         */
        public void selectEditable() {
            selected.clear();
            for (int i = 0; i < entries.size(); i++) {
                ColorEntry entry = entries.get(i);
                if (entry.hasCustomValue()) {
                    toggleSelection(i);
                }
            }
            notifyDataSetChanged();
        }

        public void toggleSelection(int position) {
            // Boxing to Integer makes remove below call List.remove(Object), removing the value
            // rather than the element at that index.
            Integer posObj = new Integer(position);
            if (selected.contains(posObj)) {
                selected.remove(posObj);
            } else {
                selected.add(posObj);
            }
            notifyDataSetChanged();
        }

        /**
         * Positions are removed from highest to lowest so earlier removals do not shift those
         * still to come; e.g. {2, 5} removes 5 and then 2.
         */
        public void deleteSelected() {
            if (!hasSelection()) {
                return;
            }
            Collections.sort(selected);
            for (int i = selected.size(); i > 0; i--) {
                int pos = selected.get(i - 1).intValue();
                removeAt(pos);
            }
            clearSelection();
        }

        /**
         * Toggles the rows between the selection and targetPos. If targetPos lies before the
         * lowest selected row, it toggles from targetPos up to that row; otherwise it toggles the
         * rows after the highest selected row below targetPos, through targetPos. With {3, 7}
         * selected: target 1 toggles 1 and 2, target 5 toggles 4 and 5, target 10 toggles 8, 9 and
         * 10.
         */
        public void selectRange(int targetPos) {
            if (!hasSelection()) {
                return;
            }
            Collections.sort(selected);
            int lastSelected = -1;
            for (int i = 0; i < selected.size(); i++) {
                int currentPos = selected.get(i).intValue();
                if (i == 0 && targetPos < currentPos) {
                    // The outer loop breaks right after this inner loop, so it does not go on over
                    // the list it just changed.
                    for (int j = targetPos; j < currentPos; j++) {
                        toggleSelection(j);
                    }
                    break;
                }
                if (currentPos >= targetPos) {
                    break;
                }
                lastSelected = currentPos;
            }
            if (lastSelected >= 0) {
                for (int i = lastSelected; i < targetPos; i++) {
                    toggleSelection(i + 1);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Removes custom values from the selected rows and ends the selection.
         */
        public void clearSelectedValues() {
            if (!hasSelection()) {
                return;
            }
            int changedCount = 0;
            for (Integer posObj : selected) {
                int position = posObj.intValue();
                if (entries.get(position).hasCustomValue()) {
                    entries.get(position).setCustomValue(null);
                    changedCount++;
                }
            }
            // Only raises dirty, and only when at least one row changed; an existing dirty state
            // is kept.
            if (!dirty) {
                dirty = (changedCount > 0);
            }
            clearSelection();
        }

        /**
         * Sets each selected row's custom value to the inverse of its resolved color; rows whose
         * value cannot be parsed are skipped without a message.
         */
        public void invertSelected() {
            if (!hasSelection()) {
                return;
            }
            int changedCount = 0;
            for (Integer posObj : selected) {
                int position = posObj.intValue();
                ColorEntry entry = entries.get(position);
                try {
                    String inverted = invertColor(resolveValue(entry));
                    entry.setCustomValue(inverted);
                    changedCount++;
                } catch (Exception ignored) {
                }
            }
            if (!dirty) {
                dirty = (changedCount > 0);
            }
            clearSelection();
        }

        public void clearSelection() {
            selected.clear();
            notifyDataSetChanged();
        }

        /**
         * Converts row positions to indices in colors by entry name, in selection order, for use
         * as selectedIndices.
         */
        public int[] getSelectedPositions() {
            int[] positions = new int[selected.size()];
            for (int i = 0; i < selected.size(); i++) {
                ColorEntry entry = entries.get(selected.get(i).intValue());
                positions[i] = indexOf(entry);
            }
            return positions;
        }

        @Override
        public int getCount() {
            return entries != null ? entries.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return getEntry(position);
        }

        @Override
        public long getItemId(int position) {
            // Derived from the row position alone, so an id names a row slot rather than a
            // particular entry.
            return position * 8;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            RowHolder viewHolder;
            final ColorEntry entry = entries.get(position);
            // Rows are inflated once and reused; RowHolder caches the child views through the
            // row's tag.
            if (rowView == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.files_entry, (ViewGroup) null);
                viewHolder = new RowHolder();
                viewHolder.icon = rowView.findViewById(R.id.icon);
                viewHolder.nameView = rowView.findViewById(R.id.name);
                viewHolder.detailsView = rowView.findViewById(R.id.details);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (RowHolder) rowView.getTag();
            }
            // Background priority: selected rows first, then rows with a custom value in a
            // theme-dependent grey, otherwise transparent.
            boolean isSelected = selected.contains(Integer.valueOf(position));
            if (isSelected) {
                rowView.setBackgroundColor(
                    ColorUtils.getColor(context, R.color.tvery_light_blue));
            } else if (entry.hasCustomValue()) {
                rowView.setBackgroundColor(ColorUtils.getColor(context, 
                    AppSettings.lightTheme ? R.color.tvery_light_grey2 : R.color.tvery_light_grey));
            } else {
                rowView.setBackgroundColor(Color.TRANSPARENT);
            }
            IconBuilder drawable = createSwatch(entry);
            viewHolder.icon.setImageDrawable(drawable);
            viewHolder.icon.setBackgroundResource(R.drawable.alpha);
            // The main text is the effective value, custom if set, and the smaller text is the
            // entry name.
            viewHolder.nameView.setText(entry.hasCustomValue() 
                ? entry.getCustomValue() : entry.getValue());
            viewHolder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
                AppSettings.appFontSize);
            viewHolder.detailsView.setText(entry.getName());
            viewHolder.detailsView.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                AppSettings.appFontSize - 2);
            // Listeners are created on every bind so a recycled row acts on the entry and position
            // it now shows.
            rowView.setOnClickListener(new RowClick(position, entry));
            rowView.setOnLongClickListener(new RowLongClick(isSelected, position, entry));
            return rowView;
        }

        private class RowHolder {

            public ImageView icon;
            public TextView nameView;
            public TextView detailsView;
        }

        /**
         * Builds the long-press menu for a row; its items depend on whether any row is selected
         * and whether this row is.
         */
        private class RowLongClick implements View.OnLongClickListener {

            private final boolean selectionExists;
            private final int position;
            private final ColorEntry entry;

            RowLongClick(boolean selected, int position, ColorEntry entry) {
                // Records whether this row was selected when it was bound.
                selectionExists = selected;
                this.position = position;
                this.entry = entry;
            }

            @Override
            public boolean onLongClick(View view) {
                PopupMenu popup = new PopupMenu(context, view);
                boolean leftAligned = AppSettings.getPrefString(context, 
                    "menu_position", "1").equals("0");
                popup.setGravity(leftAligned ? Gravity.LEFT : Gravity.RIGHT);
                // Item ids count up from 1900 in insertion order; clicks are handled by the
                // per-item listeners, not by id.
                int itemCount = 1900;
                if (hasSelection()) {
                    // With a selection, long-pressing an unselected row offers only range
                    // selection up to this row.
                    if (!selectionExists) {
                        SelectRangeItem selectRange = new SelectRangeItem(position);
                        popup.getMenu().add(0, 1900, 0, context.getString(R.string.mselect_to))
                            .setOnMenuItemClickListener(selectRange);
                        popup.show();
                        return true;
                    }
                    // On a selected row, edit opens one picker for all selected entries.
                    EditItem editItem = new EditItem(entry);
                    popup.getMenu().add(0, 1900, 0, context.getString(R.string.edit))
                        .setOnMenuItemClickListener(editItem);
                    itemCount = 1901;
                }
                ConvertItem convertItem = new ConvertItem(entry);
                popup.getMenu().add(0, itemCount, 0, context.getString(R.string.invert_color))
                    .setOnMenuItemClickListener(convertItem);
                itemCount++;
                DeleteItem deleteItem = new DeleteItem(position);
                popup.getMenu().add(0, itemCount, 0, context.getString(R.string.delete))
                    .setOnMenuItemClickListener(deleteItem);
                itemCount++;
                // Reset appears when this entry is customized or when a selection exists.
                if (entry.hasCustomValue() || hasSelection()) {
                    ResetItem resetItem = new ResetItem(entry);
                    popup.getMenu().add(0, itemCount, 0, context.getString(R.string.search_reset))
                        .setOnMenuItemClickListener(resetItem);
                    itemCount++;
                }
                if (!hasSelection()) {
                    EnterManualItem manualItem = new EnterManualItem(entry);
                    popup.getMenu().add(0, itemCount, 0, context.getString(R.string.enter_man))
                        .setOnMenuItemClickListener(manualItem);
                    itemCount++;
                    // Show original appears only when the entry references another color in this
                    // project.
                    if (entry.getColorRef() != null && entry.getColorRef().startsWith("@color/")) {
                        ShowOriginalItem showReference = new ShowOriginalItem(entry);
                        popup.getMenu().add(0, itemCount, 0, context.getString(R.string.show_orig))
                            .setOnMenuItemClickListener(showReference);
                        itemCount++;
                    }
                    CopyNameItem copyName = new CopyNameItem(entry);
                    popup.getMenu().add(0, itemCount, 0, context.getString(R.string.cp_name))
                        .setOnMenuItemClickListener(copyName);
                    itemCount++;
                    CopyValueItem copyValue = new CopyValueItem(entry);
                    popup.getMenu().add(0, itemCount, 0, context.getString(R.string.copy_value))
                        .setOnMenuItemClickListener(copyValue);
                    itemCount++;
                    SelectItem selectItem = new SelectItem(position);
                    popup.getMenu().add(0, itemCount, 0, context.getString(R.string.mselect))
                        .setOnMenuItemClickListener(selectItem);
                    itemCount++;
                    if (dirty) {
                        SelectModifiedItem selectModified = new SelectModifiedItem();
                        popup.getMenu().add(0, itemCount, 0, context.getString(R.string.select_mod))
                            .setOnMenuItemClickListener(selectModified);
                        itemCount++;
                    }
                    // Copy id appears only when public.xml declares a color of this name.
                    String publicValue = findPublicValue(entry.getName());
                    if (publicValue != null) {
                        CopyIdItem copyId = new CopyIdItem(publicValue);
                        popup.getMenu().add(0, itemCount, 0, context.getString(R.string.copy_id))
                            .setOnMenuItemClickListener(copyId);
                        itemCount++;
                    }
                } else {
                    // With a selection, inverting the selection replaces the single-entry items.
                    InvertSelectionItem invertSel = new InvertSelectionItem();
                    popup.getMenu().add(0, itemCount, 0, context.getString(R.string.mselect_inv))
                        .setOnMenuItemClickListener(invertSel);
                    itemCount++;
                }
                SelectAllItem selectAllItem = new SelectAllItem();
                popup.getMenu().add(0, itemCount, 0, context.getString(R.string.mselect_all))
                    .setOnMenuItemClickListener(selectAllItem);
                popup.show();
                return true;
            }

            private class SelectRangeItem implements MenuItem.OnMenuItemClickListener {

                private final int position;

                SelectRangeItem(int position) {
                    this.position = position;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    selectRange(position);
                    return true;
                }
            }

            private class EditItem implements MenuItem.OnMenuItemClickListener {

                private final ColorEntry entry;

                EditItem(ColorEntry entry) {
                    this.entry = entry;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Targets every selected entry; the picker starts from this row's resolved
                    // value.
                    selectedIndices = getSelectedPositions();
                    pickColor(resolveValue(entry));
                    return true;
                }
            }

            private class ConvertItem implements MenuItem.OnMenuItemClickListener {

                private final ColorEntry entry;

                ConvertItem(ColorEntry entry) {
                    this.entry = entry;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // With a selection, inverts all selected rows; otherwise only this entry, with
                    // an error toast when its resolved value cannot be parsed.
                    if (hasSelection()) {
                        invertSelected();
                    } else {
                        try {
                            String inverted = invertColor(resolveValue(entry));
                            entry.setCustomValue(inverted);
                            dirty = true;
                        } catch (Exception e) {
                            Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                        }
                        notifyDataSetChanged();
                    }
                    return true;
                }
            }

            private class DeleteItem implements MenuItem.OnMenuItemClickListener {

                private final int position;

                DeleteItem(int position) {
                    this.position = position;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (hasSelection()) {
                        deleteSelected();
                    } else {
                        removeAt(position);
                    }
                    return true;
                }
            }

            private class ResetItem implements MenuItem.OnMenuItemClickListener {

                private final ColorEntry entry;

                ResetItem(ColorEntry entry) {
                    this.entry = entry;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Clearing the custom value makes the row show its original value again.
                    if (hasSelection()) {
                        clearSelectedValues();
                    } else {
                        entry.setCustomValue(null);
                        dirty = true;
                        notifyDataSetChanged();
                    }
                    return true;
                }
            }

            private class EnterManualItem implements MenuItem.OnMenuItemClickListener {

                private final ColorEntry entry;

                EnterManualItem(ColorEntry entry) {
                    this.entry = entry;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    showEditDialog(entry);
                    return true;
                }
            }

            private class ShowOriginalItem implements MenuItem.OnMenuItemClickListener {

                private final ColorEntry entry;

                ShowOriginalItem(ColorEntry entry) {
                    this.entry = entry;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // A reference such as "@color/accent" is split at the first slash, giving
                    // "accent".
                    String refName = entry.getColorRef().split("/", 2)[1];
                    ColorEntry referenced = findByName(refName);
                    if (referenced != null) {
                        int refPosition = indexOf(referenced);
                        if (refPosition >= 0) {
                            // The filter is cleared first because refPosition is an index into
                            // colors, which equals a row position only in the full list.
                            if (searchBar.getVisibility() == View.VISIBLE) {
                                searchBar.setVisibility(View.GONE);
                                filterColors("");
                            }
                            // Selecting the referenced row highlights it; scrolling waits for the
                            // list to redraw.
                            toggleSelection(refPosition);
                            ScrollToReferenceListener scrollListener = 
                                new ScrollToReferenceListener(refPosition);
                            listView.setHandleDataChangedListener(scrollListener);
                            notifyDataSetChanged();
                            return true;
                        }
                    }
                    Toast.makeText(context, R.string.error, Toast.LENGTH_SHORT).show();
                    return true;
                }

                private class ScrollToReferenceListener implements CustomListView.DataChangedListener {

                    private final int position;

                    ScrollToReferenceListener(int position) {
                        this.position = position;
                    }

                    @Override
                    public void onDataChanged() {
                        // Unregisters itself first, so the scroll happens once and later data
                        // changes do not jump the list.
                        listView.setHandleDataChangedListener(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            View firstChild = listView.getChildAt(0);
                            // Keeps the current offset of the top row, so the target row lands
                            // where the first visible row was.
                            int topOffset = (firstChild == null) 
                                ? 0 : (firstChild.getTop() - listView.getPaddingTop());
                            listView.setSelectionFromTop(position, topOffset);
                        } else {
                            listView.setSelection(position);
                        }
                    }
                }
            }

            private class CopyNameItem implements MenuItem.OnMenuItemClickListener {

                private final ColorEntry entry;

                CopyNameItem(ColorEntry entry) {
                    this.entry = entry;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Toaster.copyText(context, entry.getName());
                    return true;
                }
            }

            private class CopyValueItem implements MenuItem.OnMenuItemClickListener {

                private final ColorEntry entry;

                CopyValueItem(ColorEntry entry) {
                    this.entry = entry;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // True when the custom value is itself a reference to an app or platform
                    // color.
                    boolean isCustomRef = entry.hasCustomValue() && 
                        (entry.getCustomValue().startsWith("@android:color/") 
                        || entry.getCustomValue().startsWith("@color/"));
                    // For an original value or a reference, both the resolved color and the
                    // written text may be wanted. A custom "@color/accent" resolving to
                    // "#ffff0000" offers both strings; equal strings are copied directly.
                    if (!entry.hasCustomValue() || isCustomRef) {
                        String resolved = resolveValue(entry);
                        String original = entry.hasCustomValue() 
                            ? entry.getCustomValue() : entry.getValue();
                        if (!resolved.equalsIgnoreCase(original)) {
                            final String[] values = {resolved, original};
                            CopyChoiceClick clickListener = new CopyChoiceClick(values);
                            AlertDialog dialog = new AlertDialog.Builder(context)
                                .setItems(values, clickListener)
                                .create();
                            dialog.show();
                        } else {
                            Toaster.copyText(context, original);
                        }
                    } else {
                        // A literal custom value is copied as it is.
                        Toaster.copyText(context, entry.getCustomValue());
                    }
                    return true;
                }

                private class CopyChoiceClick implements DialogInterface.OnClickListener {

                    private final String[] values;

                    CopyChoiceClick(String[] values) {
                        this.values = values;
                    }

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the tapped item's index: 0 for the resolved color, 1 for the
                        // written text.
                        Toaster.copyText(context, values[which]);
                        dialog.dismiss();
                    }
                }
            }

            private class SelectItem implements MenuItem.OnMenuItemClickListener {

                private final int position;

                SelectItem(int position) {
                    this.position = position;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    toggleSelection(position);
                    return true;
                }
            }

            private class SelectModifiedItem implements MenuItem.OnMenuItemClickListener {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    selectEditable();
                    return true;
                }
            }

            private class CopyIdItem implements MenuItem.OnMenuItemClickListener {

                private final String value;

                CopyIdItem(String value) {
                    this.value = value;
                }

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    Toaster.copyText(context, value);
                    return true;
                }
            }

            private class InvertSelectionItem implements MenuItem.OnMenuItemClickListener {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    selectAll(true);
                    return true;
                }
            }

            private class SelectAllItem implements MenuItem.OnMenuItemClickListener {

                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    selectAll(false);
                    return true;
                }
            }
        }

        /**
         * With a selection, a tap toggles this row; otherwise it opens the picker for this single
         * entry, targeting its index in colors.
         */
        private class RowClick implements View.OnClickListener {

            private final int position;
            private final ColorEntry entry;

            RowClick(int position, ColorEntry entry) {
                this.position = position;
                this.entry = entry;
            }

            @Override
            public void onClick(View view) {
                if (hasSelection()) {
                    toggleSelection(position);
                } else {
                    selectedIndices[0] = indexOf(entry);
                    pickColor(resolveValue(entry));
                }
            }
        }

        @Override
        public void notifyDataSetChanged() {
            // scrollState is reset on every refresh before the list is redrawn.
            scrollState = 0;
            super.notifyDataSetChanged();
        }
    }

    /**
     * Cancel only closes the prompt, leaving edits and dirty as they were. The neutral button
     * either leaves without saving or reloads from disk, depending on exit.
     */
    private void confirmSave(final boolean exit) {
        AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(R.string.save_file_msg)
            .setPositiveButton(R.string.save, new SaveClick(exit))
            .setNegativeButton(R.string.cancel, null)
            .setNeutralButton(exit ? R.string.exit : R.string.search_reset, new ReloadClick(exit))
            .create();
        dialog.show();
    }

    /**
     * When dirty it always prompts through confirmSave(true); otherwise forceExit finishes at once
     * and a normal back press must come twice within 2000 ms.
     */
    public void handleBack(boolean forceExit) {
        if (dirty) {
            confirmSave(true);
        } else {
            long currentTime = System.currentTimeMillis();
            // True when more than 2000 ms passed since the recorded press. Presses at 10000 and
            // 11500 ms: the first shows the toast and records 10000, the second sees 1500 and
            // finishes.
            boolean quickPress = (currentTime - lastBackTime) > 2000L;
            if (forceExit || !quickPress) {
                finish();
            } else {
                Toast.makeText(this, R.string.click_once_more, Toast.LENGTH_SHORT).show();
                lastBackTime = currentTime;
            }
        }
    }

    /**
     * Back unwinds in order: the selection, then the search bar, then leaving the editor.
     */
    @Override
    public void onBackPressed() {
        if (adapter.hasSelection()) {
            adapter.clearSelection();
        } else if (searchBar.getVisibility() == View.VISIBLE) {
            searchBar.setVisibility(View.GONE);
            // The filter is cleared when the search bar closes so hidden rows come back.
            filterColors("");
        } else {
            handleBack(false);
        }
    }

    /**
     * Keeps alpha and replaces each channel c by 255 - c; e.g. "#80ff0000" gives "#8000ffff".
     * Color.parseColor throws on unparseable input, and callers catch that.
     */
    private String invertColor(String colorHex) {
        int color = Color.parseColor(colorHex);
        int alpha = Color.alpha(color);
        int red = 255 - Color.red(color);
        int green = 255 - Color.green(color);
        int blue = 255 - Color.blue(color);
        int inverted = Color.argb(alpha, red, green, blue);
        // %08x prints the int as eight lowercase hex digits in aarrggbb order, including colors
        // whose int value is negative.
        return String.format("#%08x", new Integer(inverted & -1));
    }

    /**
     * Current recursion depth of resolveValue; capped at colors.size() so a reference cycle such
     * as a to b to a stops instead of recursing without end.
     */
    private int resolveDepth = 0;

    private String resolveValue(ColorEntry entry) {
        String resolved;
        if (entry.hasCustomValue()) {
            resolved = entry.getCustomValue();
            if (resolved.startsWith("@color/")) {
                String refName = resolved.split("/", 2)[1];
                ColorEntry refEntry = findByName(refName);
                // When the target is missing or the depth cap is reached, the custom reference
                // string is returned unchanged, which later parsing rejects.
                if (refEntry != null && resolveDepth < colors.size()) {
                    resolveDepth++;
                    try {
                        resolved = resolveValue(refEntry);
                    } finally {
                        // Decremented in finally so the counter returns to its prior value even if
                        // a nested lookup throws.
                        resolveDepth--;
                    }
                }
            } else if (resolved.startsWith("@android:color/")) {
                String systemName = resolved.split("/", 2)[1];
                // getIdentifier returns 0 for an unknown name, which leaves the reference text as
                // the result.
                int resourceId = getResources().getIdentifier(systemName, "color", "android");
                if (resourceId > 0) {
                    int color = ColorUtils.getColor(this, resourceId);
                    resolved = String.format("#%08x", new Integer(color & -1));
                }
            }
        } else {
            // Without a custom value the recorded reference is tried first, and getValue is the
            // fallback.
            if (entry.getColorRef() != null) {
                String ref = entry.getColorRef();
                if (ref.startsWith("@color/")) {
                    String refName = ref.split("/", 2)[1];
                    ColorEntry refEntry = findByName(refName);
                    if (refEntry != null && resolveDepth < colors.size()) {
                        resolveDepth++;
                        try {
                            return resolveValue(refEntry);
                        } finally {
                            resolveDepth--;
                        }
                    }
                } else if (ref.startsWith("@android:color/")) {
                    String systemName = ref.split("/", 2)[1];
                    int resourceId = getResources().getIdentifier(systemName, "color", "android");
                    if (resourceId > 0) {
                        int color = ColorUtils.getColor(this, resourceId);
                        return String.format("#%08x", new Integer(color & -1));
                    }
                }
            }
            resolved = entry.getValue();
        }
        return resolved;
    }

    /**
     * Builds the row icon: a swatch of the resolved color, or the default color with a "?" when
     * the value cannot be parsed.
     */
    private synchronized IconBuilder createSwatch(ColorEntry entry) {
        int color = -16777216;
        String iconChar = "?";
        try {
            String hex = resolveValue(entry);
            // Same short-form expansion as pickColor, e.g. "#abc" to "#aabbcc".
            StringBuilder sb = new StringBuilder();
            // expand short #argb / #rgb notation to the full form
            if (hex.length() == 5) {
                sb.append("#");
                for (int i = 1; i < 5; i++) {
                    char ch = hex.charAt(i);
                    sb.append(ch).append(ch);
                }
            } else if (hex.length() == 4) {
                sb.append("#");
                for (int i = 1; i < 4; i++) {
                    char ch = hex.charAt(i);
                    sb.append(ch).append(ch);
                }
            } else {
                sb.append(hex);
            }
            color = Color.parseColor(sb.toString());
            // The "?" marker is kept only when parsing failed.
            iconChar = "";
        } catch (Exception e) {
            color = -16777216;
        }
        Typeface typeface = Typeface.DEFAULT;
        // The icon is 24sp converted to pixels, with a corner radius of half that size.
        int size = AppUtils.spToPx(this, 24);
        int radius = size / 2;
        return IconBuilder.create()
            .setup()
            .typeface(typeface)
            .strokeWidth(2)
            .width(size)
            .height(size)
            .radius(radius)
            .borderColor(-3355444)
            .build()
            .text(iconChar, color);
    }

    /**
     * Lets the user type any value for the entry, starting from its effective value; the handler
     * is attached on show by EditColorDialogShow.
     */
    private void showEditDialog(ColorEntry entry) {
        final String currentValue;
        if (entry.hasCustomValue()) {
            currentValue = entry.getCustomValue();
        } else {
            currentValue = entry.getValue();
        }
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint(currentValue);
        editText.setText(currentValue);
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setView(editText)
            .setCancelable(true)
            .setTitle(entry.getName())
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.save, null)
            .create();
        Window window = dialog.getWindow();
        // Shows the keyboard together with the dialog.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        EditColorDialogShow showListener = new EditColorDialogShow(editText, dialog, entry);
        dialog.setOnShowListener(showListener);
        dialog.show();
    }

    /**
     * Orders entries by name ignoring case by lowercasing both names; used through the raw
     * Comparator field sorter.
     */
    private static class EntryNameComparator implements Comparator {

        public int compareNames(ColorEntry left, ColorEntry right) {
            String leftName = left.getName().toLowerCase();
            String rightName = right.getName().toLowerCase();
            return leftName.compareTo(rightName);
        }

        @Override
        public int compare(Object obj1, Object obj2) {
            return compareNames((ColorEntry) obj1, (ColorEntry) obj2);
        }
    }

    /**
     * Sorts items in place, then copies them into the adapter's own list; items must not be that
     * list, since clearEntries empties it before addEntries copies from it. Also sets dirty and
     * rebuilds the options menu.
     */
    public void updateList(List<ColorEntry> items, boolean isDirty) {
        Collections.sort(items, sorter);
        adapter.clearEntries();
        adapter.addEntries(items);
        dirty = isDirty;
        invalidateOptionsMenu();
    }

    /**
     * Empty; all setup happens in onCreate.
     */
    @Override
    protected void initContent(Bundle savedInstanceState) {}

    /**
     * Order matters here: the adapter exists before the first updateList, and the spinner listener
     * is attached with ignoreSelection true so its first callback does not reload the folder.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.translate);
        Intent intent = getIntent();
        // Without the data extra there is no project to open.
        if (intent == null || !intent.hasExtra("data")) {
            Toaster.showError(this, getString(R.string.errorf, "no data available"));
            finish();
            return;
        }
        try {
            projectDir = new File(intent.getStringExtra("data"));
            valueFolders = ColorResources.listValueDirs(projectDir.getAbsolutePath());
            // An empty folder list is treated like a read failure, so the activity closes with the
            // error message.
            if (valueFolders == null || valueFolders.length == 0) {
                throw new FileNotFoundException("Files not found!");
            }
        } catch (Exception e) {
            Toaster.showError(this, getString(R.string.errorf, e.getMessage()));
            finish();
            return;
        }
        getSupportActionBar().setSubtitle(projectDir.getName());
        context = this;
        dirty = false;
        wholeWord = false;
        matchCase = false;
        query = "";
        // The first folder is shown at start, matching spinner selection 0 below.
        currentFolder = valueFolders[0];
        ImageView clearButton = this.findViewById(R.id.clearText1);
        if (AppSettings.lightTheme) {
            clearButton.setImageResource(R.drawable.ic_close);
        } else {
            clearButton.setImageResource(R.drawable.ic_close_dark);
        }
        searchBar = this.findViewById(R.id.translateLinearLayout1);
        searchField = this.findViewById(R.id.translateEditText1);
        wholeWordBox = this.findViewById(R.id.translateCheckBox1);
        wholeWordBox.setOnClickListener(new WholeWordToggle());
        matchCaseBox = this.findViewById(R.id.translateCheckBox2);
        matchCaseBox.setOnClickListener(new MatchCaseToggle());
        clearButton.setOnClickListener(new ClearSearchClick());
        // The clear button starts hidden while the field is empty.
        if (searchField.getText().length() == 0) {
            clearButton.setVisibility(View.GONE);
        }
        searchField.addTextChangedListener(new SearchTextWatcher(clearButton));
        SearchHistory history = new SearchHistory(this, "colors");
        ImageView historyIcon = this.findViewById(R.id.translateImageView1);
        if (AppSettings.lightTheme) {
            historyIcon.setImageResource(R.drawable.ic_collapse);
        } else {
            historyIcon.setImageResource(R.drawable.ic_collapse_dark);
        }
        // The history icon stays hidden until the history has items.
        if (history.getItems().isEmpty()) {
            historyIcon.setVisibility(View.GONE);
        }
        historyIcon.setOnClickListener(new HistoryClick(history, historyIcon));
        historyIcon.setOnLongClickListener(new HistoryLongClick(history, historyIcon));
        // 3 is the value of EditorInfo.IME_ACTION_SEARCH, the action SearchEditorAction handles.
        searchField.setImeOptions(3);
        searchField.setOnEditorActionListener(new SearchEditorAction(history, historyIcon));
        listView = this.findViewById(R.id.translateListView1);
        folderSpinner = this.findViewById(R.id.translateSpinner1);
        ArrayAdapter folderAdapter = new ArrayAdapter(
            context, android.R.layout.simple_spinner_dropdown_item, valueFolders);
        folderSpinner.setAdapter(folderAdapter);
        folderSpinner.setSelection(0);
        // Set after setSelection(0) so the listener's first callback is skipped.
        ignoreSelection = true;
        folderSpinner.setOnItemSelectedListener(new SpinnerSelection());
        sorter = new EntryNameComparator();
        // public.xml is always read from res/values, whichever folder is shown.
        File publicFile = new File(projectDir.getAbsolutePath() + "/res/values/public.xml");
        if (publicFile.isFile()) {
            publicEntries = ResourceUtils.readPublicXml(publicFile);
        } else {
            publicEntries = new ArrayList<>();
        }
        colors = ColorResources.parseColors(
            projectDir.getAbsolutePath() + "/res/" + currentFolder + "/colors.xml");
        adapter = new EntryAdapter(new ArrayList<ColorEntry>());
        listView.setAdapter(adapter);
        updateList(colors, dirty);
    }

    /**
     * Returns the id of the first public entry of type color with this name, or null when none
     * matches.
     */
    public String findPublicValue(String name) {
        for (PublicResourceEntry entry : publicEntries) {
            if (entry.getType().equals("color") && name.equals(entry.getName())) {
                return entry.getId();
            }
        }
        return null;
    }

    /**
     * Shows the path, folder, file size, entry count and number of customized entries; shows an
     * error when the file is missing.
     */
    public void showProperties() {
        File colorFile = new File(projectDir.getAbsolutePath() + "/res/" + currentFolder + "/colors.xml");
        if (colorFile.exists()) {
            int modifiedCount = 0;
            for (ColorEntry entry : colors) {
                if (entry.hasCustomValue()) {
                    modifiedCount++;
                }
            }
            String fileSize = FileUtils.formatFileSize(colorFile.length(), AppSettings.fileSizeFlag);
            String message = getString(
                R.string.mcolor_properties,
                projectDir.getAbsolutePath(),
                currentFolder,
                fileSize,
                String.valueOf(colors.size()),
                String.valueOf(modifiedCount)
            );
            AlertDialog dialog = new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(R.string.close_cur, null)
                .create();
            dialog.show();
        } else {
            Toaster.showError(this, getString(R.string.error));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.colors, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                showAddDialog();
                return true;
            case R.id.save:
                // Same write as SaveClick but the activity stays open; on failure dirty stays set.
                try {
                    ColorResources.writeColors(projectDir.getAbsolutePath(), currentFolder, colors);
                    Toast.makeText(context, R.string.success, Toast.LENGTH_LONG).show();
                    updateList(colors, false);
                } catch (Exception e) {
                    Toast.makeText(context,
                        context.getString(R.string.errorf, e.getMessage()), Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.search:
                if (searchBar.getVisibility() == View.GONE) {
                    searchBar.setVisibility(View.VISIBLE);
                    ShowKeyboardTask showKeyboard = new ShowKeyboardTask();
                    // A short delay lets the search bar appear before focus and the keyboard are
                    // requested.
                    new Handler().postDelayed(showKeyboard, 100L);
                } else {
                    searchBar.setVisibility(View.GONE);
                    filterColors("");
                }
                return true;
            case R.id.prop:
                showProperties();
                return true;
            case R.id.exit:
                // Even this forced exit prompts first when there are unsaved changes.
                handleBack(true);
                return true;
        }
        return false;
    }

    /**
     * The positive button gets no listener here; NewColorDialogShow installs the real one after
     * show.
     */
    private void showAddDialog() {
        EditText editText = new EditText(context);
        editText.setSingleLine(true);
        editText.setHint(R.string.name);
        AlertDialog dialog = new AlertDialog.Builder(context)
            .setView(editText)
            .setCancelable(true)
            .setTitle(R.string.madd)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.madd, null)
            .create();
        Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        NewColorDialogShow showListener = new NewColorDialogShow(editText, dialog);
        dialog.setOnShowListener(showListener);
        dialog.show();
    }

    /**
     * Returns the adapter's live list, not a copy.
     */
    public List<ColorEntry> getEntries() {
        return adapter.getEntryList();
    }
}
