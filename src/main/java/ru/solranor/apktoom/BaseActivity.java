/*
 * Base for the app's activities that applies theme, orientation and locale from AppSettings before
 * the subclass builds its content. onCreate sets the theme before super.onCreate, then requests
 * the screen orientation and applies the locale. It may install a crash handler, then calls
 * initContent. onResume reloads preferences; if settings changed, it copies the editor theme and
 * recreates the activity after a short delay, otherwise it may refresh the editor pages. The
 * locale is reapplied on every configuration change.
 */
package ru.solranor.apktoom;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Locale;

import ru.solranor.apktoom.fragment.editor.EditorPagerAdapter;
import ru.solranor.apktoom.util.AppSettings;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.CrashHandler;

public abstract class BaseActivity extends AppCompatActivity {
	
	/**
	 * Subclass hook, called last in onCreate, once theme, orientation and locale are in place.
	 */
	protected abstract void initContent(Bundle savedInstanceState);

	private void applyTheme() {
		boolean light = AppUtils.isLightTheme(getBaseContext());
		if (light) {
			setTheme(R.style.AppThemeLight);
		} else {
			setTheme(R.style.AppTheme);
		}
		// The light navigation bar flag exists from API 26. It is set for the light theme and
		// cleared otherwise, and the other visibility bits are kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			View decor = getWindow().getDecorView();
			int flags = decor.getSystemUiVisibility();
			flags = light ? (flags | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) : (flags & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
			decor.setSystemUiVisibility(flags);
		}
	}

	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resId, boolean first) {
		super.onApplyThemeResource(theme, resId, first);
	}

	private void applyLocale(Context context) {
		String lang = AppUtils.getLanguage(context);
		Locale locale = null;
		// "en" maps to Locale.ROOT, so the default resources are picked instead of a
		// language-specific set.
		if (lang.equals("en")) {
			locale = Locale.ROOT;
		} else {
			locale = new Locale(lang);
		}
		Locale.setDefault(locale);
		Configuration config;
		// Above N a copy of the configuration is edited. On older versions the live configuration
		// object is changed in place, and layout direction is set only from API 17.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
			config = new Configuration(context.getResources().getConfiguration());
			config.setLocale(locale);
			config.setLayoutDirection(locale);
		} else {
			config = context.getResources().getConfiguration();
			config.locale = locale;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
				config.setLayoutDirection(locale);
			}
		}
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// A system configuration change brings back the system locale, so the app language is
		// applied again.
		applyLocale(this);
	}

	/**
	 * Runs recreate from a posted message rather than directly inside onResume.
	 */
	class RecreateRunnable implements Runnable {

		@Override
		public void run() {
			recreate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Preferences are reloaded on each resume, so changes made on other screens take effect
		// here.
		AppSettings.applyPreferences(getBaseContext());
		AppUtils.setKeepScreenOn(this, AppSettings.screenOn);
		if (AppSettings.settingsChanged) {
			// The flag is cleared before recreating. The recreated activity runs onResume again
			// and would otherwise recreate itself endlessly.
			AppSettings.settingsChanged = false;
			try {
				AppSettings.copyEditorTheme(this, getAssets(), getFilesDir());
			} catch (IOException e) {
				// A failed theme copy is only logged; the activity is still recreated.
				e.printStackTrace();
			}
			com.g.a.b.c_2.a_2.a();
			new Handler().postDelayed(new RecreateRunnable(), 100);
		} else if (AppSettings.editorNeedsRefresh) {
			AppSettings.editorNeedsRefresh = false;
			EditorPagerAdapter.INSTANCE.refreshAll();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so that views are inflated with it.
		applyTheme();
		super.onCreate(savedInstanceState);
		// "1" requests sensor landscape, "2" sensor portrait, and any other value leaves
		// orientation unspecified.
		if (AppSettings.screenOrientation.equals("1")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else if (AppSettings.screenOrientation.equals("2")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
		applyLocale(this);
		// The crash handler is installed only when the signature check passes
		try {
			// The check result is passed on by throwing one of two exception types and branching
			// in the catch clauses. Any other RuntimeException from these calls reaches the last
			// catch and is only logged.
			if (AppUtils.isOriginalSignature(this))
				throw new NullPointerException("Apktool M [HASH]: " +
						AppUtils.getAppSignature(this));
			else
				throw new ActivityNotFoundException("Apktool M [ANFE]: " +
						AppUtils.getAppSignature(this));
		} catch (NullPointerException pe) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		} catch (ActivityNotFoundException pe) {
			pe.printStackTrace();
		} catch (RuntimeException re) {
			re.printStackTrace();
		}
		// Runs whichever catch branch was taken, so content is built in every case.
		initContent(savedInstanceState);
	}
	
}
