/*
 * Checks an APK file in the background and then either installs it or explains why it failed and
 * offers other actions. onPreExecute shows a wait dialog that cannot be cancelled. doInBackground
 * runs checkApk, which stores the file, the parsed ApkInfo and any failure text in fields.
 * onPostExecute passes the Boolean to showResult, which closes the wait dialog. On success it
 * installs at once; on failure it shows the message with Install, Cancel and an options button.
 * Every inner listener reads those same fields, so they rely on checkApk having assigned them.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import androidx.appcompat.app.AlertDialog;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.ApkInfo;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;

public class ApkCheckTask extends AsyncTask {

	/**
	 * versionLow is set only by checkApk on a downgrade and later picks the install path in
	 * InstallClickListener; installAfter chooses SplitInstallTask2 over FileUtils.installApk.
	 */
	private boolean ignoreVersion, versionLow, installAfter;
	private Context context;
	private File file;
	/**
	 * Assigned at the start of checkApk, even when loading fails; the neutral button is enabled
	 * only when it reports loaded.
	 */
	private ApkInfo apk;
	/**
	 * Failure text shown by showResult; a passing check leaves it unset.
	 */
	private String message;
	/**
	 * The wait dialog from onPreExecute, closed by showResult.
	 */
	private AlertDialog dialog;

	public ApkCheckTask(Context context, boolean ignoreVersion, boolean installAfter) {
		this.context = context;
		this.ignoreVersion = ignoreVersion;
		this.versionLow = false;
		this.installAfter = installAfter;
	}

	/**
	 * Order matters. A file that fails to load, then one with no signatures, is rejected. A
	 * package not yet installed passes with no version or signature comparison. For an installed
	 * package, a lower versionCode is rejected unless ignoreVersion is set. Then every id from
	 * getInstalledSignatureHashes must be among this file's signature hashes. Only files[0] is used. On false,
	 * message holds the text for the user.
	 */
	protected Boolean checkApk(File[] files) {
		file = files[0];
		apk = new ApkInfo(context, file);
		if (!apk.isLoaded()) {
			message = context.getString(R.string.mapk_damage);
			return false;
		}
		HashSet<Integer> signs = FileUtils.getSignatureHashes(context, file.getAbsolutePath());
		if (signs.isEmpty()) {
			message = context.getString(R.string.mapk_nosign);
			return false;
		}
		if (!FileUtils.isPackageInstalled(apk.getPackageName(), apk.getPackageManager())) {
			return true;
		}
		// Equal version codes pass. Only a strictly lower one sets versionLow, which later sends
		// Install through installApk.
		if (!ignoreVersion) {
			// If getPackageInfo throws NameNotFoundException, the version test is skipped silently
			// and the signature comparison below still runs.
			try {
				PackageInfo packageInfo = apk.getPackageManager().getPackageInfo(apk.getPackageName(), 0);
				if (apk.getVersionCode() < packageInfo.versionCode) {
					versionLow = true;
					message = context.getString(R.string.mapk_version_low, apk.getVersionName() + "-" + apk.getVersionCode(), packageInfo.versionName + "-" + packageInfo.versionCode);
					return false;
				}
			} catch (PackageManager.NameNotFoundException nnfe) {}
		}
		// containsAll on an empty installed set is true, so the check passes when no installed
		// hashes come back. Example: installed {A} against file {A,B} passes; installed {A,B}
		// against file {A} fails.
		if (!signs.containsAll(FileUtils.getInstalledSignatureHashes(context, apk.getPackageName()))) {
			message = context.getString(R.string.mapk_sign_fail);
			return false;
		}
		return true;
	}

	/**
	 * index is the position in the list built by OptionsClickListener: 0 sign, 1 verify, 2 store
	 * page; 3 to 5 exist only when the package is installed. popup is the failure dialog.
	 */
	private void runOption(int index, AlertDialog popup) {
		switch (index) {
			case 0:
				// Only ids[0] reaches loadSigningKeys; the whole array goes to
				// showSignatureDialog.
				int[] ids = new int[]{1, 2};
				ApplySignatureRunnable applySignatureRunnable = new ApplySignatureRunnable(ids);
				popup.cancel();
				// With the custom_signature_file preference on, the signature dialog receives the
				// runnable; otherwise it runs 100 ms after the popup is cancelled.
				if (AppSettings.getPrefBoolean(context, "custom_signature_file", false)) {
					FileUtils.showSignatureDialog(context, ids, applySignatureRunnable, null);
				} else new Handler().postDelayed(applySignatureRunnable, 100);
				break;
			case 1:
				HashVerifyTask hvt = new HashVerifyTask(context);
				// The verify task reports against the same file that was checked.
				hvt.setResultFile(file);
				try {
					hvt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
				} catch (RejectedExecutionException rre) {
					Toaster.showToast(context, R.string.error_try_again);
				}
				break;
			case 2:
				AppUtils.openPlayStore(context, apk.getPackageName());
				break;
			case 3:
				AppUtils.openAppSettings(context, apk.getPackageName());
				break;
			case 4:
				AppUtils.launchApp(context, apk.getPackageName());
				break;
			case 5:
				AppUtils.uninstallApp(context, apk.getPackageName());
				break;
		}
	}

	protected void showResult(Boolean result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
		// Guards against fields that checkApk never assigned; a generic error replaces the dialog.
		if (file == null || apk == null) {
			Toaster.showError(context, context.getString(R.string.error));
			return;
		}
		if (result) {
			if (installAfter) {
				try {
					new SplitInstallTask2(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
				} catch (RejectedExecutionException rre) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			} else FileUtils.installApk(context, file);
			return;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.install, new InstallClickListener());
		// No listener here. ButtonShowListener attaches one on show, because getButton returns the
		// buttons only once the dialog is shown.
		builder.setNeutralButton(R.string.mshow_more_options, null);
		AlertDialog popup = builder.create();
		popup.setOnShowListener(new ButtonShowListener(popup));
		// The failure dialog is shown after a 100 ms delay through ShowDialogRunnable.
		new Handler().postDelayed(new ShowDialogRunnable(popup), 100);
	}

	@Override
	protected Object doInBackground(Object[] p1) {
		// The raw AsyncTask passes Object[], so the elements are copied into a File[]; an element
		// that is not a File throws ArrayStoreException.
		return checkApk(java.util.Arrays.copyOf(p1, p1.length, File[].class));
	}

	@Override
	protected void onPostExecute(Object p1) {
		showResult((Boolean) p1);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		View progress = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		((TextView) progress.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
		// Not cancellable, so only showResult closes it.
		dialog = new AlertDialog.Builder(context).setView(progress).setCancelable(false).create();
		dialog.show();
	}

	class ShowDialogRunnable implements Runnable {

		private AlertDialog dialog;

		ShowDialogRunnable(AlertDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void run() {
			dialog.show();
		}

	}

	class ButtonShowListener implements DialogInterface.OnShowListener {

		private AlertDialog dialog;

		ButtonShowListener(AlertDialog dialog) {
			this.dialog = dialog;
		}

		@Override
		public void onShow(DialogInterface p1) {
			// The neutral button opens the list of extra options instead of closing the dialog
			Button neutral = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			// Disabled for a damaged file, because every option uses the package name from apk.
			neutral.setEnabled(apk.isLoaded());
			neutral.setOnClickListener(new OptionsClickListener(dialog));
		}

		class OptionsClickListener implements View.OnClickListener {

			private AlertDialog dialog;

			OptionsClickListener(AlertDialog dialog) {
				this.dialog = dialog;
			}

			@SuppressWarnings("unchecked")
			@Override
			public void onClick(View p1) {
				List items = new ArrayList();
				items.add(context.getString(R.string.sign));
				items.add(context.getString(R.string.verify));
				items.add(context.getString(R.string.gplay));
				// The installed-only entries come last, so indices 0 to 2 stay fixed for runOption
				// and the long-click handler.
				if (FileUtils.isPackageInstalled(apk.getPackageName(), apk.getPackageManager())) {
					items.add(context.getString(R.string.about));
					items.add(context.getString(R.string.launch_app));
					items.add(context.getString(R.string.delete));
				}
				AlertDialog o = new AlertDialog.Builder(context).setItems((String[]) items.toArray(new String[items.size()]), new OptionSelectListener(dialog)).setCancelable(true).create();
				o.setOnShowListener(new ListShowListener(o));
				o.show();
			}

			class ListShowListener implements DialogInterface.OnShowListener {

				private AlertDialog dialog;

				ListShowListener(AlertDialog dialog) {
					this.dialog = dialog;
				}

				@Override
				public void onShow(DialogInterface p1) {
					// Long-pressing entry 2 shows the store link as text; any other position
					// returns false, so the long press is not consumed.
					dialog.getListView().setOnItemLongClickListener(new ItemLongClickListener());
				}

				class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

					@Override
					public boolean onItemLongClick(AdapterView<?> p1, View p2, int p3, long p4) {
						boolean res = true;
						switch (p3) {
							case 2:
								String link = String.format("https://play.google.com/store/apps/details?id=%s", apk.getPackageName());
								Toaster.showText(context, link);
								break;
							default:
								res = false;
						}
						return res;
					}

				}

			}

			class OptionSelectListener implements DialogInterface.OnClickListener {

				private AlertDialog dialog;

				OptionSelectListener(AlertDialog dialog) {
					this.dialog = dialog;
				}

				@Override
				public void onClick(DialogInterface p1, int p2) {
					// runOption gets the outer failure dialog so signing can cancel it; the list
					// then dismisses itself.
					runOption(p2, dialog);
					p1.dismiss();
				}

			}

		}

	}

	class InstallClickListener implements DialogInterface.OnClickListener {

		@Override
		public void onClick(DialogInterface p1, int p2) {
			// A downgrade passes versionLow to installApk. Otherwise this takes the
			// same install path as a passing check.
			if (versionLow) {
				// The downgrade path hands both flags to installApk instead of starting
				// SplitInstallTask2 directly.
				FileUtils.installApk(context, file, versionLow, installAfter);
			} else if (installAfter) {
				try {
					new SplitInstallTask2(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
				} catch (RejectedExecutionException rre) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			} else FileUtils.installApk(context, file);
		}

	}

	class ApplySignatureRunnable implements Runnable {

		private int[] ids;

		ApplySignatureRunnable(int[] ids) {
			this.ids = ids;
		}

		@Override
		public void run() {
			// The callback starts SignTask on the checked file whatever the signed flag says.
			ApkSignHelper.loadSigningKeys(context, ids[0], new SignatureCallback());
		}

		class SignatureCallback implements ApkSignHelper.SignCallback {

			@Override
			public void onSigned(ApkSignHelper asign, boolean signed) {
				try {
					new SignTask(context, null, asign).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File[]{file});
				} catch (RejectedExecutionException rre) {
					Toaster.showToast(context, R.string.error_try_again);
				}
			}

		}

	}

}
