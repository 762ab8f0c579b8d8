/*
 * Lets the user replace the aapt or aapt2 binary the app runs. A click opens a dialog listing the
 * two tools plus one or two download entries: picking a tool opens a file browser whose chosen
 * file is copied into the app's bin folder and recorded in AppSettings, a download entry hands off
 * to the binary load dialog, the neutral button reinstalls bundled binaries and the negative
 * button opens a server picker. The context field is set in onClick and read by every nested
 * listener, so they work only after a click.
 */
package ru.solranor.apktoom.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.FileBrowserList;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;

public class ChangeToolsPreference extends CustomPreference {
	
	/**
	 * Assigned only in onClick; the constructor leaves it null.
	 */
	private Context context;

	public ChangeToolsPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	// Removes the bundled binaries of the tool and installs the chosen file as the user binary
	private void installTool(File source, String toolName) throws IOException {
		// For toolName "aapt" these are bin/aapt, bin/aapt_64 and bin/aapt_usr under the app's
		// files directory; all three are removed and only the _usr file is written again.
		final File toolBin = new File(context.getFilesDir(), "bin/" + toolName),
		APTBin64 = new File(context.getFilesDir(), "bin/" + toolName + "_64"),
		APTBinUser = new File(context.getFilesDir(), "bin/" + toolName + "_usr");

		if (APTBin64.exists()) {
			APTBin64.delete();
		}
		if (APTBinUser.exists()) {
			APTBinUser.delete();
		}
		if (toolBin.exists()) {
			toolBin.delete();
		}
		// Recreates the bin folder if needed, since FileOutputStream cannot create a file whose
		// parent directory is missing.
		toolBin.getParentFile().mkdirs();

		// The nested try/finally closes the output before the input; an IOException from opening
		// or copying propagates after every stream opened so far is closed.
		final InputStream is = new FileInputStream(source);
		try {
			final OutputStream os = new FileOutputStream(APTBinUser);
			try {
				IOUtils.copy(is, os);

			} finally {
				os.close();
			}
		} finally {
			is.close();
		}
		APTBinUser.setExecutable(true);
		// Only aapt and aapt2 update a stored path; for any other name the file is copied but no
		// AppSettings path is set.
		if (toolName.equals("aapt")) {
			AppSettings.aaptPath = APTBinUser.getAbsolutePath();
		} else if (toolName.equals("aapt2")) {
			AppSettings.aapt2Path = APTBinUser.getAbsolutePath();
		}
	}
	
	class ToolsResetListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface p1, int p2) {
			// On success, 64-bit ABIs also get the load dialog preference set and the download
			// dialog shown; the toast reports the outcome either way.
			if (AppSettings.reinstallBinaries()) {
				if (AppSettings.cpuAbi.equals("arm64-v8a") || AppSettings.cpuAbi.equals("x86-64") || AppSettings.cpuAbi.equals("x86_64"))  {
					AppSettings.setPrefBoolean(context, "load_aapts_dialog", true);
					AppSettings.showBinaryLoadDialog(context, true, AppSettings.cpuAbi);
				}
	            Toaster.showToast(context, R.string.success);
			} else {
	            Toaster.showToast(context, R.string.error);
			}
			p1.dismiss();
        }
	}

	
	class ToolsChoiceListener implements DialogInterface.OnClickListener {

		private final String mode;
		private final String[] items;

		ToolsChoiceListener(String mode, String[] items) {
			this.mode = mode;
			this.items = items;
		}

		/**
		 * Runs as the browser callback once a file is picked; items[index] is used as the tool
		 * name, so index is 0 or 1 here.
		 */
		class InstallRunnable implements Runnable {

			private final FileBrowserList browser;
			private final String[] items;
			private final int index;

			InstallRunnable(FileBrowserList browser, String[] items, int index) {
				this.browser = browser;
				this.items = items;
				this.index = index;
			}

			@Override
			public void run() {
				try {
					installTool(new File(browser.getPath()), items[index]);
					Toaster.showMessage(context, context.getString(R.string.complete));
				} catch (Exception e) {
					Toaster.showMessage(context, context.getString(R.string.error));
				}
			}
		}

		class BackKeyListener implements DialogInterface.OnKeyListener {

			private final FileBrowserList browser;

			BackKeyListener(FileBrowserList browser) {
				this.browser = browser;
			}

			@Override
			public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent e) {
				// Acts only on the release of an uncancelled back press, so each press is handled
				// once; going up a folder consumes it, and at the top the dialog is dismissed.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (e.getAction() == KeyEvent.ACTION_UP) && !(e.isCanceled())) {
					if (browser.goUp()) {
						return true;
					} else {
						dlg.dismiss();
						return false;
					}
				} else {
					return false;
				}
			}
		}	

		class BrowserShowListener implements DialogInterface.OnShowListener {

			private final FileBrowserList browser;
			private final AlertDialog dialog;

			BrowserShowListener(AlertDialog dialog, FileBrowserList browser) {
				this.dialog = dialog;
				this.browser = browser;
			}

			class PopupOpenListener implements View.OnClickListener {

				private final FileBrowserList browser;

				PopupOpenListener(FileBrowserList browser) {
					this.browser = browser;
				}

				@Override
				public void onClick(View v) {
					// With no storage volumes the button does nothing.
					String[] paths = FileUtils.getStorageVolumePaths(context);
					if (paths == null) {
						return;
					}
					PopupMenu popupMenu = new PopupMenu(context, v);
					boolean alignLeft = AppSettings.getPrefString(context, "menu_position", "1").equals("0");
					popupMenu.setGravity(alignLeft ? Gravity.LEFT : Gravity.RIGHT);
					// Each volume path becomes a menu item whose title is read back as the folder
					// to open when it is clicked.
					for (int i = 0; i < paths.length; i++) {
						MenuItem item = popupMenu.getMenu().add(Menu.NONE, 1100 + i, Menu.NONE, paths[i]);
						item.setOnMenuItemClickListener(new FileMenuItemListener(browser));
					}
					popupMenu.show();
				}

				class FileMenuItemListener implements MenuItem.OnMenuItemClickListener {

					private final FileBrowserList browser;

					FileMenuItemListener(FileBrowserList browser) {
						this.browser = browser;
					}

					@Override
					public boolean onMenuItemClick(MenuItem p1) {
						File root = new File(p1.getTitle().toString());
						browser.open(root);
						return true;
					}
				}
			}

			@Override
			public void onShow(DialogInterface p1) {
				// Setting the listener on the button after the dialog is shown replaces the
				// default handler, so choosing a volume keeps the browser dialog open.
				dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener(new PopupOpenListener(browser));
			}
		}

		@Override
		public void onClick(DialogInterface p1, int which) {
			// Items 0 and 1 are tool names; 2 downloads for mode, and 3, present only on 64-bit
			// ABIs, downloads for the device ABI itself.
			if (which > 1) {
				// Server				
				AppSettings.showBinaryLoadDialog(context, false, which == 2 ? mode: AppSettings.cpuAbi);
			} else {
				// File
				FileBrowserList browser = new FileBrowserList(context);
				InstallRunnable callback = new InstallRunnable(browser, items, which);
				browser.enableShowAll();
				browser.setCallback(callback);
				browser.setTitlePattern("%s (" + items[which] + ")");
				browser.reload();
				AlertDialog.Builder b = new AlertDialog.Builder(context);
				b.setTitle(browser.getFileName() + " (" + items[which] + ")");
				b.setView(browser);
				b.setPositiveButton(R.string.cancel, null);
				b.setNeutralButton("/...", null);
				// Not cancelable, so back presses are left to BackKeyListener, which dismisses the
				// dialog only at the top folder.
				b.setCancelable(false);
				b.setOnKeyListener(new BackKeyListener(browser));
				AlertDialog fileBrowserDialog = b.create();
				fileBrowserDialog.setOnShowListener(new BrowserShowListener(fileBrowserDialog, browser));
				browser.setDialog(fileBrowserDialog);

				fileBrowserDialog.show();
				p1.dismiss();
			}
		}
	}
	
	class ServerDialogShowListener implements DialogInterface.OnShowListener {

        private final AlertDialog dialog;
		
		ServerDialogShowListener(AlertDialog dialog) {
			this.dialog = dialog;
		}

		class ServerClickListener implements View.OnClickListener {

			class ServerChoiceListener implements DialogInterface.OnClickListener {

				@Override
				public void onClick(DialogInterface p1, int p2) {
					// Stores the chosen index, so the order of the mirrors array decides which
					// server a saved value means.
					AppSettings.setPrefInt(context, "aapts_server", p2);
					p1.cancel();
				}
			}

			@Override
			public void onClick(View p1) {
				String[] mirrors = new String[]{"githubusercontent.com", "mirror-one.example", "mirror-two.example", "beget.tech"};
				final AlertDialog.Builder serverDialog = new AlertDialog.Builder(context);
				serverDialog.setTitle(R.string.server);
				serverDialog.setSingleChoiceItems(mirrors, AppSettings.getPrefInt(context, "aapts_server", 0), new ServerChoiceListener());
				serverDialog.setPositiveButton(R.string.cancel, null);
				AlertDialog dialog = serverDialog.create();
				dialog.show();
			}
		}

		@Override
		public void onShow(DialogInterface p1) {
			// The negative button is labelled server; replacing its listener after showing keeps
			// the tool dialog open while the server picker is used.
			Button open = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
			open.setOnClickListener(new ServerClickListener());
		}
    }
	
    @Override
    protected void onClick() {
        context = getContext();
        // Any ABI beginning with x86 gives x86 and every other ABI gives armeabi-v7a, e.g.
        // arm64-v8a yields armeabi-v7a.
        String mode = AppSettings.cpuAbi.startsWith("x86") ? "x86": "armeabi-v7a";
        final String[] items;
		if (AppSettings.cpuAbi.equals("arm64-v8a") || AppSettings.cpuAbi.equals("x86-64") || AppSettings.cpuAbi.equals("x86_64"))  {
			items = new String[]{"aapt", "aapt2", context.getString(R.string.down_for, mode), context.getString(R.string.down_for, AppSettings.cpuAbi)};
		} else {
			items = new String[]{"aapt", "aapt2", context.getString(R.string.down_for, mode)};
		}
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.mtool_repl);
        builder.setPositiveButton(R.string.cancel, null);
        builder.setNegativeButton(R.string.server, null);
        builder.setNeutralButton(R.string.search_reset, new ToolsResetListener());
        builder.setItems(items, new ToolsChoiceListener(mode, items));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new ServerDialogShowListener(dialog));
        dialog.show();
    }
}
