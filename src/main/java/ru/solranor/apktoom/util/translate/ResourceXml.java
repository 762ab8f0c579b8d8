/*
 * Reads translatable text from an unpacked app and writes translations back. Smali files are
 * scanned recursively for const-string lines, and the resource files strings.xml, arrays.xml and
 * plurals.xml are parsed into SearchResult lists. Every parsed value passes through getInnerXml,
 * which keeps inline markup, and has one pair of outer quotes removed. The writers rebuild each
 * XML file as text under res/<language>, escaping each value by whether it is wrapped in quotes.
 * writeStrings can first merge entries from the existing strings.xml, and writeArrays keeps that
 * file's array and integer-array blocks.
 */
package ru.solranor.apktoom.util.translate;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jf.util.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.files.ResourceUtils;

public class ResourceXml {

	private static class SmaliFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".smali");
		}

	}

	private static class ValuesDirFilter implements FilenameFilter {

		@Override
		public boolean accept(File dir, String name) {
			return name.startsWith("values");
		}

	}

	private static class DirectoryFilter implements FileFilter {

		@Override
		public boolean accept(File path) {
			return path.isDirectory();
		}

	}

	// Matches a smali const-string line and captures the string literal
	private static final Pattern CONST_STRING_PATTERN = Pattern.compile("^\\s+?const-string(?:\\/jumbo)? [pv]{1}\\d+, \"(.+?)\"$");

	/**
	 * Each changed entry's key is its whole unescaped smali line, so the text before the first
	 * quote (indent, opcode, register) is kept and only the literal is replaced. The file is read
	 * again for every entry, so several edits to one file add up. Returns how many lines were
	 * written.
	 */
	public static int writeSmaliStrings(List<SearchResult> resList) {
		int processed = 0;
		for (SearchResult result : resList) {
			if (!result.hasChanges()) {
				continue;
			}
			String kw = result.getKey();
			int pos = kw.indexOf('"');
			// A key with no quote, or one starting with a quote, has no prefix to keep and is
			// skipped.
			if (pos <= 0) {
				continue;
			}
			// Replace the literal of the original smali line with the escaped translation
			String value = kw.substring(0, pos) + "\"" +
					StringUtils.escapeString(result.getHint()) + "\"";
			List<String> lines = ResourceUtils.readLinesOrEmpty(result.getFile());
			lines.set(result.getIndex(), value);
			String newValue = AppUtils.join(lines, "\n");
			ResourceUtils.writeFileUtf8(result.getFile(), newValue);
			processed++;
		}
		return processed;
	}

	/**
	 * Compares keys only and returns the first match, or -1 when no key is equal.
	 */
	public static int indexOfEntry(List<SearchResult> resList, SearchResult entry) {
		int index = -1;
		for (int i = 0; i < resList.size(); i++) {
			SearchResult que = resList.get(i);
			if (que.getKey().equals(entry.getKey())) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Builds the item lines for one array or plurals name. A changed entry writes its hint, or its
	 * text if the hint is null, with the getValue quantity. An unchanged entry is written only
	 * when all is true, with its text and the getDefaultValue quantity.
	 */
	public static String buildItems(String key, List<SearchResult> resList, boolean all) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < resList.size(); i++) {
			SearchResult res = resList.get(i);
			if (!key.equals(res.getKey())) {
				continue;
			}
			if (res.hasChanges()) {
				sb.append("\t\t<item");
				if (res.getValue() != null) {
					sb.append(" quantity=\"" + res.getValue() + "\"");
				}
				sb.append(">");
				String value = res.getHint() != null ? res.getHint() : res.getText();
				// A value wrapped in quotes and longer than two characters keeps its double quotes
				// and newlines as they are; any other value is escaped fully.
				if (value.length() > 2 && value.startsWith("\"") && value.endsWith("\"")) {
					sb.append(escapeQuoted(value));
				} else {
					sb.append(escapeXml(value));
				}
				sb.append("</item>\n");
			} else if (!res.hasChanges() && all) {
				sb.append("\t\t<item");
				if (res.getDefaultValue() != null) {
					sb.append(" quantity=\"" + res.getDefaultValue() + "\"");
				}
				sb.append(">");
				String value = res.getText();
				if (value.length() > 2 && value.startsWith("\"") && value.endsWith("\"")) {
					sb.append(escapeQuoted(value));
				} else {
					sb.append(escapeXml(value));
				}
				sb.append("</item>\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Each child is serialised into the same writer, so the result is the element's content with
	 * tags, e.g. Hi <b>x</b> for <string>Hi <b>x</b></string>. HTML entities are then decoded. If
	 * serialising fails, only the plain text content is used and the tags are lost.
	 */
	public static String getInnerXml(Node node) {
		String xml;
		try {
			StringWriter sw = new StringWriter();
			StreamResult streamResult = new StreamResult(sw);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer serializer = tf.newTransformer();
			serializer.setOutputProperty(OutputKeys.METHOD, "html");
			serializer.setOutputProperty(OutputKeys.INDENT, "no");
			for (int i = 0; i < node.getChildNodes().getLength(); i++) {
				serializer.transform(new DOMSource(node.getChildNodes().item(i)), streamResult);
			}
			xml = sw.toString();
		} catch (Exception e) {
			xml = node.getTextContent();
		}
		return StringEscapeUtils.unescapeHtml4(xml);
	}

	/**
	 * Smali files in a directory are scanned before its subdirectories, and each subdirectory is
	 * scanned the same way. Each match records its file and zero-based line index, which
	 * writeSmaliStrings later uses to replace that line.
	 */
	public static List<SearchResult> collectEntries(File rootDir) {
		List<SearchResult> resList = new ArrayList<>();
		File[] files = rootDir.listFiles(new SmaliFilter());
		File[] dirs = rootDir.listFiles(new DirectoryFilter());
		if (files != null && files.length > 0) {
			for (int i = 0; i < files.length; i++) {
				File file = files[i];
				List<String> lines = ResourceUtils.readLinesOrEmpty(file);
				for (int j = 0; j < lines.size(); j++) {
					String line = lines.get(j);
					Matcher m = CONST_STRING_PATTERN.matcher(line);
					if (m.find()) {
						String text;
						String key;
						try {
							// Group 0 is the whole matched line and becomes the key. If unescaping
							// fails, both values are kept raw.
							key = Toaster.unescape(m.group(0));
							text = Toaster.unescape(m.group(1));
						} catch (Exception e) {
							key = m.group(0);
							text = m.group(1);
						}
						SearchResult res = new SearchResult(key, text);
						res.setModified(true);
						res.setFile(file);
						res.setIndex(j);
						resList.add(res);
					}
				}
			}
		}
		if (dirs != null && dirs.length > 0) {
			for (int i = 0; i < dirs.length; i++) {
				File dir = dirs[i];
				List<SearchResult> results = collectEntries(dir);
				resList.addAll(results);
			}
		}
		return resList;
	}

	/**
	 * Chooses the parser from the end of the path. Any name not ending in arrays.xml or
	 * plurals.xml is read as a strings file.
	 */
	public static List<SearchResult> loadEntries(String file) {
		if (file.endsWith("arrays.xml")) {
			return parseStringArrays(file);
		} else if (file.endsWith("plurals.xml")) {
			return parsePlurals(file);
		} else {
			return parseStrings(file);
		}
	}

	/**
	 * Returns a new list in the original order, without the entries whose key is in excludeNames.
	 */
	public static List<SearchResult> excludeNames(List<SearchResult> resList, List<String> excludeNames) {
		List<SearchResult> res = new ArrayList<>();
		for (int i = 0; i < resList.size(); i++) {
			SearchResult result = resList.get(i);
			if (!excludeNames.contains(result.getKey())) {
				res.add(result);
			}
		}
		return res;
	}

	public static void writeArrays(String wd, String language, List<SearchResult> resList, boolean allStrings) throws IOException {
		File valuesDir = new File(wd + "/res/" + language);
		// Throws when the directory is missing and cannot be created, or when the path exists but
		// is not a directory.
		if (!valuesDir.exists() && !valuesDir.mkdirs() || !valuesDir.isDirectory()) {
			throw new IOException("Failed to create \"" + language + "\" dir!");
		}
		File arraysFile = new File(valuesDir, "arrays.xml");
		List<String> keys = distinctNames(resList);
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		// Copies the existing file's array and integer-array blocks. Its string-array blocks are
		// not copied; they are built again from resList below.
		sb.append(readArraysXml(arraysFile));
		for (String key : keys) {
			sb.append("\t<string-array name=\"" + key + "\">\n");
			sb.append(buildItems(key, resList, allStrings));
			sb.append("\t</string-array>\n");
		}
		sb.append("</resources>");
		ResourceUtils.writeFileUtf8(arraysFile, sb.toString());
	}

	/**
	 * With overwrite set and an existing strings.xml, that file's entries are merged into resList
	 * before writing. The merge changes the caller's list.
	 */
	public static void writeStrings(String wd, String language, List<SearchResult> resList, boolean allStrings, boolean overwrite) throws IOException {
		File valuesDir = new File(wd + "/res/" + language);
		if (!valuesDir.exists() && !valuesDir.mkdirs() || !valuesDir.isDirectory()) {
			throw new IOException("Failed to create \"" + language + "\" dir!");
		}
		File stringsFile = new File(valuesDir, "strings.xml");
		if (overwrite && stringsFile.exists()) {
			try {
				// parseStrings ignores errors and would return an empty list, so the file is
				// parsed here first and a malformed file stops the write.
				newDocumentBuilder().parse(stringsFile);
			} catch (Exception e) {
				throw new IOException("Failed to read \"" + stringsFile.getName() + "\"!", e);
			}
			// A key not yet in resList is appended. An entry already present is replaced by the
			// file's version only when it has no changes, so edited entries win.
			List<SearchResult> res = parseStrings(stringsFile.getAbsolutePath());
			for (SearchResult result : res) {
				int index = indexOfEntry(resList, result);
				if (index == -1) {
					SearchResult entry = new SearchResult(result.getKey(), result.getText(), result.getText(), result.isActive(), result.isChecked());
					resList.add(entry);
					continue;
				}
				SearchResult others = resList.get(index);
				if (others.hasChanges()) {
					continue;
				}
				SearchResult entry = new SearchResult(result.getKey(), result.getText(), result.getText(), result.isActive(), result.isChecked());
				resList.set(index, entry);
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (int i = 0; i < resList.size(); i++) {
			SearchResult result = resList.get(i);
			// An entry with a hint is always written. An entry without one is written with its own
			// text only when it is unchanged and allStrings is set. formatted="false" marks an
			// inactive entry and translatable="false" an unchecked one.
			if (result.getHint() != null) {
				String value = result.getHint();
				sb.append("\t<string name=\"" + result.getKey() + "\"").
						append(result.isActive() ? "" : " formatted=\"false\"").
						append(result.isChecked() ? "" : " translatable=\"false\"").
						append(">");
				if (value.length() > 2 && value.startsWith("\"") && value.endsWith("\"")) {
					sb.append(escapeQuoted(value));
				} else {
					sb.append(escapeXml(value));
				}
				sb.append("</string>\n");
			} else if (!result.hasChanges() && allStrings) {
				String value = result.getText();
				sb.append("\t<string name=\"" + result.getKey() + "\"").
						append(result.isActive() ? "" : " formatted=\"false\"").
						append(result.isChecked() ? "" : " translatable=\"false\"").
						append(">");
				if (value.length() > 2 && value.startsWith("\"") && value.endsWith("\"")) {
					sb.append(escapeQuoted(value));
				} else {
					sb.append(escapeXml(value));
				}
				sb.append("</string>\n");
			}
		}
		sb.append("</resources>");
		ResourceUtils.writeFileUtf8(stringsFile, sb.toString());
	}

	/**
	 * Any read or parse error ends the loop quietly, so the result may be empty or hold only the
	 * entries read before the failure. The stream is closed in every case.
	 */
	public static List<SearchResult> parseStrings(String file) {
		List<SearchResult> resList = new ArrayList<>();
		FileInputStream is = null;
		try {
			is = new FileInputStream(new File(file));
			DocumentBuilder db = newDocumentBuilder();
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("string");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				String value = getInnerXml(element);
				// Strip surrounding quotes unless the value contains separately quoted parts
				if (value.length() > 2 && value.startsWith("\"") && value.endsWith("\"") && !value.matches("^[\\s\\S]+\"(\\s+|(\\s+)?<.+>(\\s+)?)\"[\\s\\S]+$")) {
					value = value.substring(1, value.length() - 1);
				}
				SearchResult res = new SearchResult(element.getAttribute("name"), value);
				if (element.hasAttribute("formatted")) {
					// Boolean.valueOf gives true only for "true", ignoring case, so any other
					// attribute value gives false.
					boolean formatted = Boolean.valueOf(element.getAttribute("formatted"));
					res.setActiveAndVisible(formatted);
				}
				if (element.hasAttribute("translatable")) {
					boolean translatable = Boolean.valueOf(element.getAttribute("translatable"));
					res.setChecked(translatable);
				}
				resList.add(res);
			}
		} catch (Exception ignore) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {
				}
			}
		}
		return resList;
	}

	/**
	 * Keeps the first occurrence of each key, in list order.
	 */
	public static List<String> distinctNames(List<SearchResult> resList) {
		List<String> distinct = new ArrayList<>();
		for (int i = 0; i < resList.size(); i++) {
			SearchResult result = resList.get(i);
			if (!distinct.contains(result.getKey())) {
				distinct.add(result.getKey());
			}
		}
		return distinct;
	}

	/**
	 * Unlike writeArrays, the existing plurals.xml is not read; the file is built only from
	 * resList.
	 */
	public static void writePlurals(String wd, String language, List<SearchResult> resList, boolean allStrings) throws IOException {
		File valuesDir = new File(wd + "/res/" + language);
		if (!valuesDir.exists() && !valuesDir.mkdirs() || !valuesDir.isDirectory()) {
			throw new IOException("Failed to create \"" + language + "\" dir!");
		}
		File stringsFile = new File(valuesDir, "plurals.xml");
		List<String> keys = distinctNames(resList);
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
		for (String key : keys) {
			sb.append("\t<plurals name=\"" + key + "\">\n");
			sb.append(buildItems(key, resList, allStrings));
			sb.append("\t</plurals>\n");
		}
		sb.append("</resources>");
		ResourceUtils.writeFileUtf8(stringsFile, sb.toString());
	}

	/**
	 * Checks only that each file exists, and lists the types in the fixed order strings, arrays,
	 * plurals.
	 */
	public static String[] getResourceTypes(File valuesDir) {
		List<String> files = new ArrayList<>();
		File strings = new File(valuesDir, "strings.xml");
		if (strings.exists()) {
			files.add("strings");
		}
		File arrays = new File(valuesDir, "arrays.xml");
		if (arrays.exists()) {
			files.add("arrays");
		}
		File plurals = new File(valuesDir, "plurals.xml");
		if (plurals.exists()) {
			files.add("plurals");
		}
		return files.toArray(new String[files.size()]);
	}

	/**
	 * Turns off external entities and external DTD loading. A parser that does not support a
	 * feature skips it. The resolver hands back empty input for every external entity, so a
	 * DOCTYPE reference reads as nothing.
	 */
	private static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		String[] features = {
			"http://xml.org/sax/features/external-general-entities",
			"http://xml.org/sax/features/external-parameter-entities",
			"http://apache.org/xml/features/nonvalidating/load-external-dtd"
		};
		for (String feature : features) {
			try {
				dbf.setFeature(feature, false);
			} catch (ParserConfigurationException ignore) {
			}
		}
		DocumentBuilder db = dbf.newDocumentBuilder();
		db.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return db;
	}

	/**
	 * Returns an empty string when the file is missing or cannot be parsed. Markup inside items is
	 * reduced to text before escaping.
	 */
	private static String readArraysXml(File file) {
		StringBuilder sb = new StringBuilder();
		FileInputStream is = null;
		try {
			is = new FileInputStream(file);
			DocumentBuilder db = newDocumentBuilder();
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("array");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				sb.append("\t<array name=\"" + element.getAttribute("name") + "\">\n");
				NodeList itemNodes = element.getElementsByTagName("item");
				for (int j = 0; j < itemNodes.getLength(); j++) {
					Element subElement = (Element) itemNodes.item(j);
					sb.append("\t\t<item>" + escapeXml(subElement.getTextContent()) + "</item>\n");
				}
				sb.append("\t</array>\n");
			}
			nodes = doc.getElementsByTagName("integer-array");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				sb.append("\t<integer-array name=\"" + element.getAttribute("name") + "\">\n");
				NodeList itemNodes = element.getElementsByTagName("item");
				for (int j = 0; j < itemNodes.getLength(); j++) {
					Element subElement = (Element) itemNodes.item(j);
					sb.append("\t\t<item>" + escapeXml(subElement.getTextContent()) + "</item>\n");
				}
				sb.append("\t</integer-array>\n");
			}
		} catch (Exception ignore) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Creates one entry per item, and all items of an array share its name as the key.
	 */
	public static List<SearchResult> parseStringArrays(String file) {
		List<SearchResult> resList = new ArrayList<>();
		FileInputStream is = null;
		try {
			is = new FileInputStream(new File(file));
			DocumentBuilder db = newDocumentBuilder();
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("string-array");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element element = (Element) nodes.item(i);
				String name = element.getAttribute("name");
				NodeList itemNodes = element.getElementsByTagName("item");
				for (int j = 0; j < itemNodes.getLength(); j++) {
					Element subElement = (Element) itemNodes.item(j);
					String value = getInnerXml(subElement);
					if (value.length() > 2 && value.startsWith("\"") && value.endsWith("\"") && !value.matches("^[\\s\\S]+\"(\\s+|(\\s+)?<.+>(\\s+)?)\"[\\s\\S]+$")) {
						value = value.substring(1, value.length() - 1);
					}
					SearchResult res = new SearchResult(name, value, null, true);
					resList.add(res);
				}
			}
		} catch (Exception ignore) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {
				}
			}
		}
		return resList;
	}

	/**
	 * The quantity attribute is stored with each item; when the attribute is missing, DOM's
	 * getAttribute gives an empty string.
	 */
	public static List<SearchResult> parsePlurals(String file) {
		List<SearchResult> resList = new ArrayList<>();
		FileInputStream is = null;
		try {
			is = new FileInputStream(new File(file));
			DocumentBuilder db = newDocumentBuilder();
			Document doc = db.parse(is);
			NodeList nodes = doc.getElementsByTagName("plurals");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element pluralElement = (Element) nodes.item(i);
				String name = pluralElement.getAttribute("name");
				NodeList itemNodes = pluralElement.getElementsByTagName("item");
				for (int j = 0; j < itemNodes.getLength(); j++) {
					Element node = (Element) itemNodes.item(j);
					String value = getInnerXml(node);
					if (value.length() > 2 && value.startsWith("\"") && value.endsWith("\"") && !value.matches("^[\\s\\S]+\"(\\s+|(\\s+)?<.+>(\\s+)?)\"[\\s\\S]+$")) {
						value = value.substring(1, value.length() - 1);
					}
					SearchResult res = new SearchResult(name, value, null, node.getAttribute("quantity"), true);
					resList.add(res);
				}
			}
		} catch (Exception ignore) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ignore) {
				}
			}
		}
		return resList;
	}

	/**
	 * Returns null when res is missing, cannot be listed, or has no values* directory holding
	 * strings.xml, arrays.xml or plurals.xml. Otherwise returns the directory names, sorted.
	 */
	public static String[] listValuesDirs(String wd) {
		File resDir = new File(wd + "/res");
		if (!resDir.exists() || !resDir.isDirectory()) {
			return null;
		}
		File[] files = resDir.listFiles(new ValuesDirFilter());
		if (files == null) {
			return null;
		}
		List<String> names = new ArrayList<>();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			File strings = new File(file, "strings.xml");
			File arrays = new File(file, "arrays.xml");
			File plurals = new File(file, "plurals.xml");
			if (strings.exists() && strings.isFile() || arrays.exists() && arrays.isFile() || plurals.exists() && plurals.isFile()) {
				names.add(file.getName());
			}
		}
		if (names.isEmpty()) {
			return null;
		}
		Collections.sort(names);
		return names.toArray(new String[names.size()]);
	}

	public static String escapeXml(String k) {
		// Quotes and apostrophes get a backslash unless one is already there; & becomes &amp;
		// unless it starts one of the listed entities; newlines become \n; < becomes &lt;. For
		// example Tom's & "x" becomes Tom\'s &amp; \"x\".
		k = k.replaceAll("(?<!\\\\)\"", "\\\\\"").replaceAll("(?<!\\\\)'", "\\\\'").
				replaceAll("&(?!(amp;|lt;|nbsp;|#160;))", "&amp;").
				replaceAll("\n", "\\\\n").
				replace("<", "&lt;");
		return k;
	}

	/**
	 * Used for values wrapped in quotes, where double quotes, newlines and < stay literal. Only
	 * apostrophes and loose & are escaped, so "It's" becomes "It\'s".
	 */
	public static String escapeQuoted(String k) {
		k = k.replaceAll("(?<!\\\\)'", "\\\\'")
				.replaceAll("&(?!(amp;|lt;|nbsp;|#160;))", "&amp;");
		return k;
	}

	/**
	 * Maps zh-Hans, zh-Hant and iw to zh-CN, zh-TW and he; any other code is returned unchanged.
	 */
	public static String mapLocale(String language) {
		if (language.equals("zh-Hans")) {
			language = "zh-CN";
		} else if (language.equals("zh-Hant")) {
			language = "zh-TW";
		} else if (language.equals("iw")) {
			language = "he";
		}
		return language;
	}

}
