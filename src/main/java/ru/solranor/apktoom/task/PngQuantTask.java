/*
 * Shrinks PNG files with LibPngQuant on a background thread and reports the outcome to a
 * FileBrowser. onPreExecute shows a progress dialog, doInBackground hands the File[] parameters to
 * compressFiles, and onPostExecute passes its result to showResult on the UI thread. compressFiles
 * fills errors, resultFiles, successCount, total and outputChanged, which showResult then reads to
 * refresh the browser, show a toast and open a dialog. Each file is replaced in place unless it
 * has to go to the output directory.
 */
package ru.solranor.apktoom.task;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.nicdahlquist.pngquant.LibPngQuant;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;

public class PngQuantTask extends AsyncTask {

	private Context context;

	private FileBrowser listener;

	private AlertDialog progressDialog;

	private List<String> errors;

	private boolean outputChanged;

	private int total;

	private int successCount;

	private List<String> resultFiles;

	public PngQuantTask(Context context, FileBrowser listener) {
		this.context = context;
		this.listener = listener;
		errors = new ArrayList<>();
		outputChanged = false;
		total = 0;
		successCount = 0;
		resultFiles = new ArrayList<>();
	}

	/**
	 * Returns sourceFile itself when nothing is redirected, including when the output directory is
	 * the source's own folder, so the PNG is replaced in place. Otherwise a unique name built from
	 * outputName and .png is chosen there. Failures add a message to errors and return null.
	 */
	private File resolveOutputFile(File sourceFile, String outputName) {
		String outputDir = sourceFile.getParent();
		boolean needRedirect = !FileUtils.canModifyFile(context, sourceFile) || AppSettings.getPrefBoolean(context, "all_to_out_dir", false);
		boolean redirected = false;
		if (needRedirect) {
			outputDir = AppSettings.outputDirectory;
			if (outputDir == null) {
				errors.add(context.getString(R.string.output_directory_not_set));
				return null;
			}
			File outDirFile = new File(outputDir);
			if (!outDirFile.exists() && !outDirFile.mkdirs()) {
				errors.add(context.getString(R.string.output_directory_not_extsts, outputDir));
				return null;
			}
			if (!outDirFile.isDirectory()) {
				errors.add(context.getString(R.string.not_directory, outputDir));
				return null;
			}
			redirected = !outputDir.equals(sourceFile.getParent());
			// Sticky across files: one redirected file is enough to offer the output directory at
			// the end.
			outputChanged |= redirected;
		}
		if (!redirected) {
			return sourceFile;
		}
		String outputFileName = outputName != null ? outputName : sourceFile.getName();
		String finalName = FileUtils.getUniqueName(context, outputDir, outputFileName, ".png", 0);
		return new File(outputDir, finalName);
	}

	/**
	 * Non-PNG files are skipped without counting as success or error, yet total counts them. With
	 * three inputs (a text file, a PNG that is quantized, a PNG whose output directory can't be
	 * made), successCount is 1, total 3, errorCount 1, and the result is false. A false return
	 * from the quantizer counts as neither.
	 */
	protected Boolean compressFiles(File[] files) {
		boolean allSuccess = false;
		total = files.length;
		int errorCount = 0;
		for (int i = 0; i < files.length; i++) {
			File sourceFile = files[i];
			try {
				if (FileUtils.isPng(sourceFile)) {
					String baseName = FileUtils.splitNameAndExtension(sourceFile.getName())[0];
					File outputFile = resolveOutputFile(sourceFile, baseName);
					if (outputFile == null) {
						errorCount++;
						continue;
					}
					// Created in the output's own folder so the later rename stays within one
					// directory.
					File tempFile = File.createTempFile("APKTOOL_M", ".tmpquant", outputFile.getParentFile());
					try {
						if (new LibPngQuant().a(sourceFile, tempFile)) {
							// The output may be the source file itself, so the result is written
							// beside it and renamed over it; a failed rename keeps the source.
							if (!FileUtils.renameFile(tempFile, outputFile)) {
								throw new IOException(context.getString(R.string.err_save, outputFile.getAbsolutePath()));
							}
							resultFiles.add(outputFile.getAbsolutePath());
							successCount++;
						}
					} finally {
						// Removes whatever temp file remains, also when quantizing or renaming
						// threw.
						tempFile.delete();
					}
				}
			} catch (OutOfMemoryError e) {
				errorCount++;
				errors.add(e.getMessage());
			} catch (Exception e) {
				errorCount++;
				errors.add(e.getMessage());
			}
		}
		if (errorCount == 0) {
			allSuccess = true;
		}
		return new Boolean(allSuccess);
	}

	protected void showResult(Boolean result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.cancel();
		}
		// The browser is cleared and given only the files written in this run.
		listener.clear();
		listener.queuePathList(resultFiles);
		Toaster.showLongToast(context, context.getString(R.string.success_of, successCount, total));
		if (!errors.isEmpty()) {
			String errorMessage = AppUtils.join(errors, "\n\n");
			// Errors are joined with blank lines; the copy button puts the same text on the
			// clipboard.
			new AlertDialogHelper(context).setMessage(context.getString(R.string.errorf, errorMessage)).setPositiveButton(R.string.copy, new ErrorMessageRunnable(errorMessage)).setNegativeButtonText(R.string.close_cur).show();
		} else if (outputChanged) {
			// Offered only when there were no errors, since the error dialog takes precedence.
			new AlertDialogHelper(context).setMessageResource(R.string.complete).setPositiveButton(R.string.go_to, new OpenOutputRunnable()).setNegativeButtonText(R.string.close_cur).show();
		}
	}

	@Override
	protected Object doInBackground(Object[] files) {
		return compressFiles((File[]) files);
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean) result);
	}

	@Override
	protected void onPreExecute() {
		View progressView = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		((TextView) progressView.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
		// Not cancelable, so it stays up until showResult cancels it.
		progressDialog = new AlertDialog.Builder(context).setView(progressView).setCancelable(false).create();
		progressDialog.show();
	}

	class OpenOutputRunnable implements Runnable {

		@Override
		public void run() {
			// Reads AppSettings.outputDirectory at click time, not the value seen during
			// compression.
			listener.onFileChosen(new File(AppSettings.outputDirectory));
		}
	}

	class ErrorMessageRunnable implements Runnable {
		private final String message;

		ErrorMessageRunnable(String message) {
			this.message = message;
		}

		@Override
		public void run() {
			ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setPrimaryClip(ClipData.newPlainText(null, this.message));
			Toaster.showToast(context, this.message);
		}
	}
}
