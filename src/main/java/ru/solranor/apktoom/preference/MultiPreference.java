/*
 * Shows a multi-choice dialog for one preference whose key picks a set of named on/off flags, each
 * stored as a boolean under its own key in the shared preferences. On click, prepare loads the
 * title and the parallel label and key arrays, and the stored flags are read into one boolean
 * array. The check listener edits that array in place and the save listener writes it back. Reset
 * writes false for every key, and cancel writes nothing.
 */
package ru.solranor.apktoom.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktoom.R;

public class MultiPreference extends CustomPreference {

    /**
     * Filled by prepare on each click; entryNames[i] is the label shown for the flag stored under
     * entryKeys[i].
     */
    private int titleRes = 0;
    private String[] entryNames;
    private String[] entryKeys;

    public MultiPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns true only for the key checksum_format, and only when both resource arrays have the
     * same length, so onClick can index them with the same i; any other key leaves the fields
     * unset and no dialog appears.
     */
    private boolean prepare(Context context) {
        boolean ret=false;
        String key = getKey();
        if (key.equals("checksum_format")) {
            titleRes = R.string.checksum_format;
            entryNames = context.getResources().getStringArray(R.array.checksum_names);
            entryKeys = context.getResources().getStringArray(R.array.checksum_keys);
            ret = (entryNames.length==entryKeys.length);
        }
        return ret;
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        if (prepare(context)) {
            SharedPreferences sp = getSharedPreferences();
            // One slot per key, false when a key was never stored; the same array object goes to
            // the dialog, CheckListener and SaveListener, so ticks recorded by one are exactly
            // what the other saves.
            boolean[] entryValues = new boolean[entryKeys.length];
            for (int i=0; i<entryKeys.length; i++) {
                entryValues[i] = sp.getBoolean(entryKeys[i], false);
            }
            new AlertDialog.Builder(context).setTitle(titleRes).setMultiChoiceItems(entryNames, entryValues, new CheckListener(entryValues))
            .setPositiveButton(R.string.save, new SaveListener(sp, entryValues))
            .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
            .setNeutralButton(R.string.search_reset, new ResetListener(sp)).create().show();
        }
    }

    class CheckListener implements DialogInterface.OnMultiChoiceClickListener {
        private final MultiPreference outer=MultiPreference.this;
        private final boolean[] chooser;
        CheckListener(boolean[] chooser) {
            this.chooser = chooser;
        }
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // which is the tapped row index, which is also the index into entryKeys.
            chooser[which] = isChecked;
        }
    }

    class SaveListener implements DialogInterface.OnClickListener {
        private final MultiPreference outer=MultiPreference.this;
        private final SharedPreferences sp;
        private final boolean[] chooser;
        SaveListener(SharedPreferences sp, boolean[] chooser) {
            this.sp = sp;
            this.chooser = chooser;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor e = sp.edit();
            // All flags go through one editor, so commit stores them together and synchronously.
            for (int i=0; i<entryKeys.length; i++) {
                e.putBoolean(entryKeys[i], chooser[i]);
            }
            e.commit();
        }
    }

    class ResetListener implements DialogInterface.OnClickListener {
        private final MultiPreference outer=MultiPreference.this;
        private final SharedPreferences sp;
        ResetListener(SharedPreferences sp) {
            this.sp = sp;
        }
        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor e = sp.edit();
            // Clears every flag in storage only; the boolean array held by the dialog is left as
            // it was.
            for (int i=0; i<entryKeys.length; i++) {
                e.putBoolean(entryKeys[i], false);
            }
            e.commit();
        }
    }

}
