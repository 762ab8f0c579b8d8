package ru.solranor.apktoom;

import android.app.Application;
import android.content.Context;

import ru.solranor.apktoom.util.AppSettings;

/**
 * The application object. It keeps the application context for code that has no context of its
 * own, and loads the settings and bundled files once, before any activity starts.
 */
public class ApktoolApplication extends Application {

	private static Context appContext;

	@Override
	public void onCreate() {
		super.onCreate();
		appContext = getApplicationContext();
		AppSettings.init(this);
	}

	public static Context getAppContext() {
		return appContext;
	}
}
