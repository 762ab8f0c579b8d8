package ru.solranor.apktoom.util.text;

/**
 * One hit of the file search: the file's path and where the match lies in it. FileSearcher stores
 * the start offset and the inclusive end offset of the first match (the editor takes them as
 * start and end), or -1, -1 for a name match or a replaced file.
 */
public class SearchResult {

	private String path;

	private int position;

	private int length;

	public SearchResult(String path, int position, int length) {
		this.path = path;
		this.position = position;
		this.length = length;
	}

	public String getPath() {
		return path;
	}

	public int getPosition() {
		return position;
	}

	public int getLength() {
		return length;
	}
}
