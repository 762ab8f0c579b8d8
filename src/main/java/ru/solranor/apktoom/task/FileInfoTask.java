/*
 * Fills a TextView in the background with a comma-separated summary of one file: modification
 * date, size, APK version and, for folders, counts of subfolders and files. The constructor shows
 * "..." and records the view's tag. doInBackground builds the list through loadFileInfo, and
 * onPostExecute passes it to showInfo. showInfo writes the text only if the view still carries the
 * recorded tag.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.ApkInfo;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.ColorUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;

public class FileInfoTask extends AsyncTask {

	private TextView view;
	private String expectedTag;
	private boolean highlight;
	private Context context;
	
	public FileInfoTask(Context context, TextView textView, boolean highlight) {
		super();
		this.context = context;
		view = textView;
		view.setText("...");
		// The view must already have a non-null tag here; showInfo compares against this string
		// later.
		expectedTag = textView.getTag().toString();
		this.highlight = highlight;
	}
	
	protected List<String> loadFileInfo(File... files) {
		File file = files[0];
		boolean isDirectory = file.isDirectory();
		long date = file.lastModified();
		List<String> info = new ArrayList<>();
		info.add(0, Toaster.formatDate(date));
		int index = 1;
		// Files always get a size; folders get one only when AppSettings.dirsSize is on.
		if ((AppSettings.dirsSize && isDirectory) || !isDirectory) {
			long dirSize = FileUtils.computeSize(context, file);
			info.add(index, FileUtils.formatFileSize(dirSize, AppSettings.fileSizeFlag)); index++;
		}
		if (file.getName().endsWith(".apk")) {
			ApkInfo ai = new ApkInfo(context, file);
			if (ai.isLoaded()) {
				// For example, version name 1.2 and code 12 give "v1.2(12)"; an APK that ApkInfo
				// cannot load adds nothing.
				info.add(index, "v" + ai.getVersionName() + "(" + ai.getVersionCode() + ")"); index++;
			}
		}
		if (isDirectory)
			try {
				info.add(index, context.getString(R.string.foldersc) + " " + FileUtils.countFiles(context, file, true));
				index++;
				info.add(index, context.getString(R.string.filesc) + " " + FileUtils.countFiles(context, file, false));
				index++;
			} catch (Exception e) {
				e.printStackTrace();
			}
		return info;
	}

	protected void showInfo(List<String> info) {
		// The view may have been reused for another file meanwhile
		if (view.getTag().toString().equals(expectedTag)) {
			String text = AppUtils.join(info, ", ");
			// The plain joined text becomes the content description even when the visible text is
			// styled.
			view.setContentDescription(text);	
			if (highlight) {
				SpannableString s = new SpannableString(text);
				s.setSpan(new ForegroundColorSpan(ColorUtils.getColor(context, R.color.dark_green)), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				s.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				view.setText(s);
			} else
				view.setText(text);
			view.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected Object doInBackground(Object[] files) {
		// Copies the varargs into a File[]; passing anything other than a File makes Arrays.copyOf
		// throw ArrayStoreException.
		return loadFileInfo(java.util.Arrays.copyOf(files, files.length, File[].class));
	}

	@Override
	protected void onPostExecute(Object info) {
		showInfo((List<String>)info);
	}
	
}
