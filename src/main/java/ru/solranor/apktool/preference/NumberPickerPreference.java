/*
 * Shows a number-picker dialog for one of five integer preferences, chosen by the preference key.
 * A click first sets the title, default and allowed range for that key. It then reads the stored
 * value, repairs it if it is out of range, and seeds the picker with it. The save listener stores
 * the picker's value under the key. The reset listener stores the key's default, read from the
 * outer field set during that click.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktoom.R;

public class NumberPickerPreference extends CustomPreference {

    /**
     * minValue and maxValue start at 8 and 40, the range used by the two font-size keys. The other
     * keys narrow it to 1..30.
     */
    private int titleId, defaultValue, minValue = 8, maxValue = 40;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false for any key not listed here, which makes onClick do nothing.
     */
    private boolean configureFromKey() {
        String key = getKey();
        if (key.equals("napp_fontsz")) {
            titleId = R.string.app_fontsz;
            defaultValue = 16;
        } else if (key.equals("nfont_size")) {
            titleId = R.string.font_size;
            defaultValue = 14;
        } else if (key.equals("update_freq")) {
            titleId = R.string.update_freq;
            defaultValue = 1;
            minValue = 1;
            maxValue = 30;
        } else if (key.equals("buffer_size")) {
            titleId = R.string.buffer_size;
            defaultValue = 10;
            minValue = 1;
            maxValue = 30;
        } else if (key.equals("clear_preview")) {
            titleId = R.string.clear_preview;
            defaultValue = 7;
            minValue = 1;
            maxValue = 30;
        } else {
            return false;
        }
        return true;
    }

    @Override
    protected void onClick() {
        if (configureFromKey()) {
            Context context = getContext();
            String key = getKey();
            NumberPicker picker = new NumberPicker(context);
            int value = getSharedPreferences().getInt(key, defaultValue);
            // A stored value outside the range is replaced by the default and committed before the
            // dialog opens. For example, 50 stored under "nfont_size" is above 40, so 14 is saved
            // and shown.
            if (value > maxValue || value < minValue) {
                SharedPreferences.Editor editor = getSharedPreferences().edit();
                editor.putInt(key, defaultValue);
                editor.commit();
                value = defaultValue;
            }
            picker.setMinValue(minValue);
            picker.setMaxValue(maxValue);
            picker.setValue(value);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.b(picker);
            builder.a(titleId);
            builder.b(R.string.cancel, null);
            builder.a(R.string.save, new NumberSaveListener(key, picker));
            builder.c(R.string.search_reset, new NumberResetListener(key));
            builder.b().show();
        }
    }

    class NumberSaveListener implements DialogInterface.OnClickListener {

        private final String key;
        private final NumberPicker picker;

        NumberSaveListener(String key, NumberPicker picker) {
            this.key = key;
            this.picker = picker;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // NumberPicker keeps its value within the bounds set in onClick, so only in-range
            // numbers are saved.
            editor.putInt(key, picker.getValue());
            editor.commit();
        }

    }

    class NumberResetListener implements DialogInterface.OnClickListener {

        private final String key;

        NumberResetListener(String key) {
            this.key = key;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences.Editor editor = getSharedPreferences().edit();
            // defaultValue is the value configureFromKey set for this key on the click that opened
            // the dialog.
            editor.putInt(key, defaultValue);
            editor.commit();
        }

    }

}
