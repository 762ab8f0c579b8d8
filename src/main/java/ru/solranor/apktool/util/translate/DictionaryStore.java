/*
 * Reads, writes and lists translation dictionaries kept as text files in the dictionary folder
 * under Prefs.homeDir. Each entry in a file is a brace-enclosed block with a quoted source line
 * and a quoted translation line. loadDictionary parses these into an insertion-ordered map.
 * saveDictionary loads any existing file without unescaping, merges new translations into it, and
 * rewrites the whole file in the same layout. listDictionaries and getDictionaryNames find files
 * ending in .amd or .mtd, the same suffixes saveDictionary enforces.
 */
package ru.solranor.apktool.util.translate;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.solranor.apktool.util.FileUtils;
import ru.solranor.apktool.util.Prefs;
import ru.solranor.apktool.util.Toaster;

public class DictionaryStore {

    public static Map<String, String> loadDictionary(String name) {
        // Uses unescaping, so callers get the text with real newlines and quotes.
        return loadDictionary(name, true);
    }

    /**
     * Returns null when the file is missing, is a directory, or fails to read. A file with no
     * entries gives an empty map. With unescape set, \n, \" and \' are turned back into plain
     * characters, and &amp; and &lt; are decoded.
     */
    public static Map<String, String> loadDictionary(String name, boolean unescape) {
        Map<String, String> dict = null;
        File file = new File(new StringBuffer().append(Prefs.homeDir).append("/dictionary/").append(name).toString());
        if (file.exists() && (!file.isDirectory())) {
            FileInputStream fis = null;
            BufferedReader reader = null;
            try {
                // The map is created inside the try so that a read failure returns null from the
                // catch rather than a partial map.
                dict = new LinkedHashMap<>();
                String line, value, key = value = null;
                fis = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(fis));
                // Each entry is a brace-enclosed block of two quoted lines: the source string and its translation
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    // Lone opening braces and blank lines are skipped; an opening brace may also
                    // share a line with the first quoted string.
                    if (!line.equals("{") && !line.equals("")) {
                        if (line.equals("}")) {
                            key = value = null;
                            continue;
                        }
                        if (line.startsWith("{")) {
                            line = line.substring(1).trim();
                        }
                        // A closing brace on the same line, as in "b" }, is stripped first, so the
                        // value is still read before key and value are reset below.
                        boolean blockEnds = line.endsWith("}");
                        if (blockEnds) {
                            line = line.substring(0, line.length() - 1).trim();
                        }
                        // Lines not wrapped in quotes are ignored, as is a third quoted line in a
                        // block, because key and value are both already set.
                        if (line.startsWith("\"") && line.endsWith("\"")) {
                            if (key == null) {
                                key = line.substring(1, line.length() - 1);
                            } else if (value == null) {
                                value = line.substring(1, line.length() - 1);
                                if (unescape) {
                                    // &lt; is decoded before &amp;, so a stored &amp;lt; comes
                                    // back as the literal &lt; and not as <.
                                    key = key.replaceAll("\\\\n", "\n")
                                        .replaceAll("\\\\\"", "\"")
                                        .replaceAll("\\\\'", "'")
                                        .replace("&lt;", "<")
                                        .replace("&amp;", "&");
                                    value = value.replaceAll("\\\\n", "\n")
                                        .replaceAll("\\\\\"", "\"")
                                        .replaceAll("\\\\'", "'")
                                        .replace("&lt;", "<")
                                        .replace("&amp;", "&");
                                }
                                // A repeated key replaces the earlier value but keeps the position
                                // of its first occurrence in the LinkedHashMap.
                                dict.put(key, value);
                            }
                        }
                        if (blockEnds) {
                            key = value = null;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A partial map is discarded on any failure, so callers see null just as for a
                // missing file.
                return null;
            } finally {
                try {
                    if (fis != null) {
                        fis.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                } catch (IOException e) {
                }
            }
        }
        return dict;
    }


    public static void saveDictionary(Context context, String fileName, List<StringEntry> strings) throws IOException {
        if ((fileName == null) || TextUtils.isEmpty(fileName)) {
            throw new IOException("File name is empty!");
        }
        if (strings.isEmpty()) {
            throw new IOException("Strings list is empty!");
        }
        // The suffix check ignores case: My.AMD is kept as given, while my becomes my.amd.
        if (!(fileName.toLowerCase().endsWith(".amd") || fileName.toLowerCase().endsWith(".mtd"))) {
            fileName = new StringBuffer().append(fileName).append(".amd").toString();
        }
        File dir = new File(Prefs.homeDir, "dictionary");
        // Throws when the folder neither exists nor can be created, or when the path exists but is
        // not a directory.
        if (!(dir.exists() || dir.mkdirs()) || (!dir.isDirectory())) {
            throw new IOException(new StringBuffer()
                .append(new StringBuffer().append("Failed to create \"").append(Toaster.safeFileName(fileName)).toString()).append("\"!").toString());
        }
        File file = new File(dir, fileName);
        StringBuilder newDict = new StringBuilder();
        Map<String, String> dict = new LinkedHashMap<>();
        if (file.exists() && file.isFile()) {
            // Loaded without unescaping, so existing entries stay in the escaped form used for the
            // new keys below and matching keys overwrite them.
            dict = loadDictionary(file.getName(), false);
        } else {
            // A name with no file of its own takes its safeFileName form, and that file is merged
            // if it exists. An existing file keeps its name.
            file = new File(dir, Toaster.safeFileName(fileName));
            if (file.exists() && file.isFile()) {
                dict = loadDictionary(file.getName(), false);
            }
        }
        for (StringEntry string : strings) {
            if (string.getTranslation() != null) {
                // Double quotes not already preceded by a backslash are escaped and newlines
                // become \n, so say "hi" is stored as say \"hi\". Entries with no translation are
                // skipped and leave any stored translation in place.
                dict.put(string.getOriginal().replaceAll("(?<!\\\\)\"", "\\\\\"").replaceAll("\n", "\\\\n"),
                string.getTranslation().replaceAll("(?<!\\\\)\"", "\\\\\"").replaceAll("\n", "\\\\n"));
            }
        }
        for (Map.Entry<String, String> entry : dict.entrySet()) {
            // Writes the brace, two indented quoted lines and closing brace layout that
            // loadDictionary parses back.
            newDict.append(
                new StringBuffer()
                .append(new StringBuffer()
                    .append(new StringBuffer().append("{\n  \"").append(entry.getKey()).toString())
                    .append("\"\n  \"").toString())
                .append(entry.getValue()).toString())
            .append("\"\n}\n");
        }
        // The output is empty only when there were no existing entries and every new translation
        // was null; nothing is written in that case.
        if (newDict.length() > 0) {
            FileUtils.ResourceUtils.writeFileUtf8(file, newDict.toString());
        } else {
            throw new IOException("No strings translated!");
        }
    }

    static class AmdFileFilter implements FilenameFilter {

        @Override
        public boolean accept(File file, String name) {
            // Accepts either dictionary suffix in any letter case.
            return name.toLowerCase().endsWith(".amd") || name.toLowerCase().endsWith(".mtd");
        }

    }

    public static File[] listDictionaries() {
        if (Prefs.homeDir == null) {
            // Returns null when no home folder is set.
            return null;
        }
        File dir = new File(Prefs.homeDir, "dictionary");
        if (!(dir.exists() && dir.isDirectory())) {
            // Creates only the last folder level and ignores the result; listFiles then gives null
            // if the folder still does not exist.
            dir.mkdir();
        }
        return dir.listFiles(new AmdFileFilter());
    }

    public static String[] getDictionaryNames() {
        File[] files = listDictionaries();
        String[] list;
        if ((files == null) || (files.length == 0)) {
            // Gives null rather than an empty array when there are no dictionaries.
            list = null;
        } else {
            list = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                list[i] = files[i].getName();
            }
        }
        return list;
    }

}
