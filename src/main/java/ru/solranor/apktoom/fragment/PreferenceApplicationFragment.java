/*
 * Builds the application settings screen from its preference XML and recreates the hosting
 * SettingActivity when settings that affect the whole UI change. Theme checkboxes trigger the
 * restart through click listeners. Language, font size and screen orientation trigger it through a
 * shared-preference listener that is active only between onResume and onPause. The light theme box
 * stays disabled while the system theme box is checked, both at creation and after each system
 * theme click.
 */
package ru.solranor.apktoom.fragment;

import a.d.f;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;

import java.io.File;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.SettingActivity;
import ru.solranor.apktoom.preference.CheckBoxPreference;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;

public class PreferenceApplicationFragment extends BasePreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.preference_application);
		AppUtils.isLightTheme(getActivity());
		CheckBoxPreference lightThemePref = (CheckBoxPreference)findPreference("light_theme");
		CheckBoxPreference systemThemePref = (CheckBoxPreference)findPreference("system_theme");
		CheckBoxPreference iconsPref = (CheckBoxPreference)findPreference("icons_outline");
		lightThemePref.setEnabled(!systemThemePref.isChecked());
		lightThemePref.setOnPreferenceClickListener(new LightThemeClickListener());
		systemThemePref.setOnPreferenceClickListener(new SystemThemeClickListener(lightThemePref, systemThemePref));
		iconsPref.setOnPreferenceClickListener(new IconsOutlineClickListener());
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// This registration is paired with the removal in onPause, so changes made while the
		// screen is paused do not recreate the activity.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		if(key.equals("lang") || key.equals("napp_fontsz") || key.equals("screen_orientation")) {
			restartActivity();
		}
	}

	/**
	 * The cast requires the fragment to be attached to a SettingActivity. recreate rebuilds it so
	 * that new theme, language or layout settings take effect.
	 */
	private void restartActivity() {
		((SettingActivity)getActivity()).recreate();
	}

	class SystemThemeClickListener implements Preference.OnPreferenceClickListener {

		private final CheckBoxPreference lightThemePref;
		private final CheckBoxPreference systemThemePref;

		SystemThemeClickListener(CheckBoxPreference lightThemePref, CheckBoxPreference systemThemePref) {
			this.lightThemePref = lightThemePref;
			this.systemThemePref = systemThemePref;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The light theme box follows the system theme box's current state, and the restart
			// then applies the chosen theme.
			lightThemePref.setEnabled(!systemThemePref.isChecked());
			restartActivity();
			return false;
		}
	}

	class LightThemeClickListener implements Preference.OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			restartActivity();
			return false;
		}
	}

	class IconsOutlineClickListener implements Preference.OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			f.a(AppSettings.thumbnailsPath);
			// mkdir makes sure the thumbnails directory exists after the call above. It creates
			// only the last path level, so the parent must already exist, and its result is
			// ignored.
			File thumnailsDir = new File(AppSettings.thumbnailsPath);
			thumnailsDir.mkdir();
			// Returning true marks the click as handled, unlike the theme listeners, which return
			// false.
			return true;
		}
	}
}
