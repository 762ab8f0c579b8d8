/*
 * Shows the help page from the app's assets in a WebView that is the fragment's whole view.
 * onCreateView only builds the WebView, and onViewCreated picks the page, sets the dark background
 * when needed and loads it with theme, version, CPU ABI, language and font size as query
 * parameters.
 */
package ru.solranor.apktoom.fragment;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;

import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;

public class HelpFragment extends BasePreferenceFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		WebView webView = new WebView(inflater.getContext());
		return webView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Activity activity = getActivity();
		boolean isLightTheme = AppUtils.isLightTheme(activity);
		String lang = AppUtils.getLanguage(activity);
		AssetManager assets = getResources().getAssets();
		InputStream stream = null;
		String helpFile = "_en";
		// Use the localized help page only if it exists in assets
		try {
			// The stream is opened only to test that the asset exists, and it is closed at once.
			// If open throws, helpFile stays "_en", so a language "de" without about_de.html falls
			// back to about_en.html.
			stream = assets.open("about_" + lang + ".html");
			helpFile = "_" + lang;
		} catch(Exception e) {
		} finally {
			if(stream != null) {
				try {
					stream.close();
				} catch(Exception e) {
				}
			}
		}
		WebView webView = (WebView)view;
		if(!isLightTheme) {
			webView.setBackgroundColor(Color.parseColor("#303030"));
		}
		webView.getSettings().setJavaScriptEnabled(true);
		// The lang parameter is always the device language, even when the English fallback page is
		// the one loaded.
		webView.loadUrl("file:///android_asset/about" + helpFile + ".html?theme=" + (isLightTheme ? "light" : "dark") + "&version=" + AppSettings.versionInfo + "&arch=" + AppSettings.cpuAbi + "&lang=" + lang + "&fs=" + AppSettings.appFontPx);
	}
}
