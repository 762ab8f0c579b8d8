/*
 * Runs a subclass's per-file work on a background thread and shows its progress and outcome in the
 * UI. Log calls from the worker become prefixed lines that publishProgress delivers to a
 * non-cancelable progress dialog with a spinning icon. If the task is still running after
 * NOTIFY_INTERVAL, the last log line is mirrored into an ongoing service notification. On
 * completion, onFinished closes the progress dialog and may show a result dialog with the full
 * log, a copy button and an optional install, open or custom action. logView is created in
 * onPreExecute, so appendLog and onFinished depend on it having run first.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import lib.task.DirectoryUtils;
import lib.task.TaskLogger;
import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.FilesPagerFragment;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.fragment.apps.TabPagerAdapter;
import ru.solranor.apktoom.service.OngoingNotifier;
import ru.solranor.apktoom.service.OngoingService;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.files.ResourceUtils;
import ru.solranor.apktoom.view.LogView;

/**
 * Raw AsyncTask whose execute arguments must all be File objects. Subclasses supply processFile
 * and getTitleResId and may override isNotifiable. The TaskLogger methods may be called from the
 * worker thread, because their output only reaches the UI through publishProgress.
 */
public abstract class AbstractTask extends AsyncTask implements TaskLogger {
    
    /**
     * Used for strings, dialogs, preferences and service intents, so it must be able to show
     * dialogs.
     */
    private Context ctx;
    
    /**
     * When set, the result dialog gets a neutral button labelled go_to for a directory and install
     * otherwise.
     */
    private File resultFile;
    
    /**
     * The file currently passed to processFile, so after the run it holds the last input;
     * extractFile names and places the saved log after it.
     */
    private File file;
    
    /**
     * Zero means not set yet; onPreExecute fills it only while it is still zero, so a start time
     * set with setStartTime before execute is kept.
     */
    private long startTime = 0;
    
    private long endTime = 0;
    
    /**
     * When non-null it becomes the neutral button's label and makes that button appear even
     * without resultFile.
     */
    private String actionLabel;
    
    /**
     * Run on click (primaryAction) or long click (secondaryAction) of the neutral button, taking
     * precedence over the resultFile handling.
     */
    private Runnable primaryAction;
    
    private Runnable secondaryAction;
    
    /**
     * True from startOngoingService until stopOngoing; gates notification updates and whether the
     * service must be stopped.
     */
    private boolean ongoing = false;
    
    private boolean showTimeSpent = true;
    
    private AlertDialog dialog;
    
    /**
     * Progress log shown in the running dialog; its lines are copied into logList when the task
     * finishes.
     */
    private LogView logView;
    
    /**
     * Delay in milliseconds, 5000 = 5 seconds, before StartNotifyRunnable may post the ongoing
     * notification.
     */
    private final long NOTIFY_INTERVAL = 5000L;
    
    /**
     * Created in the constructor, so it posts to the constructing thread's Looper; every pending
     * callback is dropped with removeCallbacksAndMessages(null) on finish and cancel.
     */
    private Handler notifyHandler;
    
    private AlertDialog resultDialog;
    
    /**
     * Worker thread recorded in processFiles so that a confirmed cancel can interrupt it.
     */
    private Thread currentThread = null;
    
    /**
     * When non-null it is cleared after the run and receives directories chosen from the result
     * dialog instead of the activity.
     */
    private FileBrowser browser;
    
    private RotateAnimation spinAnimation;
    
    private boolean monospace = false;
    
    /**
     * Static, so it is shared by all tasks; each constructor sets it to false, and onFinished only
     * stops the notification while it is false.
     */
    private static boolean running = false;
    
    /**
     * Lines for the result dialog: the progress log plus an optional time-spent line, also joined
     * for copying.
     */
    private List<String> logList;

    /**
     * Must run on a thread with a Looper because of the no-argument Handler.
     */
    public AbstractTask(Context context, FileBrowser callback) {
        ctx = context;
        browser = callback;
        resultFile = null;
        file = null;
        actionLabel = null;
        primaryAction = null;
        secondaryAction = null;
        ongoing = false;
        currentThread = null;
        monospace = false;
        running = false;
        notifyHandler = new Handler();
        logList = new ArrayList<>();
    };
    
    /**
     * Arrays.copyOf into File[] throws ArrayStoreException if any argument is not a File.
     */
    @Override
    protected Object doInBackground(Object[] p1) {
        // A single File passed to execute arrives as Object[] (the task type is raw)
        return processFiles(java.util.Arrays.copyOf(p1, p1.length, File[].class));
    }
    
    /**
     * Returning false marks the run as failed but does not stop the remaining files.
     */
    protected abstract boolean processFile(File file);
    
    /**
     * Returns true only if every file succeeded; an empty array gives true. Example: with three
     * files where the second fails, all three are still processed and the result is false.
     */
    protected Boolean processFiles(File[] files) {
        currentThread = Thread.currentThread();
        boolean r = true;
        for (int i = 0; i < files.length; i++)  {
            // Cancellation is checked only between files, so a file already in processFile runs
            // until that call returns.
            if (isCancelled()) {
                return false;
            }
            file = files[i];
            if (!processFile(files[i])) {
                r = false;
            }
        }
        return r;
    }
    
    /**
     * Saves text as a log file named after the current file, next to it when that location is
     * writable, otherwise in the configured output directory. Each failure shows a toast and
     * returns false.
     */
    private boolean extractFile(String data) {
        if ((data == null) || (file == null)) {
            Toaster.showMessage(ctx, ctx.getString(R.string.errorf, "data or file is null"));
            return false;
        }
        String fileName = file.getName();
        String dirName;
        // pos > 0 keeps a name that starts with its only dot, such as ".config", whole;
        // directories also keep their full name, so "app.apk" gives "app" but a folder "my.dir"
        // stays "my.dir".
        int pos = fileName.lastIndexOf('.');
        String extractFile = fileName;
        if ((pos > 0) && (file.isFile())) {
            extractFile = fileName.substring(0, pos);
        }
        // A directory is checked itself and a file through its parent; the all_to_out_dir
        // preference forces the output directory even when that place is writable.
        if (
            (file.isDirectory() ? FileUtils.canModifyFile(ctx, file) : FileUtils.canModifyFile(ctx, file.getParentFile())) && 
            !AppSettings.getPrefBoolean(ctx, "all_to_out_dir", false)
        ) {
            dirName = file.isDirectory() ? file.getAbsolutePath() : file.getParent();
        } else {
            dirName = AppSettings.outputDirectory;
            if (dirName == null) {
                Toaster.showMessage(ctx, ctx.getString(R.string.output_directory_not_set));
                return false;
            }
            File directory = new File(dirName);
            // A missing output directory is created first; only a failed mkdirs is reported here.
            if (!directory.exists() && !directory.mkdirs()) {
                Toaster.showMessage(ctx, ctx.getString(R.string.output_directory_not_extsts, dirName));
                return false;
            }
            if (!directory.isDirectory()) {
                Toaster.showMessage(ctx, ctx.getString(R.string.not_directory, dirName));
                return false;
            }
        }
        File exf = new File(dirName, FileUtils.getUniqueName(ctx, dirName, extractFile, "_log.txt", 0));
        ResourceUtils.writeFileUtf8(exf, data);
        MainActivity.getInstance().restoreTabs();
        Toaster.showMessage(ctx, ctx.getString(R.string.extraction, exf.getAbsolutePath()));
        return true;
    }
    
    private String formatResource(int res, Object[] arg) {
        return ctx.getString(res, arg);
    }
    
    @Override
    public void log(Level level, String message, Throwable throwable) {
        // Only the first letter of the upper-cased level name is kept, e.g. WARNING gives 'W',
        // SEVERE gives 'S' and INFO gives 'I'.
        String lvl = level.getName().toUpperCase();
        char lc = lvl.charAt(0);
        publishProgress(new CharSequence[]{String.format("%c: %s", lc, message)});
        // Adds the throwable's message and stack frames under the same prefix; nothing is added
        // when it is null.
        logException("%c: %s", lc, throwable);
    }
    
    @Override
    public void error(int resId, Object... arg) {
        publishProgress(new CharSequence[]{String.format("E: %s", formatResource(resId, arg))});
        
    }
    
    /**
     * Debug messages are dropped and never reach the log view.
     */
    @Override
    public void debug(int resId, Object... arg) {
    }

    @Override
    public void warning(int resId, Object... arg) {
        publishProgress(new CharSequence[]{String.format("W: %s", formatResource(resId, arg))});
    }
    
    @Override
    public void info(int resId, Object... arg) {
        publishProgress(new CharSequence[]{String.format("I: %s", formatResource(resId, arg))});
    }
    
    @Override
    public void message(int resId, Object... arg) {
        // Published with no level prefix.
        publishProgress(new CharSequence[]{formatResource(resId, arg)});
    }
    
    public static void setRunning(boolean isRunning) {
        running = isRunning;
    }
    
    public static boolean isRunning() {
        return running;
    }
    
    public void setMonospace(boolean fx) {
        monospace = fx;
    }
    
    public Context getContext() {
        return ctx;
    }
    
    public long getStartTime() {
        return startTime;
    }
    
    public void setStartTime(long start) {
        startTime = start;
    }
    
    public void setShowTimeSpent(boolean show) {
        showTimeSpent = show;
    }
    
    public void setResultFile(File result) {
        resultFile = result;
    }
    
    public void setActions(String label, Runnable primary, Runnable secondary) {
        actionLabel = label;
        primaryAction = primary;
        secondaryAction = secondary;
    }
    
    public AlertDialog getResultDialog() {
        return resultDialog;
    }
    
    public File getResultFile() {
        return resultFile;
    }
    
    protected abstract int getTitleResId();
    
    /**
     * Subclasses return false to skip the result dialog after a successful run; a failed run still
     * shows it.
     */
    protected boolean isNotifiable() {
        return true;
    }
    
    /**
     * Runs on the UI thread after the background work. When the activity is gone or finishing,
     * only the notification state is cleaned up and no dialog is built.
     */
    protected void onFinished(Boolean result) {
        MainActivity activity = MainActivity.getInstance();
        if ((activity != null) && (!activity.isFinishing())) {
            setDontKillApp(false);
            endTime = System.currentTimeMillis();
            // Copied before the progress dialog is cancelled so the result dialog can show the
            // same lines.
            logList.addAll(logView.getTextArray());
            if ((dialog != null) && (dialog.isShowing())) {
                dialog.cancel();
            }
            if (notifyHandler != null) {
                notifyHandler.removeCallbacksAndMessages(null);
            }
            // The notification is stopped here only while the static running flag is false.
            if ((!isRunning()) && (ongoing)) {
                stopOngoing();
            }
            // Example: isNotifiable() false with result true shows nothing; the same task with
            // result false shows the dialog; a cancelled task never does.
            if ((isNotifiable() || !result) && !isCancelled()) {
                if (showTimeSpent) {
                    String timeSpent = ctx.getString(R.string.time_spent, AppUtils.formatDuration(endTime - startTime));
                    logList.add("I: " + timeSpent);
                }
                // Joined after the time-spent line is added, so copying includes it.
                String message = AppUtils.join(logList, "\n");
                LogView lv = new LogView(ctx);
                lv.setMonospace(monospace);
                lv.setLines(logList);
                lv.setFinished(true);
                // Buttons get null listeners here; ResultDialogShowListener attaches its own click
                // listeners to the buttons, and those do not close the dialog unless they cancel
                // it themselves.
                AlertDialog.Builder d = new AlertDialog.Builder(ctx)
                .setView(lv)
                .setTitle(R.string.complete)
                .setPositiveButton(R.string.ok, (DialogInterface.OnClickListener) null)
                .setNegativeButton(R.string.copy, (DialogInterface.OnClickListener) null);
                if ((resultFile != null) || (actionLabel != null)) {
                    d.setNeutralButton(actionLabel != null ? actionLabel : ctx.getString(resultFile.isDirectory() ? R.string.go_to : R.string.install), null);
                }
                resultDialog = d.create();
                resultDialog.setOnShowListener(new ResultDialogShowListener(message, activity));
                // Shown after 100 ms through ShowResultRunnable, which checks again that the
                // activity is still alive.
                new Handler().postDelayed(new ShowResultRunnable(activity), 100L);
            }
            // With a browser, only the browser is cleared; otherwise the files pager adapter is
            // released when it exists.
            if (browser != null) {
                browser.clear();
            } else if (activity != null) {
                FilesPagerFragment bfrag = activity.getFileListFragment();
                if (bfrag != null) {
                    TabPagerAdapter adapter = bfrag.getPagerAdapter();
                    if (adapter != null) {
                        adapter.release();
                    }
                }
            }
        } else {
            notifyHandler.removeCallbacksAndMessages(null);
            if (ongoing) {
                stopOngoing();
            }
        }
    }
    
    protected void onPostExecute(Object result) {
        onFinished((Boolean) result);
    }
    
    /**
     * After cancel, AsyncTask calls onCancelled(result) instead of onPostExecute, so onFinished
     * does not run for a cancelled task.
     */
    protected void onCancelled() {
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.cancel();
        }
    }
    
    protected void onCancelled(Object result) {
        dismissDialog((Boolean) result);
    }
    
    /**
     * Each publishProgress call in this class passes a one-element CharSequence array.
     */
    protected void onProgressUpdate(Object[] message) {
        appendLog((CharSequence[]) message);
    }
    
    /**
     * Builds and shows the non-cancelable progress dialog on the UI thread before doInBackground
     * starts; its positive button is labelled cancel but is rewired in DialogShowListener to ask
     * for confirmation.
     */
    protected void onPreExecute() {
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
        }
        int icon = AppSettings.lightTheme ? R.drawable.ic_settings_light : R.drawable.ic_settings_dark;
        logView = new LogView(ctx);
        dialog = new AlertDialog.Builder(ctx)
        .setView(logView)
        .setIcon(icon)
        .setTitle(getTitleResId())
        .setCancelable(false)
        .setPositiveButton(R.string.cancel, (DialogInterface.OnClickListener) null)
        .create();
        dialog.setOnShowListener(new DialogShowListener());
        dialog.setOnCancelListener(new CancelListener());
        dialog.show();
        // dont_kill_my_app stays true during the run. It is cleared in onFinished and when the
        // progress dialog is cancelled.
        setDontKillApp(true);
        // Show the ongoing notification only if the task runs for a while
        notifyHandler.postDelayed(new StartNotifyRunnable(), NOTIFY_INTERVAL);
    }
    
    protected void dismissDialog(Boolean b) {
        if ((dialog != null) && (dialog.isShowing())) {
            dialog.cancel();
        }
    }
    
    /**
     * Only the first element is used; while the notification is up each line also replaces its
     * text.
     */
    protected void appendLog(CharSequence[] messages) {
        logView.append(messages[0]);
        if (ongoing) {
            updateOngoing(ctx.getString(getTitleResId()), messages[0].toString());
        }
    }
    
    /**
     * Recurses through the cause chain until it reaches null. Example: an exception with one cause
     * gives its message and frames, then the cause's message and frames, all with the same prefix.
     */
    private void logException(String data, char prefix, Throwable throwable) {
        if (throwable != null) {
            StackTraceElement[] elements;
            publishProgress(new CharSequence[]{String.format(data, new Character(prefix), throwable.getMessage())});
            elements = throwable.getStackTrace();
            for (int i = 0; i < elements.length; i++) {
                publishProgress(new CharSequence[]{String.format(data, new Character(prefix), elements[i])});
            }
            logException(data, prefix, throwable.getCause());
        }
    }
    
    /**
     * Persisted as a preference, so it is read outside this object.
     */
    private void setDontKillApp(boolean dontKill) {
        AppSettings.setPrefBoolean(ctx, "dont_kill_my_app", dontKill);
    }
    
    public void showNotification(String title, String tag) {
        startOngoingService(title, null, tag);
    }
    
    /**
     * Skipped when dont_notification_isrun is set and MainActivity.started is true. Success and
     * error use separate ids (1012 and 1011) and channels, both different from the ongoing id
     * 1013.
     */
    public void notifyResult(boolean ok) {
        if ((AppSettings.getPrefBoolean(ctx, "dont_notification_isrun", false)) && (MainActivity.started)) {
            return;
        }
        String message;
        String statusText;
        String channel;
        if (ok) {
            message = ctx.getString(R.string.completed_success);
            channel = "success";
            statusText = ctx.getString(R.string.success);
        } else {
            message = ctx.getString(R.string.completed_error);
            channel = "error";
            statusText = ctx.getString(R.string.error);
        }
        OngoingNotifier notifier = new OngoingNotifier(ctx);
        notifier.setError(!ok);
        notifier.setSilent(false);
        notifier.setNotificationId(ok ? 1012 : 1011);
        notifier.setChannelId("compile_and_decompile_" + channel);
        // The channel name is the build_and_decode text, " - ", then the success or error word.
        notifier.createChannel(new StringBuffer()
        	.append(ctx.getText(R.string.build_and_decode))
        	.append(" - ")
        	.append(statusText).toString(), message);
        notifier.buildNotification(ctx.getString(R.string.app_name), message);       
    }
    
    public void updateOngoing(String title, String message) {
        // Does nothing for a null or blank message or when no ongoing notification was started.
        if ((message == null) || (message.trim().isEmpty()) || (!ongoing)) {
            return;
        }
        // Cut the text at a word boundary once it exceeds 100 KB
        StringBuffer buff = new StringBuffer();
        // Splitting on single whitespace characters and rejoining with spaces turns every newline
        // or tab into a space.
        String[] ar = message.trim().split("\\s");
        for (int i = 0; i < ar.length; i++) {
            if (i > 0) {
                buff.append(" ");
            }
            buff.append(ar[i]);
            // The byte length in the platform default charset is checked after each word; "..." is
            // added only if more words remain, so the text can end slightly past 102400 bytes.
            if (buff.toString().getBytes().length > 100*1024 && i < ar.length-1) {
                buff.append("...");
                break;
            }
        }
        message = buff.toString();
        Intent updateIntent = new Intent(ctx, OngoingService.class);
        updateIntent.setAction("ru.solranor.apktoom.OngoingService.ACTION_UPDATE")
            .putExtra("title", title.trim())
            .putExtra("message", message);
        ctx.startService(updateIntent);
    }
    
    /**
     * Starts the notification service with a title, an optional shortened message, a tag and the
     * ongoing id 1013. From API 26 it is started as a foreground service. ongoing becomes true at
     * once, without waiting for the service.
     */
    public void startOngoingService(String title, String message, String tag) {
        Intent serviceIntent = new Intent(ctx, OngoingService.class);
        serviceIntent.setAction("ru.solranor.apktoom.OngoingService.ACTION_START")
            .putExtra("title", title.trim());
        // A null message, such as when no log line exists yet, sends no message extra at all.
        if (message != null) {
            // Cut the text at a word boundary once it exceeds 100 KB
            StringBuffer buff = new StringBuffer();
            String[] ar = message.trim().split("\\s");
            for (int i = 0; i < ar.length; i++) {
                if (i > 0) {
                    buff.append(" ");
                }
                buff.append(ar[i]);
                if (buff.toString().getBytes().length > 100*1024 && i < ar.length-1) {
                    buff.append("...");
                    break;
                }
            }
            message = buff.toString();
            serviceIntent.putExtra("message", message);
        }
        serviceIntent.putExtra("tag", tag)
            .putExtra("ongoing_id", 1013);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(serviceIntent);
        } else {
            ctx.startService(serviceIntent);
        }
        ongoing = true;
    }
    
    /**
     * Clearing ongoing first stops appendLog from sending further updates; pending
     * StartNotifyRunnable posts are also removed.
     */
    public void stopOngoing() {
        ongoing = false;
        if (notifyHandler != null) {
            notifyHandler.removeCallbacksAndMessages(null);
        }
        Intent stopService = new Intent(ctx, OngoingService.class);
        stopService.setAction("ru.solranor.apktoom.OngoingService.STOP_SERVICE");
        ctx.startService(stopService);
    }
    
    /**
     * Wires the result dialog buttons once it is shown, when getButton can return them: -2 is the
     * negative (copy) button and -3 the neutral action button.
     */
    class ResultDialogShowListener implements DialogInterface.OnShowListener {
        
        private final String message;
        
        private final MainActivity activity;
        
        ResultDialogShowListener(String msg, MainActivity act) {
            message = msg;
            activity = act;
        }
        
        @Override
        public void onShow(DialogInterface arg0) {
            Button copy = resultDialog.getButton(-2);
            copy.setOnClickListener(new CopyMessageListener(message));
            copy.setOnLongClickListener(new CopyMessageLongListener(message));
            if ((resultFile != null) || (actionLabel != null)) {
                Button actionInstall = resultDialog.getButton(-3);
                // Example: a result file "out.jar" disables the button, "out.apk" or a directory
                // leave it enabled, and a custom label without primaryAction disables it.
                if (((resultFile != null) && (resultFile.isFile()) && (!resultFile.getName().endsWith(".apk"))) || (actionLabel != null) && (primaryAction == null)) {
                    actionInstall.setEnabled(false);
                }
                actionInstall.setOnClickListener(new OpenResultListener(activity));
                actionInstall.setOnLongClickListener(new OpenResultLongListener(activity));
            }
        }
        
        /**
         * Order of precedence: primaryAction, then opening a result directory, then installing a
         * result file.
         */
        class OpenResultListener implements View.OnClickListener {
            
            private final MainActivity activity;
            
            OpenResultListener(MainActivity act) {
                activity = act;
            }
            
            @Override
            public void onClick(View v) {
                if (primaryAction != null) {
                    primaryAction.run();
                    return;
                }
                if (resultFile != null) {
                    if (resultFile.isDirectory()) {
                        if (browser == null) {
                            if (activity != null) {
                                activity.openFile(resultFile);
                            } else {
                                Toaster.showMessage(ctx, ctx.getString(R.string.failed_open, resultFile.getAbsolutePath()));
                            }
                        } else {
                            browser.onFileChosen(resultFile);
                        }
                        resultDialog.cancel();
                    } else {
                        // Below API 21 the file is installed at once; otherwise a popup offers a
                        // normal or a session install.
                        if (Build.VERSION.SDK_INT < 21) {
                            FileUtils.installApk(ctx, resultFile, false);
                            resultDialog.cancel();
                        } else {
                            PopupMenu popup = new PopupMenu(ctx, v);
                            // The menu_position preference "0" anchors left; any other value,
                            // including the default "1", anchors right.
                            popup.setGravity(AppSettings.getPrefString(ctx, "menu_position", "1").equals("0") ? Gravity.LEFT : Gravity.RIGHT);
                            popup.getMenu().add(0, 1010, 0, R.string.install).setOnMenuItemClickListener(new InstallMenuListener());
                            popup.getMenu().add(0, 1011, 0, R.string.install_session).setOnMenuItemClickListener(new InstallSessionMenuListener());
                            popup.show();
                        }
                    }
                }
            }
            
            class InstallMenuListener implements MenuItem.OnMenuItemClickListener {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    FileUtils.installApk(ctx, resultFile, false);
                    resultDialog.cancel();
                    return true;
                }
            }
            
            /**
             * Same as InstallMenuListener but passes true to installApk, selecting the session
             * install.
             */
            class InstallSessionMenuListener implements MenuItem.OnMenuItemClickListener {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    FileUtils.installApk(ctx, resultFile, true);
                    resultDialog.cancel();
                    return true;
                }
            }
        }
        
        /**
         * secondaryAction wins. Without a primaryAction, a result file opens its folder, e.g.
         * /out/app.apk opens /out. Otherwise it returns false, so the long press is not consumed.
         */
        class OpenResultLongListener implements View.OnLongClickListener {
            
            private final MainActivity activity;
            
            OpenResultLongListener(MainActivity act) {
                activity = act;
            }
            
            @Override
            public boolean onLongClick(View v) {
                if (secondaryAction != null) {
                    secondaryAction.run();
                    return true;
                }
                if ((primaryAction == null) && (resultFile != null)) {
                    File sendDir = resultFile.isDirectory() ? resultFile : resultFile.getParentFile();
                    if (browser == null) {
                        if (activity != null) {
                            activity.openFile(sendDir);
                        } else {
                            Toaster.showMessage(ctx, ctx.getString(R.string.failed_open, sendDir.getAbsolutePath()));
                        }
                    } else {
                        browser.onFileChosen(sendDir);
                    }
                    resultDialog.cancel();
                    return true;
                }
                return false;
            }
        }
        
        /**
         * Click copies the full log text; the long-click listener below saves the same text to a
         * file through extractFile.
         */
        class CopyMessageListener implements View.OnClickListener {
            
            private final String message;
            
            CopyMessageListener(String msg) {
                message = msg;
            }
            
            @Override
            public void onClick(View v) {
                Toaster.copyToClipboard(ctx, message);
            }
        }
        
        class CopyMessageLongListener implements View.OnLongClickListener {
            
            private final String message;
            
            CopyMessageLongListener(String msg) {
                message = msg;
            }
            
            @Override
            public boolean onLongClick(View v) {
                extractFile(message);
                return true;
            }
        }
    }
    
    /**
     * If the activity went away during the 100 ms delay, the dialog is not shown and
     * dont_kill_my_app is set to true instead.
     */
    class ShowResultRunnable implements Runnable {
        
        private final MainActivity activity;
        
        ShowResultRunnable(MainActivity act) {
            activity = act;
        }
        
        @Override
        public void run() {
            if ((activity != null) && (!activity.isFinishing())) {
                resultDialog.show();
            } else {
                setDontKillApp(true);
            }
        }
    }
    
    /**
     * Runs NOTIFY_INTERVAL after start unless removed first; skips when a notification is already
     * up or ongoing_notification is off (default on), and uses the last log line as the text.
     */
    class StartNotifyRunnable implements Runnable {
        
        @Override
        public void run() {
            if (!ongoing) {
                if (AppSettings.getPrefBoolean(ctx, "ongoing_notification", true)) {
                    String title = ctx.getString(getTitleResId());
                    String message = null;
                    if (logView != null) {
                        message = logView.getLastString();
                    }
                    startOngoingService(title, message, "abstract_task");
                }
            }
        }
    }
    
    /**
     * Runs whenever the progress dialog is cancelled, including the dialog.cancel() in onFinished,
     * so the spin stops and dont_kill_my_app is cleared in both cases.
     */
    class CancelListener implements DialogInterface.OnCancelListener {
        
        @Override
        public void onCancel(DialogInterface arg0) {
            if (spinAnimation != null) {
                spinAnimation.cancel();
            }
            setDontKillApp(false);
        }
    }
    
    /**
     * Shrinks the title icon to 24 dp with a 5 dp right margin and spins it a full turn every 2.5
     * s around its centre until cancelled. It also replaces the positive button's listener so
     * tapping it asks for confirmation instead of closing the dialog.
     */
    class DialogShowListener implements DialogInterface.OnShowListener {
        
        @Override
        public void onShow(DialogInterface di) {
            ImageView image = (ImageView) dialog.findViewById(android.R.id.icon);
            if (image != null) {
                int size = AppUtils.dpToPx(ctx, 24);
                int pad = AppUtils.dpToPx(ctx, 5);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) image.getLayoutParams();
                params.width = size;
                params.height = size;
                params.setMargins(params.leftMargin, params.topMargin, pad, params.bottomMargin);
                image.setLayoutParams(params);
                image.requestLayout();
                spinAnimation = new RotateAnimation(
                    0,
                    360,
                    Animation.RELATIVE_TO_SELF,
                    0.5f,
                    Animation.RELATIVE_TO_SELF,
                    0.5f
                );
                spinAnimation.setInterpolator(new LinearInterpolator());
                spinAnimation.setRepeatCount(Animation.INFINITE);
                spinAnimation.setDuration(2500);
                image.setAnimation(spinAnimation);
                image.startAnimation(spinAnimation);
            }
            dialog.getButton(-1).setOnClickListener(new CancelButtonListener());
        }
        
        class CancelButtonListener implements View.OnClickListener {
            
            @Override
            public void onClick(View p1) {
                new AlertDialog.Builder(ctx)
                    .setTitle(R.string.cancel)
                    .setMessage(R.string.task_cancel_sure)
                    .setPositiveButton(R.string.yes, new ConfirmCancelListener())
                    .setNegativeButton(R.string.no, (DialogInterface.OnClickListener) null)
                    .create().show();
            }
            
            /**
             * Does the cleanup that onFinished would do, since a cancelled task never reaches it.
             * cancel(true) marks the task cancelled so processFiles stops before the next file;
             * the worker is also interrupted, and the progress dialog, browser, pending posts and
             * notification are cleared.
             */
            class ConfirmCancelListener implements DialogInterface.OnClickListener {
                
                @Override
                public void onClick(DialogInterface d, int id) {
                    DirectoryUtils.abort();
                    cancel(true);
                    d.cancel();
                    if (currentThread != null) {
                        currentThread.interrupt();
                    }
                    // An exception while closing the progress dialog is ignored so the toast and
                    // the remaining cleanup still run.
                    try {
                        if ((dialog != null) && (dialog.isShowing())) {
                            dialog.cancel();
                        }
                    } catch (Exception ignored) {}
                    Toaster.show(ctx, R.string.cancel);
                    if (browser != null) {
                        browser.clear();
                    }
                    notifyHandler.removeCallbacksAndMessages(null);
                    if (ongoing) {
                        stopOngoing();
                    }
                }
            }
        }
    }
}
