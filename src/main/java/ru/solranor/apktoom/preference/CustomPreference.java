/*
 * Base preference whose bound title and summary wrap over several lines and follow the app font
 * size, with the summary 4sp smaller.
 */
package ru.solranor.apktoom.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Toaster;

public class CustomPreference extends Preference {
	
	public CustomPreference(Context context) {
		// Delegates with a null attribute set and a default style of 0.
		this(context, null, 0);
	}

	public CustomPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView t = (TextView) view.findViewById(android.R.id.title);
		if (t != null) {
			// Uses the view's context, since this class keeps no context field of its own.
			Toaster.setTextAppearance(view.getContext(), t, android.R.style.TextAppearance_Medium);
			t.setSingleLine(false);
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
		}
		TextView s = (TextView) view.findViewById(android.R.id.summary);
		if (s != null) {
			Toaster.setTextAppearance(view.getContext(), s, android.R.style.TextAppearance_Small);
			s.setSingleLine(false);
			// For example, an app font size of 16 gives a 12sp summary.
			s.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 4);
		}
	}
}
