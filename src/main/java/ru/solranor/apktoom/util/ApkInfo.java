/*
 * Gathers metadata about an APK file from ManifestParser, which reads the manifest directly, and
 * from the platform PackageManager archive parser. Each constructor runs load once: manifest-only
 * facts come from the parser first. When a PackageInfo exists, the icon, labels, version and
 * resource-derived data come from it and the APK's own Resources; otherwise those fields fall back
 * to parser values. Failures are not thrown but kept as a stack trace string in error, and
 * isLoaded reports whether the PackageInfo path finished.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ApkInfo {
	
	private boolean debuggable;
	
	private CharSequence label;
	private CharSequence localizedLabel;
	
	private String sharedUserId;
	private String packageName;
	private int versionCode;
	private String versionName;
	
	private String labelRef, launcherLabel;
	
	private boolean splitRequired;
	private boolean testOnly;
	private int installLocation, minSdkVersion, targetSdkVersion;
	
	private String error;
	
	private List<String> permissions;
	public List<String> libraries;
	
	private PackageInfo packageInfo;
	private PackageManager packageManager;
	
	private Drawable icon;
	private int iconRes, roundIconRes;
	private String iconResName, roundIconResName;
	
	private List<String> iconVariants, roundIconVariants;
	
	private File file;
	
	/**
	 * True only after the PackageInfo branch of load completes; the parser-only fallback leaves it
	 * false even when its fields were filled.
	 */
	public boolean isLoaded() { 
		return loaded; }
	
	private boolean loaded;
	
	/**
	 * Uses the caller's PackageInfo as given; if it is null, load takes the parser-only path.
	 */
	public ApkInfo(Context context, PackageManager p, PackageInfo i, File f) {
		file = f;
		packageManager = p;
		packageInfo = i;
		load(context, file.getAbsolutePath());
	}
	
	public ApkInfo(Context context, File f) {
		file = f;
		packageManager = context.getPackageManager();
		// getPackageArchiveInfo returns null for an archive it cannot parse, which sends load down
		// the parser-only branch.
		packageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 
				0 | PackageManager.GET_META_DATA);
		load(context, file.getAbsolutePath());
	}
	
	public ApkInfo(Context context, String f) {
		file = new File(f);
		packageManager = context.getPackageManager();
		packageInfo = packageManager.getPackageArchiveInfo(f, 
				0 | PackageManager.GET_META_DATA);
		load(context, f);
	}
	
	/**
	 * The icon variant lists and error are reset first, so those getters return empty lists even
	 * if parsing throws; an exception stops the remaining assignments but keeps the earlier ones.
	 */
	private void load(Context context, String apkPath) {
		loaded = false;
		error = "";
		iconVariants = new ArrayList<>();
		roundIconVariants = new ArrayList<>();
		try {
			ManifestParser parser = new ManifestParser(apkPath);
			libraries = parser.getNativeLibAbis();
			minSdkVersion = parser.getMinSdkVersion();
			targetSdkVersion = parser.getTargetSdkVersion();
			splitRequired = parser.isSplitRequired();
			debuggable = parser.isDebuggable();
			labelRef = parser.getApplicationLabel();
			launcherLabel = parser.getLauncherLabel();
			testOnly = parser.isTestOnly();
			installLocation = parser.getInstallLocation();
			permissions = parser.getPermissions();
			if (packageInfo != null) {
				ApplicationInfo app = packageInfo.applicationInfo;
				// Pointing both source paths at the archive lets loadIcon, loadLabel and
				// getResourcesForApplication read resources from the uninstalled APK file.
				app.sourceDir = apkPath;
				app.publicSourceDir = apkPath;
				iconRes = app.icon;
				roundIconRes = parser.getRoundIconRes();
				icon = app.loadIcon(packageManager);
				label = app.loadLabel(packageManager);
				packageName = packageInfo.packageName;
				versionName = packageInfo.versionName;
				versionCode = packageInfo.versionCode;
				sharedUserId = packageInfo.sharedUserId;
				Resources apkRes = packageManager.getResourcesForApplication(app);
				parser.setResources(apkRes);
				resolveResourceNames(apkRes);
				collectDensityVariants(apkRes);
				// Switching to Locale.ROOT makes the label lookup below return the default,
				// unqualified string rather than the device-language one; it runs after the icon
				// lookups, which used the original configuration.
				Configuration config = new Configuration();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
					config.setLocale(Locale.ROOT);
				else config.locale = Locale.ROOT;
				apkRes.updateConfiguration(config, apkRes.getDisplayMetrics());
				try {
					// Choice order: the label resource in the root locale, then the manifest's
					// literal label, then the device-localized label; any lookup exception also
					// falls back to label.
					if (app.labelRes > 0)
						localizedLabel = apkRes.getString(app.labelRes);
					else {
						localizedLabel = app.nonLocalizedLabel;
						if (localizedLabel == null)
							localizedLabel = label;
					}
				} catch (Exception e) { localizedLabel = label; }
				loaded = true;
			} else {
				label = parser.getLabel();
				localizedLabel = parser.getLabel();
				packageName = parser.getPackageName();
				versionName = parser.getVersionName();
				versionCode = parser.getVersionCode();
				iconRes = parser.getIconRes();
				roundIconRes = parser.getRoundIconRes();
				sharedUserId = parser.getSharedUserId();
			}
		} catch (Exception e) {
			error = Log.getStackTraceString(e); 
		}
	}
	
	/**
	 * Turns icon ids into full resource names; a zero id is skipped, and a failure is stored in
	 * error, overwriting any earlier message.
	 */
	private void resolveResourceNames(Resources res) {
		try {
			if (iconRes > 0)
				iconResName = res.getResourceName(iconRes);
			if (roundIconRes > 0)
				roundIconResName = res.getResourceName(roundIconRes);
		} catch (Exception e) {
			error = Log.getStackTraceString(e); }
	}
	
	/**
	 * Queries each icon id at six fixed densities and records the file path each one resolves to.
	 * For example, if only mdpi and hdpi files exist, every density resolves to one of them and
	 * the list ends with at most two paths.
	 */
	private void collectDensityVariants(Resources res) {
		final int[] densities = {
	        DisplayMetrics.DENSITY_LOW,
	        DisplayMetrics.DENSITY_MEDIUM,
	        DisplayMetrics.DENSITY_HIGH,
            DisplayMetrics.DENSITY_XHIGH,
            DisplayMetrics.DENSITY_XXHIGH,
            DisplayMetrics.DENSITY_XXXHIGH
	    };
		try {
			if (iconRes > 0)
				for (int dpi : densities) {
					TypedValue value = new TypedValue();
					res.getValueForDensity(iconRes, dpi, value, false);
					CharSequence path = value.string;
					// A path already listed is not added again, so order follows the first density
					// that produced each path.
					if (path != null && !iconVariants.contains(path))
						iconVariants.add(path.toString());
				}
			if (roundIconRes > 0)
				for (int dpi : densities) {
					TypedValue value = new TypedValue();
					res.getValueForDensity(roundIconRes, dpi, value, false);
					CharSequence path = value.string;
					if (path != null && !roundIconVariants.contains(path))
						roundIconVariants.add(path.toString());
				}
		} catch (Exception e) {
			error = Log.getStackTraceString(e); }
	}
	
	public List<String> getRoundIconVariants() {
		return roundIconVariants;
	}
	
	public List<String> getLibraries() {
		return libraries;
	}
	
	public List<String> getPermissions() {
		return permissions;
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	public String getIconResName() {
		return iconResName;
	}
	
	public String getRoundIconResName() {
		return roundIconResName;
	}
	
	public int getIconRes() {
		return iconRes;
	}
	
	public int getRoundIconRes() {
		return roundIconRes;
	}
	
	public String getLabel() {
		return label.toString();
	}
	
	public String getLabelRef() {
		return labelRef;
	}
	
	public String getLauncherLabel() {
		return launcherLabel;
	}
	
	public String getSharedUserId() {
		return sharedUserId;
	}
	
	public String getLocalizedLabel() {
		return localizedLabel.toString();
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getVersionName() {
		return versionName;
	}
	
	public int getVersionCode() {
		return versionCode;
	}
	
	public int getInstallLocation() {
		return installLocation;
	}
	
	public int getMinSdkVersion() {
		return minSdkVersion;
	}
	
	public int getTargetSdkVersion() {
		return targetSdkVersion;
	}
	
	public String getMinSdkVersionName() {
		// Falls back to an empty string when AppUtils has no codename for the level.
		String name = AppUtils.getAndroidCodename(minSdkVersion);
		return name == null ? "" : name;
	}
	
	public String getTargetSdkVersionName() {
		String name = AppUtils.getAndroidCodename(targetSdkVersion);
		return name == null ? "" : name;
	}
	
	public PackageManager getPackageManager() {
		return packageManager;
	}
	
	public PackageInfo getPackageInfo() {
		return packageInfo;
	}
	
	public boolean isSplitRequired() {
		return splitRequired;
	}
	
	public boolean isDebuggable() {
		return debuggable;
	}
	
	public boolean isTestOnly() {
		return testOnly;
	}
	
	public List<String> getIconVariants() {
		return iconVariants;
	}
	
}
