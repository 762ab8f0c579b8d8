/*
 * Runs as an AsyncTask. onPreExecute shows a wait dialog that cannot be cancelled. doInBackground
 * passes the File array to convertFiles, and onPostExecute hands its Boolean to showResult, which
 * closes that dialog. convertFiles fills the shared fields outputFiles, errors, successCount and
 * totalCount, and resolveOutput sets hasOutputElsewhere. In convertFiles each input ends as
 * exactly one output path or one error line.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.ApkIconReader;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.BitmapUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.files.ResourceUtils;

/**
 * Converts vector images (a vector drawable XML or an SVG, read through ApkIconReader) as the file
 * menu asks: format 1 to SVG, 2 to vector drawable XML, 3 to PNG. For PNG the size is the longer
 * side in pixels, and 0 keeps the vector's own size. The outputs are then selected in the browser.
 */
public class ImageConvertTask extends AsyncTask {

	public static final int FORMAT_SVG = 1;
	public static final int FORMAT_XML = 2;
	public static final int FORMAT_PNG = 3;

	Context context;
	FileBrowser callback;
	/**
	 * Created in onPreExecute; showResult cancels it if it is still showing.
	 */
	AlertDialog dialog;

	/**
	 * Any value other than FORMAT_XML or FORMAT_PNG takes the SVG path: the ".svg" extension and
	 * the SVG text.
	 */
	private int format = FORMAT_SVG;
	/**
	 * Defaults to 0; a negative value also keeps the vector's own size, since scaling needs size >
	 * 0.
	 */
	private int size;
	/**
	 * Absolute paths of written files, and error lines of the form "name: reason".
	 */
	List<String> outputFiles, errors;
	int successCount, totalCount;
	/**
	 * Assigned each time a file goes to the output directory, so it holds the result for the last
	 * such file: true when that file's folder differs from the output directory as a string.
	 */
	boolean hasOutputElsewhere;

	public ImageConvertTask(Context context, FileBrowser callback) {
		this.context = context;
		this.callback = callback;
		outputFiles = new ArrayList<>();
		errors = new ArrayList<>();
	}

	public void setFormat(int format) {
		this.format = format;
	}

	public void setSize(int size) {
		this.size = size;
	}

	// The same output rules as InvertImagesTask
	File resolveOutput(File inputFile, String name, String ext) {
		// The output directory is used when the input file cannot be modified or the
		// "all_to_out_dir" preference is on; otherwise the output goes next to the input.
		boolean needOutputDir = !FileUtils.canModifyFile(context, inputFile) || AppSettings.getPrefBoolean(context,
			"all_to_out_dir", false);
		String outDir = inputFile.getParent();
		if (needOutputDir) {
			outDir = AppSettings.outputDirectory;
			// Each failure below adds one message to errors and returns null, and the caller then
			// skips the file without adding another.
			if (outDir == null) {
				errors.add(context.getString(R.string.output_directory_not_set));
				return null;
			}
			File dir = new File(outDir);
			if (!dir.exists() && !dir.mkdirs()) {
				errors.add(context.getString(R.string.output_directory_not_extsts, outDir));
				return null;
			}
			if (!dir.isDirectory()) {
				errors.add(context.getString(R.string.not_directory, outDir));
				return null;
			}
			hasOutputElsewhere = !outDir.equals(inputFile.getParent());
		}
		return new File(outDir, FileUtils.getUniqueName(context, outDir, name, ext, 0));
	}

	protected Boolean convertFiles(File[] inputFiles) {
		totalCount = inputFiles.length;
		for (File inputFile : inputFiles) {
			try {
				ApkIconReader reader = new ApkIconReader(context, inputFile);
				// Files that ApkIconReader does not report as vector are listed as damaged, before
				// any output file is chosen.
				if (!reader.isVector()) {
					errors.add(inputFile.getName() + ": " + context.getString(R.string.image_damage));
					continue;
				}
				String name = FileUtils.splitNameAndExtension(inputFile.getName())[0];
				String ext = format == FORMAT_PNG ? ".png" : format == FORMAT_XML ? ".xml" : ".svg";
				File outputFile = resolveOutput(inputFile, name, ext);
				if (outputFile == null) {
					continue;
				}
				if (format == FORMAT_PNG) {
					int width = reader.getWidth(), height = reader.getHeight();
					// the longer side becomes size, as in the preview's PNG export
					if (size > 0) {
						if (width > height) {
							height = Math.max(1, height * size / width);
							width = size;
						} else {
							width = Math.max(1, width * size / height);
							height = size;
						}
					}
					Bitmap bitmap = BitmapUtils.renderSvgBitmap(reader.getImagePath(), width, height);
					// A null from saveBitmap counts as a failure, so the file is not added to
					// outputFiles.
					if (BitmapUtils.saveBitmap(bitmap, outputFile, "png") == null) {
						errors.add(inputFile.getName() + ": " + context.getString(R.string.error));
						continue;
					}
				} else {
					// getImagePath gives the SVG text, getXmlContent the vector drawable XML
					ResourceUtils.writeFileUtf8(outputFile, format == FORMAT_XML ? reader.getXmlContent() : reader.getImagePath());
				}
				outputFiles.add(outputFile.getAbsolutePath());
				successCount++;
			} catch (OutOfMemoryError | Exception err) {
				errors.add(inputFile.getName() + ": " + err.toString());
			}
		}
		// True only when no file added an error. With no inputs it is also true, and showResult
		// reports 0 of 0.
		return errors.isEmpty();
	}

	protected void showResult(Boolean result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
		// The browser is given every written path, even when other files failed.
		callback.clear();
		callback.queuePathList(outputFiles);
		String message = context.getString(R.string.success_of, successCount, totalCount);
		// Errors take precedence: the dialog shows all of them, separated by blank lines, and not
		// the success count. The go-to dialog appears only when there are no errors.
		if (!errors.isEmpty()) {
			String error = AppUtils.join(errors, "\n\n");
			new AlertDialogHelper(context)
				.setMessage(context.getString(R.string.errorf, error))
				.setPositiveButton(R.string.copy, new CopyErrorRunnable(error))
				.setNegativeButtonText(R.string.close_cur)
				.show();
		} else if (hasOutputElsewhere) {
			new AlertDialogHelper(context)
				.setMessage(message)
				.setPositiveButton(R.string.go_to, new GoToOutputRunnable())
				.setNegativeButtonText(R.string.close_cur)
				.show();
		} else {
			Toaster.show(context, message);
		}
	}

	@Override
	protected Object doInBackground(Object[] param) {
		// execute must be given a File[] as its single argument; separate File arguments would
		// arrive as an Object[] and fail this cast.
		return convertFiles((File[]) param);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean) result);
	}

	@Override
	protected void onPreExecute() {
		View view = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		((TextView) view.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
		dialog = new AlertDialog.Builder(context)
			.setView(view)
			.setCancelable(false)
			.create();
		dialog.show();
	}

	class CopyErrorRunnable implements Runnable {
		private final String message;
		CopyErrorRunnable(String message) {
			this.message = message;
		}
		@Override
		public void run() {
			// Copies the whole joined error text shown in the dialog.
			Toaster.setClipboardText(context, message);
		}
	}

	class GoToOutputRunnable implements Runnable {
		@Override
		public void run() {
			// Reads AppSettings.outputDirectory when the button is pressed, not when the files
			// were written.
			callback.onFileChosen(new File(AppSettings.outputDirectory));
		}
	}
}
