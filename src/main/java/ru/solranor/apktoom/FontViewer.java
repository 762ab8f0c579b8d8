/*
 * Previews a font file: onCreate loads a Typeface from the path in the "data" extra, applies it to
 * seven text views and calls showSamples, which fills the first view with fixed alphabets, digits
 * and punctuation and the other six with the custom sample text. The menu item opens an edit
 * dialog whose OK button stays disabled while the field is empty. OK stores the new text under
 * "font_viewer_text" and redraws, while reset removes that preference and falls back to the app
 * name. The inner listeners share sampleText and the view fields with the activity, so they rely
 * on onCreate having bound the views.
 */
package ru.solranor.apktoom;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import ru.solranor.apktoom.util.Constants;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Toaster;

public class FontViewer extends BaseActivity {
	
	private TextView textView1, textView2, textView3, textView4, textView5, textView6, textView7;
	private File fontFile;
	private String sampleText;
	private Typeface typeface;
	
    /**
     * Empty here; all setup of this screen is done in onCreate.
     */
    @Override
    protected void initContent(Bundle savedInstanceState) {
			
	}
	
    @Override    
    public void onBackPressed() {
        finish();    
	}
	
	@Override
    public void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.font_view);
		Intent intent = getIntent();
		// Without a "data" extra there is no font to show, so an error is reported and the
		// activity finishes before any view is bound.
		if (intent != null && intent.hasExtra("data")) {
			fontFile = new File(intent.getStringExtra("data"));
			try {
				// createFromFile throws for a missing or unparsable font; the catch shows the
				// message and returns before the views are looked up, so the text view fields stay
				// null.
				typeface = Typeface.createFromFile(fontFile);
			} catch (Exception e) {
				Toaster.showError(this, getString(R.string.errorf, e.getMessage()));
				finish();
				return;
			}
			setTitle(fontFile.getName());
			// The sample text persists across launches; until the user saves one, the app name is
			// used.
			sampleText = AppSettings.getPrefString(this, "font_viewer_text", getString(R.string.app_name));
			textView1 = (TextView)findViewById(R.id.fontviewTextView1);
			textView2 = (TextView)findViewById(R.id.fontviewTextView2);
			textView3 = (TextView)findViewById(R.id.fontviewTextView3);
			textView4 = (TextView)findViewById(R.id.fontviewTextView4);
			textView5 = (TextView)findViewById(R.id.fontviewTextView5);
			textView6 = (TextView)findViewById(R.id.fontviewTextView6);
			textView7 = (TextView)findViewById(R.id.fontviewTextView7);
			// Only the alphabet view takes the app-wide font size; the six sample views keep the
			// size from the layout.
			textView1.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
			textView1.setTypeface(typeface);
			textView2.setTypeface(typeface);
			textView3.setTypeface(typeface);
			textView4.setTypeface(typeface);
			textView5.setTypeface(typeface);
			textView6.setTypeface(typeface);
			textView7.setTypeface(typeface);
			showSamples();
		} else {
			Toaster.showError(this, getString(R.string.errorf, "no data available"));
			finish();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.font_view, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Reuses the rename layout with its label hidden; the field is prefilled from the
			// stored preference, not from the current sampleText.
			case R.id.edit_text:
				LayoutInflater inflater = getLayoutInflater();
				View dialogLayout = inflater.inflate(R.layout.rename_one, null);
				TextView textView1 = (TextView)dialogLayout.findViewById(R.id.renameoneTextView1);
				textView1.setVisibility(View.GONE);
				EditText editText1 = (EditText)dialogLayout.findViewById(R.id.renameoneEditText1);
				editText1.setText(AppSettings.getPrefString(this, "font_viewer_text", getString(R.string.app_name)));
				editText1.setHint(R.string.search_hint);
				AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.search_hint)
					.setView(dialogLayout)
					.setPositiveButton(R.string.ok, new SaveClickListener(editText1))
					.setNeutralButton(R.string.search_reset, new ResetClickListener())
					.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
					.create();
				// Asks for the keyboard to open together with the dialog so the text can be typed
				// at once.
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				// The dialog's buttons can only be fetched once it is shown, so enabling OK and
				// attaching the watcher wait for the show callback.
				dialog.setOnShowListener(new DialogShowListener(dialog, editText1));
				dialog.show();
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	// Fills the first view with the sample alphabets and the others with the custom text
	private void showSamples() {
		StringBuilder sb = new StringBuilder();
		sb.append("абвгдеёжзийклмнопрстуфхцчшщьыъэюя").append('\n')
			.append(Constants.CYRILLIC_ALPHABET.toUpperCase()).append('\n')
			.append("abcdefghijklmnopqrstuvwxyz").append('\n')
			.append(Constants.LATIN_ALPHABET.toUpperCase()).append('\n');
		// The digits 0 to 9 are appended twice, giving "01234567890123456789" on one line.
		for(int i = 0; i < 10; i++)
	        sb.append(String.valueOf(i));
		for(int i = 0; i < 10; i++)
	        sb.append(String.valueOf(i));
	    sb.append('\n').append(". : , ; ' \" ! ? + - * / % = ~ |").append('\n');
		sb.append("@ # $ _ ^ \\ & < > ( ) [ ] { }");
		textView1.setText(sb);
		textView2.setText(sampleText);
		textView3.setText(sampleText);
		textView4.setText(sampleText);
		textView5.setText(sampleText);
		textView6.setText(sampleText);
		textView7.setText(sampleText);
	}
	
	class DialogShowListener implements DialogInterface.OnShowListener {
		
		private final AlertDialog dialog;
		private final EditText editText1;
		
		DialogShowListener(AlertDialog dialog, EditText editText1) {
			this.dialog = dialog;
			this.editText1 = editText1;
		}

		/**
		 * Sets the OK state from the prefilled text, e.g. an empty stored value starts disabled,
		 * then keeps it in sync while typing; selectAll lets new input replace the old text in one
		 * go.
		 */
		public void onShow(DialogInterface dialog) {
			final Button okButton = this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			okButton.setEnabled(editText1.getText().length() > 0);
			this.editText1.addTextChangedListener(new ButtonStateWatcher(okButton));
			this.editText1.requestFocus();
			this.editText1.selectAll();
		}
		
		class ButtonStateWatcher implements TextWatcher {
			
			private final Button okButton;
			
			ButtonStateWatcher(Button okButton) {
				this.okButton = okButton;
			}
			
			public void afterTextChanged(Editable edit) {
			    okButton.setEnabled(edit.length() > 0);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {}
	    	
	    }
		
	}
	
	class ResetClickListener implements DialogInterface.OnClickListener {

		/**
		 * Resets both the in-memory text and the stored preference, so the default also applies on
		 * the next launch.
		 */
		public void onClick(DialogInterface dialog, int which) {
			sampleText = getString(R.string.app_name);
			AppSettings.removePref(FontViewer.this, "font_viewer_text");
			showSamples();
			dialog.dismiss();
		}

	}
	
	class SaveClickListener implements DialogInterface.OnClickListener {
		
		private final EditText editText1;
		
		SaveClickListener(EditText editText1) {
			this.editText1 = editText1;
		}
		
		/**
		 * The watcher keeps OK disabled for an empty field, so the text saved and shown here has
		 * at least one character.
		 */
		public void onClick(DialogInterface dialog, int which) {
			sampleText = editText1.getText().toString();
			AppSettings.setPrefString(FontViewer.this, "font_viewer_text", sampleText);
			showSamples();
			dialog.dismiss();
		}
		
	}
	
}
