/*
 * Launcher screen that forwards to MainActivity, carrying over the action, data, flags and extras
 * of its own intent. A theme is chosen by today's date. On the first launch in the process it
 * waits 300 ms before forwarding; once the static launched flag is set, it forwards at once.
 */
package ru.solranor.apktoom;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SplashActivity extends AppCompatActivity implements Runnable {
	
	/**
	 * Kept from onCreate so that run can copy it into the forwarding intent.
	 */
	private Intent launchIntent;

	private final Handler handler = new Handler();

	/**
	 * Static, so it lasts for the whole process; set in run.
	 */
	private static boolean launched;

	public static boolean isLaunched() {
		return launched;
	}
	
	@Override
	protected void onApplyThemeResource(Resources.Theme theme, int resid, boolean first) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
		Date date = new Date();
		calendar.setTime(date);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based: 4 is May, 11 December and 0 January. So 25 to 31 December
		// and 1 to 10 January give the New Year theme.
		int month = calendar.get(Calendar.MONTH);
		// Seasonal splash themes: 9 May and the New Year holidays
		if (day == 9 && month == 4) {
			resid = R.style.SplashTheme_9may;
		} else if ((day > 24 && month == 11) || (day < 11 && month == 0)) {
			resid = R.style.SplashTheme_Ng;
		} else {
			resid = R.style.SplashTheme_Default;
		}
		// resid is replaced in every branch, so the theme passed in is not used.
		super.onApplyThemeResource(theme, resid, first);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launchIntent = getIntent();
		if (!isLaunched()) {
			handler.postDelayed(this, 300);
		} else {
			run();
		}
	}

	@Override
	protected void onDestroy() {
		// Removes the pending run, so a splash destroyed during the delay does not start
		// MainActivity.
		handler.removeCallbacks(this);
		super.onDestroy();
	}

	@Override
	public void run() {
		Class<?> activity;
		try {
			activity = Class.forName("ru.solranor.apktoom.MainActivity");
		} catch (ClassNotFoundException e) {
			// A missing class is rethrown as NoClassDefFoundError.
			throw new NoClassDefFoundError(e.getMessage());
		}
		final Intent launchActivity = new Intent(this, activity);
		if (launchIntent != null) {
			if (launchIntent.getAction() != null) {
				launchActivity.setAction(launchIntent.getAction());
			}
			if (launchIntent.getData() != null) {
				launchActivity.setData(launchIntent.getData());
			}
			launchActivity.addFlags(launchIntent.getFlags());
			// Extras are copied from the launch intent, and the LAUNCHER category is added.
			launchActivity.putExtras(launchIntent);
			launchActivity.addCategory(Intent.CATEGORY_LAUNCHER);
		}
		// Set before starting, so any later splash skips the delay.
		launched = true;
		startActivity(launchActivity);
		finish();
	}

}
