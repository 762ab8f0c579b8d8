package ru.solranor.apktoom.util;

/**
 * One colour region of a vectorised bitmap: its colour as eight hex digits in AARRGGBB order
 * (e.g. "ff336699") and its path data.
 */
public class VectorPath {

	private final String color;

	private final String pathData;

	public VectorPath(String color, String pathData) {
		this.color = color;
		this.pathData = pathData;
	}

	public String getColor() {
		return color;
	}

	public String getPathData() {
		return pathData;
	}
}
