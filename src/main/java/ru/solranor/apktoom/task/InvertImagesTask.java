/*
 * Inverts the colors of a batch of images on a background thread and writes each result as a new
 * file with an "_inverse" suffix. resolveOutput picks the target folder and a unique name for each
 * input, convertFiles decodes, inverts and saves each image, and showResult refreshes the browser
 * with the new paths and reports the counts, the errors or a link to the output folder. The lists,
 * counters and hasOutputElsewhere are filled on the worker thread and read on the UI thread after
 * it finishes.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.BitmapUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;

public class InvertImagesTask extends AsyncTask {

	private Context context;
	private FileBrowser callback;
	private AlertDialog dialog;

	private List<String> outputFiles, errors;
	private int successCount, totalCount;
	private boolean hasOutputElsewhere;

	public InvertImagesTask(Context context, FileBrowser callback) {
		this.context = context;
		this.callback = callback;
		outputFiles = new ArrayList<>();
		errors = new ArrayList<>();
		successCount = 0;
		totalCount = 0;
	}

    /**
     * The input's own folder is used unless the file cannot be modified or the all_to_out_dir
     * preference is on. Returns null and records an error when the output directory is unset,
     * cannot be created or is not a folder, and the caller then skips that file.
     */
    private File resolveOutput(File inputFile, String outputName, String ext) {
        boolean needOutputDir = !FileUtils.canModifyFile(context, inputFile) || AppSettings.getPrefBoolean(context,
			"all_to_out_dir", false);
        String outDir = inputFile.getParent();
        if (needOutputDir) {
            outDir = AppSettings.outputDirectory;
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
            // Set only when a file really goes to a folder other than its own, so the go-to dialog
            // appears just in that case.
            hasOutputElsewhere |= !outDir.equals(inputFile.getParent());
        }
        String fileName = outputName == null ? inputFile.getName() : outputName;
        // The extension is passed separately. Example: photo.png becomes the base photo_inverse
        // with ".png", and getUniqueName picks a free name in outDir.
        fileName = FileUtils.getUniqueName(context, outDir, fileName, ext, 0);
        File fm = new File(outDir, fileName);
        return fm;
    }

	protected Boolean convertFiles(File[] inputFiles) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// totalCount includes inputs later skipped for a missing output path, so the summary
			// shows successes out of all selected files.
			totalCount = inputFiles.length;
			for (int i =  0; i < inputFiles.length; i ++) {
			File inputFile = inputFiles[i];
			String[] fileParts = FileUtils.splitNameAndExtension(inputFile.getName());
			File outputFile = resolveOutput(inputFile, new StringBuffer()
					.append(fileParts[0])
					.append("_inverse")
					.toString(), new StringBuffer()
					.append(".")
					.append(fileParts[1])
					.toString());
			if (outputFile == null) {
				continue;
			}
			Bitmap inputBitmap = BitmapFactory.decodeFile(inputFile.getAbsolutePath(), options);
			Bitmap inverseBitmap = BitmapUtils.invertColors(inputBitmap);
			// Only a non-null return from saveBitmap counts as success. A failed save is neither
			// counted nor listed and adds no error text.
			if (BitmapUtils.saveBitmap(inverseBitmap, outputFile, fileParts[1]) != null) {
				outputFiles.add(outputFile.getAbsolutePath());
				successCount ++;
			}
			}
		} catch (OutOfMemoryError | Exception err) {
			errors.add(err.toString());
			return new Boolean(false);
		}
		return new Boolean(true);
    }

	protected void showResult(Boolean result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
		// The browser list is replaced with the output paths even when errors occurred, so partial
		// results are still shown.
		callback.clear();
		callback.queuePathList(outputFiles);
		String message = context.getString(R.string.success_of, successCount, totalCount);
		// Errors take priority: when any exist, only the joined error text with a copy button is
		// shown, not the success summary.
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
		return convertFiles((File[]) param);
	}

    @Override
    protected void onPostExecute(Object result) {
		showResult((Boolean) result);
    }

	@Override
	protected void onPreExecute() {
		View view = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		((TextView) view.findViewById(R.id.searchprogressTextView1))
			.setText(R.string.mplease_wait);
		dialog = new AlertDialog.Builder(context)
			.setView(view)
			.setCancelable(false)
			.create();
		dialog.show();
	}

		/**
		 * Copies the error text to the clipboard and also shows it as a toast.
		 */
		class CopyErrorRunnable implements Runnable {
			private final InvertImagesTask outer = InvertImagesTask.this;
			private final String message;
			CopyErrorRunnable(String message) {
				this.message = message;
			}
			@Override
			public void run() {
				Toaster.copyToClipboard(outer.context, message);
				Toaster.showToast(outer.context, message);
			}
		}

		/**
		 * Opens the configured output directory in the browser.
		 */
		class GoToOutputRunnable implements Runnable {
			private final InvertImagesTask outer = InvertImagesTask.this;
			@Override
			public void run() {
				outer.callback.onFileChosen(new File(AppSettings.outputDirectory));
			}
		}

}
