package ru.solranor.apktoom.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stored list of the installed APKs under /data/app/, which the app itself cannot list. The app
 * list records each package's sourceDir while it loads, and flush writes them to a file in the
 * cache directory. Entries are "path:package", with the path relative to /data/app/, e.g.
 * "~~abc==/com.example-xyz==/base.apk:com.example". The file browser uses them to show the
 * folders there and their app icons.
 */
public class ApkScanner {

	private final File store;
	private final Map<String, String> packages = new LinkedHashMap<>();

	public ApkScanner(Context context) {
		store = new File(context.getCacheDir(), "apk_paths.txt");
	}

	/**
	 * Loads the stored list, replacing what this object holds. A missing or unreadable file gives
	 * an empty list.
	 */
	public void init() {
		packages.clear();
		if (!store.isFile()) return;
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(store), StandardCharsets.UTF_8));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					int colon = line.lastIndexOf(':');
					if (colon > 0) {
						packages.put(line.substring(0, colon), line.substring(colon + 1));
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			packages.clear();
		}
	}

	public void reset() {
		packages.clear();
	}

	/**
	 * Keeps one installed APK. Paths outside /data/app/ (system apps) are not kept.
	 */
	public void record(String sourceDir, String packageName) {
		if (sourceDir != null && sourceDir.startsWith(Constants.DATA_APP_PATH)) {
			packages.put(sourceDir.substring(Constants.DATA_APP_PATH.length()), packageName);
		}
	}

	/**
	 * Writes what was recorded to the file, replacing the stored list.
	 */
	public void flush() {
		try {
			Writer writer = new OutputStreamWriter(new FileOutputStream(store), StandardCharsets.UTF_8);
			try {
				for (Map.Entry<String, String> entry : packages.entrySet()) {
					writer.write(entry.getKey() + ":" + entry.getValue() + "\n");
				}
			} finally {
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The stored entries, "path:package" each. Reads the file when nothing is loaded yet.
	 */
	public List<String> listApkPaths() {
		if (packages.isEmpty()) init();
		List<String> list = new ArrayList<>();
		for (Map.Entry<String, String> entry : packages.entrySet()) {
			list.add(entry.getKey() + ":" + entry.getValue());
		}
		return list;
	}

	/**
	 * The package whose APK lies in the given folder (relative to /data/app/), or null.
	 */
	public String findPackageName(String folder) {
		String prefix = folder.endsWith("/") ? folder : folder + "/";
		for (Map.Entry<String, String> entry : packages.entrySet()) {
			if (entry.getKey().startsWith(prefix)) {
				return entry.getValue();
			}
		}
		return null;
	}
}
