/*
 * Turns a line-based key/value text file into a c_2 object keyed by field name. The constructor
 * reads every line of the given file once and fixes a list of twelve top-level keys. parse then
 * walks those stored lines, and parseValue converts each line that starts with a key into a
 * string, a Boolean or, when the key stands alone on its line, a nested value built by parseBlock.
 * parse keeps the toString form in result and can also write a rendering to a file, and toString
 * returns that stored text.
 */
package ru.solranor.apktool.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.d.a_2;
import org.d.b_2;
import org.d.c_2;

import ru.solranor.apktool.util.res.ResourceUtils;

public class ApkInfoParser {
    
    private String result;
    
    private File file;

    private List<String> lines;
    
    private List<String> keys;
    
    private int prefixLength = 0;
    
    public ApkInfoParser(File f) {
        this.file = f;
        this.prefixLength = this.file.getParent().length() + 1;
        // Lines are read once here; parse works on this list, so later changes to the file are not
        // seen.
        this.lines = ResourceUtils.readLinesFromFile(f);
        // The same key list decides which lines parse recognises and where each parseBlock scan
        // stops.
        this.keys = createKeys();
    }
    
    /**
     * Picks a conversion by key; index is the line where parse found the key.
     */
    private Object parseValue(String key, int index) {
        String line = lines.get(index);
        Object result;
        String[] split;
        // These two keys keep the trimmed rest of the line, e.g. "version: 2.4.0" gives "2.4.0".
        if (key.equals("version:") || key.equals("apkFileName:")) {
            result = line.substring(key.length()).trim();
        } else if (key.equals("compressionType:") || key.equals("isFrameworkApk:") || key.equals("sharedLibrary:") || key.equals("sparseResources:")) {
            // Boolean.valueOf is true only for "true" in any case, so any other text, including
            // none, gives false.
            result = Boolean.valueOf(line.substring(key.length()).trim());
        } else {
            // A block is read only when the untrimmed line is exactly the key and at least one
            // line follows; otherwise an inline value is taken.
            if (line.equals(key) && index < lines.size() - 1) {
                result = parseBlock(key, index);
            } else if (line.length() > key.length()) {
                // split(":") drops trailing empty parts, and split[1] keeps only the text up to
                // any second colon; quotes are removed, so "sdkInfo: 'x'" gives "x".
                split = line.split(":");
                String res = split[1].trim().replace("'", "");
                // The texts null, {} and [] become c_2.b rather than a string.
                if (res.equals("null") || res.equals("{}") || res.equals("[]")) {
                    result = c_2.b;
                } else {
                    result = res;
                }
            } else {
                // Reached for a line no longer than the key, e.g. the bare key on the last line.
                result = c_2.b;
            }
        }
        return result;
    }
    
    /**
     * Three keys map to capitalised names, e.g. "packageInfo:" gives "PackageInfo"; every other
     * key just loses its colon, so "sdkInfo:" gives "sdkInfo".
     */
    private String toFieldName(String key) {
        String result;
        if (key.equals("usesFramework:")) {
            result = "UsesFramework";
        } else if (key.equals("packageInfo:")) {
            result = "PackageInfo";
        } else if (key.equals("versionInfo:")) {
            result = "VersionInfo";
        } else {
            result = key.replace(":", "");
        }
        return result;
    }
    
    /**
     * Every key ends with a colon and none is a prefix of another, so at most one key matches a
     * given line.
     */
    private List<String> createKeys() {
        List<String> result = new ArrayList();
        result.add("apkFileName:");
        result.add("compressionType:");
        result.add("doNotCompress:");
        result.add("isFrameworkApk:");
        result.add("packageInfo:");
        result.add("sdkInfo:");
        result.add("sharedLibrary:");
        result.add("sparseResources:");
        result.add("unknownFiles:");
        result.add("usesFramework:");
        result.add("version:");
        result.add("versionInfo:");
        return result;
    }
    
    // Reads the nested lines after a key until the next top-level key
    private Object parseBlock(String key, int index) {
        // Each branch starts at the line after index, skips blank lines and lines starting with
        // "!", and works on trimmed lines, so indentation does not matter.
        Object result;
        String line, res;
        String[] split;
        boolean dropList = false;
        // Each item loses a leading "- " and is added to an a_2, e.g. "- arsc" adds "arsc".
        if (key.equals("doNotCompress:")) {
            a_2 array = new a_2();
            for (int i = index+1; i < lines.size(); i++) {
                line = lines.get(i).trim();
                if (line.startsWith("!") || line.equals("")) {
                    continue;
                }
                dropList = false;
                for (String s : keys) {
                    if (line.startsWith(s)) {
                        dropList = true;
                        break;
                    }
                }
                if (dropList) {
                    break;
                }
                if (line.startsWith("- ")) {
                    line = line.substring(2);
                }
                array.a(line);
            }
            result = array;
        } else if (key.equals("unknownFiles:") || key.equals("packageInfo:") || key.equals("versionInfo:") || key.equals("sdkInfo:")) {
            c_2 json = new c_2();
            for (int i = index+1; i < lines.size(); i++) {
                line = lines.get(i).trim();
                if (line.startsWith("!") || line.equals("")) {
                    continue;
                }
                dropList = false;
                for (String s : keys) {
                    if (line.startsWith(s)) {
                        dropList = true;
                        break;
                    }
                }
                if (dropList) {
                    break;
                }
                split = line.split(":", -1);
                res = split[1].trim().replace("'", "");
                Object r;
                if (res.equals("null") || res.equals("{}") || res.equals("[]")) {
                    r = c_2.b;
                } else {
                    r = res;
                }
                json.a(split[0].trim(), r);
            }
            result = json;
        } else if (key.equals("usesFramework:")) {
            c_2 json = new c_2();
            for (int i = index+1; i < lines.size(); i++) {
                line = lines.get(i).trim();
                if (line.startsWith("!") || line.equals("")) {
                    continue;
                }
                dropList = false;
                for (String s : keys) {
                    if (line.startsWith(s)) {
                        dropList = true;
                        break;
                    }
                }
                if (dropList) {
                    break;
                }
                if (line.startsWith("tag:")) {
                    split = line.split(":", -1);
                    res = split[1].trim().replace("'", "");
                    Object r;
                    if (res.equals("null") || res.equals("{}") || res.equals("[]")) {
                        r = c_2.b;
                    } else {
                        r = res;
                    }
                    json.a(split[0].trim(), r);
                } else if (line.startsWith("ids:")) {
                    json.a("ids", parseBlock("ids:", i));
                }
            }
            result = json;
        } else if (key.equals("ids:")) {
            a_2 array = new a_2();
            int i = index+1;
            scan : while (i < lines.size()) {
                line = lines.get(i).trim();
                if (line.startsWith("!") || line.equals("")) {
                    i++;
                    continue scan;
                }
                if (line.startsWith("tag:")) {
                    break scan;
                }
                dropList = false;
                for (String s : keys) {
                    if (line.startsWith(s)) {
                        dropList = true;
                        break;
                    }
                }
                if (dropList) {
                    break scan;
                }
                if (line.startsWith("- ")) {
                    line = line.substring(2);
                }
                array.i(Integer.parseInt(line));
                i++;
            }
            result = array;
        } else {
            // Any other key gives c_2.b.
            result = c_2.b;
        }
        return result;
    }
    
    /**
     * f is where the result is written, not the input; the lines read by the constructor are
     * parsed, and a b_2 thrown while converting or storing one key drops only that key.
     */
    public void parse(File f) {
        c_2 json = new c_2();
        String key, line;
        // Every stored line is checked, including indented lines inside blocks, so a nested line
        // that starts with a top-level key is also taken as that key.
        for (int i = 0; i < lines.size(); i++) {
            line = lines.get(i).trim();
            if (line.startsWith("!") || line.equals("")) {
                continue;
            }
            for (String s : keys) {
                if (line.startsWith(s)) {
                    key = s;
                    try {
                        json.a(toFieldName(key), parseValue(key, i));
                    } catch (b_2 e) {}
                }
            }
        }
        // result is set before any writing, so toString works even when f is null.
        result = json.toString();
        if (f != null) {
            try {
                // The file gets json.a(2); if that throws b_2, the toString text is written
                // instead.
                ResourceUtils.writeFileUtf8(f, json.a(2));
            } catch (b_2 e) {
                ResourceUtils.writeFileUtf8(f, result);
            }
        }
    }
    
    @Override
    public String toString() {
        // Stays null until parse has run.
        return result;
    }
    
}
