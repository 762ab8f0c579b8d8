package ru.solranor.apktoom.util.text;

/**
 * One hit of the file search: the file's path and where the match lies in it. FileSearcher stores
 * the start offset and the inclusive end offset of the first match (the editor takes them as
 * start and end), or -1, -1 for a name match or a replaced file.
 */
public class SearchResult {

	private String path;

	private int position;

	private int end;

	public SearchResult(String path, int position, int end) {
		this.path = path;
		this.position = position;
		this.end = end;
	}

	public String getPath() {
		return path;
	}

	public int getPosition() {
		return position;
	}

	public int getEnd() {
		return end;
	}
}
