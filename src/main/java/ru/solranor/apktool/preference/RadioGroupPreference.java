/*
 * Shows a single-choice dialog for one of a fixed set of string preferences, chosen by the
 * preference key. On each click, configure fills in the title, default value, labels and stored
 * values for that key. onClick then finds the index of the saved value and opens the dialog.
 * ValueSelectListener writes the picked value, and ResetListener writes the default. For the
 * editor theme key, the list also gets user theme names taken from .json files in the app's theme
 * folder. Unknown keys, or label and value arrays of unequal length, give no dialog.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.util.ApkUtils;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktoom.R;

/********************************************************************************
 * Radio Preference class.
 * Generates the default field, and entries with values for the radio button from
 * Value based resources and creates value selection dialogs.
 *******************************************************************************/
public class RadioGroupPreference extends CustomPreference {

	/* Some preference properties */
	private int titleResId;
	/**
	 * Written on reset and used while no value is saved yet; configure sets it anew for each key.
	 */
	private String defaultValue;
	/**
	 * Labels shown in the dialog; entryValues holds the stored value at the same index.
	 */
	private String[] entries;
	private String[] entryValues;

	/* Constructor */
	public RadioGroupPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/* Configure the default preference properties */
	private boolean configure() {
		// Each branch sets all four fields and returns true only when labels and values pair up
		// one to one. A key outside these branches leaves the fields unchanged and returns false.
		Context ctx = getContext();
		String key = getKey();
		if (key.equals("date_format")) {
			titleResId = R.string.date_format;
			defaultValue = "yyyy/MM/dd HH:mm";
			entries = ctx.getResources().getStringArray(R.array.date_variants);
			// The same array serves as labels and values, so the stored string is the label
			// itself.
			entryValues = ctx.getResources().getStringArray(R.array.date_variants);
			if (entries.length == entryValues.length) {
				return true;
			}
		} else if (key.equals("lang")) {
			titleResId = R.string.LangDialogTitle;
			defaultValue = "en";
			entries = ctx.getResources().getStringArray(R.array.entries_lang);
			entryValues = ctx.getResources().getStringArray(R.array.values_lang);
			if (entries.length == entryValues.length) {
				return true;
			}
		} else if (key.equals("auto_save")) {
			titleResId = R.string.auto_save_title;
			defaultValue = "15";
			entries = ctx.getResources().getStringArray(R.array.auto_save_variants);
			entryValues = ctx.getResources().getStringArray(R.array.auto_save_values);
			if (entries.length == entryValues.length) {
				return true;
			}
		} else if (key.equals("editor_theme")) {
			titleResId = R.string.editor_cs;
			defaultValue = "new";
			String[] def_themes = ctx.getResources().getStringArray(R.array.editor_themes);
			String[] def_themes_values = ctx.getResources().getStringArray(R.array.editor_themes_values);
			// Built-in themes come first and extra names follow at matching positions in both
			// arrays, so a user theme shows under its own name. For example, two built-ins plus a
			// file "dark.json" give three entries whose last label and value are both "dark".
			String[] additional = listExtraThemes(def_themes_values);
			entries = concatArrays(def_themes, additional);
			entryValues = concatArrays(def_themes_values, additional);
			if (entries.length == entryValues.length) {
				return true;
			}
		} else if (key.equals("default_key")) {
			titleResId = R.string.default_key;
			defaultValue = "testkey";
			entries = ctx.getResources().getStringArray(R.array.keys);
			entryValues = ctx.getResources().getStringArray(R.array.keys);
			if (entries.length == entryValues.length) {
				return true;
			}
        } else if (key.equals("menu_position")) {
			titleResId = R.string.menu_position;
			defaultValue = "1";
			entries = ctx.getResources().getStringArray(R.array.menu_pos);
			entryValues = ctx.getResources().getStringArray(R.array.menu_pos_values);
			if (entries.length == entryValues.length) {
				return true;
			}
        } else if (key.equals("screen_orientation")) {
            titleResId = R.string.screen_orientation;
            defaultValue = "0";
            entries = ctx.getResources().getStringArray(R.array.orientation_variants);
            entryValues = ctx.getResources().getStringArray(R.array.orientation_values);
            if (entries.length == entryValues.length) {
                return true;
            }
		} else if (key.equals("file_size")) {
            titleResId = R.string.file_size;
            defaultValue = "0";
            entries = ctx.getResources().getStringArray(R.array.file_size);
            entryValues = ctx.getResources().getStringArray(R.array.file_size_values);
            if (entries.length == entryValues.length) {
                return true;
            }
		} else if (key.equals("xml_format_type")) {
			titleResId = R.string.editor_xml_format;
			defaultValue = "0";
			entries = ctx.getResources().getStringArray(R.array.xml_format_variants);
			entryValues = ctx.getResources().getStringArray(R.array.xml_format_values);
			if (entries.length == entryValues.length) {
				return true;
			}
		}
		return false;
    }
	
	/* Names of the user themes (.json files) that are not among the built-in ones */
	private String[] listExtraThemes(String[] def_themes_values) {
		List<String> list = new ArrayList<String>();
		// listFiles gives null when the folder is absent or unreadable, which is treated below as
		// no extra themes.
		File[] files = new File(getContext().getFilesDir(), "theme").listFiles(new JsonFileFilter());
		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				File f = files[i];
				// Cuts off the five characters of the ".json" suffix that the filter guarantees,
				// so "solar.json" becomes "solar".
				String n = f.getName().substring(0, f.getName().length() - 5);
				// Names that match a built-in value are skipped so they are not listed twice.
				if (!ApkUtils.containsString(def_themes_values, n)) {
					list.add(n);
				}
			}
		}
		return list.toArray(new String[list.size()]);
	}
	
    /**
     * Returns a new array holding all of arr1 followed by all of arr2, in order.
     */
    private String[] concatArrays(String[] arr1, String[] arr2) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; i < arr1.length; i++) {
			list.add(arr1[i]);
		}
		for (int i = 0; i < arr2.length; i++) {
			list.add(arr2[i]);
		}
		return list.toArray(new String[list.size()]);
	}
	
	/* Listen for user clicks */
	@Override
	protected void onClick() {
		// The fields are refilled on every click, so the theme list reflects the files present at
		// that moment.
		boolean c = configure();
		if (!c) return;
		Context ctx = getContext();
		String key = getKey();
		String val = getSharedPreferences().getString(key, defaultValue); // Get current value
		// value stays -1 when the saved string matches no entry, and the dialog then opens with
		// nothing checked.
		int i, value = -1; // Get the index of current value
		for (i = 0; i < entryValues.length; i++) {
			if (entryValues[i].equals(val)) {
				value = i;
				break;
			}
		}
		/* Create the dialog */
		AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
		dialog.a(titleResId);
		dialog.a(R.string.close_cur, (DialogInterface.OnClickListener) null);
		// Every preference except the language one gets a reset button.
		if (!key.equals("lang")) {
			dialog.c(R.string.search_reset, new ResetListener(key, ctx));
		}
		// The tapped index is used as a position in entryValues, which relies on the equal-length
		// check in configure.
		dialog.setSingleChoiceItems(entries, value, new ValueSelectListener(key));
		dialog.b().show();
    }

	/**
	 * Saves the chosen value under the key as soon as it is tapped and closes the dialog, with no
	 * confirm step.
	 */
	class ValueSelectListener implements DialogInterface.OnClickListener {

		public ValueSelectListener(String key) {
			this.key = key;
		}

		private String key;

		@Override
		public void onClick(DialogInterface dialog,int which) {
			// which is an index into entries, and commit writes the value synchronously.
			getSharedPreferences().edit().putString(key, entryValues[which]).commit(); // Change value
			dialog.dismiss(); // Hide
		}
	}

	/**
	 * Restores the key's default. For the editor theme it first deletes the files in the theme
	 * folder and sets Prefs.themeChanged.
	 */
	class ResetListener implements DialogInterface.OnClickListener {

		private Context c;
		private String key;

		public ResetListener(String key, Context c) {
			this.key = key;
			this.c = c;
		}

		@Override
		public void onClick(DialogInterface dialog,int which) {
			if (key.equals("editor_theme")) {
				// Any exception while deleting is swallowed, so the default is still written
				// below.
				try {
					File[] files = new File(c.getFilesDir(), "theme").listFiles();
					for (int i = 0; i < files.length; i++) {
						files[i].delete();
					}
				} catch (Exception e) {
				}
				Prefs.themeChanged = true;
			}
			// defaultValue is the one configure set on the click that opened this dialog.
			getSharedPreferences().edit().putString(key, defaultValue).commit(); // Change value
			dialog.dismiss();
		}
	}

	/**
	 * Accepts names ending in ".json"; listExtraThemes relies on this when it cuts off the suffix.
	 */
	class JsonFileFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".json");
		}	
	}
}
