/*
 * Computes renames for a batch of files in the background, then lets the user confirm them. The
 * constructor shows a non-cancelable progress dialog, and computeRenames fills renamed with pairs
 * of old and new absolute paths. showPreview dismisses the progress dialog and lists each pair in
 * red and green. Confirming hands the same map to RenameTask and cancels the dialog that started
 * the preview.
 */
package ru.solranor.apktool.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.util.ColorUtils;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktoom.R;

public class RenamePreviewTask extends AsyncTask {

	private Context context;
	private FileBrowser fragment;
	/**
	 * Keys are old absolute paths and values are new ones. The map is filled only by
	 * computeRenames and read by the preview and by RenameTask.
	 */
	private HashMap<String, String> renamed;
	private ProgressDialog progressDialog;
	private String namePattern;
	private File currentDir;
	private String searchRegex;
	private String replacement;
	private boolean useRegex;
	private AlertDialog parentDialog;

	public RenamePreviewTask(Context context, FileBrowser fragment, String namePattern, String searchRegex, String replacement, boolean useRegex, AlertDialog alert) {
		this.context = context;
		this.fragment = fragment;
		this.namePattern = namePattern;
		this.searchRegex = searchRegex;
		this.replacement = replacement;
		this.useRegex = useRegex;
		parentDialog = alert;
		renamed = new HashMap<String, String>();
		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);			
		progressDialog.setMessage(context.getString(R.string.mplease_wait));
		progressDialog.show();
	}

	/**
	 * Builds each new name in order: pattern expansion, then search and replace, then
	 * Toaster.applyCounter with the input index, then sanitizing and uniquing. Any exception
	 * aborts the whole batch with false.
	 */
	protected Boolean computeRenames(File[] files) {
		try {
			for(int idx=0; idx<files.length; ++idx) {
				File file = files[idx];
				if (!file.exists()) {
					continue;
				}
				String[] names = FileActions.splitName(file.getName());
				String name = names[0];
				String ext = names[1];
				currentDir = file.getParentFile();
				if (namePattern != null) {
					StringBuffer sb = new StringBuffer();
					// Matches tokens that carry a separator, e.g. "{NAME_}" turns "my app" into
					// "my_app", and "{DATE.}" gives yyyy.MM.dd. Bare {NAME} has no separator, so
					// it does not match here and is replaced below.
					Matcher m = Pattern.compile("\\{(NAME|DATE|TIME)([^\\}]+)\\}").matcher(namePattern);
					while (m.find()) {
						if (m.group(1).equals("NAME")) {
							String rep = null;
							try {
								// The separator is used as a regex replacement, where $ or \ can
								// throw; the fallback replaces only plain spaces, literally.
								rep = name.replaceAll("\\s", m.group(2));
							} catch (Exception e) {
								rep = name.replace(" ", m.group(2));
							}
							m.appendReplacement(sb, Matcher.quoteReplacement(rep));
						} else if (m.group(1).equals("DATE")) {
							String rep = null;
							try {
								rep = Toaster.formatNow("yyyy-MM-dd").replace("-", m.group(2));
							} catch (Exception e) {
								rep = Toaster.formatNow("yyyy-MM-dd");
							}
							m.appendReplacement(sb, Matcher.quoteReplacement(rep));
						} else if (m.group(1).equals("TIME")) {
							String rep = null;
							try {
								rep = Toaster.formatNow("HH-mm-ss").replace("-", m.group(2));
							} catch (Exception e) {
								rep = Toaster.formatNow("HH-mm-ss");
							}
							m.appendReplacement(sb, Matcher.quoteReplacement(rep));
						}
					}
					m.appendTail(sb);
					// Plain tokens are replaced after the separator forms; then escaped braces are
					// turned back into literal ones.
					name = sb.toString()
						.replace("{NAME}", name)
						.replace("{EXT}", ext)
						.replace("{DATE}", Toaster.formatNow("yyyyMMdd"))
						.replace("{TIME}", Toaster.formatNow("HHmmss"))
						.replace("\\{", "{")
						.replace("\\}", "}");
				}	
				// An invalid regex falls back to a literal replacement rather than failing.
				if (searchRegex != null) {
					if (useRegex) {
						try {
							name = name.replaceAll(searchRegex, replacement);
						} catch (Exception e) {
							name = name.replace(searchRegex, replacement);
						}
					} else {
						name = name.replace(searchRegex, replacement);	
					}
				}
				// With a pattern the extension is taken from the built name, so a pattern without
				// {EXT} drops it; without one the original extension is kept.
				// idx counts every input, including missing files skipped above.
				names = namePattern != null ? FileActions.splitName(Toaster.applyCounter(name, idx)) : new String[]{Toaster.applyCounter(name, idx), ext};
				ext = names[1];
				if (!ext.isEmpty()) {
					ext = "." + ext;
				}
				// Also passes the names already planned in renamed to FileActions.uniqueName.
				String newName = FileActions.uniqueName(context, currentDir.getAbsolutePath(), Toaster.sanitizeFileName(names[0]), ext, 0, renamed);
				renamed.put(file.getAbsolutePath(), currentDir.getAbsolutePath() + File.separator + newName);
			}
			return true;
		} catch (Exception e) {}
		return false;
	}

	protected void showPreview(Boolean result) {
		try {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();	
				}	
			}
		} catch (Exception e) {}
		// A null or false result means no preview; only a toast is shown.
		if (result == null || !result) {
			Toaster.showToast(context, R.string.error_try_again);
			return;
		}
		int colorRed = ColorUtils.getColor(context, R.color.dark_red);
		int colorGreen = ColorUtils.getColor(context, R.color.dark_green);
		SpannableStringBuilder messageBuilder = new SpannableStringBuilder();
		int index = 0;
		// HashMap order is unspecified, so pairs may appear in a different order than the files
		// were given.
		for (Map.Entry<String, String> rename: renamed.entrySet()) {
			if (index > 0) {
				messageBuilder.append("\n\n");	
			}
			File oldFile = new File(rename.getKey());
			File newFile = new File(rename.getValue());
			SpannableString oldFileString = new SpannableString(oldFile.getName());
			oldFileString.setSpan(new ForegroundColorSpan(colorRed), 0, oldFile.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			SpannableString newFileString = new SpannableString(newFile.getName());
			newFileString.setSpan(new ForegroundColorSpan(colorGreen), 0, newFile.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			messageBuilder.append(oldFileString);
			messageBuilder.append(" -> ");
			messageBuilder.append(newFileString);
			++index;
		}
		AlertDialog alertDialog =  new AlertDialog.Builder(context)
			.setTitle(R.string.preview)
			.setMessage(messageBuilder)
			.setPositiveButton(R.string.rename, new PreviewConfirmListener())
			.setNegativeButton(R.string.cancel, (DialogInterface.OnClickListener) null)
			.create();
		alertDialog.show();
		// Unit 2 is sp. If the message view cannot be found or sized, the default size stays.
		try {
			((TextView) alertDialog.findViewById(android.R.id.message)).setTextSize(2, Prefs.fontSize - 2);
		} catch (Exception e) {}
	}

	/**
	 * The cast only works when the params array itself is a File[], as when execute is given a
	 * File[].
	 */
	@Override
	protected Object doInBackground(Object[] p1) {
		return computeRenames((File[]) p1);
	}

	@Override
	protected void onPostExecute(Object result) {
		showPreview((Boolean) result);
	}

	/**
	 * RenameTask gets an empty file array because the work comes from renamed. The parent dialog
	 * is cancelled whether or not the task could be queued.
	 */
	class PreviewConfirmListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface d, int p2) {
			try {
				RenameTask task = new RenameTask(context, fragment, renamed);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[0]);
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);	
			}
			parentDialog.cancel();
			d.dismiss();
		}

	}

}
