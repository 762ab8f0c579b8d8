package ru.solranor.apktoom.task;

import android.content.Context;
import android.content.Intent;

import java.io.File;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;

/**
 * APKM -> APKS. An .apkm that is not a plain zip is an encrypted container that only the companion
 * plug-in (this app's package plus ".unapkm") can open, so the conversion is handed to it: the
 * plug-in is started with the .apkm (read access granted) and the path of the .apks to write in
 * the extra "output". This app reads no part of the container itself. Without the plug-in the
 * task reports it and fails.
 *
 * From the file browser the .apks goes next to the .apkm; from a VIEW intent (isTemp) the .apkm
 * is a copy in the cache, and the .apks, named after the original, goes to the output directory.
 */
public class ApksConvertTask extends AbstractTask {

	private final Context context;

	private final String name;

	private final boolean isTemp;

	public ApksConvertTask(Context context, FileBrowser browser) {
		super(context, browser);
		this.context = context;
		this.name = null;
		this.isTemp = false;
	}

	public ApksConvertTask(Context context, String name, boolean isTemp) {
		super(context, null);
		this.context = context;
		this.name = name;
		this.isTemp = isTemp;
	}

	@Override
	protected int getTitleResId() {
		return R.string.to_apks;
	}

	@Override
	protected boolean processFile(File apkm) {
		String plugin = context.getPackageName() + ".unapkm";
		if (!FileUtils.isPackageInstalled(plugin, context.getPackageManager())) {
			error(R.string.mapp_down_plugin);
			return false;
		}
		String dir = apkm.getParent();
		if (isTemp || !FileUtils.canModifyFile(context, apkm) || AppSettings.getPrefBoolean(context, "all_to_out_dir", false)) {
			dir = AppSettings.outputDirectory;
			if (dir == null) {
				error(R.string.output_directory_not_set);
				return false;
			}
			File d = new File(dir);
			if (!d.exists() && !d.mkdirs()) {
				error(R.string.output_directory_not_extsts, dir);
				return false;
			}
			if (!d.isDirectory()) {
				error(R.string.not_directory, dir);
				return false;
			}
		}
		String base = Toaster.toSafeName(name != null ? name : apkm.getName());
		int dot = base.lastIndexOf('.');
		if (dot > 0) {
			base = base.substring(0, dot);
		}
		File out = new File(dir, FileUtils.getUniqueName(context, dir, base, ".apks", 0));
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setPackage(plugin);
			intent.setDataAndType(FileUtils.getFileUri(context, apkm), "application/octet-stream");
			intent.putExtra("output", out.getAbsolutePath());
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		} catch (Exception e) {
			error(R.string.errorf, e.toString());
			return false;
		}
		info(R.string.text, plugin + " -> " + out.getAbsolutePath());
		setResultFile(out.getParentFile());
		return true;
	}
}
