package com.g.a.b;

/**
 * Stands in for the light colour scheme of the text-editor widget library (the obfuscated
 * com.g.a.b.e_2).
 */
public class e_2 extends c_2 {

    public e_2() {
        super(false);
        set("text", 0xFF000000);
        set("keyword", 0xFF0000FF);
        set("declaration", 0xFFAF00DB);
        set("type", 0xFF267F99);
        set("register", 0xFF001080);
        set("comment", 0xFF008000);
        set("string", 0xFFA31515);
        set("number", 0xFF098658);
        set("operator", 0xFF795E26);
        set("punctuation", 0xFF808080);
        set("tag", 0xFF800000);
        set("attribute", 0xFFE50000);
        set("background", 0xFFFFFFFF);
        set("line_number", 0xFF999999);
        set("gutter", 0xFFF3F3F3);
        set("selection", 0xFFADD6FF);
        set("caret", 0xFF000000);
        set("current_line", 0xFFF0F0F0);
        set("non_printing", 0xFFC0C0C0);
        set("error", 0xFFE51400);
    }
}
