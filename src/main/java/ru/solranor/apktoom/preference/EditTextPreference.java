/*
 * Edits a few string preferences in one shared dialog, with its look and behaviour chosen by the
 * preference key. configureForKey sets the instance fields for the current key, and onClick and
 * SaveValueListener then read them. "quick_panel_symbols" is edited as a list, one entry per line,
 * and stored in serialized form. The other keys are plain text with their own defaults.
 */
package ru.solranor.apktoom.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.Constants;

public class EditTextPreference extends CustomPreference
{
	/**
	 * These fields are rewritten by configureForKey before each dialog, and the save listener
	 * reads plainText when Save is pressed. hintRes serves as both the field hint and the dialog
	 * title.
	 */
	private int hintRes = 0;
	private String defaultValue;
	private org.d.a_2 defaultList;
	private boolean plainText = false;
	private boolean singleLine = true;
	private int maxLines = 1;

	public EditTextPreference(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	@Override
	protected void onClick() {
		// Keys that configureForKey does not know make the click do nothing.
		if (configureForKey()) {
			Context context = getContext();
			String key = getKey();
			View main = LayoutInflater.from(context)
				.inflate(R.layout.mdialog, null);
			TextView tv = (TextView) main.findViewById(R.id.mdialogTextView1);
			EditText etv = (EditText) main.findViewById(R.id.mdialogEditText1);
			etv.setSingleLine(singleLine);
			etv.setMinLines(maxLines);
			etv.setMaxLines(maxLines);
			etv.setHint(hintRes);
			if (key.equals("v1_cert_name")) {
				tv.setText(R.string.v1_cert_name_info);
			} else {
				tv.setVisibility(View.GONE);
			}
			String val;
			if (plainText) {
				// In plain mode a missing key shows defaultValue, for example "CERT" for
				// "v1_cert_name".
				val = getSharedPreferences().getString(key, defaultValue);
				etv.setText(val);
			} else {
				val = getSharedPreferences().getString(key, defaultList.toString());
				// A stored empty string is replaced with the default list and written back at
				// once, so the field never opens blank for an emptied list.
				if (val.equals("")) {
					SharedPreferences.Editor editor = getSharedPreferences().edit();
					editor.putString(key, defaultList.toString());
					editor.commit();
					val = defaultList.toString();
				}
				try {
					org.d.a_2 array = new org.d.a_2(val);
					String vals = "";
					// Each element a(i), for i below a(), goes on its own line, so a three-element
					// list opens as three lines.
					for (int i = 0; i < array.a(); i++) {
						if (i > 0) vals += "\n";
						vals += array.a(i);
					}
					etv.setText(vals);
				} catch (Exception e) {
					// If the stored value cannot be parsed, the field opens empty instead of
					// failing.
					etv.setText("");
				}
			}	
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setView(main);
			builder.setTitle(hintRes);
			builder.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null);
			builder.setPositiveButton(R.string.save, new SaveValueListener(etv, key));
			builder.setNeutralButton(R.string.search_reset, new ResetValueListener(key));
			AlertDialog dia = builder.create();
			dia.getWindow().setSoftInputMode(16);
			dia.setOnShowListener(new ValueShowListener(etv));
			dia.show();
		}
	}
	
	// Sets up the dialog for the preference key; false for unsupported keys
	private boolean configureForKey() {
		boolean done = false;
		String key = getKey();
		if (key.equals("quick_panel_symbols")) {
			plainText = false;
			hintRes = R.string.quick_panel_sym;
			defaultList = new org.d.a_2();
			for (String item: Constants.symbols) {
				defaultList.a(item);
			}
			singleLine = false;
			maxLines = 7;
			done = true;
		} else if (key.equals("v1_cert_name")) {
			plainText = true;
			hintRes = R.string.v1_cert_name;
			defaultValue = "CERT";
			singleLine = true;
			maxLines = 1;
			done = true;
		} else if (key.equals("created_cert_name")) {
			plainText = true;
			hintRes = R.string.created_cert_name;
			defaultValue = "Apktool M";
			singleLine = true;
			maxLines = 1;
			done = true;
		} else if (key.equals("suffix_apk")) {
			plainText = true;
			hintRes = R.string.suffix;
			defaultValue = "_src";
			singleLine = true;
			maxLines = 1;
			done = true;
		}
		return done;
	}

	class ResetValueListener implements DialogInterface.OnClickListener
	{
		private final EditTextPreference this$0 = EditTextPreference.this;
		private final String val$key;

		ResetValueListener(String k) {
			val$key = k;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Removing the key, rather than writing the default, makes later reads fall back to
			// the defaults set up in configureForKey.
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.remove(val$key);
			editor.commit();
		}
		
	}

	class SaveValueListener implements DialogInterface.OnClickListener
	{
		private final EditTextPreference this$0 = EditTextPreference.this;
		private final EditText val$etv;
		private final String val$key;

		SaveValueListener(EditText v, String k) {
			val$etv = v;
			val$key = k;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			String newValue = val$etv.getText().toString();
			if (!plainText) {
				org.d.a_2 array = new org.d.a_2();
				// Each line becomes one element. String.split drops trailing empty strings, so
				// "a\nb\n" is saved as two elements.
				for (String item: newValue.split("\n")) {
					array.a(item);
				}
				newValue = array.toString();
			} else if (val$key.equals("v1_cert_name")) {
				// For example, "my cert.1" becomes "MY CERT.1" and then "MY_CERT_1".
				newValue = newValue.toUpperCase().replaceAll("[^A-Z0-9-_]", "_");
			}
			SharedPreferences.Editor editor = getSharedPreferences().edit();
			editor.putString(val$key, newValue);
			editor.commit();
		}
		
	}

	class ValueShowListener implements DialogInterface.OnShowListener
	{
		private final EditTextPreference this$0 = EditTextPreference.this;
		private final EditText val$etv;

		ValueShowListener(EditText v) {
			val$etv = v;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			val$etv.requestFocus();
			// The cursor goes to the end of the text, so the user appends to the value instead of
			// replacing it.
			val$etv.setSelection(val$etv.getText().length());
		}
		
	}
	
}
