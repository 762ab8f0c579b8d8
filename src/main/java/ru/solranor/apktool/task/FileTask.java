/*
 * Runs a batch of files through the subclass's processFile on an AsyncTask worker thread, while
 * the TaskLogger methods turn log calls into progress lines shown in a progress dialog's LogView
 * on the UI thread. If the task is still going after five seconds, an ongoing foreground-service
 * notification is started and then kept updated with each new log line. On normal completion the
 * progress dialog closes, the service stops, and a result dialog can show the collected lines with
 * copy and open/install buttons. The browser is then refreshed. A "dont_kill_my_app" preference is
 * set while work runs and cleared on finish or cancel. The constructor must run on a thread with a
 * Looper, and execute must receive a File[].
 */
package ru.solranor.apktool.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import lib.task.DirectoryUtils;
import lib.task.TaskLogger;
import ru.solranor.apktool.MainActivity;
import ru.solranor.apktool.service.NotificationHelper;
import ru.solranor.apktool.service.OngoingService;
import ru.solranor.apktool.util.ApkUtils;
import ru.solranor.apktool.util.FileActions;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.res.ResourceUtils;
import ru.solranor.apktool.view.LogView;
import ru.solranor.apktoom.R;

/**
 * Raw AsyncTask: the overrides below cast params to File[], progress to CharSequence[] and the
 * result to Boolean.
 */
public abstract class FileTask extends AsyncTask implements TaskLogger {
	
	private Context context;
	
	private File outputFile;
	
	private LogView logView;
	
	/**
	 * When non-null, this receives openDirectory and refresh calls in place of MainActivity and
	 * its files fragment.
	 */
	private ru.solranor.apktool.fragment.apps.FileBrowser callback;
	
	/**
	 * Set by startOngoingWithTag and cleared by stopOngoing; it gates whether log lines are
	 * forwarded to the notification.
	 */
	private boolean serviceRunning;
	
	private boolean showLogs;
	
	/**
	 * Zero means unset, so onPreExecute fills it only if setStartTime did not supply an earlier
	 * value.
	 */
	private long startTime = 0;
	
	private long endTime = 0;
	
	/**
	 * Captured on the worker thread so the cancel confirmation can interrupt it from the UI
	 * thread.
	 */
	private Thread workerThread;
	
	/**
	 * dialog is the progress dialog built in onPreExecute; resultDialog is built in finishTask.
	 */
	private AlertDialog resultDialog, dialog;
	
	private boolean showTime = true;
	
	/**
	 * A failing file does not stop the loop; only cancellation does, returning false at once. An
	 * empty array returns true. Example: for three files where the second fails, all three run and
	 * the result is false.
	 */
	protected Boolean processFiles(java.io.File[] files) {
        workerThread = Thread.currentThread();
        boolean allSuccess = true;
        for (File file : files) {
            if (isCancelled()) {
				return new Boolean(false);
			}
            // Remembered so that extractFile can name the saved log after the file being
            // processed.
            currentFile = file;
            boolean success = processFile(file);
            if (! success) {
                allSuccess = false;
			}
		}
        return new Boolean(allSuccess);
	}
	
	/**
	 * Delay before DelayedOngoingStarter runs; tasks that finish sooner never start the
	 * notification.
	 */
	private final long timeoutMs = 5000;
	
	private File currentFile;
	
	private RotateAnimation spinAnimation;
	
	private Handler handler;
	
	/**
	 * Static, so it is shared by every task. Each constructor resets it to false, and finishTask
	 * stops the service only while it is false.
	 */
	private static boolean running;
	
	/**
	 * Filled at finish from the progress LogView plus an optional time line, then shown and joined
	 * for copying.
	 */
	private List<String> messages;
	
	/**
	 * Called on the worker thread once per file; returning false marks the whole batch failed.
	 */
	protected abstract boolean processFile(java.io.File file);
	
	/**
	 * When set, these replace the default open/install behaviour of the result dialog's neutral
	 * button.
	 */
	private Runnable openAction, longOpenAction;
	
	private String openLabel;
	
	/**
	 * new Handler() binds to the calling thread's Looper, so construct on the main thread; delayed
	 * starters and the result dialog are posted through it.
	 */
	public FileTask(Context context, ru.solranor.apktool.fragment.apps.FileBrowser callback) {
		this.context = context;
		this.callback = callback;
		this.outputFile = null;
		currentFile = null;
		openLabel = null;
		openAction = null;
		longOpenAction = null;
		serviceRunning = false;
		workerThread = null;
		showLogs = false;
		FileTask.running = false;
		this.handler = new Handler();
		this.messages = new ArrayList<String>();
	}
	
	public Context getContext() {
		return context;
	}
	
	public File getOutputFile() {
		return outputFile;
	}
	
	/**
	 * Publishes the message line, then one line per stack frame in the same format. It then
	 * recurses into the cause and stops when the cause is null.
	 */
	private void logException(String title, char c, Throwable e) {
		if (e != null) {
			publishProgress(new CharSequence[]{String.format(title, new Character(c), e.getMessage())});
			StackTraceElement[] list = e.getStackTrace();
			for (int i = 0; i < list.length; i++) {
				StackTraceElement el = list[i];
				publishProgress(new CharSequence[]{String.format(title, new Character(c), el)});
			}
			logException(title, c, e.getCause());
		}
	} 
	
	/**
	 * Saves data as "<name>_log.txt". It goes next to the current file (or inside it, if it is a
	 * directory) when that place is writable and "all_to_out_dir" is off; otherwise it goes to
	 * Prefs.outputDir, which is created if missing. It returns true only after writing.
	 */
	private boolean extractFile(String data) {
		if ((data == null) || (currentFile == null)) {
			Toaster.showMessage(context, context.getString(R.string.errorf, "data or file is null"));
		} else {
			// The extension is stripped only for files with a dot past position 0: "app.apk"
			// becomes "app", while ".hidden" and directory names are kept whole.
			int i = currentFile.getName().lastIndexOf('.');
			String dirName = currentFile.getName();
			if ((i > 0) && currentFile.isFile()) {
				dirName = dirName.substring(0, i);
			}
			boolean canModifyFile = currentFile.isDirectory() ? FileActions.canModifyFile(context, currentFile) : FileActions.canModifyFile(context, currentFile.getParentFile());
			String outputDirectory;
			if (canModifyFile && ! Prefs.getBoolean(context, "all_to_out_dir", false)) {
				outputDirectory = currentFile.isDirectory() ? currentFile.getAbsolutePath() : currentFile.getParent();
			} else {
				outputDirectory = Prefs.outputDir;
				if (outputDirectory == null) {
					Toaster.showMessage(context, context.getString(R.string.output_directory_not_set));
					return false;
				}
				File file = new File(outputDirectory);
				if (! file.exists()) {
					if (! file.mkdirs()) {
						Toaster.showMessage(context, context.getString(R.string.output_directory_not_extsts, outputDirectory));
						return false;
					}
				}
				if (! file.isDirectory()) {
					Toaster.showMessage(context, context.getString(R.string.not_directory, outputDirectory));
					return false;
				}
			}
			// FileActions builds the name inside outputDirectory from dirName and the "_log.txt"
			// suffix.
			File file = new File(outputDirectory, FileActions.getUniqueFileName(context, outputDirectory, dirName, "_log.txt", 0));
			ResourceUtils.writeFileUtf8(file, data);
			MainActivity activity = MainActivity.getInstance();
			// Refreshes the list so the new log file appears at once.
			activity.refreshFileList();
			Toaster.showMessage(context, context.getString(R.string.extraction, file.getAbsolutePath()));
			return true;
		}
		return false;
	}
	
	public static void setRunning(boolean running) {
		FileTask.running = running;
	}
	
	public static boolean isRunning() {
		return running;
	}
	
	/**
	 * Set true in onPreExecute and when the result dialog cannot be shown. Cleared on cancel and
	 * in a normal finish.
	 */
	private void setKillProtection(boolean set) {
		Prefs.putBoolean(context, "dont_kill_my_app", set);
	}
	
	private String formatString(int id, Object[] args) {
		return context.getString(id, args);
	}
	
	/**
	 * Unlike logError, logInfo and logWarning, this adds no level prefix.
	 */
	@Override
	public void logMessage(int id, Object... args) {
		publishProgress(new CharSequence[]{formatString(id, args)});
	}
	
	@Override
	public void logError(int id, Object... args) {
		publishProgress(new CharSequence[]{String.format("E: %s", formatString(id, args))});
	}
	
	protected abstract int getTitleResId();
	
	public void setOpenAction(String label, Runnable open, Runnable longOpen) {
		this.openLabel = label;
		this.openAction = open;
		longOpenAction = longOpen;
	}
	
	/**
	 * The prefix is the first letter of the level name, e.g. Level.SEVERE gives "S: " and
	 * Level.WARNING gives "W: ".
	 */
	@Override
	public void logRecord(Level level, String text, Throwable e) {
		char c = level.getName().toUpperCase().charAt(0);
		publishProgress(new CharSequence[]{String.format("%c: %s", new Character(c), text)});
		logException("%c: %s", c, e);
	}
	
	@Override
	public void logInfo(int id, Object... args) {
		publishProgress(new CharSequence[]{String.format("I: %s", formatString(id, args))});
	}
	
	@Override
	public void logVerbose(int id, Object... args) {}
	
	@Override
	public void logWarning(int id, Object... args) {
		publishProgress(new CharSequence[]{String.format("W: %s", formatString(id, args))});
	}
	
	/**
	 * Runs on the UI thread through onProgressUpdate. Every publish call in this class sends a
	 * one-element array, so only element 0 is read.
	 */
	protected void appendLog(CharSequence... progress) {
		logView.addLine(progress[0]);
		if (serviceRunning) {
			updateOngoing(context.getString(getTitleResId()), progress[0].toString());
		}
	}
	
	public void setOutputFile(java.io.File file) {
		outputFile = file;
	}
	
	public AlertDialog getResultDialog() {
		return resultDialog;
	}
	
	public void setStartTime(long time) {
		startTime = time;
	}
	
	public long getStartTime() {
		return startTime;
	}
	
	public void setShowTime(boolean show) {
		showTime = show;
	}
	
	public void startOngoing(String context, String tag) {
		startOngoingWithTag(context, null, tag);
	}
	
	/**
	 * The parameter named context is the notification title and shadows the field, hence
	 * this.context for the Intent.
	 */
	public void startOngoingWithTag(String context, String text, String tag) {
		Intent intent = new Intent(this.context, OngoingService.class);
		intent.setAction("ru.solranor.apktool.OngoingService.ACTION_START");
		intent.putExtra("title", context.trim());
		if (text != null) {
			// Cut the message off with "..." once it grows past 100 KB
			String s = "";
			String[] words = text.trim().split("\\s");
			for (int i = 0; i < words.length; i++) {
				if (i > 0) {
					s += " ";
				}
				s += words[i];
				// Splitting on single whitespace characters keeps runs of spaces as empty words,
				// so spacing survives the rejoin. The "..." is added only when more words remain,
				// so an oversize last word is kept whole. getBytes uses the default charset.
				if ((s.getBytes().length > (100 * 1024)) && (i < (words.length - 1))) {
					s += "...";
					break;
				}
			}
			intent.putExtra("message", s);
		}
		intent.putExtra("tag", tag);
		intent.putExtra("ongoing_id", 1013);
		// From API 26, a service that will run in the foreground has to be started with
		// startForegroundService.
		if (Build.VERSION.SDK_INT >= 26) {
            this.context.startForegroundService(intent);
        } else {
            this.context.startService(intent);
        }
		// The flag is set as soon as the intent is sent, without waiting for the service to start.
		serviceRunning = true;
	}
	
	public void stopOngoing() {
		// Cleared first so that appendLog and updateOngoing stop sending updates. Pending
		// DelayedOngoingStarter posts are then dropped so the service is not restarted.
		serviceRunning = false;
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		Intent intent = new Intent(this.context, OngoingService.class);
		intent.setAction("ru.solranor.apktool.OngoingService.STOP_SERVICE");
		this.context.startService(intent);
	}
	
	/**
	 * Subclasses may return false to skip the result dialog on success; finishTask still shows it
	 * on failure.
	 */
	protected boolean shouldShowResult() {
		return true;
	}
	
	public void notifyResult(boolean result) {
		// Posts a notification unless "dont_notification_isrun" is true while MainActivity is
		// active. For example, with that preference on and the app in the background, it still
		// notifies.
		if (! Prefs.getBoolean(context, "dont_notification_isrun", false) || ! MainActivity.isActive) {
			String text, tag, title2;
			if (result) {
				text = context.getString(R.string.completed_success);
				tag = "success";
				title2 = context.getString(R.string.success);
			} else {
				text = context.getString(R.string.completed_error);
				tag = "error";
				title2 = context.getString(R.string.error);
			}
			NotificationHelper notification = new NotificationHelper(context);
			notification.setErrorMode(! result);
			notification.setSilent(false);
			notification.setNotificationId(result ? 1012 : 1011); 
			// Success and error use separate channel ids, so each can be configured apart.
			notification.setChannelId(new StringBuffer().append("compile_and_decompile_").append(tag).toString()); 
			notification.createChannel(new StringBuffer().append(context.getText(R.string.build_and_decode)).append(" - ").toString() + title2, text); 
			notification.show(context.getString(R.string.app_name), text);
		}
	}
	
	/**
	 * Copies the joined log text; setting this on the button itself keeps the dialog open after
	 * copying.
	 */
	private class CopyClickListener implements View.OnClickListener {
		
		private String result;
		
		public CopyClickListener(String result) {
			this.result = result;
		}
		
		public void onClick(View view) {
			Toaster.copyToClipboard(context, result);
		}
		
	}
	
	/**
	 * A long press on Copy saves the log to a file instead of the clipboard.
	 */
	private class CopyLongClickListener implements View.OnLongClickListener {
		
		private String result;
		
		public CopyLongClickListener(String result) {
			this.result = result;
		}
		
		public boolean onLongClick(View view) {
			extractFile(result);
			return true;
		}
		
	}
	
	private class DialogShowRunnable implements Runnable {
		
		private MainActivity activity;
		
		public DialogShowRunnable(MainActivity activity) {
			this.activity = activity;
		}
		
		public void run() {
			// If the activity is gone, the dialog is not shown and kill protection is turned back
			// on.
			if ((activity == null) || activity.isFinishing()) {
				setKillProtection(true);
			} else {
				resultDialog.show();
			}
		}
		
	}
	
	/**
	 * Posted from onPreExecute. It does nothing if a service is already running or
	 * "ongoing_notification" is off, and seeds the notification with the latest log line.
	 */
	private class DelayedOngoingStarter implements Runnable {
		
		public void run() {
			if (! serviceRunning) {
				if (Prefs.getBoolean(context, "ongoing_notification", true)) {
					String title = context.getString(getTitleResId());
					String text = null;
					if (logView != null) {
						text = logView.getLastString();
					}
					startOngoingWithTag(title, text, "abstract_task");
				}
			}
		}
	}
	
	/**
	 * Same as InstallMenuListener but passes true to installApk; both close the result dialog
	 * afterwards.
	 */
	private class InstallSessionMenuListener implements MenuItem.OnMenuItemClickListener {
		
		public boolean onMenuItemClick(MenuItem item) {
			FileActions.installApk(context, outputFile, true);
			resultDialog.cancel();
			return true;
		}
		
	}
	
	private class InstallMenuListener implements MenuItem.OnMenuItemClickListener {
		
		public boolean onMenuItemClick(MenuItem item) {
			FileActions.installApk(context, outputFile, false);
			resultDialog.cancel();
			return true;
		}
		
	}
	
	private class OpenClickListener implements View.OnClickListener {
		
		private MainActivity activity;
		
		public OpenClickListener(MainActivity activity) {
			this.activity = activity;
		}
		
		/**
		 * Order of precedence: a custom openAction; nothing if there is no output; open a
		 * directory; otherwise install a file, directly before API 21 and through a two-item popup
		 * from API 21 on.
		 */
		public void onClick(View view) {
			if (openAction != null) {
				openAction.run();
				return;
			}
			if (outputFile == null) {
				return;
			}
			if (outputFile.isDirectory()) {
				if (callback == null) {
					if (activity != null) {
						activity.openDirectory(outputFile);
					} else {
						Toaster.showMessage(context, context.getString(R.string.failed_open, outputFile.getAbsolutePath()));
					}
				} else {
					callback.openDirectory(outputFile);
				}
				resultDialog.cancel();
			} else {
				if (Build.VERSION.SDK_INT < 21) { 
					FileActions.installApk(context, outputFile, false);
					resultDialog.cancel();
				} else {
					PopupMenu popup = new PopupMenu(context, view);
					String pos = Prefs.getString(context, "menu_position", "1");
					// "menu_position" of "0" anchors the popup left; any other value anchors it
					// right.
					popup.setGravity(pos.equals("0") ? Gravity.LEFT : Gravity.RIGHT);
					popup.getMenu().add(Menu.NONE, 1010, 0, R.string.install)
					.setOnMenuItemClickListener(new InstallMenuListener());
					popup.getMenu().add(Menu.NONE, 1011, 0, R.string.install_session)
					.setOnMenuItemClickListener(new InstallSessionMenuListener());
					popup.show();
				}
			}
		}
		
	}
	
	private class OpenLongClickListener implements View.OnLongClickListener {
		
		private MainActivity activity;
		
		public OpenLongClickListener(MainActivity activity) {
			this.activity = activity;
		}
		
		/**
		 * A long press opens the output's directory, or its parent for a file. It returns false,
		 * leaving the event unconsumed, when a custom openAction exists without a long action.
		 */
		public boolean onLongClick(View view) {
			if (longOpenAction != null) {
				longOpenAction.run();
				return true;
			}
			if ((openAction != null) || (outputFile == null)) {
				return false;
			}
			File dir = outputFile.isDirectory() ? outputFile : outputFile.getParentFile();
			if (callback == null) {
				if (activity != null) {
					activity.openDirectory(dir);
				} else {
					Toaster.showMessage(context, context.getString(R.string.failed_open, dir.getAbsolutePath()));
				}
			} else {
				callback.openDirectory(dir);
			}
			resultDialog.cancel();
			return true;
		}
		
	}
	
	private class ResultShowListener implements DialogInterface.OnShowListener {
		
		private MainActivity activity;
		
		private String result;
		
		public ResultShowListener(String result, MainActivity activity) {
			this.result = result;
			this.activity = activity;
		}
		
		/**
		 * AlertDialog buttons exist only once shown, so listeners are attached here. Replacing a
		 * button's listener also stops it from dismissing the dialog automatically.
		 */
		public void onShow(DialogInterface dialogi) { 
			Button button = resultDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			button.setOnClickListener(new CopyClickListener(result));
			button.setOnLongClickListener(new CopyLongClickListener(result));
			if ((outputFile != null) || (openLabel != null)) {
				button = resultDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
				// The neutral button is disabled for a file that is not an .apk (e.g. "out.zip"),
				// or for a custom label without an action. Directories stay enabled.
				if (((outputFile != null) && outputFile.isFile() && ! outputFile.getName().endsWith(".apk")) || ((openLabel != null) && (openAction == null))) {
					button.setEnabled(false);
				}
				button.setOnClickListener(new OpenClickListener(activity));
				button.setOnLongClickListener(new OpenLongClickListener(activity));
			}
		}
		
	}
	
	public void setShowLogs(boolean set) {
		this.showLogs = set;
	}
	
	@Override
    protected Object doInBackground(Object[] objects) {
        return processFiles((File[]) objects);
    }
	
	@Override
    protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so the timer starts before any file is
		// processed.
		if (startTime == 0) {
			startTime = System.currentTimeMillis();
		}
		int iconId = Prefs.lightTheme ? R.drawable.ic_settings_light : R.drawable.ic_settings_dark;
		logView = new LogView(context);
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(logView).setIcon(iconId).setTitle(getTitleResId());
		// Not cancelable by back/outside touch. The Cancel button's null listener is replaced in
		// SpinnerShowListener with a confirmation.
		dialog = builder.setCancelable(false).setPositiveButton(R.string.cancel, null).create();
		dialog.setOnShowListener(new SpinnerShowListener()); 
		dialog.setOnCancelListener(new CancelListener());
		dialog.show();
		setKillProtection(true);
		// If the task ends first, finishTask or a cancel removes this pending post.
		handler.postDelayed(new DelayedOngoingStarter(), timeoutMs);
	}
	
	private class CancelListener implements DialogInterface.OnCancelListener {
		
		/**
		 * Also fires when finish and cancel paths call dialog.cancel(), so the spinner always
		 * stops and protection is cleared there.
		 */
		public void onCancel(DialogInterface dialog) {
			if (spinAnimation != null) {
				spinAnimation.cancel();
			}
			setKillProtection(false);
		}
		
	}
	
	private class SpinnerShowListener implements DialogInterface.OnShowListener {
		
		/**
		 * Shrinks the dialog icon to 24dp with a 5dp right margin. It spins the icon around its
		 * centre, one linear turn per 2500 ms, without end.
		 */
		public void onShow(DialogInterface dialogi) {
			ImageView image = (ImageView) dialog.findViewById(android.R.id.icon);
			if (image != null) {
				int size = ApkUtils.dpToPx(context, 24.0F);
				int margin = ApkUtils.dpToPx(context, 5.0F);
				image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
				params.width = size;
				params.height = size;
				params.setMargins(params.leftMargin, params.topMargin, margin, params.bottomMargin);
				image.setLayoutParams(params);
				image.requestLayout();
				spinAnimation = new RotateAnimation(0f, 360f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				spinAnimation.setInterpolator(new LinearInterpolator());
				spinAnimation.setRepeatCount(Animation.INFINITE);
				spinAnimation.setDuration(2500);
				image.setAnimation(spinAnimation);
				image.startAnimation(spinAnimation);
			}
			Button buttonCancel = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			// Overriding the positive button keeps the progress dialog open while the user
			// confirms.
			buttonCancel.setOnClickListener(new CancelClickListener());
		}
		
		private class CancelClickListener implements View.OnClickListener { 
			
			public void onClick(View view) {
				new AlertDialog.Builder(context).setTitle(R.string.cancel).setMessage(R.string.task_cancel_sure).setPositiveButton(R.string.yes, new CancelConfirmListener()).setNegativeButton(R.string.no, null).create().show();
			}
			
			private class CancelConfirmListener implements DialogInterface.OnClickListener {
				
				/**
				 * Stops directory work, then cancels the AsyncTask with interruption and
				 * interrupts the worker as well. It closes the dialogs, refreshes the browser and
				 * tears down any pending or running notification. onPostExecute will then not run,
				 * so finishTask is skipped.
				 */
				public void onClick(DialogInterface dialog, int which) {
					DirectoryUtils.cancelAll();
					FileTask.this.cancel(true);
					dialog.cancel();
					if (workerThread != null) {
						workerThread.interrupt();
					}
					try {
						if ((FileTask.this.dialog != null) && FileTask.this.dialog.isShowing()) {
							FileTask.this.dialog.cancel();
						}
					} catch (Exception ignored) {
						
					}
					Toaster.showToast(context, R.string.cancel);
					if (callback != null) {
						callback.refresh();
					}
					handler.removeCallbacksAndMessages(null);
					if (serviceRunning) {
						stopOngoing();
					}
				}
			}
		}
	}
	
	public void updateOngoing(String context, String text) {
		// Skips blank text and does nothing before the service is started; the truncation matches
		// startOngoingWithTag.
		if ((text == null) || text.trim().isEmpty() || ! serviceRunning) {
			return;
		}
		// Cut the message off with "..." once it grows past 100 KB
		String s = "";
		String[] words = text.trim().split("\\s");
		for (int i = 0; i < words.length; i++) {
			if (i > 0) {
				s += " ";
			}
			s += words[i];
			if ((s.getBytes().length > (100 * 1024)) && (i < (words.length - 1))) {
				s += "...";
				break;
			}
		}
		Intent intent = new Intent(this.context, OngoingService.class);
		intent.setAction("ru.solranor.apktool.OngoingService.ACTION_UPDATE");
		intent.putExtra("title", context.trim());
		intent.putExtra("message", s);
		this.context.startService(intent);
	}
	
	@Override
    protected void onCancelled(Object object) {
        dismissDialog((Boolean) object);
    }
	
	@Override
    protected void onProgressUpdate(Object[] values) {
        appendLog((CharSequence[]) values);
    }
	
	@Override
    protected void onCancelled() {
        if ((dialog != null) && dialog.isShowing()) {
            dialog.cancel();
        }
    }
	
	@Override
    protected void onPostExecute(Object object) {
        // Reached only when the task was not cancelled.
        finishTask((Boolean) object);
    }
	
	/**
	 * The result is ignored here; subclasses may override to use it.
	 */
	protected void dismissDialog(Boolean result) {
        if ((dialog != null) && dialog.isShowing()) {
            dialog.cancel();
        }
    }
	
	protected void finishTask(Boolean result) {
		MainActivity activity = MainActivity.getInstance();
		// With no live activity, only the handler and service are cleaned up. No dialog is shown
		// and kill protection stays as it was.
		if ((activity == null) || activity.isFinishing()) {
			handler.removeCallbacksAndMessages(null);
			if (serviceRunning) {
				stopOngoing();
			}
			return;
		}
		setKillProtection(false);
		endTime = System.currentTimeMillis();
		// Lines are copied from the progress LogView before the dialog holding it is cancelled.
		messages.addAll(logView.getTextArray());
		if ((dialog != null) && dialog.isShowing()) {
			dialog.cancel();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		// While the static running flag is true, the notification service is left running for
		// other work.
		if (! isRunning() && serviceRunning) {
			stopOngoing();
		}
		// Shown when the subclass wants it or the batch failed. For example, shouldShowResult
		// false with result true skips it, while result false shows it.
		if ((shouldShowResult() || ! result.booleanValue()) && ! isCancelled()) {
			String timeSpent = showTime ? context.getString(R.string.time_spent, ApkUtils.formatDuration(endTime - startTime)) : null;
			if (showTime) {
				messages.add(new StringBuffer().append("I: ").append(timeSpent).toString());
			}
			String pmRes = ApkUtils.joinList(messages, "\n");
			LogView log = new LogView(context);
			log.setShowLogs(showLogs);
			log.setLines(messages);
			log.setFinished(true);
			AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(log).setTitle(R.string.complete).setPositiveButton(R.string.ok, null).setNegativeButton(R.string.copy, null);
			if ((outputFile != null) || (openLabel != null)) {
				// Label choice: openLabel if given; otherwise "go to" for a directory output, or
				// "install" for a file.
				builder.setNeutralButton(openLabel != null ? openLabel : context.getString(outputFile.isDirectory() ? R.string.go_to : R.string.install), null);
			}
			resultDialog = builder.create();
			resultDialog.setOnShowListener(new ResultShowListener(pmRes, activity)); 
			// Shown 100 ms later through DialogShowRunnable, which re-checks that the activity is
			// still alive.
			new Handler().postDelayed(new DialogShowRunnable(activity), 100);
		}
		// Without a callback, highlights in the files fragment's pager are stopped instead of
		// refreshing.
		if (callback != null) {
			callback.refresh();
		} else {
			if (activity != null) { 
				ru.solranor.apktool.fragment.FilesFragment fragment = activity.getFilesFragment();
				if (fragment != null) {
					ru.solranor.apktool.fragment.apps.FilePagerAdapter pagerAdapter = fragment.getPagerAdapter();
					if (pagerAdapter != null) {
						pagerAdapter.stopHighlights();
					}
				}
			}
		}
	}
	
}
