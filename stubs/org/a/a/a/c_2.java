package org.a.a.a;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for ANTLR 4's ANTLRInputStream (the obfuscated org.a.a.a.c_2): the whole text of a
 * stream or string held in memory for a lexer. A stream is read as UTF-8 to its end, then closed.
 */
public class c_2 implements f {

    private final String data;

    public c_2(String text) {
        data = text;
    }

    public c_2(InputStream input) throws IOException {
        try (Reader reader = new InputStreamReader(input, StandardCharsets.UTF_8)) {
            data = read(reader);
        }
    }

    private static String read(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = reader.read(buf)) != -1) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    @Override
    public int length() {
        return data.length();
    }

    @Override
    public int charAt(int index) {
        return index < data.length() ? data.charAt(index) : -1;
    }

    @Override
    public String text(int start, int stop) {
        return data.substring(start, Math.min(stop + 1, data.length()));
    }

    @Override
    public String toString() {
        return data;
    }
}
