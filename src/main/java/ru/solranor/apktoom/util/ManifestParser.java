/*
 * Reads the binary AndroidManifest.xml of an APK file through an AssetManager created by
 * reflection, and copies package, version, SDK, application flags, permissions and the launcher
 * activity into fields while the object is constructed. toString opens the same manifest again and
 * rebuilds an indented, readable XML text. In that text, enum and flag attributes become names,
 * and numeric resource references are resolved through Resources supplied by attachPackage or
 * setResources, so those must be called before toString for names to appear. getNativeLibAbis
 * reads the APK separately as a zip archive.
 */
package ru.solranor.apktoom.util;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ManifestParser {

	private boolean debuggable;
	private boolean splitRequired;
	private boolean testOnly;

	private Resources resources;
	private PackageManager packageManager;
	private File apkFile;
	private final String androidNamespace = "http://schemas.android.com/apk/res/android";

	/**
	 * Resource id taken from the compiled "@<id>" attribute value; stays 0 when the application
	 * tag has no icon.
	 */
	private int iconRes;
	private int minSdkVersion;
	private int targetSdkVersion;
	private int versionCode;
	/**
	 * -1 means absent or outside the accepted range 0..2.
	 */
	private int installLocation;
	private int roundIconRes;

	private String packageName;
	private String versionName;
	private String label;
	private String launcherLabel;
	private String applicationName;
	/**
	 * First activity or alias whose intent data includes the LAUNCHER category; stays null if none
	 * is found.
	 */
	private String launcherActivity;
	private String sharedUserId;
	
	private List<String> permissions;

	/**
	 * Parsing runs immediately; if it fails, the getters return the defaults set in init plus
	 * whatever was read before the failure.
	 */
	public ManifestParser(File file) {
		apkFile = file;
		init();
	}

	public ManifestParser(String file) {
		apkFile = new File(file);
		init();
	}

	// Registers the APK with the asset manager via reflection and returns its cookie
	private int addAssetPath(File file, Object assetManager) {
		try {
			Method method = assetManager.getClass().getMethod("addAssetPath",
															  new Class[] { String.class });
			return (Integer) method.invoke(assetManager, file.getAbsolutePath());
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return -1;
	}

	private XmlResourceParser openManifestParser(File file) throws IOException {
		// Each call builds a fresh AssetManager that holds only this APK, so the cookie can
		// address only that file's manifest.
		Object assetManager = newAssetManager();
		int cookie = addAssetPath(file, assetManager);
		try {
			return ((AssetManager) assetManager).openXmlResourceParser(cookie, "AndroidManifest.xml");
		} finally {
			// The parser keeps its own hold on the asset manager until the parser is closed.
			((AssetManager) assetManager).close();
		}
	}

	/**
	 * Strips the package prefix when the name belongs to the parsed package, e.g.
	 * "com.x:string/app_name" becomes "string/app_name"; names from other packages keep it, and
	 * any lookup failure yields hex, e.g. 2131 gives "0x853".
	 */
	private String resolveResourceName(int resourceId) {
		try {
			String resources = this.resources.getResourceName(resourceId);
			if (!packageName.isEmpty() && resources.startsWith(packageName)) {
				return resources.split(":", 2)[1];
			}
			return resources;
		} catch (Exception ignored) {}
		return "0x" + Long.toHexString(resourceId);
	}

	/**
	 * Returns a newline followed by one indent unit per level, so every call also starts a new
	 * line; level 0 gives just "\n".
	 */
	private String indent(int level) {
		StringBuilder spaces = new StringBuilder();
		spaces.append("\n");
		while (level > 0) {
			--level;
			spaces.append("	");
		}
		return spaces.toString();
	}

	/**
	 * These defaults stay in place for anything the manifest lacks or for anything not reached if
	 * parsing throws; sharedUserId, applicationName, launcherActivity and launcherLabel stay null
	 * in that case.
	 */
	private void init() {
		minSdkVersion = 0;
		targetSdkVersion = 0;
		installLocation = -1;
		versionName = "";
		versionCode = 0;
		packageName = "";
		label = "";
		iconRes = 0;
		roundIconRes = 0;
		splitRequired = false;
		debuggable = false;
		testOnly = false;
		permissions = new ArrayList<String>();

		try {
			parseManifest();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Single pass over the event stream; every event is checked against each tag block, and
	 * attribute names are compared without their namespace.
	 */
	private void parseManifest() throws IOException, XmlPullParserException {
		String appActivity = null;
		String label = null;
		boolean isActivity = false;
		XmlResourceParser parser = openManifestParser(apkFile);
		try {
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("manifest")) {
				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					if (parser.getAttributeName(i).equals("package")) {
						packageName = String.valueOf(parser.getAttributeValue(i));
					}
					if (parser.getAttributeName(i).equals("installLocation")) {
						// A value outside 0..2 is reset to the -1 "unset" marker, e.g. 5 becomes
						// -1.
						installLocation = Integer.parseInt(parser.getAttributeValue(i));
						if (installLocation > 2 || installLocation < 0) {
							installLocation = -1;
						}
					}
					if (parser.getAttributeName(i).equals("versionName")) {
						versionName = String.valueOf(parser.getAttributeValue(i));
					}
					if (parser.getAttributeName(i).equals("versionCode")) {
						versionCode = Integer.parseInt(parser.getAttributeValue(i));
					}
					if (parser.getAttributeName(i).equals("sharedUserId")) {
						sharedUserId = String.valueOf(parser.getAttributeValue(i));
					}
				}
			}

			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("uses-sdk")) {
				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					if (parser.getAttributeName(i).equals("minSdkVersion")) {
						minSdkVersion = Integer.parseInt(parser.getAttributeValue(i));
					}
					if (parser.getAttributeName(i).equals("targetSdkVersion")) {
						targetSdkVersion = Integer.parseInt(parser.getAttributeValue(i));
					}
				}
			}
			
			// startsWith also matches variants such as uses-permission-sdk-23; duplicates are
			// skipped, so the list keeps first-seen order.
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().startsWith("uses-permission")) {
				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					if (parser.getAttributeName(i).equals("name")) {
						String p = String.valueOf(parser.getAttributeValue(i));
						if (!permissions.contains(p)) {
							permissions.add(p);
						}
					}
				}
			}

			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("application")) {
				for (int i = 0; i < parser.getAttributeCount(); ++i) {
					if (parser.getAttributeName(i).equals("label")) {
						this.label = String.valueOf(parser.getAttributeValue(i));
					}
					if (parser.getAttributeName(i).equals("icon")) {
						// Compiled references arrive as "@" followed by a decimal id, so
						// substring(1) drops the "@", e.g. "@2131230720" gives 2131230720.
						iconRes = Integer.parseInt(parser.getAttributeValue(i).substring(1));
					}
					if (parser.getAttributeName(i).equals("roundIcon")) {
						roundIconRes = Integer.parseInt(parser.getAttributeValue(i).substring(1));
					}
					if (parser.getAttributeName(i).equals("isSplitRequired")) {
						// Boolean.valueOf yields true only for "true", ignoring case; any other
						// text gives false.
						splitRequired = Boolean.valueOf(parser.getAttributeValue(i));
					}
					if (parser.getAttributeName(i).equals("debuggable")) {
						debuggable = Boolean.valueOf(parser.getAttributeValue(i));
					}
					if (parser.getAttributeName(i).equals("testOnly")) {
						testOnly = Boolean.valueOf(parser.getAttributeValue(i));
					}
					if (parser.getAttributeName(i).equals("name")) {
						applicationName = String.valueOf(parser.getAttributeValue(i));
					}
				}
			}
			// Closing an activity or alias clears the candidate, so a LAUNCHER category met later
			// can't be credited to an element that has already ended.
			if (parser.getEventType() == XmlPullParser.END_TAG
				&& (parser.getName().equals("activity") || parser.getName().equals("activity-alias"))) {
				isActivity = false;
				appActivity = null;
				label = null;
			}

			// Once a launcher activity is found, no further activities are examined.
			if (launcherActivity == null && parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equals("activity") || parser.getName().equals("activity-alias")) {
					isActivity = true;
					for (int i = 0; i < parser.getAttributeCount(); ++i) {
						// Both name and targetActivity write the same variable, so whichever
						// appears later in attribute order is kept.
						if (parser.getAttributeName(i).equals("name")
							|| parser.getAttributeName(i).equals("targetActivity")) {
							appActivity = String.valueOf(parser.getAttributeValue(i));
						} else if (parser.getAttributeName(i).equals("enabled")
								   && parser.getAttributeValue(i).equals("false")) {
							// enabled="false" clears the candidate at that point in the attribute
							// list.
							isActivity = false;
							appActivity = null;
						} else if (parser.getAttributeName(i).equals("label")) {
							label = String.valueOf(parser.getAttributeValue(i));
						}
					}
				}
				// Category tags nested inside an intent-filter are still reached with isActivity
				// set, because only the activity's own end tag resets it.
				if (isActivity && appActivity != null && parser.getName().equals("category")) {
					for (int i = 0; i < parser.getAttributeCount(); ++i) {
						if (parser.getAttributeName(i).equals("name")
							&& parser.getAttributeValue(i).equals("android.intent.category.LAUNCHER")) {
							launcherActivity = appActivity;
							launcherLabel = label;
						}
					}
				}
			}
		}
		} finally {
			parser.close();
		}
	}

	/**
	 * On any exception the text built so far is returned.
	 */
	private String buildManifestXml() {
		StringBuilder builder = new StringBuilder();
		try {
			builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- Decoded from \""
						   + apkFile.getAbsolutePath() + "\" -->");
			int indent = 0;
			String previousNode = null;
			XmlResourceParser parser = openManifestParser(apkFile);
			try {

			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlPullParser.START_TAG) {
					// A start tag is left open until the next event shows whether it has children;
					// a following start tag closes it with ">", and the manifest root gets the
					// android namespace declaration just before.
					if (previousNode != null) {
						if (previousNode.equals("manifest")) {
							builder.append(indent(indent) + "xmlns:android=\""
										   + androidNamespace + "\"");
						}
						builder.append(">");
					}
					previousNode = parser.getName();
					// Permission descriptions are added as XML comments only when a PackageManager
					// was supplied through attachPackage.
					if (packageManager != null && previousNode != null && previousNode.equals("uses-permission")) {
						String permission = parser.getAttributeValue(androidNamespace, "name");
						if (permission != null) {
							String description = AppUtils.getPermissionText(packageManager, permission);
							if (description != null) {
								builder.append(indent(indent) + "<!-- "
											   + description + " -->");
							}
						}
					}
					builder.append(indent(indent) + "<" + previousNode);
					if (parser.getAttributeCount() > 0) {
						// indent is raised in both branches so that the decrement on the matching
						// END_TAG restores it.
						++indent;
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							String namespace = parser.getAttributeNamespace(i);
							// The prefix is the last path segment of the namespace URI, e.g. the
							// android namespace gives "android:".
							String prefix = (namespace != null && !namespace.equals("")) ?
								namespace.substring(namespace.lastIndexOf('/') + 1) + ":" : "";
							String name = String.valueOf(parser.getAttributeName(i));
							String value;
							if (prefix.equals("android:")) {
								if (name.equals("installLocation")) {
									// Enum and flag attributes are read as raw integers with 0 as
									// the default and turned into names.
									value = ManifestValues.installLocationToString(parser.getAttributeIntValue(i, 0));
								} else if (name.equals("windowSoftInputMode")) {
									value = ManifestValues.softInputModeToString(parser.getAttributeIntValue(i, 0));
								} else if (name.equals("launchMode")) {
									value = ManifestValues.launchModeToString(parser.getAttributeIntValue(i, 0));
								} else if (name.equals("screenOrientation")) {
									value = ManifestValues.screenOrientationToString(parser.getAttributeIntValue(i, 0));
								} else if (name.equals("configChanges")) {
									value = ManifestValues.configChangesToString(parser.getAttributeIntValue(i, 0));
								} else if (name.equals("protectionLevel")) {
									value = ManifestValues.protectionLevelToString(parser.getAttributeIntValue(i, 0));
								} else if (name.equals("appCategory")) {
									value = ManifestValues.appCategoryToString(parser.getAttributeIntValue(i, 0));
								} else if (name.equals("foregroundServiceType")) {
									value = ManifestValues.foregroundServiceTypeToString(parser.getAttributeIntValue(i, 0));
								} else if (name.equals("gwpAsanMode")) {
									value = ManifestValues.gwpAsanModeToString(parser.getAttributeIntValue(i, 0));
								} else if (name.equals("uiOptions")) {
									value = ManifestValues.uiOptionsToString(parser.getAttributeIntValue(i, 0));
								} else {
									value = String.valueOf(parser.getAttributeValue(i));
								}
							} else {
								value = String.valueOf(parser.getAttributeValue(i));
							}

							// Bare references such as "@2131230720" become "@type/name" when
							// resources are attached, or "@0x7f080000" otherwise.
							if (value.matches("^@\\d+$")) {
								int resId = Integer.parseInt(value.substring(1));
								value = resources != null ?
									"@" + resolveResourceName(resId) :
									"@0x" + Long.toHexString(resId);
							}

							builder.append(indent(indent)
										   + prefix + name + "=\"" + value + "\"");
						}
					} else {
						++indent;
					}
				}
				if (parser.getEventType() == XmlPullParser.END_TAG) {
					indent--;
					// If previousNode still names this element, no child was opened, so it
					// self-closes; clearing previousNode afterwards makes the parent's end tag
					// write a full closing tag.
					if (previousNode != null && previousNode.equals(parser.getName())) {
						builder.append(" />");
					} else {
						builder.append(indent(indent) + "</" + parser.getName() + ">");
					}
					previousNode = null;
				}
			}
			} finally {
				parser.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return builder.toString();
	}

	private Object newAssetManager() {
		try {
			// Returns null if reflection fails.
			return Class.forName("android.content.res.AssetManager").newInstance();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<String> getPermissions() {
		// Returns the parser's own list instance, not a copy.
		return permissions;
	}

	/**
	 * The PackageManager is kept for permission descriptions; if getting resources fails, the
	 * resources that were already set stay as they were.
	 */
	public void attachPackage(PackageManager pm, PackageInfo info) {
		packageManager = pm;
		try {
			resources = pm.getResourcesForApplication(info.applicationInfo);
		} catch (Exception ignored) {}
	}

	public void setResources(Resources resources) {
		this.resources = resources;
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

	public int getMinSdkVersion() {
		return minSdkVersion;
	}

	public int getTargetSdkVersion() {
		return targetSdkVersion;
	}

	public String getPackageName() {
		return packageName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public String getLauncherActivity() {
		return launcherActivity;
	}

	public int getInstallLocation() {
		return installLocation;
	}

	public String getVersionName() {
		return versionName;
	}

	public String getSharedUserId() {
		return sharedUserId;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getLabel() {
		return label;
	}

	public String getApplicationLabel() {
		// Same value as getLabel.
		return label;
	}

	public String getLauncherLabel() {
		// Label of the launcher activity, null if it has none or no launcher was found.
		return launcherLabel;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getRoundIconRes() {
		return roundIconRes;
	}

	/**
	 * Takes the directory between "lib/" and the last slash, e.g. "lib/arm64-v8a/libfoo.so" gives
	 * "arm64-v8a"; the check that the last slash is past index 3 skips files directly under
	 * "lib/". If an error occurs, the ABIs collected so far are still sorted and returned.
	 */
	public List<String> getNativeLibAbis() {
		List<String> abis = new ArrayList<String>();
		try {
			ZipFile zip = new ZipFile(apkFile);
			try {
			Enumeration<? extends ZipEntry> entries = zip.entries();
			while (entries.hasMoreElements()) {
				ZipEntry e = entries.nextElement();
				String name = e.getName();
				if (!e.isDirectory() && name.startsWith("lib/") && name.lastIndexOf('/') > 3) {
					String abi = name.substring("lib/".length(), name.lastIndexOf('/'));
					if (!abis.contains(abi)) {
						abis.add(abi);
					}
				}
			}
			} finally {
				zip.close();
			}
		} catch (OutOfMemoryError | Exception e) {
			e.printStackTrace();
		}
		Collections.sort(abis);
		return abis;
	}

	@Override
	public String toString() {
		return buildManifestXml();
	}

}
