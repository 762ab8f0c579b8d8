/*
 * Holds one resource declaration, made of a type, a name, a hex id, an optional alias and a hash
 * supplied by the caller, and prints it as a public element.
 */
package ru.solranor.apktoom.util;

public class PublicResourceEntry {

	private String type;

	private int hash;

	private String name;

	private String id;

	private String alias;

	public PublicResourceEntry(int hash, String type, String name, String id){
		// Names that start with APKTOOL_DUMMY_ get themselves as alias, and other names get none.
		this(hash, type, name, id, name.startsWith("APKTOOL_DUMMY_") ? name : null);
	}

	public PublicResourceEntry(int hash, String type, String name, String id, String alias){
		this.type = type;
		this.name = name;
		this.id = id;
		this.alias = alias;
		this.hash = hash;
	}

	public String getType(){
		return type;
	}

	public void setHash(int hash){
		this.hash = hash;
	}

	public void setName(String name){
		this.name = name;
	}

	public String getName(){
		return name;
	}

	public void setAlias(String alias){
		this.alias = alias;
	}

	public String getAlias(){
		return alias;
	}

	public String getId(){
		return id;
	}

	public boolean isDummy(){
		return name.startsWith("APKTOOL_DUMMY_");
	}

	public int getPackageId(){
		try {
			// For the id "0x7f010000", dropping two characters parses 0x7f010000, and the top byte
			// gives 127. getTypeId drops four characters, parses 0x010000 and gets 1. Malformed or
			// null ids give 0.
			return ((int) Long.parseLong(id.substring(2), 16) >> 24) & 255;
		} catch (Exception e) {
			return 0;
		}
	}

	public int getTypeId(){
		try {
			return ((int) Long.parseLong(id.substring(4), 16) >> 16) & 255;
		} catch (Exception e){
			return 0;
		}
	}


	@Override
	public int hashCode() {
		// Uses the hash passed in or set later, not one computed from the fields.
		return hash;
	}

	@Override
	public String toString()
	{
		return "<public type=\"" + type + "\" name=\"" + name + "\" id=\"" + id + "\" />";
	}


}
