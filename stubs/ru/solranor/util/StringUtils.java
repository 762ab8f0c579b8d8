package ru.solranor.util;

/**
 * Stands in for the smali literal unescaper (ru.solranor.util.StringUtils, not the app's toast
 * and string helper): turns the text of a smali char or string literal, quoted or not, into its
 * value. The literal may be a parse-tree token, whose toString() is its text.
 */
public class StringUtils {

    public static String unescape(Object literal) {
        String text = literal.toString();
        int len = text.length();
        if (len >= 2 && (text.charAt(0) == '\'' || text.charAt(0) == '"') && text.charAt(len - 1) == text.charAt(0)) {
            text = text.substring(1, len - 1);
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 >= text.length()) {
                sb.append(c);
                continue;
            }
            c = text.charAt(++i);
            switch (c) {
                case 'b': sb.append('\b'); break;
                case 't': sb.append('\t'); break;
                case 'n': sb.append('\n'); break;
                case 'f': sb.append('\f'); break;
                case 'r': sb.append('\r'); break;
                case 'u':
                    sb.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default:
                    // \' \" \\ stand for the character itself
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
