/*
 * Holds a resource's type, name and hex id, pulls the package and type bytes out of the id, and
 * renders the entry as a <public> XML element. hashCode returns the caller-supplied hash, not one
 * computed from the fields.
 */
package ru.solranor.apktool.util;

public class ResourceEntry {

    private String type, id, dummyName, name;
    private int hash;

    public ResourceEntry(int hash, String type, String name, String id) {
        // dummyName is name when name has the APKTOOL_DUMMY_ prefix, and null otherwise.
        this(hash, type, name, id, name.startsWith("APKTOOL_DUMMY_") ? name : null);
    }

    public ResourceEntry(int hash, String type, String name, String id, String dummyName) {
        this.type = type;
        this.name = name;
        this.id = id;
        this.dummyName = dummyName;
        this.hash = hash;
    }

    public String getType() {
        return type;
    }

    public void setHash(int hash) {
        this.hash = hash;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setDummyName(String dummyName) {
        this.dummyName = dummyName;
    }

    public String getDummyName() {
        return dummyName;
    }

    public String getId() {
        return id;
    }

    /**
     * Checks the current name, not dummyName, so the two can disagree after setName.
     */
    public boolean isDummy() {
        return name.startsWith("APKTOOL_DUMMY_");
    }

    public int getPackageId() {
        int id = 0;
        try {
            // Skips two characters and takes the top byte: "0x7f010000" gives 0x7f = 127. An
            // unparsable id gives 0.
            id = ((int) Long.parseLong(this.id.substring(2), 16) >> 24) & 255;
        } catch (Exception w) {}
        return id;
    }

    public int getTypeId() {
        int id = 0;
        try {
            // Skips four characters, so "0x7f010000" leaves "010000", and shifting by 16 gives 1.
            id = ((int) Long.parseLong(this.id.substring(4), 16) >> 16) & 255;
        } catch (Exception w) {}
        return id;
    }

    @Override
    public int hashCode() {
        return hash;
    }

    @Override 
    public String toString() {
        // Produces <public type="T" name="N" id="I" /> with the fields inserted unchanged.
        return new StringBuffer()
            .append(
            new StringBuffer()
            .append(
            new StringBuffer()
            .append(
            new StringBuffer()
            .append(
            new StringBuffer()
            .append(
            new StringBuffer()
            .append("<public type=\"")
            .append(
            this.type
            )
            .toString()
            )
            .append(
            "\" name=\""
            )
            .toString()
            )
            .append(
            this.name
            )
            .toString()
            )
            .append(
            "\" id=\""
            )
            .toString()
            )
            .append(
            this.id
            )
            .toString()
            )
            .append(
            "\" />"
            )
            .toString();
    }
}
