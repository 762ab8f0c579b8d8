package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import androidx.appcompat.app.AlertDialog;
import common.io.DirectoryUtils;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.task.AbstractTask;
import ru.solranor.apktoom.task.AlignTask;
import ru.solranor.apktoom.task.DecompileTask;
import ru.solranor.apktoom.task.DexConvertTask;
import ru.solranor.apktoom.task.ImageConvertTask;
import ru.solranor.apktoom.task.ImageConvertTask2;
import ru.solranor.apktoom.task.OptimizeTask2;
import ru.solranor.apktoom.task.PngQuantTask;
import ru.solranor.apktoom.task.SignatureMatchTask;
import ru.solranor.apktoom.task.SmaliTask;
import ru.solranor.apktoom.util.text.SearchHistory;

public class FileUtils {

	private static final String[] IMAGE_EXTENSIONS = {"gif", "png", "jpg", "jpeg", "bmp", "webp"};

	/**
	 * Requests focus before selecting, so the whole text is highlighted and the first keystroke
	 * replaces it.
	 */
	class SelectAllOnShow implements DialogInterface.OnShowListener {

    	private final EditText input;

    	SelectAllOnShow(EditText input) {
    		this.input = input;
    	}

        @Override
        public void onShow(DialogInterface dialog) {
    		input.requestFocus();
    		input.selectAll();
        }
    }

	/**
	 * Dispatches one menu item id for a file. Failure toasts go to the field context, while
	 * dialogs and tasks mostly use the context passed to onAction.
	 */
	class FileActionCallback implements ActionMenu.ItemClickCallback {

		private final File file;
    	private final Context context;
    	private final FileBrowser browser;
    	private final String[] names;
    	private final Bookmarks bookmarks;
    	private final int[] choices;
    	private final boolean useOutputDir;
    	private final Drawable icon;
    	private final ApkIconReader iconReader;


		@Override
		public void onAction(Context context, int id) {
			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View progressText = layoutInflater.inflate(R.layout.search_progress, null);
			((TextView)progressText.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
			switch (id) {
				case R.id.decompile: {
					AppUtils.showDecompileDialog(context, browser, browser.getFiles(), context.getString(R.string.decompile), null);
					break;
				}
				case R.id.encrypt: {
					// The same choices array goes to both the dialog and the runnable, so slot 1
					// is set before either is built. The runnables read slot 0 as the task mode.
					choices[1] = 3;
					Runnable encrypt = new ProcessRunnableB(browser, file, this.context, choices);
					FileUtils.showSignatureDialog(this.context, choices, encrypt, null, false, 3, false);
					break;
				}
				case R.id.sign: {
					choices[1] = 2;
					Runnable sign = new PngSizeRunnable(context, choices, browser, this.context);
					if (AppSettings.getPrefBoolean(context, "custom_signature_file", false)) FileUtils.showSignatureDialog(context, choices, sign, null);
					else new Handler().postDelayed(sign, 100);
					break;
				}
				case R.id.optimize: {
					choices[1] = 3;
					OptimizeRunnable optimizeRunnable = new OptimizeRunnable(context, browser, choices, this.context);
					FileUtils.showSignatureDialog(context, choices, optimizeRunnable, null, false, 1, false);
					break;
				}
				case R.id.optimize2: {
					choices[1] = 3;
					ProcessRunnableC processRunnableA = new ProcessRunnableC(browser, file, this.context, choices);
					FileUtils.showSignatureDialog(this.context, choices, processRunnableA, null, false, 2, false);
					break;
				}
				case R.id.ultrazip: {
					choices[1] = 3;
					Runnable zip = new ProcessRunnableA(browser, file, context, choices, this.context);
					FileUtils.showSignatureDialog(context, choices, zip, null, false, 0, true);
					break;
				}
				case R.id.zipalign: {
					choices[1] = 3;
					Runnable align = new AnTaskRunnable(context, browser, choices, this.context);
					FileUtils.showSignatureDialog(context, choices, align, null, false);
					break;
				}
				case R.id.to_png:
				case R.id.to_svg:
				case R.id.to_xml: {
					File[] files;
					// With a selection, every selected file is converted; otherwise only the file
					// the menu was opened on.
					if (browser.isSorted()) files = browser.getFiles();
					else files = new File[]{file};
					// to_svg keeps the default 1; to_xml maps to 2 and to_png to 3.
					int mode = 1;
					switch (id) {
						case R.id.to_xml:
							mode = 2;
							break;
						case R.id.to_png:
							mode = 3;
							break;
					}
					ImageConvertTask convertTask = new ImageConvertTask(context, browser);
					convertTask.setFormat(mode);
					// Only the PNG target asks for options first; the other formats start at once.
					if (mode == 3) showToPngDialog(context, convertTask, files);
					else {
						try {
							// The pool rejects new work when its queue is full; the user is told
							// to retry instead of the menu crashing.
							convertTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
						} catch (RejectedExecutionException e) {
				    		Toaster.show(this.context, R.string.error_try_again);
				    	}
					}
					break;
				}
				case R.id.to_vector: {
					int mode = AppSettings.getPrefInt(context, "to_vector_mode", 0);
					// A stored value outside 0..2 falls back to 0, so the checked item always
					// exists in the array.
					if (mode < 0 || mode > 2) mode = 0;
					// One-element array, so the choice listener can write the picked index and the
					// select listener can read it later.
					final int[] fMode = new int[]{mode};
					String title = this.context.getString(R.string.to_vector);
					// With a selection, the title shows how many files it applies to.
					if (browser.isSorted()) title += " (" + browser.getSelection().size() + ")";
					new AlertDialog.Builder(context).a(title).a(R.array.to_vector_values, fMode[0], new ChoiceClickListener(fMode)).a(R.string.mselect, new VectorModeListener(context, fMode, browser, file, this.context)).b(R.string.cancel, null).b().show();
					break;
				}
				case R.id.prev_vector: {
					saveAppIcon(context, iconReader, icon, file);
					break;
				}
				case R.id.invert_color: {
					File[] files = browser.isSorted() ? browser.getFiles(): new File[]{file};
					try {
						new ImageConvertTask2(context, browser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
					} catch (RejectedExecutionException e) {
				    	Toaster.show(this.context, R.string.error_try_again);
					}
					break;
				}
				case R.id.pngquant: {
					File[] files = browser.isSorted() ? browser.getFiles() : new File[]{file};
					PngQuantTask task = new PngQuantTask(context, browser);
					try {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
					} catch (RejectedExecutionException e) {
				    	Toaster.show(this.context, R.string.error_try_again);
					}
					break;
				}
				case R.id.decompile_dex: {
					View rootView = LayoutInflater.from(context).inflate(R.layout.spinner_layout, null);
					Spinner spinner = rootView.findViewById(R.id.spinnerlayoutSpinner1);
					spinner.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_dropdown_item, AppUtils.DEX_VERSIONS));
					spinner.setSelection(0);
					new AlertDialog.Builder(context).a(R.string.dex_version).b(rootView).a(R.string.ok, new DexVersionClickListener(context, spinner, browser, this.context)).b(R.string.cancel, null).b().show();
					break;
				}
				case R.id.build_dex: {
					View rootView = LayoutInflater.from(context).inflate(R.layout.spinner_layout, null);
					Spinner spinner = rootView.findViewById(R.id.spinnerlayoutSpinner1);
					spinner.setAdapter(new ArrayAdapter<CharSequence>(context, android.R.layout.simple_spinner_dropdown_item, AppUtils.DEX_VERSIONS));
					spinner.setSelection(0);
					new AlertDialog.Builder(context).a(R.string.dex_version).b(rootView).a(R.string.ok, new SpinnerJobListener(context, spinner, browser, file, this.context)).b(R.string.cancel, null).b().show();
					break;
				}
				case R.id.extoname: {
					// The target folder sits beside the file and is named names[0]. It is created
					// if missing; the result of mkdirs is not checked.
					File extract = new File(file.getParent() + "/" + names[0]);
					if (!extract.exists()) extract.mkdirs();
					FileUtils.runSplitTask(context, browser, file, extract);
					break;
				}
				case R.id.jar2dex: {
					try {
						new DexConvertTask(context, browser, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, browser.getFiles());
					} catch (RejectedExecutionException e) {
				    	Toaster.show(this.context, R.string.error_try_again);
					}
					break;
				}
				case R.id.dex2jar: {
					try {
						new DexConvertTask(context, browser, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, browser.getFiles());
					} catch (RejectedExecutionException e) {
				    	Toaster.show(this.context, R.string.error_try_again);
					}
					break;
				}
				case R.id.exhere: {
					FileUtils.runSplitTask(context, browser, file, file.getParentFile());
					break;
				}
				case R.id.decompile_res:
				case R.id.antisplit: {
					choices[1] = 3;
					File[] files = browser.getFiles();
					// temps has one slot per selected file. temp is a one-slot holder shared with
					// the cleanup runnable, which reads it only when it runs.
					File[] temps = new File[files.length];
					File[] temp = new File[1];
					CleanupRunnable cleanupRunnable = new CleanupRunnable(temp, browser);
					DecompileRunnable decompileRunnable = new DecompileRunnable(context, browser, id, choices, temps, this.context);
					// The progress dialog is shown before the work is posted 100 ms later, so it
					// is on screen while the split runs.
					AlertDialog progress = new AlertDialog.Builder(context).b(progressText).a(false).b();
					progress.show();
					SplitRunnable splitRunnable = new SplitRunnable(context, useOutputDir, progress, temp, file, files, temps, id, decompileRunnable, choices, cleanupRunnable);
					new Handler().postDelayed(splitRunnable, 100);
					break;
				}
				case R.id.select_file: {
					browser.setPrefix(file.getAbsolutePath());
					break;
				}
				case R.id.set_as_output_directory: {
					AppSettings.setOutputDirectory(file.getAbsolutePath(), context);
					break;
				}
				case R.id.open_zip: {
					AlertDialog progress = new AlertDialog.Builder(context).b(progressText).a(false).b();
					progress.show();
					Runnable runnable = new DismissAfterRunnable(context, file, browser, progress);
					new Handler().postDelayed(runnable, 100);
					break;
				}
				case R.id.compress: {
					if (browser.isSorted()) {
						File[] files = browser.getFiles();
						// ".apks" is used only for a multi-select of two or more files; a single
						// file always gets ".zip".
						String ext = browser.isMultiSelect() && files.length > 1 ? ".apks" : ".zip";
						FileUtils.showCompressDialog(context, browser, files, ext);
					} else FileUtils.showCompressDialog(context, browser, new File[]{file}, ".zip");
					break;
				}
				case R.id.installSplit:
				case R.id.installnsignSplit: {
					// Split install needs API 21 or higher; below that, the item does nothing.
					if (Build.VERSION.SDK_INT >= 21) {
						choices[1] = 2;
						AlertDialog progress = new AlertDialog.Builder(context).b(progressText).a(false).b();
						progress.show();
						File[] temp = new File[1];
						Runnable runnable = new SplitTempRunnable(useOutputDir, context, progress, temp, file, browser, choices, id, this.context);
						// Only the sign variant with a custom signature file asks for a key first.
						// The progress dialog is closed at once, and the cleanup deletes the temp
						// file if the dialog is dismissed.
						if (AppSettings.getPrefBoolean(context, "custom_signature_file", false) && id == R.id.installnsignSplit) {
							Runnable cleanupRunnable = new DeleteFilesRunnable(temp, browser);
							FileUtils.showSignatureDialog(context, choices, runnable, cleanupRunnable);
							progress.cancel();
						} else new Handler().postDelayed(runnable, 100);
					}
					break;
				}
				case R.id.cp_name: {
					if (AppSettings.getPrefBoolean(context, "copy_with_ext", false)) {
						// For ".9.png" files the last two characters of names[0] are dropped; a
						// six-character value keeps its first four.
						if (file.getName().toLowerCase().endsWith(".9.png")) {
							Toaster.copyToClipboard(context, names[0].substring(0, names[0].length() - 2));
						} else Toaster.copyToClipboard(context, names[0]);
					} else Toaster.copyToClipboard(context, file.getName());
					break;
				}
				case R.id.copy_path: {
					Toaster.copyToClipboard(context, file.getAbsolutePath());
					break;
				}
				case R.id.copy_file:
				case R.id.cut_file: {
					// If storing either part throws, the saved copy path and cut flag are left as
					// they were.
					org.d.a_2 parts = new org.d.a_2();
					try {
						parts.a(0, file.getParent());
						parts.a(1, file.getName());
					} catch (org.d.b_2 e) {
						Toaster.showError(context, context.getString(R.string.error));
						return;
					}
					AppSettings.setPrefString(context, "copy_file_path", parts.toString());
					// True only for cut, so a later paste knows whether to move or copy.
					AppSettings.setPrefBoolean(context, "cut_file_mode", id == R.id.cut_file);
					browser.clear();
					break;
				}
				case R.id.open_in: {
					FileUtils.openFile(context, file);
					break;
				}
				case R.id.mark_file: {
					AppUtils.toggleMarkedFile(context, file.getAbsolutePath());
					browser.clear();
					break;
				}
				case R.id.open_in_editor: {
					browser.getFragment().openInEditor(file);
					browser.clear();
					break;
				}
				case R.id.file_details: {
					AppUtils.analyzeFile(context, file, browser);
					break;
				}
				case R.id.bookmark_add: {
					Toaster.show(this.context, bookmarks.addBookmark(file) ? R.string.success: R.string.error);
					browser.clear();
					bookmarks.reloadBookmarks();
					break;
				}
				case R.id.bookmark_remove: {
					Toaster.show(this.context, bookmarks.removeBookmark(file) ? R.string.success: R.string.error);
					browser.clear();
					bookmarks.reloadBookmarks();
					break;
				}
				case R.id.delete: {
					FileUtils.showDeleteDialog(context, new File[]{file}, browser);
					break;
				}
				case R.id.sharing_file: {
					if (browser.isSorted()) FileUtils.shareFiles(context, browser.getFiles());
					else FileUtils.shareFiles(context, new File[]{file});
					break;
				}
				case R.id.add_media: {
					if (AppUtils.scanMediaFile(context, file)) Toaster.show(this.context, R.string.success);
					else Toaster.show(this.context, R.string.error);
					break;
				}
				case R.id.mpatcher: {
					Uri fileuri = FileUtils.getFileUri(context, file);
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT); 
					// The intent is bound to one package with read and write grants. If nothing
					// handles it, startActivity throws ActivityNotFoundException, which is not
					// caught here.
					intent.setPackage("com.example.sheller");
					intent.setDataAndType(fileuri, "application/com.example.sheller-patch");
					intent.putExtra("realPath", file.getAbsolutePath());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
					context.startActivity(intent);
					break;
				}
				case R.id.select_to: {
					browser.setStartPath(file.getAbsolutePath());
					break;
				}
				case R.id.select_all: {
					browser.setMultiSelect(false);
					break;
				}
				case R.id.compare_sign: {
					try {
						new SignatureMatchTask(context, browser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, browser.getFiles());
					} catch (RejectedExecutionException e) {
				    	Toaster.show(this.context, R.string.error_try_again);
					}
					break;
				}
				case R.id.rename: {
					if (browser.isSorted()) {
						File[] files = browser.getFiles();
						// A selection of exactly one file uses the plain rename dialog.
						if (files.length == 1) FileUtils.showRenameDialog(context, browser, files[0]);
						else FileUtils.showBatchRenameDialog(context, browser, files);
					} else FileUtils.showRenameDialog(context, browser, file);
					break;
				}
				case R.id.create_list: {
					// A list is made only from a selection.
					if (!browser.isSorted()) break;
					File output;
					// The default name is "LIST_" plus the current epoch milliseconds and ".txt".
					String filename = "LIST_" + System.currentTimeMillis();
					filename += ".txt";
					// With useOutputDir the list goes beside the file. Otherwise the global output
					// directory is used, and the action stops with an error if it is unset.
					if (useOutputDir) output = new File(file.getParent());
					else {
						String out = AppSettings.outputDirectory;
						if (out == null) {
							Toaster.showError(context, context.getString(R.string.output_directory_not_set));
							return;
						} else output = new File(out);
					}
					SearchHistory searchHistory = new SearchHistory(this.context, "list_names");
					View rootView = layoutInflater.inflate(R.layout.create_list, null);
					EditText listName = rootView.findViewById(R.id.createlistEditText1);
					CheckBox infoCheckBox = rootView.findViewById(R.id.createlistCheckBox1);
					CheckBox selectionCheckBox = rootView.findViewById(R.id.createlistCheckBox2);
					ImageView editImg = rootView.findViewById(R.id.createlistImageView1);
					editImg.setImageResource(AppSettings.darkTheme ? R.drawable.ic_collapse : R.drawable.ic_collapse_dark);
					editImg.setClickable(true);
					List<String> list = searchHistory.getItems();
					// With no history, the history toggle is hidden and the generated name is
					// filled in; otherwise the most recent saved name is offered.
					if (list.isEmpty()) {
						editImg.setVisibility(View.GONE);
						listName.setText(filename);
					} else listName.setText(list.get(list.size() - 1));
					listName.setHint(R.string.name);
					editImg.setOnClickListener(new EditSaveClickListener(searchHistory, editImg, listName));
					new AlertDialog.Builder(context).a(R.string.create_list).b(rootView).a(R.string.mtr_create, new RenameConfirmListener(listName, filename, searchHistory, selectionCheckBox, file, browser, infoCheckBox, output, context)).b(R.string.cancel, null).b().show();
					break;
				}
			}
		}


		class AnTaskRunnable implements Runnable {

	    	private final Context context;
	    	private final FileBrowser browser;
	    	private final int[] choices;
	    	private final Context errorContext;

	    	AnTaskRunnable(Context context, FileBrowser activity, int[] choices, Context errorContext) {
	    		this.context = context;
	    		this.browser = activity;
	    		this.choices = choices;
	    		this.errorContext = errorContext;
	    	}

	        @Override
	        public void run() {
	        	AlignTask task = new AlignTask(context, browser, choices[0]);
	        	try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, browser.getFiles());
				} catch (RejectedExecutionException e) {
		    		Toaster.show(errorContext, R.string.error_try_again);
		    	}
	        }
	    }


		class DecompileRunnable implements Runnable {

	    	private final Context context;
	    	private final FileBrowser browser;
	    	private final int option;
	    	private final int[] choices;
	    	private final File[] files;
	    	private final Context errorContext;

	    	DecompileRunnable(Context context, FileBrowser activity, int btn_action, int[] choices, File[] files, Context errorContext) {
	    		this.context = context;
	    		this.browser = activity;
	    		this.option = btn_action;
	    		this.choices = choices;
	    		this.files = files;
	    		this.errorContext = errorContext;
	    	}

	        @Override
	        public void run() {
	        	DecompileTask task = new DecompileTask(context, browser, null);
	        	// The running flag is set before the task is handed to the pool.
	        	AbstractTask.setRunning(true);
	        	task.setDecompileResources(option == R.id.decompile_res);
	        	task.setMode(choices[0]);
	        	try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, files);
				} catch (RejectedExecutionException e) {
		    		Toaster.show(errorContext, R.string.error_try_again);
		    	}
	        }
	    }


		class OptimizeRunnable implements Runnable {

	    	private final Context context;
	    	private final FileBrowser browser;
	    	private final int[] choices;
	    	private final Context errorContext;

	    	OptimizeRunnable(Context context, FileBrowser activity, int[] choices, Context errorContext) {
	    		this.context = context;
	    		this.browser = activity;
	    		this.choices = choices;
	    		this.errorContext = errorContext;
	    	}

	        @Override
	        public void run() {
	        	OptimizeTask2 task = new OptimizeTask2(context, browser, choices[0]);
	        	try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, browser.getFiles());
				} catch (RejectedExecutionException e) {
		    		Toaster.show(errorContext, R.string.error_try_again);
		    	}
	        }
	    }


		class CleanupRunnable implements Runnable {

	    	private final File[] files;
	    	private final FileBrowser browser;

	    	CleanupRunnable(File[] files, FileBrowser activity) {
	    		this.files = files;
	    		this.browser = activity;
	    	}

	        @Override
	        public void run() {
	        	// The slot can still be null if no temp file was stored before cleanup ran.
	        	if (files[0] != null && files[0].exists()) DirectoryUtils.delete(files[0]);
	        	if (browser != null) browser.clear();
	        }
	    }


		class DeleteFilesRunnable implements Runnable {

	    	private final File[] files;
	    	private final FileBrowser browser;

	    	DeleteFilesRunnable(File[] files, FileBrowser activity) {
	    		this.files = files;
	    		this.browser = activity;
	    	}

	        @Override
	        public void run() {
	        	if (files[0] != null && files[0].exists()) DirectoryUtils.delete(files[0]);
	        	if (browser != null) browser.clear();
	        }
	    }


		class ChoiceClickListener implements DialogInterface.OnClickListener {

	    	private final int[] choice;

	    	ChoiceClickListener(final int[] choice) {
	    		this.choice = choice;
	    	}

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	    		// Stores only the index; the dialog stays open until a button is pressed.
	    		choice[0] = which;
	        }
	    }


		class DismissAfterRunnable implements Runnable {

	    	private final File file;
	    	private final FileBrowser browser;
	    	private final Context context;
	    	private final AlertDialog dialog;

	    	DismissAfterRunnable(Context context, File file, FileBrowser browser, AlertDialog dialog) {
	    		this.context = context;
	    		this.file = file;
	    		this.browser = browser;
	    		this.dialog = dialog;
	    	}

	        @Override
	        public void run() {
	        	// The progress dialog is cancelled only after showArchiveDialog returns.
	        	FileUtils.showArchiveDialog(context, file, browser);
	        	dialog.cancel();
	        }
	    }


		class DexVersionClickListener implements DialogInterface.OnClickListener {

	    	private final Context context;
	    	private final Spinner spinner;
	    	private final FileBrowser browser;
	    	private final Context errorContext;

	    	DexVersionClickListener(Context context, Spinner spinner, FileBrowser browser, Context errorContext) {
	    		this.context = context;
	    		this.spinner = spinner;
	    		this.browser = browser;
	    		this.errorContext = errorContext;
	    	}

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	try {
					// The spinner position indexes DEX_SDK_LEVELS while the spinner shows
					// DEX_VERSIONS. Both arrays must stay the same length and order.
					new SmaliTask(context, AppUtils.DEX_SDK_LEVELS[spinner.getSelectedItemPosition()], browser).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, browser.getFiles());
				} catch (RejectedExecutionException e) {
		    		Toaster.show(errorContext, R.string.error_try_again);
		    	}
	    		dialog.dismiss();
	        }
	    }

	}

}
