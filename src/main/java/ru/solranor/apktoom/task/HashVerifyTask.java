/*
 * Checks an APK's signing certificates and lets the user compare a typed or pasted hash against
 * the hashes found. processFile writes a title line, the path and the certificate printout into
 * this task's output. It also keeps the file and the collected hashes in fields that the two
 * action runnables read later. One runnable opens a live hash-comparison dialog. The other edits
 * which checksum formats are enabled in preferences and reruns the task on the same file.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.ApkInfo;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.SignatureInspector;
import ru.solranor.apktoom.util.Toaster;

public class HashVerifyTask extends AbstractTask {

    private Runnable showDialogTask, showOptionsTask;
	
	private Context context;
	
	private File file;
	
	/**
	 * Filled by processFile from SignatureInspector; the watcher matches input against these exact
	 * strings, so case and colon form both matter.
	 */
	private List<String> hashes;

	public HashVerifyTask(Context context) {
		super(context, null);

		this.context = context;
		
		showDialogTask = new ShowHashDialogRunnable();
		showOptionsTask = new ChecksumOptionsRunnable();

		// Registers the action label with both runnables; time spent is hidden and output uses a
		// monospace font.
		setActions(this.context.getString(R.string.check_hash), showDialogTask, showOptionsTask);
		setShowTimeSpent(false);
		setMonospace(true);
	}

	@Override
	protected int getTitleResId() {
		return R.string.verify_run_title;
	}

	@Override
	protected boolean processFile(File fl) {
		this.file = fl;
		ApkInfo ai = new ApkInfo(context, file);
		String name = file.getName();
		// Display name "Label vName (code)", e.g. "Foo v1.2 (12)"; without package info the plain
		// file name stays.
		if (ai.getPackageInfo() != null)
			name = new StringBuffer()
			        .append(new StringBuffer()
			        .append(new StringBuffer()
                    .append(new StringBuffer()
	                .append(new StringBuffer()
	                .append(ai.getLabel())
	                .append(" v")
	                .toString())
	                .append(ai.getVersionName())
                    .toString())
                    .append(" (")
                    .toString())
                    .append(ai.getVersionCode())
                    .toString())
           	        .append(")")
                    .toString();
		message(R.string.text, new StringBuffer().append(new StringBuffer().append(getContext().getString(R.string.verify_run_title)).append(": ").toString()).append(name).toString());
		message(R.string.text, new StringBuffer().append(new StringBuffer().append(getContext().getString(R.string.path_app)).append(": ").toString()).append(file.getAbsolutePath()).toString());

		SignatureInspector si = new SignatureInspector(context);
		boolean signed = false;
		try {
			// Any exception from printCertificates is swallowed and signed stays false; hashes are
			// still read afterwards.
			signed = si.printCertificates(file, this);
		} catch (Exception e) {}
		hashes = si.getHashes();

		// No result file is offered when the APK is unsigned or its package could not be parsed.
		if (!signed || ai.getPackageInfo() == null) setResultFile(null);
		
		return signed;
	}

	@Override
	protected void onFinished(Boolean aBoolean) {
		super.onFinished(aBoolean);
	}

	class ShowHashDialogRunnable implements Runnable {

		@Override
		public void run() {
			final int dp = AppUtils.dpToPxRounded(context, 10);
			final View view = LayoutInflater.from(context).inflate(R.layout.checksum, null);
			LinearLayout ll = view.findViewById(R.id.checksumLinearLayout1);
			ll.setPadding(dp, dp, dp, dp);
			final TextView tv =  view.findViewById(R.id.checksumTextView1);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
			final EditText editText = view.findViewById(R.id.checksumEditText1); 
			Button button = view.findViewById(R.id.checksumButton1);
			button.setOnClickListener(new PasteHashClickListener(editText));
			editText.addTextChangedListener(new HashTextWatcher(tv));
			AlertDialog.Builder dialog = new AlertDialog.Builder(context)
			.setTitle(R.string.check_hash)
			.setView(view)
			.setPositiveButton(R.string.close_cur, (DialogInterface.OnClickListener) null);
			AlertDialog d = dialog.create();
			// Keyboard is shown together with the dialog, and FocusOnShowListener moves focus to
			// the input once the dialog is visible.
			d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			d.setOnShowListener(new FocusOnShowListener(editText));

			d.show();
		}
		
		class PasteHashClickListener implements View.OnClickListener {
			
			private EditText input;
			
			PasteHashClickListener(EditText editText) {
				this.input = editText;
			}

			@Override
			public void onClick(View v) {
				// A null clipboard gives an "empty" toast; otherwise the text replaces the input
				// and the caret moves to its end.
				String text = Toaster.getClipboardText(context);
				if (text != null) {
					input.setText(text);
					input.setSelection(input.getText().length());
				} else Toaster.showToast(context, R.string.empty);
			}
			
		}
		
		class FocusOnShowListener implements DialogInterface.OnShowListener {
			
			private EditText input;
			
			FocusOnShowListener(EditText editText) {
				this.input = editText;
			}

			@Override
			public void onShow(DialogInterface d) {
				input.requestFocus();
			}
			
		}
		
		class HashTextWatcher implements TextWatcher {
			
			private TextView textView;
			
			HashTextWatcher(TextView tv) {
				this.textView = tv;
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Input is lowercased and trimmed, then tried as typed and uppercased against the
				// stored hashes.
				String t = s.toString().toLowerCase().trim();
				String ck_hash = context.getString(R.string.check_hash);
				if (Toaster.isEmpty(t)) textView.setText(ck_hash);
				else {
					boolean found = hashes.contains(t) || hashes.contains(t.toUpperCase());
					// The colonless form is tried, then a colon after every pair except the last,
					// e.g. "abcd" becomes "ab:cd", in both cases.
					t = t.replace(":", "");
					found = found || hashes.contains(t) || hashes.contains(t.toUpperCase())
					|| hashes.contains(t.replaceAll("..(?!$)", "$0:")) || hashes.contains(t.replaceAll("..(?!$)", "$0:").toUpperCase());
					// a decimal number may stand for a hex value
					if (!found && t.matches("^\\d+$")) {
						try {
							// For example, "255" becomes "ff", and if that fails "0xff" is tried
							// and kept in t. A number beyond the long range throws, is caught, and
							// leaves t unchanged.
							t = Long.toHexString(Long.parseLong(t));
							found = hashes.contains(t) || hashes.contains(t.toUpperCase());
							if (!found) {
								found = hashes.contains(new StringBuffer().append("0x").append(t).toString()) || hashes.contains(new StringBuffer().append("0x").append(t.toUpperCase()).toString());
								t = new StringBuffer().append("0x").append(t).toString();
							}
						} catch (Exception e) {}
					}
					int color = ColorUtils.getColor(context, R.color.dark_red);
					
					String matches = context.getString(R.string.not_match);
					if (found) {
						String word = "";
						// The label comes from the length of t, which has no colons. Lengths 8,
						// 32, 40, 56, 64, 96 and 128 get an algorithm name, and 10 (such as "0x"
						// plus eight hex digits) gets the generic hash word. Any other length gets
						// no label.
						switch (t.length()) {
							case 8: {
								word = new StringBuffer().append(word).append(new StringBuffer().append("CRC32").append(" ").toString()).toString();
								break;
							}
							case 10: {
								word = new StringBuffer().append(word).append(new StringBuffer().append(context.getString(R.string.hash)).append(" ").toString()).toString();
								break;
							}
							case 32: {
								word = new StringBuffer().append(word).append(new StringBuffer().append("MD5").append(" ").toString()).toString();
								break;
							}
							case 40: {
								word = new StringBuffer().append(word).append(new StringBuffer().append("SHA-1").append(" ").toString()).toString();
								break;
							}
							case 56: {
								word = new StringBuffer().append(word).append(new StringBuffer().append("SHA-224").append(" ").toString()).toString();
								break;
							}
							case 64: {
								word = new StringBuffer().append(word).append(new StringBuffer().append("SHA-256").append(" ").toString()).toString();
								break;
							}
							case 96: {
								word = new StringBuffer().append(word).append(new StringBuffer().append("SHA-384").append(" ").toString()).toString();
								break;
							}
							case 128: {
								word = new StringBuffer().append(word).append(new StringBuffer().append("SHA-512").append(" ").toString()).toString();
								break;
							}
						}
						color = ColorUtils.getColor(context, R.color.dark_green);
						matches =  new StringBuffer().append(word).append(context.getString(R.string.matches)).toString();
					}
					// Both spans start after ck_hash and its ": " (2 characters) and cover only
					// the verdict; 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
					SpannableString spannableString = new SpannableString(new StringBuffer().append(new StringBuffer().append(ck_hash).append(": ").toString()).append(matches).toString());
					spannableString.setSpan(new ForegroundColorSpan(color), ck_hash.length() + 2, ck_hash.length() + matches.length() + 2, 33);
					StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
					spannableString.setSpan(styleSpan, ck_hash.length() + 2, ck_hash.length() + matches.length() + 2, 33);
					textView.setText(spannableString);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
		}
		
	}

    class ChecksumOptionsRunnable implements Runnable {

        @Override
        public void run() {
            // names and keys are parallel arrays; each check starts from its preference,
            // defaulting to false.
            String[] names = context.getResources().getStringArray(R.array.checksum_names);
            String[] keys = context.getResources().getStringArray(R.array.checksum_keys);
            boolean[] checks = new boolean[keys.length];
            for (int i=0; i < keys.length; i++)
                checks[i] = AppSettings.getPrefBoolean(context, keys[i], false);
            new AlertDialog.Builder(context)
            .setTitle(R.string.checksum_format)
            .setMultiChoiceItems(names, checks, new ChecksumChoiceListener(checks))
            .setPositiveButton(R.string.save, new SaveChecksumListener(keys, checks))
            .setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
            .create()
            .show();
        }
        
        /**
         * Writes into the same array that SaveChecksumListener holds, so Save sees every toggle;
         * Cancel writes nothing to preferences.
         */
        class ChecksumChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
            
            private boolean[] checks;
            
            ChecksumChoiceListener(boolean[] checks) {
                this.checks = checks;   
            }
        
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                checks[which] = isChecked;
            }
            
        }
        
        class SaveChecksumListener implements DialogInterface.OnClickListener {
            
            private String[] keys;
            
            private boolean[] checks;
            
            SaveChecksumListener(String[] keys, boolean[] checks) {
                this.keys = keys;
                this.checks = checks;
            }
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                for (int i=0; i < keys.length; i++)
                    AppSettings.setPrefBoolean(context, keys[i], checks[i]);
                dialog.cancel();
                getResultDialog().cancel();
                try {
                    new HashVerifyTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[] { file });
                } catch (RejectedExecutionException e) {
                    Toaster.showToast(context, R.string.error_try_again);
                }
            }
            
        }

    }
    
}
