/*
 * Reads color entries from a colors.xml file, writes a list of them back into a res values
 * directory, and finds which values directories hold a colors.xml. Parsing uses a DOM builder with
 * external entities, external DTD loading, XInclude and entity expansion turned off. Writing sorts
 * the entries by name and emits one color element per line. The nested filter serves the listing
 * step and the comparator serves the writing step.
 */
package ru.solranor.apktoom.util.colors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.solranor.apktoom.util.files.ResourceUtils;

public class ColorResources {

    /**
     * Each feature is set in its own try, so a parser implementation that rejects one still yields
     * a factory with the others applied.
     */
    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        setFactoryFeature(dbf, "http://xml.org/sax/features/external-general-entities", false);
        setFactoryFeature(dbf, "http://xml.org/sax/features/external-parameter-entities", false);
        setFactoryFeature(dbf, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        try {
            dbf.setXIncludeAware(false);
        } catch (Exception e) {
            // pass
        }
        dbf.setExpandEntityReferences(false);
        return dbf;
    }

    private static void setFactoryFeature(DocumentBuilderFactory dbf, String feature, boolean value) {
        try {
            dbf.setFeature(feature, value);
        } catch (Exception e) {
            // pass
        }
    }

    /**
     * Collects every color element at any depth, taking its text content as the value and its name
     * attribute as the name. Any failure while opening or parsing ends the loop and returns the
     * entries gathered so far, possibly none. The stream is closed in finally either way.
     */
    public static List<ColorEntry> parseColors(String colorsFile) {
        List<ColorEntry> colorList = new ArrayList<ColorEntry>();
        FileInputStream is = null;
		try {
			is = new FileInputStream(new File(colorsFile));
			NodeList nl = newDocumentBuilderFactory().newDocumentBuilder().parse(is).getElementsByTagName("color"); 
            for (int k = 0; k < nl.getLength(); k++) {
                Element el = (Element) nl.item(k);
                String value = el.getTextContent();
                ColorEntry color = new ColorEntry(el.getAttribute("name"), value);
                colorList.add(color);
            }
        } catch (Exception e) {
			// pass
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// pass
				}
			}
        }
        return colorList;
    }

    public static void writeColors(String projectPath, String dir, List<ColorEntry> colorList) throws IOException {
        File valuesDir = new File(projectPath + "/res/" + dir);
        // Reads as (missing and cannot be created) or not a directory, so an existing plain file
        // with that name also throws.
        if (!valuesDir.exists() && !valuesDir.mkdirs() || !valuesDir.isDirectory()) {
            throw new IOException("Failed to create \"" + dir + "\" dir!");
        }
        File colorsFile = new File(valuesDir, "colors.xml");
        // Sorts the caller's list in place, so its order changes after this call.
        Collections.sort(colorList, new ColorComparator());
        StringBuilder resStr = new StringBuilder();
        resStr.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (ColorEntry clr : colorList) {
            resStr.append("\t").append(clr.toString()).append("\n");
        }
        resStr.append("</resources>");
        ResourceUtils.writeFileUtf8(colorsFile, resStr.toString());
    }

    /**
     * Returns null rather than an empty array when res is missing, cannot be listed, or no values
     * entry holds a colors.xml file. Otherwise the names come back sorted, e.g. values,
     * values-night, values-v21.
     */
    public static String[] listValueDirs(String projectPath) {
        File resDir = new File(projectPath + "/res");
        if (!resDir.exists() || !resDir.isDirectory()) {
            return null;
        }
        File[] valuesDirs = resDir.listFiles(new ValuesDirFilter());
        if (valuesDirs == null) {
            return null;
        }
        List<String> dirsList = new ArrayList<String>();
        for (int i = 0; i < valuesDirs.length; ++i) {
            File valuesDir = valuesDirs[i];
            File stringsFile = new File(valuesDir, "colors.xml");
            if (stringsFile.exists() && stringsFile.isFile()) {
                dirsList.add(valuesDir.getName());
            }
        }
        if (dirsList.isEmpty()) {
            return null;
        } else {
            Collections.sort(dirsList);
            return dirsList.toArray(new String[dirsList.size()]);
        }
    }


    static class ValuesDirFilter implements FilenameFilter {

        @Override
        public boolean accept(File dir, String name) {
            // Matches any name starting with values, plain files included. Those drop out later
            // because they contain no colors.xml.
            return name.startsWith("values");
        }
    }

    static class ColorComparator implements Comparator<ColorEntry> {

        public int compareByName(ColorEntry a, ColorEntry b) {
            // Plain String order, case-sensitive by character code.
            return a.getName().compareTo(b.getName());
        }

        @Override
        public int compare(ColorEntry lhs, ColorEntry rhs) {
            return compareByName(lhs, rhs);
        }
    }
}
