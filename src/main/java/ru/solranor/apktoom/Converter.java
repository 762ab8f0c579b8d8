/*
 * Runs a two-field converter screen in which a spinner selects how the text in one field is turned
 * into the other; convert() handles positions 0 to 27 (text codecs, Toaster formats, message
 * digests, charset byte dumps, number bases, float bit patterns and colours). Editing whichever
 * field has focus rewrites the other field through convert(). The text watchers convert only for
 * the focused field, so convert() writing into the other field does not convert back. Failed
 * conversions paint both fields red with a ForegroundColorSpan, which the watchers strip on the
 * next edit. The selected mode is saved in preferences and restored in onCreate, and the options
 * menu offers a reset and, for the colour modes, a colour picker whose results are written back
 * into the fields.
 */
package ru.solranor.apktoom;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.StringCodec;
import ru.solranor.color.ColorPickerDialog;

/**
 * Activity whose inner listener classes all read and write the view fields below directly, so
 * onCreate must assign those views before any listener can fire.
 */
public class Converter extends BaseActivity {

    /**
     * Set to this activity in onCreate and used for toasts, clipboard access and preferences.
     */
    private Context context;

    private Spinner converterSpinner;

    private EditText inputField;

    private EditText outputField;

    /**
     * The copy buttons put a field's text on the clipboard, and the paste buttons insert clipboard
     * text into a field; all four share one CopyPasteClickListener.
     */
    private ImageView copyInputButton;

    private ImageView copyOutputButton;

    private ImageView pasteInputButton;

    /**
     * Hidden together with disabling the output field while a digest mode (positions 3 to 8) is
     * selected.
     */
    private ImageView pasteOutputButton;

    /**
     * Time of the last back press that showed the exit toast; starting at 0 makes the first press
     * always show it.
     */
    private long lastBackPressTime = 0;

    /**
     * Records which field last gained focus, kept by FocusTracker, so a mode change can return
     * focus to that side; starts on the input side.
     */
    private boolean inputFocused = true;

    // Highlights the text of both fields in red when a conversion fails.
    private void markInvalid(Throwable err) {
        // The length check avoids a zero-length exclusive span, which setSpan rejects; the span
        // covers the current text only, and the text watchers remove it on the next change.
        Editable ed = inputField.getText();
        if (ed.length() > 0) ed.setSpan(new ForegroundColorSpan(Color.RED), 0, ed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ed = outputField.getText();
        if (ed.length() > 0) ed.setSpan(new ForegroundColorSpan(Color.RED), 0, ed.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    // Converts the text of the focused field into the other field, using the mode selected in the spinner.
    private void convert() {
        // Both texts are read up front. In the two-way modes, a focused output field is decoded
        // into the input field; otherwise, with the input focused or neither field focused, the
        // input text is encoded into the output field. s3 holds a stripped leading minus sign for
        // the number and float modes.
        String s1 = inputField.getText().toString();
        String s2 = outputField.getText().toString();
        String s3 = "";
        // Positions follow the order of R.array.converter_items, which feeds the spinner adapter;
        // reordering that array shifts every case here and the position ranges checked in
        // ConverterSelectionListener, ColorPickerCallback and onCreateOptionsMenu.
        switch (converterSpinner.getSelectedItemPosition()) {
            // StringCodec results are checked for null instead of caught; a null result marks both
            // fields red and leaves the target unchanged.
            case 0:
                if (outputField.isFocused()) {
                    String r = StringCodec.decode(s2);
                    if (r != null) inputField.setText(r);
                    else markInvalid(null);
                } else {
                    String r = StringCodec.encode(s1);
                    if (r != null) outputField.setText(r);
                    else markInvalid(null);
                }
                break;
            // The Toaster format modes signal failure by throwing; any exception marks the fields
            // red and leaves the target field as it was.
            case 1:
                if (outputField.isFocused()) {
                    try {
                        String r = Toaster.decodeFormat1(s2);
                        inputField.setText(r);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        String r = Toaster.encodeFormat1(s1);
                        outputField.setText(r);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            case 2:
                if (outputField.isFocused()) {
                    try {
                        String r = Toaster.decodeFormat2(s2);
                        inputField.setText(r);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        String r = Toaster.encodeFormat2(s1);
                        outputField.setText(r);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            // Digest modes 3 to 8 work from the input only and ignore focus, because the output
            // field is disabled in these modes. computeDigest gets a standard algorithm name, and
            // a null result is treated as a failure.
            case 3:
                String r = Toaster.computeDigest(s1, "MD5");
                if (r != null) outputField.setText(r);
                else markInvalid(null);
                break;
            case 4:
                r = Toaster.computeDigest(s1, "SHA-1");
                if (r != null) outputField.setText(r);
                else markInvalid(null);
                break;
            case 5:
                r = Toaster.computeDigest(s1, "SHA-224");
                if (r != null) outputField.setText(r);
                else markInvalid(null);
                break;
            case 6:
                r = Toaster.computeDigest(s1, "SHA-256");
                if (r != null) outputField.setText(r);
                else markInvalid(null);
                break;
            case 7:
                r = Toaster.computeDigest(s1, "SHA-384");
                if (r != null) outputField.setText(r);
                else markInvalid(null);
                break;
            case 8:
                r = Toaster.computeDigest(s1, "SHA-512");
                if (r != null) outputField.setText(r);
                else markInvalid(null);
                break;
            // Byte-dump modes 9 to 15 differ only in charset. Encoding turns the input into bytes
            // in that charset and joins them through Toaster.joinByteLines with newline
            // separators. Decoding splits the output on newlines for Toaster.parseByteLines and
            // builds a string in the same charset. An unsupported charset or an unparsable line is
            // caught and marks the fields.
            case 9:
                if (outputField.isFocused()) {
                    try {
                        byte[] byteArray = Toaster.parseByteLines(s2.split("\n"));
                        inputField.setText(new String(byteArray, "UTF-8"));
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        String joined = Toaster.joinByteLines(s1.getBytes("UTF-8"), "\n");
                        outputField.setText(joined);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            // With plain UTF-16, Java writes a byte-order mark when encoding, so this dump is two
            // bytes longer than the UTF-16LE or UTF-16BE dumps of the same text.
            case 10:
                if (outputField.isFocused()) {
                    try {
                        byte[] byteArray = Toaster.parseByteLines(s2.split("\n"));
                        inputField.setText(new String(byteArray, "UTF-16"));
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        String joined = Toaster.joinByteLines(s1.getBytes("UTF-16"), "\n");
                        outputField.setText(joined);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            case 11:
                if (outputField.isFocused()) {
                    try {
                        byte[] byteArray = Toaster.parseByteLines(s2.split("\n"));
                        inputField.setText(new String(byteArray, "UTF-16LE"));
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        String joined = Toaster.joinByteLines(s1.getBytes("UTF-16LE"), "\n");
                        outputField.setText(joined);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            case 12:
                if (outputField.isFocused()) {
                    try {
                        byte[] byteArray = Toaster.parseByteLines(s2.split("\n"));
                        inputField.setText(new String(byteArray, "UTF-16BE"));
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        String joined = Toaster.joinByteLines(s1.getBytes("UTF-16BE"), "\n");
                        outputField.setText(joined);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            case 13:
                if (outputField.isFocused()) {
                    try {
                        byte[] byteArray = Toaster.parseByteLines(s2.split("\n"));
                        inputField.setText(new String(byteArray, "US-ASCII"));
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        String joined = Toaster.joinByteLines(s1.getBytes("US-ASCII"), "\n");
                        outputField.setText(joined);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            case 14:
                if (outputField.isFocused()) {
                    try {
                        byte[] byteArray = Toaster.parseByteLines(s2.split("\n"));
                        inputField.setText(new String(byteArray, "ISO-8859-1"));
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        String joined = Toaster.joinByteLines(s1.getBytes("ISO-8859-1"), "\n");
                        outputField.setText(joined);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            case 15:
                if (outputField.isFocused()) {
                    try {
                        byte[] byteArray = Toaster.parseByteLines(s2.split("\n"));
                        inputField.setText(new String(byteArray, "CP1251"));
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        String joined = Toaster.joinByteLines(s1.getBytes("CP1251"), "\n");
                        outputField.setText(joined);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            // Number modes 16 to 20 show negatives as a minus sign plus the magnitude, not as a
            // 64-bit two's-complement pattern. The sign is moved into s3, the rest is converted,
            // and s3 is put back. For example, -5 becomes 5, Long.toBinaryString gives 101, and
            // the output is -101; decoding -101 parses 101 in base 2 as 5 and shows -5.
            case 16:
                if (outputField.isFocused()) {
                    try {
                        if (s2.startsWith("-")) {
                            s3 = "-";
                            s2 = s2.substring(1);
                        }
                        String t = String.valueOf(Long.parseLong(s2, 2));
                        inputField.setText(s3 + t);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        if (s1.startsWith("-")) {
                            s3 = "-";
                            s1 = s1.substring(1);
                        }
                        String t = Long.toBinaryString(Long.parseLong(s1));
                        outputField.setText(s3 + t);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            case 17:
                if (outputField.isFocused()) {
                    try {
                        if (s2.startsWith("-")) {
                            s3 = "-";
                            s2 = s2.substring(1);
                        }
                        String r2 = String.valueOf(Long.parseLong(s2, 8));
                        inputField.setText(s3 + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        if (s1.startsWith("-")) {
                            s3 = "-";
                            s1 = s1.substring(1);
                        }
                        String r2 = Long.toOctalString(Long.parseLong(s1));
                        outputField.setText(s3 + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            // Hex modes 18 to 20 decode the same way, accepting an optional 0x after the minus
            // sign. They differ only when encoding: 18 prints bare hex digits, 19 adds 0x, and 20
            // also left-pads the digits.
            case 18:
                if (outputField.isFocused()) {
                    try {
                        if (s2.startsWith("-")) {
                            s3 = "-";
                            s2 = s2.substring(1);
                        }
                        if (s2.startsWith("0x")) {
                            s2 = s2.substring(2);
                        }
                        String r2 = String.valueOf(Long.parseLong(s2, 16));
                        inputField.setText(s3 + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        if (s1.startsWith("-")) {
                            s3 = "-";
                            s1 = s1.substring(1);
                        }
                        String r2 = Long.toHexString(Long.parseLong(s1));
                        outputField.setText(s3 + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            case 19:
                if (outputField.isFocused()) {
                    try {
                        if (s2.startsWith("-")) {
                            s3 = "-";
                            s2 = s2.substring(1);
                        }
                        if (s2.startsWith("0x")) {
                            s2 = s2.substring(2);
                        }
                        String r2 = String.valueOf(Long.parseLong(s2, 16));
                        inputField.setText(s3 + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        if (s1.startsWith("-")) {
                            s3 = "-";
                            s1 = s1.substring(1);
                        }
                        String r2 = Long.toHexString(Long.parseLong(s1));
                        outputField.setText(s3 + "0x" + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            case 20:
                if (outputField.isFocused()) {
                    try {
                        if (s2.startsWith("-")) {
                            s3 = "-";
                            s2 = s2.substring(1);
                        }
                        if (s2.startsWith("0x")) {
                            s2 = s2.substring(2);
                        }
                        String r2 = String.valueOf(Long.parseLong(s2, 16));
                        inputField.setText(s3 + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        if (s1.startsWith("-")) {
                            s3 = "-";
                            s1 = s1.substring(1);
                        }
                        String r2 = Long.toHexString(Long.parseLong(s1));
                        while (r2.length() < 8) r2 = "0" + r2;
                        // The padding loop above adds leading zeros up to 8 digits but never
                        // truncates: 255 gives ff, padded to 000000ff and shown as 0x000000ff,
                        // while a value needing 10 hex digits keeps all 10.
                        outputField.setText(s3 + "0x" + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            // Float modes 21 to 25 show the 32-bit IEEE 754 single-precision pattern of a float.
            // Modes 21 and 22 strip the sign into s3 first, so they show the pattern of the
            // magnitude: 1.0 has bits 0x3F800000, printed in base 2 as
            // 111111100000000000000000000000 with leading zeros dropped, and -1.0 gives the same
            // digits behind a minus sign.
            case 21:
                if (outputField.isFocused()) {
                    try {
                        if (s2.startsWith("-")) {
                            s3 = "-";
                            s2 = s2.substring(1);
                        }
                        // intValue() keeps only the low 32 bits of the parsed long before they are
                        // reinterpreted as a float; the stripped sign is then put back in front of
                        // the resulting text.
                        String r2 = String.valueOf(Float.intBitsToFloat(new Long(Long.parseLong(s2, 2)).intValue()));
                        inputField.setText(s3 + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        if (s1.startsWith("-")) {
                            s3 = "-";
                            s1 = s1.substring(1);
                        }
                        String r2 = Long.toBinaryString(Float.floatToIntBits(new Float(Float.parseFloat(s1))));
                        outputField.setText(s3 + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            case 22:
                if (outputField.isFocused()) {
                    try {
                        if (s2.startsWith("-")) {
                            s3 = "-";
                            s2 = s2.substring(1);
                        }
                        String r2 = String.valueOf(Float.intBitsToFloat(new Long(Long.parseLong(s2, 8)).intValue()));
                        inputField.setText(s3 + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        if (s1.startsWith("-")) {
                            s3 = "-";
                            s1 = s1.substring(1);
                        }
                        String r2 = Long.toOctalString(Float.floatToIntBits(new Float(Float.parseFloat(s1))));
                        outputField.setText(s3 + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            // Modes 23 to 25 encode without stripping the sign, so the sign bit stays in the
            // pattern: -1.0 has bits 0xBF800000. Mode 23 prints bare digits, 24 adds 0x, and 25
            // also zero-pads to 8 digits.
            case 23:
                if (outputField.isFocused()) {
                    try {
                        if (s2.startsWith("-")) {
                            s3 = "-";
                            s2 = s2.substring(1);
                        }
                        if (s2.startsWith("0x")) {
                            s2 = s2.substring(2);
                        }
                        // A pattern with the sign bit set, such as bf800000, is out of int range
                        // but fits a long, and intValue() restores the 32-bit pattern, so this
                        // decodes back to -1.0.
                        String r2 = String.valueOf(Float.intBitsToFloat(new Long(Long.parseLong(s2, 16)).intValue()));
                        inputField.setText(s3 + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        Float f = new Float(Float.parseFloat(s1));
                        // Masking with 0xffffffffL turns the int bits into a non-negative long in
                        // 0 to 4294967295, so %x prints exactly those 32 bits, for example
                        // bf800000.
                        String r2 = String.format("%x", new Object[] {Float.floatToIntBits(f) & 0xffffffffL});
                        outputField.setText(r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            case 24:
                if (outputField.isFocused()) {
                    try {
                        if (s2.startsWith("-")) {
                            s3 = "-";
                            s2 = s2.substring(1);
                        }
                        if (s2.startsWith("0x")) {
                            s2 = s2.substring(2);
                        }
                        String r2 = String.valueOf(Float.intBitsToFloat(new Long(Long.parseLong(s2, 16)).intValue()));
                        inputField.setText(s3 + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        Float f = new Float(Float.parseFloat(s1));
                        String r2 = String.format("%x", new Object[] {Float.floatToIntBits(f) & 0xffffffffL});
                        outputField.setText("0x" + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            case 25:
                if (outputField.isFocused()) {
                    try {
                        if (s2.startsWith("-")) {
                            s3 = "-";
                            s2 = s2.substring(1);
                        }
                        if (s2.startsWith("0x")) {
                            s2 = s2.substring(2);
                        }
                        String r2 = String.valueOf(Float.intBitsToFloat(new Long(Long.parseLong(s2, 16)).intValue()));
                        inputField.setText(s3 + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        Float f = new Float(Float.parseFloat(s1));
                        // %08x keeps the leading zeros that %x drops: Float.MIN_VALUE has bits 1
                        // and prints as 0x00000001 here, but as 1 in mode 23.
                        String r2 = String.format("%08x", new Object[] {Float.floatToIntBits(f) & 0xffffffffL});
                        outputField.setText("0x" + r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            // Colour modes 26 and 27 are the positions for which the options menu shows the colour
            // picker. Mode 26 delegates both directions to AppUtils and relies on exceptions to
            // mark bad input.
            case 26:
                if (outputField.isFocused()) {
                    try {
                        String r2 = AppUtils.normalizeHexColor(s2);
                        inputField.setText(r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        String r2 = AppUtils.colorToHex(s1);
                        outputField.setText(r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
            case 27:
                // Mode 27 maps between #AARRGGBB text and the signed int colour. Decoding masks
                // the int to its unsigned 32 bits, so %08x prints the full pattern: -65536 becomes
                // 4294901760, shown as #ffff0000.
                if (outputField.isFocused()) {
                    try {
                        String r2 = String.format("#%08x", new Object[] {Integer.parseInt(s2) & 0xffffffffL});
                        inputField.setText(r2);
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                } else {
                    try {
                        // A missing # is added for Color.parseColor. Six digits parse with opaque
                        // alpha, so ff0000 becomes #ff0000, parses to 0xFFFF0000 and is shown as
                        // -65536.
                        if (!s1.startsWith("#")) s1 = "#" + s1;
                        int r2 = Color.parseColor(s1);
                        outputField.setText(String.valueOf(r2));
                    } catch (Exception err) {
                        markInvalid(err);
                    }
                }
                break;
        }
    }

    @Override
    protected void initContent(Bundle icicle) {
    }

    /**
     * Receives the colour picker's results. A hex result goes into the input field, to be
     * converted for the current mode. Int and CSS results are written directly into the output
     * field, but only when the current position is the matching colour mode: 27 for int, 26 for
     * CSS.
     */
    class ColorPickerCallback implements ColorPickerDialog.ColorPickerListener {

        @Override
        public void onCancel() {}

        @Override
        public void onIntColorPicked(int color) {
            if (converterSpinner.getSelectedItemPosition() == 27) {
                outputField.setText(String.valueOf(color));
            }
        }

        @Override
        public void onHexColorPicked(String color) {
            // Focus must move before setText, because InputTextWatcher converts only while the
            // input field is focused.
            inputField.requestFocus();
            inputField.setText(color);
            inputField.setSelection(color.length());
        }

        @Override
        public void onCssColorPicked(String color) {
            if (converterSpinner.getSelectedItemPosition() == 26) {
                outputField.setText(color);
            }
        }

    }

    /**
     * Opens the colour picker with a start colour taken from the given text. A leading # is added
     * if missing, and the 3- and 4-digit short forms are expanded by doubling digits, so f0a
     * becomes #ff00aa and 8f0a becomes #88ff00aa; any other length goes to Color.parseColor
     * unchanged. Null, empty or unparsable text leaves the start colour at black, and the parse
     * exception is swallowed.
     */
    public void showColorPicker(String intialColor) {
        int c = Color.BLACK;
        if (intialColor != null && !intialColor.isEmpty()) try {
            if (!intialColor.startsWith("#")) intialColor = "#" + intialColor;
            StringBuilder b = new StringBuilder();
            // Short forms (#RGB, #ARGB) are expanded by doubling every digit.
            if (intialColor.length() == 5) {
                b.append("#");
                for (int i = 1; i < 5; i++) {
                    b.append(intialColor.charAt(i)).append(intialColor.charAt(i));
                }
            } else if (intialColor.length() == 4) {
                b.append("#");
                for (int i = 1; i < 4; i++) {
                    b.append(intialColor.charAt(i)).append(intialColor.charAt(i));
                }
            } else {
                b.append(intialColor);
            }
            c = Color.parseColor(b.toString());
        } catch (Exception err) {}
        // The dialog reports back through a new ColorPickerCallback, which checks the mode
        // selected at the moment a result arrives, not the mode selected when the dialog opened.
        new ColorPickerDialog(this)
            .setColor(c)
            .setTitle(getString(R.string.select_color))
            .setListener(new ColorPickerCallback())
            .build()
            .show();
    }

    /**
     * Leaving takes two back presses within 2000 ms: a press after a longer gap shows a toast and
     * restarts the window, and a press inside the window finishes the activity.
     */
    @Override
    public void onBackPressed() {
        long t = System.currentTimeMillis();
        if (t - lastBackPressTime > 2000) {
            Toast.makeText(context, R.string.click_once_more, Toast.LENGTH_SHORT).show();
            lastBackPressTime = t;
        } else {
            finish();
        }
    }

    /**
     * Dispatches on view id, matching the lookups in onCreate: ImageView1 and ImageView2 copy the
     * input and output text, and ImageView3 and ImageView4 paste into the input and output.
     */
    class CopyPasteClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // The clipboard is read before the dispatch; a null result counts as an empty
            // clipboard and only shows a toast in the paste cases.
            String text = Toaster.getClipboardText(context);
            switch (v.getId()) {
                case R.id.converterImageView1:
                    Toaster.setClipboardText(context, inputField.getText().toString());
                    break;
                case R.id.converterImageView3:
                    // Focusing the target before inserting lets that field's text watcher convert
                    // the pasted text into the other field.
                    inputField.requestFocus();
                    if (text != null) {
                        Toaster.insertText(inputField, text);
                    } else {
                        Toaster.showToast(context, R.string.empty);
                    }
                    break;
                case R.id.converterImageView2:
                    Toaster.setClipboardText(context, outputField.getText().toString());
                    break;
                case R.id.converterImageView4:
                    outputField.requestFocus();
                    if (text != null) {
                        Toaster.insertText(outputField, text);
                    } else {
                        Toaster.showToast(context, R.string.empty);
                    }
                    break;
            }
        }

    }

    /**
     * Converts the input into the output as the input is edited. Red error spans are removed
     * first, so each new attempt starts uncoloured. The focus check prevents a loop: when
     * convert() writes into this field while decoding from the output side, the input is not
     * focused, so nothing converts back. Emptying the input clears the output instead of
     * converting empty text.
     */
    class InputTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            Toaster.removeSpans(s, ForegroundColorSpan.class);
            if (inputField.isFocused()) {
                if (s.length() > 0) {
                    convert();
                } else {
                    outputField.setText("");
                }
            }
        }

    }

    /**
     * Mirror of InputTextWatcher for the output field: edits there are decoded into the input, and
     * setText calls on this field from the input side cause no conversion unless the output holds
     * focus.
     */
    class OutputTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            Toaster.removeSpans(s, ForegroundColorSpan.class);
            if (outputField.isFocused()) {
                if (s.length() > 0) {
                    convert();
                } else {
                    inputField.setText("");
                }
            }
        }

    }

    /**
     * Only gaining focus is recorded, so the last field survives focus moving elsewhere, for
     * example to the spinner.
     */
    class FocusTracker implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                switch (v.getId()) {
                    case R.id.converterEditText1:
                        inputFocused = true;
                        break;
                    case R.id.converterEditText2:
                        inputFocused = false;
                        break;
                }
            }
        }
    }

    /**
     * Handles a mode change: saves the position under converter_select for onCreate to restore,
     * enables or disables the output side, chooses the conversion direction through focus,
     * refreshes the menu and converts again.
     */
    class ConverterSelectionListener implements AdapterView.OnItemSelectedListener {

        @Override
        public void onItemSelected(AdapterView<?> av, View v, int p, long id) {
            AppSettings.setPrefInt(context, "converter_select", p);
            // Digest modes are one-way: the output field cannot be edited.
            if (p >= 3 && p <= 8) {
                outputField.setEnabled(false);
                pasteOutputButton.setVisibility(View.GONE);
            } else {
                outputField.setEnabled(true);
                pasteOutputButton.setVisibility(View.VISIBLE);
            }
            Editable ed = inputField.getText();
            // Clears any red marks the previous mode left in the input before converting again.
            Toaster.removeSpans(ed, ForegroundColorSpan.class);
            // The output keeps focus only if it was focused last and is enabled, so digest modes
            // always convert from the input side; the focus chosen here sets the direction
            // convert() takes.
            if (!(inputFocused) && outputField.isEnabled()) {
                outputField.requestFocus();
            } else {
                inputField.requestFocus();
            }
            // Rebuilds the options menu so the colour picker item's visibility follows the new
            // position.
            invalidateOptionsMenu();
            convert();
        }

        @Override
        public void onNothingSelected(AdapterView<?> p) {
        }
    }

    /**
     * Long-pressing the spinner swaps the two texts. Each setText fires that field's watcher, and
     * only the focused field's watcher converts. With the input focused, the output ends as the
     * old input text. With the output focused, the input is recomputed from the swapped-in output
     * text.
     */
    class SwapLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View v) {
            String s1 = inputField.getText().toString();
            String s2 = outputField.getText().toString();
            inputField.setText(s2);
            outputField.setText(s1);
            return true;
        }
    }

    /**
     * Looks up the views, sets icons for the theme, wires the listeners, restores the saved mode,
     * and attaches the text watchers last.
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.converter);

        // Assigned before any listener is attached, because all of them use it for toasts,
        // clipboard access or preferences.
        context = this;
        converterSpinner = findViewById(R.id.converterSpinner1);
        inputField = findViewById(R.id.converterEditText1);
        outputField = findViewById(R.id.converterEditText2);
        copyInputButton = findViewById(R.id.converterImageView1);
        copyOutputButton = findViewById(R.id.converterImageView2);
        pasteInputButton = findViewById(R.id.converterImageView3);
        pasteOutputButton = findViewById(R.id.converterImageView4);
        copyInputButton.setClickable(true);
        copyOutputButton.setClickable(true);
        pasteInputButton.setClickable(true);
        pasteOutputButton.setClickable(true);
        // AppSettings.lightTheme chooses between the light and dark icon sets; onCreateOptionsMenu
        // makes the same choice for the menu icons.
        if (AppSettings.lightTheme) {
            copyInputButton.setImageResource(R.drawable.ic_copy);
            copyOutputButton.setImageResource(R.drawable.ic_copy);
            pasteInputButton.setImageResource(R.drawable.ic_paste_light);
            pasteOutputButton.setImageResource(R.drawable.ic_paste_light);
        } else {
            copyInputButton.setImageResource(R.drawable.ic_copy_dark);
            copyOutputButton.setImageResource(R.drawable.ic_copy_dark);
            pasteInputButton.setImageResource(R.drawable.ic_paste_dark);
            pasteOutputButton.setImageResource(R.drawable.ic_paste_dark);
        }
        CopyPasteClickListener listener = new CopyPasteClickListener();
        // One FocusTracker serves both fields and one click listener serves all four buttons; each
        // dispatches on view id.
        FocusTracker f = new FocusTracker();
        inputField.setOnFocusChangeListener(f);
        outputField.setOnFocusChangeListener(f);
        copyInputButton.setOnClickListener(listener);
        copyOutputButton.setOnClickListener(listener);
        pasteInputButton.setOnClickListener(listener);
        pasteOutputButton.setOnClickListener(listener);
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
            getResources().getStringArray(R.array.converter_items));
        converterSpinner.setAdapter(adapter);
        // The saved position, 0 if none, is applied before the selection listener is attached.
        converterSpinner.setSelection(AppSettings.getPrefInt(context, "converter_select", 0));
        converterSpinner.setOnItemSelectedListener(new ConverterSelectionListener());
        converterSpinner.setOnLongClickListener(new SwapLongClickListener());
        inputField.addTextChangedListener(new InputTextWatcher());
        outputField.addTextChangedListener(new OutputTextWatcher());
    }

    /**
     * Menu icons follow the theme. The colour picker item is shown only for positions 26 and
     * above, which convert() treats as the two colour modes. ConverterSelectionListener calls
     * invalidateOptionsMenu, so this runs again after each mode change.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.converter, menu);
        if (AppSettings.lightTheme) {
            menu.findItem(R.id.reset).setIcon(R.drawable.ic_reload);
            menu.findItem(R.id.color_picker).setIcon(R.drawable.ic_palette_black);
        } else {
            menu.findItem(R.id.reset).setIcon(R.drawable.ic_reload_dark);
            menu.findItem(R.id.color_picker).setIcon(R.drawable.ic_palette_white);
        }
        menu.findItem(R.id.color_picker).setVisible(converterSpinner.getSelectedItemPosition() >= 26);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Reset clears both fields and returns focus to the input, so later typing converts
            // from input to output.
            case R.id.reset:
                inputField.setText("");
                outputField.setText("");
                inputField.requestFocus();
            break;
            case R.id.color_picker:
            // The picker's start colour is parsed from the current input text as showColorPicker
            // describes, falling back to black.
            showColorPicker(inputField.getText().toString());
            break;
        }
        return true;
    }

}
