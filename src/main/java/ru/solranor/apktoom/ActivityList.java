/*
 * Turns the flattened component names of the "activity_list" extra into ActivityInfo2 entries for
 * the MActList, and puts their count in the title. Each name is resolved through the package
 * manager, so entries get a label and icon where possible. FilterWatcher then passes the text of
 * the search field to the list after every edit.
 */
package ru.solranor.apktoom;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.util.activities.ActivityInfo2;
import ru.solranor.apktoom.util.activities.MActList;

/**
 * The windows seen by ActivityDetectingService, newest first. Its notification opens this screen
 * with the extra "activity_list": flattened component names, oldest first. Components the package
 * manager no longer knows are listed by class name.
 */
public class ActivityList extends BaseActivity {

	@Override
	protected void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.act_list);
		MActList list = (MActList) findViewById(R.id.actlistListView1);
		list.setShowAbout(true);
		ArrayList<String> names = getIntent().getStringArrayListExtra("activity_list");
		List<ActivityInfo2> activities = new ArrayList<ActivityInfo2>();
		PackageManager pm = getPackageManager();
		if (names != null) {
			// Walks the extra backwards to reverse its oldest-first order; for example [A, B, C]
			// becomes C, B, A.
			for (int i = names.size() - 1; i >= 0; i--) {
				ComponentName cn = ComponentName.unflattenFromString(names.get(i));
				// A string that does not parse as a component is skipped and is not counted in the
				// title.
				if (cn == null) continue;
				try {
					ActivityInfo act = pm.getActivityInfo(cn, 0);
					// The last argument is true when the activity is disabled or not exported.
					activities.add(new ActivityInfo2(cn.getPackageName(), cn.getClassName(), act.loadLabel(pm), act.loadIcon(pm), !act.enabled || !act.exported));
				} catch (PackageManager.NameNotFoundException e) {
					// The package manager no longer knows the component: it keeps the short class
					// name, the default icon and a false flag.
					activities.add(new ActivityInfo2(cn.getPackageName(), cn.getClassName(), cn.getShortClassName(), pm.getDefaultActivityIcon(), false));
				}
			}
		}
		// The count covers known and unknown components alike, but not skipped strings.
		setTitle(getString(R.string.act_list) + " (" + activities.size() + ")");
		list.addActivities(activities);
		((EditText) findViewById(R.id.actlistEditText1)).addTextChangedListener(new FilterWatcher(list));
	}

	class FilterWatcher implements TextWatcher {

		private final MActList list;

		FilterWatcher(MActList list) {
			this.list = list;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// The whole current text is passed each time, not just the change.
			list.setFilter(s.toString());
		}
	}
}
