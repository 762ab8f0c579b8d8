/*
 * Reads an APK's binary AndroidManifest.xml through a reflectively created AssetManager and
 * exposes its main fields through getters. Both constructors store the file and call reset, which
 * fills defaults and runs parse once, so the getters return values captured at construction. A
 * parse failure is printed and keeps whatever had been read by then. toString re-reads the
 * manifest and rebuilds readable XML. It names resource references only if Resources were supplied
 * first, and adds permission labels only after loadResources. getNativeAbis reads the APK as a
 * zip, apart from the manifest.
 */
package ru.solranor.apktool.util;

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

public class ManifestReader {
	private File apkFile;
	private final String androidNamespace = "http://schemas.android.com/apk/res/android";
	private int minSdkVersion, targetSdkVersion, installLocation, versionCode, iconRes, roundIconRes;
	private String packageName, appName, versionName, label, launcherActivity, launcherLabel, sharedUserId;
	private boolean splitRequired, debuggable, testOnly;
	private List<String> permissions;
	private Resources resources;
	private PackageManager packageManager;
	
	public ManifestReader(File apkFile){
		this.apkFile=apkFile;
		reset();
	}
	
	public ManifestReader(String apkFile){
		this.apkFile=new File(apkFile);
		reset();
	}
	
	/**
	 * Calls AssetManager.addAssetPath by reflection and returns the cookie it gives for the APK; a
	 * reflection failure is printed and -1 is returned.
	 */
	private int addAssetPath(File apkFile, Object assets) {
		try {
			Class<? extends Object> assetsClass= assets.getClass();
			
			Method addAssetPath = assetsClass.getMethod("addAssetPath", new Class[]{String.class});
            return (int) addAssetPath.invoke(assets, apkFile.getAbsolutePath());
			
		}
		catch (NoSuchMethodException nsme) {
			nsme.printStackTrace();
		}
		catch (InvocationTargetException ite) {
			ite.printStackTrace();
		}
		catch (IllegalAccessException iae) {
			iae.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * The cookie ties openXmlResourceParser to the APK just added, so AndroidManifest.xml is read
	 * from that file.
	 */
	private XmlResourceParser openManifest(File apkFile) throws IOException {
		Object assets = newAssetManager();
		int cookie = addAssetPath(apkFile, assets);
		return ((AssetManager) assets).openXmlResourceParser(cookie, "AndroidManifest.xml");
	}
	
	/**
	 * getResourceName gives "package:type/name", and for this package the "package:" part is
	 * dropped, e.g. "com.example:drawable/icon" becomes "drawable/icon". Any failure falls back to
	 * hex, e.g. id 0x7f020000 gives "0x7f020000".
	 */
	private String resolveResourceName(int id) {
		String name;
		try {
			name = resources.getResourceName(id);
			if(!packageName.isEmpty() && name.startsWith(packageName)) name = name.split(":", 2)[1];
		} catch(Exception e) { name = "0x"+Long.toHexString(id); }
		return name;
	}
	
	/**
	 * Starts a new line indented by lv tabs, e.g. indent(2) is "\n\t\t"; zero or less gives just
	 * the newline.
	 */
	private String indent(int lv) {
		StringBuilder sb=new StringBuilder();
		sb.append("\n");
		while(lv>0) {
			sb.append("\t");
			lv--;
		}
		return sb.toString();
	}
	
	/**
	 * installLocation starts at -1 for not set, while appName, sharedUserId, launcherActivity and
	 * launcherLabel stay null when the manifest lacks them.
	 */
	private void reset(){
		minSdkVersion=targetSdkVersion=0;
		installLocation=-1;
		versionName=packageName=label="";
		versionCode=iconRes=roundIconRes=0;
		splitRequired=debuggable=testOnly=false;
		permissions=new ArrayList<>();
		
		try{
			parse();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Single pass over the pull events, matching attributes by local name only, whatever their
	 * namespace. The local activity and label follow the activity or activity-alias being read,
	 * and opened marks that it can still become the launcher.
	 */
	private void parse() throws IOException, XmlPullParserException{
		// This local label shadows the field, which is why the application label is stored through
		// this.label.
		String activity=null, label=null;
		boolean opened=false;
		XmlResourceParser pull=openManifest(apkFile);
		try{
		while(pull.next()!=XmlPullParser.END_DOCUMENT){
			if(pull.getEventType()==XmlPullParser.START_TAG && pull.getName().equals("manifest")){
				for(int i=0; i<pull.getAttributeCount(); i++){
					if(pull.getAttributeName(i).equals("package"))
						packageName=String.valueOf(pull.getAttributeValue(i));
					if(pull.getAttributeName(i).equals("installLocation")){
						// Only 0, 1 and 2 are kept; any other number becomes -1, as if the
						// attribute were absent.
						installLocation=Integer.parseInt(pull.getAttributeValue(i));
						if(installLocation>2||installLocation<0) installLocation=-1;
					}
					if(pull.getAttributeName(i).equals("versionName"))
						versionName=String.valueOf(pull.getAttributeValue(i));
					if(pull.getAttributeName(i).equals("versionCode"))
						versionCode=Integer.parseInt(pull.getAttributeValue(i));
					if(pull.getAttributeName(i).equals("sharedUserId"))
						sharedUserId=String.valueOf(pull.getAttributeValue(i));
				}
			}
			if(pull.getEventType()==XmlPullParser.START_TAG && pull.getName().equals("uses-sdk")){
				for(int i=0; i<pull.getAttributeCount(); i++){
					if(pull.getAttributeName(i).equals("minSdkVersion"))
						minSdkVersion=Integer.parseInt(pull.getAttributeValue(i));
					if(pull.getAttributeName(i).equals("targetSdkVersion"))
						targetSdkVersion=Integer.parseInt(pull.getAttributeValue(i));
				}
			}
			// startsWith also accepts longer tag names such as uses-permission-sdk-23, and each
			// permission name is stored once.
			if(pull.getEventType()==XmlPullParser.START_TAG && pull.getName().startsWith("uses-permission")){
				for(int i=0; i<pull.getAttributeCount(); i++){
					if(pull.getAttributeName(i).equals("name")){
						String name=String.valueOf(pull.getAttributeValue(i));
						if(!permissions.contains(name)) permissions.add(name);
					}
				}
			}
			if(pull.getEventType()==XmlPullParser.START_TAG && pull.getName().equals("application")){
				for(int i=0; i<pull.getAttributeCount(); i++){
					if(pull.getAttributeName(i).equals("label"))
						this.label=String.valueOf(pull.getAttributeValue(i));
					if(pull.getAttributeName(i).equals("icon"))
						iconRes=Integer.parseInt(pull.getAttributeValue(i).substring(1));
					if(pull.getAttributeName(i).equals("roundIcon"))
						roundIconRes=Integer.parseInt(pull.getAttributeValue(i).substring(1));
					if(pull.getAttributeName(i).equals("isSplitRequired"))
						splitRequired=Boolean.valueOf(pull.getAttributeValue(i));
					if(pull.getAttributeName(i).equals("debuggable"))
						debuggable=Boolean.valueOf(pull.getAttributeValue(i));
					if(pull.getAttributeName(i).equals("testOnly"))
						testOnly=Boolean.valueOf(pull.getAttributeValue(i));
					if(pull.getAttributeName(i).equals("name"))
						appName=String.valueOf(pull.getAttributeValue(i));
				}
			}
			// Leaving an activity or alias clears the candidate, so a launcher category outside it
			// is not credited to it.
			if(pull.getEventType()==XmlPullParser.END_TAG
			   && (pull.getName().equals("activity") || pull.getName().equals("activity-alias"))){
				opened=false; activity=null; label=null;
			}
			// Once a launcher is found this block is skipped, so the first enabled activity or
			// alias with a LAUNCHER category wins.
			if(launcherActivity==null && pull.getEventType()==XmlPullParser.START_TAG){
				if(pull.getName().equals("activity") || pull.getName().equals("activity-alias")){
					opened=true;
					for(int i=0; i<pull.getAttributeCount(); i++){
						// If both name and targetActivity are present, the one later in attribute
						// order is kept.
						if(pull.getAttributeName(i).equals("name") || pull.getAttributeName(i).equals("targetActivity")){
							activity=String.valueOf(pull.getAttributeValue(i));
						} else if(pull.getAttributeName(i).equals("enabled") && pull.getAttributeValue(i).equals("false")){
							opened=false; activity=null;
						} else if(pull.getAttributeName(i).equals("label")){
							label=String.valueOf(pull.getAttributeValue(i));
						}
					}
				}
				// A LAUNCHER category anywhere inside the open component, such as in its
				// intent-filter, records the component and its label.
				if(opened && activity!=null && pull.getName().equals("category")){
					for(int i=0; i<pull.getAttributeCount(); i++){
						if( pull.getAttributeName(i).equals("name") &&
						    pull.getAttributeValue(i).equals("android.intent.category.LAUNCHER") ){
							launcherActivity=activity;
							launcherLabel=label;
						}
					}
				}
			}
		}
		} finally { pull.close(); }
	}
	
	/**
	 * Rebuilds the manifest as text while streaming. r holds the last start tag whose ">" is not
	 * yet written, and i is the depth. For A containing B: start A writes "<A"; start B closes A
	 * with ">"; end B finds r equal to B and writes " />"; end A sees r null and writes "</A>". An
	 * error ends the loop, and the partial text is returned.
	 */
	private String buildXml(){
		String s,r;
		int i;
		StringBuilder sb=new StringBuilder();
		try {
			sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			sb.append("<!-- Decoded from \"" + apkFile.getAbsolutePath() + "\" -->");
			r=null; i=0;
			XmlResourceParser pull=openManifest(apkFile);
			try{
			while(pull.next()!=XmlPullParser.END_DOCUMENT){
				if(pull.getEventType()==XmlPullParser.START_TAG){
					// close the previous start tag, which is still open
					if(r!=null){
						if(r.equals("manifest")){
							// The namespace declaration goes in just before the manifest tag is
							// closed, so the android: prefixes written below it are declared.
							sb.append(indent(i) + "xmlns:android=\"" + androidNamespace + "\"");
						}
						sb.append(">");
					}
					r=pull.getName();
					// With a PackageManager, a comment holding the permission's label is written
					// above each uses-permission that has an android:name.
					if(packageManager!=null && r!=null && r.equals("uses-permission")){
						String permission=pull.getAttributeValue(androidNamespace, "name");
						if(permission!=null){
							String perLabel=ApkUtils.getPermissionLabel(packageManager, permission);
							if(perLabel!=null){
								sb.append(indent(i) + "<!-- " + perLabel + " -->");
							}
						}
					}
					sb.append(indent(i)+"<"+r);
					// Depth rises before the attributes, so each attribute sits on its own line
					// one tab deeper than its element.
					i++;
					for(int t=0; t<pull.getAttributeCount(); t++){
						// The prefix is the last path segment of the namespace URI plus ":", so
						// the Android namespace gives "android:".
						s=pull.getAttributeNamespace(t);
						if(s!=null && !s.equals("")){
							s=s.substring(s.lastIndexOf('/')+1)+":";
						} else {
							s="";
						}
						String name=String.valueOf(pull.getAttributeName(t));
						String value;
						// These android attributes hold integer codes or flag sets, so
						// ManifestValues turns their int value into readable text.
						if(s.equals("android:")){
	                        if(name.equals("installLocation")){
								value=ManifestValues.formatInstallLocation(pull.getAttributeIntValue(t,0));
							} else if(name.equals("windowSoftInputMode")){
								value=ManifestValues.formatSoftInputMode(pull.getAttributeIntValue(t,0));
							} else if(name.equals("launchMode")){
								value=ManifestValues.formatLaunchMode(pull.getAttributeIntValue(t,0));
							} else if(name.equals("screenOrientation")){
								value=ManifestValues.formatScreenOrientation(pull.getAttributeIntValue(t,0));
							} else if(name.equals("configChanges")){
								value=ManifestValues.formatConfigChanges(pull.getAttributeIntValue(t,0));
							} else if(name.equals("protectionLevel")){
								value=ManifestValues.formatProtectionLevel(pull.getAttributeIntValue(t,0));
							} else if(name.equals("appCategory")){
								value=ManifestValues.formatAppCategory(pull.getAttributeIntValue(t,0));
							} else if(name.equals("foregroundServiceType")){
								value=ManifestValues.formatForegroundServiceType(pull.getAttributeIntValue(t,0));
							} else if(name.equals("gwpAsanMode")){
								value=ManifestValues.formatGwpAsanMode(pull.getAttributeIntValue(t,0));
							} else if(name.equals("uiOptions")){
								value=ManifestValues.formatUiOptions(pull.getAttributeIntValue(t,0));
							} else {
								value=String.valueOf(pull.getAttributeValue(t));
	                        }
						} else {
							value=String.valueOf(pull.getAttributeValue(t));
						}
						// A bare "@<decimal>" reference is named through Resources when available,
						// else shown in hex, e.g. "@2130837504" becomes "@0x7f020000".
						if(value.matches("^@\\d+$")) {
							int id=Integer.parseInt(value.substring(1));
							if(resources != null) {
								value="@"+resolveResourceName(id);
							} else {
								value="@0x"+Long.toHexString(id);
							}
						}
						sb.append(indent(i)+s+name+"=\""+value+"\"");
					}
				}
				if(pull.getEventType()==XmlPullParser.END_TAG){
					i--;
					if(r!=null && r.equals(pull.getName())){
						sb.append(" />");
					} else {
						sb.append(indent(i)+"</"+pull.getName()+">");
					}
					// Clearing r makes the next end tag, which belongs to an outer element, print
					// a full closing tag.
					r=null;
				}
			}
			} finally { pull.close(); }
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return sb.toString();
	}
	
    private Object newAssetManager() {
        try {
            return Class.forName("android.content.res.AssetManager").newInstance();
        }
        catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        catch (InstantiationException e) {
            e.printStackTrace();
        }
        catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }
	
	public List<String> getPermissions(){
		return permissions;
	}
	
	/**
	 * Stores the PackageManager used for permission labels in toString, then loads the app's
	 * Resources; on failure resources keeps its previous value.
	 */
	public void loadResources(PackageManager pm, PackageInfo pi) {
		packageManager = pm;
		try {
			resources = pm.getResourcesForApplication(pi.applicationInfo);
		} catch(Exception e) { }
	}
	
	public void setResources(Resources resources) {
		this.resources = resources;
	}
	
	public boolean isSplitRequired(){
		return splitRequired;
	}
	
	public boolean isDebuggable(){
		return debuggable;
	}
	
	public boolean isTestOnly(){
		return testOnly;
	}
	
	public int getMinSdkVersion(){
		return minSdkVersion;
	}
	
	public int getTargetSdkVersion(){
		return targetSdkVersion;
	}
	
	public String getPackageName(){
		return packageName;
	}
	
	public String getAppName() {
	    return appName;
	}
	
	public String getLauncherActivity(){
		return launcherActivity;
	}
	
	public int getInstallLocation(){
		return installLocation;
	}
	
	public String getVersionName(){
		return versionName;
	}
	
	public String getSharedUserId(){
		return sharedUserId;
	}
	
	public int getVersionCode(){
		return versionCode;
	}
	
	public String getLabel(){
		return label;
	}
	
	public String getAppLabel(){
		return label;
	}
	
	public String getLauncherLabel(){
		return launcherLabel;
	}
	
	public int getIconRes(){
		return iconRes;
	}
	
	public int getRoundIconRes(){
		return roundIconRes;
	}
	
	/**
	 * Collects the folder names under lib/ that hold files: "lib/arm64-v8a/libfoo.so" gives
	 * "arm64-v8a", from index 4 up to the last slash. Needing that slash beyond index 3 skips
	 * files placed directly in lib/. Names are stored once and sorted, and a read error keeps
	 * those found so far.
	 */
	public List<String> getNativeAbis(){
		String abi;
		Enumeration<? extends ZipEntry> entries;
		List<String> abis=new ArrayList<>();
		try {
			ZipFile zf = new ZipFile(apkFile);
			try {
			entries = zf.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry ze = entries.nextElement();
				final String filename = ze.getName();
				if (!ze.isDirectory() && filename.startsWith("lib/") && filename.lastIndexOf('/') > 3) {
					abi = filename.substring(4, filename.lastIndexOf('/'));
					if(!abis.contains(abi)) abis.add(abi);
				}
			}
			} finally { zf.close(); }
		}
		catch(OutOfMemoryError|Exception e){ e.printStackTrace(); }
		Collections.sort(abis);
		return abis;
	}
	
    @Override
	public String toString(){
		return buildXml();
	}
}
