/*
 * Rebuilds an APK in the background. It extracts the manifest, and where needed resources.arsc and
 * the selected icon files, into a temporary folder beside the output. It rewrites the binary
 * manifest through a chain of nested visitor classes and replaces icon PNGs and XML drawables with
 * images generated from a supplied bitmap. It then repacks the original entries into a new zip,
 * aligns it and passes it to ApkSignHelper. Callers must run the setters before execute, because
 * processApk, assembleApk, the icon helpers, repackZip and the visitors all read those fields
 * later on the background thread. The visitors also share single-element arrays used as flags.
 */
package ru.solranor.apktoom.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import c.a.a.b_2;
import c.a.a.c_2;
import c.a.a.d_2;
import c.a.a.e_2;
import org.apache.commons.io.IOUtils;
import ru.solranor.apktoom.MainActivity;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.fragment.apps.FileBrowser;
import ru.solranor.apktoom.util.AlertDialogHelper;
import ru.solranor.apktoom.util.AlignedZipOutputStream;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.BitmapUtils;
import ru.solranor.apktoom.util.BitmapVectorConverter;
import ru.solranor.apktoom.util.Constants;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.ImageQuantizer;
import ru.solranor.apktoom.util.ResourceResolver;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.VectorPath;
import ru.solranor.apktoom.util.ZipUtils;
import ru.solranor.apktoom.util.arsc.KeyValueWriter;
import ru.solranor.zipalign.ZipAligner;

/**
 * Raw AsyncTask: the Object[] params are the input and output path strings, and the Object result
 * is a Boolean that onPostExecute passes to showResult.
 */
public class ApkRebuildTask extends AsyncTask {

	private Context context;
	/**
	 * Main icon resource as "type/name", e.g. "mipmap/ic_launcher". processApk splits it at "/"; a
	 * value without a slash makes index [1] throw, and the run then ends with an error.
	 */
	private String iconSpec;
	/**
	 * An entry "disabled_X" disables permission X and a plain "X" enables it; only uses-permission
	 * elements consult this list.
	 */
	private List<String> permissionNames;
	private boolean removeSplitRequired;
	private int roundIconRes;
	private String secondIconSpec;
	/**
	 * Extra archive paths to extract and replace: pngPaths for the main icon and xmlPaths for the
	 * second one. Either list may hold PNG or XML files, which replaceDrawables tells apart by
	 * extension or content.
	 */
	private List<String> pngPaths, xmlPaths;
	private boolean removeDebuggable;
	/**
	 * Zero or less leaves the manifest versionCode untouched.
	 */
	private int versionCode;
	private boolean removeTestOnly;
	/**
	 * Zero leaves the matching uses-sdk value untouched. targetSdk also decides in repackZip
	 * whether resources.arsc is stored uncompressed (above 29), and minSdk is passed to the
	 * signer.
	 */
	private int minSdk, targetSdk;
	/**
	 * When false, XML icon files are neither extracted nor converted, and only PNGs are swapped.
	 */
	private boolean processXml;
	private int iconRes;
	/**
	 * Holds -1..2. With -1, any installLocation attribute is dropped and none is added; 0..2 are
	 * written as the new value (see setInstallLocation).
	 */
	private int installLocation;
	private boolean removeSharedUserId;
	/**
	 * labelRef and labelRefAlt are the references a component label must equal to be replaced by
	 * appLabel; they are in "@..." form when the attribute is a reference. newPackage and appLabel
	 * stay null when unchanged.
	 */
	private String labelRef, labelRefAlt, appLabel, newPackage;
	private AlertDialog progressDialog;
	private String oldPackage, versionName;
	private FileBrowser host;
	/**
	 * Stack trace of the failure, shown in the error dialog and copied by CopyErrorRunnable.
	 */
	private String errorMessage;
	private boolean addBanner;
	/**
	 * Set after a successful run when the final file lands outside the input's folder; only then
	 * does showResult offer to open the output folder.
	 */
	private boolean needsReopen;
	private boolean legacyMode;
	/**
	 * Marker prefix meaning a permission is disabled; it is stripped before matching and re-added
	 * after package renaming.
	 */
	private final String disabledPrefix = "disabled_";
	/**
	 * Elements under application whose name, authorities and label may be rewritten. Only the
	 * first two (activity, activity-alias) have their intent filters inspected.
	 */
	private final String[] componentTags = {
		"activity",
		"activity-alias",
		"provider",
		"receiver",
		"service"
	};
	/**
	 * Permissions starting with one of these keep their name when the package is renamed; all
	 * others are moved into the new package's namespace.
	 */
	private final String[] systemPrefixes = {
		"android.",
		"com.android.",
		"oppo.permission.",
		"com.sec.android.",
		"com.htc.",
		"com.sonyericsson.",
		"com.sonymobile.",
		"com.huawei."
	};
	/**
	 * True picks BitmapVectorConverter and false picks ImageQuantizer with 256 colours to turn the
	 * icon into vector paths. The flag also decides whether adaptive foreground paths get a
	 * fillColor.
	 */
	private boolean useDefaultQuantizer;
	/**
	 * Random seven-character prefix plus "_" given to the extracted manifest and resources.arsc.
	 * repackZip and the package rewrite find those files through it, so one value must serve the
	 * whole run.
	 */
	private final String tempPrefix;
	private boolean unusedFlag;
	/**
	 * Source bitmap for every generated icon; while it is null, no icon resource is extracted or
	 * replaced.
	 */
	private Bitmap icon;
	private int signMode;

    /**
     * Zero versions and SDKs and null strings leave the matching manifest values alone.
     * installLocation starts at -1 (see that field), XML processing and the default quantizer
     * start on, and the lists start empty so the setters can refill them.
     */
    public ApkRebuildTask(Context ctx, FileBrowser fb) {
		context = ctx;
		versionCode = 0;
		minSdk = 0;
		targetSdk = 0;
		installLocation = -1;
		addBanner = false;
		needsReopen = false;
		legacyMode = false;
		host = fb;
		removeSplitRequired = false;
		removeDebuggable = false;
		removeTestOnly = false;
		removeSharedUserId = false;
		processXml = true;
		useDefaultQuantizer = true;
		unusedFlag = false;
		tempPrefix = Toaster.randomString(7) + "_";
		signMode = 1;
		permissionNames = new ArrayList<>();
		pngPaths = new ArrayList<>();
		xmlPaths = new ArrayList<>();
	}

	public void setIconRes(int s) {
		iconRes = s;
	}

	public void setIcon(Bitmap b) {
		icon = b;
	}

	/**
	 * Action for the "go to" button: opens AppSettings.outputDirectory in the host file browser
	 * when there is one, otherwise through the main activity.
	 */
	class OpenOutputRunnable implements Runnable {
		public void run() {
			if (host == null) {
				MainActivity.getInstance().openFile(new File(AppSettings.outputDirectory));
			} else {
				host.onFileChosen(new File(AppSettings.outputDirectory));
			}
		}
	}

	/**
	 * Reads errorMessage only when the button is pressed, after processApk has filled it.
	 */
	class CopyErrorRunnable implements Runnable {
		public void run() {
			Toaster.copyToClipboard(context, errorMessage);
		}
	}

	/**
	 * Runs on the UI thread before the background work; the user cannot cancel the dialog, and
	 * showResult closes it.
	 */
	@Override
	protected void onPreExecute() {
		View view = LayoutInflater.from(context).inflate(R.layout.search_progress, (ViewGroup) null);
		((TextView) view.findViewById(R.id.searchprogressTextView1)).setText(R.string.mplease_wait);
		progressDialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).create();
		progressDialog.show();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Two Strings passed to execute arrive as Object[] (the task type is raw)
		return processApk(java.util.Arrays.copyOf(params, params.length, String[].class));
	}

	@Override
	protected void onPostExecute(Object result) {
		showResult((Boolean) result);
	}

	/**
	 * Closes the progress dialog and resets the host view or the main activity's tabs. A failure
	 * shows an error dialog built from errorMessage. A success shows a dialog only when
	 * needsReopen is set, so a file written beside the input gets no dialog.
	 */
	protected void showResult(Boolean result) {
		// Exceptions from cancelling the dialog are swallowed so the result is still reported.
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}
		} catch (Exception ignored) {}
		if (host == null) {
			MainActivity.getInstance().restoreTabs();
		} else {
			host.clear();
		}
		if (result.booleanValue()) {
			if (needsReopen) {
				new AlertDialogHelper(context).
					setMessageResource(R.string.complete).
					setPositiveButton(R.string.go_to, new OpenOutputRunnable()).
					setNegativeButtonText(R.string.close_cur).
					show();
			}
		} else {
			new AlertDialogHelper(context).
				setMessage(context.getString(R.string.errorf, errorMessage)).
				setPositiveButton(R.string.copy, new CopyErrorRunnable()).
				setNegativeButtonText(R.string.close_cur).
				show();
		}
		super.onPostExecute(result);
	}


	/**
	 * Null or empty input is ignored, keeping any earlier spec.
	 */
	public void setIconSpec(String s) {
		if (s != null && !s.equals("")) 
			iconSpec = s;
	}

	/**
	 * Stores the caller's list itself. It must not be null, since PermissionVisitor calls isEmpty
	 * on it.
	 */
	public void setPermissionNames(List<String> n) {
		permissionNames = n;
	}

	public void setRemoveSplitRequired(boolean s) {
		removeSplitRequired = s;
	}

	public void setRoundIconRes(int s) {
		roundIconRes = s;
	}

	/**
	 * Same rule as setIconSpec; processApk uses this spec only when it differs from the main one.
	 */
	public void setSecondIconSpec(String s) {
		if (s != null && !s.equals("")) 
			secondIconSpec = s;
	}

	/**
	 * Copies the elements into the task's own list, so later changes to the caller's list are not
	 * seen.
	 */
	public void setPngPaths(List<String> l) {
		pngPaths.clear();
		pngPaths.addAll(l);
	}

	public void setRemoveDebuggable(boolean d) {
		removeDebuggable = d;
	}

	public void setVersionCode(int c) {
        versionCode = c;
	}

	public void setAppLabel(String l) {
        appLabel = l;
	}

	public void setXmlPaths(List<String> l) {
		xmlPaths.clear();
		xmlPaths.addAll(l);
	}

	public void setRemoveTestOnly(boolean t) {
        removeTestOnly = t;
	}

	public void setMinSdk(int s) {
        minSdk = s;
	}

	public void setLabelRef(String r) {
		labelRef = r;
	}

	public void setRemoveSharedUserId(boolean r) {
		removeSharedUserId = r;
	}

	public void setTargetSdk(int s) {
		targetSdk = s;
	}

	public void setLabelRefAlt(String r) {
		labelRefAlt = r;
	}

	public void setProcessXml(boolean p) {
		processXml = p;
	}

	public void setSignMode(int m) {
		signMode = m;
	}

	public void setNewPackage(String p) {
		newPackage = p;
	}

	public void setUseDefaultQuantizer(boolean q) {
		useDefaultQuantizer = q;
	}

	public void setOldPackage(String p) {
		oldPackage = p;
	}

	public void setAddBanner(boolean a) {
		addBanner = a;
	}

	/**
	 * Maps the 0..3 choice to -1..2 by subtracting one, e.g. 2 becomes 1; values outside 0..3 are
	 * ignored and the previous value stays.
	 */
	public void setInstallLocation(int l) {
		if (l >= 0 && l <= 3) {
			installLocation = l - 1;
		}
	}

	public void setVersionName(String n) {
		versionName = n;
	}

	/**
	 * Builds the final path in the folder above the file's own folder. The name comes from
	 * FileUtils.findAvailableName, based on the given name (or the file's name when null) with the
	 * "_mod" suffix.
	 */
	private File buildModFile(File file, String name) {
		String parent = file.getParentFile().getParent();
		String fileName = name == null ? file.getName() : name;
		String modName = FileUtils.findAvailableName(context, parent, fileName, "_mod", 0);
		return new File(parent, modName);
	}

	// Overwrites the file with the asset template for a vector or an adaptive icon
	private File writeTemplate(File file, boolean vector) throws IOException {
		// Uses vi.tpl for vector output and ai.tpl for adaptive output. The file's previous
		// content is discarded, so callers must inspect the file first, as convertIconFile does
		// with isVectorXml.
		InputStream templateStream = context.getAssets().open("tpl/" + (vector ? "vi.tpl" : "ai.tpl"));
		if (file.exists()) {
			file.delete();
		}
		OutputStream outStream = new FileOutputStream(file);
		IOUtils.copy(templateStream, outStream);
		templateStream.close();
		outStream.close();
		return file;
	}

	// Removes the icon files from the matching resource folders and puts the generated PNG in their place
	private List<String> collectResources(File workDir, String iconType, String iconName, String extension) {
		// Returns "folder/name" pairs of the PNGs it replaced, e.g. "mipmap-hdpi/ic_launcher".
		// Replacements come from the per-density folders that BitmapUtils.exportIcons wrote into
		// the work folder's parent, which is why workDir.getParent() is used below.
		List<String> found = new ArrayList<>();
		File resDir = new File(workDir, "res");
		if (resDir.exists() && resDir.isDirectory()) {
			// The prefix filter matches every res subfolder starting with the type, so "mipmap"
			// takes in "mipmap-hdpi", "mipmap-xxxhdpi-v4" and "mipmap-anydpi-v26" alike.
			File[] directories = resDir.listFiles(new DirPrefixFilter(iconType));
			if (directories != null) {
				String density = "xxhdpi";
				for (int idx = 0; idx < directories.length; idx++) {
					File dir = directories[idx];
					File resFile = new File(dir, iconName + "." + extension);
					if (resFile.exists()) {
						String[] parts = resFile.getAbsolutePath().split(File.separator);
						found.add(parts[parts.length - 2] + File.separator + iconName);
						resFile.delete();
						String[] densities = BitmapUtils.densityNames;
						for (int i = 0; i < densities.length; i++) {
							// This picks the first density whose "type-density" prefix matches the
							// folder. If none matches (e.g. "mipmap" or "mipmap-anydpi-v26"),
							// density ends as the last entry of densityNames and that PNG is copied.
							density = densities[i];
							// Example: for folder "mipmap-xhdpi-v4" the loop stops at "xhdpi" if
							// densityNames lists it, whereas "mipmap-xxhdpi" does not start with
							// "mipmap-xhdpi" because the characters after "mipmap-x" differ.
							if (dir.getName().startsWith(iconType + "-" + density)) {
								break;
							}
						}
						FileUtils.copyFile(
							new File(workDir.getParent() + File.separator + density + File.separator + iconName + ".png"),
							new File(dir, iconName + ".png")
						);
					}
				}
				return found;
			}
		}
		return found;
	}


	/**
	 * in[0] is the input APK path and in[1] the output path, and all temporary files go beside the
	 * output. Returns true once assembly and the signing request finish; any Exception or
	 * OutOfMemoryError becomes errorMessage and false.
	 */
	protected Boolean processApk(String[] in) {
        File inFile = new File(in[0]);
		File outFile = new File(in[1]);
		File parentFile = outFile.getParentFile();
		// The timestamp gives each run its own work folder name.
		File workDir = new File(parentFile, "unzip_files_" + System.currentTimeMillis());
        try {
			workDir.mkdirs();
			Map<String, String> toRename = new HashMap<>();
			List<String> extractPaths = new ArrayList<>();
			extractPaths.add("AndroidManifest.xml");
			// The rename map gives the extracted manifest the tempPrefix name that assembleApk and
			// repackZip look for.
			toRename.put("AndroidManifest.xml", tempPrefix);
            // resources.arsc is only needed when the package changes, because the manifest visitor
            // writes the new package name into it.
            if (newPackage != null) {
				extractPaths.add("resources.arsc");
				toRename.put("resources.arsc", tempPrefix);
			}
			String iconType = null;
			String iconName = null;
			String secondIconType = null;
			String secondIconName = null;
			if (icon != null && iconSpec != null) {
				String[] iconParts = iconSpec.split("/");
				iconType = iconParts[0];
				iconName = iconParts[1];
				extractPaths.addAll(pngPaths);
				// Besides the explicit paths, the icon's bare file names after a separator are
				// requested, PNG always and XML when processing is on. collectResources and
				// findXmlVariants later look for these files under res.
				extractPaths.add(File.separator + iconName + ".png");
				if (processXml) {
					extractPaths.add(File.separator + iconName + ".xml");
				}
				// A second icon equal to the main one is skipped, so the same files are not
				// replaced twice.
				if (secondIconSpec != null && !secondIconSpec.equals(iconSpec)) {
					String[] secondIconParts = secondIconSpec.split("/");
					secondIconType = secondIconParts[0];
					secondIconName = secondIconParts[1];
					extractPaths.addAll(xmlPaths);
					extractPaths.add(File.separator + secondIconName + ".png");
					if (processXml) {
						extractPaths.add(File.separator + secondIconName + ".xml");
					}
				}
				// Writes the generated density PNGs into the output folder. That folder is also
				// the work folder's parent, where collectResources and replaceDrawables read the
				// PNGs back.
				BitmapUtils.exportIcons(outFile.getParent(), icon, iconName, secondIconName);
			}
            ZipUtils.extractZip(context, inFile, workDir, extractPaths, false, toRename);
			assembleApk(workDir, inFile, outFile, iconType, iconName, secondIconType, secondIconName);
			// Hands signing to ApkSignHelper with a callback that either signs the aligned output
			// into its final name or just renames it.
			ApkSignHelper.loadSigningKeys(context, signMode, new OutputMoveCallback(outFile));
			// Compares the input's folder with the folder above the output, where buildModFile
			// puts the final file. Input /sdcard/app.apk with output /sdcard/work/out.apk gives
			// equal folders, so no "go to" dialog appears.
			needsReopen = !inFile.getParent().equals(parentFile.getParent());
			return new Boolean(true);
		} catch (OutOfMemoryError oom) {
			errorMessage = Log.getStackTraceString(oom);
			oom.printStackTrace();
		} catch (Exception e) {
			errorMessage = Log.getStackTraceString(e);
			e.printStackTrace();
		} finally {
			a.d.f.a(outFile.getParentFile());
		}
        return new Boolean(false);
    }

	/**
	 * Reads the whole manifest into memory and feeds it to the reader with a ManifestVisitor
	 * wrapping the writer. The writer's bytes then go to outXmlFile. The one-element arrays let
	 * inner visitor classes update shared flags through final references.
	 */
	private void rewriteBinaryXml(File inXmlFile, final File outXmlFile) throws IOException {
		FileInputStream manifestStream = new FileInputStream(inXmlFile);
		final byte[] manifestData = org.b.a.a.f.b(manifestStream);
		manifestStream.close();
		// Holds the application icon's resource id once its icon attribute has been seen; 0 means
		// none seen.
		final int[] applicationIcon = new int[]{0};
		final boolean[] hasMainActivity = new boolean[]{false};
		final boolean[] hasLeanbackLauncher = new boolean[]{false};
		final boolean[] updatedAppLabel = new boolean[]{false};
		final boolean[] hasBannerAttr = new boolean[]{false};
		final boolean[] hasInstallLocation = new boolean[]{false};
		b_2 reader = new b_2(manifestData);
        d_2 writer = new d_2();
        reader.a(new ManifestVisitor(writer, hasMainActivity, hasLeanbackLauncher, updatedAppLabel, applicationIcon, hasBannerAttr, inXmlFile, hasInstallLocation));
		byte[] output = writer.b();
		FileOutputStream resultStream = new FileOutputStream(outXmlFile);
        resultStream.write(output);
        resultStream.close();
	}

	/**
	 * Order matters: the manifest comes first, then the icon files, then repacking. repackZip
	 * copies whatever is in the work folder and deletes each file it uses.
	 */
	private void assembleApk(File workDir, File inApkFile, File outApkFile, String mainIconType, String mainIconName, String secondIconType, String secondIconName) throws Exception {
		File manifestFile = new File(workDir, tempPrefix + "AndroidManifest.xml");
		if (!manifestFile.exists()) {
			throw new Exception("AndroidManifest.xml not found, break");
		}
		// The manifest is moved aside and rewritten back under its prefixed name, the name
		// repackZip looks for.
		File manifestCopy = new File(manifestFile.getAbsolutePath() + "_tmp");
        manifestFile.renameTo(manifestCopy);
		rewriteBinaryXml(manifestCopy, manifestFile);
		manifestCopy.delete();

		if (icon != null) {
			// One normalised bitmap feeds both icons. Its dominant colour becomes the adaptive
			// background colour written by SolidColorVisitor.
			Bitmap normalizedIcon = BitmapUtils.scaleToFit(icon, 108);
			int dominantColor = BitmapUtils.dominantColor(normalizedIcon);

			if (mainIconType != null && mainIconName != null) {
				Bitmap mainIconBitmap = BitmapUtils.createIconBitmap(normalizedIcon, false);
				// PNG icons in the matching folders are swapped first, XML variants are converted
				// next, and then the extra paths from pngPaths are handled.
				collectPngResources(workDir, mainIconType, mainIconName);
				if (processXml) {
					File[] xmlIcons = findXmlVariants(workDir, mainIconType, mainIconName);
					if (xmlIcons != null) {
						for (int idx = 0; idx < xmlIcons.length; idx++) {
							File iconXml = xmlIcons[idx];
							convertIconFile(mainIconBitmap, dominantColor, workDir, iconXml);
						}
					}
				}
				replaceDrawables(mainIconBitmap, dominantColor, workDir, mainIconName, mainIconType, false, processXml);
			}

			if (secondIconType != null && secondIconName != null) {
				// The second icon is built with createIconBitmap's true flag and takes its extra
				// paths from xmlPaths.
				Bitmap secondIconBitmap = BitmapUtils.createIconBitmap(normalizedIcon, true);
				collectPngResources(workDir, secondIconType, secondIconName);
				if (processXml) {
					File[] secondXmlIcons = findXmlVariants(workDir, secondIconType, secondIconName);
					if (secondXmlIcons != null) {
						for (int idx = 0; idx < secondXmlIcons.length; idx++) {
							File iconXml = secondXmlIcons[idx];
							convertIconFile(secondIconBitmap, dominantColor, workDir, iconXml);
						}
					}
				}
				replaceDrawables(secondIconBitmap, dominantColor, workDir, secondIconName, secondIconType, true, processXml);
			}
		}

		// Repacks into a _tmp file, aligns it into the real output with an alignment of 4, then
		// removes the _tmp file.
		File tempOutput = new File(outApkFile.getAbsolutePath() + "_tmp");
		repackZip(inApkFile.getAbsolutePath(), tempOutput.getAbsolutePath(), workDir.getAbsolutePath());
		ZipAligner.align(tempOutput.getAbsolutePath(), outApkFile.getAbsolutePath(), 4, true);
		tempOutput.delete();
	}

	/**
	 * Converts key and value to UTF-8 hex and appends '0' characters to each until it is at least
	 * 256 characters long, then stores the pair in the file at out. A 20-character hex string gets
	 * 236 zeros; a string of 256 or more is left as is. The caller caps the package at 127
	 * characters first.
	 */
	private void writeKeyValues(String key, String value, String out) throws IOException {
		KeyValueWriter writer = new KeyValueWriter(out);
		String hexKey = AppUtils.bytesToHex(key.getBytes("UTF-8"), true);
		String hexValue = AppUtils.bytesToHex(value.getBytes("UTF-8"), true);
		while (hexKey.length() < 256)  {
			hexKey += "0";
		}
		while (hexValue.length() < 256)  {
			hexValue += "0";
		}
		writer.put(hexKey, hexValue);
		writer.save();
	}

	/**
	 * Text XML counts as vector unless it sits in mipmap-anydpi-v26. Binary XML counts as vector
	 * only if VectorDetectVisitor sees an element named vector. The answer picks both the template
	 * and the converter in convertIconFile.
	 */
	private boolean isVectorXml(File xml) throws FileNotFoundException, UnsupportedEncodingException {
		boolean hasVector = false;
		if (!FileUtils.isBinaryXml(xml)) {
			if (xml.getParentFile().getName().equals("mipmap-anydpi-v26")) {
				hasVector = false;
			} else {
				hasVector = true;
			}
		} else {
			FileInputStream xmlStream = new FileInputStream(xml);
			byte[] xmlData = org.b.a.a.f.b(xmlStream);
			try {
				xmlStream.close();
			} catch (IOException ignored) {}
			final boolean[] vectorDetected = new boolean[]{false};
			b_2 reader = new b_2(xmlData);
			d_2 writer = new d_2();
			reader.a(new VectorDetectVisitor(writer, vectorDetected));
			hasVector = vectorDetected[0];
		}
		return hasVector;
	}

	/**
	 * Collects name.xml from every res subfolder whose name starts with the type. Returns null
	 * rather than an empty array when none exist, and callers check for null.
	 */
	private File[] findXmlVariants(File workDir, String iconType, String iconName) {
		List<File> variants = new ArrayList<>();
		File resDir = new File(workDir, "res");
		if (resDir.exists() && resDir.isDirectory()) {
			File[] directories = resDir.listFiles(new QualifierPrefixFilter(iconType));
			if (directories != null) {
				for (int idx = 0; idx < directories.length; idx++) {
					File dir = directories[idx];
					File xmlFile = new File(dir, iconName + ".xml");
					if (xmlFile.exists()) {
						variants.add(xmlFile);
					}
				}
				if (variants.isEmpty()) {
					return null;
				}
				return variants.toArray(new File[variants.size()]);
			}
		}
		return null;
	}

	private List<String> collectPngResources(File workDir, String iconType, String iconName) {
		return collectResources(workDir, iconType, iconName, "png");
	}

	// Prepare background/foreground
	private void convertAdaptiveIcons(Bitmap mainIcon, int accent, File inXml, File outXml) throws IOException {
		// Builds colour paths from the bitmap, then runs the template through
		// PaletteVectorVisitor. The background solid colour becomes accent, and the foreground
		// vector gains one path per colour entry.
		List<VectorPath> paths;
		if (useDefaultQuantizer) {
			paths = new BitmapVectorConverter(mainIcon).buildColorEntries();
		} else {
			// The alternate quantizer gets a 256-colour palette and a matching numberofcolors
			// option.
			HashMap<String, Float> options = new HashMap<>();
			options.put("numberofcolors", new Float(256f));
			paths = ImageQuantizer.trace(mainIcon, options, ImageQuantizer.createPalette(256));
		}
		FileInputStream xmlStream = new FileInputStream(inXml);
		byte[] xmlData = org.b.a.a.f.b(xmlStream);
		xmlStream.close();
		b_2 reader = new b_2(xmlData);
		d_2 writer = new d_2();
		reader.a(new PaletteVectorVisitor(writer, accent, paths));

		byte[] transformed = writer.b();
		FileOutputStream stream = new FileOutputStream(outXml);
        stream.write(transformed);
        stream.close();
	}

	/**
	 * Handles the extra paths that are not the icon's own file. The pattern skips files already
	 * handled by collectResources and findXmlVariants: for type mipmap and name ic_launcher,
	 * res/mipmap-hdpi/ic_launcher.png is skipped, but res/drawable/ic_launcher_foreground.xml is
	 * processed because the pattern needs a dot right after the name.
	 */
	private void replaceDrawables(Bitmap drawableBitmap, int primaryColor, File workDir, String drawableName, String drawableType, boolean isSecondarySet, boolean allowXmlConversion) throws IOException {
		String pattern;
		if (isSecondarySet) {
			for (String path : xmlPaths) {
				pattern = "^res/" + drawableType + ".*/" + drawableName + "\\..*$";
				if (path.matches(pattern)) {
					continue;
				}
				// Paths that were not extracted do not exist in the work folder and are left
				// alone.
				File targetFile = new File(workDir, path);
				if (targetFile.exists()) {
					// PNGs and files accepted by isImageFile are replaced with the xxhdpi
					// export. XML is converted only when allowXmlConversion is set.
					if (path.endsWith(".png") || FileUtils.isImageFile(targetFile)) {
						targetFile.delete();
						FileUtils.copyFile(
							new File(workDir.getParent() + File.separator + "xxhdpi"  + File.separator + drawableName  + ".png"),
							targetFile
						);
					} else if (allowXmlConversion && (path.endsWith(".xml") || FileUtils.isBinaryXml(targetFile))) {
						convertIconFile(drawableBitmap, primaryColor, workDir, targetFile);
					}
				}
			}
			return;
		}
		for (String path : pngPaths) {
			pattern = "^res/" + drawableType + ".*/" + drawableName + "\\..*$";
			if (path.matches(pattern)) {
				continue;
			}
			File matchedFile = new File(workDir, path);
			if (matchedFile.exists()) {
				if (path.endsWith(".png") || FileUtils.isImageFile(matchedFile)) {
					matchedFile.delete();
					FileUtils.copyFile(
						new File(workDir.getParent() + File.separator + "xxhdpi"  + File.separator + drawableName  + ".png"),
						matchedFile
					);
				} else if (allowXmlConversion && (path.endsWith(".xml") || FileUtils.isBinaryXml(matchedFile))) {
					convertIconFile(drawableBitmap, primaryColor, workDir, matchedFile);
				}
			}
		}
	}

	// Apply drawable overrides
	private void convertIconFile(Bitmap vectorBitmap, int palette, File workDir, File vectorFile) throws IOException {
		// Detection must run before writeTemplate overwrites the file. The template is then moved
		// to _tmp and serves as the converter's input, with the result written back to the
		// original path.
		boolean vectorOutput = isVectorXml(vectorFile);
		File normalized = writeTemplate(vectorFile, vectorOutput);
		File backup = new File(normalized.getAbsolutePath() + "_tmp");
		normalized.renameTo(backup);
		if (vectorOutput) {
			convertVectorIcons(vectorBitmap, palette, backup, normalized);
		} else {
			convertAdaptiveIcons(vectorBitmap, palette, backup, normalized);
		}
		backup.delete();
	}

	/**
	 * Builds paths the same way as convertAdaptiveIcons, but the template goes through
	 * VectorIconVisitor, which only appends filled and stroked paths to the vector element.
	 */
	private void convertVectorIcons(Bitmap mainIcon, int accent, File inXml, File outXml) throws IOException {
		List<VectorPath> paths;
		if (useDefaultQuantizer) {
			paths = new BitmapVectorConverter(mainIcon).buildColorEntries();
		} else {
			HashMap<String, Float> options = new HashMap<>();
			options.put("numberofcolors", new Float(256f));
			paths = ImageQuantizer.trace(mainIcon, options, ImageQuantizer.createPalette(256));
		}
		FileInputStream xmlStream = new FileInputStream(inXml);
		byte[] xmlData = org.b.a.a.f.b(xmlStream);
		xmlStream.close();
		b_2 reader = new b_2(xmlData);
		d_2 writer = new d_2();
		reader.a(new VectorIconVisitor(writer, paths));

		byte[] transformed = writer.b();
		FileOutputStream stream = new FileOutputStream(outXml);
        stream.write(transformed);
        stream.close();
	}

	/**
	 * Walks the original APK's entries in order, skipping null names and entries excluded by
	 * Toaster.isExcludedEntry. Bytes come from the work folder when an extracted file exists and
	 * from the original zip otherwise. Each used work file is deleted afterwards.
	 */
	private void repackZip(String inZipPath, String outZipPath, String extractPath) throws IOException {
		ZipFile inputZip = new ZipFile(inZipPath);
		AlignedZipOutputStream outputStream = null;
		try {
		Enumeration<? extends ZipEntry> entries = inputZip.entries();
		outputStream = AlignedZipOutputStream.create(new FileOutputStream(outZipPath));
		BufferedInputStream bufferedInput;
		byte[] buffer = new byte[Constants.bufferSize()];
		int bytesRead;
		while (entries.hasMoreElements()) {
			ZipEntry entry = entries.nextElement();
			String entryName = entry.getName();
			if (entryName == null || Toaster.isExcludedEntry(entryName)) {
				continue;
			}
			ZipEntry outputEntry = new ZipEntry(entryName);
			long originalSize = entry.getSize();
			long originalCrc = entry.getCrc();
			String resolvedName = entryName;
			// Manifest and resources.arsc were extracted under the prefixed name.
			if (entryName.equals("AndroidManifest.xml") || entryName.equals("resources.arsc")) {
				resolvedName = tempPrefix + entryName;
			}
			File candidate = new File(extractPath + File.separator + resolvedName);
			if (FileUtils.hasSiblingNamed(candidate, resolvedName) && candidate.isFile()) {
				FileInputStream inputStream = new FileInputStream(candidate);
				bufferedInput = new BufferedInputStream(inputStream);
				boolean shouldCompress = false;
				// Extracted files are deflated (method 8) when the original entry was not stored
				// (method 0). The exception is resources.arsc with targetSdk above 29, which is
				// stored. targetSdk is the requested value, 0 when unchanged, so without a new
				// target it counts as 29 or less.
				if (entry.getMethod() != 0 && (!entryName.equals("resources.arsc") || targetSdk <= 29)) {
					shouldCompress = true;
				}
				if (shouldCompress) {
					outputEntry.setMethod(8);
					outputEntry.setCompressedSize(-1);
				} else {
					// A stored entry gets its size, compressed size and CRC set before
					// putNextEntry, so the file is read once for the CRC and again for the copy.
					CRC32 crc = a.d.a_2.a(new BufferedInputStream(new FileInputStream(candidate)));
					outputEntry.setMethod(0);
					outputEntry.setSize(candidate.length());
					outputEntry.setCompressedSize(candidate.length());
					outputEntry.setCrc(crc.getValue());
				}
				outputStream.putNextEntry(outputEntry);
				while ((bytesRead = bufferedInput.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
				inputStream.close();
				candidate.delete();
			} else {
				bufferedInput = new BufferedInputStream(inputZip.getInputStream(entry));
				// Untouched stored entries reuse the original size and CRC.
				if (entry.getMethod() == 0 && originalCrc >= 0 && originalSize >= 0) {
					outputEntry.setMethod(0);
					outputEntry.setSize(originalSize);
					outputEntry.setCompressedSize(originalSize);
					outputEntry.setCrc(originalCrc);
				} else if (entryName.equals("resources.arsc") && targetSdk > 29) {
					BufferedInputStream rawStream = new BufferedInputStream(inputZip.getInputStream(entry));
					outputEntry.setMethod(0);
					outputEntry.setSize(rawStream.available());
					outputEntry.setCompressedSize(rawStream.available());
					outputEntry.setCrc(a.d.a_2.a(rawStream).getValue());
					rawStream.close();
				} else {
					outputEntry.setMethod(8);
					outputEntry.setCompressedSize(-1);
				}
				outputStream.putNextEntry(outputEntry);
				while ((bytesRead = bufferedInput.read(buffer)) != -1) {
					outputStream.write(buffer, 0, bytesRead);
				}
			}
			bufferedInput.close();
			outputStream.flush();
			outputStream.closeEntry();
		}
		outputStream.flush();
		} finally {
			if (outputStream != null) {
				outputStream.close();
			}
			inputZip.close();
		}
	}

	/**
	 * Receives ApkSignHelper's answer. If signing failed, the aligned file is only renamed to its
	 * final name; otherwise signApk writes the signed copy there using minSdk.
	 */
	class OutputMoveCallback implements ApkSignHelper.SignCallback {
		private File outputFile;

		OutputMoveCallback(File out) {
			outputFile = out;
		}

		@Override
		public void onSigned(ApkSignHelper helper, boolean signFailed) {
			File finalFile = buildModFile(outputFile, outputFile.getName());
			if (signFailed) {
				outputFile.renameTo(finalFile);
			} else {
				helper.signApk(outputFile, finalFile, minSdk);
			}
		}
	}

	/**
	 * Accepts child names starting with the prefix; findXmlVariants uses it to pick res
	 * subfolders.
	 */
	class QualifierPrefixFilter implements FilenameFilter {
		private final String prefix;

		QualifierPrefixFilter(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith(prefix);
		}
	}

	/**
	 * Same prefix test, used by collectResources.
	 */
	class DirPrefixFilter implements FilenameFilter {
		private final String prefix;

		DirPrefixFilter(String prefix) {
			this.prefix = prefix;
		}

		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith(prefix);
		}
	}

	// Rewrites the attributes of the binary AndroidManifest
	class ManifestVisitor extends c_2 {
		/**
		 * The flag arrays are passed down unchanged to each nested visitor, so attributes seen in
		 * one element can change what is written in another. inXmlFile locates the prefixed
		 * resources.arsc in the same folder.
		 */
		private final boolean[] hasMainActivity, hasLeanbackLauncher, updatedAppLabel, hasBannerAttr, hasInstallLocation;
		private final File inXmlFile;
		private final int[] applicationIcon;

		ManifestVisitor(e_2 next, final boolean[] mainActivity, final boolean[] hasLeanbackLauncher, final boolean[] updatedAppLabel, final int[] applicationIcon, final boolean[] hasBanner, File manifestFile, final boolean[] hasInstallLocation) {
            super(next);
			this.hasMainActivity = mainActivity;
			this.hasLeanbackLauncher = hasLeanbackLauncher;
			this.updatedAppLabel = updatedAppLabel;
			this.applicationIcon = applicationIcon;
			this.hasBannerAttr = hasBanner;
			this.inXmlFile = manifestFile;
			this.hasInstallLocation = hasInstallLocation;
		}

        /**
         * Wraps the child returned by the base class in ManifestElementVisitor and carries the
         * shared flags along.
         */
        public e_2 a(String s, String s2) {
            return new ManifestElementVisitor(super.a(s, s2), hasMainActivity, hasLeanbackLauncher, updatedAppLabel, applicationIcon, hasBannerAttr, inXmlFile, hasInstallLocation);
        }

		class ManifestElementVisitor extends e_2 {
			private final boolean[] hasMainActivity, hasLeanbackLauncher, updatedAppLabel, hasBannerAttr, hasInstallLocation;
			private final File inXmlFile;
			private final int[] applicationIcon;

			ManifestElementVisitor(e_2 parent, boolean[] mainActivity, boolean[] hasLeanbackLauncher, boolean[] updatedAppLabel, int[] applicationIcon, boolean[] hasBanner, File manifestFile, boolean[] hasInstallLocation) {
				super(parent);
				this.hasMainActivity = mainActivity;
				this.hasLeanbackLauncher = hasLeanbackLauncher;
				this.updatedAppLabel = updatedAppLabel;
				this.applicationIcon = applicationIcon;
				this.hasBannerAttr = hasBanner;
				this.inXmlFile = manifestFile;
				this.hasInstallLocation = hasInstallLocation;
			}

			/**
			 * Rewrites the manifest element's own attributes before passing them on; returning
			 * early drops an attribute.
			 */
			public void a(String namespace, String name, int resourceId, int type, Object val) {
				int dataType = type;
				Object dataValue = val;
				// Besides replacing the package value, writes the new name, cut to 127 characters,
				// into the extracted resources.arsc. Failures there are ignored, so the manifest
				// change still goes through.
				if (name.equals("package") && newPackage != null) {
					dataValue = newPackage;
					File resFile = new File(inXmlFile.getParentFile(), tempPrefix + "resources.arsc");
					if (resFile.exists() && resFile.isFile()) {
						try {
							FileInputStream arscStream = new FileInputStream(resFile);
							a.a.c.b.a_2.a_3 table;
							try {
								table = a.a.c.b.a_2.a(arscStream, true, true, false, false, 0, (a.a.c.a_2) null, new ResourceResolver());
							} finally {
								arscStream.close();
							}
							writeKeyValues(table.c().h(), newPackage.length() <= 127 ? newPackage : newPackage.substring(0, 127), resFile.getAbsolutePath());
						} catch (Exception ignore) {}
					}
					dataType = 3;
				} else if (name.equals("versionName") && versionName != null) {
					dataValue = versionName;
					dataType = 3;
				} else if (name.equals("versionCode") && versionCode > 0) {
					dataValue = new Integer(versionCode);
					dataType = 16;
				} else if (name.equals("installLocation")) {
					// With -1 the method returns without calling super, which leaves the attribute
					// out.
					if (installLocation < 0) {
						return;
					}
					dataValue = new Integer(installLocation);
					dataType = 16;
					hasInstallLocation[0] = true;
				} else if (name.equals("sharedUserId") || name.equals("sharedUserLabel") || name.equals("sharedUserMaxSdkVersion")) {
					if (removeSharedUserId) {
						return;
					}
				}
				super.a(namespace, name, resourceId, dataType, dataValue);
			}

			/**
			 * Only uses-sdk, permission-like and application children get a rewriting visitor.
			 * startsWith also catches permission-group, permission-tree and
			 * uses-permission-sdk-23.
			 */
			public e_2 a(String namespace, String name) {
				if (name.equals("uses-sdk")) {
					return new UsesSdkVisitor(super.a(namespace, name));
				}
				if (name.startsWith("permission") || name.startsWith("uses-permission")) {
					return new PermissionVisitor(super.a(namespace, name), name);
				}
				if (name.equals("application")) {
					return new ApplicationVisitor(super.a(namespace, name), hasMainActivity, hasLeanbackLauncher, namespace, updatedAppLabel, applicationIcon, hasBannerAttr);
				}
				return super.a(namespace, name);
			}

			/**
			 * Runs when the manifest element ends. If no installLocation attribute was seen but
			 * one is requested, it is added. The attribute id comes from getIdentifier, with
			 * android.R.attr.installLocation as the fallback when the lookup returns 0.
			 */
			public void a() {
				if (!hasInstallLocation[0] && installLocation >= 0) {
					int identifier = context.getResources().getIdentifier("installLocation", "attr", "android");
					super.a("http://schemas.android.com/apk/res/android", "installLocation", identifier == 0 ? android.R.attr.installLocation : identifier, 16, new Integer(installLocation));
				}
				super.a();
			}

			class UsesSdkVisitor extends e_2 {
				UsesSdkVisitor(e_2 next) {
                    super(next);
				}

				/**
				 * Replaces minSdkVersion and targetSdkVersion only when the matching field is
				 * above zero.
				 */
				public void a(String namespace, String name, int resourceId, int type, Object val) {
					int dataType = type;
					Object dataValue = val;
					if (name.equals("minSdkVersion") && minSdk > 0) {
						dataValue = new Integer(minSdk);
						dataType = 16;
					} else if (name.equals("targetSdkVersion") && targetSdk > 0) {
						dataValue = new Integer(targetSdk);
						dataType = 16;
					} else {
						dataType = type;
					}
                    super.a(namespace, name, resourceId, dataType, dataValue);
				}
			}

			class PermissionVisitor extends e_2 {
				private final String parentName;

				PermissionVisitor(e_2 next, String elementName) {
					super(next);
					parentName = elementName;
				}

				/**
				 * Only name attributes of type 3 are touched. A stored "disabled_" prefix is
				 * removed first, so matching and renaming see the bare name. For uses-permission
				 * elements, the first list entry equal to the bare name or to "disabled_" plus it
				 * sets the enabled state and becomes the value.
				 */
				public void a(String namespace, String name, int resourceId, int type, Object val) {
					int dataType = type;
					Object dataValue = val;
					if (name.equals("name") && dataType == 3) {
						boolean isEnabled = true;
						String permValue = String.valueOf(dataValue);
						if (permValue.startsWith(disabledPrefix)) {
							permValue = permValue.substring(disabledPrefix.length());
							isEnabled = false;
						}
						if (!permissionNames.isEmpty() && parentName.startsWith("uses-permission")) {
							for (String pName : permissionNames) {
								if (pName.startsWith(disabledPrefix) && pName.equals(disabledPrefix + permValue)) {
									isEnabled = false;
									dataValue = pName;
									break;
								}
								if (pName.equals(permValue)) {
									isEnabled = true;
									dataValue = pName;
									break;
								}
							}
						}
						// With old package com.foo and new com.bar, com.foo.C2D becomes
						// com.bar.C2D and org.lib.READ becomes com.bar_org.lib.READ. A disabled
						// one gets "disabled_" in front. android.permission.CAMERA matches
						// systemPrefixes and keeps its name, including any value taken from the
						// list.
						if (newPackage != null && oldPackage != null) {
							boolean isSystem = false;
							for (int i = 0; i < systemPrefixes.length; i++) {
								String sPre = systemPrefixes[i];
								if (permValue.startsWith(sPre)) {
									isSystem = true;
									break;
								}
							}
							if (!isSystem) {
								if (permValue.startsWith(oldPackage)) {
									dataValue = (isEnabled ? "" : disabledPrefix) + newPackage + permValue.substring(oldPackage.length());
								} else {
									dataValue = (isEnabled ? "" : disabledPrefix) + newPackage + "_" + permValue;
								}
								super.a(namespace, name, resourceId, dataType, dataValue);
								return;
							}
						}
					}
					super.a(namespace, name, resourceId, dataType, dataValue);
				}
            }

			class ApplicationVisitor extends e_2 {
				private final boolean[] hasMainActivity, hasLeanbackLauncher, updatedAppLabel, hasBannerAttr;
				private final String ns;
				private final int[] applicationIcon;

				ApplicationVisitor(e_2 parent, boolean[] mainActivity, boolean[] hasLeanbackLauncher, String namespace, boolean[] updatedAppLabel, int[] applicationIcon, boolean[] hasBanner) {
					super(parent);
					this.hasMainActivity = mainActivity;
					this.hasLeanbackLauncher = hasLeanbackLauncher;
					ns = namespace;
					this.updatedAppLabel = updatedAppLabel;
					this.applicationIcon = applicationIcon;
					this.hasBannerAttr = hasBanner;
				}

                /**
                 * Component visitors are attached only when a banner, a package rename or a label
                 * change is requested; otherwise children pass through unchanged.
                 */
                public e_2 a(String namespace, String name) {
					if (addBanner || newPackage != null && oldPackage != null || appLabel != null && (labelRef != null || labelRefAlt != null)) {
						for (int i = 0; i < componentTags.length; i++) {
							String compName = componentTags[i];
							if (name.equals(compName)) {
								return new ComponentVisitor(super.a(namespace, name), name, hasMainActivity, hasLeanbackLauncher, ns, updatedAppLabel);
							}
						}
						return super.a(namespace, name);
					}
                    return super.a(namespace, name);
				}

				class ComponentVisitor extends e_2 {
					private final String parentName;
					private final boolean[] hasMainActivity, hasLeanbackLauncher, updatedAppLabel;
					private final String ns;

					ComponentVisitor(e_2 next, String s, final boolean[] mainActivity, final boolean[] hasLeanbackLauncher, String namespace, final boolean[] updatedAppLabel) {
                        super(next);
						this.parentName = s;
						this.hasMainActivity = mainActivity;
						this.hasLeanbackLauncher = hasLeanbackLauncher;
						this.ns = namespace;
						this.updatedAppLabel = updatedAppLabel;
                    }

					/**
					 * Relative class names are made absolute against the old package, so they
					 * still name the same classes after the manifest package changes. "Main" and
					 * ".Main" both become "com.foo.Main", while "com.foo.Main" stays.
					 */
					public void a(String namespace, String name, int resourceId, int type, Object val) {
						int dataType = type;
						Object dataValue = val;
                        if (name.equals("name") && val instanceof String && newPackage != null && oldPackage != null) {
                            String compValue = (String)val;
                            int index = compValue.indexOf(".");
                            if (index < 0) {
                                dataValue = oldPackage + "." + compValue;
                            } else if (index == 0) {
                                dataValue = oldPackage + compValue;
                            }
                            dataType = 3;
                        } else if (name.equals("authorities") && val instanceof String && newPackage != null && oldPackage != null) {
                            String authValue = (String)dataValue;
                            if (authValue.startsWith(oldPackage)) {
                                dataValue = newPackage + authValue.substring(oldPackage.length());
                            } else {
                                int index = authValue.indexOf(".");
                                if (index < 0) {
                                    dataValue = newPackage + "." + authValue;
                                } else if (index == 0) {
                                    dataValue = newPackage + authValue;
                                } else {
                                    dataValue = newPackage + "_" + authValue;
                                }
                            }
                            dataType = 3;
                        } else if (name.equals("label") && appLabel != null && (labelRef != null || labelRefAlt != null)) {
                            String labelValue = String.valueOf(dataValue);
							if (dataType == 1) {
                                labelValue = "@" + labelValue;
							}
							if (labelRef != null && labelValue.equals(labelRef)) {
                                dataValue = appLabel;
                                dataType = 3;
                                updatedAppLabel[0] = true;
							} else if (labelRefAlt != null && labelValue.equals(labelRefAlt)) {
                                dataValue = appLabel;
                                dataType = 3;
                                updatedAppLabel[0] = true;
                            }
						}
						super.a(namespace, name, resourceId, dataType, dataValue);
					}

                    public e_2 a(String namespace, String name) {
						// Only activity and activity-alias intent filters are inspected, because
						// the banner logic looks for their launcher categories.
						if (parentName.equals(componentTags[0]) || parentName.equals(componentTags[1])) {
							if (name.equals("intent-filter")) {
								return new IntentFilterVisitor(super.a(namespace, name), hasMainActivity, hasLeanbackLauncher, ns);
							}
						}
						return super.a(namespace, name);
                    }

					class IntentFilterVisitor extends e_2 {
						private final boolean[] hasMainActivity, hasLeanbackLauncher;
						private final String ns;

						IntentFilterVisitor(e_2 next, boolean[] mainActivity, boolean[] hasLeanbackLauncher, String namespace) {
                            super(next);
							this.hasMainActivity = mainActivity;
							this.hasLeanbackLauncher = hasLeanbackLauncher;
							this.ns = namespace;
						}

                        public e_2 a(String namespace, String name) {
                            if (name.equals("category")) {
                                return new CategoryVisitor(super.a(namespace, name), hasMainActivity, hasLeanbackLauncher);
                            }
                            return super.a(namespace, name);
                        }

						class CategoryVisitor extends e_2 {
							private final boolean[] hasMainActivity, hasLeanbackLauncher;

							CategoryVisitor(e_2 next, boolean[] mainActivity, boolean[] hasLeanbackLauncher) {
                                super(next);
								this.hasMainActivity = mainActivity;
								this.hasLeanbackLauncher = hasLeanbackLauncher;
							}

                            /**
                             * Records the launcher categories seen in the current filter and
                             * passes every attribute through.
                             */
                            public void a(String namespace, String name, int resourceId, int type, Object val) {
								if (name.equals("name")) {
                                    if (val.equals("android.intent.category.LAUNCHER")) {
                                        hasMainActivity[0] = true;
									} else if (val.equals("android.intent.category.LEANBACK_LAUNCHER")) {
                                        hasLeanbackLauncher[0] = true;
                                    }
                                }
								super.a(namespace, name, resourceId, type, val);
							}
                        }

						/**
						 * At the end of each intent filter, if addBanner is set and the filter has
						 * LAUNCHER but not LEANBACK_LAUNCHER, a LEANBACK_LAUNCHER category is
						 * appended. The shared flags are then reset, so each filter is judged only
						 * on its own categories.
						 */
						public void a() {
							if (addBanner && hasMainActivity[0] && !hasLeanbackLauncher[0]) {
								int identifier = context.getResources().getIdentifier("name", "attr", "android");
								identifier = identifier == 0 ? android.R.attr.name : identifier;
								e_2 categoryWriter = a(ns, "category");
								categoryWriter.a("http://schemas.android.com/apk/res/android", "name", identifier, 3, "android.intent.category.LEANBACK_LAUNCHER");
								categoryWriter.a();
							}
                            hasMainActivity[0] = false;
                            hasLeanbackLauncher[0] = false;
							super.a();
						}
					}
                }

				/**
				 * The application class name gets the same old-package qualification as
				 * components. The label is replaced whenever appLabel is set, and an early return
				 * removes isSplitRequired, debuggable or testOnly when asked.
				 */
				public void a(String namespace, String name, int resourceId, int type, Object val) {
					int dataType = type;
					Object dataValue = val;
                    if (name.equals("name") && val instanceof String && newPackage != null && oldPackage != null) {
                        String compValue = (String)val;
                        int index = compValue.indexOf(".");
                        if (index < 0) {
                            dataValue = oldPackage + "." + compValue;
                        } else if (index == 0) {
                            dataValue = oldPackage + compValue;
                        }
                        dataType = 3;
					} else if (name.equals("label") && appLabel != null) {
                        dataValue = appLabel;
                        dataType = 3;
                        updatedAppLabel[0] = true;
					} else if (name.equals("isSplitRequired") && removeSplitRequired || name.equals("debuggable") && removeDebuggable || name.equals("testOnly") && removeTestOnly) {
						return;
					} else if (name.equals("extractNativeLibs")) {
						dataType = type;
						dataValue = val;
					} else if (name.equals("banner") && applicationIcon[0] > 0 && addBanner) {
						dataValue = new Integer(applicationIcon[0]);
						hasBannerAttr[0] = true;
					} else if (name.equals("icon") && dataType == 1) {
						applicationIcon[0] = (Integer) val;
					}
					super.a(namespace, name, resourceId, dataType, dataValue);
				}

				/**
				 * Adds a banner pointing at the icon when none was seen, and a label when none was
				 * replaced. updatedAppLabel is shared with the component visitors, so a component
				 * label replaced earlier also suppresses this added label.
				 */
				public void a() {
					if (!hasBannerAttr[0] && applicationIcon[0] > 0 && addBanner) {
						int identifier = context.getResources().getIdentifier("banner", "attr", "android");
						super.a("http://schemas.android.com/apk/res/android", "banner", identifier == 0 ? android.R.attr.banner : identifier, 1, new Integer(applicationIcon[0]));
					}
					if (!updatedAppLabel[0] && appLabel != null) {
						int identifier = context.getResources().getIdentifier("label", "attr", "android");
						identifier = identifier == 0 ? android.R.attr.label : identifier;
						super.a("http://schemas.android.com/apk/res/android", "label", identifier, 3, appLabel);
					}
					super.a();
				}
            }
		}
	}

	/**
	 * Wraps an element named vector so new paths are appended at its end; other elements pass
	 * through.
	 */
	class VectorIconVisitor extends c_2 {
		private final List colorData;

		VectorIconVisitor(e_2 next, List list) {
            super(next);
			colorData = list;
		}

        public e_2 a(String s, String s2) {
            if (s2.equals("vector")) {
				return new VectorPathVisitor(super.a(s, s2), colorData, s);
            }
            return super.a(s, s2);
        }

		class VectorPathVisitor extends e_2 {

			private final List colorData;
			private final String ns;

			VectorPathVisitor(e_2 next, List list, String namespace) {
				super(next);
				this.colorData = list;
				this.ns = namespace;
			}

			/**
			 * Appends one path per colour entry before the vector closes, with fill and stroke in
			 * the same colour and a stroke width of 1. Hex is parsed as long because FF336699
			 * (4281558681) exceeds int range; the int cast keeps the same bits, giving -13408615.
			 */
			public void a() {
				int fillColor = context.getResources().getIdentifier("fillColor", "attr", "android");
				fillColor = fillColor == 0 ? android.R.attr.fillColor : fillColor;
				int pathData = context.getResources().getIdentifier("pathData", "attr", "android");
				pathData = pathData == 0 ? android.R.attr.pathData : pathData;
				int strokeColor = context.getResources().getIdentifier("strokeColor", "attr", "android");
				strokeColor = strokeColor == 0 ? android.R.attr.strokeColor : strokeColor;
				int strokeWidth = context.getResources().getIdentifier("strokeWidth", "attr", "android");
				strokeWidth = strokeWidth == 0 ? android.R.attr.strokeWidth : strokeWidth;
				for (Iterator it = colorData.iterator(); it.hasNext();) {
					VectorPath path = (VectorPath)it.next();
					String colorHex = path.getColor();
					long colorValue = Long.parseLong(colorHex, 16);
					e_2 writer =  a(ns, "path");
					writer.a("http://schemas.android.com/apk/res/android", "fillColor", fillColor, 28, new Integer((int)colorValue));
					writer.a("http://schemas.android.com/apk/res/android", "pathData", pathData, 3, path.getPathData());
					writer.a("http://schemas.android.com/apk/res/android", "strokeColor", strokeColor, 28, new Integer((int)colorValue));
					writer.a("http://schemas.android.com/apk/res/android", "strokeWidth", strokeWidth, 4, new Float(1f));
					writer.a();
				}
				super.a();
			}

		}

	}

	/**
	 * Only inspects element names; isVectorXml discards the writer's output.
	 */
	class VectorDetectVisitor extends c_2 {
		private final boolean[] vectorFlag;

		VectorDetectVisitor(e_2 next, final boolean[] flag) {
            super(next);
			vectorFlag = flag;
		}

        public e_2 a(String s, String s2) {
            if (s2.equals("vector")) {
				vectorFlag[0] = true;
            }
            return super.a(s, s2);
        }

	}

	// Rewrites the adaptive icon background colour and foreground vector
	class PaletteVectorVisitor extends c_2 {
		private final int paletteColor;
		private final List palette;

		PaletteVectorVisitor(e_2 next, int palette, List list) {
            super(next);
			paletteColor = palette;
			this.palette = list;
		}

        /**
         * Wraps each element from this override in ColorAttrVisitor, which sends background down
         * the solid-colour chain and foreground down the path chain.
         */
        public e_2 a(String s, String s2) {
            return new ColorAttrVisitor(super.a(s, s2), paletteColor, palette);
        }

		class ColorAttrVisitor extends e_2 {
			private final List palette;
			private final int paletteColor;

			ColorAttrVisitor(e_2 next, int palette, List list) {
                super(next);
				paletteColor = palette;
				this.palette = list;
			}

            public e_2 a(String s, String s2) {
                if (s2.equals("background")) {
                    return new ShapeVisitor(super.a(s, s2), paletteColor);
                } else if (s2.equals("foreground")) {
                    return new VectorVisitor(super.a(s, s2), palette);
                }
                return super.a(s, s2);
            }

			class VectorVisitor extends e_2 {

				private final List palette;

				VectorVisitor(e_2 next, List list) {
                    super(next);
					this.palette = list;
				}

                public e_2 a(String s, String s2) {
                    if (s2.equals("vector")) {
                        return new PathVisitor(super.a(s, s2), palette, s);
                    }
                    return super.a(s, s2);
                }

				class PathVisitor extends e_2 {

					private final List palette;
					private final String ns;

					PathVisitor(e_2 next, List list, String namespace) {
                        super(next);
						this.palette = list;
						ns = namespace;
                    }

					/**
					 * Writes the same paths as VectorPathVisitor, except that fillColor is written
					 * only with the alternate quantizer, so with the default converter foreground
					 * paths carry only the stroke colour.
					 */
					public void a() {
						int fillColor = context.getResources().getIdentifier("fillColor", "attr", "android");
						fillColor = fillColor == 0 ? android.R.attr.fillColor : fillColor;
						int pathData = context.getResources().getIdentifier("pathData", "attr", "android");
						pathData = pathData == 0 ? android.R.attr.pathData : pathData;
						int strokeColor = context.getResources().getIdentifier("strokeColor", "attr", "android");
						strokeColor = strokeColor == 0 ? android.R.attr.strokeColor : strokeColor;
						int strokeWidth = context.getResources().getIdentifier("strokeWidth", "attr", "android");
						strokeWidth = strokeWidth == 0 ? android.R.attr.strokeWidth : strokeWidth;
						for (Iterator it = palette.iterator(); it.hasNext();) {
							VectorPath path = (VectorPath)it.next();
							String colorHex = path.getColor();
							long colorValue = Long.parseLong(colorHex, 16);
							e_2 writer =  a(ns, "path");
							if (!useDefaultQuantizer) {
								writer.a("http://schemas.android.com/apk/res/android", "fillColor", fillColor, 28, new Integer((int)colorValue));
							}
							writer.a("http://schemas.android.com/apk/res/android", "pathData", pathData, 3, path.getPathData());
							writer.a("http://schemas.android.com/apk/res/android", "strokeColor", strokeColor, 28, new Integer((int)colorValue));
							writer.a("http://schemas.android.com/apk/res/android", "strokeWidth", strokeWidth, 4, new Float(1f));
							writer.a();
						}
                        super.a();
                    }

				}

			}

			/**
			 * background, then shape, then solid is the only route to the replaced colour;
			 * elements with other names keep the template's values.
			 */
			class ShapeVisitor extends e_2 {
				private final int paletteColor;

				ShapeVisitor(e_2 next, int palette) {
                    super(next);
					paletteColor = palette;
                }

                public e_2 a(String s, String s2) {
                    if (s2.equals("shape")) {
                        return new SolidVisitor(super.a(s, s2), paletteColor);
                    }
                    return super.a(s, s2);
                }

				class SolidVisitor extends e_2 {
					private final int paletteColor;

					SolidVisitor(e_2 next, int palette) {
                        super(next);
						paletteColor = palette;
                    }

                    public e_2 a(String s, String s2) {
                        if (s2.equals("solid")) {
                            return new SolidColorVisitor(super.a(s, s2), paletteColor);
                        }
                        return super.a(s, s2);
                    }

					class SolidColorVisitor extends e_2 {

						private final int paletteColor;

						SolidColorVisitor(e_2 next, int palette) {
                            super(next);
							paletteColor = palette;
                        }

						/**
						 * Replaces the color attribute of solid with the dominant colour computed
						 * in assembleApk.
						 */
						public void a(String s, String s2, int i, int i2, Object o) {
							int dataType = i2;
							Object dataValue = o;
                            if (s2.equals("color")) {
                                dataValue = new Integer(paletteColor);
                                dataType = 28;
                            }
                            super.a(s, s2, i, dataType, dataValue);
                        }

					}

				}

			}

		}

	}

}
