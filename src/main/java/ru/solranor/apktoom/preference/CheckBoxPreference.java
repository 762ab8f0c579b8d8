/*
 * Switch preference whose title and summary wrap and follow the app font size, and which opens an
 * extra settings dialog on long press for two known keys. onCreateView installs a long-click
 * listener on the parent ListView that forwards to any adapter item implementing
 * View.OnLongClickListener, which reaches this class's onLongClick; that matches the key and, for
 * perm_description or copyOriginalFiles, shows a dialog whose choices are written straight to
 * preferences.
 */
package ru.solranor.apktoom.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.Toaster;

public class CheckBoxPreference extends SwitchPreference implements View.OnLongClickListener {
	
	/**
	 * Keys that have a long-press dialog; showDialogFor must handle each of them.
	 */
	private final String[] keys = new String[]{"perm_description", "copyOriginalFiles"};
	
	private Context context;
	
	public CheckBoxPreference(Context context) {
		super(context);
		this.context = context;
	}

	public CheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public CheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	private boolean showDialogFor(String key) {
		if (key.equals("perm_description")) {
			boolean b = AppSettings.getPrefBoolean(context, "short_perm_description", false);
			String[] options = new String[]{context.getString(R.string.mshort), context.getString(R.string.mlong)};
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.description_type);
            // Index 0 is short and 1 long, so a stored true preselects 0 and the default false
            // preselects long.
            builder.setSingleChoiceItems(options, b ? 0 : 1, new ShortDescriptionListener());
			builder.setPositiveButton(R.string.close_cur, null);
            AlertDialog alert = builder.create();
			alert.show();
		} else if (key.equals("copyOriginalFiles")) {
			// Both flags default to true, and their order matches options and the indexes in
			// CopySettingsListener.
			boolean[] values = new boolean[]{AppSettings.getPrefBoolean(context, "copy_original_sign", true), 
											 AppSettings.getPrefBoolean(context, "copy_original_mf", true)};
			String[] options = new String[]{context.getString(R.string.signature), "AndroidManifest.xml"};
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.copyOriginalFiles);
            builder.setMultiChoiceItems(options, values, new CopySettingsListener());
			builder.setPositiveButton(R.string.close_cur, null);
            AlertDialog alert = builder.create();
			alert.show();
		}
		// Always true, which tells the list the long press was consumed.
		return true;
	}
	
	class ShortDescriptionListener implements DialogInterface.OnClickListener {

        @Override
        public void onClick(DialogInterface p1, int p2) {
            AppSettings.setPrefBoolean(context, "short_perm_description", p2 == 0);
        }
	}
	
	class CopySettingsListener implements DialogInterface.OnMultiChoiceClickListener {
	
        @Override
        public void onClick(DialogInterface p1, int p2, boolean p3) {
			// Each checkbox change is saved at once; the close button saves nothing extra.
			switch (p2) {
            	case 0:
            		AppSettings.setPrefBoolean(context, "copy_original_sign", p3);
            		break;
            	case 1:
            		AppSettings.setPrefBoolean(context, "copy_original_mf", p3);
            		break;
			}
        }

	}
	
	class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> p1, View p2, int p3, long p4) {
			boolean result = false;
		
		    ListView lv = (ListView) p1;
		    ListAdapter ca = lv.getAdapter();
		    Object item = ca.getItem(p3);
		    
		    // Items that do not implement the listener give false, so the list treats the long
		    // press as not handled.
		    if (item != null && item instanceof View.OnLongClickListener) {
	    		View.OnLongClickListener listener = (View.OnLongClickListener) item;
		    	result = listener.onLongClick(p2);
		    }
		    return result;	
		}
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		TextView t = (TextView) view.findViewById(android.R.id.title);
		if (t != null) {
			Toaster.setTextAppearance(context, t, android.R.style.TextAppearance_Medium);
			t.setSingleLine(false);
			t.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize);
		}
		TextView s = (TextView) view.findViewById(android.R.id.summary);
		if (s != null) {
			Toaster.setTextAppearance(context, s, android.R.style.TextAppearance_Small);
			s.setSingleLine(false);
			// The summary is 4sp smaller than the title, e.g. an app font size of 18 gives 14sp.
			s.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.appFontSize - 4);
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// Assumes the preference sits in a ListView, as the cast fails otherwise; each call sets
		// the listener again, replacing any earlier one.
		ListView list = (ListView) parent;
		list.setOnItemLongClickListener(new ItemLongClickListener());
		return super.onCreateView(parent);
	}

	@Override
	public boolean onLongClick(View v) {
		boolean result = false;
		// Matches the preference's key against keys; any other key leaves the result false.
		for (int i = 0; i < keys.length; i++) {
			String key = keys[i];
			if (key.equals(getKey())) {
				result = showDialogFor(key);
				break;
			}
		}
		return result;
	}
}
