package ru.solranor.apktoom.storage;

import com.g.a.b.l;

import ru.solranor.apktoom.service.FileItem;

/**
 * Which files the built-in editor opens by extension, besides those that read as text, and the
 * highlighter (lexer) the editor uses for a file name.
 */
public class EditorFileTypes {

	private static final String[] EDITOR_EXTENSIONS = {"smali", "java", "json", "html", "htm", "js", "css"};

	// ext is the extension without its dot, in any case
	public static boolean isSupportedExtension(String ext) {
		if (ext == null) return false;
		for (String e : EDITOR_EXTENSIONS) {
			if (e.equalsIgnoreCase(ext)) return true;
		}
		return false;
	}

	public static boolean isSupported(String ext) {
		return isSupportedExtension(ext);
	}

	/**
	 * Smali files get the smali lexer, which marks the faults of the project item when there is
	 * one; Java files the Java lexer; every other file the XML one.
	 */
	public static l createLexTask(String fileName, FileItem item) {
		String name = fileName.toLowerCase();
		if (name.endsWith(".smali")) {
			return new SmaliLexTask(item);
		}
		if (name.endsWith(".java")) {
			return new JavaLexTask();
		}
		return new XmlTreeParser(item);
	}

}
