package com.g.a.b;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the find/replace helper of the text-editor widget library (the obfuscated
 * com.g.a.b.n). The pattern is plain text or a regular expression, case-sensitive or not, and may
 * have to stand as a whole word (word characters as the language tells). With regex on, the
 * replacement uses java.util.regex replacement syntax ($1); with regex off it is literal.
 */
public class n {

    private final l language;

    public n(l language) {
        this.language = language;
    }

    private Matcher matcher(CharSequence text, String p, boolean matchCase, boolean regex) {
        int flags = regex ? Pattern.MULTILINE : 0;
        if (!matchCase) flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
        return Pattern.compile(regex ? p : Pattern.quote(p), flags).matcher(text);
    }

    private static String replacement(String r, boolean regex) {
        return regex ? r : Matcher.quoteReplacement(r);
    }

    private boolean accept(CharSequence text, Matcher m, boolean whole) {
        if (m.end() == m.start()) return false;
        if (!whole) return true;
        boolean before = m.start() > 0 && language.isWordChar(text.charAt(m.start() - 1));
        boolean after = m.end() < text.length() && language.isWordChar(text.charAt(m.end()));
        return !before && !after;
    }

    private boolean findFrom(CharSequence text, Matcher m, int start, boolean whole) {
        if (start < 0) start = 0;
        if (start > text.length()) return false;
        if (!m.find(start)) return false;
        do {
            if (accept(text, m, whole)) return true;
        } while (m.find());
        return false;
    }

    /**
     * Finds the first match at or after start; with loop, wraps to the top. Returns {start,
     * length}, or {-1, 0}.
     */
    public int[] a(g doc, String p, int start, boolean matchCase, boolean whole, boolean regex, boolean loop) {
        String text = doc.toString();
        try {
            Matcher m = matcher(text, p, matchCase, regex);
            if (findFrom(text, m, start, whole) || loop && findFrom(text, m, 0, whole)) {
                return new int[]{m.start(), m.end() - m.start()};
            }
        } catch (RuntimeException e) {
            // a pattern that does not compile finds nothing
        }
        return new int[]{-1, 0};
    }

    /**
     * Finds the last match that starts at or before start; with loop, wraps to the bottom.
     * Returns {start, length}, or {-1, 0}.
     */
    public int[] b(g doc, String p, int start, boolean matchCase, boolean whole, boolean regex, boolean loop) {
        String text = doc.toString();
        try {
            Matcher m = matcher(text, p, matchCase, regex);
            int found = -1, len = 0, last = -1, lastLen = 0;
            int from = 0;
            while (findFrom(text, m, from, whole)) {
                if (m.start() <= start) {
                    found = m.start();
                    len = m.end() - m.start();
                }
                last = m.start();
                lastLen = m.end() - m.start();
                from = m.start() + 1;
            }
            if (found < 0 && loop && last >= 0) {
                found = last;
                len = lastLen;
            }
            return new int[]{found, found < 0 ? 0 : len};
        } catch (RuntimeException e) {
            return new int[]{-1, 0};
        }
    }

    /**
     * Replaces the first match at or after start; returns where it was, or -1.
     */
    public int a(g doc, String p, String r, int start, boolean matchCase, boolean whole, boolean regex) {
        String text = doc.toString();
        try {
            Matcher m = matcher(text, p, matchCase, regex);
            if (!findFrom(text, m, start, whole)) return -1;
            StringBuffer sb = new StringBuffer();
            m.appendReplacement(sb, replacement(r, regex));
            int at = m.start();
            doc.getDocument().replace(at, m.end(), sb.substring(at));
            return at;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /**
     * Replaces every match in the document as one undo step. Returns (count, caret): caret is
     * the given offset moved by the changes before it.
     */
    public r<Integer> b(g doc, String p, String r, int start, boolean matchCase, boolean whole, boolean regex) {
        String text = doc.toString();
        int count = 0, caret = Math.max(0, start);
        try {
            Matcher m = matcher(text, p, matchCase, regex);
            StringBuffer sb = new StringBuffer();
            int appended = 0, delta = 0;
            // find() in sequence keeps the matcher's append position
            while (m.find()) {
                if (!accept(text, m, whole)) continue;
                int before = sb.length();
                m.appendReplacement(sb, replacement(r, regex));
                int replacement = sb.length() - before - (m.start() - appended);
                if (m.end() <= start) delta += replacement - (m.end() - m.start());
                appended = m.end();
                count++;
            }
            if (count > 0) {
                m.appendTail(sb);
                doc.getDocument().replace(0, text.length(), sb.toString());
                caret = Math.min(Math.max(0, start + delta), sb.length());
            }
        } catch (RuntimeException e) {
            count = 0;
        }
        return new r<Integer>(count, caret);
    }
}
