/*
 * Settings screen with update and link actions. onCreate reads the installed version code, then
 * gives each preference its own click listener. The update-check and changelog listeners pass that
 * version code to background tasks. The other listeners open web pages, the plugin or the patcher
 * app. Whether the plugin and patcher are installed is checked once here. Each listener keeps the
 * result it was given, so a change made later shows only when the fragment is created again.
 */
package ru.solranor.apktool.fragment;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;

import java.util.concurrent.RejectedExecutionException;

import ru.solranor.apktool.util.AppUtils;
import ru.solranor.apktool.util.PackageUtils;
import ru.solranor.apktool.util.Toaster;
import ru.solranor.apktool.util.f.CheckUpdateTask;
import ru.solranor.apktool.util.f.ChangelogTask;
import ru.solranor.apktoom.R;

public class UpdaterFragment extends BaseFragment {
    
    /**
     * Used by the update and changelog tasks; stays 1 if the package lookup fails.
     */
    private int versionCode;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_updater);
        Context context = getActivity();
        versionCode = 1;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException ignore) {}
        findPreference("check_update").setOnPreferenceClickListener(new CheckUpdateListener(context));
        findPreference("get_changelog").setOnPreferenceClickListener(new ChangelogListener(context));
        findPreference("open_site").setOnPreferenceClickListener(new SiteListener(context));
        findPreference("topic_4pda").setOnPreferenceClickListener(new ForumListener(context));
        findPreference("telegram").setOnPreferenceClickListener(new TelegramListener(context));
        Preference key = findPreference("plugin_key");
        // From API 19 the plugin entry is kept, and it is retitled if the plugin is installed. On
        // older versions it is removed from the screen.
        if (Build.VERSION.SDK_INT >= 19) {
            // The plugin's package name is this app's package name plus ".unapkm".
            boolean installed = PackageUtils.isInstalled(context.getPackageName()+".unapkm", context.getPackageManager());
            if (installed) {
                key.setTitle(R.string.mplugin_installed);
                key.setSummary(R.string.mplugin_installed_summary);
                }
            // The listener gets the install flag read now, so it decides between opening and
            // downloading without checking again.
            key.setOnPreferenceClickListener(new PluginListener(installed, context));
            } else {
                getPreferenceScreen().removePreference(key);
                }
        Preference patcher = findPreference("mpatcher_down");
        // Checked by a fixed package name; the same name is later used to launch the app.
        boolean installed = PackageUtils.isInstalled("com.example.sheller", context.getPackageManager());
        if (installed) {
            patcher.setTitle(R.string.mpatcher_run);
            patcher.setSummary(R.string.mpatcher_down_summary);
            }
        // If the app is installed, the entry is retitled to run it; otherwise it keeps its
        // download text.
        patcher.setOnPreferenceClickListener(new PatcherListener(installed, context, "com.example.sheller"));
        }
    
    class CheckUpdateListener implements OnPreferenceClickListener {
        
        private final UpdaterFragment owner = UpdaterFragment.this;
        
        private final Context context;
        
        CheckUpdateListener(Context context) {
            this.context = context;
            }
        
        @Override
        public boolean onPreferenceClick(Preference p) {
            // Shown first because the check runs in the background and gives no result right away.
            Toaster.showText(context, context.getString(R.string.mplease_wait));
            CheckUpdateTask check = new CheckUpdateTask(owner.getActivity(), owner.versionCode, false);
            try {
                // Runs on the shared thread pool; if the pool refuses the task, a retry message is
                // shown instead.
                check.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } catch (RejectedExecutionException err) {
                    Toaster.showResource(context, R.string.error_try_again);
                    }
            // False is returned whether or not the task started.
            return false;
            }
        
        }
    
    class ChangelogListener implements OnPreferenceClickListener {
        
        private final UpdaterFragment owner = UpdaterFragment.this;
        
        private final Context context;
        
        ChangelogListener(Context context) {
            this.context = context;
            }
        
        @Override
        public boolean onPreferenceClick(Preference p) {
            Toaster.showText(context, context.getString(R.string.mplease_wait));
            // Gets the installed version code, like the update check.
            ChangelogTask changelog = new ChangelogTask(owner.getActivity(), owner.versionCode);
            try {
                // Same pool as the update check; a refused task again shows the retry message.
                changelog.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
                } catch (RejectedExecutionException err) {
                    Toaster.showResource(context, R.string.error_try_again);
                    }
            return false;
            }
        
        }
    
    class SiteListener implements OnPreferenceClickListener {
        
        private final Context context;
        
        SiteListener(Context context) {
            this.context = context;
            }
        
        @Override
        public boolean onPreferenceClick(Preference p) {
            // The language query parameter opens the site page in the user's interface language.
            AppUtils.openUrl(context, "https://apktool-site.example/apktool/?lang="+AppUtils.getLanguage(context));
            return false;
            }
        
        }
    
    class ForumListener implements OnPreferenceClickListener {
        
        private final Context context;
        
        ForumListener(Context context) {
            this.context = context;
            }
        
        @Override
        public boolean onPreferenceClick(Preference p) {
            // Opens the app's forum topic in a browser or any app that handles the link.
            AppUtils.openUrl(context, "https://4pda.ru/forum/index.php?showtopic=1002506");
            return false;
            }
        
        }
    
    class TelegramListener implements OnPreferenceClickListener {
        
        private final Context context;
        
        TelegramListener(Context context) {
            this.context = context;
            }
        
        @Override
        public boolean onPreferenceClick(Preference p) {
            // Opens the app's public channel on a messaging service.
            AppUtils.openUrl(context, "https://t.me/apktool_m");
            return false;
            }
        
        }
    
    class PluginListener implements OnPreferenceClickListener {
        
        private final boolean installed;
        
        private final Context context;
        
        PluginListener(boolean installed, Context context) {
            this.installed = installed;
            this.context = context;
            }
        
        @Override
        public boolean onPreferenceClick(Preference p) {
            // installed is the value read in onCreate, not checked again at click time.
            if (installed) {
                AppUtils.openPlugin(context, context.getPackageName()+".unapkm");
                } else {
                    // The download link carries the language and the current time, so the URL is
                    // different on every click.
                    AppUtils.openUrl(context, "https://apktool-site.example/apktool/UnApkm.apk?lang="+AppUtils.getLanguage(context)+"&ts="+System.currentTimeMillis());
                    }
            return false;
            }
        
        }
    
    class PatcherListener implements OnPreferenceClickListener {
        
        private final boolean installed;
        
        private final Context context;
        
        private final String packageName;
        
        PatcherListener(boolean installed, Context context, String packageName) {
            this.installed = installed;
            this.context = context;
            this.packageName = packageName;
            }
        
        @Override
        public boolean onPreferenceClick(Preference p) {
            if (installed) {
                // Starts the installed app by the package name given in onCreate.
                AppUtils.launchApp(context, packageName);
                } else {
                    // Falls back to the download page, which also carries the language and current
                    // time.
                    AppUtils.openUrl(context, "https://apktool-site.example/files/MPatcher.apk?lang="+AppUtils.getLanguage(context)+"&ts="+System.currentTimeMillis());
                    }
            return false;
            }
        
        }
    
    }
