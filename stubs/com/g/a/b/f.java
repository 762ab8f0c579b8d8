package com.g.a.b;

import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the document of the text-editor widget library (the obfuscated com.g.a.b.f): the
 * editable text the view lays out and the input method edits, with an undo/redo history of its
 * text changes (spans are not recorded). Typing or deleting runs of characters, and the updates of
 * one composing word, join into one undo step.
 */
public class f extends SpannableStringBuilder {

    private static final int MAX_HISTORY = 1000;
    private static final long JOIN_MILLIS = 1500;

    private final List<Edit> undoList = new ArrayList<>();
    private final List<Edit> redoList = new ArrayList<>();
    private boolean recording = true;
    private boolean settingText;

    /**
     * The view is the one the document is made for; the view attaches itself when the document
     * is set on it, so it is not kept here.
     */
    public f(com.g.a.a.c_2 view) {
        super();
    }

    /**
     * Replaces the whole text, as loading does: no undo step, and the history is cleared.
     */
    public void a(CharSequence text) {
        settingText = true;
        recording = false;
        try {
            replace(0, length(), text == null ? "" : text);
        } finally {
            recording = true;
            settingText = false;
        }
        clearHistory();
    }

    /**
     * True while a(), undo or redo change the text, i.e. the change is not a user edit.
     */
    public boolean isProgrammatic() {
        return settingText || !recording;
    }

    @Override
    public SpannableStringBuilder replace(int start, int end, CharSequence tb, int tbstart, int tbend) {
        if (recording && (end > start || tbend > tbstart)) {
            record(start, subSequence(start, end).toString(), tb.subSequence(tbstart, tbend).toString());
        }
        return super.replace(start, end, tb, tbstart, tbend);
    }

    private void record(int start, String removed, String inserted) {
        redoList.clear();
        long now = System.currentTimeMillis();
        Edit last = undoList.isEmpty() ? null : undoList.get(undoList.size() - 1);
        if (last != null && now - last.time < JOIN_MILLIS && inserted.indexOf('\n') < 0) {
            int lastEnd = last.start + last.inserted.length();
            if (removed.isEmpty() && last.removed.isEmpty() && start == lastEnd) {
                // typing on after the last insert
                last.inserted += inserted;
                last.time = now;
                return;
            }
            if (inserted.isEmpty() && last.inserted.isEmpty() && start + removed.length() == last.start) {
                // deleting backwards before the last delete
                last.start = start;
                last.removed = removed + last.removed;
                last.time = now;
                return;
            }
            if (start == last.start && removed.equals(last.inserted)) {
                // the input method replacing the word it is composing
                last.inserted = inserted;
                last.time = now;
                return;
            }
        }
        undoList.add(new Edit(start, removed, inserted, now));
        if (undoList.size() > MAX_HISTORY) undoList.remove(0);
    }

    public boolean canUndo() {
        return !undoList.isEmpty();
    }

    public boolean canRedo() {
        return !redoList.isEmpty();
    }

    public void clearHistory() {
        undoList.clear();
        redoList.clear();
    }

    /**
     * Reverts the last edit; returns the caret offset after it, or -1 when there is nothing to
     * undo.
     */
    public int undo() {
        if (undoList.isEmpty()) return -1;
        Edit e = undoList.remove(undoList.size() - 1);
        apply(e.start, e.start + e.inserted.length(), e.removed);
        redoList.add(e);
        return e.start + e.removed.length();
    }

    public int redo() {
        if (redoList.isEmpty()) return -1;
        Edit e = redoList.remove(redoList.size() - 1);
        apply(e.start, e.start + e.removed.length(), e.inserted);
        undoList.add(e);
        // a redone step is not joined with later typing
        e.time = 0;
        return e.start + e.inserted.length();
    }

    private void apply(int start, int end, String text) {
        recording = false;
        try {
            replace(start, end, text);
        } finally {
            recording = true;
        }
    }

    /**
     * Number of lines: one more than the number of line feeds.
     */
    public int lineCount() {
        int n = 1;
        for (int k = 0, len = length(); k < len; k++) {
            if (charAt(k) == '\n') n++;
        }
        return n;
    }

    /**
     * Offset of the first char of a 0-based line; past the last line gives the text length.
     */
    public int lineOffset(int line) {
        if (line <= 0) return 0;
        int n = 0;
        for (int k = 0, len = length(); k < len; k++) {
            if (charAt(k) == '\n' && ++n == line) return k + 1;
        }
        return length();
    }

    /**
     * 0-based line of a char offset.
     */
    public int lineOf(int offset) {
        int n = 0;
        for (int k = 0, end = Math.min(offset, length()); k < end; k++) {
            if (charAt(k) == '\n') n++;
        }
        return n;
    }

    private static class Edit {
        int start;
        String removed;
        String inserted;
        long time;

        Edit(int start, String removed, String inserted, long time) {
            this.start = start;
            this.removed = removed;
            this.inserted = inserted;
            this.time = time;
        }
    }
}
