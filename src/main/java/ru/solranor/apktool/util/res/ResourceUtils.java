/*
 * Helpers for a decoded resource tree: parsing and writing public.xml entries, giving new ids to
 * resource files, renaming resources and dummy names in XML text, merging values files, and
 * reading or writing text files. addPublicIds chains parsePublicXml, indexOfEntry, findIdRange,
 * ResourceIdComparator and writePublicXml. The file helpers print or swallow exceptions rather
 * than throw, so callers get "" or an empty list on failure.
 */
package ru.solranor.apktool.util.res;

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

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.solranor.apktool.task.FileTask;
import ru.solranor.apktool.util.ResourceEntry;
import ru.solranor.apktool.util.translate.StringEntry;
import ru.solranor.apktool.util.translate.StringsXml;
import ru.solranor.apktoom.R;

public class ResourceUtils {

	// Adds public.xml entries for resource files that have no id yet
	public static int addPublicIds(File resDir, FileTask fileTask) {
		// Only subdirectories whose names do not start with "values" are scanned. public.xml is
		// rewritten only when at least one entry was added, and then it is sorted by type and then
		// by id string.
		int added = 0;
		if (resDir.isDirectory()) {
			File publicXml = new File(resDir, "/values/public.xml");
			if (publicXml.isFile()) {
				File[] resFileDirs = resDir.listFiles(new DirectoryFilter());
				if (resFileDirs != null) {
					List<ResourceEntry> entries = parsePublicXml(publicXml);
					String resFileFullName, resFileName;
					for (File dir : resFileDirs) {
						String type = null;
						File[] resFiles = dir.listFiles();
						if (resFiles != null) {
							// The type is the directory name up to its first '-', so
							// "drawable-hdpi" gives "drawable". The resource name is the file name
							// up to its first '.', so "icon.9.png" gives "icon".
							int dotPos = dir.getName().indexOf("-");
							if (dotPos > 0) {
								type = dir.getName().substring(0, dotPos);
							} else {
								type = dir.getName();
							}
							for (File resFile : resFiles) {
								dotPos = resFile.getName().indexOf('.');
								if (dotPos > 0) {
									resFileName = resFile.getName().substring(0, dotPos);
								} else {
									resFileName = resFile.getName();
								}
								int index = indexOfEntry(entries, type, resFileName);
								if (index == -1) {
									// The new entry is added to entries, so the next file of the
									// same type gets the next id. For example, ids {0x7f, 0x02, 5}
									// becomes 0x7f020006. The hash passed here matches the
									// packageId that parsePublicXml derives for this tree.
									int[] ids = findIdRange(entries, type);
									if (ids[0] > 0 && ids[1] > 0) {
										// 0xPPTTEEEE: package id, type id, next entry id
										int hex = (ids[0] & 0xff) << 24;
										hex += ((ids[1] & 0xff) << 16);
										// ids[2] is -1 for a type with no entries, so its first
										// entry gets 0. The mask wraps 0xffff + 1 to 0.
										ids[2]++;
										ids[2] = (ids[2] & 0xffff);
										hex += ids[2];
										String id = String.format("0x%08x", hex);
										ResourceEntry newEntry = new ResourceEntry(resDir
												.getParentFile().hashCode(), type, resFileName, id);
										entries.add(newEntry);
										resFileFullName = '@' + type + '/' + resFileName;
										added++;
										fileTask.publishInfo(R.string.res_added, resFileFullName);
									}
								}
							}
						}
					}
					if (added > 0) {
						Collections.sort(entries, new ResourceIdComparator());
						writePublicXml(publicXml, entries, true, null, null);
					}
				}
			}
		}
		return added;
	}

	/**
	 * Returns 0 for an empty list.
	 */
	public static int maxId(final List<ResourceEntry> entries) {
		int result = 0;
		for (ResourceEntry entry : entries) {
			if (result < entry.getTypeId()) {
				result = entry.getTypeId();
			}
		}
		return result;
	}

	public static String findAndroidNamespace(final File file) {
		final String xml = readFileUtf8(file);
		// Returns the first prefix bound to the Android namespace URI, so xmlns:a="…" gives "a".
		// When none is found, it returns "android".
		Matcher matcher = Pattern.compile("\\sxmlns:(\\w+)=\"http://schemas.android.com/apk/res/android\"").matcher(xml);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return "android";
	}

	public static String findAndroidNamespace(final String xml) {
		Matcher matcher = Pattern.compile("\\sxmlns:(\\w+)=\"http://schemas.android.com/apk/res/android\"").matcher(xml);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return "android";
	}

	public static String findLocaleConfig(final String xml, final String namespace) {
		// namespace is inserted into the pattern unquoted. Returns the name after @xml/, or null.
		Matcher matcher = Pattern.compile(namespace + ":localeConfig=\"@xml/([^\"]+)\"").matcher(xml);
		if (matcher.find()) {
			return matcher.group(1);
		}
		return null;
	}

	public static String regexReplace(final String string, final String regex, final String replacement) {
		return ResourceUtils.regexReplaceFlags(string, regex, replacement, 0);
	}

	/**
	 * A null string gives "". A null regex or replacement returns the string unchanged. In the
	 * replacement, $ and \ keep their Matcher meaning.
	 */
	public static String regexReplaceFlags(final String string, final String regex, final String replacement, final int flags) {
		String result = string;
		if (result == null) {
			result = "";
		} else if (regex != null && replacement != null) {
			Pattern pattern = Pattern.compile(regex, flags);
			Matcher matcher = pattern.matcher(result);
			StringBuffer stringBuffer = new StringBuffer();
			while (matcher.find()) {
				matcher.appendReplacement(stringBuffer, replacement);
			}
			matcher.appendTail(stringBuffer);
			result = stringBuffer.toString();
		}
		return result;
	}

	public static int indexOfEntry(final List<ResourceEntry> entries, final String type, final String entry) {
		for (int i = 0; i < entries.size(); i++) {
			ResourceEntry entry2 = entries.get(i);
			// Returns the first entry matching both type and name, or -1 if none does.
			if (type.equals(entry2.getType()) && entry.equals(entry2.getName())) {
				return i;
			}
		}
		return -1;
	}

	public static String renameResource(final String xml, final String type, final String newName, final String oldName) {
		String result = "";
		if (xml != null) {
			// Four literal replacements cover type="T" name="old" attributes, <T name="old" tags,
			// quoted "@T/old" references and element text >@T/old<.
			result = xml.replace("type=\"" + type + "\" name=\"" + oldName + '"', "type=\"" + type + "\" name=\"" + newName + '"').replace(type + " name=\"" + oldName + '"', type + " name=\"" + newName + '"').replace("\"@" + type + "/" + oldName + "\"", "\"@" + type + "/" + newName + '"').replace(">@" + type + '/' + oldName + '<', ">@" + type + '/' + newName + '<');
			if (oldName.startsWith("APKTOOL_DUMMY_0x")) {
				result = result.replaceAll("@[^\\s/]+/" + oldName + "\"", newName + '"');
			}
			// Attributes are also referenced as ?old, and ids can appear as bare element text.
			if (type.equals("attr")) {
				result = result.replace("\"?" + oldName + '"', "\"?" + newName + '"').replace(">?" + oldName + '<', ">?" + newName + '<');
			}
			if (type.equals("id")) {
				result = result.replace('>' + oldName + '<', '>' + newName + '<');
			}
		}
		return result;
	}

	public static List<String> readLines(final InputStream inputStream) {
		BufferedReader bufRdr = null;
		List<String> lines = new ArrayList<String>();
		try {
			// Uses the platform default charset. When reading fails, the lines read so far are
			// returned, and both streams are closed in finally.
			bufRdr = new BufferedReader(new InputStreamReader(inputStream));
			String line = null;
			while ((line = bufRdr.readLine()) != null) {
				lines.add(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				if (bufRdr != null) {
					bufRdr.close();
				}
			} catch (Exception e2) {
			}
		}
		return lines;
	}

	public static List<ResourceEntry> mergeEntries(final List<ResourceEntry> e1, final List<ResourceEntry> e2) {
		// The result follows e1's order, and entries found only in e2 are dropped. A matched e2
		// entry is changed in place and used. If it is a dummy, it takes e1's hashCode and name;
		// otherwise it takes e1's dummy name.
		List<ResourceEntry> result = new ArrayList<ResourceEntry>();
		for (ResourceEntry entry1 : e1) {
			int i = indexOfId(e2, entry1);
			if (i < 0) {
				result.add(entry1);
			} else {
				ResourceEntry entry2 = e2.get(i);
				if (entry2.isDummy()) {
					entry2.setHash(entry1.hashCode());
					entry2.setName(entry1.getName());
				} else {
					entry2.setDummyName(entry1.getDummyName());
				}
				result.add(entry2);
			}
		}
		return result;
	}

	public static int indexOfId(final List<ResourceEntry> entries, final ResourceEntry entry) {
		for (int i = 0; i < entries.size(); i++) {
			ResourceEntry entry2 = entries.get(i);
			// Ids are compared as exact strings, so letter case matters.
			if (entry2.getId().equals(entry.getId())) {
				return i;
			}
		}
		return -1;
	}

	public static void mergeValuesFile(File f1, File f2, boolean merge) {
		// Unless merge is true, only .xml files in values* directories other than public.xml are
		// merged.
		if (!merge && (!f1.getParentFile().getName().startsWith("values") || !f1.getName().endsWith(".xml") || f1.getName().equals("public.xml"))) {
			return;
		}
		if (f1.getName().equals("strings.xml")) {
			try {
				// strings.xml goes through StringsXml with resDir three levels above f1. Any
				// exception falls back to the line merge below.
				File resDir = f1.getParentFile().getParentFile().getParentFile();
				List<StringEntry> strs = StringsXml.readStrings(f2.getAbsolutePath());
				StringsXml.writeStrings(resDir.getAbsolutePath(), f1.getParentFile().getName(), strs, true, true);
				return;
			} catch (Exception e) {}
		}
		List<String> targetLines = readLinesFromFile(f1);
		List<String> sourceLines = readLinesFromFile(f2);
		StringBuilder targetLine = new StringBuilder();
		// The lines of f2 between its <resources> and </resources> lines go in before each
		// </resources> line of f1. Each tag must stand alone on its line, otherwise nothing is
		// copied. f1 is rewritten with "\n" endings.
		for (String line : targetLines) {
			if (line.trim().equals("</resources>")) {
				boolean repl = false;
				for (String line2 : sourceLines) {
					if (line2.trim().equals("<resources>")) {
						repl = true;
					} else if (line2.trim().equals("</resources>")) {
						break;
					} else if (repl) {
						targetLine.append(line2).append("\n");
					}
				}
			}
			targetLine.append(line).append("\n");
		}
		writeFileUtf8(f1, targetLine.toString());
	}

	public static void writeFile(final File f, final String s, String e) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(f);
			// e is a charset name. Opening the stream truncates f first, so a later failure is
			// printed and can leave f empty.
			final OutputStreamWriter out = new OutputStreamWriter(fos, e);
			out.write(s);
			out.close();
		} catch (Exception e2) {
			e2.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e3) {}
			}
		}
	}

	public static void writePublicXml(final File file, final List<ResourceEntry> entries, final boolean writeDummy, final String skipXmlName, final String otherSkipXmlName) {
		final StringBuilder xmlFileContent = new StringBuilder();
		xmlFileContent.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
		xmlFileContent.append("<resources>\n");
		for (ResourceEntry resourceEntry : entries) {
			// An entry is skipped if it is a dummy while writeDummy is false, or if it is of type
			// "xml" and its name equals either non-null skip name. Otherwise its toString is
			// written, tab-indented.
			if ((!resourceEntry.isDummy() || writeDummy) && (skipXmlName == null || !resourceEntry.getType().equals("xml") || !resourceEntry.getName().equals(skipXmlName)) && (otherSkipXmlName == null || !resourceEntry.getType().equals("xml") || !resourceEntry.getName().equals(otherSkipXmlName))) {
				xmlFileContent.append("\t" + resourceEntry.toString() + "\n");
			}
		}
		xmlFileContent.append("</resources>");
		ResourceUtils.writeFileUtf8(file, xmlFileContent.toString());
	}

	static class ResourceIdComparator implements Comparator {

		@Override
		public int compare(final Object obj1, final Object obj2) {
			return compareEntries((ResourceEntry) obj1, (ResourceEntry) obj2);
		}

		int compareEntries(final ResourceEntry e1, final ResourceEntry e2) {
			// The string comparison orders ids numerically only when they share one width and
			// case, as the "0x%08x" ids from addPublicIds do.
			int result = e1.getType().compareTo(e2.getType());
			if (result == 0) {
				result = e1.getId().compareTo(e2.getId());
			}
			return result;
		}
	}

	static class DirectoryFilter implements FileFilter {
		@Override
		public boolean accept(File pathname) {
			// values* directories hold many resources per file, not one resource per file, so they
			// are excluded.
			if (pathname.isDirectory()) {
				return !pathname.getName().startsWith("values");
			}
			return false;
		}
	}

	// Returns {package id, type id, highest entry id} for the type
	public static int[] findIdRange(final List<ResourceEntry> entries, final String type) {
		// The entry slot starts at -1 so that any entry, even id 0, replaces it. substring(6)
		// keeps the last four hex digits: "0x7f020005" gives "0005", which is 5.
		final int[] numbers = {0, 0, -1};
		for (ResourceEntry entry : entries) {
			if (type.equals(entry.getType())) {
				final long value = Long.parseLong(entry.getId().substring(6), 16);
				if (numbers[2] < value) {
					numbers[0] = entry.getPackageId();
					numbers[1] = entry.getTypeId();
					numbers[2] = (int) value;
				}
			}
		}
		if (numbers[0] == 0 && !entries.isEmpty()) {
			// For a type with no entries, the package comes from the first entry and the type id
			// is one above the highest. An empty list leaves all ids at 0.
			numbers[0] = entries.get(0).getPackageId();
			numbers[1] = maxId(entries) + 1;
		}
		return numbers;
	}

	public static String removeDummyItems(final String values) {
		String result = "";
		if (values != null) {
			// Removes whole <item … name="APKTOOL_DUMMY_…">false</item> elements together with the
			// whitespace before them.
			Matcher matcher = Pattern.compile("\\s+<item[^>]+name=\"APKTOOL_DUMMY_[^\"]+\">false</item>").matcher(values);
			StringBuffer sb = new StringBuffer();
			while (matcher.find()) {
				matcher.appendReplacement(sb, "");
			}
			matcher.appendTail(sb);
			result = sb.toString();
		}
		return result;
	}

	public static String findSplitsName(final File valuesFile) {
		String res = null;
		final String xml = readFileUtf8(valuesFile);
		final String namespace = findAndroidNamespace(xml);
		// Matches only a self-closing meta-data tag whose name attribute comes before its value or
		// resource attribute. Group 2 is the xml name, for example "splits0". Returns null when
		// there is no match.
		final Matcher matcher = Pattern.compile("<meta-data\\s+" + namespace + ":name=\"com\\.android\\.vending\\.splits\"\\s+" + namespace + ":(value|resource)=\"@xml/(splits\\d+)\"\\s+/>").matcher(xml);
		if (matcher.find()) {
			return matcher.group(2);
		}
		return res;
	}

	public static String removeDummyRefs(final String value) {
		String result = "";
		if (value != null) {
			// Each reference to a dummy resource becomes @null. A parent attribute left as @null
			// is then removed entirely.
			Matcher matcher = Pattern.compile("@[^\\s/]+/APKTOOL_DUMMY_[\\w\\d]+").matcher(value);
			StringBuffer sb = new StringBuffer();
			while (matcher.find()) {
				matcher.appendReplacement(sb, "@null");
			}
			matcher.appendTail(sb);
			result = sb.toString().replace(" parent=\"@null\"", "");
		}
		return result;
	}

	public static List<ResourceEntry> parsePublicXml(final File publicXml) {
		final List<ResourceEntry> entries = new ArrayList<ResourceEntry>();
		if (publicXml != null && publicXml.exists()) {
			NodeList nodes;
			FileInputStream is = null;
			// For res/values/public.xml this is the hash of the directory above res, the same
			// value addPublicIds uses. A parse error leaves entries with whatever was read before
			// it. A missing attribute gives "".
			final int packageId = publicXml.getParentFile().getParentFile().getParentFile().hashCode();
			try {
				is = new FileInputStream(publicXml);
				final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				// Keep external entities out of the parsed file where the parser supports it
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception ignored) {}
				final Document doc = dbf.newDocumentBuilder().parse(is);
				nodes = doc.getElementsByTagName("public");
				for (int i = 0; i < nodes.getLength(); ++i) {
					final Element e = (Element) nodes.item(i);
					entries.add(new ResourceEntry(
						packageId,
						e.getAttribute("type"),
						e.getAttribute("name"),
						e.getAttribute("id")
					));
				}
			} catch (Exception e) {
			} finally {
				if (is != null)
					try {
						is.close();
					} catch (IOException e) {}
			}
		}
		return entries;
	}

	public static List<String> readLinesFromFile(final File f) {
		try {
			// A missing file gives an empty list.
			return readLines(new FileInputStream(f));
		} catch (FileNotFoundException e) {
			return new ArrayList<String>();
		}
	}

	public static void writeFileUtf8(final File f, final String s) {
		writeFile(f, s, "UTF-8");
	}

	public static String readFile(final File f, String e) {
		String res = "";
		BufferedReader bufRdr = null;
		FileInputStream fis = null;
		try {
			final StringBuffer fileData = new StringBuffer();
			// Lines are joined with '\n' and no trailing newline, so "\r\n" endings and a final
			// newline are not kept. Any error, including OutOfMemoryError, returns "".
			int line = 0;
			fis = new FileInputStream(f);
			bufRdr = new BufferedReader(new InputStreamReader(fis, e));
			String s = null;
			while ((s = bufRdr.readLine()) != null) {
				if (line > 0) {
					fileData.append('\n');
				}
				fileData.append(s);
				++line;
			}
			res = fileData.toString();
		} catch (OutOfMemoryError e2) {
			e2.printStackTrace();
		} catch (Exception e3) {
			e3.printStackTrace();
		} finally {
			try {
				if (fis != null) {
					fis.close();
				}
				if (bufRdr != null) {
					bufRdr.close();
				}
			} catch (Exception e4) {}
		}
		return res;
	}

	public static String readFileUtf8(final File aPath) {
		return readFile(aPath, "UTF-8");
	}

}
