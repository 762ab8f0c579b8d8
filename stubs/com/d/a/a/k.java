/*
 * Unlike PhotoView, this view has no minimum or medium scale to set, no fling and no zoom
 * animation.
 */
package com.d.a.a;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Small replacement for the zoomable image view library (the obfuscated com.d.a.a.k, a
 * PhotoView-like ImageView): the image is laid out by the chosen scale type, then pinch, drag and
 * double tap zoom and move it between scale 1 and the maximum scale. A single tap is a click.
 * Setting a new image resets the zoom, as in that library.
 */
public class k extends ImageView {

    private final Matrix baseMatrix = new Matrix();
    private final Matrix userMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private ScaleType baseType = ScaleType.FIT_CENTER;
    private boolean zoomable = true;
    private float maxScale = 3.0f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;

    public k(Context context) {
        this(context, null, 0);
    }

    public k(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public k(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        gestureDetector = new GestureDetector(context, new TapListener());
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        if (!zoomable) {
            resetZoom();
        }
    }

    public boolean isZoomable() {
        return zoomable;
    }

    public void setMaximumScale(float scale) {
        // PhotoView throws IllegalArgumentException for a maximum not above its medium scale; here
        // any value below 1 becomes 1.
        maxScale = Math.max(1.0f, scale);
    }

    public float getScale() {
        float[] v = new float[9];
        userMatrix.getValues(v);
        return (float) Math.sqrt(v[Matrix.MSCALE_X] * v[Matrix.MSCALE_X] + v[Matrix.MSKEW_Y] * v[Matrix.MSKEW_Y]);
    }

    /** Zooms about the centre of the view, within 1 and the maximum scale. */
    public void setScale(float scale) {
        // PhotoView throws IllegalArgumentException for a scale outside its range; here scaleBy
        // clamps it instead, so 5 with a maximum of 3 zooms to 3.
        scaleBy(scale / getScale(), getWidth() / 2f, getHeight() / 2f);
    }

    @Override
    public void setScaleType(ScaleType type) {
        // PhotoView throws IllegalStateException for MATRIX; this stub ignores it, and null,
        // keeping the current type.
        if (type == null || type == ScaleType.MATRIX) {
            return;
        }
        baseType = type;
        resetZoom();
    }

    @Override
    public ScaleType getScaleType() {
        return baseType == null ? ScaleType.FIT_CENTER : baseType;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomable || getDrawable() == null) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // PhotoView lets the parent intercept again once a drag reaches an edge of the image; here
        // the choice made on ACTION_DOWN holds for the whole gesture.
        if (getParent() != null && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // while zoomed in, a drag moves the image instead of paging its container
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f);
        }
        return true;
    }

    private void resetZoom() {
        if (userMatrix == null) {
            return; // called by the ImageView constructor, before the fields are set
        }
        userMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        baseMatrix.reset();
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
            RectF src = new RectF(0, 0, dw, dh);
            RectF dst = new RectF(0, 0, vw, vh);
            switch (baseType) {
                case CENTER:
                    baseMatrix.postTranslate((vw - dw) / 2f, (vh - dh) / 2f);
                    break;
                case CENTER_INSIDE:
                    float s = Math.min(1.0f, Math.min(vw / dw, vh / dh));
                    baseMatrix.postScale(s, s);
                    baseMatrix.postTranslate((vw - dw * s) / 2f, (vh - dh * s) / 2f);
                    break;
                case CENTER_CROP:
                    float c = Math.max(vw / dw, vh / dh);
                    baseMatrix.postScale(c, c);
                    baseMatrix.postTranslate((vw - dw * c) / 2f, (vh - dh * c) / 2f);
                    break;
                case FIT_START:
                    baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.START);
                    break;
                case FIT_END:
                    baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.END);
                    break;
                case FIT_XY:
                    baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.FILL);
                    break;
                default:
                    baseMatrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
                    break;
            }
        }
        applyMatrix();
    }

    private void scaleBy(float factor, float px, float py) {
        float current = getScale();
        float target = Math.max(1.0f, Math.min(current * factor, maxScale));
        if (current <= 0) {
            return;
        }
        userMatrix.postScale(target / current, target / current, px, py);
        keepInside();
        applyMatrix();
    }

    // Keeps the zoomed image over the view: no empty margin on a side the image overflows, and
    // centred on an axis it does not fill.
    private void keepInside() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        Matrix m = new Matrix(baseMatrix);
        m.postConcat(userMatrix);
        m.mapRect(r);
        float vw = getWidth() - getPaddingLeft() - getPaddingRight();
        float vh = getHeight() - getPaddingTop() - getPaddingBottom();
        float dx = 0, dy = 0;
        if (r.width() <= vw) {
            dx = (vw - r.width()) / 2f - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < vw) {
            dx = vw - r.right;
        }
        if (r.height() <= vh) {
            dy = (vh - r.height()) / 2f - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < vh) {
            dy = vh - r.bottom;
        }
        userMatrix.postTranslate(dx, dy);
    }

    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(userMatrix);
        setImageMatrix(drawMatrix);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            scaleBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            return true;
        }
    }

    private class TapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            if (scaleDetector.isInProgress()) {
                return false;
            }
            userMatrix.postTranslate(-distanceX, -distanceY);
            keepInside();
            applyMatrix();
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return performClick();
        }

        /**
         * PhotoView steps from the minimum to its medium scale, 1.75 by default, then to the
         * maximum; here, with maximum 3, a double tap jumps between 1 and about 1.67.
         */
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // toggles between the fitted image and a zoom of a third of the way to the maximum
            float target = getScale() > 1.01f ? 1.0f : Math.min(maxScale, 1.0f + (maxScale - 1.0f) / 3f);
            scaleBy(target / getScale(), e.getX(), e.getY());
            return true;
        }
    }
}
