/*
 * Rebuilds the app's dynamic launcher shortcuts: one per storage home directory and one for the
 * apps tab. Each shortcut opens SplashActivity with a start_tab extra that names the tab to show.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.SplashActivity;

public class ShortcutHelper {

	private Context context;
	private ShortcutManager shortcutManager;

	public ShortcutHelper(Context ctx){
		this.context = ctx;
		this.shortcutManager = (ShortcutManager) context.getSystemService(Context.SHORTCUT_SERVICE);
	}

	public ShortcutInfo createShortcut(String name, String label, int tab, int icon){
		// An empty name or label falls back to the localized files string.
		if (name.isEmpty()) name = context.getString(R.string.files);
		if (label.isEmpty()) label = context.getString(R.string.files); 
		// The shortcut ID is tab + 2, so tabs 0, 1 and 2 get the IDs "2", "3" and "4".
		return new ShortcutInfo.Builder(context, String.valueOf(tab + 2))
			.setIntent(new Intent(Intent.ACTION_MAIN, (Uri) null, context, SplashActivity.class)
					   .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					   .putExtra("start_tab", tab)
			).setShortLabel(name)
			.setLongLabel(label)
			.setIcon(Icon.createWithResource(context, icon))
			.build();
	}

	public void refreshShortcuts(){
		// Clearing first makes the published set exactly the list built here.
		shortcutManager.removeAllDynamicShortcuts();
		List<ShortcutInfo> add = new ArrayList<>();
		String[] sv = FileUtils.getStorageVolumePaths(context);
		File primary = new File(AppSettings.getHomeDir(context, 0, sv));
		File secondary = new File(AppSettings.getHomeDir(context, 1, sv));
		// A root path such as "/" has an empty name, so the absolute path becomes the short label
		// instead.
		add.add(createShortcut(primary.getName().isEmpty() ? primary.getAbsolutePath() : primary.getName(), primary.getAbsolutePath(), 0, R.mipmap.ic_shortcut_storage));
		// The second home is added only when its path differs from the first, so identical homes
		// give a single shortcut.
		if (!primary.equals(secondary)){
			add.add(createShortcut(secondary.getName().isEmpty() ? secondary.getAbsolutePath() : secondary.getName(), secondary.getAbsolutePath(), 1, R.mipmap.ic_shortcut_storage));
		}
		String st = context.getString(R.string.apps);
		add.add(createShortcut(st, st, 2, R.mipmap.ic_shortcut_apps));
		shortcutManager.setDynamicShortcuts(add);
	}

}
