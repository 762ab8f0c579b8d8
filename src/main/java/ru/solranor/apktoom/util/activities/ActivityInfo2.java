/*
 * Holds one activity's package, class, display label, icon and locked/disabled flags, all fixed at
 * construction. launch builds an explicit ACTION_MAIN intent from the package and class pair.
 * getShortName and getFullName build a ComponentName from that same pair.
 */
package ru.solranor.apktoom.util.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

public class ActivityInfo2 {

	private boolean locked, disabled;
	private String packageName, className, label;
	private Drawable icon;
	

	/**
	 * The label is converted with toString() at once, so a null label throws NullPointerException
	 * here. This form always leaves disabled false.
	 */
	public ActivityInfo2(String packageName, String className, CharSequence label, Drawable icon, boolean locked) {
		this.packageName = packageName;
		this.className = className;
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

	public void launch(Context ctx) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Starting an activity from a Context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK, so the flag lets any Context be passed.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setComponent(new ComponentName(packageName, className));
		ctx.startActivity(intent);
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
	 * When the class starts with the package, the short form drops that prefix. For package
	 * "com.a" and class "com.a.Main" this gives "com.a/.Main", while getFullName gives
	 * "com.a/com.a.Main".
	 */
	public String getShortName() {
		ComponentName cn = new ComponentName(packageName, className);
		return cn.flattenToShortString();
	}
	
	public String getFullName() {
		ComponentName cn = new ComponentName(packageName, className);
		return cn.flattenToString();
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
