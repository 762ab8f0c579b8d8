/*
 * A text editor view built on c_2 that takes its look and behaviour from AppSettings. It sets
 * these in init and sets them again in applySettings. The class also reflectively initializes the
 * View scrollbars and adds a pinch-zoom detector and an optional FastScroller. The scroller
 * receives scroll, draw and touch events. Undo, redo, search, replace and goto-line all end by
 * moving the selection, and those that change text also mark the editor as edited, which notifies
 * EditStateListener. The editable flag forces f to receive false whenever editing is off.
 */
package ru.solranor.apktoom.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.SearchView;

import com.g.a.a.c_2;
import com.g.a.a.j;
import com.g.a.b.d_2;
import com.g.a.b.e_2;
import com.g.a.b.f;
import com.g.a.b.g;
import com.g.a.b.n;
import com.g.a.b.r;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ru.solranor.apktoom.Attrs;
import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.Toaster;

public class Editor extends c_2 {

    private ScaleGestureDetector scaleDetector;
    /**
     * Accumulated pinch zoom, clamped to 0.5 to 5.0; it is seeded from getZoom at the end of init.
     */
    private float zoom;

    private EditStateListener editListener;

    private FastScroller fastScroller;

    /**
     * scrolled is set by every scroll change and cleared by an ACTION_UP that the fast scroller
     * did not handle.
     */
    private boolean editable = true, fastScrollEnabled, scrolled = false;

    public Editor(Context context) {
        super(context);
        init(context);
    }

    public Editor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        boolean vsb = false;
        try {
            // Calls the hidden View.initializeScrollbars reflectively with the theme's View
            // attributes, so that the scrollbar drawables get set up for this view.
            TypedArray arr = context.obtainStyledAttributes(Attrs.Styleable.View);
            try {
                Method init = Class.forName("android.view.View").getDeclaredMethod("initializeScrollbars", Class.forName("android.content.res.TypedArray"));
                init.setAccessible(true);
                init.invoke(this, arr);
            } finally {
                // Recycled in finally, so the TypedArray is released even when the reflective call
                // throws.
                arr.recycle();
            }
            // On API 21 and later, vsb becomes true only if View's scroll cache holds a vertical
            // thumb drawable. On older versions, or after any reflection failure, vsb stays false
            // and the scrollbars are left as they were.
            if (Build.VERSION.SDK_INT >= 21) {
                Class c = Class.forName("android.view.View");
                Field sc = c.getDeclaredField("mScrollCache");
                sc.setAccessible(true);
                Object scrollcache = sc.get(this);
                if (scrollcache != null) {
                    Field si = scrollcache.getClass().getDeclaredField("scrollBar");
                    si.setAccessible(true);
                    Object scrollBar = si.get(scrollcache);
                    Field mvt = scrollBar.getClass().getDeclaredField("mVerticalThumb");
                    mvt.setAccessible(true);
                    vsb = (mvt.get(scrollBar) != null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Both scrollbars are turned on only when a vertical thumb drawable was found.
        if (vsb) {
            this.setVerticalScrollBarEnabled(true);
            this.setHorizontalScrollBarEnabled(true);

        }

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        setFastScrollEnabled(AppSettings.fastScroll);

        setFocusable(true);
        setClickable(true);
        setFocusableInTouchMode(true);

        setAutoIndentWidth(4);

        setShowLineNumbers(AppSettings.lineNumbers);
        // Fixed line numbers apply only while line numbers are shown.
        setFixLineNumbers(AppSettings.fixLineNumbers && AppSettings.lineNumbers);

        setTypeface(AppSettings.typeface);
        setTextSize(AppSettings.editorFontSize);

        setNonPrintingCharVisibility(AppSettings.nonPrintingChars);

        setWordWrap(AppSettings.wordWrap);

        d(AppSettings.keyboardSuggestions);

        a(AppSettings.highlightColors);
        b(AppSettings.editorState);

        setNavigationMethod(new j(this));
        setHighlightCurrentRow(true);

        c(AppSettings.editorMagnifier);

        // Read after the text size is set, so the first pinch starts from the editor's actual
        // zoom.
        zoom = getZoom();

        // Applied only here and through direct calls; applySettings does not reapply the color
        // scheme, so a theme change needs applyColorScheme.
        applyColorScheme();
    }

    public void applySettings() {
        setTypeface(AppSettings.typeface);
        setTextSize(AppSettings.editorFontSize);
        setShowLineNumbers(AppSettings.lineNumbers);
        setFixLineNumbers(AppSettings.fixLineNumbers && AppSettings.lineNumbers);
        setNonPrintingCharVisibility(AppSettings.nonPrintingChars);
        setWordWrap(AppSettings.wordWrap);
        d(AppSettings.keyboardSuggestions);
        setFastScrollEnabled(AppSettings.fastScroll);
        a(AppSettings.highlightColors);
        b(AppSettings.editorState);
        setHighlightCurrentRow(true);
        c(AppSettings.editorMagnifier);

        // Redraws once after all the settings have been applied again.
        invalidate();
    }

    public void applyColorScheme() {
        if (AppSettings.lightTheme) setColorScheme(new e_2());
        else setColorScheme(new d_2());
    }

    public boolean canUndo() {
        return c.n();
    }

    public boolean canRedo() {
        return c.m();
    }

    public void clearHistory() {
        c.q();
    }

    public void undo() {
        final int rawOffset = f().o();
        // A negative result leaves the editor untouched; otherwise the editor is marked edited and
        // the returned offset is passed to h.
        if (rawOffset >= 0) {
            setEdited(true);
            G();
            this.e(false);
            this.h(rawOffset);
        }
    }

    public void redo() {
        final int rawOffset = f().p();
        if (rawOffset >= 0) {
            setEdited(true);
            G();
            this.e(false);
            this.h(rawOffset);
        }
    }

    public CharSequence getText() {
        return f();
    }

    public void setText(CharSequence text) {
        // Builds a new f from this editor, fills it with text, wraps it in g and installs it, so
        // any previous document is replaced.
        f docProvider = new f(this);
        docProvider.a(text);
        g provider = new g(docProvider);
        setDocumentProvider(provider);
        d();
    }

    @Override
    public void setZoom(float zoom) {
        // The zoom is applied later through the view's message queue, so the change takes effect
        // only when the posted ZoomTask runs.
        this.post(new ZoomTask(zoom));
    }

    @Override
    public void setTextSize(int textSize) {
        // The setting is in sp and is converted to pixels before the superclass gets it.
        super.setTextSize(AppUtils.spToPx(getContext(), textSize));
    }

    private class ZoomTask implements Runnable {

        private final float zoomLevel;

        ZoomTask(float zoom) {
            zoomLevel = zoom;
        }

        @Override
        public void run() {
            // Calls the superclass setZoom directly; going through the override would post another
            // ZoomTask instead of applying the zoom.
            Editor.super.setZoom(zoomLevel);
        }

    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private final Editor editor = Editor.this;

        public ScaleListener() {
            super();
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Returning false tells ScaleGestureDetector the event was not handled, so it keeps
            // accumulating the span change.
            if (!AppSettings.scaling) return false;
            editor.zoom *= detector.getScaleFactor();
            // For example, a zoom of 4.0 times a factor of 1.5 gives 6.0, which is clamped to 5.0.
            editor.zoom = Math.max(0.5f, Math.min(editor.zoom, 5.0f));
            editor.setZoom(editor.zoom);
            return true;
        }

    }

    public void gotoLine(int line) {
        final int c = this.c.g();
        // With 50 lines, 80 becomes 50 and -3 becomes 1; line - 1 turns the result into the
        // zero-based index given to this.c.e.
        line = line > c ? c : line;
        line = line > 0 ? line : 1;
        this.setSelection(this.c.e(line - 1));
    }

    public int replaceText(String p, String r, int s, boolean i, boolean w, boolean rx) {
        int pos = 0;
        // A new n is built for each call from getLexTask().d().
        n search = new n(this.getLexTask().d());
        // An empty p searches nothing and returns 0.
        if (p.isEmpty()) {
            this.e(false);
        } else {

            int len = r.length();
            int res = search.a(f(), p, r, s, i, w, rx);
            if (res == -1) {
                Toaster.show(this.getContext(), this.getContext().getString(R.string.not_found));
                this.e(false);
            } else {
                this.d(res, len);
                // The returned position is just past the inserted text: a match at 10 with r of
                // length 3 gives 13.
                pos = res + len;
                this.G();
                this.h(pos);
                this.setEdited(true);
            }
        }
        return pos;
    }

    public int replaceAll(String p, String r, int s, boolean i, boolean w, boolean rx) {
        int pos = 0;
        n search = new n(this.getLexTask().d());
        if (p.isEmpty()) {
            this.e(false);
        } else {
            r rep = search.b(f(), p, r, s, i, w, rx);
            if (rep.a() == 0) {
                Toaster.show(this.getContext(), this.getContext().getString(R.string.not_found));
                this.e(false);
            } else {
                // The position comes from rep.b() cast to Integer, and rep.a() is the count shown
                // in the toast; a count of 0 means nothing matched.
                pos = (Integer) rep.b();
                Toaster.show(this.getContext(), this.getContext().getString(R.string.total_repl, rep.a()));
                this.e(false);
                this.G();
                this.h(pos);
                this.setEdited(true);
            }
        }
        return pos;
    }

    public int findPrevious(String p, int s, boolean i, boolean w, boolean r, boolean c) {
        int pos = 0;
        n search = new n(this.getLexTask().d());
        if (p.isEmpty()) {
            this.e(false);
        } else {
            int results[] = search.b(f(), p, s, i, w, r, c);
            int res = results[0], len = results[1];
            if (res == -1) {
                Toaster.show(this.getContext(), this.getContext().getString(R.string.not_found));
                this.e(false);
            } else {
                this.d(res, len);
                this.h(res + len);
                // Returns one before the match start, so a match at 20 gives 19 and a match at 0
                // gives -1.
                pos = res - 1;
            }
        }
        return pos;
    }

    public int findNext(String p, int s, boolean i, boolean w, boolean r, boolean c) {
        int pos = 0;
        n search = new n(this.getLexTask().d());
        if (p.isEmpty()) {
            this.e(false);
        } else {
            int results[] = search.a(f(), p, s, i, w, r, c);
            int res = results[0], len = results[1];
            if (res == -1) {
                Toaster.show(this.getContext(), this.getContext().getString(R.string.not_found));
                this.e(false);
            } else {
                this.d(res, len);
                // Returns the end of the match, so a match at 20 of length 5 gives 25.
                pos = res + len;
                this.h(pos);
            }
        }
        return pos;
    }

    public void setupGotoLineView(SearchView sv) {
        // The line count is captured once, so later edits change neither the hint nor the fallback
        // in QueryListener.
        int total = c.g();
        sv.setInputType(InputType.TYPE_CLASS_NUMBER);
        sv.setQueryHint("1 - " + total);
        sv.setOnQueryTextListener(new QueryListener(total));
    }

    private class QueryListener implements SearchView.OnQueryTextListener {

        private final Editor editor = Editor.this;

        private final int lineCount;

        QueryListener(int lineCount) {
            this.lineCount = lineCount;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Returning false leaves typing to SearchView's default handling.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            if (query.length() > 0) {
                int line;
                try {
                    line = Integer.parseInt(query);
                } catch (Exception e) {
                    // A number too large for int, for example, jumps to the last captured line;
                    // gotoLine clamps again in any case.
                    line = lineCount;
                }
                editor.gotoLine(line);
            }

            // A submit is always consumed, even an empty one.
            return true;
        }

    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent ev) {
        if ((ev.getSource() & InputDevice.SOURCE_CLASS_POINTER) != 0) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_SCROLL:
                    // Each wheel unit moves 100 px, and a positive axis value scrolls up: scrollY
                    // 500 with axis 1.0 gives 400, which is then clamped to 0 through
                    // getMaxScrollY.
                    int y = getScrollY() - (int) (ev.getAxisValue(MotionEvent.AXIS_VSCROLL) * 100);
                    y = Math.max(0, Math.min(y, getMaxScrollY()));
                    scrollTo(Math.min(getScrollX(), getMaxScrollX()), y);
                    return true;
            }
        }
        return super.onGenericMotionEvent(ev);
    }

    @Override
    protected void onScrollChanged(int horiz, int vert, int oldHoriz, int oldVert) {
        super.onScrollChanged(horiz, vert, oldHoriz, oldVert);
        // Passes position, height and range so the fast scroller can place its thumb.
        if (fastScroller != null) fastScroller.onScroll(getScrollY(), getHeight(), getMaxScrollY());
        scrolled = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the text, so the thumb appears on top.
        if (fastScroller != null) fastScroller.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handled = false;
        try {
            // The detector sees every event first; its result is ignored, so super still gets the
            // event.
            scaleDetector.onTouchEvent(ev);
            if (fastScroller != null) {
                // The thumb is checked before the track, and the track is skipped once the thumb
                // has handled the event.
                handled = fastScroller.handleThumbTouch(ev) || fastScroller.handleTrackTouch(ev);
            }
            if (!handled && scrolled) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_UP:
                        scrolled = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // super.onTouchEvent runs even when the fast scroller handled the event.
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent p1) {
        try {
            // Exceptions from dispatch are swallowed and the event is reported as not handled.
            return super.dispatchTouchEvent(p1);
        } catch (Exception e) {}
        return false;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
        // Calls c_2's f directly, so the override below is skipped and no parent relayout is
        // requested here.
        super.f(editable);
    }

    @Override
    public void setEdited(boolean edited) {
        super.setEdited(edited);
        // Every call, including those from undo, redo and replace, notifies the listener.
        if (editListener != null) editListener.onEditStateChanged();
    }

    public void setFastScrollEnabled(boolean enabled) {
        fastScrollEnabled = enabled;
        if (enabled) {
            // An existing scroller is reused; disabling releases it and sets it to null, so
            // onDraw, onTouchEvent and onScrollChanged skip it.
            if (fastScroller == null) fastScroller = new FastScroller(getContext(), this);
        } else {
            if (fastScroller != null) {
                fastScroller.release();
                fastScroller = null;
            }
        }
    }

    public void setOnEditStateChangedListener(EditStateListener listener) {
        editListener = listener;
    }

    public void setSelection(int index) {
        e(false);
        h(index);
    }

    @Override
    protected void f(boolean enabled) {
        // When not editable, false is always passed on whatever the argument; getParent() must be
        // non-null at this point.
        super.f(!editable ? false : enabled);
        getParent().requestLayout();
    }

    public static interface EditStateListener {

        void onEditStateChanged();

    }

}
