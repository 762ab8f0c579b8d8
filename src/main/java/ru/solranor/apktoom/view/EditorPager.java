/*
 * A ViewPager that swallows exceptions from its touch handling and toggles its parent's
 * interception: a down away from the edges lets the parent intercept, and every up forbids it.
 */
package ru.solranor.apktoom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class EditorPager extends androidx.viewpager.widget.ViewPager {

    public EditorPager(Context context) {
        super(context);
        setFocusable(true);
    }

    public EditorPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {}
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // With width 720, a down with x between 10 and 710 lets the parent intercept
                    // again; a touch within 10 px of either edge keeps the earlier request.
                    float x = ev.getX(), deathzone = getWidth() - 10;
                    if (x > 10 && x < deathzone) getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                case MotionEvent.ACTION_UP:
                    getParent().requestDisallowInterceptTouchEvent(true);
                    break;
            }
            return super.onTouchEvent(ev);
        } catch (Exception e) {}
        // An exception in touch handling reports the event as not handled.
        return false;
    }

}
