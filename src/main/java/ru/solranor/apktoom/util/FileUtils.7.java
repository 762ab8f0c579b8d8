package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.util.concurrent.RejectedExecutionException;

import common.io.DirectoryUtils;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.task.ApkSignHelper;
import ru.solranor.apktoom.task.FrameworkImportTask;
import ru.solranor.apktoom.task.ImageConvertTask;
import ru.solranor.apktoom.task.ImageVectorizeTask;
import ru.solranor.apktoom.task.AlignTask;
import ru.solranor.apktoom.task.OptimizeTask;
import ru.solranor.apktoom.task.OptimizeTask2;
import ru.solranor.apktoom.task.SignTask;
import ru.solranor.apktoom.task.SmaliTask;
import ru.solranor.apktoom.task.SplitInstallTask;
import ru.solranor.apktoom.task.SplitTask;
import ru.solranor.apktoom.util.text.SearchHistory;

// Click listeners, runnables and callbacks that carry out file actions
// such as signing, splitting, optimizing and renaming.
public class FileUtils {

	class CopyNameClickListener implements View.OnClickListener {

		private final EditText edName;

		private final File file;

		CopyNameClickListener(EditText edName, File file) {
			this.edName = edName;
			this.file = file;
		}

		@Override
		public void onClick(View v) {
			Toaster.insertText(edName, file.getName());
		}

	}

	class CopyNameLongClickListener implements View.OnLongClickListener {

		private final Context context;

		private final File file;

		CopyNameLongClickListener(Context context, File file) {
			this.context = context;
			this.file = file;
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long press, so the short-click insert does not fire as
			// well.
			Toaster.copyToClipboard(context, file.getName());
			return true;
		}

	}

	class RenameConfirmListener implements DialogInterface.OnClickListener {

		private final File file;
		private final EditText edName;
		private final Context context;
		private final FileBrowser callback;

		RenameConfirmListener(File file, EditText edName, Context context, FileBrowser callback) {
			this.file = file;
			this.edName = edName;
			this.context = context;
			this.callback = callback;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			File f = this.file;
			String oldName = f.getName();
			String newName = edName.getText().toString();
			// An unchanged name does nothing, not even a refresh. A failed rename shows an error
			// but still refreshes the list.
			if (!oldName.equals(newName)) {
				// The new file stays in the same parent folder, so only the name changes.
				File targetFile = new File(f.getParentFile(), newName);
				if (!f.renameTo(targetFile)) {
					Toaster.showLongToast(context, context.getString(R.string.error));
				}
				callback.clear();
			}
		}

	}

	class EditClickListener implements View.OnClickListener {

		private final SearchHistory sugg;
		private final ImageView ivSugg;
		private final EditText edListFileName;

		EditClickListener(SearchHistory sugg, ImageView ivSugg, EditText edListFileName) {
			this.sugg = sugg;
			this.ivSugg = ivSugg;
			this.edListFileName = edListFileName;
		}

		@Override
		public void onClick(View v) {
			sugg.showDropdown(ivSugg, edListFileName);
		}

	}

	class CompressMenuItemListener implements MenuItem.OnMenuItemClickListener {

		private final Context context;
		private final File frameFile;

		CompressMenuItemListener(Context context, File frameFile) {
			this.context = context;
			this.frameFile = frameFile;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			try {
				FrameworkImportTask ift = new FrameworkImportTask(context);
				// A full executor throws RejectedExecutionException, which asks the user to retry
				// instead of crashing; the click is consumed either way.
				ift.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR, 
					new File[] {
						frameFile
					});
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
			return true;
		}

	}

	class ImportMenuListener implements MenuItem.OnMenuItemClickListener {

		private final Context context;
		private final File curFile;

		ImportMenuListener(Context context, File curFile) {
			this.context = context;
			this.curFile = curFile;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			ImportRunnable ir = new ImportRunnable(context, curFile);
			// The import runs only from the positive button; cancel does nothing.
			new AlertDialogHelper(context)
				.setMessage(context.getString(R.string.import_scheme_confirm, curFile.getAbsolutePath()))
				.setPositiveButton(R.string.yes, ir)
				.setNegativeButtonText(R.string.cancel)
				.show();
			return true;
		}

		class ImportRunnable implements Runnable {

			private final Context context;
			private final File file;

			ImportRunnable(Context context, File file) {
				this.context = context;
				this.file = file;
			}

			@Override
			public void run() {
				SchemeImporter fi = new SchemeImporter();
				fi.importScheme(context, file);
			}

		}

	}

	class ConfirmSizeListener implements DialogInterface.OnClickListener {

		private final EditText edName;
		private final Context context;
		private final ImageConvertTask task;
		private final File[] outDir;

		ConfirmSizeListener(EditText edName, Context context, ImageConvertTask task, File[] outDir) {
			this.edName = edName;
			this.context = context;
			this.task = task;
			this.outDir = outDir;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Negative input is made positive, but Integer.MIN_VALUE stays negative under
				// Math.abs. Non-numeric text throws and lands in the catch, as does running a task
				// that was already executed.
				int val = Math.abs(Integer.parseInt(edName.getText().toString()));
				// The size is saved before the task starts, so it is kept even if the executor
				// rejects the task.
				AppSettings.setPrefInt(context, "vcto_png_size", val);
				task.setScale(val);
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, outDir);
			} catch (Exception e) {
				Toaster.showToast(context, R.string.error);
			}
			// The dialog closes whether or not the task started.
			dialog.cancel();
		}

	}

	class SelectAllOnShowListener implements DialogInterface.OnShowListener {

		private final EditText edName;

		SelectAllOnShowListener(EditText edName) {
			this.edName = edName;
		}

		@Override
		public void onShow(DialogInterface dialog) {
			// Focus first so that selectAll takes effect and typing replaces the whole name.
			edName.requestFocus();
			edName.selectAll();
		}

	}

	class FileActionCallback implements PopupMenuHelper.ItemClickCallback {
		
		private final String[] items;
		/**
		 * The dialog helpers below share single-element arrays such as choice, indextmp and svd. A
		 * value is written by one listener and read when a later step runs, so it reflects the
		 * last selection, not the value at construction time.
		 */
		private final int[] selectedItem;
		private final Drawable icon;
		private final Context context;
		private final ApkIconReader apkIconReader;
		private final FileBrowser fileBrowser;
		private final boolean answers;

		class DeleteFilesRunnable implements Runnable {

			private final File[] outDir;
			private final FileBrowser callback;

			DeleteFilesRunnable(File[] outDir, FileBrowser callback) {
				this.outDir = outDir;
				this.callback = callback;
			}

			@Override
			public void run() {
				// Same cleanup as CleanupRunnable: delete the temp folder only if it was created,
				// then refresh the browser.
				if (outDir[0] != null && outDir[0].exists()) {
					DirectoryUtils.deleteRecursively(outDir[0]);
				}
				if (callback != null) {
					callback.clear();
				}
			}

		}

		class SpinnerJobListener implements DialogInterface.OnClickListener {

			private final Context context;
			private final Spinner vrs;
			private final FileBrowser fileBrowser;
			private final File file;
			private final Context context2;

			SpinnerJobListener(Context context, Spinner vrs, FileBrowser fileBrowser, File file, Context context2) {
				this.context = context;
				this.vrs = vrs;
				this.fileBrowser = fileBrowser;
				this.file = file;
				this.context2 = context2;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				int selectedPosition = vrs.getSelectedItemPosition();
				// The spinner entries must line up one-to-one with DEX_SDK_LEVELS, since the
				// selected position is used directly as the index.
				int apiVersion = DexUtils.DEX_SDK_LEVELS[selectedPosition];
				SmaliTask task = new SmaliTask(context, apiVersion, fileBrowser);
				try {
					// When isSorted() is true the whole list from getFiles() is processed;
					// otherwise only the file the action was opened on.
					if (fileBrowser.isSorted()) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileBrowser.getFiles());
					} else {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
					}
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context2, R.string.error_try_again);
				}
				// The spinner dialog closes even when the task was rejected.
				dialog.dismiss();
			}

		}

		class SelectedFilesJobListener implements DialogInterface.OnClickListener {

			private final Context context;
			private final Spinner vrs;
			private final FileBrowser fileBrowser;
			private final Context context2;

			SelectedFilesJobListener(Context context, Spinner vrs, FileBrowser fileBrowser, Context context2) {
				this.context = context;
				this.vrs = vrs;
				this.fileBrowser = fileBrowser;
				this.context2 = context2;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					new SmaliTask(context, DexUtils.DEX_SDK_LEVELS[vrs.getSelectedItemPosition()], fileBrowser)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileBrowser.getFiles());
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context2, R.string.error_try_again);
				}
				dialog.dismiss();
			}

		}

		class ProcessRunnableA implements Runnable {

			private final FileBrowser fileBrowser;
			private final File file;
			private final Context context;
			private final int[] choice;
			private final Context context2;

			ProcessRunnableA(FileBrowser fileBrowser, File file, Context context, int[] choice, Context context2) {
				this.fileBrowser = fileBrowser;
				this.file = file;
				this.context = context;
				this.choice = choice;
				this.context2 = context2;
			}

			@Override
			public void run() {
				File[] inFiles;
				if (fileBrowser.isSorted()) {
					inFiles = fileBrowser.getFiles();
				} else {
					inFiles = new File[] {file};
				}
				try {
					// choice[0] and choice[2] are read when this runs, not when the runnable is
					// built.
					SplitTask splitTask = new SplitTask(context, fileBrowser, choice[0], choice[2] == 0);
					splitTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, inFiles);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context2, R.string.error_try_again);
				}
			}

		}

		class ProcessRunnableB implements Runnable {

			private final FileBrowser fileBrowser;
			private final File file;
			private final Context context;
			private final int[] choice;

			ProcessRunnableB(FileBrowser fileBrowser, File file, Context context, int[] choice) {
				this.fileBrowser = fileBrowser;
				this.file = file;
				this.context = context;
				this.choice = choice;
			}

			@Override
			public void run() {
				File[] files;
				if (fileBrowser.isSorted()) {
					files = fileBrowser.getFiles();
				} else {
					files = new File[] {file};
				}
				try {
					OptimizeTask optimizeTask = new OptimizeTask(context, false, choice[0]);
					optimizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			}

		}

		class ProcessRunnableC implements Runnable {
			
			private final FileBrowser fileBrowser;
			private final File file;
			private final Context context;
			private final int[] choice;

			ProcessRunnableC(FileBrowser fileBrowser, File file, Context context, int[] choice) {
				this.fileBrowser = fileBrowser;
				this.file = file;
				this.context = context;
				this.choice = choice;
			}

			@Override
			public void run() {
				File[] files;
				if (fileBrowser.isSorted()) {
					files = fileBrowser.getFiles();
				} else {
					files = new File[] {file};
				}
				try {
					// This differs from ProcessRunnableB only in the true flag passed to
					// OptimizeTask.
					OptimizeTask optimizeTask = new OptimizeTask(context, true, choice[0]);
					optimizeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			}

		}

		class SplitTempRunnable implements Runnable {
			
			private final boolean bgDec;
			private final Context context;
			private final AlertDialog awesomeDialog;
			private final File[] svd;
			private final File file;
			private final FileBrowser l;
			private final int[] choice;
			private final int result;
			private final Context context2;

			SplitTempRunnable(boolean bgDec, Context context, AlertDialog awesomeDialog, File[] svd, File file, FileBrowser l, int[] choice, int result, Context context2) {
				this.bgDec = bgDec;
				this.context = context;
				this.awesomeDialog = awesomeDialog;
				this.svd = svd;
				this.file = file;
				this.l = l;
				this.choice = choice;
				this.result = result;
				this.context2 = context2;
			}

			@Override
			public void run() {
				// Copies the selected splits into a temporary folder, then installs the APKs found there
				File tmpSvd;
				if (!bgDec) {
					String of = AppSettings.outputDirectory;
					if (of == null) {
						Toaster.showLongToast(context, context.getString(R.string.output_directory_not_set));
						awesomeDialog.cancel();
						return;
					}
					// The timestamp suffix gives each run its own folder, and the leading dot
					// marks it as hidden.
					StringBuffer outDir = new StringBuffer().append(of).append("/.AM_TempSplit_").append(System.currentTimeMillis());
					tmpSvd = new File(outDir.toString());
				} else {
					StringBuffer outDir = new StringBuffer().append(file.getParent()).append("/.AM_TempSplit").append('_').append(System.currentTimeMillis());
					tmpSvd = new File(outDir.toString());
				}
				// Publish the temp folder through svd[0] before filling it, so a cleanup runnable
				// holding the same array can delete it later; on the early return above svd[0] is
				// left untouched.
				svd[0] = tmpSvd;
				// mkdir creates one level only and its result is not checked; a missing or
				// unusable folder shows up as the null or empty listing below.
				tmpSvd.mkdir();
				for (File f: l.getFiles()) {
					// Files with the same name overwrite each other here, so the folder may end up
					// with fewer APKs than were selected.
					File op = new File(svd[0], f.getName());
					FileUtils.copyFile(f, op);
				}
				// listFiles returns null if the folder could not be created or read; null and
				// empty both take the error branch, which removes the folder and clears the
				// selection.
				File[] lsF = svd[0].listFiles(new ApkFilenameFilter());
				if (lsF != null && lsF.length != 0) {
					// Installation happens only in the signing callback, after the keys for
					// choice[0] have loaded; the progress dialog is closed without waiting for
					// that.
					ApkSignHelper.loadSigningKeys(context, choice[0], new SplitResultCallback(context, l, result, lsF, context2));
					awesomeDialog.cancel();
				} else {
					awesomeDialog.cancel();
					Toaster.showLongToast(context, context.getString(R.string.error));
					DirectoryUtils.deleteRecursively(svd[0]);
					l.clear();
				}
			}

			class ApkFilenameFilter implements FilenameFilter {

				@Override
				public boolean accept(File dir, String name) {
					return name.endsWith(".apk");
				}

			}

			class SplitResultCallback implements ApkSignHelper.SignCallback {

				private final Context context;
				private final FileBrowser l;
				private final int result;
				private final File[] lsF;
				private final Context context2;

				SplitResultCallback(Context context, FileBrowser l, int result, File[] lsF, Context context2) {
					this.context = context;
					this.l = l;
					this.result = result;
					this.lsF = lsF;
					this.context2 = context2;
				}

				@Override
				public void onSigned(ApkSignHelper apkSignHelper, boolean camouflage) {
					try {
						// Only R.id.installnsignSplit installs as many splits; any other result
						// installs as a single set.
						boolean manySplit = result == R.id.installnsignSplit;
						new SplitInstallTask(context, l, apkSignHelper, manySplit)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, lsF);
					} catch (RejectedExecutionException e) {
						Toaster.showToast(context2, R.string.error_try_again);
					}
				}

			}

		}

		class SplitRunnable implements Runnable {
			
			private final Context context;
			private final boolean bgDec;
			private final AlertDialog awesomeDialog;
			private final File[] svd;
			private final File file;
			private final File[] lsF;
			private final File[] outFiles;
			private final int result;
			private final Runnable onFinish;
			private final int[] selectedSigning;
			private final Runnable onCancel;

			SplitRunnable(Context context, boolean bgDec, AlertDialog awesomeDialog, File[] svd, File file, File[] lsF, File[] outFiles, int result, Runnable onFinish, int[] selectedSigning, Runnable onCancel) {
				this.context = context;
				this.bgDec = bgDec;
				this.awesomeDialog = awesomeDialog;
				this.svd = svd;
				this.file = file;
				this.lsF = lsF;
				this.outFiles = outFiles;
				this.result = result;
				this.onFinish = onFinish;
				this.selectedSigning = selectedSigning;
				this.onCancel = onCancel;
			}

			@Override
			public void run() {
				File outDir;
				// The output directory is used when not decoding in the background or when
				// "all_to_out_dir" is set; otherwise the folder is created beside the source file.
				if (!bgDec || AppSettings.getPrefBoolean(context, "all_to_out_dir", false)) {
					String of = AppSettings.outputDirectory;
					if (of == null) {
						Toaster.showLongToast(context, context.getString(R.string.output_directory_not_set));
						awesomeDialog.cancel();
						return;
					}
					StringBuffer outDirString = new StringBuffer().append(of).append("/.AM_AntiSplit_").append(System.currentTimeMillis());
					outDir = new File(outDirString.toString());
				} else {
					StringBuffer outDirString = new StringBuffer().append(file.getParent()).append("/.AM_AntiSplit_").append(System.currentTimeMillis());
					outDir = new File(outDirString.toString());
				}
				svd[0] = outDir;
				if (!outDir.exists()) {
					outDir.mkdirs();
				}
				// outFiles must have at least lsF.length slots; copies are stored at the same
				// index as their source, so outFiles[i] pairs with lsF[i].
				for (int i = 0; i < lsF.length; i++) {
					File op = new File(outDir, lsF[i].getName());
					FileUtils.copyFile(lsF[i], op);
					outFiles[i] = op;
				}
				awesomeDialog.cancel();
				if (result == R.id.decompile_res) {
					onFinish.run();
				} else {
					FileUtils.showSignatureDialog(context, selectedSigning, onFinish, onCancel, true);
				}
			}

		}

		class PngSizeRunnable implements Runnable {
			
			private final Context context;
			private final int[] choice;
			private final FileBrowser fileBrowser;
			private final Context context2;
			
			PngSizeRunnable(Context context, int[] choice, FileBrowser fileBrowser, Context context2) {
				this.context = context;
				this.choice = choice;
				this.fileBrowser = fileBrowser;
				this.context2 = context2;
			}

			@Override
			public void run() {
				// Signing keys for choice[0] load first; SignTask runs on the browser's files only
				// once they are ready.
				ApkSignHelper.loadSigningKeys(context, choice[0], new PngSizeCallback(context, fileBrowser, context2));
			}

			class PngSizeCallback implements ApkSignHelper.SignCallback {

				private final Context context;
				private final FileBrowser fileBrowser;
				private final Context context2;

				PngSizeCallback(Context context, FileBrowser fileBrowser, Context context2) {
					this.context = context;
					this.fileBrowser = fileBrowser;
					this.context2 = context2;
				}

				@Override
				public void onSigned(ApkSignHelper apkSignHelper, boolean camouflage) {
					try {
						new SignTask(context, fileBrowser, apkSignHelper).executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, 
							fileBrowser.getFiles());
					} catch (RejectedExecutionException e) {
						Toaster.showToast(context2, R.string.error_try_again);
					}
				}

			}

		}

		class OptimizeRunnable implements Runnable {
			
			private final Context context;
			private final FileBrowser fileBrowser;
			private final int[] choice;
			private final Context context2;

			OptimizeRunnable(Context context, FileBrowser fileBrowser, int[] choice, Context context2) {
				this.context = context;
				this.fileBrowser = fileBrowser;
				this.choice = choice;
				this.context2 = context2;
			}

			@Override
			public void run() {
				OptimizeTask2 task = new OptimizeTask2(context, fileBrowser, choice[0]);
				try {
					task.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, 
						fileBrowser.getFiles());
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context2, R.string.error_try_again);
				}
			}

		}

		class AnTaskRunnable implements Runnable {

			private final Context context;
			private final FileBrowser fileBrowser;
			private final int[] choice;
			private final Context context2;
			
			AnTaskRunnable(Context context, FileBrowser fileBrowser, int[] choice, Context context2) {
				this.context = context;
				this.fileBrowser = fileBrowser;
				this.choice = choice;
				this.context2 = context2;
			}

			@Override
			public void run() {
				AlignTask alignTask = new AlignTask(context, fileBrowser, choice[0]);
				try {
					alignTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR, 
						fileBrowser.getFiles());
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context2, R.string.error_try_again);
				}
			}

		}

		class DismissAfterRunnable implements Runnable {
			
			private final Context context;
			private final File file;
			private final FileBrowser fileBrowser;
			private final AlertDialog awesomeDialog;

			DismissAfterRunnable(Context context, File file, FileBrowser fileBrowser, AlertDialog awesomeDialog) {
				this.context = context;
				this.file = file;
				this.fileBrowser = fileBrowser;
				this.awesomeDialog = awesomeDialog;
			}

			@Override
			public void run() {
				// The archive dialog is shown before the progress dialog is closed.
				FileUtils.showArchiveDialog(context, file, fileBrowser);
				awesomeDialog.cancel();
			}

		}

		class VectorModeListener implements DialogInterface.OnClickListener {

			private final Context context;
			private final int[] indextmp;
			private final FileBrowser fileBrowser;
			private final File file;
			private final Context context2;

			VectorModeListener(Context context, int[] indextmp, FileBrowser fileBrowser, File file, Context context2) {
				this.context = context;
				this.indextmp = indextmp;
				this.fileBrowser = fileBrowser;
				this.file = file;
				this.context2 = context2;
			}

			@Override
			public void onClick(DialogInterface d, int w) {
				int vcto = indextmp[0];
				// The chosen mode is stored before the task starts, so it is kept even if the task
				// is rejected.
				AppSettings.setPrefInt(context, "to_vector_mode", vcto);
				ImageVectorizeTask task = new ImageVectorizeTask(context, fileBrowser);
				try {
					// Mode 0 runs without tracing, mode 1 traces, and mode 2 traces and writes
					// SVG.
					task.setTrace(vcto > 0);
					task.setSvg(vcto == 2);
					if (fileBrowser.isSorted()) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fileBrowser.getFiles());
					} else {
						File[] svd = {file};
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, svd);
					}
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context2, R.string.error_try_again);
				}
			}

		}

		class ChoiceClickListener implements DialogInterface.OnClickListener {
			
			private final int[] indextmp;

			ChoiceClickListener(int[] indextmp) {
				this.indextmp = indextmp;
			}

			@Override
			public void onClick(DialogInterface d, int w) {
				// Remember the clicked position so the confirm button can read it from
				// indextmp[0].
				indextmp[0] = w;
			}

		}

		class CleanupRunnable implements Runnable {

			private final File[] outDir;
			private final FileBrowser callback;

			CleanupRunnable(File[] outDir, FileBrowser callback) {
				this.outDir = outDir;
				this.callback = callback;
			}

			@Override
			public void run() {
				// svd[0] may still be null if the split step returned early, and callback may be
				// null; both cases are skipped.
				if (outDir[0] != null && outDir[0].exists()) {
					DirectoryUtils.deleteRecursively(outDir[0]);
				}
				if (callback != null) {
					callback.clear();
				}
			}

		}

		class EditSaveClickListener implements View.OnClickListener {

			private final SearchHistory sugg;
			private final ImageView ivSugg;
			private final EditText edListFileName;

			EditSaveClickListener(SearchHistory sugg, ImageView ivSugg, EditText edListFileName) {
				this.sugg = sugg;
				this.ivSugg = ivSugg;
				this.edListFileName = edListFileName;
			}

			@Override
			public void onClick(View v) {
				sugg.showDropdown(ivSugg, edListFileName);
			}

		}

		class SaveListConfirmListener implements DialogInterface.OnClickListener {

			private final EditText edListFileName;
			private final String defFileName;
			private final SearchHistory sugg;
			private final CheckBox relativeDir;
			private final File folder;
			private final FileBrowser callback;
			private final CheckBox lastPart;
			private final File outDir;
			private final Context context;

			SaveListConfirmListener(EditText edListFileName, String defFileName, SearchHistory sugg, CheckBox relativeDir, File folder, FileBrowser callback, CheckBox lastPart, File outDir, Context context) {
				this.edListFileName = edListFileName;
				this.defFileName = defFileName;
				this.sugg = sugg;
				this.relativeDir = relativeDir;
				this.folder = folder;
				this.callback = callback;
				this.lastPart = lastPart;
				this.outDir = outDir;
				this.context = context;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A blank name falls back to defFileName, and whichever name is used is added to
				// the suggestion history.
				String nn = Toaster.sanitizeFileName(edListFileName.getText().toString());
				if (nn.trim().isEmpty()) {
					nn = defFileName;
				}

				sugg.add(nn);

				// Paths are written relative to the folder's parent when requested
				int root = relativeDir.isChecked() ? folder.getParent().length() + 1 : 0;
				File[] files = this.callback.getFiles();
				boolean last = lastPart.isChecked();
				String t = FileUtils.listFilePaths(files, root, last);
				File lf = new File(outDir, nn);
				FileHelper.ResourceUtils.writeFileUtf8(lf, t);

				// The reported path is built the same way as lf, outDir plus the name.
				String path = new StringBuffer().append(outDir.getAbsolutePath()).append(File.separator).append(nn).toString();
				Toaster.showLongToast(context, context.getString(R.string.successf, path));

				this.callback.clear();
				dialog.dismiss();
			}

		}
		
	}

}
