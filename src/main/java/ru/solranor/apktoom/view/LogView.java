package ru.solranor.apktoom.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;

/**
 * The log of a running task in its progress dialog, and the whole log in the result dialog. While
 * the task runs, each appended line is shown and the view follows the newest one. Once finished,
 * the text can be selected and copied.
 */
public class LogView extends ScrollView {

	private final TextView textView;
	private final List<String> lines = new ArrayList<>();
	private boolean finished;

	public LogView(Context context) {
		super(context);
		int pad = AppUtils.dpToPx(context, 20);
		textView = new TextView(context);
		textView.setPadding(pad, pad / 2, pad, 0);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize > 0 ? AppSettings.appFontSize - 2 : 14);
		addView(textView);
	}

	public void setMonospace(boolean monospace) {
		textView.setTypeface(monospace ? Typeface.MONOSPACE : Typeface.DEFAULT);
	}

	public void append(CharSequence line) {
		String text = String.valueOf(line);
		if (!lines.isEmpty()) textView.append("\n");
		textView.append(text);
		lines.add(text);
		if (!finished) {
			post(new ScrollDownRunnable());
		}
	}

	public void setLines(List<String> list) {
		lines.clear();
		lines.addAll(list);
		StringBuilder sb = new StringBuilder();
		for (String line : list) {
			if (sb.length() > 0) sb.append('\n');
			sb.append(line);
		}
		textView.setText(sb);
	}

	public List<String> getTextArray() {
		return new ArrayList<>(lines);
	}

	/**
	 * The newest line, or null while the log is empty.
	 */
	public String getLastString() {
		return lines.isEmpty() ? null : lines.get(lines.size() - 1);
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
		textView.setTextIsSelectable(finished);
	}

	class ScrollDownRunnable implements Runnable {

		@Override
		public void run() {
			fullScroll(FOCUS_DOWN);
		}
	}
}
