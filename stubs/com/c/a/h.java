package com.c.a;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

/**
 * Stands in for AndroidSVG's SVG class (the obfuscated com.c.a.h); hands on to
 * com.caverock:androidsvg-aar. a(String) = getFromString (SVG text, not a path), a(int) /
 * b(int) = setDocumentWidth / setDocumentHeight, a(Canvas) = renderToCanvas.
 */
public class h {

    private final SVG svg;

    private h(SVG svg) {
        this.svg = svg;
    }

    public static h a(String text) throws k {
        try {
            return new h(SVG.getFromString(text));
        } catch (SVGParseException e) {
            throw new k(e.getMessage(), e);
        }
    }

    public void a(int width) {
        keepViewBox();
        svg.setDocumentWidth(width);
    }

    public void b(int height) {
        keepViewBox();
        svg.setDocumentHeight(height);
    }

    public void a(Canvas canvas) {
        svg.renderToCanvas(canvas);
    }

    // AndroidSVG scales a document to a new size only through its viewBox: a document without one
    // gets a viewBox of its own size before that size is changed.
    private void keepViewBox() {
        RectF box = svg.getDocumentViewBox();
        float w = svg.getDocumentWidth(), hgt = svg.getDocumentHeight();
        if (box == null && w > 0 && hgt > 0) {
            svg.setDocumentViewBox(0, 0, w, hgt);
        }
    }
}
