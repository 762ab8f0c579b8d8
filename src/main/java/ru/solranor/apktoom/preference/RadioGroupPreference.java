/*
 * Shows a single-choice dialog for string preferences, where the key picks the title, default and
 * two parallel arrays: labels shown to the user and the values stored. prepare fills these on each
 * click; onClick finds the stored value's index to pre-select it, and tapping a row stores that
 * row's value and closes the dialog at once. For editor_theme, theme files found on disk are added
 * to both lists, and reset also deletes those files and raises the settings-changed flag. The lang
 * key gets no reset button.
 */
package ru.solranor.apktoom.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;

public class RadioGroupPreference extends CustomPreference {

    /**
     * Filled by prepare; entryNames[i] is shown and entryValues[i] stored for the same row.
     */
    private String defaultValue;
    private String[] entryNames;
    private String[] entryValues;
    private int titleRes;

    public RadioGroupPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true only for a listed key whose two arrays have equal length; unknown keys leave
     * ret false and onClick shows nothing. date_format and default_key use one array for both, so
     * the stored string is the label itself.
     */
    private boolean prepare() {
        boolean ret=false;
        Context context = getContext();
        String key = getKey();
        if (key.equals("date_format")) {
            titleRes = R.string.date_format;
            defaultValue = "yyyy/MM/dd HH:mm";
            entryNames = context.getResources().getStringArray(R.array.date_variants);
            entryValues = context.getResources().getStringArray(R.array.date_variants);
            ret = (entryNames.length==entryValues.length);
        } else if (key.equals("lang")) {
            titleRes = R.string.LangDialogTitle;
            defaultValue = "en";
            entryNames = context.getResources().getStringArray(R.array.entries_lang);
            entryValues = context.getResources().getStringArray(R.array.values_lang);
            ret = (entryNames.length==entryValues.length);
        } else if (key.equals("auto_save")) {
            titleRes = R.string.auto_save_title;
            defaultValue = "15";
            entryNames = context.getResources().getStringArray(R.array.auto_save_variants);
            entryValues = context.getResources().getStringArray(R.array.auto_save_values);
            ret = (entryNames.length==entryValues.length);
        } else if (key.equals("editor_theme")) {
            titleRes = R.string.editor_cs;
            defaultValue = "new";
            String[] ids = context.getResources().getStringArray(R.array.editor_themes);
            String[] ved = context.getResources().getStringArray(R.array.editor_themes_values);
            // Theme files whose base name is not already a built-in value are appended to both
            // arrays, with the file name as both label and value, which keeps the two arrays the
            // same length.
            String[] xd = listUnusedThemes(ved);
            entryNames = concatArrays(ids, xd);
            entryValues = concatArrays(ved, xd);
            ret = (entryNames.length==entryValues.length);
        } else if (key.equals("default_key")) {
            titleRes = R.string.default_key;
            defaultValue = "testkey";
            entryNames = context.getResources().getStringArray(R.array.keys);
            entryValues = context.getResources().getStringArray(R.array.keys);
            ret = (entryNames.length==entryValues.length);
        } else if (key.equals("menu_position")) {
            titleRes = R.string.menu_position;
            defaultValue = "1";
            entryNames = context.getResources().getStringArray(R.array.menu_pos);
            entryValues = context.getResources().getStringArray(R.array.menu_pos_values);
            ret = (entryNames.length==entryValues.length);
        } else if (key.equals("screen_orientation")) {
            titleRes = R.string.screen_orientation;
            defaultValue = "0";
            entryNames = context.getResources().getStringArray(R.array.orientation_variants);
            entryValues = context.getResources().getStringArray(R.array.orientation_values);
            ret = (entryNames.length==entryValues.length);
        } else if (key.equals("file_size")) {
            titleRes = R.string.file_size;
            defaultValue = "0";
            entryNames = context.getResources().getStringArray(R.array.file_size);
            entryValues = context.getResources().getStringArray(R.array.file_size_values);
            ret = (entryNames.length==entryValues.length);
        } else if (key.equals("xml_format_type")) {
            titleRes = R.string.editor_xml_format;
            defaultValue = "0";
            entryNames = context.getResources().getStringArray(R.array.xml_format_variants);
            entryValues = context.getResources().getStringArray(R.array.xml_format_values);
            ret = (entryNames.length==entryValues.length);
        }
        return ret;
    }

    /**
     * Returns the base names of the .json files in the app's theme directory, skipping names
     * already in xe. listFiles gives null when the directory is absent or unreadable, and the
     * result is then an empty array.
     */
    private String[] listUnusedThemes(String[] xe) {
        List<String> result = new ArrayList<>();
        File io = new File(getContext().getFilesDir(), "theme");
        File[] fl = io.listFiles(new JsonFileFilter());
        if (fl != null) {
            for (int i=0; i<fl.length; i++) {
                File f = fl[i];
                // strip the ".json" extension
                String s = f.getName().substring(0, f.getName().length()-5);
                // Example: with xe holding new, a file new.json is skipped and a file dark.json
                // adds dark.
                if (!AppUtils.containsString(xe, s)) result.add(s);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Returns the elements of x1 followed by those of x2, in order; either may be empty.
     */
    private String[] concatArrays(String[] x1, String[] x2) {
        List<String> result = new ArrayList<String>();
        for (int i=0; i<x1.length; i++) result.add(x1[i]);
        for (int i=0; i<x2.length; i++) result.add(x2[i]);
        return result.toArray(new String[result.size()]);
    }

    @Override
    protected void onClick() {
        if (prepare()) {
            Context context = getContext();
            String key = getKey();
            String def = getSharedPreferences().getString(key, defaultValue);
            // Stays -1 when the stored value matches no entry, which opens the list with no row
            // checked.
            int selval = -1;
            for (int i=0; i<entryValues.length; i++) {
                if (entryValues[i].equals(def)) {
                    selval = i;
                    break;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(titleRes);
            // This button only closes the dialog; a choice is saved as soon as a row is tapped.
            builder.setPositiveButton(R.string.close_cur, (DialogInterface.OnClickListener) null);
            if (!key.equals("lang")) {
                builder.setNeutralButton(R.string.search_reset, new ResetListener(key, context));
            }
            builder.setSingleChoiceItems(entryNames, selval, new ChoiceListener(key));
            builder.create().show();
        }
    }

    class ChoiceListener implements AlertDialog.OnClickListener {

        private final RadioGroupPreference outer=RadioGroupPreference.this;

        private final String key;

        ChoiceListener(String key) {
            this.key=key;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // which is the tapped row, so entryValues[which] is the value paired with the label
            // shown; the commit runs before dismiss, so the value is already stored when the
            // dialog closes.
            outer.getSharedPreferences().edit().putString(key, entryValues[which]).commit();
            dialog.dismiss();
        }
    }

    class ResetListener implements AlertDialog.OnClickListener {

        private final RadioGroupPreference outer=RadioGroupPreference.this;

        private final String key;
        private final Context context;

        ResetListener(String key, Context ctx) {
            this.key=key;
            context=ctx;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // For editor_theme, reset also deletes every file in the theme directory, not only
            // .json ones, so the next prepare lists no extra themes. Any exception during deletion
            // is ignored, so the stored value is still reset below.
            if (key.equals("editor_theme")) {
                try {
                    File io = new File(context.getFilesDir(), "theme");
                    File[] fl = io.listFiles();
                    for (int i=0; i<fl.length; i++) {
                        fl[i].delete();
                    }
                } catch (Exception e) {}
                // Raised whether or not the deletion succeeded.
                AppSettings.settingsChanged = true;
            }
            // defaultValue is the one set by the last prepare for this key, e.g. new for
            // editor_theme.
            outer.getSharedPreferences().edit().putString(key, defaultValue).commit();
            dialog.dismiss();
        }
    }

    /**
     * Accepts names ending in .json; the match is case-sensitive, so a file ending in .JSON is not
     * listed.
     */
    class JsonFileFilter implements FilenameFilter {

        private final RadioGroupPreference outer=RadioGroupPreference.this;

        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(".json");
        }
    }
}
