package com.g.a.b;

/**
 * Stands in for the dark colour scheme of the text-editor widget library (the obfuscated
 * com.g.a.b.d_2).
 */
public class d_2 extends c_2 {

    public d_2() {
        super(true);
        set("text", 0xFFD4D4D4);
        set("keyword", 0xFF569CD6);
        set("declaration", 0xFFC586C0);
        set("type", 0xFF4EC9B0);
        set("register", 0xFF9CDCFE);
        set("comment", 0xFF6A9955);
        set("string", 0xFFCE9178);
        set("number", 0xFFB5CEA8);
        set("operator", 0xFFDCDCAA);
        set("punctuation", 0xFF808080);
        set("tag", 0xFF569CD6);
        set("attribute", 0xFF9CDCFE);
        set("background", 0xFF1E1E1E);
        set("line_number", 0xFF858585);
        set("gutter", 0xFF252526);
        set("selection", 0xFF264F78);
        set("caret", 0xFFAEAFAD);
        set("current_line", 0xFF2A2D2E);
        set("non_printing", 0xFF505050);
        set("error", 0xFFF44747);
    }
}
