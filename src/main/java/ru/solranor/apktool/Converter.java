/*
 * Runs a two-field converter screen: the spinner picks a mode, and editing one field converts its
 * text into the other. Each text watcher calls convert only while its own field has focus, so the
 * text that convert writes into the unfocused field does not convert back. A failed conversion
 * colours both fields red with spans, and the watchers strip those spans on the next edit. The
 * chosen mode is saved in Prefs under "converter_select", and the colour picker menu item appears
 * only for the colour modes.
 */
package ru.solranor.apktool;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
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

import ru.solranor.apktool.util.ApkUtils;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.TextTransformer;
import ru.solranor.apktoom.R;
import ru.solranor.color.ColorPickerDialog;

public class Converter extends BaseActivity {

	/**
	 * Set to this in onCreate; the inner listeners and the Prefs calls read it, so it must be
	 * assigned before any of them can fire.
	 */
	private Context context;

	private EditText inputField;
	private EditText outputField;

	private ImageView copyInputButton;
	private ImageView copyOutputButton;
	private ImageView pasteInputButton;
	private ImageView pasteOutputButton;

	private Spinner modeSpinner;

	/**
	 * Starts at zero, so the first back press is always more than 2000 ms after it and shows the
	 * toast instead of closing.
	 */
	private long lastBackPressTime = 0;

	/**
	 * Holds which field had focus last, written by FocusChangeListener; ModeSelectedListener reads
	 * it to put focus back on the same side after a mode change.
	 */
	private boolean inputActive = true;

	// Marks the text of both fields red when a conversion fails
	private void highlightErrors(Throwable e) {
		// Each span covers the whole text; an empty field is skipped. The watchers remove these
		// spans on the next change.
		Editable e1 = inputField.getText();
		if (e1.length() > 0) {
			e1.setSpan(new ForegroundColorSpan(0xffff0000), 0, e1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		e1 = outputField.getText();
		if (e1.length() > 0) {
			e1.setSpan(new ForegroundColorSpan(0xffff0000), 0, e1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}


	// Converts from the focused field into the other one
	private void convert() {
		// When the output field has focus, the output text is decoded into the input field;
		// otherwise the input text is encoded into the output field.
		String str1 = inputField.getText().toString();
		String str2 = outputField.getText().toString();
		// The case numbers must follow the order of R.array.converter_items, which fills the
		// spinner.
		switch (modeSpinner.getSelectedItemPosition()) {
			// A null result from TextTransformer counts as a failure; the Base64 and Base32 cases
			// below signal failure by throwing instead.
			case 0:
				if (outputField.isFocused()) {
					String ans = TextTransformer.decode(str2);
					if (ans != null) {
						inputField.setText(ans);
					} else {
						highlightErrors(null);
					}
				} else {
					String ans = TextTransformer.encode(str1);
					if (ans != null) {
						outputField.setText(ans);
					} else {
						highlightErrors(null);
					}
				}
				break;
			case 1:
				if (outputField.isFocused()) {
					try {
						String ans = Toaster.decodeBase64(str2);
						inputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						String ans = Toaster.encodeBase64(str1);
						outputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 2:
				if (outputField.isFocused()) {
					try {
						String ans = Toaster.decodeBase32(str2);
						inputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						String ans = Toaster.encodeBase32(str1);
						outputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 3:
				// This ans is in scope for the rest of the switch block, so every later case
				// assigns it without declaring it. Cases 3 to 8 are one-way digests of the input
				// field only; ModeSelectedListener disables the output field for them.
				String ans = Toaster.digest(str1, "MD5");
				if (ans != null) {
					outputField.setText(ans);
				} else {
					highlightErrors(null);
				}
				break;
			case 4:
				ans = Toaster.digest(str1, "SHA-1");
				if (ans != null) {
					outputField.setText(ans);
				} else {
					highlightErrors(null);
				}
				break;
			case 5:
				ans = Toaster.digest(str1, "SHA-224");
				if (ans != null) {
					outputField.setText(ans);
				} else {
					highlightErrors(null);
				}
				break;
			case 6:
				ans = Toaster.digest(str1, "SHA-256");
				if (ans != null) {
					outputField.setText(ans);
				} else {
					highlightErrors(null);
				}
				break;
			case 7:
				ans = Toaster.digest(str1, "SHA-384");
				if (ans != null) {
					outputField.setText(ans);
				} else {
					highlightErrors(null);
				}
				break;
			case 8:
				ans = Toaster.digest(str1, "SHA-512");
				if (ans != null) {
					outputField.setText(ans);
				} else {
					highlightErrors(null);
				}
				break;
			case 9:
				// Cases 9 to 15 differ only in charset. Decoding splits the output text on
				// newlines, parses the hex into bytes and decodes them with the charset. Encoding
				// formats the input's bytes as newline-separated hex. With "UTF-16", Java writes a
				// byte order mark, so "A" gives FE FF 00 41, while "UTF-16BE" gives 00 41.
				if (outputField.isFocused()) {
					try {
						byte[] bb = Toaster.parseHexLines(str2.split("\n"));
						ans = new String(bb, "UTF-8");
						inputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						ans = Toaster.formatHexLines(str1.getBytes("UTF-8"), "\n");
						outputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 10:
				if (outputField.isFocused()) {
					try {
						byte[] bb = Toaster.parseHexLines(str2.split("\n"));
						ans = new String(bb, "UTF-16");
						inputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						ans = Toaster.formatHexLines(str1.getBytes("UTF-16"), "\n");
						outputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 11:
				if (outputField.isFocused()) {
					try {
						byte[] bb = Toaster.parseHexLines(str2.split("\n"));
						ans = new String(bb, "UTF-16LE");
						inputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						ans = Toaster.formatHexLines(str1.getBytes("UTF-16LE"), "\n");
						outputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 12:
				if (outputField.isFocused()) {
					try {
						byte[] bb = Toaster.parseHexLines(str2.split("\n"));
						ans = new String(bb, "UTF-16BE");
						inputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						ans = Toaster.formatHexLines(str1.getBytes("UTF-16BE"), "\n");
						outputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 13:
				if (outputField.isFocused()) {
					try {
						byte[] bb = Toaster.parseHexLines(str2.split("\n"));
						ans = new String(bb, "US-ASCII");
						inputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						ans = Toaster.formatHexLines(str1.getBytes("US-ASCII"), "\n");
						outputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 14:
				if (outputField.isFocused()) {
					try {
						byte[] bb = Toaster.parseHexLines(str2.split("\n"));
						ans = new String(bb, "ISO-8859-1");
						inputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						ans = Toaster.formatHexLines(str1.getBytes("ISO-8859-1"), "\n");
						outputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 15:
				if (outputField.isFocused()) {
					try {
						byte[] bb = Toaster.parseHexLines(str2.split("\n"));
						ans = new String(bb, "CP1251");
						inputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						ans = Toaster.formatHexLines(str1.getBytes("CP1251"), "\n");
						outputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 16:
				if (outputField.isFocused()) {
					try {
						// The sign is stripped and added back as text, so only the magnitude is
						// converted: "-5" encodes to "-101", and "-101" decodes to "-5". A
						// magnitude past Long.MAX_VALUE, or a bare "-", throws and is marked red.
						String sign = "";
						if (str2.startsWith("-")) {
							str2 = str2.substring(1);
							sign = "-";
						}
						long lans = Long.parseLong(str2, 2);
						ans = String.valueOf(lans);
						inputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						String sign = "";
						if (str1.startsWith("-")) {
							str1 = str1.substring(1);
							sign = "-";
						}
						long lans = Long.parseLong(str1);
						ans = Long.toBinaryString(lans);
						outputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 17:
				if (outputField.isFocused()) {
					try {
						String sign = "";
						if (str2.startsWith("-")) {
							str2 = str2.substring(1);
							sign = "-";
						}
						// Octal works the same way as binary: "8" encodes to "10", and "10"
						// decodes to "8".
						long lans = Long.parseLong(str2, 8);
						ans = String.valueOf(lans);
						inputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						String sign = "";
						if (str1.startsWith("-")) {
							str1 = str1.substring(1);
							sign = "-";
						}
						long lans = Long.parseLong(str1);
						ans = Long.toOctalString(lans);
						outputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 18:
				if (outputField.isFocused()) {
					try {
						String sign = "";
						if (str2.startsWith("-")) {
							str2 = str2.substring(1);
							sign = "-";
						}
						// Strips the sign first and then an optional "0x", so "-0x1f" decodes to
						// "-31". Cases 18, 19 and 20 decode identically and differ only in how
						// they encode.
						long lans = Long.parseLong((str2.startsWith("0x")) ? str2.substring(2): str2, 16);
						ans = String.valueOf(lans);
						inputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						String sign = "";
						if (str1.startsWith("-")) {
							str1 = str1.substring(1);
							sign = "-";
						}
						long lans = Long.parseLong(str1);
						// Plain lowercase hex with no prefix: "255" gives "ff".
						ans = Long.toHexString(lans);
						outputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 19:
				if (outputField.isFocused()) {
					try {
						String sign = "";
						if (str2.startsWith("-")) {
							str2 = str2.substring(1);
							sign = "-";
						}
						long lans = Long.parseLong((str2.startsWith("0x")) ? str2.substring(2): str2, 16);
						ans = String.valueOf(lans);
						inputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						String sign = "";
						if (str1.startsWith("-")) {
							str1 = str1.substring(1);
							sign = "-";
						}
						long lans = Long.parseLong(str1);
						ans = Long.toHexString(lans);
						// Same digits as case 18 with "0x" added after the sign: "255" gives
						// "0xff".
						outputField.setText(sign + "0x" + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 20:
				if (outputField.isFocused()) {
					try {
						String sign = "";
						if (str2.startsWith("-")) {
							str2 = str2.substring(1);
							sign = "-";
						}
						long lans = Long.parseLong((str2.startsWith("0x")) ? str2.substring(2): str2, 16);
						ans = String.valueOf(lans);
						inputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						String sign = "";
						if (str1.startsWith("-")) {
							str1 = str1.substring(1);
							sign = "-";
						}
						long lans = Long.parseLong(str1);
						ans = Long.toHexString(lans);
						// Left-pads with zeros to eight digits: "255" gives "ff", len is 6, and
						// the result is "0x000000ff". Longer results are not cut, because len is
						// then zero or less.
						int len = 8 - ans.length();
						while (len > 0) {
							ans = "0" + ans;
							len--;
						}
						outputField.setText(sign + "0x" + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 21:
				if (outputField.isFocused()) {
					try {
						String sign = "";
						if (str2.startsWith("-")) {
							str2 = str2.substring(1);
							sign = "-";
						}
						// Cases 21 to 25 show the IEEE bit pattern of a float. Decoding parses the
						// digits into a long, keeps its low 32 bits with intValue, and reads them
						// with intBitsToFloat.
						long lans = Long.parseLong(str2, 2);
						ans = String.valueOf(Float.intBitsToFloat(new Long(lans).intValue()));
						inputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						String sign = "";
						if (str1.startsWith("-")) {
							str1 = str1.substring(1);
							sign = "-";
						}
						// The sign is stripped before parsing, so the encoded bits never include
						// the sign bit. For example, 1.0 has bits 0x3f800000, giving a 30-digit
						// binary string: seven 1s followed by 23 0s.
						float lans = Float.parseFloat(str1);
						ans = Long.toBinaryString(Float.floatToIntBits(new Float(lans)));
						outputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 22:
				if (outputField.isFocused()) {
					try {
						String sign = "";
						if (str2.startsWith("-")) {
							str2 = str2.substring(1);
							sign = "-";
						}
						long lans = Long.parseLong(str2, 8);
						ans = String.valueOf(Float.intBitsToFloat(new Long(lans).intValue()));
						inputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						String sign = "";
						if (str1.startsWith("-")) {
							str1 = str1.substring(1);
							sign = "-";
						}
						float lans = Float.parseFloat(str1);
						// Same as case 21, but the bits are written in octal.
						ans = Long.toOctalString(Float.floatToIntBits(new Float(lans)));
						outputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 23:
				if (outputField.isFocused()) {
					try {
						String sign = "";
						if (str2.startsWith("-")) {
							str2 = str2.substring(1);
							sign = "-";
						}
						long lans = Long.parseLong((str2.startsWith("0x")) ? str2.substring(2): str2, 16);
						ans = String.valueOf(Float.intBitsToFloat(new Long(lans).intValue()));
						inputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						// This branch keeps the sign in the parsed float. %x prints an int as
						// unsigned hex, so -1.0 gives "bf800000". Decoding "bf800000" parses to
						// 3212836864, and intValue turns it into -1082130432, which is -1.0 again.
						float lans = Float.parseFloat(str1);
						int i = Float.floatToIntBits(new Float(lans)) & 0xffffffff;
						ans = String.format("%x", new Integer(i));
						outputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 24:
				if (outputField.isFocused()) {
					try {
						String sign = "";
						if (str2.startsWith("-")) {
							str2 = str2.substring(1);
							sign = "-";
						}
						long lans = Long.parseLong((str2.startsWith("0x")) ? str2.substring(2): str2, 16);
						ans = String.valueOf(Float.intBitsToFloat(new Long(lans).intValue()));
						inputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						float lans = Float.parseFloat(str1);
						int i = Float.floatToIntBits(new Float(lans)) & 0xffffffff;
						ans = String.format("%x", new Integer(i));
						// Same as case 23 with a "0x" prefix; it is not zero-padded, so 0.0 gives
						// "0x0".
						outputField.setText("0x" + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 25:
				if (outputField.isFocused()) {
					try {
						String sign = "";
						if (str2.startsWith("-")) {
							str2 = str2.substring(1);
							sign = "-";
						}
						long lans = Long.parseLong((str2.startsWith("0x")) ? str2.substring(2): str2, 16);
						ans = String.valueOf(Float.intBitsToFloat(new Long(lans).intValue()));
						inputField.setText(sign + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						float lans = Float.parseFloat(str1);
						int i = Float.floatToIntBits(new Float(lans)) & 0xffffffff;
						// %08x pads to eight digits, so 0.0 gives "0x00000000".
						ans = String.format("%08x", new Integer(i));
						outputField.setText("0x" + ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 26:
				if (outputField.isFocused()) {
					try {
						// Both colour-string directions are handled by ApkUtils, and any exception
						// it throws is marked red.
						ans = ApkUtils.normalizeColorHex(str2);
						inputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						ans = ApkUtils.colorToHexString(str1);
						outputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
			case 27:
				if (outputField.isFocused()) {
					try {
						// The output field holds a colour as a decimal int, shown in the input as
						// eight hex digits: -16777216 becomes "#ff000000".
						int lans = Integer.parseInt(str2) & 0xffffffff;
						ans = String.format("#%08x", new Integer(lans));
						inputField.setText(ans);
					} catch (Exception e) {
						highlightErrors(e);
					}
				} else {
					try {
						// A missing "#" is added before Color.parseColor, so "ff0000" becomes
						// "#ff0000". Android fills in full alpha for six digits, and the output is
						// -65536.
						if (!str1.startsWith("#")) {
							str1 = "#" + str1;
						}
						int color = Color.parseColor(str1);
						outputField.setText(String.valueOf(color));
					} catch (Exception e) {
						highlightErrors(e);
					}
				}
				break;
		}

	}

	/**
	 * Left empty; all view setup is done in onCreate.
	 */
	@Override
	protected void init(Bundle state) {
	}


	/**
	 * Opens the picker on the given colour. Null, empty or unparsable text leaves it on black, and
	 * a parse error is dropped silently. Short forms are expanded by doubling each digit: "f0a"
	 * becomes "#ff00aa", and a four-digit "#argb" becomes eight digits.
	 */
	public void showColorPicker(String color) {
		int intColor = Color.BLACK;
		if (color != null && !color.isEmpty()) {
			try {
				if (!color.startsWith("#")) {
					color = "#" + color;
				}
				StringBuilder sb = new StringBuilder();
				if (color.length() == 5) {
					sb.append("#");
					for (int i = 1; i < 5; i++) {
						char chr = color.charAt(i);
						sb.append(chr).append(chr);
					}
				} else if (color.length() == 4) {
					sb.append("#");
					for (int i = 1; i < 4; i++) {
						char chr = color.charAt(i);
						sb.append(chr).append(chr);
					}
				} else {
					sb.append(color);
				}
				intColor = Color.parseColor(sb.toString());
			} catch (Exception e) {}
		}
		// The chosen colour comes back through ColorPickerCallback, which decides by mode which
		// field to fill.
		new ColorPickerDialog(this)
			.setColor(intColor)
			.setTitle(getString(R.string.select_color))
			.setListener(new ColorPickerCallback())
			.create().show();
	}

	@Override
	public void onBackPressed() {
		long newBackPressTime = System.currentTimeMillis();
		// A second press within 2000 ms of the recorded one closes the activity. Any other press
		// shows the toast and restarts the window.
		if (newBackPressTime - lastBackPressTime > 2000) {
			Toast.makeText(context, R.string.click_once_more, Toast.LENGTH_SHORT).show();
			lastBackPressTime = newBackPressTime;
		} else {
			finish();
		}
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.converter);

		context = this;
		modeSpinner = (Spinner)findViewById(R.id.converterSpinner1);
		inputField = (EditText)findViewById(R.id.converterEditText1);
		outputField = (EditText)findViewById(R.id.converterEditText2);
		copyInputButton = (ImageView)findViewById(R.id.converterImageView1);
		copyOutputButton = (ImageView)findViewById(R.id.converterImageView2);
		pasteInputButton = (ImageView)findViewById(R.id.converterImageView3);
		pasteOutputButton = (ImageView)findViewById(R.id.converterImageView4);

		copyInputButton.setClickable(true);
		copyOutputButton.setClickable(true);
		pasteInputButton.setClickable(true);
		pasteOutputButton.setClickable(true);

		if (Prefs.isLightTheme) {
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

		// Each shared listener tells its views apart by view id, so the ids in the listener
		// switches must match these layout ids.
		ClipboardClickListener ccl = new ClipboardClickListener();
		FocusChangeListener fcl = new FocusChangeListener();
		inputField.setOnFocusChangeListener(fcl);
		outputField.setOnFocusChangeListener(fcl);
		copyInputButton.setOnClickListener(ccl);
		copyOutputButton.setOnClickListener(ccl);
		pasteInputButton.setOnClickListener(ccl);
		pasteOutputButton.setOnClickListener(ccl);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
			this,
			android.R.layout.simple_spinner_dropdown_item,
			getResources().getStringArray(R.array.converter_items)
		);
		modeSpinner.setAdapter(adapter);
		// Restores the mode saved by ModeSelectedListener, or mode 0 if none is saved.
		modeSpinner.setSelection(Prefs.getInt(context, "converter_select", 0));
		modeSpinner.setOnItemSelectedListener(new ModeSelectedListener());
		modeSpinner.setOnLongClickListener(new SwapLongClickListener());
		// The watchers are attached last, after the fields and spinner are set up, because convert
		// reads all of them.
		inputField.addTextChangedListener(new InputTextWatcher());
		outputField.addTextChangedListener(new OutputTextWatcher());
	}


	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		getMenuInflater().inflate(R.menu.converter, m);

		if (Prefs.isLightTheme) {
			m.findItem(R.id.reset).setIcon(R.drawable.ic_reload);
			m.findItem(R.id.color_picker).setIcon(R.drawable.ic_palette_black);
		} else {
			m.findItem(R.id.reset).setIcon(R.drawable.ic_reload_dark);
			m.findItem(R.id.color_picker).setIcon(R.drawable.ic_palette_white);
		}

		// Positions 26 and 27 are the colour modes in convert. The whole menu is rebuilt when
		// ModeSelectedListener calls invalidateOptionsMenu.
		boolean colorVisibled = modeSpinner.getSelectedItemPosition() >= 26;

		m.findItem(R.id.color_picker).setVisible(colorVisibled);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Clears both fields, then focuses the input so the next typing encodes from the input
			// side.
			case R.id.reset:
				inputField.setText("");
				outputField.setText("");
				inputField.requestFocus();
				break;
			case R.id.color_picker:
				// Seeds the picker with the input field's text; showColorPicker handles empty or
				// bad text by falling back to black.
				showColorPicker(inputField.getText().toString());
				break;
		}
		return true;
	}


	/**
	 * On each mode change, saves the choice, adjusts the output field, restores focus and converts
	 * the current text again under the new mode.
	 */
	class ModeSelectedListener implements AdapterView.OnItemSelectedListener {

		private final Converter activity = Converter.this;

		@Override
		public void onItemSelected(AdapterView<?> p1, View p2, int position, long p4) {
			Prefs.putInt(activity.context, "converter_select", position);
			// Modes 3 to 8 are one-way digests. Disabling the output field and hiding its paste
			// button keeps it from taking focus, so convert always reads from the input side.
			if (position >= 3 && position <= 8) {
				outputField.setEnabled(false);
				pasteOutputButton.setVisibility(View.GONE);
			} else {
				outputField.setEnabled(true);
				pasteOutputButton.setVisibility(View.VISIBLE);
			}
			Editable edit = inputField.getText();
			Toaster.removeSpans(edit, ForegroundColorSpan.class);
			// Returns focus to the output only if it was focused last and is still enabled. For
			// example, switching from Base64 with the output focused to MD5 moves focus to the
			// input.
			if (!inputActive && outputField.isEnabled()) {
				outputField.requestFocus();
			} else {
				inputField.requestFocus();
			}
			// Makes the system call onCreateOptionsMenu again, so the colour picker's visibility
			// follows the new mode.
			invalidateOptionsMenu();
			convert();
		}

		@Override
		public void onNothingSelected(AdapterView<?> p1) {
		}
	}

	/**
	 * Swaps the two texts on a long press of the spinner. Each setText fires that field's watcher,
	 * which converts only if that field has focus.
	 */
	class SwapLongClickListener implements View.OnLongClickListener {

		private final Converter activity = Converter.this;

		@Override
		public boolean onLongClick(View v) {
			String str1 = inputField.getText().toString();
			String str2 = outputField.getText().toString();
			inputField.setText(str2);
			outputField.setText(str1);
			return true;
		}
	}

	class ClipboardClickListener implements View.OnClickListener {

		private final Converter activity = Converter.this;

		@Override
		public void onClick(View v) {
			// The clipboard is read on every click, even for the copy buttons, which do not use
			// it.
			String str = Toaster.getClipboardText(activity.context);
			switch (v.getId()) {
				case R.id.converterImageView1:
					Toaster.copyToClipboard(activity.context, activity.inputField.getText().toString());
					break;
				case R.id.converterImageView2:
					Toaster.copyToClipboard(activity.context, activity.outputField.getText().toString());
					break;
				case R.id.converterImageView3:
					// Focus is moved before pasting so that this field's watcher treats the paste
					// as user input and converts in the right direction. An empty clipboard shows
					// a toast instead.
					activity.inputField.requestFocus();
					if (str != null) {
						Toaster.setFieldText(activity.inputField, str);
					} else {
						Toaster.showToast(activity.context, R.string.empty);
					}
					break;
				case R.id.converterImageView4:
					activity.outputField.requestFocus();
					if (str != null) {
						Toaster.setFieldText(activity.outputField, str);
					} else {
						Toaster.showToast(activity.context, R.string.empty);
					}
					break;
			}
		}
	}

	class InputTextWatcher implements TextWatcher {

		private final Converter activity = Converter.this;

		@Override
		public void afterTextChanged(Editable edit) {
			// Clears the red marks from a failed conversion. Conversion runs only when this field
			// has focus, so text written here by convert does not trigger a conversion back. An
			// emptied field clears the other field instead of converting.
			Toaster.removeSpans(edit, ForegroundColorSpan.class);
			if (inputField.isFocused()) {
				if (edit.length() > 0) {
					convert();
				} else {
					outputField.setText("");
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence chars, int p2, int p3, int p4) {
		}

		@Override
		public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
		}
	}


	class OutputTextWatcher implements TextWatcher {

		private final Converter activity = Converter.this;

		@Override
		public void afterTextChanged(Editable edit) {
			// Mirror of InputTextWatcher. It decodes from the output field only while the output
			// field has focus, and clears the input when the output becomes empty.
			Toaster.removeSpans(edit, ForegroundColorSpan.class);
			if (outputField.isFocused()) {
				if (edit.length() > 0) {
					convert();
				} else {
					inputField.setText("");
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence chars, int p2, int p3, int p4) {
		}

		@Override
		public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {
		}
	}

	class FocusChangeListener implements View.OnFocusChangeListener {

		private final Converter activity = Converter.this;

		@Override
		public void onFocusChange(View view, boolean focused) {
			// Losing focus is ignored, so inputActive keeps the last field that gained focus, even
			// while focus is elsewhere such as on the spinner.
			if (focused) {
				switch (view.getId()) {
					case R.id.converterEditText1:
						inputActive = true;
						break;
					case R.id.converterEditText2:
						inputActive = false;
						break;
				}
			}
		}
	}


	/**
	 * Passes picker results into the fields. A decimal int goes to the output only in mode 27, and
	 * hex goes to the output only in mode 26. Hex sent to the input is written with the input
	 * focused, so InputTextWatcher converts it.
	 */
	class ColorPickerCallback implements ColorPickerDialog.ColorPickerListener {

		private final Converter activity = Converter.this;

		@Override
		public void onDismiss() {
		}

		@Override
		public void onColorSelected(int color) {
			if (modeSpinner.getSelectedItemPosition() == 27) {
				activity.outputField.setText(String.valueOf(color));
			}
		}

		@Override
		public void onInputSelected(String hex) {
			inputField.requestFocus();
			inputField.setText(hex);
			// Puts the cursor after the inserted hex so that further typing appends to it.
			inputField.setSelection(hex.length());
		}

		@Override
		public void onOutputSelected(String hex) {
			if (modeSpinner.getSelectedItemPosition() == 26) {
				activity.outputField.setText(hex);
			}
		}

	}

}
