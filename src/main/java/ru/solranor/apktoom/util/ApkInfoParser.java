/*
 * Turns a line-based key/value text file into a c_2 structure and its text form. The constructor
 * reads all lines once. parse then walks them, and for each trimmed line that starts with a known
 * key it asks parseValue for a value. That value is a trimmed string, a Boolean, or a nested block
 * that parseBlock builds from the following lines up to the next known key. Lines starting with
 * "!" and blank lines are skipped at every level, and toString returns null until parse has run.
 */
package ru.solranor.apktoom.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.d.a_2;
import org.d.b_2;
import org.d.c_2;

import ru.solranor.apktoom.util.files.ResourceUtils;

public class ApkInfoParser {
	private File apkFile;
	private int basePathLength = 0;
	private List<String> lines;
	/**
	 * Top-level keys, each with its trailing colon. A trimmed line starting with any of them both
	 * starts a new value in parse and closes any block that parseBlock is collecting.
	 */
	private List<String> knownKeys;
	/**
	 * Compact text of the last parse result; it stays null until parse runs.
	 */
	private String out;

	public ApkInfoParser(File apkFile2) {
		apkFile = apkFile2;
		basePathLength = apkFile.getParent().length() + 1;
		lines = ResourceUtils.readLinesOrEmpty(apkFile2);
		knownKeys = createKeyList();
	}

	/**
	 * Picks the value kind by key. version and apkFileName keep the rest of the line as text. The
	 * four flag keys go through Boolean.valueOf, so anything but a case-insensitive "true" gives
	 * false. A line that is exactly the bare key, with more lines after it, opens a block.
	 * Anything else takes the text after the first colon with single quotes removed.
	 */
	private Object parseValue(String key, int lineNum) {
		Object value;
		String str = lines.get(lineNum);
		if (key.equals("version:") || key.equals("apkFileName:")) {
			// Example: "version: 2.4.1" yields "2.4.1".
			value = str.substring(key.length()).trim();
		} else if (key.equals("compressionType:") || key.equals("isFrameworkApk:") || key.equals("sharedLibrary:") || key.equals("sparseResources:")) {
			value = Boolean.valueOf(str.substring(key.length()).trim());
		} else if (str.equals(key) && lineNum < lines.size() - 1) {
			value = parseBlock(key, lineNum);
		} else {
			if (str.length() > key.length()) {
				String value2 = str.split(":")[1].trim().replace("'", "");
				// The literals null, {} and [] all map to c_2.b, and so does a key line with
				// nothing after the key.
				if (value2.equals("null") || value2.equals("{}") || value2.equals("[]")) {
					value = c_2.b;
				} else {
					value = String.valueOf(value2);
				}
			} else {
				value = c_2.b;
			}
		}
		return value;
	}
	
	/**
	 * Three block keys get a capitalised name. Every other key is used minus its colon, so
	 * "sdkInfo:" becomes "sdkInfo".
	 */
	private String keyToFieldName (String key) {
		if (key.equals("usesFramework:")) {
			return "UsesFramework";
		}
		if (key.equals("packageInfo:")) {
			return "PackageInfo";
		}
		if (key.equals("versionInfo:")) {
			return "VersionInfo";
		}
		return key.replace(":", "");
	}

	private List<String> createKeyList() {
		List<String> knownKeys2 = new ArrayList<String>();
		knownKeys2.add("apkFileName:");
		knownKeys2.add("compressionType:");
		knownKeys2.add("doNotCompress:");
		knownKeys2.add("isFrameworkApk:");
		knownKeys2.add("packageInfo:");
		knownKeys2.add("sdkInfo:");
		knownKeys2.add("sharedLibrary:");
		knownKeys2.add("sparseResources:");
		knownKeys2.add("unknownFiles:");
		knownKeys2.add("usesFramework:");
		knownKeys2.add("version:");
		knownKeys2.add("versionInfo:");
		return knownKeys2;
	}

	/**
	 * Collects the lines after lineNum into one container and returns as soon as a line starts
	 * with a known key; the end of the file also ends the block. doNotCompress and ids produce an
	 * a_2, the four map-like keys and usesFramework produce a c_2, and any other key gives c_2.b.
	 */
	private Object parseBlock(String key, int lineNum) {
		int i;
		String line;
		if (key.equals("doNotCompress:")) {
			a_2 block = new a_2();
			for (i = lineNum + 1; i < lines.size(); i++) {
				line = lines.get(i).trim();
				if (line.startsWith("!") || line.equals("")) {
					continue;
				}
				// The next top-level key closes the block; parse still handles that line on its
				// own pass.
				Iterator keyIterator = knownKeys.iterator();
				while (keyIterator.hasNext()) {
					if (line.startsWith((String) keyIterator.next())) {
						return block;
					}
				}
				// List items lose their leading dash, so "- arsc" becomes "arsc".
				if (line.startsWith("- ")) {
					line = line.substring(2);
				}
				block.a(line);
			}
			return block;
		} else if (key.equals("unknownFiles:") || key.equals("packageInfo:") || key.equals("versionInfo:") || key.equals("sdkInfo:")) {
			c_2 block = new c_2();
			for (i = lineNum + 1; i < lines.size(); i++) {
				line = lines.get(i).trim();
				if (line.startsWith("!") || line.equals("")) {
					continue;
				}
				Iterator keyIterator = knownKeys.iterator();
				while (keyIterator.hasNext()) {
					if (line.startsWith((String) keyIterator.next())) {
						return block;
					}
				}
				// The -1 limit keeps an empty piece after a trailing colon, so "x:" yields key x
				// with value "" rather than c_2.b.
				String[] split = line.split(":", -1);
				Object v = split[1].trim().replace("'", "");
				if (((String) v).equals("null") || ((String) v).equals("{}") || ((String) v).equals("[]")) {
					v = c_2.b;
				}
				block.a(split[0].trim(), v);
			}
			return block;
		} else if (key.equals("usesFramework:")) {
			c_2 block = new c_2();
			for (i = lineNum + 1; i < lines.size(); i++) {
				line = lines.get(i).trim();
				if (line.startsWith("!") || line.equals("")) {
					continue;
				}
				Iterator keyIterator = knownKeys.iterator();
				while (keyIterator.hasNext()) {
					if (line.startsWith((String) keyIterator.next())) {
						return block;
					}
				}
				// Only tag and ids lines are stored; other lines inside usesFramework are passed
				// over.
				if (line.startsWith("tag:")) {
					String[] split = line.split(":", -1);
					Object v = split[1].trim().replace("'", "");
					if (((String) v).equals("null") || ((String) v).equals("{}") || ((String) v).equals("[]")) {
						v = c_2.b;
					}
					block.a(split[0].trim(), v);
				} else if (line.startsWith("ids:")) {
					// The recursive call reads the id items itself. This loop then passes over
					// those same item lines, since they start with neither tag: nor ids:, so they
					// are not added twice.
					block.a("ids", this.parseBlock("ids:", i));
				}
			}
			return block;
		} else if (key.equals("ids:")) {
			a_2 block = new a_2();
			for (i = lineNum + 1; i < lines.size(); i++) {
				line = lines.get(i).trim();
				if (line.startsWith("!") || line.equals("")) {
					continue;
				}
				// A tag line ends the id list, because ids sits beside tag inside usesFramework.
				if (line.startsWith("tag:")) {
					return block;
				}
				Iterator keyIterator = knownKeys.iterator();
				while (keyIterator.hasNext()) {
					if (line.startsWith((String) keyIterator.next())) {
						return block;
					}
				}
				if (line.startsWith("- ")) {
					line = line.substring(2);
				}
				// Each item must be a decimal integer; Integer.parseInt throws
				// NumberFormatException for anything else.
				block.i(Integer.parseInt(line));
			}
			return block;
		}
		return c_2.b;
	}

	public void parse(File output) {
		c_2 json = new c_2();

		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i).trim();
			if (line.startsWith("!") || line.equals("")) {
				continue;
			}
			for (String key : knownKeys) {
				if (line.startsWith(key)) {
					try {
						// A b_2 thrown while parsing or storing one key skips only that key, and
						// the scan goes on.
						Object value = parseValue(key, i);
						json.a(keyToFieldName(key), value);
					} catch (b_2 ex) {
						
					}
				}
			}
		}

		// The compact form is kept for toString before anything is written.
		out = json.toString();

		if (output != null) {
			try {
				// Writes the indented form from json.a(2); if that throws b_2, the compact form is
				// written instead. A null output skips writing entirely.
				ResourceUtils.writeFileUtf8(output, json.a(2));
			} catch (b_2 ex) {
				ResourceUtils.writeFileUtf8(output, out);
			}
		}
	}

	@Override
	public String toString() {
		return out;
	}
}
