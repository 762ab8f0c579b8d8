/*
 * Shows a multi-choice dialog for the "checksum_format" preference, where each option name is
 * paired by index with a boolean key in the shared preferences. A click loads the names and keys
 * from resources and reads each key's current state into one boolean array. That same array goes
 * to the choice listener, which updates it as the user taps, and to the save listener, which
 * writes it back. The reset listener writes false for every key. All three listeners read the
 * outer keys field, so it must be loaded before the dialog opens.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktoom.R;

public class MultiPreference extends CustomPreference {

    /**
     * These three fields stay unset until the first click loads them.
     */
    private int titleId = 0;
    private String[] names;
    private String[] keys;

    public MultiPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Sets the title and the two parallel arrays only for the "checksum_format" key, then reports
     * whether the arrays can be paired by index. Any other key, or arrays of unequal length,
     * returns false, so no dialog appears.
     */
    private boolean loadChecksumOptions(Context context) {
        if (getKey().equals("checksum_format")) {
            titleId = R.string.checksum_format;
            names = context.getResources().getStringArray(R.array.checksum_names);
            keys = context.getResources().getStringArray(R.array.checksum_keys);
            return names.length == keys.length;
        } else {
            return false;
        }
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        if (loadChecksumOptions(context)) {
            SharedPreferences prefs = getSharedPreferences();
            // A key that has never been stored starts unchecked.
            boolean[] checks = new boolean[keys.length];
            for (int i = 0; i < keys.length; i++) checks[i] = prefs.getBoolean(keys[i], false);
            new AlertDialog.Builder(context)
                .a(titleId)
                .setMultiChoiceItems(names, checks, new MultiChoiceListener(checks))
                .a(R.string.save, new MultiSaveListener(prefs, checks))
                .b(R.string.cancel, null)
                .c(R.string.search_reset, new MultiResetListener(prefs))
                .b()
                .show();
        }
    }

    class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {

        private final boolean[] checks;

        MultiChoiceListener(boolean[] checks) {
            this.checks = checks;
        }

        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // Writes into the array shared with MultiSaveListener, so taps stay in memory until
            // the user saves.
            checks[which] = isChecked;
        }

    }

    class MultiSaveListener implements DialogInterface.OnClickListener {

        private final SharedPreferences prefs;
        private final boolean[] checks;

        MultiSaveListener(SharedPreferences prefs, boolean[] checks) {
            this.prefs = prefs;
            this.checks = checks;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor editor = prefs.edit();
            // Index i lines up with checks[i] because the checks array was sized and filled from
            // this same keys array.
            for (int i = 0; i < keys.length; i++) editor.putBoolean(keys[i], checks[i]);
            editor.commit();
        }

    }

    class MultiResetListener implements DialogInterface.OnClickListener {

        private final SharedPreferences prefs;

        MultiResetListener(SharedPreferences prefs) {
            this.prefs = prefs;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor editor = prefs.edit();
            // Clears every option, whatever is ticked in the open dialog.
            for (int i = 0; i < keys.length; i++) editor.putBoolean(keys[i], false);
            editor.commit();
        }

    }

}
