package ru.solranor.apktool.util.colors;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import ru.solranor.apktool.util.res.ResourceUtils;

public class ColorResources {

    /**
     * Every <color> element anywhere in the document becomes an entry, with its text content as
     * the value and its name attribute as the name. Any read or parse failure is swallowed, so the
     * caller gets the entries gathered so far, or an empty list for a missing file.
     */
    public static List<ColorEntry> readColors(String xmlPath) {
        List<ColorEntry> list = new ArrayList<>();
        FileInputStream inputStream = null;
        try {
            File filename = new File(xmlPath);
            inputStream = new FileInputStream(filename);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder dbu = dbf.newDocumentBuilder();
            Document dom = dbu.parse(inputStream);
            NodeList resources = dom.getElementsByTagName("color");
            for (int i = 0; i < resources.getLength(); i++) {
                Element eElement = (Element) resources.item(i);
                String value = eElement.getTextContent();
                String name = eElement.getAttribute("name");
                list.add(new ColorEntry(name, value));
            }
        } catch (Exception e) {} finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }
        }
        return list;
    }

    public static void writeColors(String projectPath, String valuesDirName, List<ColorEntry> entries) throws IOException {
        File valuesDir = new File(projectPath + "/res/" + valuesDirName);
        // Throws when the folder is missing and cannot be created, or when the path exists but is
        // not a directory.
        if (!valuesDir.exists() && !valuesDir.mkdirs() || !valuesDir.isDirectory())
            throw new IOException("Failed to create \"" + valuesDirName + "\" dir!");
        File filename = new File(valuesDir, "colors.xml");
        // Sorting happens in place, so the caller's list is reordered by name; overridden entries
        // are written with their override instead of their value.
        Collections.sort(entries, new ColorComparator());
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        stringBuilder.append("<resources>\n");
        for (ColorEntry entry : entries) {
            stringBuilder.append("\t").append(entry.toString()).append("\n");
        }
        stringBuilder.append("</resources>");
        ResourceUtils.writeFileUtf8(filename, stringBuilder.toString());
    }

    private static class ValuesFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // Matches folders such as "values", "values-night" or "values-v21" by prefix only.
            return name.startsWith("values");
        }
    }

    private static class ColorComparator implements Comparator {
        public int compareEntries(ColorEntry o1, ColorEntry o2) {
            return o1.getName().compareTo(o2.getName());
        }
        @Override
        public int compare(Object first, Object second) {
            return compareEntries((ColorEntry)first, (ColorEntry)second);
        }
    }

    /**
     * Returns the sorted names of those folders that contain a regular colors.xml file, or null
     * when res is missing, cannot be listed, or no folder qualifies.
     */
    public static String[] listValuesDirs(String projectPath) {
        File resDir = new File(projectPath + "/res");
        if (!resDir.exists() || !resDir.isDirectory()) return null;
        File[] files = resDir.listFiles(new ValuesFilter());
        if (files == null) return null;
        List<String> list = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            File filename = new File(file, "colors.xml");
            if (!filename.exists() || !filename.isFile()) continue;
            list.add(file.getName());
        }
        if (list.isEmpty()) return null;
        Collections.sort(list);
        return list.toArray(new String[list.size()]);
    }
}
