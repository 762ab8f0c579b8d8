/*
 * Shows a number picker dialog for integer preferences, where the preference key picks the title,
 * default and allowed range. onClick calls prepare to fill those fields, reads the stored value,
 * writes the default back if the value lies outside the range, and opens the picker at that value.
 * Save stores the picker's current value, reset stores the default, and cancel writes nothing.
 */
package ru.solranor.apktoom.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktoom.R;

public class NumberPickerPreference extends CustomPreference {

    /**
     * Starting range 8 to 40, kept by the two font-size keys, which set only title and default;
     * the other keys replace it with 1 to 30.
     */
    private int minValue = 8;
    private int maxValue = 40;
    private int defaultValue;
    private int titleRes;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false for any key not listed, so onClick shows nothing. For update_freq the default
     * is tied to minValue, giving 1.
     */
    private boolean prepare() {
        boolean ret = true;
        String key = getKey();
        if (key.equals("napp_fontsz")) {
            titleRes=R.string.app_fontsz;
            defaultValue=16;
        } else if (key.equals("nfont_size")) {
            titleRes=R.string.font_size;
            defaultValue=14;
        } else if (key.equals("update_freq")) {
            titleRes=R.string.update_freq;
            minValue=1;
            maxValue=30;
            defaultValue=minValue;
        } else if (key.equals("buffer_size")) {
            titleRes=R.string.buffer_size;
            minValue=1;
            maxValue=30;
            defaultValue=10;
        } else if (key.equals("clear_preview")) {
            titleRes=R.string.clear_preview;
            minValue=1;
            maxValue=30;
            defaultValue=7;
        } else {
            ret=false;
        }
        return ret;
    }

    @Override
    protected void onClick() {
        if (prepare()) {
            Context context = getContext();
            String key = getKey();
            NumberPicker picker = new NumberPicker(context);
            // The default applies only when the key is absent; a stored value outside the range is
            // caught next, e.g. buffer_size stored as 50 is above 30, so 10 is committed and shown
            // instead.
            int value = getSharedPreferences().getInt(key, defaultValue);
            // reset stored values that fall outside the allowed range
            if (value>maxValue||value<minValue) {
                SharedPreferences.Editor e=getSharedPreferences().edit();
                e.putInt(key, defaultValue);
                e.commit();
                value=defaultValue;
            }
            // Min and max are set before setValue because NumberPicker clamps the value to its
            // current range.
            picker.setMinValue(minValue);
            picker.setMaxValue(maxValue);
            picker.setValue(value);
            AlertDialog.Builder b=new AlertDialog.Builder(context);
            b.setView(picker);
            b.setTitle(titleRes);
            b.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
            // The picker itself is passed, so the listener reads the value at the moment Save is
            // pressed, not when the dialog opened.
            b.setPositiveButton(R.string.save, new SaveListener(key, picker));
            b.setNeutralButton(R.string.search_reset, new ResetListener(key));
            b.create().show();
        }
    }

    class SaveListener implements AlertDialog.OnClickListener {

        private final NumberPickerPreference outer=NumberPickerPreference.this;

        private final NumberPicker picker;
        private final String key;

        SaveListener(String key, NumberPicker picker) {
            this.key = key;
            this.picker=picker;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor e=outer.getSharedPreferences().edit();
            e.putInt(key, picker.getValue());
            e.commit();
        }
    }

    class ResetListener implements AlertDialog.OnClickListener {

        private final NumberPickerPreference outer=NumberPickerPreference.this;

        private final String key;

        ResetListener(String key) {
            this.key = key;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor e=outer.getSharedPreferences().edit();
            // Uses the default set by the last prepare call on the outer preference.
            e.putInt(key, outer.defaultValue);
            e.commit();
        }
    }
}
