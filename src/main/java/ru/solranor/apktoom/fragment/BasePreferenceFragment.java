/*
 * Removes the divider lines from the preference list once the activity exists, for subclasses that
 * build preference screens.
 */
package ru.solranor.apktoom.fragment;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.widget.ListView;

public class BasePreferenceFragment extends PreferenceFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ListView lv = (ListView) getView().findViewById(android.R.id.list);
		// The view may have no list under the standard id, and then it is left as it is.
		if (lv != null) {
			lv.setDivider(null);
		}
	}

}
