/*
 * Builds a preview of batch file renames and hands the old-to-new mapping to RenameTask2 once the
 * user confirms. The constructor shows a progress dialog at once, and it cannot be cancelled.
 * doInBackground runs renameFiles, which computes a target name for each existing file and records
 * old and new absolute paths in renamed. onPostExecute calls showPreview, which closes the
 * progress and lists each pair in red and green. Confirming passes renamed to RenameTask2 and
 * cancels the dialog the caller supplied.
 */
package ru.solranor.apktoom.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import androidx.appcompat.app.AlertDialog;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;

public class RenameTask extends AsyncTask {

	private Context context;
	private AlertDialog dialog;
	private FileBrowser fragment;
	private String template, search, replacement;
	private ProgressDialog progress;
	/**
	 * Maps each source path to its target path. It is passed to getUniqueName while it is still
	 * being filled.
	 */
	private HashMap<String, String> renamed;
	/**
	 * Overwritten for every file, so each target stays in its own source directory.
	 */
	private File parentDir;
	private boolean useRegex;

	public RenameTask(Context context, FileBrowser fragment, String template, String search, String replacement, boolean useRegex, AlertDialog dialog) {
		this.context = context;
		this.fragment = fragment;
		this.template = template;
		this.search = search;
		this.replacement = replacement;
		this.useRegex = useRegex;
		this.dialog = dialog;
		renamed = new HashMap<>();
		progress = new ProgressDialog(context);
		progress.setCancelable(false);
		progress.setMessage(context.getString(R.string.mplease_wait));
		progress.show();
	}

	protected Boolean renameFiles(File[] files) {
		try {
			// i is the position in the input array, so skipped missing files still use up an
			// index. If files[1] is missing, files[2] gets i = 2 for insertIndex.
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				if (!file.exists()) continue;
				String[] names = FileUtils.splitNameAndExtension(file.getName());
				String name = names[0];
				String ext = names[1];
				parentDir = file.getParentFile();
				if (template != null) {
					StringBuffer sb = new StringBuffer();
					// Placeholders like {NAME_}, {DATE.} or {TIME:} carry a custom separator
					Matcher matcher = Pattern.compile("\\{(NAME|DATE|TIME)([^\\}]+)\\}").matcher(template);
					while (matcher.find()) {
						if (matcher.group(1).equals("NAME")) {
							String fixName;
							try {
								// The separator is a replacement string in replaceAll, where $ or
								// \ can throw; the fallback then replaces plain spaces only.
								// {NAME_} turns "My App" into "My_App".
								fixName = name.replaceAll("\\s", matcher.group(2));
							} catch (Exception e) {
								fixName = name.replace(" ", matcher.group(2));
							}
							matcher.appendReplacement(sb, Matcher.quoteReplacement(fixName));
						} else if (matcher.group(1).equals("DATE")) {
							String fixDate;
							try {
								// The dashes of the date pattern become the separator, so {DATE.}
								// gives year.month.day.
								fixDate = Toaster.formatDate("yyyy-MM-dd").replace("-", matcher.group(2));
							} catch (Exception e) {
								fixDate = Toaster.formatDate("yyyy-MM-dd");
							}
							matcher.appendReplacement(sb, Matcher.quoteReplacement(fixDate));
						} else if (matcher.group(1).equals("TIME")) {
							String fixTime;
							try {
								fixTime = Toaster.formatDate("HH-mm-ss").replace("-", matcher.group(2));
							} catch (Exception e) {
								fixTime = Toaster.formatDate("HH-mm-ss");
							}
							matcher.appendReplacement(sb, Matcher.quoteReplacement(fixTime));
						}
					}
					matcher.appendTail(sb);
					// The regex needs at least one separator character, so bare {NAME}, {EXT},
					// {DATE} and {TIME} survive it and are filled here; escaped \{ and \} become
					// literal braces.
					name = sb.toString().replace("{NAME}", name).replace("{EXT}", ext).replace("{DATE}", Toaster.formatDate("yyyyMMdd")).replace("{TIME}", Toaster.formatDate("HHmmss")).replace("\\{", "{").replace("\\}", "}");
				}
				if (search != null) {
					if (useRegex) {
						try {
							// An invalid pattern or replacement falls back to literal replacement.
							name = name.replaceAll(search, replacement);
						} catch (Exception e) {
							name = name.replace(search, replacement);
						}
					} else name = name.replace(search, replacement);
				}
				// With a template the name is split again after insertIndex, so the extension comes
				// from the final name. Without one the original extension is kept.
				names = template != null ? FileUtils.splitNameAndExtension(Toaster.insertIndex(name, i)) : new String[]{Toaster.insertIndex(name, i), ext};
				ext = names[1];
				// A dot is added only for a non-empty extension, so a file with none gets no
				// trailing dot.
				if (!ext.isEmpty()) ext = "." + ext;
				String filename = FileUtils.getUniqueName(context, parentDir.getAbsolutePath(), Toaster.cleanFileName(names[0]), ext, 0, renamed);
				renamed.put(file.getAbsolutePath(), parentDir.getAbsolutePath() + File.separator + filename);
			}
		} catch (Exception e) {
			// Any exception abandons the whole batch; showPreview then shows only a retry toast.
			return false;
		}
		return true;
	}

	protected void showPreview(Boolean result) {
		try {
			if (progress != null && progress.isShowing()) progress.dismiss();
		} catch (Exception e) {}
		// A null result is treated as failure, as is false.
		if (result == null || !result) {
			Toaster.showToast(context, R.string.error_try_again);
			return;
		}
		int c1 = ColorUtils.getColor(context, R.color.dark_red);
		int c2 = ColorUtils.getColor(context, R.color.dark_green);
		SpannableStringBuilder sb = new SpannableStringBuilder();
		int count = 0;
		// HashMap order, so the preview may not follow the input order.
		for (Map.Entry<String, String> entry : renamed.entrySet()) {
			if (count > 0) sb.append("\n\n");
			File file1 = new File(entry.getKey());
			File file2 = new File(entry.getValue());
			SpannableString ss1 = new SpannableString(file1.getName());
			// 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, colouring exactly the name text.
			ss1.setSpan(new ForegroundColorSpan(c1), 0, file1.getName().length(), 33);
			SpannableString ss2 = new SpannableString(file2.getName());
			ss2.setSpan(new ForegroundColorSpan(c2), 0, file2.getName().length(), 33);
			sb.append(ss1).append(" -> ").append(ss2);
			count++;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.preview);
		builder.setMessage(sb);
		builder.setPositiveButton(R.string.rename, new RenameClickListener());
		builder.setNegativeButton(R.string.cancel, null);
		AlertDialog d = builder.create();
		d.show();
		// The smaller message font is optional; a missing view or other failure is ignored.
		try {
			((TextView) d.findViewById(android.R.id.message)).setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 2);
		} catch (Exception e) {}
	}

	@Override
	protected Object doInBackground(Object[] p1) {
		// A direct cast, so the caller must pass a real File[] or this throws ClassCastException.
		return renameFiles((File[]) p1);
	}

	@Override
	protected void onPostExecute(Object p1) {
		showPreview((Boolean) p1);
	}

	class RenameClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface p1, int p2) {
			try {
				// An empty array, because RenameTask2 takes all its work from renamed.
				new RenameTask2(context, fragment, renamed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[0]);
			} catch (RejectedExecutionException rre) {
				Toaster.showToast(context, R.string.error_try_again);
			}
			// The caller's dialog is closed only after RenameTask2 has been started or rejected.
			dialog.cancel();
			p1.dismiss();
		}

	}

}
