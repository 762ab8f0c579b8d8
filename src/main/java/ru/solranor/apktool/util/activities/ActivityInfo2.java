/*
 * Holds one launchable activity entry (package, class, display label, icon and two flags) and can
 * start it or format its component name in short or full form. Instances are filled once by a
 * constructor and then only read.
 */
package ru.solranor.apktool.util.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

public class ActivityInfo2 {
	
	private String packageName, className, label;
	
	private Drawable icon;
	
	private boolean locked, disabled;
	
	/**
	 * Entries built this way are never marked disabled; use the six-argument form to set that
	 * flag.
	 */
	public ActivityInfo2(String packageName, String className, CharSequence label, Drawable icon, boolean locked) {
		this.packageName = packageName;
		this.className = className;
		// The label is copied to a String at once, so a null label throws here rather than later
		// when it is displayed.
		this.label = label.toString();
		this.icon = icon;
		this.locked = locked;
		this.disabled = false;
	}

	public ActivityInfo2(String packageName, String className, CharSequence label, Drawable icon, boolean locked, boolean disabled) {
		this.packageName = packageName;
		this.className = className;
		this.label = label.toString();
		this.icon = icon;
		this.locked = locked;
		this.disabled = disabled;
	}

	public void launch(Context context) {
    	Intent intent = new Intent(Intent.ACTION_MAIN);
		// NEW_TASK lets the launch work when the context is not an Activity, such as an
		// application context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(packageName, className));
		context.startActivity(intent);
	}
	
	public boolean isDisabled() {
		return disabled;	
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public String getClassName() {
		return className;
	}
	
	/**
	 * Short form abbreviates the class when it lies inside the package, e.g.
	 * "com.example.app/.Main", where the full form gives "com.example.app/com.example.app.Main".
	 */
	public String getShortName() {
		return new ComponentName(packageName, className).flattenToShortString();
	}
	
	public String getFullName() {
		return new ComponentName(packageName, className).flattenToString();
	}
	
	public String getLabel() {
		return label;
	}
	
	public Drawable getIcon() {
		return icon;
	}
	
	public boolean isLocked() {
		return locked;
	}
	
}
