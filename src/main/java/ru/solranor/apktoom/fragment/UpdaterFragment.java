/*
 * Builds a preference screen from a resource and wires each entry to a click action. The installed
 * version code is read once in onCreate and passed to the update-check and changelog tasks, which
 * run on the AsyncTask thread pool. The plugin entry, shown only on API 19 and up, and the patcher
 * entry each check at creation whether their package is installed. That check sets the label and
 * chooses between uninstall or launch and a download page. Because it happens only once, label and
 * action reflect the state when the screen was built. Every listener returns false.
 */
package ru.solranor.apktoom.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.AppUtils;
import ru.solranor.apktoom.util.FileUtils;
import ru.solranor.apktoom.util.Toaster;
import ru.solranor.apktoom.util.task.ChangelogTask;
import ru.solranor.apktoom.util.task.UpdateChecker;

public class UpdaterFragment extends BasePreferenceFragment {

	/**
	 * Read once in onCreate and shared by the update and changelog listeners.
	 */
	private int appVersionCode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference_updater);

		Context ctx = getActivity();

		// Kept as 1 when the package lookup throws NameNotFoundException.
		appVersionCode = 1;
		try {
			appVersionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {}

		// Проверить наличие новой версии
		findPreference("check_update").setOnPreferenceClickListener(new CheckUpdateClick(ctx));

    	// Показать список изменений
    	findPreference("get_changelog").setOnPreferenceClickListener(new ChangelogClick(ctx));

    	// Открыть страничку программы
    	findPreference("open_site").setOnPreferenceClickListener(new SiteClick(ctx));

    	// Открыть страничку темы на 4pda
    	findPreference("topic_4pda").setOnPreferenceClickListener(new TopicClick(ctx));

    	// Открыть чат в телеграм
    	findPreference("telegram").setOnPreferenceClickListener(new TelegramClick(ctx));

    	// Скачать плагин unapkm
    	Preference unapkmUpdate = findPreference("plugin_key");
		// Below API 19 the plugin entry is removed from the screen entirely.
		if (Build.VERSION.SDK_INT >= 19) {
			// The plugin package is this app's own package name with ".unapkm" appended.
			boolean unapkmInstalled = FileUtils.isPackageInstalled(ctx.getPackageName() + ".unapkm", ctx.getPackageManager());
			if (unapkmInstalled) {
				unapkmUpdate.setTitle(R.string.mplugin_installed);
				unapkmUpdate.setSummary(R.string.mplugin_installed_summary);
			}
        	// The installed flag is fixed here, so installing or removing the plugin later does
        	// not update this listener.
        	unapkmUpdate.setOnPreferenceClickListener(new PluginClick(unapkmInstalled, ctx));
		} else {
			getPreferenceScreen().removePreference(unapkmUpdate);
		}

    	// Скачать или запустить MPatcher
    	Preference mPatcherDown = findPreference("mpatcher_down");
    	// Fixed package id, used both for the install check and for the launch.
    	String packageName = "com.example.sheller";
		boolean installed = FileUtils.isPackageInstalled(packageName, ctx.getPackageManager());
    	if (installed) {
    		mPatcherDown.setTitle(R.string.mpatcher_run);
    		mPatcherDown.setSummary(R.string.mpatcher_down_summary);
    	}
    	// As with the plugin, the installed state is captured once and decides between launch and
    	// download.
    	mPatcherDown.setOnPreferenceClickListener(new MPatcherClick(installed, ctx, packageName));

	}

	class CheckUpdateClick implements Preference.OnPreferenceClickListener {

		private final Context context;

		CheckUpdateClick(Context ctx) {
			context = ctx;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Toaster.show(context, context.getString(R.string.mplease_wait));
				UpdateChecker task = new UpdateChecker(getActivity(), appVersionCode, false);
				try {
					// The shared thread pool lets this task run alongside others, and a saturated
					// pool throws RejectedExecutionException, which is shown as a retry message.
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (RejectedExecutionException e) {
					Toaster.showRes(context, R.string.error_try_again);
				}

			// Returning false leaves the click unconsumed, so the preference's default handling
			// also runs.
			return false;
		}

	}

	class ChangelogClick implements Preference.OnPreferenceClickListener {

		private final Context context;

		ChangelogClick(Context ctx) {
			context = ctx;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			Toaster.show(context, context.getString(R.string.mplease_wait));
				// The changelog task gets the same version code as the update check.
				ChangelogTask task = new ChangelogTask(getActivity(), appVersionCode);
				try {
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} catch (RejectedExecutionException e) {
					Toaster.showRes(context, R.string.error_try_again);
				}

			return false;
		}

	}

	class SiteClick implements Preference.OnPreferenceClickListener {

		private final Context context;

		SiteClick(Context ctx) {
			context = ctx;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The current language code is added as a query parameter.
			AppUtils.openUrl(context, "https://app-site.example/apktool/?lang=" + AppUtils.getLanguage(context));
			return false;
		}

	}

	class TopicClick implements Preference.OnPreferenceClickListener {

		private final Context context;

		TopicClick(Context ctx) {
			context = ctx;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			AppUtils.openUrl(context, "https://4pda.ru/forum/index.php?showtopic=1002506");
			return false;
		}

	}

	class TelegramClick implements Preference.OnPreferenceClickListener {

		private final Context context;

		TelegramClick(Context ctx) {
			context = ctx;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			AppUtils.openUrl(context, "https://t.me/apktool_m");
			return false;
		}

	}

	/**
	 * Uninstalls the plugin when it was present at screen creation, otherwise opens its download.
	 */
	class PluginClick implements Preference.OnPreferenceClickListener {

		private final boolean installed;
		private final Context context;

		PluginClick(boolean inst, Context ctx) {
			installed = inst;
			context = ctx;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (installed) {
				AppUtils.uninstallApp(context, context.getPackageName() + ".unapkm");
			} else {
				// The ts parameter takes the current time in milliseconds, so the URL differs on
				// each click.
				AppUtils.openUrl(context, "https://app-site.example/apktool/UnApkm.apk?lang=" + AppUtils.getLanguage(context) + "&ts=" + System.currentTimeMillis());
			}
			return false;
		}

	}

	class MPatcherClick implements Preference.OnPreferenceClickListener {

		private final boolean installed;
		private final Context context;
		private final String packageName;

		MPatcherClick(boolean inst, Context ctx, String pkg) {
			installed = inst;
			context = ctx;
			packageName = pkg;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Launches the installed package, or opens its download page when it was absent at
			// screen creation.
			if (installed) {
				AppUtils.launchApp(context, packageName);
			} else {
				AppUtils.openUrl(context, "https://app-site.example/files/MPatcher.apk?lang=" + AppUtils.getLanguage(context) + "&ts=" + System.currentTimeMillis());
			}
			return false;
		}

	}

}
