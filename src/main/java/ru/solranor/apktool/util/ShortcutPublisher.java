/*
 * Publishes dynamic launcher shortcuts for up to two storage locations and the apps list, each
 * opening SplashActivity on a given tab. publishShortcuts removes every dynamic shortcut and then
 * sets the new list in one call.
 */
package ru.solranor.apktool.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.solranor.apktool.SplashActivity;
import ru.solranor.apktoom.R;

public class ShortcutPublisher {

    private Context context;
    private ShortcutManager shortcutManager;

    public ShortcutPublisher(Context context) {
        this.context = context;
        this.shortcutManager = (ShortcutManager) this.context.getSystemService(Context.SHORTCUT_SERVICE);
    }

    /**
     * Empty labels fall back to the files string. The ID is shortcutId + 2 as text, so tab 0 gets
     * "2", while the "start_tab" extra carries the tab itself.
     */
    public ShortcutInfo createShortcut(String shortLabel, String longLabel, int shortcutId, int iconResId) {
        if (shortLabel.isEmpty()) {
            shortLabel = this.context.getString(R.string.files);
        }
        if (longLabel.isEmpty()) {
            longLabel = this.context.getString(R.string.files);
        }
        return new ShortcutInfo.Builder(this.context, String.valueOf(shortcutId + 2))
            .setIntent(
            new Intent(
            Intent.ACTION_MAIN,
            (Uri) null,
            this.context,
            SplashActivity.class
            )
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("start_tab", shortcutId)
            )
            .setShortLabel(shortLabel)
            .setLongLabel(longLabel)
            .setIcon(
            Icon.createWithResource(
            this.context,
            iconResId
            )
            )
            .build();
    }

    public void publishShortcuts() {
        this.shortcutManager.removeAllDynamicShortcuts();
        List<ShortcutInfo> shortcuts = new ArrayList<>();

        String[] volumes = FileActions.getStorageVolumes(context);
        // When both storage slots resolve to the same path, only one storage shortcut is made.
        File internalStorage = new File(Prefs.getStoragePath(this.context, 0, volumes));
        File sdcardStorage = new File(Prefs.getStoragePath(this.context, 1, volumes));

        // A path like "/" has an empty name, so the absolute path becomes the short label.
        shortcuts.add(
            createShortcut(
            internalStorage.getName().isEmpty() ? internalStorage.getAbsolutePath() : internalStorage.getName(),
            internalStorage.getAbsolutePath(),
            0,
            R.mipmap.ic_shortcut_storage
            )
            );
        if (!internalStorage.equals(sdcardStorage)) {
            shortcuts.add(
                createShortcut(
                sdcardStorage.getName().isEmpty() ? sdcardStorage.getAbsolutePath() : sdcardStorage.getName(),
                sdcardStorage.getAbsolutePath(),
                1,
                R.mipmap.ic_shortcut_storage
                )
                );
        }
        String apps = this.context.getString(R.string.apps);
        // The apps shortcut always uses tab 2, whichever storage shortcuts came before it.
        shortcuts.add(
            createShortcut(
            apps,
            apps,
            2,
            R.mipmap.ic_shortcut_apps
            )
            );
        this.shortcutManager.setDynamicShortcuts(shortcuts);
    }
}
