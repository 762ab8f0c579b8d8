/*
 * Gathers properties of one file on a background thread and shows them on the UI thread.
 * onPreExecute shows a non-cancelable "please wait" dialog. doInBackground fills the info map with
 * permission data, then either folder and file counts for a directory or checksums and an optional
 * public resource ID for a file. onPostExecute closes the dialog and either opens the properties
 * view or shows a toast with the error text. The info, file and errorMessage fields carry the
 * results from the worker thread to the UI thread.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.HashMap;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.FilePermissions;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.PublicResourceEntry;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.files.ResourceUtils;

public class FileInfoTask2 extends AsyncTask {
	private String errorMessage;
	private Context context;
	private HashMap<String,String> info;
	private FileBrowser callback;
	private AlertDialog dialog;
	private File file;


	public FileInfoTask2(Context context, FileBrowser callback) {
		this.context = context;
		this.callback = callback;
		errorMessage = "";
		info = new HashMap<>();
	}


	/**
	 * Only params[0] is read. An empty array throws inside the try and is reported as a failure
	 * with the exception message.
	 */
	protected Boolean analyze(File[] params) {
		try {
			file = params[0];
			FilePermissions fm = new FilePermissions(file);
			// Mode, owner and group are added only when FilePermissions reports them available, so
			// these keys may be absent.
			if (fm.isAvailable()) {
				info.put("chmod", new StringBuffer()
					.append(fm.getMode())
					.append(" (")
					.append(fm.getModeString())
					.append(")")
					.toString());
				info.put("owner", fm.getOwner());
				info.put("group", fm.getGroup());
			}
			if (file.isDirectory()) {
				// The two countFiles calls differ only in the third argument, and their results
				// are stored under the "folders" and "files" keys.
				info.put("folders", String.valueOf(FileUtils.countFiles(context, file, true, true)));
				info.put("files", String.valueOf(FileUtils.countFiles(context, file, false, true)));
			} else {
				info.putAll(FileUtils.computeChecksums(context, file.getAbsolutePath()));
				// Add public resource ID if file is in res/ and public.xml exists
				if (callback != null && callback.getProjectFile() != null) {
					// Runs only for a file whose absolute path lies under the project's res folder
					// and only when res/values/public.xml exists there.
					String resPrefix = callback.getProjectFile().getAbsolutePath() + "/res/";
					if (file.getAbsolutePath().startsWith(resPrefix)) {
						File publicXml = new File(callback.getProjectFile().getAbsolutePath() + "/res/values/public.xml");
						if (publicXml.isFile()) {
							String fileName = file.getName();
							int dotIdx = fileName.indexOf('.');
							// Example: for res/drawable/icon.9.png the name is cut at the first
							// dot, giving "icon", and the type is the parent folder name
							// "drawable". A name starting with a dot is kept whole.
							String resourceName = dotIdx > 0 ? fileName.substring(0, dotIdx) : fileName;
							String resourceType = file.getParentFile().getName();
							for (PublicResourceEntry entry : ResourceUtils.readPublicXml(publicXml)) {
								// startsWith lets a qualified folder such as drawable-hdpi match
								// an entry of type drawable. Only the first matching entry is
								// stored.
								if (resourceType.startsWith(entry.getType()) && resourceName.equals(entry.getName())) {
									info.put("public_id", entry.getId());
									break;
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			errorMessage = e.getMessage();
			return new Boolean(false);
		}
		return new Boolean(true);
    }


	/**
	 * Runs on the UI thread after analyze. The wait dialog is cancelled before either the
	 * properties view or the error toast appears.
	 */
	protected void showResult(Boolean result) {
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
		if (result.booleanValue()) {
            AppUtils.showFileProperties(context, file, info, callback);
		} else {
			Toaster.show(context, context.getString(R.string.errorf, errorMessage));
        }
    }


	@Override
	protected Object doInBackground(Object[] param) {
		// Copies the varargs into a File[] so analyze gets a typed array whatever the runtime
		// component type of param is.
		return analyze(java.util.Arrays.copyOf(param, param.length, File[].class));
	}


	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean) result);
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		View view = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
		((TextView) view.findViewById(R.id.searchprogressTextView1))
			.setText(R.string.mplease_wait);
		dialog = new AlertDialog.Builder(context)
			.setView(view)
			.setCancelable(false)
			.create();
		dialog.show();
	}


}
