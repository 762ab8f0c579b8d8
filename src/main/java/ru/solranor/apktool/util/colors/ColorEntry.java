/*
 * Holds one color resource: a name, its raw value, an optional override and, when the value points
 * to another color, that reference. toString renders it as a colors.xml element and writes the
 * override in place of the value whenever one is set.
 */
package ru.solranor.apktool.util.colors;

public class ColorEntry {

    private String name;
    private String value;
    private String override;
    private String colorRef;

    public ColorEntry(String name, String value) {
        this.name = name;
        this.value = value;
        this.override = null;
        // A value of "@color/accent" or "@android:color/white" is kept as colorRef, while
        // "#FF0000" leaves it null; value must not be null here because startsWith is called on
        // it.
        if (value.startsWith("@color/") || value.startsWith("@android:color/"))
            colorRef = value;
        else
            colorRef = null;
    }

    public ColorEntry(String name, String value, String override) {
        this.name = name;
        this.value = value;
        this.override = override;
        if (value.startsWith("@color/") || value.startsWith("@android:color/"))
            colorRef = value;
        else
            colorRef = null;
    }

    public String getName() {
        return name;
    }

    public void setOverride(String override) {
        this.override = override;
    }

    public String getValue() {
        return value;
    }

    public String getOverride() {
        return override;
    }

    public String getColorRef() {
        return colorRef;
    }

    public boolean hasOverride() {
        return override != null;
    }

    @Override
    public String toString() {
        String color = hasOverride() ? override : value;
        return "<color name=\"" + name + "\">" + color + "</color>";
    }
}
