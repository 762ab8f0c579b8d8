/*
 * Stands in for the text view of the text-editor widget library (the obfuscated com.g.a.a.c_2): a
 * View that shows one document (g/f) through an android.text.DynamicLayout, with line numbers,
 * caret, selection, highlight spans from a lexer task (l, run on a worker thread), scrolling and
 * fling, input method and hardware-key editing, a selection action mode (cut/copy/paste/select
 * all) and colour schemes. Undo and redo live in the document.
 * Obfuscated members used by the app: c = the document provider, f() = getDocumentProvider,
 * G() = respan (lex again), d() = rebuild layout and spans after a new document, e(bool) =
 * selection mode on/off, h(off) = move the caret (extending the selection in selection mode),
 * d(start, len) = select a range, f(bool) = show/hide the soft keyboard, a(bool) = colour the
 * colour literals, b(bool) = show the status (line:column and charset), c(bool) = magnifier while
 * dragging a selection, d(bool) = keyboard suggestions.
 * setColorScheme also applies the app's editor theme file, files/theme/NAME.json with NAME the
 * "editor_theme" preference: an object of colours by key (see com.g.a.b.c_2), optionally split
 * into "light" and "dark" objects.
 */
package com.g.a.a;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.DynamicLayout;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.SpanWatcher;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.TabStopSpan;
import android.util.AttributeSet;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.OverScroller;

import com.g.a.b.c_2.a_2;
import com.g.a.b.e_2;
import com.g.a.b.f;
import com.g.a.b.g;
import com.g.a.b.l;
import com.g.a.b.r;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class c_2 extends View {

    private static final ExecutorService LEXER = Executors.newSingleThreadExecutor(runnable -> {
        Thread t = new Thread(runnable, "editor-lexer");
        t.setDaemon(true);
        return t;
    });
    private static final int NO_WRAP_WIDTH = 1 << 20;
    private static final Pattern COLOR_LITERAL = Pattern.compile("#(?:[0-9a-fA-F]{8}|[0-9a-fA-F]{6}|[0-9a-fA-F]{3,4})\\b");

    private static final l PLAIN = new l() {
        @Override
        public void tokenize(CharSequence text, List<r<a_2>> spans) {
            spans.add(new r<a_2>(0, a_2.TEXT));
        }
    };

    protected g c;
    private f doc;
    private l lexTask = PLAIN;
    private com.g.a.b.c_2 scheme = new e_2();
    private j navigation;

    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final OverScroller scroller;
    private DynamicLayout layout;
    private float textSize;
    private float zoom = 1f;
    private int tabSize = 4;
    private int autoIndentWidth = 4;
    private int mode = 0;
    private String charset;
    private boolean wordWrap, showLineNumbers = true, fixLineNumbers, showNonPrinting, highlightRow;
    private boolean colorLiterals, showState, magnifierOn, suggestions;
    private boolean edited;
    private boolean selecting;
    private List<r<a_2>> spans = Collections.emptyList();
    private int textGeneration;
    private volatile int lexRequest;
    private int widest = -1;
    private int gutterDigits;
    private boolean revealPending;
    private boolean caretOn = true;
    private ActionMode actionMode;
    private Object magnifier;
    private final Watcher watcher = new Watcher();
    private final Runnable blink = new Runnable() {
        @Override
        public void run() {
            caretOn = !caretOn;
            invalidate();
            postDelayed(this, 500);
        }
    };
    private final Runnable respanLater = new Runnable() {
        @Override
        public void run() {
            G();
        }
    };

    public c_2(Context context) {
        this(context, null);
    }

    public c_2(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new OverScroller(context);
        textSize = 14 * context.getResources().getDisplayMetrics().scaledDensity;
        textPaint.setTypeface(Typeface.MONOSPACE);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setWillNotDraw(false);
        navigation = new j(this);
        setDocumentProvider(new g(new f(this)));
    }

    // ---- document and lexer

    public void setDocumentProvider(g provider) {
        if (doc != null) doc.removeSpan(watcher);
        c = provider;
        doc = provider.getDocument();
        doc.setSpan(watcher, 0, doc.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        selecting = false;
        Selection.setSelection(doc, 0);
        textGeneration++;
        spans = Collections.emptyList();
        rebuildLayout();
        scrollTo(0, 0);
        G();
    }

    public g f() {
        return c;
    }

    public void setLexTask(l task) {
        lexTask = task == null ? PLAIN : task;
        G();
    }

    public l getLexTask() {
        return lexTask;
    }

    /**
     * Lexes the current text again on the worker thread; the spans are applied when the text has
     * not changed meanwhile.
     */
    public void G() {
        removeCallbacks(respanLater);
        final l task = lexTask;
        final String text = doc.toString();
        final int generation = textGeneration;
        final boolean literals = colorLiterals;
        final int request = ++lexRequest;
        task.cancel();
        LEXER.execute(new Runnable() {
            @Override
            public void run() {
                if (request != lexRequest) return;
                final List<r<a_2>> out = new ArrayList<>();
                try {
                    // a lexer shared by several views may be stopped by another view: run again
                    do {
                        out.clear();
                        task.run(text, out);
                    } while (task.isCancelled() && request == lexRequest);
                } catch (Throwable t) {
                    out.clear();
                    out.add(new r<a_2>(0, a_2.TEXT));
                }
                final List<int[]> colours = literals ? findColorLiterals(text) : null;
                if (request != lexRequest) return;
                post(new Runnable() {
                    @Override
                    public void run() {
                        applySpans(generation, out, colours);
                    }
                });
            }
        });
    }

    private static List<int[]> findColorLiterals(String text) {
        List<int[]> list = new ArrayList<>();
        Matcher m = COLOR_LITERAL.matcher(text);
        while (m.find()) {
            String hex = m.group().substring(1);
            StringBuilder sb = new StringBuilder("#");
            if (hex.length() <= 4) {
                for (int k = 0; k < hex.length(); k++) sb.append(hex.charAt(k)).append(hex.charAt(k));
            } else {
                sb.append(hex);
            }
            try {
                list.add(new int[]{m.start(), m.end(), Color.parseColor(sb.toString())});
            } catch (IllegalArgumentException e) {}
        }
        return list;
    }

    private void applySpans(int generation, List<r<a_2>> result, List<int[]> colours) {
        if (generation != textGeneration) return;
        for (Object o : doc.getSpans(0, doc.length(), HighlightSpan.class)) doc.removeSpan(o);
        for (Object o : doc.getSpans(0, doc.length(), LiteralSpan.class)) doc.removeSpan(o);
        int len = doc.length();
        for (int k = 0; k < result.size(); k++) {
            r<a_2> span = result.get(k);
            int start = Math.max(0, Math.min(span.a(), len));
            int end = k + 1 < result.size() ? Math.min(result.get(k + 1).a(), len) : len;
            if (end > start && span.b() != a_2.TEXT) {
                doc.setSpan(new HighlightSpan(span.b()), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        if (colours != null) {
            for (int[] lit : colours) {
                if (lit[1] <= len) doc.setSpan(new LiteralSpan(lit[2]), lit[0], lit[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        spans = result;
        invalidate();
    }

    /**
     * Lays the document out again (for a new width, text size or document) and lexes it.
     */
    public void d() {
        refreshLayout();
        G();
    }

    public void refreshLayout() {
        rebuildLayout();
        clampScroll();
    }

    /**
     * Caret and scroll back to the start, no selection, and the text lexed again.
     */
    public void reset() {
        selecting = false;
        finishActionMode();
        Selection.setSelection(doc, 0);
        scroller.forceFinished(true);
        scrollTo(0, 0);
        revealPending = false;
        G();
        invalidate();
    }

    private void rebuildLayout() {
        textPaint.setTextSize(textSize * zoom);
        textPaint.setColor(scheme.getColor(a_2.TEXT));
        gutterDigits = Math.max(3, String.valueOf(doc.lineCount()).length());
        for (Object o : doc.getSpans(0, doc.length(), TabStop.class)) doc.removeSpan(o);
        float step = textPaint.measureText(" ") * tabSize;
        for (int k = 1; k <= 40; k++) {
            doc.setSpan(new TabStop((int) (step * k)), 0, doc.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }
        int width = wordWrap ? Math.max(1, textAreaWidth()) : NO_WRAP_WIDTH;
        // the watcher of the layout replaced here would go on reflowing it until it is collected
        for (SpanWatcher w : doc.getSpans(0, doc.length(), SpanWatcher.class)) {
            if (w.getClass().getName().equals("android.text.DynamicLayout$ChangeWatcher")) doc.removeSpan(w);
        }
        layout = new DynamicLayout(doc, textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        widest = -1;
        invalidate();
    }

    // ---- settings

    public void setColorScheme(com.g.a.b.c_2 colorScheme) {
        scheme = colorScheme;
        applyThemeFile();
        textPaint.setColor(scheme.getColor(a_2.TEXT));
        invalidate();
    }

    private void applyThemeFile() {
        try {
            String name = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("editor_theme", "new");
            File file = new File(getContext().getFilesDir(), "theme/" + name + ".json");
            if (!file.isFile()) return;
            Object[] cache = com.g.a.b.c_2.themeCache;
            JSONObject theme;
            if (cache != null && file.getPath().equals(cache[0])) {
                theme = (JSONObject) cache[1];
            } else {
                byte[] data = new byte[(int) file.length()];
                try (java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(file))) {
                    in.readFully(data);
                }
                theme = new JSONObject(new String(data, "UTF-8"));
                com.g.a.b.c_2.themeCache = new Object[]{file.getPath(), theme};
            }
            scheme.load(theme);
            JSONObject part = theme.optJSONObject(scheme.isDark() ? "dark" : "light");
            if (part != null) scheme.load(part);
        } catch (Exception e) {
            // a missing or damaged theme leaves the built-in colours
        }
    }

    public void setTypeface(Typeface typeface) {
        Typeface face = typeface == null ? Typeface.MONOSPACE : typeface;
        if (face.equals(textPaint.getTypeface())) return;
        textPaint.setTypeface(face);
        rebuildLayout();
    }

    /**
     * Text size in pixels, before zoom.
     */
    public void setTextSize(int px) {
        if (textSize == px) return;
        textSize = px;
        rebuildLayout();
    }

    public float getZoom() {
        return zoom;
    }

    public void setZoom(float zoom) {
        if (this.zoom == zoom) return;
        this.zoom = zoom;
        rebuildLayout();
        clampScroll();
    }

    public void setTabSize(int spaces) {
        if (tabSize == Math.max(1, spaces)) return;
        tabSize = Math.max(1, spaces);
        rebuildLayout();
    }

    public void setAutoIndentWidth(int width) {
        autoIndentWidth = width;
    }

    public void setWordWrap(boolean wrap) {
        if (wordWrap != wrap) {
            wordWrap = wrap;
            rebuildLayout();
            clampScroll();
        }
    }

    public void setShowLineNumbers(boolean show) {
        showLineNumbers = show;
        if (wordWrap) rebuildLayout();
        invalidate();
    }

    public void setFixLineNumbers(boolean fix) {
        fixLineNumbers = fix;
        invalidate();
    }

    public void setNonPrintingCharVisibility(boolean visible) {
        showNonPrinting = visible;
        invalidate();
    }

    public void setHighlightCurrentRow(boolean highlight) {
        highlightRow = highlight;
        invalidate();
    }

    public void setNavigationMethod(j method) {
        navigation = method;
    }

    public void setCharset(String charset) {
        this.charset = charset;
        invalidate();
    }

    /**
     * 0 = editing, 1 = read-only viewing: no input method, no key edits, no caret.
     */
    public void setMode(int mode) {
        this.mode = mode;
        InputMethodManager imm = inputMethodManager();
        if (imm != null) {
            // not through f(): a subclass may lay out its parent there, and this view may be
            // detached
            if (mode != 0) imm.hideSoftInputFromWindow(getWindowToken(), 0);
            imm.restartInput(this);
        }
        invalidate();
    }

    public void a(boolean highlightColors) {
        if (colorLiterals != highlightColors) {
            colorLiterals = highlightColors;
            G();
        }
    }

    public void b(boolean showState) {
        this.showState = showState;
        invalidate();
    }

    public void c(boolean magnifier) {
        magnifierOn = magnifier;
    }

    public void d(boolean keyboardSuggestions) {
        if (suggestions != keyboardSuggestions) {
            suggestions = keyboardSuggestions;
            InputMethodManager imm = inputMethodManager();
            if (imm != null) imm.restartInput(this);
        }
    }

    public boolean isEdited() {
        return edited;
    }

    public void setEdited(boolean edited) {
        this.edited = edited;
    }

    // ---- caret and selection

    private int selStart() {
        return Math.max(0, Math.min(Selection.getSelectionStart(doc), Selection.getSelectionEnd(doc)));
    }

    private int selEnd() {
        return Math.max(Selection.getSelectionStart(doc), Selection.getSelectionEnd(doc));
    }

    public int getCaretPosition() {
        return Math.max(0, Selection.getSelectionEnd(doc));
    }

    public boolean hasSelection() {
        return selEnd() > selStart();
    }

    /**
     * The selected text, empty when nothing is selected.
     */
    public CharSequence getSelection() {
        return hasSelection() ? doc.subSequence(selStart(), selEnd()).toString() : "";
    }

    public void e(boolean on) {
        selecting = on;
        if (!on) {
            Selection.setSelection(doc, getCaretPosition());
            finishActionMode();
        }
        invalidate();
    }

    public void h(int offset) {
        offset = clamp(offset);
        if (selecting) Selection.extendSelection(doc, offset);
        else Selection.setSelection(doc, offset);
        makeCaretVisible();
    }

    public void d(int start, int length) {
        start = clamp(start);
        selecting = true;
        Selection.setSelection(doc, start, clamp(start + length));
        makeCaretVisible();
    }

    public void setCaretPosition(int offset) {
        e(false);
        h(offset);
    }

    /**
     * Selects count chars from start and brings the start into view.
     */
    public void selectLines(int start, int count) {
        d(start, Math.max(0, count));
        scrollToOffset(clamp(start));
    }

    public void selectAll() {
        selecting = true;
        Selection.setSelection(doc, 0, doc.length());
        invalidate();
    }

    /**
     * Selects the first occurrence of the text, if any.
     */
    public void search(String text) {
        int at = text == null || text.isEmpty() ? -1 : doc.toString().indexOf(text);
        if (at >= 0) selectLines(at, text.length());
    }

    /**
     * 0-based line of the caret.
     */
    public int getLineNumber() {
        return doc.lineOf(getCaretPosition());
    }

    private int clamp(int offset) {
        return Math.max(0, Math.min(offset, doc.length()));
    }

    // ---- editing

    private boolean canEdit() {
        return mode == 0;
    }

    /**
     * Puts text in place of the selection, or at the caret.
     */
    public void paste(String text) {
        if (!canEdit() || text == null) return;
        int start = selStart(), end = selEnd();
        selecting = false;
        finishActionMode();
        doc.replace(start, end, text);
        Selection.setSelection(doc, start + text.length());
        makeCaretVisible();
    }

    public void copy() {
        if (!hasSelection()) return;
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) cm.setPrimaryClip(ClipData.newPlainText("text", getSelection()));
    }

    public void cut() {
        if (!canEdit() || !hasSelection()) return;
        copy();
        paste("");
    }

    public void paste() {
        ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip() || cm.getPrimaryClip().getItemCount() == 0) return;
        CharSequence text = cm.getPrimaryClip().getItemAt(0).coerceToText(getContext());
        if (text != null) paste(text.toString());
    }

    private void deleteBack() {
        if (hasSelection()) {
            paste("");
            return;
        }
        int caret = getCaretPosition();
        if (caret > 0) {
            doc.delete(caret - 1, caret);
            Selection.setSelection(doc, caret - 1);
            makeCaretVisible();
        }
    }

    private void deleteForward() {
        if (hasSelection()) {
            paste("");
            return;
        }
        int caret = getCaretPosition();
        if (caret < doc.length()) {
            doc.delete(caret, caret + 1);
            Selection.setSelection(doc, caret);
            makeCaretVisible();
        }
    }

    /**
     * A new line keeps the indent of the current one, one step more after an opening brace.
     */
    private void newLine() {
        int caret = selStart();
        int lineStart = caret;
        while (lineStart > 0 && doc.charAt(lineStart - 1) != '\n') lineStart--;
        StringBuilder sb = new StringBuilder("\n");
        for (int k = lineStart; k < caret && (doc.charAt(k) == ' ' || doc.charAt(k) == '\t'); k++) sb.append(doc.charAt(k));
        int last = caret - 1;
        while (last >= lineStart && doc.charAt(last) == ' ') last--;
        if (last >= lineStart && doc.charAt(last) == '{') {
            for (int k = 0; k < autoIndentWidth; k++) sb.append(' ');
        }
        paste(sb.toString());
    }

    // ---- input

    @Override
    public boolean onCheckIsTextEditor() {
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
        if (!suggestions) outAttrs.inputType |= InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_NONE;
        outAttrs.initialSelStart = selStart();
        outAttrs.initialSelEnd = selEnd();
        return canEdit() ? new Connection() : null;
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Shows or hides the soft keyboard; shown only while editing and only for the focused view.
     */
    protected void f(boolean show) {
        InputMethodManager imm = inputMethodManager();
        if (imm == null) return;
        if (show && canEdit()) {
            imm.showSoftInput(this, 0);
        } else {
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
        }
    }

    private class Connection extends BaseInputConnection {

        Connection() {
            super(c_2.this, true);
        }

        @Override
        public Editable getEditable() {
            return doc;
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            return canEdit() && super.commitText(text, newCursorPosition);
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            return canEdit() && super.setComposingText(text, newCursorPosition);
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            return canEdit() && super.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean shift = event.isShiftPressed();
        int caret = getCaretPosition();
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                moveBy(shift, caret - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                moveBy(shift, caret + 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN: {
                int line = layout.getLineForOffset(caret) + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
                if (line >= 0 && line < layout.getLineCount()) {
                    moveBy(shift, layout.getOffsetForHorizontal(line, layout.getPrimaryHorizontal(caret)));
                }
                return true;
            }
            case KeyEvent.KEYCODE_MOVE_HOME:
                moveBy(shift, layout.getLineStart(layout.getLineForOffset(caret)));
                return true;
            case KeyEvent.KEYCODE_MOVE_END: {
                int line = layout.getLineForOffset(caret);
                int end = layout.getLineEnd(line);
                if (end > layout.getLineStart(line) && end <= doc.length() && doc.charAt(end - 1) == '\n') end--;
                moveBy(shift, end);
                return true;
            }
        }
        if (event.isCtrlPressed()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_A:
                    selectAll();
                    return true;
                case KeyEvent.KEYCODE_C:
                    copy();
                    return true;
                case KeyEvent.KEYCODE_X:
                    cut();
                    return true;
                case KeyEvent.KEYCODE_V:
                    paste();
                    return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        if (!canEdit()) return super.onKeyDown(keyCode, event);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DEL:
                deleteBack();
                return true;
            case KeyEvent.KEYCODE_FORWARD_DEL:
                deleteForward();
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
                newLine();
                return true;
            case KeyEvent.KEYCODE_TAB:
                paste("\t");
                return true;
        }
        int ch = event.getUnicodeChar();
        if (ch != 0 && !Character.isISOControl(ch)) {
            paste(new String(Character.toChars(ch)));
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void moveBy(boolean extend, int offset) {
        if (extend) {
            selecting = true;
        } else if (hasSelection()) {
            e(false);
        }
        h(offset);
    }

    // ---- touch, scrolling and the selection action mode

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return navigation.onTouchEvent(event) || super.onTouchEvent(event);
    }

    private float textLeft() {
        return getPaddingLeft() + gutterWidth();
    }

    int offsetAt(float x, float y) {
        int line = layout.getLineForVertical((int) (y + getScrollY() - getPaddingTop()));
        return layout.getOffsetForHorizontal(line, x + getScrollX() - textLeft());
    }

    void tapAt(float x, float y) {
        requestFocus();
        e(false);
        h(offsetAt(x, y));
        f(true);
    }

    void selectWordAt(float x, float y) {
        int at = offsetAt(x, y);
        int start = at, end = at;
        while (start > 0 && lexTask.d().isWordChar(doc.charAt(start - 1))) start--;
        while (end < doc.length() && lexTask.d().isWordChar(doc.charAt(end))) end++;
        requestFocus();
        selecting = true;
        Selection.setSelection(doc, start, end);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        invalidate();
    }

    void dragSelectionTo(float x, float y) {
        int at = offsetAt(x, y);
        selecting = true;
        Selection.extendSelection(doc, at);
        makeCaretVisible();
        if (magnifierOn && Build.VERSION.SDK_INT >= 28) {
            if (magnifier == null) magnifier = new android.widget.Magnifier(this);
            ((android.widget.Magnifier) magnifier).show(x, y);
        }
    }

    void endDrag() {
        if (magnifier != null && Build.VERSION.SDK_INT >= 28) ((android.widget.Magnifier) magnifier).dismiss();
        if (hasSelection()) startSelectionActionMode();
    }

    void stopScroll() {
        scroller.forceFinished(true);
    }

    void fling(int velocityX, int velocityY) {
        scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY, 0, getMaxScrollX(), 0, getMaxScrollY());
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidateOnAnimation();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // View.scrollTo applies any offset it is given, but this override first clamps x to
        // 0..getMaxScrollX() and y to 0..getMaxScrollY(). Callers such as fling, computeScroll and
        // makeCaretVisible therefore never scroll past the content. For example, a target of sx =
        // -20 ends at 0.
        super.scrollTo(Math.max(0, Math.min(x, getMaxScrollX())), Math.max(0, Math.min(y, getMaxScrollY())));
    }

    private void clampScroll() {
        scrollTo(getScrollX(), getScrollY());
    }

    private int contentWidth() {
        if (wordWrap) return getWidth();
        if (widest < 0) {
            float advance = textPaint.measureText("M");
            int longest = 0, col = 0;
            for (int k = 0, len = doc.length(); k <= len; k++) {
                char ch = k < len ? doc.charAt(k) : '\n';
                if (ch == '\n') {
                    longest = Math.max(longest, col);
                    col = 0;
                } else {
                    col += ch == '\t' ? tabSize - col % tabSize : 1;
                }
            }
            widest = (int) (longest * advance);
        }
        return (int) textLeft() + widest + (int) advance() + getPaddingRight();
    }

    private float advance() {
        return textPaint.measureText("M");
    }

    public int getMaxScrollX() {
        return Math.max(0, contentWidth() - getWidth());
    }

    public int getMaxScrollY() {
        if (layout == null) return 0;
        return Math.max(0, getPaddingTop() + layout.getHeight() + getPaddingBottom() - getHeight());
    }

    @Override
    protected int computeVerticalScrollRange() {
        return layout == null ? getHeight() : Math.max(getHeight(), getPaddingTop() + layout.getHeight() + getPaddingBottom());
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return Math.max(getWidth(), contentWidth());
    }

    private int textAreaWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight() - gutterWidth() - (int) advance();
    }

    private int gutterWidth() {
        return showLineNumbers ? (int) (textPaint.measureText("0") * (gutterDigits + 1)) : 0;
    }

    private void scrollToOffset(int offset) {
        if (layout == null || getWidth() == 0 || getHeight() == 0) {
            revealPending = true;
            return;
        }
        int line = layout.getLineForOffset(offset);
        int y = getPaddingTop() + layout.getLineTop(line) - getHeight() / 3;
        scrollTo(getScrollX(), y);
        makeCaretVisible();
    }

    private void makeCaretVisible() {
        caretOn = true;
        invalidate();
        if (layout == null || getWidth() == 0 || getHeight() == 0) {
            // not laid out yet: done once the size is known
            revealPending = true;
            return;
        }
        int caret = getCaretPosition();
        int line = layout.getLineForOffset(caret);
        int top = getPaddingTop() + layout.getLineTop(line);
        int bottom = getPaddingTop() + layout.getLineBottom(line);
        int x = (int) (textLeft() + layout.getPrimaryHorizontal(caret));
        int sx = getScrollX(), sy = getScrollY();
        int left = sx + (fixLineNumbers ? (int) textLeft() : 0);
        int margin = (int) advance() * 2;
        if (x < left + margin) sx = x - margin - (fixLineNumbers ? (int) textLeft() : 0);
        else if (x > sx + getWidth() - margin) sx = x - getWidth() + margin;
        if (x - textLeft() < getWidth() - textLeft() - margin) sx = Math.min(sx, 0);
        if (top < sy) sy = top;
        else if (bottom > sy + getHeight()) sy = bottom - getHeight();
        scrollTo(sx, sy);
        InputMethodManager imm = inputMethodManager();
        if (imm != null) {
            imm.updateSelection(this, selStart(), selEnd(), BaseInputConnection.getComposingSpanStart(doc), BaseInputConnection.getComposingSpanEnd(doc));
        }
    }

    private void finishActionMode() {
        if (actionMode != null) actionMode.finish();
    }

    void startSelectionActionMode() {
        if (actionMode != null) {
            actionMode.invalidate();
            return;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            actionMode = startActionMode(new FloatingSelectionCallback(), ActionMode.TYPE_FLOATING);
        } else {
            actionMode = startActionMode(new SelectionCallback());
        }
    }

    private class SelectionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            if (canEdit()) menu.add(Menu.NONE, android.R.id.cut, 0, android.R.string.cut);
            menu.add(Menu.NONE, android.R.id.copy, 1, android.R.string.copy);
            if (canEdit()) menu.add(Menu.NONE, android.R.id.paste, 2, android.R.string.paste);
            menu.add(Menu.NONE, android.R.id.selectAll, 3, android.R.string.selectAll);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case android.R.id.cut:
                    cut();
                    break;
                case android.R.id.copy:
                    copy();
                    e(false);
                    break;
                case android.R.id.paste:
                    paste();
                    break;
                case android.R.id.selectAll:
                    selectAll();
                    mode.invalidateContentRect();
                    return true;
                default:
                    return false;
            }
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
        }
    }

    private class FloatingSelectionCallback extends ActionMode.Callback2 {

        private final SelectionCallback inner = new SelectionCallback();

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            return inner.onCreateActionMode(mode, menu);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return inner.onPrepareActionMode(mode, menu);
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            return inner.onActionItemClicked(mode, item);
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            inner.onDestroyActionMode(mode);
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            int line = layout.getLineForOffset(selStart());
            int x = (int) (textLeft() + layout.getPrimaryHorizontal(selStart())) - getScrollX();
            int y = getPaddingTop() + layout.getLineTop(line) - getScrollY();
            outRect.set(x, y, x + (int) advance(), y + layout.getLineBottom(line) - layout.getLineTop(line));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (wordWrap && w != oldw) rebuildLayout();
        clampScroll();
        if (revealPending && w > 0 && h > 0) {
            revealPending = false;
            post(new Runnable() {
                @Override
                public void run() {
                    scrollToOffset(selStart());
                }
            });
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        removeCallbacks(blink);
        caretOn = true;
        if (gainFocus) postDelayed(blink, 500);
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(blink);
        finishActionMode();
        super.onDetachedFromWindow();
    }

    // ---- drawing

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(scheme.get("background"));
        if (layout == null) return;
        int sx = getScrollX(), sy = getScrollY();
        int w = getWidth(), h = getHeight();
        float left = textLeft();
        int top = getPaddingTop();
        int firstLine = layout.getLineForVertical(Math.max(0, sy - top));
        int lastLine = layout.getLineForVertical(sy + h - top);
        int caret = getCaretPosition();

        if (highlightRow && canEdit() && !hasSelection()) {
            int line = layout.getLineForOffset(caret);
            paint.setColor(scheme.get("current_line"));
            canvas.drawRect(sx, top + layout.getLineTop(line), sx + w, top + layout.getLineBottom(line), paint);
        }

        canvas.save();
        if (showLineNumbers && fixLineNumbers) canvas.clipRect(sx + left, sy, sx + w, sy + h);
        canvas.translate(left, top);
        if (hasSelection()) {
            path.reset();
            layout.getSelectionPath(selStart(), selEnd(), path);
            paint.setColor(scheme.get("selection"));
            canvas.drawPath(path, paint);
        }
        layout.draw(canvas);
        if (showNonPrinting) drawNonPrinting(canvas, firstLine, lastLine);
        drawErrors(canvas, layout.getLineStart(firstLine), layout.getLineEnd(lastLine));
        if (canEdit() && isFocused() && caretOn) {
            int line = layout.getLineForOffset(caret);
            float x = layout.getPrimaryHorizontal(caret);
            paint.setColor(scheme.get("caret"));
            canvas.drawRect(x, layout.getLineTop(line), x + Math.max(2, textPaint.getTextSize() / 12), layout.getLineBottom(line), paint);
        }
        canvas.restore();

        if (showLineNumbers) drawLineNumbers(canvas, firstLine, lastLine, fixLineNumbers ? sx : 0);
        if (showState) drawState(canvas, caret);
    }

    private void drawLineNumbers(Canvas canvas, int firstLine, int lastLine, int x) {
        int top = getPaddingTop();
        paint.setColor(scheme.get("gutter"));
        canvas.drawRect(x, getScrollY(), x + textLeft() - textPaint.measureText("0") / 2, getScrollY() + getHeight(), paint);
        paint.setColor(scheme.get("line_number"));
        paint.setTypeface(textPaint.getTypeface());
        paint.setTextSize(textPaint.getTextSize());
        paint.setTextAlign(Paint.Align.RIGHT);
        int start = layout.getLineStart(firstLine);
        int number = doc.lineOf(start) + (start > 0 && doc.charAt(start - 1) != '\n' ? 1 : 0);
        for (int line = firstLine; line <= lastLine; line++) {
            int lineStart = layout.getLineStart(line);
            if (lineStart == 0 || doc.charAt(lineStart - 1) == '\n') {
                number++;
                canvas.drawText(String.valueOf(number), x + textLeft() - textPaint.measureText("0"), top + layout.getLineBaseline(line), paint);
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void drawNonPrinting(Canvas canvas, int firstLine, int lastLine) {
        paint.setColor(scheme.get("non_printing"));
        paint.setTypeface(textPaint.getTypeface());
        paint.setTextSize(textPaint.getTextSize());
        for (int line = firstLine; line <= lastLine; line++) {
            int baseline = layout.getLineBaseline(line);
            int end = layout.getLineEnd(line);
            for (int k = layout.getLineStart(line); k < end && k < doc.length(); k++) {
                char ch = doc.charAt(k);
                String mark = ch == ' ' ? "\u00b7" : ch == '\t' ? "\u2192" : ch == '\n' ? "\u00b6" : null;
                if (mark != null) canvas.drawText(mark, layout.getPrimaryHorizontal(k), baseline, paint);
            }
        }
    }

    private void drawErrors(Canvas canvas, int from, int to) {
        List<r<a_2>> list = spans;
        if (list.isEmpty()) return;
        paint.setColor(scheme.get("error"));
        paint.setStrokeWidth(Math.max(2, textPaint.getTextSize() / 10));
        int lo = 0, hi = list.size() - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) / 2;
            if (list.get(mid).a() <= from) lo = mid;
            else hi = mid - 1;
        }
        for (int k = lo; k < list.size() && list.get(k).a() < to; k++) {
            int start = list.get(k).a();
            if (start < 0 || start >= doc.length() || !lexTask.isAllowed(start)) continue;
            int end = Math.min(k + 1 < list.size() ? list.get(k + 1).a() : doc.length(), doc.length());
            for (int line = layout.getLineForOffset(start); line <= layout.getLineForOffset(Math.max(start, end - 1)); line++) {
                float x0 = layout.getPrimaryHorizontal(Math.max(start, layout.getLineStart(line)));
                int lineEnd = Math.min(end, layout.getLineEnd(line));
                float x1 = lineEnd >= layout.getLineEnd(line) ? layout.getLineRight(line) : layout.getPrimaryHorizontal(lineEnd);
                float y = layout.getLineBottom(line) - paint.getStrokeWidth();
                canvas.drawLine(x0, y, Math.max(x1, x0 + advance()), y, paint);
            }
        }
    }

    private void drawState(Canvas canvas, int caret) {
        int lineStart = caret;
        while (lineStart > 0 && doc.charAt(lineStart - 1) != '\n') lineStart--;
        String state = (doc.lineOf(caret) + 1) + ":" + (caret - lineStart + 1) + (charset == null ? "" : "  " + charset) + (canEdit() ? "" : "  R/O");
        paint.setTypeface(Typeface.DEFAULT);
        paint.setTextSize(textPaint.getTextSize() * 0.8f);
        float tw = paint.measureText(state), pad = paint.getTextSize() / 3;
        float x = getScrollX() + getWidth() - tw - 3 * pad, y = getScrollY() + getHeight() - 3 * pad;
        paint.setColor(scheme.get("gutter"));
        canvas.drawRect(new RectF(x - pad, y - paint.getTextSize(), x + tw + pad, y + pad), paint);
        paint.setColor(scheme.get("line_number"));
        canvas.drawText(state, x, y, paint);
    }

    // ---- spans and watchers

    private void textChanged() {
        textGeneration++;
        widest = -1;
        int digits = Math.max(3, String.valueOf(doc.lineCount()).length());
        if (digits != gutterDigits) {
            gutterDigits = digits;
            if (wordWrap) post(new Runnable() {
                @Override
                public void run() {
                    rebuildLayout();
                }
            });
        }
        if (!doc.isProgrammatic()) setEdited(true);
        removeCallbacks(respanLater);
        postDelayed(respanLater, 300);
        invalidate();
    }

    private class Watcher implements TextWatcher, SpanWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            textChanged();
        }

        @Override
        public void afterTextChanged(Editable s) {}

        @Override
        public void onSpanAdded(Spannable text, Object what, int start, int end) {}

        @Override
        public void onSpanRemoved(Spannable text, Object what, int start, int end) {}

        @Override
        public void onSpanChanged(Spannable text, Object what, int ostart, int oend, int nstart, int nend) {
            if (what == Selection.SELECTION_END) {
                caretOn = true;
                invalidate();
            }
        }
    }

    /**
     * Colours one token by its kind with the view's current scheme.
     */
    private class HighlightSpan extends CharacterStyle {

        private final a_2 kind;

        HighlightSpan(a_2 kind) {
            this.kind = kind;
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            tp.setColor(scheme.getColor(kind));
        }
    }

    /**
     * A colour literal drawn on its own colour.
     */
    private static class LiteralSpan extends BackgroundColorSpan {

        LiteralSpan(int color) {
            super(color);
        }

        @Override
        public void updateDrawState(TextPaint tp) {
            // BackgroundColorSpan by itself sets only the paint's background colour. This subclass
            // also switches the text to black or white by the weighted brightness of the literal's
            // colour, but only when that colour's alpha is above 96. For example, #ffff00 gives a
            // luma of about 0.299*255 + 0.587*255 ≈ 226, which is above 140, so its text is drawn
            // black.
            super.updateDrawState(tp);
            int c = getBackgroundColor();
            double luma = 0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c);
            if (Color.alpha(c) > 96) tp.setColor(luma > 140 ? Color.BLACK : Color.WHITE);
        }
    }

    private static class TabStop extends TabStopSpan.Standard {

        TabStop(int where) {
            super(where);
        }
    }
}
