package com.g.a.a;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Stands in for the touch navigation of the text-editor widget library (the obfuscated
 * com.g.a.a.j): a tap puts the caret and asks for the keyboard, a drag scrolls, a fling flings, a
 * long press selects a word and a drag after it moves the selection end, a double tap selects a
 * word; a selection made by touch opens the selection action mode.
 */
public class j extends GestureDetector.SimpleOnGestureListener {

    protected final c_2 view;
    private final GestureDetector detector;
    private boolean dragSelecting;

    public j(c_2 view) {
        this.view = view;
        detector = new GestureDetector(view.getContext(), this);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (dragSelecting) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_MOVE:
                    view.dragSelectionTo(event.getX(), event.getY());
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragSelecting = false;
                    view.endDrag();
                    return true;
            }
        }
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        view.stopScroll();
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        view.tapAt(e.getX(), e.getY());
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        view.scrollBy((int) distanceX, (int) distanceY);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        view.fling((int) -velocityX, (int) -velocityY);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        view.selectWordAt(e.getX(), e.getY());
        dragSelecting = true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        view.selectWordAt(e.getX(), e.getY());
        view.startSelectionActionMode();
        return true;
    }
}
