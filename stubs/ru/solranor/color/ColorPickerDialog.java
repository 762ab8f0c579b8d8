/*
 * show() builds the views once and fills them from color; a slider move or hex edit rewrites
 * color, redraws through showColor and then reports through changed(). The updating flag is raised
 * only while showColor writes to the sliders and hex field, so BarListener and HexWatcher ignore
 * the callbacks those writes set off and a change does not loop back. A hex edit redraws without
 * rewriting the text, which leaves the user's typing in place. PickListener sets picked before its
 * callbacks, and DismissListener reads it to skip the cancel callbacks after OK.
 */
package ru.solranor.color;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Small replacement for the colour picker dialog library (ru.solranor.color.ColorPickerDialog): a
 * swatch, alpha/red/green/blue sliders and a hex field, with OK, Cancel and Copy. Its callers name
 * the listener's methods differently, so ColorPickerListener declares each of their names with an
 * empty default: while the colour changes, onValueChanged / onColorPreview; on OK, first the
 * integer and text forms (onColorPicked, onIntColorPicked, onCssColorPicked, onColorSelected,
 * onTextPicked), then onHexColorPicked; on Copy, onTextCopied; on Cancel or a dismiss without
 * OK, onDismiss / onCancel / onCancelled. Hex text is "#RRGGBB" for opaque colours, else
 * "#AARRGGBB".
 */
public class ColorPickerDialog {

    public interface ColorPickerListener {
        default void onValueChanged(int color) {}
        default void onColorPreview(String hex) {}
        default void onColorPicked(int color) {}
        default void onIntColorPicked(int color) {}
        default void onCssColorPicked(String css) {}
        default void onColorSelected(String hex) {}
        default void onTextPicked(String hex) {}
        default void onHexColorPicked(String hex) {}
        default void onTextCopied(String hex) {}
        default void onDismiss() {}
        default void onCancel() {}
        default void onCancelled() {}
    }

    private static final String[] CHANNELS = { "A", "R", "G", "B" };

    private final Context context;
    private int color = Color.BLACK;
    private String title;
    private ColorPickerListener listener = new ColorPickerListener() {};
    private final SeekBar[] bars = new SeekBar[4];
    private View swatch;
    private EditText hexField;
    private boolean updating;
    private boolean picked;

    public ColorPickerDialog(Context context) {
        this.context = context;
    }

    public ColorPickerDialog setColor(int color) {
        this.color = color;
        return this;
    }

    public int getColor() {
        return color;
    }

    public ColorPickerDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    public ColorPickerDialog setListener(ColorPickerListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
        return this;
    }

    public ColorPickerDialog build() {
        return this;
    }

    public static String toHex(int color) {
        return Color.alpha(color) == 0xff
            ? String.format("#%06x", color & 0xffffff)
            : String.format("#%08x", color);
    }

    public static String toCss(int color) {
        return String.format(Locale.US, "rgba(%d, %d, %d, %.2f)", Color.red(color), Color.green(color),
            Color.blue(color), Color.alpha(color) / 255f);
    }

    public AlertDialog show() {
        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad / 2, pad, 0);
        swatch = new View(context);
        root.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(48)));
        for (int i = 0; i < 4; i++) {
            LinearLayout row = new LinearLayout(context);
            row.setOrientation(LinearLayout.HORIZONTAL);
            TextView label = new TextView(context);
            label.setText(CHANNELS[i]);
            label.setMinWidth(dp(24));
            row.addView(label);
            bars[i] = new SeekBar(context);
            bars[i].setMax(255);
            bars[i].setOnSeekBarChangeListener(new BarListener());
            row.addView(bars[i], new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            root.addView(row);
        }
        hexField = new EditText(context);
        hexField.setSingleLine(true);
        hexField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        hexField.addTextChangedListener(new HexWatcher());
        root.addView(hexField);
        showColor(true);

        AlertDialog dialog = new AlertDialog.Builder(context)
            .setTitle(title)
            .setView(root)
            .setPositiveButton(android.R.string.ok, new PickListener())
            .setNegativeButton(android.R.string.cancel, null)
            .setNeutralButton(android.R.string.copy, null)
            .create();
        dialog.setOnDismissListener(new DismissListener());
        dialog.show();
        // set after show, so that Copy leaves the dialog open
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new CopyListener());
        return dialog;
    }

    private void showColor(boolean withText) {
        updating = true;
        swatch.setBackgroundColor(color);
        bars[0].setProgress(Color.alpha(color));
        bars[1].setProgress(Color.red(color));
        bars[2].setProgress(Color.green(color));
        bars[3].setProgress(Color.blue(color));
        if (withText) {
            hexField.setText(toHex(color));
        }
        updating = false;
    }

    private void changed() {
        listener.onValueChanged(color);
        listener.onColorPreview(toHex(color));
    }

    private int dp(int v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, context.getResources().getDisplayMetrics());
    }

    private class BarListener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            if (updating) {
                return;
            }
            color = Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(), bars[3].getProgress());
            showColor(true);
            changed();
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {}

        @Override
        public void onStopTrackingTouch(SeekBar bar) {}
    }

    private class HexWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (updating) {
                return;
            }
            String text = s.toString().trim();
            if (!text.startsWith("#")) {
                text = "#" + text;
            }
            try {
                color = Color.parseColor(text);
            } catch (IllegalArgumentException e) {
                return; // not a colour yet: the sliders keep the last one
            }
            showColor(false);
            changed();
        }
    }

    private class PickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            picked = true;
            String hex = toHex(color);
            listener.onColorPicked(color);
            listener.onIntColorPicked(color);
            listener.onCssColorPicked(toCss(color));
            listener.onColorSelected(hex);
            listener.onTextPicked(hex);
            listener.onHexColorPicked(hex);
        }
    }

    private class CopyListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            String hex = toHex(color);
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("color", hex));
            }
            listener.onTextCopied(hex);
        }
    }

    private class DismissListener implements DialogInterface.OnDismissListener {
        @Override
        public void onDismiss(DialogInterface dialog) {
            if (!picked) {
                listener.onDismiss();
                listener.onCancel();
                listener.onCancelled();
            }
        }
    }
}
