package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.task.ApkRebuildTask;
import ru.solranor.apktoom.task.FrameworkImportTask;
import ru.solranor.apktoom.view.CustomListView;
import ru.solranor.apktoom.view.PermissionListAdapter;

public class FileUtils {

	/**
	 * Filters names for the file list. When AppSettings.hideFiles is set every name passes;
	 * otherwise names starting with '.' are dropped. charAt(0) expects a non-empty name.
	 */
	static class VisibleFileFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			return AppSettings.hideFiles ? true : name.charAt(0) != '.';
		}

	}

	static class ImportMenuListener implements MenuItem.OnMenuItemClickListener {

		private final Context context;

		private final File file;

		ImportMenuListener(Context context, File file) {
			this.context = context;
			this.file = file;
		}

		/**
		 * Deferred so the import only runs if the confirmation dialog's positive button is
		 * pressed.
		 */
		class ImportRunnable implements Runnable {

			private final Context context;

			private final File file;

			ImportRunnable(Context context, File file) {
				this.context = context;
				this.file = file;
			}

			@Override
			public void run() {
				new SchemeImporter().importFile(context, file);
			}
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			Runnable runnable = new ImportRunnable(context, file);
			AlertDialogHelper adh = new AlertDialogHelper(context);
			adh.setMessage(context.getString(R.string.import_scheme_confirm, file.getAbsolutePath())).setPositiveButton(R.string.yes, runnable).setNegativeButtonText(R.string.cancel).show();
			return true;
		}

	}

	static class CompressMenuItemListener implements MenuItem.OnMenuItemClickListener {

		private final Context context;

		private final File file;

		CompressMenuItemListener(Context context, File file) {
			this.context = context;
			this.file = file;
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Runs on the shared thread pool. If the executor refuses the task, the user gets a
			// retry toast instead of a crash.
			try {
				new FrameworkImportTask(context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
			} catch (RejectedExecutionException reex) {
				Toaster.showToast(context, R.string.error_try_again);
			}
			return true;
		}

	}

	static class NameFilter implements FilenameFilter {

		private final String name;

		NameFilter(String name) {
			this.name = name;
		}

		@Override
		public boolean accept(File dir, String nm) {
			return nm.equals(name);
		}

	}

	static class ExtractLongClickListener implements View.OnLongClickListener {

		private final Context context;

		private final String dir;

		private final ApkInfo apk;

		private final String name;

		private final FileBrowser fb;

		ExtractLongClickListener(Context context, String dir, ApkInfo apk, String name, FileBrowser fb) {
			this.context = context;
			this.dir = dir;
			this.apk = apk;
			this.name = name;
			this.fb = fb;
		}

		@Override
		public boolean onLongClick(View v) {
			String ext = ".png";
			// The local name shadows the field, so the field is read as this.name. Its second
			// '/'-separated segment is used, e.g. "res/icon" gives "icon", so the field must
			// contain at least one '/'. Whitespace becomes '_' after safeFileName.
			String name = FileUtils.getUniqueFileName(context, dir, Toaster.safeFileName(apk.getLabel() + "_v" + apk.getVersionName() + "_" + this.name.split("/")[1]).replaceAll("\\s", "_"), ext, 0);
			File out = BitmapUtils.saveQuantizedPng(BitmapUtils.makeSquare(apk.getIcon()), new File(dir, name));
			Toaster.showLongToast(context, context.getString(R.string.extraction, out.getAbsolutePath()));
			// With a browser callback only its view is cleared; otherwise the main activity
			// restores its tabs.
			if (fb!=null) {
				fb.clear();
			} else {
				MainActivity.applyTheme().restoreTabs();
			}
			return true;
		}

	}

	static class ChooseImageClickListener implements View.OnClickListener {

		private final Context context;

		private final Bitmap[] bitmaps;

		private final ImageView iv;

		private final TextView tv;

		private final CheckBox cb1;

		private final CheckBox cb2;

		ChooseImageClickListener(Context context, Bitmap[] bitmaps, ImageView iv, TextView tv, CheckBox cb1, CheckBox cb2) {
			this.context = context;
			this.bitmaps = bitmaps;
			this.iv = iv;
			this.tv = tv;
			this.cb1 = cb1;
			this.cb2 = cb2;
		}

		/**
		 * Called by the picker once a file is chosen. bitmaps[0] is the slot the scaled preview
		 * (192) is written into. Any load failure leaves the checkboxes hidden and shows an error
		 * toast.
		 */
		class LoadPreviewRunnable implements Runnable {

			private final Bitmap[] bitmaps;

			private final FilePicker picker;

			private final Context context;

			private final ImageView iv;

			private final TextView tv;

			private final CheckBox cb1;

			private final CheckBox cb2;

			LoadPreviewRunnable(Bitmap[] bitmaps, FilePicker picker, Context context, ImageView iv, TextView tv, CheckBox cb1, CheckBox cb2) {
				this.bitmaps = bitmaps;
				this.picker = picker;
				this.context = context;
				this.iv = iv;
				this.tv = tv;
				this.cb1 = cb1;
				this.cb2 = cb2;
			}

			@Override
			public void run() {
				try {
					bitmaps[0] = BitmapUtils.loadScaledBitmap(picker.getPath(), 192);
					BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmaps[0]);
					iv.setImageDrawable(drawable);
					tv.setText(picker.getPath());
					cb1.setVisibility(View.VISIBLE);
					cb2.setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Toaster.showToast(context, R.string.error);
				}
			}

		}

		class BackKeyListener implements DialogInterface.OnKeyListener {

			private final FilePicker picker;

			BackKeyListener(FilePicker picker) {
				this.picker = picker;
			}

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Acts only on the key-up of an uncancelled back press, so one press is handled
				// once. If the picker cannot go back any further, the dialog is dismissed and
				// false is returned.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
					boolean handled = picker.handleBack();
					if (!handled) {
						dialog.dismiss();
					}
					return handled;
				}
				return false;
			}

		}

		@Override
		public void onClick(View v) {
			FilePicker picker = new FilePicker(context);
			picker.setCallback(new LoadPreviewRunnable(bitmaps, picker, context, iv, tv, cb1, cb2));
			picker.setFilter(new String[] { "gif", "png", "jpg", "jpeg", "bmp", "webp" });
			picker.refresh();
			AlertDialog.Builder adb = new AlertDialog.Builder(context);
			adb.a(picker.getView());
			adb.b(picker);
			adb.a(R.string.cancel, null);
			// This is the neutral button. Its real click handler is attached in PickerShowListener
			// once the button exists.
			adb.a("/...", null);
			adb.a(false);
			adb.setOnKeyListener(new BackKeyListener(picker));
			AlertDialog ad = adb.b();
			ad.setOnShowListener(new PickerShowListener(ad, context, picker));
			picker.setDialog(ad);
			ad.show();
		}

		class PickerShowListener implements DialogInterface.OnShowListener {

			private final AlertDialog dialog;

			private final Context context;

			private final FilePicker picker;

			PickerShowListener(AlertDialog dialog, Context context, FilePicker picker) {
				this.dialog = dialog;
				this.context = context;
				this.picker = picker;
			}

			class PickerMenuItemListener implements MenuItem.OnMenuItemClickListener {

				private final FilePicker picker;

				PickerMenuItemListener(FilePicker picker) {
					this.picker = picker;
				}

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// The menu item's title holds the storage root path, so the path is read back
					// from it.
					File file = new File(item.getTitle().toString());
					picker.onFileChosen(file);
					return true;
				}

			}

			class PickerPopupClickListener implements View.OnClickListener {

				private final Context context;

				private final FilePicker picker;

				PickerPopupClickListener(Context context, FilePicker picker) {
					this.context = context;
					this.picker = picker;
				}

				@Override
				public void onClick(View v) {
					// A null result means there is nothing to offer, and no popup is shown.
					String[] storage = getStorageVolumePaths(context);
					if (storage==null) {
						return;
					}
					// Offer each storage root as a jump target for the picker
					PopupMenu pop = new PopupMenu(context, v);
					for (int i=0; i<storage.length; i++) {
						// Item ids start at 1100 and are not read back; the title carries the
						// path.
						pop.getMenu().add(0, i + 1100, 0, storage[i]).setOnMenuItemClickListener(new PickerMenuItemListener(picker));
					}
					pop.show();
				}

			}

			@Override
			public void onShow(DialogInterface di) {
				// Buttons exist only after show(). Replacing the neutral button's View listener
				// here keeps the dialog open when it is pressed.
				dialog.getButton(-3).setOnClickListener(new PickerPopupClickListener(context, picker));
			}

		}

	}

	static class CheckBoxEnableListener implements View.OnClickListener {

		private final CheckBox target;

		private final CheckBox source;

		CheckBoxEnableListener(CheckBox target, CheckBox source) {
			this.target = target;
			this.source = source;
		}

		@Override
		public void onClick(View v) {
			// The target checkbox is usable only while the source is checked.
			target.setEnabled(source.isChecked());
		}

	}

	static class QiconClickListener implements View.OnClickListener {

		private final Context context;

		private final CheckBox cb;

		QiconClickListener(Context context, CheckBox cb) {
			this.context = context;
			this.cb = cb;
		}

		@Override
		public void onClick(View v) {
			// Stores the checkbox state under "qe_qicon" on every click.
			AppSettings.putSetting(context, "qe_qicon", cb.isChecked());
		}

	}

	/**
	 * Fills the shared buttons array on show. Before that, buttons[0] is still null, which is why
	 * the text watchers null-check it.
	 */
	static class PermissionsShowListener implements DialogInterface.OnShowListener {

		private final EditText field;

		private final Button[] buttons;

		private final AlertDialog dialog;

		private final List<String> permissions;

		private final Context context;

		PermissionsShowListener(EditText field, Button[] buttons, AlertDialog dialog, List<String> permissions, Context context) {
			this.field = field;
			this.buttons = buttons;
			this.dialog = dialog;
			this.permissions = permissions;
			this.context = context;
		}

		class PermissionsDismissListener implements DialogInterface.OnClickListener {

			@Override
			public void onClick(DialogInterface d, int which) {

			}

		}

		class PermissionsCancelListener implements DialogInterface.OnCancelListener {

			@Override
			public void onCancel(DialogInterface di) {

			}

		}

		class PermissionsButtonClickListener implements View.OnClickListener {

			private final Context context;

			private final List<String> permissions;

			PermissionsButtonClickListener(Context context, List<String> permissions) {
				this.context = context;
				this.permissions = permissions;
			}

			@Override
			public void onClick(View v) {
				PermissionListAdapter adapter = new PermissionListAdapter(context, permissions, true);
				CustomListView listView = new CustomListView(context);
				listView.setDivider(null);
				listView.setDividerHeight(0);
				listView.setFastScrollEnabled(true);
				listView.setAdapter(adapter);
				AlertDialog dialog = (new AlertDialog.Builder(context)).a(context.getString(R.string.permissions) + " (" + permissions.size() + ")").b(listView).a(R.string.close_cur, new PermissionsDismissListener()).b();
				dialog.setOnCancelListener(new PermissionsCancelListener());
				dialog.show();
			}

		}

		@Override
		public void onShow(DialogInterface di) {
			field.requestFocus();
			field.selectAll();
			buttons[0] = dialog.getButton(-1);
			buttons[1] = dialog.getButton(-2);
			buttons[2] = dialog.getButton(-3);
			// The neutral button lists the selected permissions and is disabled when there are
			// none.
			buttons[2].setEnabled(!permissions.isEmpty());
			buttons[2].setOnClickListener(new PermissionsButtonClickListener(context, permissions));
		}

	}

	static class CopyTextLongClickListener implements View.OnLongClickListener {

		private final Context context;

		private final TextView textView;

		CopyTextLongClickListener(Context context, TextView textView) {
			this.context = context;
			this.textView = textView;
		}

		@Override
		public boolean onLongClick(View v) {
			// Returning true consumes the long click, so no normal click follows.
			Toaster.showToast(context, textView.getText().toString());
			return true;
		}

	}

	static class SignatureSaveClickListener2 implements DialogInterface.OnClickListener {

		private final String dir;

		private final Context context;

		private final EditText label;

		private final ApkInfo apk;

		private final EditText pkg;

		private final EditText verName;

		private final EditText verCode;

		private final int max;

		private final Spinner minsdk;

		private final Spinner maxsdk;

		private final Spinner inst;

		private final FileBrowser callback;

		private final Spinner confl;

		private final CheckBox cb1;

		private final CheckBox cb2;

		private final CheckBox cb3;

		private final CheckBox cb4;

		private final Bitmap[] bitmaps;

		private final CheckBox cb5;

		private final CheckBox cb6;

		private final String spec;

		private final List<String> selectedPerms;

		private final String secIcon;

		private final CheckBox banner;

		private final File file;

		SignatureSaveClickListener2(String dir, Context context, EditText label, ApkInfo apk, EditText pkg, EditText verName, EditText verCode, int max, Spinner minsdk, Spinner maxsdk, Spinner inst, FileBrowser callback, Spinner confl, CheckBox cb1, CheckBox cb2, CheckBox cb3, CheckBox cb4, Bitmap[] bitmaps, CheckBox cb5, CheckBox cb6, String spec, List<String> selectedPerms, String secIcon, CheckBox banner, File file) {
			this.dir = dir;
			this.context = context;
			this.label = label;
			this.apk = apk;
			this.pkg = pkg;
			this.verName = verName;
			this.verCode = verCode;
			this.max = max;
			this.minsdk = minsdk;
			this.maxsdk = maxsdk;
			this.inst = inst;
			this.callback = callback;
			this.confl = confl;
			this.cb1 = cb1;
			this.cb2 = cb2;
			this.cb3 = cb3;
			this.cb4 = cb4;
			this.bitmaps = bitmaps;
			this.cb5 = cb5;
			this.cb6 = cb6;
			this.spec = spec;
			this.selectedPerms = selectedPerms;
			this.secIcon = secIcon;
			this.banner = banner;
			this.file = file;
		}

		@Override
		public void onClick(DialogInterface d, int which) {
			// Each rebuild gets a fresh hidden temp folder named by the current time. mkdir fails
			// if the folder already exists or dir is missing, and nothing is started then.
			File dest = new File(dir + File.separator + ".AM_TempQE_" + System.currentTimeMillis());
			boolean md_ok = dest.mkdir();
			if (!md_ok) {
				Toaster.showLongToast(context, context.getString(R.string.error));
				return;
			}
			// Values left unchanged from the original APK are passed as null / 0
			String appName = label.getText().toString();
			if (Toaster.isBlank(appName) || appName.equals(apk.getLabel())) {
				appName = null;
			}
			String pkgName = pkg.getText().toString();
			// Same package-name rule as ForegroundColorWatcher: at most 127 characters, only
			// letters, digits, '.' and '_'.
			if (Toaster.isBlank(pkgName) || pkgName.length()>127 || !pkgName.matches("[a-zA-Z0-9\\._]+") || pkgName.equals(apk.getPackageName())) {
				pkgName = null;
			}
			String versionName = verName.getText().toString();
			if (Toaster.isBlank(versionName) || versionName.equals(apk.getVersionName())) {
				versionName = null;
			}
			int verCode_tmp, versionCode;
			if (Toaster.isEmpty(verCode.getText())) {
				verCode_tmp = 0;
			} else {
				try {
					// A non-numeric or out-of-int-range code falls back to 0, which means "keep
					// the existing one".
					verCode_tmp = Math.abs(Integer.parseInt(verCode.getText().toString()));
				} catch (Exception e) {
					verCode_tmp = 0;
				}
			}
			if (verCode_tmp==apk.getVersionCode()) {
				versionCode = 0;
			} else {
				versionCode = verCode_tmp;
			}
			// Spinner positions count down from max, e.g. max 34 and position 13 give 21. A value
			// equal to the APK's own is sent as 0.
			int tmp2 = max - minsdk.getSelectedItemPosition();
			int sdk_min = tmp2==apk.getPrimaryAbi() ? 0 : tmp2;
			tmp2 = max - maxsdk.getSelectedItemPosition();
			int sdk_max = tmp2==apk.getSecondaryAbi() ? 0 : tmp2;
			int sigPos = inst.getSelectedItemPosition();
			AppSettings.putSetting(context, "selected_signature", sigPos);
			ApkRebuildTask qe = new ApkRebuildTask(context, callback);
			qe.setAppLabel(appName);
			qe.setLabelRef(Toaster.isBlank(apk.getManifestName()) ? null : apk.getManifestName());
			qe.setLabelRefAlt(Toaster.isBlank(apk.getSignatureName()) ? null : apk.getSignatureName());
			qe.setNewPackage(pkgName);
			qe.setOldPackage(apk.getPackageName());
			qe.setVersionName(versionName);
			qe.setVersionCode(versionCode);
			qe.setMinSdk(sdk_min);
			qe.setTargetSdk(sdk_max);
			qe.setInstallLocation(confl.getSelectedItemPosition());
			qe.setSplitRequired(cb1.isChecked());
			qe.setDebuggable(cb2.isChecked());
			qe.setTestOnly(cb3.isChecked());
			qe.setRemoveSharedUserId(cb4.isChecked());
			qe.setIcon(bitmaps[0]);
			qe.setProcessXml(cb5.isChecked());
			// The default quantizer only applies when cb5 is checked as well.
			qe.setUseDefaultQuantizer(cb6.isChecked() && cb5.isChecked());
			qe.setIconSpec(spec);
			qe.setIconSize(apk.getIconRes());
			qe.setConflictMode(sigPos);
			qe.setPermissionNames(selectedPerms);
			qe.setPngPaths(apk.getIconVariants());
			qe.setXmlPaths(apk.getRoundIconVariants());
			// The second icon spec is only passed when it differs from the first.
			if (!spec.equals(secIcon)) {
				qe.setSecondIconSpec(secIcon);
				qe.setMaxSdk(apk.getRoundIconRes());
			}
			qe.setAddBanner(banner.isChecked());
			try {
				// The output goes into the temp folder under the input file's name. The dialog is
				// dismissed even if the executor rejects the task.
				qe.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file.getAbsolutePath(), dest.getAbsolutePath() + File.separator + file.getName());
			} catch (RejectedExecutionException reex) {
				Toaster.showToast(context, R.string.error_try_again);
			}
			d.dismiss();
		}

	}

	static class DefaultKeyLongClickListener2 implements View.OnLongClickListener {

		private final String[] keys;

		private final Context context;

		private final Spinner spinner;

		private final String[] values;

		DefaultKeyLongClickListener2(String[] keys, Context context, Spinner spinner, String[] values) {
			this.keys = keys;
			this.context = context;
			this.spinner = spinner;
			this.values = values;
		}

		class DefaultKeyClickListener implements DialogInterface.OnClickListener {

			private final Context context;

			private final String[] keys;

			private final Spinner spinner;

			private final String[] values;

			DefaultKeyClickListener(Context context, String[] keys, Spinner spinner, String[] values) {
				this.context = context;
				this.keys = keys;
				this.spinner = spinner;
				this.values = values;
			}

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The chosen key is stored both in settings and in memory before the keys are
				// reloaded.
				AppSettings.putSetting(context, "default_key", keys[which]);
				AppSettings.defaultKey = keys[which];
				try {
					AppSettings.loadKeys(context.getAssets(), context.getFilesDir());
					String base = context.getString(R.string.default_signature_file);
					int pos = spinner.getSelectedItemPosition();
					// Only the first entry starting with the default-signature label is renamed to
					// "<label> (<key>)" and selected. If none matches, the previous selection is
					// kept. The values array is changed in place.
					for (int i=0; i<values.length; i++) {
						if (values[i].startsWith(base)) {
							values[i] = base + " (" + AppSettings.defaultKey + ")";
							pos = i;
							break;
						}
					}
					ArrayAdapter<String> adapter = new ArrayAdapter<String>( context, android.R.layout.simple_spinner_dropdown_item, values);
					spinner.setAdapter(adapter);
					spinner.setSelection(pos);
				} catch (Exception e) {
					Toaster.showToast(context, R.string.error);
				}
				dialog.dismiss();
			}

		}

		@Override
		public boolean onLongClick(View v) {
			// -1 leaves no item checked when the stored default key is not in the list.
			int checkedItem = -1;
			for (int i=0;i<keys.length;i++) {
				if (keys[i].equals(AppSettings.defaultKey)) {
					checkedItem = i;
					break;
				}
			}
			AlertDialog dialog = (new AlertDialog.Builder(context)).a(R.string.default_key).setSingleChoiceItems(keys, checkedItem, new DefaultKeyClickListener(context, keys, spinner, values)).a(R.string.cancel, null).b();
			dialog.show();
			return true;
		}

	}

	static class SignatureDialogShowListener implements DialogInterface.OnShowListener {

		private final AlertDialog dialog;

		private final Context context;

		SignatureDialogShowListener(AlertDialog dialog, Context context) {
			this.dialog = dialog;
			this.context = context;
		}

		class ItemCheckListener implements AdapterView.OnItemClickListener {

			private final ListView list;

			private final Button button;

			ItemCheckListener(ListView list, Button button) {
				this.list = list;
				this.button = button;
			}

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				boolean enable = false;
				for (int i=0; i<list.getCount(); i++) {
					if (list.isItemChecked(i)) {
						enable = true;
						break;
					}
				}
				button.setEnabled(enable);
			}

		}

		class ToggleAllClickListener implements View.OnClickListener {

			private final ListView list;

			private final Button button;

			ToggleAllClickListener(ListView list, Button button) {
				this.list = list;
				this.button = button;
			}

			@Override
			public void onClick(View v) {
				// Inverts every item. The positive button stays enabled if any item ends up
				// checked.
				boolean enable = false;
				for (int i=0; i<list.getCount(); i++) {
					boolean val = !list.isItemChecked(i);
					list.setItemChecked(i, val);
					if (val) enable = true;
				}
				button.setEnabled(enable);
			}

		}

		class SelectAllLongClickListener implements View.OnLongClickListener {

			private final ListView list;

			private final Button button;

			SelectAllLongClickListener(ListView list, Button button) {
				this.list = list;
				this.button = button;
			}

			@Override
			public boolean onLongClick(View v) {
				// A long press checks every item, so the positive button is always enabled
				// afterwards.
				for (int i=0; i<list.getCount(); i++) {
					list.setItemChecked(i, true);
				}
				button.setEnabled(true);
				return true;
			}

		}

		@Override
		public void onShow(DialogInterface d) {
			Button button = dialog.getButton(-1);
			ListView list = dialog.getListView();
			String lang = AppUtils.getLanguage(context).toUpperCase();
			// The ABI is normalized to the split naming, e.g. "arm64-v8a" becomes "ARM64_V8A" and
			// matches "split_config.arm64_v8a.apk". The comparison is case-insensitive because
			// both sides are upper-cased.
			String cpu = AppSettings.cpuAbi.replace("-", "_").toUpperCase();
			String dpi = AppUtils.getDensityBucket(context);
			boolean enable = false;
			// Pre-select the base APK and the splits matching this device's language, ABI and density
			for (int i=0; i<list.getCount(); i++) {
				String value = list.getItemAtPosition(i).toString().toUpperCase();
				if (value.equals("BASE.APK") || value.endsWith("." + lang + ".APK") || value.endsWith("." + cpu + ".APK") || value.endsWith("." + dpi + ".APK")) {
					list.setItemChecked(i, true);
					enable = true;
				}
			}
			// The positive button is enabled only while at least one split is checked.
			button.setEnabled(enable);
			list.setOnItemClickListener(new ItemCheckListener(list, button));
			Button toggle = dialog.getButton(-3);
			toggle.setOnClickListener(new ToggleAllClickListener(list, button));
			toggle.setOnLongClickListener(new SelectAllLongClickListener(list, button));
		}

	}

	static class IntegerTextWatcher implements TextWatcher {

		private final Button[] buttons;

		IntegerTextWatcher(Button[] buttons) {
			this.buttons = buttons;
		}

		/**
		 * Old red spans are removed first and the button is re-enabled, so every edit is judged
		 * afresh. Empty text is accepted. Anything Integer.parseInt rejects, including values
		 * beyond int range such as "3000000000", is marked red and disables buttons[0].
		 */
		@Override
		public void afterTextChanged (Editable s) {
			Class fcsClass = null;
			try {
				fcsClass = Class.forName("android.text.style.ForegroundColorSpan");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			Toaster.removeSpans(s, fcsClass);
			if (buttons[0]!=null) buttons[0].setEnabled(true);
			if (s.length() == 0) {
				return;
			}
			boolean faulty = false;
			try {
				Integer.parseInt(s.toString());
			} catch (Exception e) {
				faulty = true;
			}
			if (faulty) {
				s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (buttons[0]!=null) buttons[0].setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count) {

		}

	}

	static class ForegroundColorWatcher implements TextWatcher {

		private final Button[] buttons;

		ForegroundColorWatcher(Button[] buttons) {
			this.buttons = buttons;
		}

		@Override
		public void afterTextChanged (android.text.Editable s) {
			Class fcsClass = null;
			try {
				fcsClass = Class.forName("android.text.style.ForegroundColorSpan");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			Toaster.removeSpans(s, fcsClass);
			if (buttons[0]!=null) buttons[0].setEnabled(true);
			if (s.length() == 0) {
				return;
			}
			// Marks the text red and disables buttons[0] when it is over 127 characters or
			// contains anything other than letters, digits, '.' and '_'.
			if (s.length() > 127 || !s.toString().matches("[a-zA-Z0-9\\._]+")) {
				s.setSpan(new ForegroundColorSpan(Color.RED), 0, s.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				if (buttons[0]!=null) buttons[0].setEnabled(false);
			}
		}

		@Override
		public void beforeTextChanged (CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged (CharSequence s, int start, int before, int count) {

		}

	}

}
