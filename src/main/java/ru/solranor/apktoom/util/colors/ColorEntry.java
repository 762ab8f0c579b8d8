/*
 * Holds one color resource: its name, the value read from the resource file, an optional
 * replacement value and, when the value points at another color resource, that reference.
 */
package ru.solranor.apktoom.util.colors;

public class ColorEntry {
	
	private String name, value, customValue, colorRef;
	
    public ColorEntry(String name, String value) {
        this.name = name;
		this.value = value;
		customValue = null;
		// value must be non-null because startsWith is called on it. It counts as a reference only
		// when it starts with @color/ or @android:color/; otherwise colorRef stays null.
		if (value.startsWith("@color/") || value.startsWith("@android:color/")) {
			colorRef = value;
		} else {
			colorRef = null;
		}
    }

    public ColorEntry(String name, String value, String customValue) {
        this.name = name;
		this.value = value;
		this.customValue = customValue;
		if (value.startsWith("@color/") || value.startsWith("@android:color/")) {
			colorRef = value;
		} else {
			colorRef = null;
		}
    }
	
	public String getName() {
		return name;
	}
    
    public void setCustomValue(String value) {
        this.customValue = value;
    }
	
	public String getValue() {
		return value;
	}
    
    public String getCustomValue() {
        return customValue;
    }
	
	public String getColorRef() {
		return colorRef;
	}
	
	public boolean hasCustomValue() {
		return customValue != null;
	}
    
    @Override
    public String toString() {
        String val = "<color name=\"" + name + "\">";
		// The replacement value, when set, is written instead of the original one.
		return val + (hasCustomValue() ? customValue : value) + "</color>";
    }
	
}
