/*
 * Helpers for a decoded resource tree with `values/public.xml` files. They cover reading and
 * writing public entries and giving ids to resources that have none. They also rename or
 * neutralise resource references in text, merge values files, and pull names out of manifest text
 * with regexes. Read failures come back as "" or empty lists instead of exceptions, and write
 * failures are only printed.
 */
package ru.solranor.apktoom.util.files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.task.AbstractTask;
import ru.solranor.apktoom.util.PublicResourceEntry;
import ru.solranor.apktoom.util.translate.SearchResult;
import ru.solranor.apktoom.util.translate.ResourceXml;

public class ResourceUtils {
	
	/**
	 * Scans each non-values folder of root and adds a public entry for every file whose type and
	 * name are not yet in root/values/public.xml. The file is rewritten only if at least one entry
	 * was added, and the count of added entries is returned.
	 */
	public static int addMissingPublicIds(File root, AbstractTask task) {
        int count = 0;
		if (root.isDirectory()) {
			int id;
			PublicResourceEntry entry;
			File publicXml = new File(root, "/values/public.xml");
			if (publicXml.isFile()) {
				// NonValuesDirFilter accepts only directories whose names do not start with "values",
				// so file-based types such as drawable or layout are scanned.
				File[] typeFolders = root.listFiles(new NonValuesDirFilter());
				if (typeFolders != null) {
					List<PublicResourceEntry> publicEntries = readPublicXml(publicXml);
					for (int i = 0; i < typeFolders.length; i++) {
						File typeFolder = typeFolders[i];
						File[] entries = typeFolder.listFiles();
						if (entries != null) {
							String type;
							// Qualifiers are dropped, e.g. "drawable-hdpi" gives type "drawable".
							int dashIdx = typeFolder.getName().indexOf("-");
							if (dashIdx > 0) {
								type = typeFolder.getName().substring(0, dashIdx);
							} else {
								type = typeFolder.getName();
							}
							for (int j = 0; j < entries.length; j++) {
								File typeFile = entries[j];
								String entryName;
								// Only the part before the first dot is kept, e.g. "icon.9.png"
								// gives "icon".
								int dotIdx = typeFile.getName().indexOf('.');
								if (dotIdx > 0) {
									entryName = typeFile.getName().substring(0, dotIdx);
								} else {
									entryName = typeFile.getName();
								}
								if (indexOfEntry(publicEntries, type, entryName) != -1) {
									continue;
								}
								// Each new entry is added to publicEntries, so the next file of
								// the same type gets the following index. nextFreeId returns {0,
								// 0, -1} for an empty list, which this check skips.
								int[] maxIds = nextFreeId(publicEntries, type);
								if (maxIds[0] > 0 && maxIds[1] > 0) {
									// 0xPPTTEEEE: package id, type id, entry index
									id = ((maxIds[0] & 0xff) << 24) | ((maxIds[1] & 0xff) << 16);
									// `+` binds tighter than `&`, so this adds (highest+1) masked
									// to 16 bits. For example {0x7f, 0x02, 5} gives 0x7f020006.
									id += maxIds[2] + 1 & 0xffff;
									String hexId = String.format("0x%08x", id);
									// Hash of root's parent, the same directory readPublicXml
									// hashes for root/values/public.xml.
									entry = new PublicResourceEntry(root.getParentFile().hashCode(), type, entryName, hexId);
									publicEntries.add(entry);
									task.info(R.string.res_added, "@" + type + "/" + entryName);
									count++;
								}
							}
						}
					}

					if (count > 0) {
                        // Sorted by type, then by id string. For ids written in the same "0x%08x"
                        // form, the string order matches numeric order.
                        Collections.sort(publicEntries, new PublicEntryComparator());
						writePublicXml(publicXml, publicEntries, true, null, null);
					}
				}
			}
		}

        return count;
	}
	
	public static int maxTypeId(List<PublicResourceEntry> entries) {
		int max = 0;
		for (PublicResourceEntry entry: entries) {
			if (max < entry.getTypeId()) {
				max = entry.getTypeId();
			}
		}
		return max;
	}
	
	public static int indexOfEntry(List<PublicResourceEntry> entries, String type, String name) {
		for (int i = 0; i < entries.size(); i++) {
			PublicResourceEntry xmlEntry = entries.get(i);
			// Returns the first entry matching both type and name, or -1.
			if (type.equals(xmlEntry.getType()) && name.equals(xmlEntry.getName())) {
				return i;
			}
		}
		return -1;
	}
	
	public static int indexOfEntryById(List<PublicResourceEntry> entries, PublicResourceEntry e) {
		for (int i = 0; i < entries.size(); i++) {
			PublicResourceEntry xmlEntry = entries.get(i);
			// Ids are compared as exact strings, so "0x7F010000" and "0x7f010000" do not match.
			if (xmlEntry.getId().equals(e.getId())) {
				return i;
			}
		}
		return -1;
	}
	
	public static String readFileUtf8(File file) {
		return readFile(file, "UTF-8");
	}

	public static String findAndroidNamespace(File manifest) {
		String content = readFileUtf8(manifest);

		// Requires whitespace before xmlns. Falls back to "android" when no prefix is bound to the
		// Android namespace URI.
		Pattern p = Pattern.compile("\\sxmlns:(\\w+)=\"http://schemas.android.com/apk/res/android\"");
		Matcher m = p.matcher(content);
		if (m.find()) {
			return m.group(1);
		}
		return "android";
	}
	
	/**
	 * Lines are rejoined with '\n', so "\r\n" becomes '\n' and a trailing line break is lost. Any
	 * exception or OutOfMemoryError yields "", the same result as an empty file.
	 */
	public static String readFile(File file, String charset) {
        StringBuffer strBuffer = new StringBuffer(); 
		InputStream stream;
		BufferedReader reader;
		int pos = 0;
        
		stream = null;
	    reader = null;
	    
	    try {
	        stream = new FileInputStream(file);
		    reader = new BufferedReader(new InputStreamReader(stream, charset));
		    String line; 

	        while ((line = reader.readLine()) != null) {
				if (pos > 0) strBuffer.append('\n');
	            strBuffer.append(line);
				pos++;
	        }
			return strBuffer.toString();
        } catch (OutOfMemoryError e1) {
	    	e1.printStackTrace();
        } catch (Exception e1) {
	    	e1.printStackTrace();
        }
	    finally {
	    	try {
		        if (stream != null) stream.close();
		        if (reader != null) reader.close();
			} catch (Exception e) {}
	    }
        return "";
    }
	
	public static String findAndroidNamespace(String manifest) {
		Pattern p = Pattern.compile("\\sxmlns:(\\w+)=\"http://schemas.android.com/apk/res/android\"");
		Matcher m = p.matcher(manifest);
		if (m.find()) {
			return m.group(1);
		}
		return "android";
	}
	
	public static String findLocaleConfig(String manifest, String ns) {
		// ns goes into the regex unescaped. The result is the name after "@xml/", e.g.
		// "locales_config", or null when absent.
		Pattern p = Pattern.compile(ns + ":localeConfig=\"@xml/([^\"]+)\"");
		Matcher m = p.matcher(manifest);
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}
	
	public static String replaceRegex(String data, String regex, String replaceTo) {
		return replaceRegex(data, regex, replaceTo, 0);
	}
	
	public static String replaceRegex(String data, String regex, String replaceTo, int reqexFlag) {
		if (data == null) return "";
		if (regex == null || replaceTo == null) return data;
		Pattern p = Pattern.compile(regex, reqexFlag);
		Matcher m = p.matcher(data);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// replaceTo is a Matcher replacement string, so "$1" inserts a group and a backslash
			// escapes the next character.
			m.appendReplacement(sb, replaceTo);
		}
		m.appendTail(sb);
		return sb.toString();
	}
	
	// Replaces declarations of and references to a resource of the given type
	public static String renameResource(String data, String type, String newName, String oldName) {
		if (data == null) return "";
		// With type "string", old "a" and new "b", `<string name="a">` and "@string/a" become
		// `<string name="b">` and "@string/b". Plain substring replaces only touch quoted or
		// tag-bounded forms.
		String result = data
			.replace("type=\"" + type + "\" name=\"" + oldName + '"', "type=\"" + type + "\" name=\"" + newName + '"')
			.replace(type + " name=\"" + oldName + '"', type + " name=\"" + newName + '"')
			.replace("\"@" + type + "/" + oldName + "\"", "\"@" + type + "/" + newName + '"')
			.replace(">@" + type + '/' + oldName + '<', ">@" + type + '/' + newName + '<');
		if (oldName.startsWith("APKTOOL_DUMMY_0x")) {
			// oldName is used as a regex here. A quoted reference of any type ending in oldName is
			// replaced by newName plus a quote, so the "@type/" part is not kept.
			result = result.replaceAll("@[^\\s/]+/" + oldName + "\"", newName + '"');
		}
		if (type.equals("attr")) {
			result = result.replace("\"?" + oldName + '"', "\"?" + newName + '"')
				.replace(">?" + oldName + '<', ">?" + newName + '<');
		}
		if (type.equals("id")) {
			// For ids, any element text exactly equal to oldName is renamed.
			result = result.replace(">" + oldName + '<', ">" + newName + '<');
		}
		return result;
	}
	
	public static String removeDummyItems(String data) {
		// Deletes dummy items that are self-closing or have the body "false", together with the
		// whitespace before them.
		return (data == null) ? "" : replaceRegex(data, "\\s+<item[^>]+name=\"APKTOOL_DUMMY_[^\"]+\"(>false</item>| />)", "");
	}
	
	public static List<PublicResourceEntry> readPublicXml(File file) {
		List<PublicResourceEntry> publicEntries = new ArrayList<>();
		if (file != null && file.exists()) {
			// Hash of the third ancestor; for res/values/public.xml this is the directory holding
			// res. Any parse error keeps the entries read so far.
			int hash = file.getParentFile().getParentFile().getParentFile().hashCode();
			FileInputStream inputStream = null;
			try {
				inputStream = new FileInputStream(file);
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				try {
					// refuse external entities where the parser supports it
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {}
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document d = builder.parse(inputStream);
				NodeList nl = d.getElementsByTagName("public");
				for (int i = 0; i < nl.getLength(); i++) {
					Element e = (Element) nl.item(i);
					publicEntries.add(new PublicResourceEntry(hash, e.getAttribute("type"), e.getAttribute("name"), e.getAttribute("id")));
				}
			} catch (Exception e) {} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {}
				}
			}
		}
		return publicEntries;
	}
	
	public static String replaceDummyRefs(String data) {
		// Dummy references become "@null", and a parent attribute left as "@null" is then removed
		// entirely.
		return (data == null) ? "" : replaceRegex(data, "@[^\\s/]+/APKTOOL_DUMMY_[\\w\\d]+", "@null").replace(" parent=\"@null\"", "");
	}
	
	public static List<String> readLinesOrEmpty(File file) {
		try {
			return readLines(new FileInputStream(file));
		} catch (FileNotFoundException e) {}
		return new ArrayList<>();
	}

	/**
	 * Decodes with the platform default charset, unlike readFile, and closes input.
	 */
	public static List<String> readLines(InputStream input) {
		List<String> lines = new ArrayList<>();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(input));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (reader != null) {
					reader.close();
				}
			} catch (Exception e) {}
		}
		return lines;
	}
	
	/**
	 * Result follows the order of oldEntries, and upstream entries whose id matches no old entry
	 * are left out. Matched upstream entries are modified in place. A dummy one takes the old name
	 * and the old entry's hashCode(), while a real one keeps its name and takes the old alias.
	 */
	public static List<PublicResourceEntry> mergePublicEntries(List<PublicResourceEntry> oldEntries, List<PublicResourceEntry> upstreamEntries) {
        List<PublicResourceEntry> result = new ArrayList<>();
		for (PublicResourceEntry entry: oldEntries) {
			int index = indexOfEntryById(upstreamEntries, entry);
			if (index < 0) {
				result.add(entry);
			} else {
				PublicResourceEntry upstreamEntry = upstreamEntries.get(index);
				if (upstreamEntry.isDummy()) {
					upstreamEntry.setHash(entry.hashCode());
					upstreamEntry.setName(entry.getName());
				} else {
					upstreamEntry.setAlias(entry.getAlias());
				}
				result.add(upstreamEntry);
			}
		}
		return result;
	}
	
	public static void mergeValuesFile(File stockFile, File modFile, boolean forceMerge) {
		// Without forceMerge, only .xml files in a values* folder other than public.xml are
		// merged.
		if (!forceMerge && (!stockFile.getParentFile().getName().startsWith("values") || !stockFile.getName().endsWith(".xml") || stockFile.getName().equals("public.xml"))) return;
		if (stockFile.getName().equals("strings.xml")) {
			try {
				List<SearchResult> modText = ResourceXml.parseStrings(modFile.getAbsolutePath());
				// Strings go through ResourceXml. If it throws, control falls through to the line
				// merge below.
				ResourceXml.writeStrings(stockFile.getParentFile().getParentFile().getParentFile().getAbsolutePath(), stockFile.getParentFile().getName(), modText, true, true);
				return;
			} catch (Exception e) {}
		}
		boolean isResources;
		StringBuilder sb = new StringBuilder();
		List<String> stockLines = readLinesOrEmpty(stockFile);
		List<String> modLines = readLinesOrEmpty(modFile);
		for (String newLine : stockLines) {
			// Opening and closing tags must match on the whole trimmed line, so a `<resources>`
			// line with attributes inserts nothing. Duplicate items are not checked for.
			if (newLine.trim().equals("</resources>")) {
				// insert the body of the modified file before the closing tag
				isResources = false;
				for (String modLine : modLines) {
					if (modLine.trim().equals("<resources>")) {
						isResources = true;
					} else if (modLine.trim().equals("</resources>")) {
						break;
					} else if (isResources) {
						sb.append(modLine).append("\n");
					}
				}
			}
			sb.append(newLine).append("\n");
		}
		writeFileUtf8(stockFile, sb.toString());
	}
	
	public static void writeFile(File file, String str, String charset) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			OutputStreamWriter out = new OutputStreamWriter(fos, charset);
			out.write(str);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {}
			}
		}
	}

	public static void writeFileUtf8(File file, String str) {
		writeFile(file, str, "UTF-8");
	}
	
	/**
	 * ignoredXmlA and ignoredXmlB are compared with entry names of type "xml", not with types.
	 */
	public static void writePublicXml(File file, List<PublicResourceEntry> entries, boolean keepDummy, String ignoredXmlA, String ignoredXmlB) {
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		sb.append("<resources>\n");
		for (PublicResourceEntry entry: entries) {
			// Dummy entries are written only when keepDummy is set.
			if (!entry.isDummy() || keepDummy) {
				if (ignoredXmlA != null && entry.getType().equals("xml") && entry.getName().equals(ignoredXmlA)) {
					continue;
				}
				if (ignoredXmlB != null && entry.getType().equals("xml") && entry.getName().equals(ignoredXmlB)) {
					continue;
				}
				sb.append("\t").append(entry.toString()).append("\n");
			}
		}
		sb.append("</resources>");
		writeFileUtf8(file, sb.toString());
	}
	
	// Returns {package id, type id, highest entry index} for the given type
	public static int[] nextFreeId(List<PublicResourceEntry> entries, String type) {
		// Id digits after the first six characters give the index, e.g. "0x7f020005" gives 5.
		int[] ids = new int[]{0, 0, -1};
        for (PublicResourceEntry entry: entries) {
			if (type.equals(entry.getType())) {
				long id = Long.parseLong(entry.getId().substring(6), 16);
				if (ids[2] < id) {
					ids[0] = entry.getPackageId();
					ids[1] = entry.getTypeId();
					ids[2] = (int) id;
				}
			}
		}
		// No entry of this type: take the first entry's package id and one past the highest type
		// id, with index -1. The caller then starts at index 0, e.g. 0x7f0d0000 when the highest
		// type id is 0x0c.
		if (ids[0] == 0 && !entries.isEmpty()) {
			ids[0] = entries.get(0).getPackageId();
			ids[1] = maxTypeId(entries) + 1;
		}
		return ids;
	}
	
	public static String findSplitsConfig(File manifest) {
		String manifestContents = readFileUtf8(manifest);
		String ns = findAndroidNamespace(manifestContents);
		// Attributes must appear as name then value or resource, in self-closing form. Returns the
		// file name such as "splits0", or null.
		String pattern = "<meta-data\\s+" + ns + ":name=\"com\\.android\\.vending\\.splits\"\\s+" + ns + ":(value|resource)=\"@xml/(splits\\d+)\"\\s+/>";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(manifestContents);
		if (m.find()) {
			return m.group(2);
		}
		return null;
	}
	
	private static class PublicEntryComparator implements Comparator<PublicResourceEntry> {

		@Override
		public int compare(PublicResourceEntry lhs, PublicResourceEntry rhs) {
			int result = lhs.getType().compareTo(rhs.getType());
			if (result == 0) {
				return lhs.getId().compareTo(rhs.getId());
			}
			return result;
		}
	}
	
	 private static class NonValuesDirFilter implements FileFilter {

        @Override
        public boolean accept(File pathname) {
            // Every values* folder is excluded, qualified ones included.
            return pathname.isDirectory() && !pathname.getName().startsWith("values");
        }
    }
	
}
