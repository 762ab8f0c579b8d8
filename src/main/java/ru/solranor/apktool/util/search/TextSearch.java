/*
 * Static helpers that search and replace text in files read and written through ResourceUtils with
 * a caller-given encoding. They offer plain and case-insensitive replacement, regex find and
 * replace, and a line-by-line search for text that may span several lines, which uses
 * readLineSeparator to turn line counts into character offsets. Failures, including
 * OutOfMemoryError, become a 0 count or a -1 position rather than being thrown.
 */
package ru.solranor.apktool.util.search;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.solranor.apktool.util.res.ResourceUtils;

public class TextSearch {

    /**
     * Matching runs on a lower-cased copy while each edit goes to both copies at the same index,
     * so positions found in the copy apply to the original; the file is written back even when
     * nothing matched.
     */
    public static int replaceAllText(File file, String find, String replace, String encoding) {
        try {
            String read = ResourceUtils.readFile(file, encoding);
            StringBuilder oldStr = new StringBuilder(read);
            StringBuilder newStr = new StringBuilder(read.toLowerCase());
            find = find.toLowerCase();
            int index = 0;
            int count = 0;
            while ((index = newStr.indexOf(find, index)) != -1) {
                oldStr.replace(index, index + find.length(), replace);
                newStr.replace(index, index + find.length(), replace);
                // Skipping past the inserted text keeps a replacement that contains the search
                // string from being matched again, e.g. replacing "a" with "aa" in "a" gives a
                // count of 1.
                index += replace.length();
                count++;
            }
            newStr.setLength(0);
            newStr.trimToSize();
            read = oldStr.toString();
            ResourceUtils.writeFile(file, read, encoding);
            return count;
        } catch (Exception e) {
            return 0;
        } catch (OutOfMemoryError e) {
            return 0;
        }
    }

    /**
     * Returns the number of replacements made; with ignoreCase it hands the work to
     * replaceAllText.
     */
    public static int replaceText(File file, String find, String replace, boolean ignoreCase, String encoding) {
        if (ignoreCase) return replaceAllText(file, find, replace, encoding);
        try {
            String read = ResourceUtils.readFile(file, encoding);
            StringBuilder oldStr = new StringBuilder(read);
            int index = 0;
            int count = 0;
            while ((index = oldStr.indexOf(find, index)) != -1) {
                oldStr.replace(index, index + find.length(), replace);
                index += replace.length();
                count++;
            }
            read = oldStr.toString();
            ResourceUtils.writeFile(file, read, encoding);
            return count;
        } catch (Exception e) {
            return 0;
        } catch (OutOfMemoryError e) {
            return 0;
        }
    }

    public static int indexOfText(String text, String find, boolean ignoreCase) {
        if (ignoreCase) return text.toLowerCase().indexOf(find.toLowerCase());
        else return text.indexOf(find);
    }

    /**
     * Reads bytes until the first CR or LF and returns it, joined with the next byte when that is
     * the other kind, so "\r\n" and "\n\r" come back as two characters and "\n\n" as one; a file
     * without line breaks yields "\n".
     */
    public static String readLineSeparator(File file) throws IOException {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
            final StringBuilder sep = new StringBuilder();
            while (inputStream.available() > 0) {
                final char ch1 = (char) inputStream.read();
                if (ch1 == '\n' || ch1 == '\r') {
                    sep.append(ch1);
                    if (inputStream.available() > 0) {
                        char ch2 = (char) inputStream.read();
                        if (ch2 != ch1 && (ch2 == '\n' || ch2 == '\r'))
                            sep.append(ch2);
                    }
                    return sep.toString();
                }
            }
        } finally {
            if (inputStream != null) inputStream.close();
        }
        return "\n";
    }

    /**
     * Returns the start and end offsets of the first match in the whole file, or {-1, -1} when
     * there is none or the pattern or file cannot be read; MULTILINE makes ^ and $ match at each
     * line.
     */
    public static int[] findRegex(File file, String find, boolean ignoreCase, String encoding) {
        try {
            String read = ResourceUtils.readFile(file, encoding);
            Pattern pattern = Pattern.compile(find, Pattern.MULTILINE | (ignoreCase ? Pattern.CASE_INSENSITIVE : 0));
            Matcher matcher = pattern.matcher(read);
            boolean found = matcher.find();
            if (found) {
                return new int[]{matcher.start(), matcher.end()};
            }
        } catch (Exception e) {} catch (OutOfMemoryError e) {}
        return new int[]{-1, -1};
    }

    /**
     * The file is rewritten only when at least one match was found; replace follows Matcher
     * replacement syntax, so $1 inserts a group and a literal $ or backslash must be escaped.
     */
    public static int replaceRegex(File file, String find, String replace, boolean ignoreCase, String encoding) {
        try {
            String read = ResourceUtils.readFile(file, encoding);
            Pattern pattern = Pattern.compile(find, Pattern.MULTILINE | (ignoreCase ? Pattern.CASE_INSENSITIVE : 0));
            Matcher matcher = pattern.matcher(read);
            StringBuffer modified = new StringBuffer();
            int count = 0;
            while (matcher.find()) {
                matcher.appendReplacement(modified, replace);
                count++;
            }
            if (count > 0) {
                matcher.appendTail(modified);
                read = modified.toString();
                ResourceUtils.writeFile(file, read, encoding);
            }
            return count;
        } catch (Exception e) {
            return 0;
        } catch (OutOfMemoryError e) {
            return 0;
        }
    }

    // Returns the character offset of the (possibly multi-line) text in the file, or -1
    public static int findMultiLine(File file, String find, boolean ignoreCase, String encoding) {
        FileInputStream inputStream = null;
        BufferedReader reader = null;
        try {
            String separator = readLineSeparator(file);
            String PatternSep = "(\r\n|\r|\n)";

            // Splitting with limit -1 keeps empty trailing parts; for "foo\nbar" m is ["foo",
            // "bar"], and a find without line breaks gives one part and a single-line search.
            String[] m = find.split(PatternSep, -1);
            int startPos = 0;
            int positionFirst = 0;
            int state = 0;
            inputStream = new FileInputStream(file);
            reader = new BufferedReader(new InputStreamReader(inputStream, encoding));
            int charTotal = 0;
            String currLine;
            currLine = reader.readLine();
            while (currLine != null) {
                // state counts how many parts have matched on consecutive lines, while startPos
                // and positionFirst remember the line offset and column where the first part
                // began.
                if (m.length == 1) {
                    positionFirst = indexOfText(currLine, find, ignoreCase);
                    if (positionFirst >= 0)
                        return (charTotal + positionFirst);
                } else if (state == 0) {
                    // first part must end the line, middle parts must match whole lines, last part must start the line
                    if (endsWithText(currLine, m[state], ignoreCase)) {
                        positionFirst = currLine.length() - m[state].length();
                        state = 1;
                        startPos = charTotal;
                    }
                } else if (state < (m.length - 1)) {
                    if (equalsText(currLine, m[state], ignoreCase))
                        state++;
                    else if (endsWithText(currLine, m[0], ignoreCase)) {
                        positionFirst = currLine.length() - m[0].length();
                        state = 1;
                        startPos = charTotal;
                    } else state = 0;
                } else {
                    if (startsWithText(currLine, m[state], ignoreCase))
                        return (startPos + positionFirst);
                    else if (endsWithText(currLine, m[0], ignoreCase)) {
                        positionFirst = currLine.length() - m[0].length();
                        state = 1;
                        startPos = charTotal;
                    } else state = 0;
                }
                // Offsets count characters of the decoded text, with each line break counted at
                // the length of the separator detected above.
                charTotal += currLine.length() + separator.length();
                currLine = reader.readLine();
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError e) {
        } finally {
            try {
                if (inputStream != null) inputStream.close();
                if (reader != null) reader.close();
            } catch (IOException e) {}
        }
        return -1;
    }

    public static boolean equalsText(String text, String find, boolean ignoreCase) {
        if (ignoreCase) return text.equalsIgnoreCase(find);
        else return text.equals(find);
    }

    public static boolean startsWithText(String text, String find, boolean ignoreCase) {
        if (ignoreCase) return text.toLowerCase().startsWith(find.toLowerCase());
        else return text.startsWith(find);
    }

    public static boolean endsWithText(String text, String find, boolean ignoreCase) {
        if (ignoreCase) return text.toLowerCase().endsWith(find.toLowerCase());
        else return text.endsWith(find);
    }
}
