/*
 * Loads the editor preferences from XML; all other behaviour comes from BaseFragment.
 */
package ru.solranor.apktool.fragment;

import android.os.Bundle;

import ru.solranor.apktoom.R;

public class PreferenceEditorFragment extends BaseFragment {
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_editor);
        }
    
    }
