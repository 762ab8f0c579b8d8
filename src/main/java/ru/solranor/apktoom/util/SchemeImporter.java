package ru.solranor.apktoom.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

import ru.solranor.apktoom.R;
import ru.solranor.apktoom.util.files.ResourceUtils;

/**
 * Imports an editor colour scheme (a .json file) as the editor theme: the colours it names by the
 * editor's keys ("keyword", "comment", "background", ... of com.g.a.b.c_2), at the top level or in
 * "light" and "dark" objects, are written to files/theme/NAME.json, NAME being the file's base
 * name, and that theme becomes the "editor_theme" setting that AppSettings reads. The screen is
 * then recreated, so the open editors take the colours.
 */
public class SchemeImporter {

	public void importScheme(Context context, File file) {
		try {
			JSONObject scheme = new JSONObject(ResourceUtils.readFileUtf8(file));
			JSONObject theme = new JSONObject();
			int count = copyColors(scheme, theme);
			for (String part : new String[]{"light", "dark"}) {
				JSONObject in = scheme.optJSONObject(part);
				if (in == null) continue;
				JSONObject out = new JSONObject();
				int n = copyColors(in, out);
				if (n > 0) {
					theme.put(part, out);
					count += n;
				}
			}
			if (count == 0) {
				Toaster.show(context, R.string.not_found);
				return;
			}
			String name = file.getName();
			if (name.toLowerCase().endsWith(".json")) name = name.substring(0, name.length() - 5);
			name = Toaster.cleanFileName(name);
			File out = new File(context.getFilesDir(), "theme/" + name + ".json");
			out.getParentFile().mkdirs();
			ResourceUtils.writeFileUtf8(out, theme.toString(2));
			AppSettings.setPrefString(context, "editor_theme", name);
			AppSettings.editorTheme = name;
			AppSettings.themePath = out.getAbsolutePath();
			com.g.a.b.c_2.a_2.a();
			Toaster.show(context, R.string.success);
			if (context instanceof Activity) ((Activity) context).recreate();
		} catch (Exception e) {
			Toaster.showErrorToast(context, context.getString(R.string.errorf, e.getMessage()));
		}
	}

	// Copies the entries that are editor colour keys with a valid colour; returns their number
	private static int copyColors(JSONObject in, JSONObject out) throws Exception {
		int n = 0;
		Iterator<String> keys = in.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Object value = in.get(key);
			if (!(value instanceof String) || !com.g.a.b.c_2.isKey(key)) continue;
			try {
				Color.parseColor((String) value);
			} catch (IllegalArgumentException e) {
				continue;
			}
			out.put(key, value);
			n++;
		}
		return n;
	}

}
