package com.g.a.b;

import android.graphics.Color;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stands in for the colour scheme of the text-editor widget library (the obfuscated com.g.a.b.c_2,
 * the app's com.syntax.editor.text.Highlight), with its highlight kinds a_2 (Highlight.Kind).
 * Colours are kept by key: the lower-case kind names and the names in UI_KEYS. d_2 is the dark
 * scheme, e_2 the light one; a theme JSON object can override any key (load).
 */
public class c_2 {

    public enum a_2 {
        TEXT, KEYWORD, DECLARATION, TYPE, REGISTER, COMMENT, STRING, NUMBER, OPERATOR, PUNCTUATION, TAG, ATTRIBUTE;

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Drops the theme read from the theme file, so views read it again (after the theme
         * setting or file changed).
         */
        public static void a() {
            themeCache = null;
        }
    }

    /**
     * The theme file last read by a view, {path, JSONObject}; see com.g.a.a.c_2.
     */
    public static volatile Object[] themeCache;

    public static final String[] UI_KEYS = {"background", "line_number", "gutter", "selection", "caret", "current_line", "non_printing", "error"};

    private final Map<String, Integer> colors = new HashMap<>();
    private final boolean dark;

    protected c_2(boolean dark) {
        this.dark = dark;
    }

    public boolean isDark() {
        return dark;
    }

    protected void set(String key, int color) {
        colors.put(key, color);
    }

    public int get(String key) {
        Integer c = colors.get(key);
        return c == null ? colors.get(a_2.TEXT.key()) : c;
    }

    public int getColor(a_2 kind) {
        return get(kind.key());
    }

    public static boolean isKey(String key) {
        for (a_2 kind : a_2.values()) {
            if (kind.key().equals(key)) return true;
        }
        for (String k : UI_KEYS) {
            if (k.equals(key)) return true;
        }
        return false;
    }

    /**
     * Takes every known key of the object whose value is a colour string ("#RRGGBB" or
     * "#AARRGGBB"); other entries are skipped. Returns the number of colours taken.
     */
    public int load(JSONObject theme) {
        int n = 0;
        java.util.Iterator<String> keys = theme.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (!isKey(key)) continue;
            try {
                colors.put(key, Color.parseColor(theme.getString(key)));
                n++;
            } catch (Exception e) {}
        }
        return n;
    }
}
