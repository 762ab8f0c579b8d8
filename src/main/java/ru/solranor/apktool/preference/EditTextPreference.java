/*
 * Edits string preferences whose dialog shape depends on the key. configureForKey fills the shared
 * fields that onClick and SaveClickListener later read, so it must run first on each click. Three
 * keys hold one line with a fixed default. "quick_panel_symbols" uses a 7-line field showing one
 * entry per line, read from and saved back through org.d.a_2, with Buffers.quickPanelSymbols as
 * its default. Keys not handled there open nothing.
 */
package ru.solranor.apktool.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktool.util.Buffers;
import ru.solranor.apktoom.R;

public class EditTextPreference extends CustomPreference {

	/// Мои настройки

	private boolean singleLine = true, listMode = false;

	private int lineCount = 1, hintResId = 0;

	private String defaultValue;

	/**
	 * Only the quick_panel_symbols branch builds this, and only the listMode false paths read it.
	 */
	private org.d.a_2 values;

	public EditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Sets up the dialog for the preference key; returns false for unsupported keys.
	private boolean configureForKey() {
		String key = getKey();

		if (key.equals("quick_panel_symbols")) {
			listMode = false;
			hintResId = R.string.quick_panel_sym;
			// A fresh instance on every call, so the default always mirrors the current
			// Buffers.quickPanelSymbols contents.
			values = new org.d.a_2();
			for (String e : Buffers.quickPanelSymbols) {
				values.a(e);
			}
			singleLine = false;
			lineCount = 7;

			return true;
		} else if (key.equals("v1_cert_name")) {
			listMode = true;
			hintResId = R.string.v1_cert_name;
			defaultValue = "CERT";
			singleLine = true;
			lineCount = 1;
		} else if (key.equals("created_cert_name")) {
			listMode = true;
			hintResId = R.string.created_cert_name;
			defaultValue = "Apktool M";
			singleLine = true;
			lineCount = 1;
		} else if (key.equals("suffix_apk")) {
			listMode = true;
			hintResId = R.string.suffix;
			defaultValue = "_src";
			singleLine = true;
			lineCount = 1;
		} else return false;

		return true;
	}

	@Override
	protected void onClick() {
		if (configureForKey()) {
			Context context = getContext();
			String key = getKey();

			LayoutInflater inflater = LayoutInflater.from(context);
			View view = inflater.inflate(R.layout.mdialog, null);

			TextView titleView = view.findViewById(R.id.mdialogTextView1);

			EditText textInput = view.findViewById(R.id.mdialogEditText1);
			textInput.setSingleLine(singleLine);
			textInput.setMinLines(lineCount);
			textInput.setMaxLines(lineCount);
			textInput.setHint(hintResId);

			// The info text above the field appears only for v1_cert_name.
			if (key.equals("v1_cert_name")) {
				titleView.setText(R.string.v1_cert_name_info);
			} else {
				titleView.setVisibility(View.GONE);
			}

			if (listMode) {
				textInput.setText(getSharedPreferences().getString(key, defaultValue));
			} else {
				String string = getSharedPreferences().getString(key, values.toString());
				// An empty stored string is treated as unset: the default is written back
				// immediately and shown instead.
				if (string.equals("")) {
					SharedPreferences.Editor editor = getSharedPreferences().edit();
					editor.putString(key, values.toString());
					editor.commit();
					string = values.toString();
				}
				try {
					org.d.a_2 list = new org.d.a_2(string);
					String s = "";
					// Elements are joined with "\n" between them, so entries "A", "B", "C" become
					// "A\nB\nC" with no trailing newline.
					for (int i = 0; i < list.a(); i++) {
						if (i > 0) {
							s += "\n";
						}
						s += list.a(i);
					}
					textInput.setText(s);
				} catch (Exception e) {
					// If the stored string cannot be read back, the field opens empty, and a save
					// then overwrites the stored value with whatever was typed.
					textInput.setText("");
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.b(view);
			builder.a(hintResId);
			builder.b(R.string.cancel, (DialogInterface.OnClickListener) null);
			builder.a(R.string.save, new SaveClickListener(textInput, key));
			builder.c(R.string.search_reset, new ResetClickListener(key));
			AlertDialog dialog = builder.b();
			dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

			dialog.setOnShowListener(new ShowFocusListener(textInput));

			dialog.show();
		}
	}

	class ResetClickListener implements DialogInterface.OnClickListener {

		private final String key;

		ResetClickListener(String key) {
			this.key = key;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			// Removing the key, rather than writing a value, makes the next open fall back to
			// defaultValue or to the symbol defaults.
			editor.remove(key);
			editor.commit();
		}

	}

	class SaveClickListener implements DialogInterface.OnClickListener {

		private final EditText text;

		private final String key;

		SaveClickListener(EditText text, String key) {
			this.text = text;
			this.key = key;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String value = text.getText().toString();
			if (!listMode) {
				org.d.a_2 list = new org.d.a_2();
				// Each line becomes one entry. An empty field still yields one empty-string entry,
				// because "".split("\n") returns [""].
				String[] entries = value.split("\n");
				for (int i = 0; i < entries.length; i++) {
					list.a(entries[i]);
				}
				value = list.toString();
			} else if (key.equals("v1_cert_name")) {
				// Uppercases the text, then turns every character outside A-Z, 0-9, "_" and "-"
				// into "_", so "my cert.1" becomes "MY_CERT_1".
				value = value.toUpperCase().replaceAll("[^A-Z0-9_-]", "_");
			}
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putString(key, value);
			editor.commit();
		}

	}

	class ShowFocusListener implements DialogInterface.OnShowListener {

		private final EditText text;

		ShowFocusListener(EditText text) {
			this.text = text;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			text.requestFocus();
			// Places the cursor at the end so typing appends to the current value.
			text.setSelection(text.getText().length());
		}

	}

}
