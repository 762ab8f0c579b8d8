/*
 * Reads a text file whole, edits it in memory and writes it back, or scans it for a literal, a
 * regex or a multiline block and reports a character offset. The literal and regex replacements
 * return how many matches they changed. Any exception or OutOfMemoryError turns that count into 0
 * and skips the write if it comes before it. findMultilineOffset walks the file line by line and
 * rebuilds offsets from line lengths plus the separator found by readLineSeparator. It uses the
 * case-optional string helpers at the end for each comparison.
 */
package ru.solranor.apktoom.util.text;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktoom.util.files.ResourceUtils;

/**
 * Утилиты для работы с текстовыми файлами.
 */
public class TextFileUtils {

    /**
     * Searches a lowercased copy of the text and replaces the same span in both the original and
     * the copy, so offsets found in the copy keep pointing at the original. The replacement keeps
     * its own case: find "Foo", replace "bar" on "x FOO foo" gives "x bar bar" and returns 2.
     */
    public static int replaceIgnoreCaseInFile(File file, String find,
            String replace, String enc) {
        int count = 0;
        try {
            String data = ResourceUtils.readFile(file, enc);
            StringBuilder sb = new StringBuilder(data);
            StringBuilder lwCase = new StringBuilder(data.toLowerCase());
            // The pattern is lowercased too, so a hit in lwCase is a case-insensitive hit in the
            // original.
            find = find.toLowerCase();

            int off = 0, offset = 0;
            while ((offset = lwCase.indexOf(find, off)) != -1) {
                sb.replace(offset, offset + find.length(), replace);
                lwCase.replace(offset, offset + find.length(), replace);
                // Resuming after the inserted text stops the search from matching inside it, so a
                // replacement that contains the pattern cannot loop. For example, find "a",
                // replace "aa" on "a" yields "aa" with count 1.
                off = offset + replace.length();
                count++;
            }
            // The copy is emptied and shrunk before the write so its buffer is no longer held
            // while the file is written.
            lwCase.setLength(0);
            lwCase.trimToSize();

            ResourceUtils.writeFile(file, sb.toString(), enc);
        } catch (Exception e) {
            // A read or write failure reports 0 even if replacements were made in memory; the file
            // is written only after all of them.
            count = 0;
        } catch (OutOfMemoryError e) {
            count = 0;
        }
        return count;
    }

    /**
     * Заменяет строку в файле с учётом или без учёта регистра.
     */
    public static int replaceInFile(File file, String find, String replace, boolean ignoreCase, String enc) {
        // Case-insensitive requests are handed off whole; the code below matches exactly, with the
        // same resume-after-replacement rule and 0 on failure.
        if (ignoreCase)
            return replaceIgnoreCaseInFile(file, find, replace, enc);
        int count = 0;
        try {
            String data = ResourceUtils.readFile(file, enc);
            StringBuilder sb = new StringBuilder(data);

            int off = 0, offset = 0;
            while ((offset = sb.indexOf(find, off)) != -1) {
                sb.replace(offset, offset + find.length(), replace);
                off = offset + replace.length();
                count++;
            }

            // The file is rewritten even when nothing matched, unlike replaceRegexInFile.
            ResourceUtils.writeFile(file, sb.toString(), enc);
        } catch (Exception e) {
            count = 0;
        } catch (OutOfMemoryError e) {
            count = 0;
        }
        return count;
    }

    /**
     * Возвращает индекс искомой строки в строке {@code data}.
     * Возможет поиск без учёта регистра.
     */
    public static int indexOfOptionalCase(String data, String find, boolean ignoreCase) {
        // With ignoreCase both strings are lowercased before searching; -1 means find is absent.
        return (ignoreCase) ? data.toLowerCase().indexOf(find.toLowerCase()) : data.indexOf(find);
    }

    /**
     * Возвращает разделитель строк файла.
     */
    public static String readLineSeparator(File file) throws IOException {
        FileInputStream is = null;
        try {
            is = new FileInputStream(file);
            StringBuilder sb = new StringBuilder();
            // Reads one byte at a time until the first CR or LF, casting each byte straight to a
            // char for the comparison.
            while (is.available() > 0) {
                char cb = (char) is.read();
                if ((cb == '\r') || (cb == '\n')) {
                    sb.append(cb);
                    if (is.available() > 0) {
                        char cb2 = (char) is.read();
                        // A second, different separator character joins the first, so "\r\n" and
                        // "\n\r" come back as pairs, while "\n\n" gives just "\n" because the
                        // repeat is a blank line.
                        if ((cb2 != cb) && ((cb2 == '\r') || (cb2 == '\n')))
                            sb.append(cb2);
                    }
                    return sb.toString();
                }
            }
        } finally {
            if (is != null) is.close();
        }
        // A file with no line break, including an empty one, defaults to "\n".
        return "\n";
    }

    /**
     * Возвращает массив с индексом начала и конца найденной строки.
     * Если строка не найдена: {-1, -1}.
     */
    public static int[] findRegexRange(File file, String regex, boolean ignoreCase, String enc) {
        try {
            String data = ResourceUtils.readFile(file, enc);

            // MULTILINE lets ^ and $ match at each line boundary. Only the first match is
            // reported, as start-inclusive and end-exclusive indices into the decoded text.
            Pattern pattern = Pattern.compile(regex, (ignoreCase) ? Pattern.MULTILINE | Pattern.CASE_INSENSITIVE : Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(data);
            if (matcher.find())
                return new int[] { matcher.start(), matcher.end() };
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        }

        // Reached when nothing matches, or when reading or compiling fails, for example on an
        // invalid regex.
        return new int[] { -1, -1 };
    }

    /**
     * Заменяет строку в файле, используя метод регулярных выражений.
     */
    public static int replaceRegexInFile(File file, String regex, String replace, boolean ignoreCase, String enc) {
        int count = 0;
        try {
            String data = ResourceUtils.readFile(file, enc);

            Pattern pattern = Pattern.compile(regex, (ignoreCase) ? Pattern.MULTILINE | Pattern.CASE_INSENSITIVE : Pattern.MULTILINE);
            Matcher matcher = pattern.matcher(data);
            StringBuffer sb = new StringBuffer();
            while (matcher.find()) {
                // appendReplacement interprets $n and backslashes in replace, so group references
                // such as $1 work and a literal $ must be escaped.
                matcher.appendReplacement(sb, replace);
                count++;
            }

            // With no match the file is left untouched and 0 is returned; otherwise the text after
            // the last match is appended before writing.
            if (count > 0) {
                matcher.appendTail(sb);
                ResourceUtils.writeFile(file, sb.toString(), enc);
            }
        } catch (Exception e) {
            count = 0;
        } catch (OutOfMemoryError e) {
            count = 0;
        }

        return count;
    }

    /**
     * Поиск многострочного блока в файле.
     * Если блок найден, метод возвращает его начальный индекс, иначе -1.
     */
    public static int findMultilineOffset(File file, String block, boolean ignoreCase, String enc) {
        FileInputStream in = null;
        BufferedReader reader = null;
        try {
            // Offsets below are character counts that assume every line ends with this one
            // separator, taken from the first break in the file.
            String lineSep = readLineSeparator(file);
            // The -1 limit keeps trailing empty pieces, so a block ending in a newline has an
            // empty last piece, which any line starts with.
            String[] findBlock = block.split("(\r\n|\r|\n)", -1);
            // findBlock:
            // первая строка - начальная часть блока
            // средние строки - середина блока
            // последняя строка - конечная часть блока
            String line;
            // pos1 is the offset where the current line starts, pos2 where the candidate block's
            // first line starts, off the block's column in that line, and findState the index of
            // the piece to match next.
            int off = 0, pos1 = 0, pos2 = 0, findState = 0;
            in = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(in, enc));
            while ((line = reader.readLine()) != null) {
                // A block without line breaks is searched for anywhere inside each line.
                if (findBlock.length == 1) {
                    off = indexOfOptionalCase(line, block, ignoreCase);
                    if (off >= 0) {
                        return pos1 + off;
                    }
                } else {
                    if (findState == 0) {
                        // The first piece must end its line; the candidate starts at that line's
                        // offset plus the column where the piece begins.
                        if (endsWithOptionalCase(line, findBlock[findState], ignoreCase)) {
                            off = line.length() - findBlock[findState].length();
                            pos2 = pos1;
                            findState++;
                        }
                    } else if (findState < findBlock.length - 1) {
                        // Middle pieces must equal whole lines. On a mismatch the line is tried as
                        // a fresh start before the search resets.
                        if (equalsWithCase(line, findBlock[findState], ignoreCase))
                            findState++;
                        else if (endsWithOptionalCase(line, findBlock[0], ignoreCase)) {
                            off = line.length() - findBlock[0].length();
                            pos2 = pos1;
                            findState = 1;
                        } else
                            findState = 0;
                    } else {
                        // The last piece must begin the line. Example: block "ab\ncd" on lines
                        // "xxab" and "cdyy" with "\n" gives off=2 and pos2=0 on the first line;
                        // the second starts with "cd", so 2 is returned.
                        if (startsWithOptionalCase(line, findBlock[findState], ignoreCase)) {
                            return pos2 + off;
                        } else if (endsWithOptionalCase(line, findBlock[0], ignoreCase)) {
                            off = line.length() - findBlock[0].length();
                            pos2 = pos1;
                            findState = 1;
                        } else
                            findState = 0;
                    }
                }
                // Advance by the line plus the separator that readLine strips.
                pos1 += line.length() + lineSep.length();
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            try {
                if (in != null) in.close();
                if (reader != null) reader.close();
            } catch (IOException e) {}
        }
        // -1 also covers read errors and unsupported encodings, which are swallowed above.
        return -1;
    }

    public static boolean equalsWithCase(String data, String find, boolean ignoreCase) {
        return (ignoreCase) ? data.equalsIgnoreCase(find) : data.equals(find);
    }

    /**
     * Case-optional forms of startsWith and endsWith, used by findMultilineOffset to anchor block
     * pieces at line edges.
     */
    public static boolean startsWithOptionalCase(String data, String find, boolean ignoreCase) {
        return (ignoreCase) ? data.toLowerCase().startsWith(find.toLowerCase()) : data.startsWith(find);
    }

    public static boolean endsWithOptionalCase(String data, String find, boolean ignoreCase) {
        return (ignoreCase) ? data.toLowerCase().endsWith(find.toLowerCase()) : data.endsWith(find);
    }
}
