/*
 * Stores translations as plain-text files in a dictionary folder under the output directory, each
 * entry a brace-delimited block with a quoted key line and a quoted value line. parseDictionary
 * reads such a file into an ordered map, optionally decoding escapes. saveDictionary merges new
 * hints into the existing file, read without decoding, and rewrites it in the same block layout.
 * The listing methods return the .amd and .mtd files found there.
 */
package ru.solranor.apktoom.util.translate;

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

import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.files.ResourceUtils;

/**
 * Загрузка и поиск словарей.
 */
public class Dictionary {

    /**
     * Класс фильтра файлов словарей.
     * Ищутся файлы с расширениями .amd и .mtd
     */
    static class DictionaryFilter implements FilenameFilter {
        @Override
        public boolean accept(File dir, String name) {
            // Matching ignores case, so .AMD and .Mtd files are listed too.
            return name.toLowerCase().endsWith(".amd") || name.toLowerCase().endsWith(".mtd");
        }
    }

    /**
     * Загрузка словаря.
     */
    public static Map<String, String> loadDictionary(String mtdFileName) {
        return parseDictionary(mtdFileName, true);
    }

    /**
     * Разбор json формата словаря.
     */
    public static Map<String, String> parseDictionary(String mtdFileName, boolean fixEscapes) {
        // The name is resolved inside the dictionary folder; a missing file or a directory gives
        // null.
        File dictFile = new File(AppSettings.outputDirectory + "/dictionary/"
                + mtdFileName);
        Map<String, String> map;
        if (!dictFile.exists() || dictFile.isDirectory())
            return null;
        FileInputStream in = null;
        BufferedReader reader = null;
        // key and value hold the current block's strings and are cleared at each closing brace.
        String line, key = null, value = null;
        try {
            map = new LinkedHashMap<>();
            in = new FileInputStream(dictFile);
            reader = new BufferedReader(new InputStreamReader(in));
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first, so indentation does not matter; lone opening braces and
                // blank lines carry nothing.
                if (line.equals("{") || line.equals(""))
                    continue;
                if (line.equals("}")) {
                    key = value = null;
                    continue;
                }
                // Braces sharing a line with a quoted string are stripped. A line such as {"k"
                // still yields key k, and a value line ending in } closes its block after the pair
                // is stored.
                if (line.startsWith("{"))
                    line = line.substring(1).trim();
                boolean blockEnds = line.endsWith("}");
                if (blockEnds)
                    line = line.substring(0, line.length() - 1).trim();
                // Within a block the first quoted line is the key and the second is the value;
                // further quoted lines and unquoted lines are ignored.
                if (line.startsWith("\"") && line.endsWith("\"")) {
                    if (key == null)
                        key = line.substring(1, line.length() - 1);
                    else {
                        if (value == null) {
                            value = line.substring(1, line.length() - 1);
                            if (fixEscapes) {
                                // The key is decoded only once its value is read. For example, the
                                // file text \n becomes a newline, \" becomes a quote and &amp;
                                // becomes &.
                                key = key.replaceAll("\\\\n", "\n").replaceAll("\\\\\"", "\"")
                                        .replaceAll("\\\\'", "'").replace("&lt;", "<").replace("&amp;", "&");
                                // Order matters: &lt; is decoded before &amp;, so "&amp;lt;"
                                // becomes "&lt;" rather than "<".
                                value = value.replaceAll("\\\\n", "\n").replaceAll("\\\\\"", "\"")
                                        .replaceAll("\\\\'", "'").replace("&lt;", "<").replace("&amp;", "&");
                            }
                            // A repeated key replaces the earlier value but keeps its first
                            // position in the LinkedHashMap.
                            map.put(key, value);
                        }
                    }
                }
                if (blockEnds)
                    key = value = null;
            }
        } catch (Exception e) {
            // Any read error discards the partial map and returns null.
            map = null;
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                   in.close();
                if (reader != null)
                   reader.close();
            } catch (IOException e) {}
        }
        return map;
    }

    /**
     * Сохраняет переведённые строки в словаре.
     * Формат сохраняемых данных json.
     */
    public static void saveDictionary(Context context, String dictName, List<SearchResult> entries) throws IOException {
        // Rejects an empty name or an empty list before touching the file system.
        if (dictName == null || TextUtils.isEmpty(dictName))
            throw new IOException("File name is empty!");
        if (entries.isEmpty())
            throw new IOException("Strings list is empty!");
        // Names without a dictionary extension get .amd appended, e.g. "game" becomes "game.amd".
        if (!dictName.toLowerCase().endsWith(".amd") && !dictName.toLowerCase().endsWith(".mtd"))
            dictName += ".amd";
        File dictionaryDir = new File(AppSettings.outputDirectory, "dictionary");
        File dictFile;
        // Fails when the folder neither exists nor can be created, or exists but is not a
        // directory.
        if ((!dictionaryDir.exists() && !dictionaryDir.mkdirs()) || !dictionaryDir.isDirectory())
            throw new IOException("Failed to create \"" + Toaster.cleanFileName(dictName) + "\"!");

        dictFile = new File(dictionaryDir, dictName);
        StringBuilder sb = new StringBuilder();

        Map<String, String> dict = new LinkedHashMap<>();

        // Existing entries are kept undecoded so they are written back unchanged. A name with no
        // file of its own takes the cleaned name, and that file is merged if it exists.
        if (dictFile.exists() && dictFile.isFile())
            dict = parseDictionary(dictFile.getName(), false);
            else {
            dictFile = new File(dictionaryDir, Toaster.cleanFileName(dictName));
            if (dictFile.exists() && dictFile.isFile())
                dict = parseDictionary(dictFile.getName(), false);
            }

        for (SearchResult result : entries) {
            // Only results with a hint are saved; a pair whose key is already present overwrites
            // its value.
            if (result.getHint() != null) {
                // Unescaped quotes get a backslash and line breaks become \n so each string stays
                // on one quoted line. For example, say "hi" followed by a line break becomes say
                // \"hi\"\n, while a quote already preceded by a backslash is kept as is.
                String key = result.getText().replaceAll("(?<!\\\\)\"", "\\\\\"").replaceAll("\n", "\\\\n");
                String value = result.getHint().replaceAll("(?<!\\\\)\"", "\\\\\"").replaceAll("\n", "\\\\n");
                dict.put(key, value);
            }
        }

        for (Map.Entry<String, String> entry : dict.entrySet()) {
            // Each entry becomes an opening brace, the key and value lines indented by two spaces,
            // and a closing brace, which is the layout parseDictionary reads back.
            sb.append("{\n  \"" + entry.getKey() +
             "\"\n  \"" + entry.getValue() +
             "\"\n}\n");
        }

        // An empty buffer means neither the old file nor the entries held any translation.
        if (sb.length() > 0)
            ResourceUtils.writeFileUtf8(dictFile, sb.toString());
            else
            throw new IOException("No strings translated!");
    }

    /**
     * Возвращает массив объектов File из папки "dictionary".
     */
    public static File[] listDictionaryFiles() {
        // Returns null until an output directory is set.
        if (AppSettings.outputDirectory == null) return null;
        File dictionaryDir = new File(AppSettings.outputDirectory, "dictionary");
        File[] dictList;
        // A missing folder is created with mkdir; if that fails, listFiles returns null.
        if (!dictionaryDir.exists() || !dictionaryDir.isDirectory())
            dictionaryDir.mkdir();
            dictList = dictionaryDir.listFiles(new DictionaryFilter());
        return dictList;
    }

    /**
     * Возвращает имена файлов словарей.
     */
    public static String[] listDictionaryNames() {
        File[] files = listDictionaryFiles();
        String[] names;
        // No dictionaries gives null rather than an empty array; otherwise names follow the order
        // listFiles returned.
        if (files == null || files.length == 0)
            return null;
        names = new String[files.length];
        for (int i = 0; i < files.length; i++)
            names[i] = files[i].getName();
        return names;
    }
}
