/*
 * Supplies the callback objects behind a file browser's actions: view click listeners, dialog
 * button listeners and runnables that capture a context, files and shared arrays, and when fired
 * either start a background AsyncTask on the thread pool executor or act on files directly.
 * One-element int and File arrays work as mutable cells shared between a dialog's listeners and
 * the runnable that reads them later; for example, a choice listener writes selected[0] and a
 * runnable reads res[0] only when it runs. The split flows copy the chosen files into a
 * timestamped hidden folder, then load signing keys or open a sign dialog. Cleanup runnables
 * delete the folder held in the shared cell and refresh the browser. Every task launch catches
 * RejectedExecutionException and shows a retry toast instead of failing.
 */
package ru.solranor.apktool.util;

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
import ru.solranor.apktool.fragment.apps.FileBrowser;
import ru.solranor.apktool.task.ApkInfo;
import ru.solranor.apktool.task.ApkOptimizer;
import ru.solranor.apktool.tasks.ArchiveTask;
import ru.solranor.apktool.tasks.BatchTask;
import ru.solranor.apktool.tasks.ImageTask;
import ru.solranor.apktool.task.ImportFrameworkTask;
import ru.solranor.apktool.task.Signer;
import ru.solranor.apktool.task.SingleFileSignTask;
import ru.solranor.apktool.task.SmaliDecompileTask;
import ru.solranor.apktool.task.SplitInstallTask;
import ru.solranor.apktool.tasks.VectorTask;
import ru.solranor.apktool.util.res.ResourceUtils;
import ru.solranor.apktool.util.search.SearchHistory;

// Nested listeners and runnables used by the file actions.
public class FileActions {

	/**
	 * Forwards a click to history.show with the stored image view and text field, so the history
	 * list is tied to that one input.
	 */
	class HistoryToggleListener implements View.OnClickListener {
		private final SearchHistory history;
		private final ImageView imageView;
		private final EditText field;

		HistoryToggleListener(SearchHistory sh, ImageView iv, EditText edt) {
			history = sh;
			imageView = iv;
			field = edt;
		}

		@Override
		public void onClick(View view) {
			history.show(imageView, field);
		}
	}

	/**
	 * Inner classes each capture their own copy of the context, browser and shared arrays they
	 * need, and each keeps a reference to the enclosing instance in owner.
	 */
	class FileMenuCallback implements ActionMenu.OnMenuActionListener {
		private FileBrowser fragment;
		private String[] names;
		private int[] choice;
		private Context context;
		private boolean recursive;
		private PreviewState dialog;
		private Drawable icon;

		/**
		 * Deletes the directory stored in x[0] and then refreshes the browser. The cell is read at
		 * run time, not at construction, so it sees a folder path that another runnable stored
		 * into the same array afterwards.
		 */
		class CopyCleanupRunnable implements Runnable {
			private final FileMenuCallback owner;
			private final File[] x;
			private final FileBrowser frg;

			CopyCleanupRunnable(File[] fh, FileBrowser fb) {
				owner = FileMenuCallback.this;
				x = fh;
				frg = fb;
			}

			@Override
			public void run() {
				// The cell stays null until a runnable stores a folder in it, so both the null
				// check and the exists check are needed before deleting.
				if (x[0] != null && x[0].exists()) {
					DirectoryUtils.deleteRecursively(x[0]);
				}
				if (frg != null) {
					frg.refresh();
				}
			}

		}

		/**
		 * Copies every source file into a new hidden folder, records each copy in result at the
		 * same index as its source, then runs the follow-up either directly or after a sign
		 * dialog.
		 */
		class SplitOutputRunnable implements Runnable {
			private final FileMenuCallback owner;
			private final Context context;
			private final boolean isAntiSplit;
			private final AlertDialog dialog;
			private final File[] outPut;
			private final File file;
			private final File[] sourceFiles;
			private final File[] result;
			private final int id;
			private final Runnable runnable;
			private final int[] signer;
			private final Runnable failRunnable;

			SplitOutputRunnable(Context lcontext, boolean isPart, AlertDialog lalertDialog, File[] fh1, File lfile,
					File[] fh2, File[] fh3, int iid, Runnable lrunnable, int[] res, Runnable frunnable) {
				owner = FileMenuCallback.this;
				context = lcontext;
				isAntiSplit = isPart;
				dialog = lalertDialog;
				outPut = fh1;
				file = lfile;
				sourceFiles = fh2;
				result = fh3;
				id = iid;
				runnable = lrunnable;
				signer = res;
				failRunnable = frunnable;
			}

			@Override
			public void run() {
				// With isAntiSplit true and all_to_out_dir off, the folder is placed next to file;
				// in every other case it goes under Prefs.outputDir.
				boolean outSubf = Prefs.getBoolean(context, "all_to_out_dir", false);
				if (isAntiSplit && !outSubf) {
					// Example: for file /sdcard/a/app.apks and a clock reading of 12345, the
					// folder becomes /sdcard/a/.AM_AntiSplit_12345.
					outPut[0] = new File(new StringBuffer()
							.append(new StringBuffer().append(file.getParent()).append("/").append(".AM_AntiSplit_")
									.toString())
							.append(System.currentTimeMillis()).toString());
				} else {
					String out = Prefs.outputDir;
					// Without an output directory there is nowhere to put the copies, so the
					// dialog is cancelled and nothing is copied or run.
					if (out == null) {
						Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
						dialog.cancel();
						return;
					}
					outPut[0] = new File(new StringBuffer()
							.append(new StringBuffer().append(out).append("/").append(".AM_AntiSplit_").toString())
							.append(System.currentTimeMillis()).toString());
				}
				// mkdirs also creates missing parents; its boolean result is not checked here.
				if (!outPut[0].exists()) {
					outPut[0].mkdirs();
				}
				// result must be at least as long as sourceFiles. Index j of result holds the copy
				// of sourceFiles[j], so callers can pair each copy with its source.
				for (int j = 0; j < sourceFiles.length; j++) {
					File fout = new File(outPut[0], sourceFiles[j].getName());
					FileActions.copyFile(sourceFiles[j], fout);
					result[j] = fout;
				}
				// The dialog is closed before either follow-up runs.
				dialog.cancel();
				if (id == R.id.decompile_res) {
					runnable.run();
				} else {
					FileActions.showSignDialog(context, signer, runnable, failRunnable, true);
				}
			}
		}

		/**
		 * Requests the archive dialog for file first and only then cancels the dialog it was
		 * given.
		 */
		class ExtractAndDismissRunnable implements Runnable {
			private final FileMenuCallback owner;
			private final Context context;
			private final File file;
			private final FileBrowser callback;
			private final AlertDialog dialog;

			ExtractAndDismissRunnable(Context lcontext, File lfile, FileBrowser fb, AlertDialog lalertDialog) {
				owner = FileMenuCallback.this;
				context = lcontext;
				file = lfile;
				callback = fb;
				dialog = lalertDialog;
			}

			@Override
			public void run() {
				FileActions.showArchiveDialog(context, file, callback);
				dialog.cancel();
			}
		}

		/**
		 * Loads signing keys for the index in res[0], and its callback signs the browser's current
		 * selection.
		 */
		class ConvertRunnable implements Runnable {
			private final FileMenuCallback owner;
			private final Context context;
			private final int[] res;
			private final FileBrowser callback;
			private final Context le_ctx;

			ConvertRunnable(Context lcontext, int[] x, FileBrowser fb, Context ctx) {
				owner = FileMenuCallback.this;
				context = lcontext;
				res = x;
				callback = fb;
				le_ctx = ctx;
			}

			@Override
			public void run() {
				// res[0] is read here, when the runnable runs, so it holds whatever index a choice
				// listener stored before that moment.
				Signer.loadKeys(context, res[0], new ConvertCallback(context, callback, le_ctx));
			}

			class ConvertCallback implements Signer.SignerCallback {
				private final ConvertRunnable owner;
				private final Context mContext;
				private final FileBrowser callback;
				private final Context lContext;

				ConvertCallback(Context cont, FileBrowser l, Context ctx) {
					owner = ConvertRunnable.this;
					mContext = cont;
					callback = l;
					lContext = ctx;
				}

				/**
				 * isFOSS is not used. The selection is read when the keys arrive, not when the
				 * runnable was built.
				 */
				@Override
				public void onKeysLoaded(Signer signer, boolean isFOSS) {
					try {
						new SingleFileSignTask(mContext, callback, signer)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callback.getSelectedFiles());
					} catch (RejectedExecutionException e) {
						Toaster.showToast(lContext, R.string.error_try_again);
					}
				}
			}
		}

		/**
		 * Starts ApkOptimizer with the mode from res[0] on the current selection, reading both at
		 * run time.
		 */
		class ApkTaskRunnable implements Runnable {
			private final FileMenuCallback owner;
			private final Context context;
			private final FileBrowser callback;
			private final int[] res;
			private final Context le_ctx;

			ApkTaskRunnable(Context ctx, FileBrowser fb, int[] x, Context ctx2) {
				owner = FileMenuCallback.this;
				context = ctx;
				callback = fb;
				res = x;
				le_ctx = ctx2;
			}

			@Override
			public void run() {
				ApkOptimizer task = new ApkOptimizer(context, callback, res[0]);
				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callback.getSelectedFiles());
				} catch (RejectedExecutionException e) {
					Toaster.showToast(le_ctx, R.string.error_try_again);
				}
			}
		}

		/**
		 * Starts BatchTask with the mode from res[0] on the current selection, reading both at run
		 * time.
		 */
		class BatchTaskRunnable implements Runnable {
			private final FileMenuCallback owner;
			private final Context context;
			private final FileBrowser callback;
			private final int[] res;
			private final Context le_ctx;

			BatchTaskRunnable(Context ctx, FileBrowser fb, int[] x, Context ctx2) {
				owner = FileMenuCallback.this;
				context = ctx;
				callback = fb;
				res = x;
				le_ctx = ctx2;
			}

			@Override
			public void run() {
				BatchTask task = new BatchTask(context, callback, res[0]);
				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, callback.getSelectedFiles());
				} catch (RejectedExecutionException e) {
					Toaster.showToast(le_ctx, R.string.error_try_again);
				}
			}
		}

		/**
		 * Only records the tapped item's index in the shared cell for the runnables that read it
		 * later; it calls no dismiss itself.
		 */
		class SelectedIndexListener implements DialogInterface.OnClickListener {
			private final FileMenuCallback owner;
			private final int[] selected;

			SelectedIndexListener(int[] x) {
				owner = FileMenuCallback.this;
				selected = x;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				selected[0] = which;
			}
		}

		/**
		 * Saves the chosen vector mode, maps it to task flags, and runs the task on the selection
		 * or on the single file.
		 */
		class VectorModeListener implements DialogInterface.OnClickListener {
			private final FileMenuCallback owner;
			private final Context context;
			private final int[] choice;
			private final FileBrowser fragment;
			private final File file;
			private final Context le_ctx;

			VectorModeListener(Context ctx, int[] x, FileBrowser fb, File f, Context ctx2) {
				owner = FileMenuCallback.this;
				context = ctx;
				choice = x;
				fragment = fb;
				file = f;
				le_ctx = ctx2;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The mode is stored under to_vector_mode before the task starts. Mapping: 0 sets
				// neither flag, 1 sets advanced only, 2 sets both advanced and full.
				Prefs.putInt(context, "to_vector_mode", choice[0]);
				VectorTask task = new VectorTask(context, fragment);
				try {
					task.setAdvanced(choice[0] > 0);
					task.setFull(choice[0] == 2);
					// With a selection, all selected files are processed; without one, only the
					// file the menu was opened on.
					if (fragment.hasSelection()) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fragment.getSelectedFiles());
					} else {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
					}
				} catch (RejectedExecutionException e) {
					Toaster.showToast(le_ctx, R.string.error_try_again);
				}
			}
		}

		/**
		 * Copies the selection into a hidden temp folder, keeps only the .apk files found there,
		 * and loads keys so they can be installed together as a split set.
		 */
		class TempSplitRunnable implements Runnable {
			private final FileMenuCallback owner;
			private final boolean isFolder;
			private final Context context;
			private final AlertDialog dialog;
			private final File[] outPut;
			private final File file;
			private final FileBrowser fragment;
			private final int[] choice;
			private final int id;
			private final Context le_ctx;

			TempSplitRunnable(boolean isFolde, Context context5, AlertDialog alertDialog, File[] fh, File file5,
					FileBrowser fb, int[] x, int iid, Context ctx) {
				owner = FileMenuCallback.this;
				isFolder = isFolde;
				context = context5;
				dialog = alertDialog;
				outPut = fh;
				file = file5;
				fragment = fb;
				choice = x;
				id = iid;
				le_ctx = ctx;
			}

			@Override
			public void run() {
				// When isFolder is false the folder goes under Prefs.outputDir, which must be set;
				// when true it goes next to file.
				if (!isFolder) {
					String cache = Prefs.outputDir;
					if (cache == null) {
						Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
						dialog.cancel();
						return;
					}
					outPut[0] = new File(new StringBuffer()
							.append(new StringBuffer().append(cache).append("/").append(".AM_TempSplit_").toString())
							.append(System.currentTimeMillis()).toString());
				} else {
					outPut[0] = new File(
							new StringBuffer().append(new StringBuffer().append(file.getParent()).append("/")
									.append(".AM_TempSplit_").toString()).append(System.currentTimeMillis()).toString());
				}
				// mkdir creates only the last path level, so the parent directory has to exist
				// already.
				outPut[0].mkdir();
				File[] lfiles = fragment.getSelectedFiles();
				for (int j = 0; j < lfiles.length; j++) {
					File lfile = lfiles[j];
					File tempFile = new File(outPut[0], lfile.getName());
					FileActions.copyFile(lfile, tempFile);
				}
				// The filter keeps names ending in .apk, so copied files of other types stay in
				// the folder but are not passed on. listFiles returns null when the path is not a
				// directory.
				File[] tempList = outPut[0].listFiles(new ApkFilenameFilter());
				// With no usable .apk the user sees an error, the temp folder is deleted, and the
				// browser is refreshed, so nothing is left behind.
				if (tempList == null || tempList.length == 0) {
					dialog.cancel();
					Toaster.showMessage(context, context.getString(R.string.error));
					DirectoryUtils.deleteRecursively(outPut[0]);
					fragment.refresh();
				} else {
					// The dialog is cancelled right after key loading is requested, not after the
					// keys arrive.
					Signer.loadKeys(context, choice[0],
							new SplitCallback(context, fragment, id, tempList, le_ctx));
					dialog.cancel();
				}
			}

			class ApkFilenameFilter implements FilenameFilter {
				private final TempSplitRunnable owner;

				ApkFilenameFilter() {
					owner = TempSplitRunnable.this;
				}

				@Override
				public boolean accept(File dir, String name) {
					// The match is case-sensitive, so base.APK is rejected.
					return name.endsWith(".apk");
				}
			}

			class SplitCallback implements Signer.SignerCallback {
				private final TempSplitRunnable owner;
				private final Context mContext;
				private final FileBrowser fragment;
				private final int id;
				private final File[] tempList;
				private final Context lContext;

				SplitCallback(Context cont, FileBrowser fb, int iid, File[] f, Context lctx) {
					owner = TempSplitRunnable.this;
					mContext = cont;
					fragment = fb;
					id = iid;
					tempList = f;
					lContext = lctx;
				}

				/**
				 * Only the installnsignSplit id passes true as the task's last argument; every
				 * other id passes false.
				 */
				@Override
				public void onKeysLoaded(Signer signer, boolean isFOSS) {
					try {
						new SplitInstallTask(mContext, fragment, signer, id == R.id.installnsignSplit)
								.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tempList);
					} catch (RejectedExecutionException e) {
						Toaster.showToast(lContext, R.string.error_try_again);
					}
				}
			}
		}

		/**
		 * Deletes the folder in x[0] if it is set and still present, then refreshes frg when it is
		 * not null. The cell is read at run time.
		 */
		class CleanupRunnable implements Runnable {
			private final FileMenuCallback owner;
			private final File[] x;
			private final FileBrowser frg;

			CleanupRunnable(File[] fh, FileBrowser fb) {
				owner = FileMenuCallback.this;
				x = fh;
				frg = fb;
			}

			@Override
			public void run() {
				if (x[0] != null && x[0].exists()) {
					DirectoryUtils.deleteRecursively(x[0]);
				}
				if (frg != null) {
					frg.refresh();
				}
			}
		}

		/**
		 * The spinner position indexes ApiLevels.dexApiLevels, so the spinner entries must line up
		 * with that array. A position of -1, meaning no selection, or one past the end throws.
		 */
		class SpinnerPickListener implements DialogInterface.OnClickListener {
			private final FileMenuCallback owner;
			private final Context context;
			private final Spinner spinner;
			private final FileBrowser fragment;
			private final File file;
			private final Context le_ctx;

			SpinnerPickListener(Context ctx, Spinner spin, FileBrowser fb, File f, Context ctx2) {
				owner = FileMenuCallback.this;
				context = ctx;
				spinner = spin;
				fragment = fb;
				file = f;
				le_ctx = ctx2;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				SmaliDecompileTask task = new SmaliDecompileTask(context,
						ApiLevels.dexApiLevels[spinner.getSelectedItemPosition()], fragment);
				try {
					if (fragment.hasSelection()) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fragment.getSelectedFiles());
					} else {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
					}
				} catch (RejectedExecutionException e) {
					Toaster.showToast(le_ctx, R.string.error_try_again);
				}
				// The dialog is dismissed even when the pool refused the task.
				dialog.dismiss();
			}
		}

		/**
		 * Unlike SpinnerPickListener, it always works on the selection and has no single-file
		 * fallback.
		 */
		class DexVersionClickListener implements DialogInterface.OnClickListener {
			private final FileMenuCallback owner;
			private final Context context;
			private final Spinner spinner;
			private final FileBrowser fragment;
			private final Context le_ctx;

			DexVersionClickListener(Context ctx, Spinner spin, FileBrowser fb, Context ctx2) {
				owner = FileMenuCallback.this;
				context = ctx;
				spinner = spin;
				fragment = fb;
				le_ctx = ctx2;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					new SmaliDecompileTask(context, ApiLevels.dexApiLevels[spinner.getSelectedItemPosition()], fragment)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, fragment.getSelectedFiles());
				} catch (RejectedExecutionException e) {
					Toaster.showToast(le_ctx, R.string.error_try_again);
				}
				dialog.dismiss();
			}
		}

		/**
		 * Forwards the click to history.show with the stored image view and field.
		 */
		class ImageEditClickListener implements View.OnClickListener {
			private final FileMenuCallback owner;
			private final SearchHistory history;
			private final ImageView imageView;
			private final EditText field;

			ImageEditClickListener(SearchHistory sh, ImageView iv, EditText edt) {
				owner = FileMenuCallback.this;
				history = sh;
				imageView = iv;
				field = edt;
			}

			@Override
			public void onClick(View view) {
				history.show(imageView, field);
			}
		}

		/**
		 * Writes a text list of the selected files' paths to a file named by the user inside
		 * targetDir, then reports the full path.
		 */
		class SaveDialogListener implements DialogInterface.OnClickListener {
			private final FileMenuCallback owner;
			private final EditText nameField;
			private final String defaultName;
			private final SearchHistory nameHistory;
			private final CheckBox relativeCheck;
			private final File sourceFile;
			private final FileBrowser fragment;
			private final CheckBox flagCheck;
			private final File targetDir;
			private final Context context;

			SaveDialogListener(EditText edt1, String string, SearchHistory sh, CheckBox cb2, File f, FileBrowser fb,
					CheckBox cb, File dir, Context ctx) {
				owner = FileMenuCallback.this;
				nameField = edt1;
				defaultName = string;
				nameHistory = sh;
				relativeCheck = cb2;
				sourceFile = f;
				fragment = fb;
				flagCheck = cb;
				targetDir = dir;
				context = ctx;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The name is cleaned first; if it is blank after trimming, defaultName is used.
				// The final name is added to the history either way.
				String name = Toaster.cleanName(nameField.getText().toString());
				if (name.trim().isEmpty()) {
					name = defaultName;
				}
				nameHistory.add(name);
				// The count is the parent path length plus one for the separator. For
				// /sdcard/proj/a.txt the parent /sdcard/proj gives 12 + 1 = 13; with the box
				// unchecked it is 0. The count goes to listFilePaths together with the second
				// checkbox's state.
				int remove = relativeCheck.isChecked() ? sourceFile.getParent().length() + 1 : 0;
				String yourString = FileActions.listFilePaths(fragment.getSelectedFiles(), remove, flagCheck.isChecked());
				ResourceUtils.writeFileUtf8(new File(targetDir, name), yourString);
				// The message joins targetDir's absolute path, the separator and name, matching
				// the file just written.
				Toaster.showMessage(context,
						context.getString(R.string.successf,
								new StringBuffer()
										.append(new StringBuffer().append(targetDir.getAbsolutePath())
												.append(File.separator).toString())
										.append(name).toString()));
				fragment.refresh();
				dialog.dismiss();
			}
		}

		/**
		 * Passes choice[0] and the test choice[2] == 0 to ArchiveTask, so choice needs at least
		 * three cells. It uses the selection if there is one, otherwise the single file.
		 */
		class ArchiveRunnable implements Runnable {
			private final FileMenuCallback owner;
			private final FileBrowser fragment;
			private final File file;
			private final Context context;
			private final int[] choice;
			private final Context le_ctx;

			ArchiveRunnable(FileBrowser fb, File f, Context ctx, int[] x, Context ctx2) {
				owner = FileMenuCallback.this;
				fragment = fb;
				file = f;
				context = ctx;
				choice = x;
				le_ctx = ctx2;
			}

			@Override
			public void run() {
				File[] files = fragment.hasSelection() ? fragment.getSelectedFiles() : new File[]{file};
				try {
					new ArchiveTask(context, fragment, choice[0], choice[2] == 0)
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(le_ctx, R.string.error_try_again);
				}
			}
		}

		/**
		 * Starts ImageTask with false and choice[0] on the selection, or on the single file when
		 * nothing is selected. The retry toast uses the same context.
		 */
		class ApkSignRunnable implements Runnable {
			private final FileMenuCallback owner;
			private final FileBrowser fragment;
			private final File file;
			private final Context context;
			private final int[] choice;

			ApkSignRunnable(FileBrowser fb, File f, Context ctx, int[] x) {
				owner = FileMenuCallback.this;
				fragment = fb;
				file = f;
				context = ctx;
				choice = x;
			}

			@Override
			public void run() {
				File[] files = fragment.hasSelection() ? fragment.getSelectedFiles() : new File[]{file};
				try {
					new ImageTask(context, false, choice[0])
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			}
		}

		/**
		 * Same as ApkSignRunnable, except that it passes true as ImageTask's second argument.
		 */
		class ApkSignVariantRunnable implements Runnable {
			private final FileMenuCallback owner;
			private final FileBrowser fragment;
			private final File file;
			private final Context context;
			private final int[] choice;

			ApkSignVariantRunnable(FileBrowser fb, File f, Context ctx, int[] x) {
				owner = FileMenuCallback.this;
				fragment = fb;
				file = f;
				context = ctx;
				choice = x;
			}

			@Override
			public void run() {
				File[] files = fragment.hasSelection() ? fragment.getSelectedFiles() : new File[]{file};
				try {
					new ImageTask(context, true, choice[0])
							.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
				} catch (RejectedExecutionException e) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			}
		}
	}

	/**
	 * Starts ImportFrameworkTask on file. It returns true whether or not the pool accepted the
	 * task, so the menu click counts as handled.
	 */
	class ArchiveMenuListener implements MenuItem.OnMenuItemClickListener {
		private final Context context;
		private final File file;

		ArchiveMenuListener(Context cont, File f) {
			context = cont;
			file = f;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			try {
				new ImportFrameworkTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
			} catch (RejectedExecutionException e) {
				Toaster.showToast(context, R.string.error_try_again);
			}
			return true;
		}

	}

	/**
	 * Asks for confirmation and shows the file's absolute path. The import runs only from the yes
	 * button; cancel does nothing.
	 */
	class ImportMenuListener implements MenuItem.OnMenuItemClickListener {
		private final Context context;
		private final File file;

		ImportMenuListener(Context cont, File f) {
			context = cont;
			file = f;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			ImportRunnable runnable = new ImportRunnable(context, file);
			new DialogHelper(context).setMessage(context.getString(R.string.import_scheme_confirm, file.getAbsolutePath()))
					.setPositiveButton(R.string.yes, runnable).setNegativeButtonOnly(R.string.cancel).show();
			return true;
		}

		class ImportRunnable implements Runnable {
			private final ImportMenuListener owner;
			private final Context context;
			private final File file;

			ImportRunnable(Context cont, File f) {
				owner = ImportMenuListener.this;
				context = cont;
				file = f;
			}

			@Override
			public void run() {
				// Each confirmation creates a new SchemeImporter.
				new SchemeImporter().importScheme(context, file);
			}
		}

	}

	/**
	 * Parses the typed PNG size, remembers it, and starts the ApkInfo task on files with that
	 * size.
	 */
	class PngSizeDialogListener implements DialogInterface.OnClickListener {
		private final EditText input;
		private final Context context;
		private final ApkInfo task;
		private final File[] files;

		PngSizeDialogListener(EditText edt, Context cont, ApkInfo path, File[] f) {
			input = edt;
			context = cont;
			task = path;
			files = f;
		}

		@Override
		public void onClick(DialogInterface d, int w) {
			try {
				// Math.abs turns -48 into 48. Empty or non-numeric text throws
				// NumberFormatException, so the preference is not written and the error toast
				// shows.
				int size = Math.abs(Integer.parseInt(input.getText().toString()));
				Prefs.putInt(context, "vcto_png_size", size);
				task.setSize(size);
				// An AsyncTask can be executed only once; the broad catch also covers the
				// IllegalStateException a second launch of the same task would throw.
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
			} catch (Exception ex) {
				Toaster.showToast(context, R.string.error);
			}
			// The dialog is cancelled on both success and failure.
			d.cancel();
		}
	}

	/**
	 * When the dialog appears, focuses the field and selects all its text, so typing replaces the
	 * existing value.
	 */
	class SelectAllOnShowListener implements DialogInterface.OnShowListener {
		private final EditText input;

		SelectAllOnShowListener(EditText edt) {
			input = edt;
		}

		@Override
		public void onShow(DialogInterface d) {
			input.requestFocus();
			input.selectAll();
		}

	}

	/**
	 * Passes the file's name to Toaster.putText along with the field.
	 */
	class FileNameCopyListener implements View.OnClickListener {
		private final EditText input;
		private final File file;

		FileNameCopyListener(EditText edt, File f) {
			input = edt;
			file = f;
		}

		@Override
		public void onClick(View v) {
			Toaster.putText(input, (CharSequence) file.getName());
		}
	}

	/**
	 * Shows the file's name on a long press. Returning true consumes the long click, so no
	 * ordinary click follows.
	 */
	class FileNameToastListener implements View.OnLongClickListener {
		private final Context context;
		private final File file;

		FileNameToastListener(Context cont, File f) {
			context = cont;
			file = f;
		}

		@Override
		public boolean onLongClick(View v) {
			Toaster.showToast(context, file.getName());
			return true;
		}
	}

	/**
	 * Renames the file within its own parent directory to the name typed in the field.
	 */
	class RenameClickListener implements DialogInterface.OnClickListener {
		private final File file;
		private final EditText input;
		private final Context context;
		private final FileBrowser fragment;

		RenameClickListener(File f, EditText edt, Context cont, FileBrowser fb) {
			file = f;
			input = edt;
			context = cont;
			fragment = fb;
		}

		@Override
		public void onClick(DialogInterface d, int w) {
			File sourceFile = file;
			String path = sourceFile.getName();
			String newname = input.getText().toString();
			// The comparison is exact, so an unchanged name skips both the rename and the refresh,
			// while a change in letter case counts as a new name.
			if (!path.equals(newname)) {
				File destinationFile = new File(sourceFile.getParentFile(), newname);
				// renameTo reports failure as false rather than throwing. The error is shown, and
				// the browser is refreshed in both cases.
				boolean b = sourceFile.renameTo(destinationFile);
				if (!b) {
					Toaster.showMessage(context, context.getString(R.string.error));
				}
				fragment.refresh();
			}
		}
	}

}
