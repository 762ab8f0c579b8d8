/*
 * Aligns zip-based files in the background behind a progress dialog that cannot be cancelled. In
 * in-place mode, which setInPlace turns on before execution, each input is aligned straight to a
 * new "_aligned" path. Otherwise each input is aligned to a hidden temporary file, and a signing
 * callback turns that file into the final destination. Messages gathered in errors during the run,
 * together with the hasOutput flag, decide in finish whether an error dialog, a go-to-output
 * prompt or nothing appears.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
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
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.ManifestParser;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.zipalign.ZipAligner;

public class AlignTask extends AsyncTask {

	private Context context;
	
	private FileBrowser fragment;

	private int mode;

	/**
	 * hasOutput becomes true only when a result went into a directory other than the input's own,
	 * and finish then offers to open that directory; inPlace selects the plain align branch in
	 * align.
	 */
	private boolean hasOutput, inPlace;
	
	/**
	 * Resolved message strings and stack traces from every file, shown together by finish.
	 */
	private List<String> errors;

	private AlertDialog progressDialog;
	
	public AlignTask(Context context, FileBrowser fragment, int mode) {
		this.context = context;
		this.fragment = fragment;
		this.mode = mode;
		errors = new ArrayList<String>();
		hasOutput = false;
		inPlace = false;
	}

	/**
	 * Picks the destination for the align-and-sign branch. The input's directory is used unless
	 * the file cannot be modified there or the "all_to_out_dir" preference is on. In those cases
	 * the configured output directory is used and created if missing. A missing, uncreatable or
	 * non-directory output adds a message and returns null, and the name gets an "_aligned"
	 * variant from findAvailableName.
	 */
	private File createOutputFile(File in, String old_name) {
		String outDir = in.getParent();
		boolean forceToOut = FileUtils.canModifyFile(context, in) ? false: true;
		if (forceToOut || AppSettings.getPrefBoolean(context, "all_to_out_dir", false)) {
			outDir = AppSettings.outputDirectory;
			if (outDir == null) {
				errors.add(context.getString(R.string.output_directory_not_set));
				return null;
			} else {
				File _out = new File(outDir);
				if (!_out.exists() && !_out.mkdirs()) {
					errors.add(context.getString(R.string.output_directory_not_extsts, outDir));
					return null;
				} else if (!_out.isDirectory()) {
					errors.add(context.getString(R.string.not_directory, outDir));
					return null;
				} else hasOutput = !outDir.equals(in.getParent());
			}
		}
		if (old_name == null) old_name = in.getName();
	    old_name = FileUtils.findAvailableName(context, outDir, old_name, "_aligned", 0);
		return new File(outDir, old_name);
	}
	
	/**
	 * Makes the same directory choice as createOutputFile but ignores "all_to_out_dir" and returns
	 * a string: app.apk becomes <dir>/app_aligned.apk unless getUniqueName picks another free
	 * name.
	 */
	private String createOutputPath(File in) {
		boolean forceToOut = FileUtils.canModifyFile(context, in) ? false: true;
		String outDir = in.getParent();
		if (forceToOut) {
			outDir = AppSettings.outputDirectory;
			if (outDir == null) {
				errors.add(context.getString(R.string.output_directory_not_set));
				return null;
			} else {
				File _out = new File(outDir);
				if (!_out.exists() && !_out.mkdirs()) {
					errors.add(context.getString(R.string.output_directory_not_extsts, outDir));
					return null;
				} else if (!_out.isDirectory()) {
					errors.add(context.getString(R.string.not_directory, outDir));
					return null;
				} else hasOutput = !outDir.equals(in.getParent());
			}
		}
		String old_name = in.getName();
		String[] names = FileUtils.splitNameAndExtension(old_name);
		return new StringBuffer().append(outDir)
		.append("/")
		.append(FileUtils.getUniqueName(context, outDir, new StringBuffer().append(names[0]).append("_aligned").toString(), new StringBuffer().append(".").append(names[1]).toString(), 0))
		.toString();
	}
	
	protected Boolean align(File[] files) {
		int count = 0;
		boolean result = false;
		for (File in: files) {
			// Temporary file beside the input, e.g. ".za_unsigned_12345_app.apk" for app.apk at
			// millisecond 12345; finally removes it if it still exists.
			File out = new File(in.getParentFile(), new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(".za_unsigned_").append(System.currentTimeMillis()).toString()).append("_").toString()).append(in.getName()).toString());
			try {
				if (inPlace) {
					String path = createOutputPath(in);
					if (path == null) count ++;
					else if (ZipAligner.align(in.getAbsolutePath(), path, 4, false)) count ++;
				} else {
					// A one-element array, so the signing callback reads the same min SDK value
					// computed here.
					int[] sdkv = new int[1];
					try {
						// Minimum SDK from the APK manifest, later handed to signApk.
						sdkv[0] = new ManifestParser(in).getMinSdkVersion();
					} catch (Exception e) {
						// fallback min SDK when the manifest can't be read
						sdkv[0] = 14;
					}
					File dest = createOutputFile(in, null);
					if (dest == null) count ++;
					else {
						if (ZipAligner.align(in.getAbsolutePath(), out.getAbsolutePath(), 4, true)) count ++;
						// Loads signing keys for the chosen mode; the callback then moves or signs
						// the temporary file into dest.
						ApkSignHelper.loadSigningKeys(context, mode, new AlignResultListener(out, dest, sdkv));
					}
				}
			} catch (OutOfMemoryError e0) {
				errors.add(Log.getStackTraceString(e0));
			} catch (Exception e) {
				errors.add(Log.getStackTraceString(e));
			} finally {
				if (out.exists()) out.delete();
			}
		}
		result = count == 0;
		return new Boolean(result);
	}
	
	public void setInPlace() {
		inPlace = true;
	}
	
	/**
	 * Runs on the UI thread after the background work: closes the progress dialog and clears the
	 * fragment. Errors take priority over the completion prompt, and with neither nothing is
	 * shown.
	 */
	protected void finish(Boolean result) {
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
		fragment.clear();
		if (!errors.isEmpty()) {
			String error = AppUtils.join(errors, "\n\n");
			// The runnable receives the joined errors before errorf wraps them, so Copy puts only
			// the raw messages on the clipboard.
			ShowErrorRunnable r = new ShowErrorRunnable(error);
			error = context.getString(R.string.errorf, error);
			AlertDialogHelper ah = new AlertDialogHelper(context)
			.setMessage(error)
			.setPositiveButton(R.string.copy, r)
			.setNegativeButtonText(R.string.close_cur);
			ah.show();
		} else if (hasOutput) {
			OpenOutputDirRunnable r = new OpenOutputDirRunnable();
			AlertDialogHelper ah = new AlertDialogHelper(context)
			.setMessageResource(R.string.complete)
			.setPositiveButton(R.string.go_to, r)
			.setNegativeButtonText(R.string.close_cur);
			ah.show();
		}
	}
	
	@Override
	protected Object doInBackground(Object[] params) {
		// The varargs Object[] is copied into a File[]; a non-File element makes copyOf throw
		// ArrayStoreException.
		return align(java.util.Arrays.copyOf(params, params.length, File[].class));
	}
	
	@Override
	protected void onPostExecute(Object result) {
		finish((Boolean) result);
	}

	@Override
	protected void onPreExecute() {
		View progressView = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
        TextView tv = (TextView) progressView.findViewById(R.id.searchprogressTextView1);
            tv.setText(R.string.mplease_wait);
        progressDialog = new AlertDialog.Builder(context).setView(progressView).setCancelable(false).create();
		progressDialog.show();
	}

    /**
     * Here in is the temporary aligned file and out the final destination. When signed is true the
     * temporary file is just renamed; otherwise it is signed into out using the stored min SDK and
     * then deleted.
     */
    class AlignResultListener implements ApkSignHelper.SignCallback {
		
		private File in, out;
		
		private int[] sdkv;
		
		AlignResultListener(File in, File out, int[] sdkv) {
			this.in = in;
			this.out = out;
			this.sdkv = sdkv;
		}
		
		@Override
		public void onSigned(ApkSignHelper src, boolean signed) {
			if (signed) in.renameTo(out);
			else {
				src.signApk(in, out, sdkv[0]);
				in.delete();
			}
		}
		
	}

	class ShowErrorRunnable implements Runnable {
		
		private String error;
		
		ShowErrorRunnable(String error) {
			this.error = error;
		}
		
		@Override
		public void run() {
			Toaster.copyToClipboard(context, error);
		}
		
	}
	
	/**
	 * Reads AppSettings.outputDirectory when the button is pressed, not when the task was built.
	 */
	class OpenOutputDirRunnable implements Runnable {

		@Override
		public void run() {
			fragment.onFileChosen(new File(AppSettings.outputDirectory));
		}
		
	}
	
}
