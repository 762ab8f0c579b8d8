/*
 * Shows the help page from the app assets in a WebView, using a page in the user's language if one
 * exists and the English page if not, in a light or dark variant.
 */
package ru.solranor.apktool.fragment;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;

import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.Globals;

public class HelpFragment extends BaseFragment {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The WebView is the whole view; onViewCreated casts it back.
        return new WebView(inflater.getContext());
        }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Activity context = getActivity();
        boolean light = AppUtils.isLightTheme(context);
        String lang = AppUtils.getLanguage(context);
        AssetManager assets = getResources().getAssets();
        InputStream open = null;
        // Default suffix, used when no asset exists for the current language.
        String qlang = "_en";
        // Use the localized help page only if it exists in the assets
        try {
            // Opening the asset only tests that it exists; for language "ru" a present
            // about_ru.html sets the suffix to "_ru", and a missing one throws and leaves "_en".
            open = assets.open("about_"+lang+".html");
            qlang = "_"+lang;
            } catch (Exception ex) {} finally {
                if (open != null) {
                    try {
                        open.close();
                        } catch (Exception err) {}
                    }
                }
        WebView wv = (WebView) view;
        // A dark theme also gets a dark background colour on the view.
        if (!light) wv.setBackgroundColor(Color.parseColor("#303030"));
        wv.getSettings().setJavaScriptEnabled(true);
        // JavaScript is on, and the query string passes the theme, version, arch, language and fs
        // values to the page.
        wv.loadUrl("file:///android_asset/about"+qlang+".html?theme="+(light ? "light" : "dark")+"&version="+Globals.version+"&arch="+Globals.arch+"&lang="+lang+"&fs="+Globals.fs);
        }
    
    }
