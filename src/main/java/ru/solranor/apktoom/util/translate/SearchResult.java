/*
 * Holds one translatable string entry: a key, display text that is unescaped on every set, an
 * optional hint, and an optional value along with the default it started from. It also keeps
 * active, visible and checked flags. hasChanges compares this state with what was loaded, and
 * wasTranslatable keeps the checked flag that the file supplied.
 */
package ru.solranor.apktoom.util.translate;

import java.io.File;

public class SearchResult {
		
	private String key;
	
	private String text;
	
	private String hint;
	
	private boolean active;
	
	private boolean visible;
	
	private boolean modified = false;
	
	private boolean checked;
	
	// checked (translatable) as the file gave it, which a reset restores
	private boolean wasChecked = true;
	
	private File file;
		
	private int index;
	
	private String value;
	
	private String defaultValue;
	
	
	public SearchResult(String name, String text) {
		key = name;
		// text must not be null, because unescape calls String methods on it; a null text throws
		// NullPointerException in every constructor.
		this.text = unescape(text);
		hint = null;
		value = null;
		defaultValue = null;
		active = true;
		visible = true;
		checked = true;
	}
	
	
	public SearchResult(String name, String text, String editTextHint) {
		key = name;
		this.text = unescape(text);
		hint = editTextHint;
		value = null;
		defaultValue = null;
		active = true;
		visible = true;
		checked = true;
	}
	
	
	public SearchResult(String name, String text, String editTextHint, boolean isActive) {
		key = name;
		this.text = unescape(text);
		hint = editTextHint;
		value = null;
		defaultValue = null;
		active = isActive;
		// visible starts equal to active, so this pair does not count as a change until one of
		// them is set alone.
		visible = active;
		checked = true;
	}
	
	
	public SearchResult(String name, String text, String editTextHint, boolean isActive, boolean isChecked) {
		key = name;
		this.text = unescape(text);
		hint = editTextHint;
		value = null;
		defaultValue = null;
		active = isActive;
		visible = active;
		checked = isChecked;
		wasChecked = isChecked;
	}
	
	
	public SearchResult(String name, String text, String editTextHint, String stringValue, boolean isActive) {
		key = name;
		this.text = unescape(text);
		hint = editTextHint;
		value = stringValue;
		// value and defaultValue start as the same string, so this part of hasChanges stays false
		// until setValue is called; wasChecked keeps its initializer value of true here.
		defaultValue = stringValue;
		active = isActive;
		visible = active;
		checked = true;
	}
	
	
	public String getKey() {
		return key;
	}
	
	
	/**
	 * Undoes resource escaping. A literal backslash followed by n becomes a newline, and a
	 * backslash before a double or single quote is dropped, so Don\'t becomes Don't. &lt; and
	 * &amp; become < and &. &amp; is replaced last, so "&amp;lt;" ends as "&lt;" rather than "<".
	 */
	private String unescape(String str) {
		return str.replaceAll("\\\\n", "\n")
			.replaceAll("\\\\\"", "\"")
			.replaceAll("\\\\'", "'")
			.replace("&lt;", "<")
			.replace("&amp;", "&");
	}
		
	
	public void setKey(String id) {
		key = id;
	}
	
	
	public void setActive(boolean isActive) {
		active = isActive;
	}
	
	
	public boolean isActive() {
		return active;
	}
	
	
	/**
	 * Setting both keeps visible equal to active, which hasChanges treats as unchanged; setActive
	 * alone can make them differ.
	 */
	public void setActiveAndVisible(boolean isState) {
		active = isState;
		visible = isState;
	}
		
	
	public boolean isVisible() {
		return visible;
	}
		
	
	public void setText(String str) {
		text = unescape(str);
	}
	
	
	public String getText() {
		return text;
	}
	
	
	public void setHint(String str) {
		hint = str;
	}
	
	
	public String getHint() {
		return hint;
	}
	
	
	public boolean hasChanges() {
		// True if a hint was set, or if visible no longer matches active (active true with visible
		// false counts, as does the reverse), or if value differs from defaultValue.
		return hint != null || (!active ? visible : !visible) || value != defaultValue;
	}
	
	
	public void setValue(String str) {
		value = str;
	}
	
	
	public String getValue() {
		return value;
	}
	
	
	public String getDefaultValue() {
		return defaultValue;
	}
	
	
	public void setChecked(boolean isChecked) {
		checked = isChecked;
		wasChecked = isChecked;
	}
	
	
	/** An edit of the translatable flag; wasTranslatable keeps the value that setChecked read. */
	public void setTranslatable(boolean isTranslatable) {
		checked = isTranslatable;
	}
	
	
	public boolean wasTranslatable() {
		return wasChecked;
	}
	
	
	public boolean isChecked() {
		return checked;
	}
	
	
	public void setFile(File path) {
		file = path;
	}
	
	
	public File getFile() {
		return file;
	}
	
	
	public void setModified(boolean isModified) {
		modified = isModified;
	}
	
	
	public int getIndex() {
		return index;
	}
	
	
	public void setIndex(int position) {
		index = position;
	}
	
	
	/**
	 * Returns the unescaped display text rather than the key.
	 */
	@Override
	public String toString() {
		return getText();
	}
}
