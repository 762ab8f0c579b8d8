/*
 * Editor settings screen, built entirely from the preference_editor XML resource with no extra
 * logic.
 */
package ru.solranor.apktoom.fragment;

import android.os.Bundle;

import ru.solranor.apktoom.R;

public class PreferenceEditorFragment extends BasePreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.preference_editor);
	}
}
