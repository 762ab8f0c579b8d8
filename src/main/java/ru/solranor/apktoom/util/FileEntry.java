package ru.solranor.apktoom.util;

/**
 * One row of the editor's member list: a field (type 1), method (type 2) or string constant
 * (type 3) found at a 1-based line. For smali, name is the member name, details its type or
 * signature and className the owner prefix ("Lp/Foo;->"); a string keeps its quoted text as name
 * and the whole instruction in className. Entries of the java view are headers: they carry only
 * a label, so no call or override search is offered for them.
 */
public class FileEntry {

	private final int type;
	private final int line;
	private final String name;
	private final String details;
	private final String className;
	private boolean fromJava;

	public FileEntry(int type, int line, String name, String details, String className) {
		this.type = type;
		this.line = line;
		this.name = name;
		this.details = details;
		this.className = className;
	}

	public int getType() {
		return type;
	}

	public int getLine() {
		return line;
	}

	public String getName() {
		return name;
	}

	public String getDetails() {
		return details;
	}

	public String getClassName() {
		return className;
	}

	public void setFromJava(boolean fromJava) {
		this.fromJava = fromJava;
	}

	public boolean isHeader() {
		return fromJava;
	}

}
