/*
 * Settings screen for application-wide preferences. Theme checkboxes recreate the settings
 * activity when clicked. The light-theme box is disabled while the system-theme box is checked. A
 * shared-preference listener, active only between onResume and onPause, recreates the activity
 * when the language, font size or screen orientation changes. Clicking the icons-outline
 * preference empties the icons directory.
 */
package ru.solranor.apktool.fragment;

import common.io.DirectoryUtils;

import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import java.io.File;

import ru.solranor.apktool.SettingActivity;
import ru.solranor.apktool.preference.CheckBoxPreference;
import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.Globals;
import ru.solranor.apktoom.R;

public class PreferenceApplicationFragment extends BaseFragment implements OnSharedPreferenceChangeListener {
    
    /**
     * Recreating the activity applies the new theme, language or layout settings.
     */
    private void restartActivity() {
        ((SettingActivity) getActivity()).recreate();
        }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_application);
        AppUtils.isLightTheme(getActivity());
        CheckBoxPreference light_pref = (CheckBoxPreference) findPreference("light_theme");
        CheckBoxPreference sys_pref = (CheckBoxPreference) findPreference("system_theme");
        CheckBoxPreference outline = (CheckBoxPreference) findPreference("icons_outline");
        // The light-theme choice is only editable while the system theme is not in use.
        light_pref.setEnabled(!sys_pref.isChecked());
        light_pref.setOnPreferenceClickListener(new ThemeClickListener());
        sys_pref.setOnPreferenceClickListener(new ThemeSwitchListener(light_pref, sys_pref));
        // The icons-outline preference is given the directory reset listener.
        outline.setOnPreferenceClickListener(new DirCreateListener());
        }
    
    @Override
    public void onPause() {
        super.onPause();
        // Unregistered while paused, so changes made elsewhere in that time do not recreate the
        // activity.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }
    
    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }
    
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only these three keys recreate the activity; any other key, such as the theme ones
        // handled by the click listeners, is ignored here.
        if (key.equals("lang") || key.equals("napp_fontsz") || key.equals("screen_orientation")) {
            restartActivity();
            }
        }
    
    class ThemeClickListener implements OnPreferenceClickListener {
        
        private final PreferenceApplicationFragment owner = PreferenceApplicationFragment.this;
        
        @Override
        public boolean onPreferenceClick(Preference p) {
            owner.restartActivity();
            // Returning false lets the rest of the click handling run after the recreate is
            // requested.
            return false;
            }
        
        }
    
    class ThemeSwitchListener implements OnPreferenceClickListener {
        
        private final PreferenceApplicationFragment owner = PreferenceApplicationFragment.this;
        
        private final CheckBoxPreference light_pref;
        
        private final CheckBoxPreference sys_pref;
        
        ThemeSwitchListener(CheckBoxPreference light_pref, CheckBoxPreference sys_pref) {
            this.light_pref = light_pref;
            this.sys_pref = sys_pref;
            }
        
        @Override
        public boolean onPreferenceClick(Preference p) {
            // Re-reads the system-theme box so the light-theme box is enabled or disabled to match
            // before the activity is recreated.
            light_pref.setEnabled(!sys_pref.isChecked());
            owner.restartActivity();
            return false;
            }
        
        }
    
    class DirCreateListener implements OnPreferenceClickListener {
        
        // Clears the icons directory and creates it again
        @Override
        public boolean onPreferenceClick(Preference p) {
            // Deletes the whole icons directory and then creates it empty; mkdir makes only the
            // last level, so its parent has to exist already.
            DirectoryUtils.delete(Globals.iconsDir);
            File out = new File(Globals.iconsDir);
            out.mkdir();
            return true;
            }
        
        }
    
    }
