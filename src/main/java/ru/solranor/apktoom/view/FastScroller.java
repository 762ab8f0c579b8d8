package ru.solranor.apktoom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * A thumb at the right edge of the editor for long texts: it shows while the text scrolls and
 * fades out 1.5 s later; dragging it, or touching its track, scrolls the editor to the matching
 * place. A touch it takes is turned into a cancel for the editor's own handling, so the editor
 * does not scroll the text by the same finger movement.
 */
public class FastScroller {

    private static final long HIDE_DELAY = 1500;

    private Editor editor;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF thumb = new RectF();
    private final int thumbWidth, thumbHeight, touchWidth;
    private int scrollY, height, maxScrollY;
    private boolean visible, dragging;
    private float grabOffset;
    private final Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            if (!dragging) {
                visible = false;
                if (editor != null) editor.invalidate();
            }
        }
    };

    public FastScroller(Context context, Editor editor) {
        this.editor = editor;
        float density = context.getResources().getDisplayMetrics().density;
        thumbWidth = (int) (6 * density);
        thumbHeight = (int) (48 * density);
        touchWidth = (int) (32 * density);
        paint.setColor(0x99808080);
    }

    public void onScroll(int scrollY, int height, int maxScrollY) {
        this.scrollY = scrollY;
        this.height = height;
        this.maxScrollY = maxScrollY;
        // only worth it when the text is at least two screens long
        if (maxScrollY > height) {
            visible = true;
            editor.removeCallbacks(hideTask);
            editor.postDelayed(hideTask, HIDE_DELAY);
        }
    }

    private float thumbTop() {
        if (maxScrollY <= 0) return 0;
        return (float) (height - thumbHeight) * scrollY / maxScrollY;
    }

    public void draw(Canvas canvas) {
        if (!visible || maxScrollY <= 0) return;
        float left = editor.getScrollX() + editor.getWidth() - thumbWidth - thumbWidth / 2f;
        float top = editor.getScrollY() + thumbTop();
        thumb.set(left, top, left + thumbWidth, top + thumbHeight);
        canvas.drawRoundRect(thumb, thumbWidth / 2f, thumbWidth / 2f, paint);
    }

    private boolean inTrack(MotionEvent ev) {
        return visible && maxScrollY > 0 && ev.getX() >= editor.getWidth() - touchWidth;
    }

    private void scrollToThumb(float thumbTop) {
        float range = height - thumbHeight;
        float pos = range <= 0 ? 0 : Math.max(0, Math.min(thumbTop, range)) / range;
        editor.scrollTo(editor.getScrollX(), (int) (pos * maxScrollY));
    }

    /**
     * Takes a touch that starts on the thumb, and the rest of that drag.
     */
    public boolean handleThumbTouch(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                float top = thumbTop();
                if (inTrack(ev) && ev.getY() >= top && ev.getY() <= top + thumbHeight) {
                    dragging = true;
                    grabOffset = ev.getY() - top;
                    editor.removeCallbacks(hideTask);
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    return true;
                }
                return false;
            }
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    scrollToThumb(ev.getY() - grabOffset);
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    return true;
                }
                return false;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    editor.postDelayed(hideTask, HIDE_DELAY);
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * Takes a touch on the track beside the thumb: the thumb jumps there and follows the finger.
     */
    public boolean handleTrackTouch(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && inTrack(ev)) {
            dragging = true;
            grabOffset = thumbHeight / 2f;
            editor.removeCallbacks(hideTask);
            scrollToThumb(ev.getY() - grabOffset);
            ev.setAction(MotionEvent.ACTION_CANCEL);
            return true;
        }
        return false;
    }

    public void release() {
        editor.removeCallbacks(hideTask);
        dragging = false;
        visible = false;
        editor.invalidate();
        editor = null;
    }

}
