package com.bralabex.xml;

/**
 * Stands in for the generated XML tree visitor (com.bralabex.v, here com.bralabex.xml.NodeVisitor):
 * writeAttribute and writeElement are called for the attributes and elements of a
 * DocumentBuilder tree; they and every other node visit the children by default.
 */
public abstract class NodeVisitor<T> extends org.a.a.a.d.a_2<T> {

    public T writeAttribute(DocumentBuilder.Attribute attribute) {
        return a((org.a.a.a.d.g) attribute);
    }

    public T writeElement(DocumentBuilder.Element element) {
        return a((org.a.a.a.d.g) element);
    }
}
