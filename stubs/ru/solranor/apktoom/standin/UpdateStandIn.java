package ru.solranor.apktoom.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in, on ServiceStandIn, for the app's update server and its binary download mirrors,
 * which cannot be reached here:
 * - /apktool/?ota_json=1&sdk&lang&arch&code&os (UpdateChecker): the latest release as
 *   {"build","name","date","size","loadurl","changes"};
 * - /apktool/?changelog_json=1&sdk&lang&code&os (ChangelogTask): {"changes","strip_changes"}, every
 *   release newest first, strip_changes without tags;
 * - /apktool/download/NAME.apk?build=N (AppDownloader, by the loadurl above): that release's APK;
 * - /bin/ABI/[sdk33/]TOOL and /sample-dev/binaries/master/bin/... (BinaryDownloadTask, main server
 *   and mirrors): for aapt or aapt2 a shell script that runs the tool of this machine (found on
 *   PATH), so the downloaded file really works here; 404 for other names or a tool not installed.
 * A release is published by the test with setLatestVersion; until then the update and changelog
 * requests get 404 (no release), and a request without a numeric code gets 400.
 */
public class UpdateStandIn {

	private static final String[] ABIS = {"armeabi", "armeabi-v7a", "arm64-v8a", "x86", "x86_64", "x86-64"};

	private final List<Release> releases = new ArrayList<>();
	private final ServiceStandIn server;

	private static class Release {
		int build;
		String name, changes, date;
		byte[] apk;
	}

	private UpdateStandIn(ServiceStandIn server) {
		this.server = server;
	}

	public static UpdateStandIn register(ServiceStandIn server) {
		UpdateStandIn updates = new UpdateStandIn(server);
		server.handle("/apktool/", updates::apktool);
		server.handle("/bin/", updates::binary);
		server.handle("/sample-dev/binaries/master/bin/", updates::binary);
		return updates;
	}

	/**
	 * Publishes a release: it becomes the one the update check offers, and it heads the changelog.
	 */
	public synchronized void setLatestVersion(int build, String name, String changes, byte[] apk) {
		Release r = new Release();
		r.build = build;
		r.name = name;
		r.changes = changes;
		r.apk = apk;
		r.date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		releases.add(0, r);
	}

	private synchronized Release find(int build) {
		for (Release r : releases) {
			if (r.build == build) return r;
		}
		return null;
	}

	private void apktool(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = ServiceStandIn.parseQuery(ex.getRequestURI().getRawQuery());
		if (path.startsWith("/apktool/download/")) {
			Release r = q.get("build") != null && q.get("build").matches("\\d+") ? find(Integer.parseInt(q.get("build"))) : null;
			if (r == null || r.apk == null) {
				ServiceStandIn.respond(ex, 404, "text/plain; charset=utf-8", "Not found");
				return;
			}
			ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
			ex.sendResponseHeaders(200, r.apk.length == 0 ? -1 : r.apk.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(r.apk);
			}
			return;
		}
		boolean ota = "1".equals(q.get("ota_json")), changelog = "1".equals(q.get("changelog_json"));
		if (!path.equals("/apktool/") || !(ota || changelog) || q.get("code") == null || !q.get("code").matches("\\d+")) {
			ServiceStandIn.respond(ex, 400, "text/plain; charset=utf-8", "Bad request");
			return;
		}
		List<Release> list;
		synchronized (this) {
			list = new ArrayList<>(releases);
		}
		if (list.isEmpty()) {
			ServiceStandIn.respond(ex, 404, "text/plain; charset=utf-8", "No release");
			return;
		}
		JSONObject json = new JSONObject();
		try {
			if (ota) {
				Release r = list.get(0);
				String lang = q.get("lang") == null ? "en" : q.get("lang");
				// the ampersands come HTML-escaped, as UpdateChecker expects
				json.put("build", r.build).put("name", r.name).put("date", r.date)
					.put("size", size(r.apk == null ? 0 : r.apk.length))
					.put("loadurl", server.getBaseUrl() + "/apktool/download/" + URLEncoder.encode(r.name, "UTF-8") + ".apk?build=" + r.build + "&amp;lang=" + URLEncoder.encode(lang, "UTF-8"))
					.put("changes", r.changes);
			} else {
				StringBuilder sb = new StringBuilder();
				for (Release r : list) {
					if (sb.length() > 0) sb.append("\n\n");
					sb.append("<b>").append(r.name).append(" (").append(r.build).append(")</b>\n").append(r.changes);
				}
				json.put("changes", sb.toString()).put("strip_changes", sb.toString().replaceAll("<[^>]*>", ""));
			}
		} catch (org.json.JSONException e) {
			throw new IOException(e);
		}
		ServiceStandIn.respond(ex, 200, "application/json; charset=utf-8", json.toString());
	}

	// .../bin/ABI/TOOL or .../bin/ABI/sdk33/TOOL
	private void binary(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String[] parts = path.substring(path.indexOf("/bin/") + 5).split("/");
		boolean ok = (parts.length == 2 || (parts.length == 3 && parts[1].equals("sdk33")))
			&& java.util.Arrays.asList(ABIS).contains(parts[0]);
		String tool = parts[parts.length - 1];
		File host = ok && (tool.equals("aapt") || tool.equals("aapt2")) ? onPath(tool) : null;
		if (host == null) {
			ServiceStandIn.respond(ex, 404, "text/plain; charset=utf-8", "Not found");
			return;
		}
		// like the bundled assets/bin scripts, the aapt2 one drops the link flag this machine's aapt2 lacks
		String drop = tool.equals("aapt2") ? "for a; do shift; [ \"$a\" = --no-compile-sdk-metadata ] || set -- \"$@\" \"$a\"; done\n" : "";
		byte[] body = ("#!/bin/sh\n# " + tool + " for " + parts[0] + " (stand-in: runs this machine's " + tool + ")\n" + drop + "exec '"
			+ host.getAbsolutePath() + "' \"$@\"\n").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static File onPath(String name) {
		String path = System.getenv("PATH");
		if (path == null) return null;
		for (String dir : path.split(File.pathSeparator)) {
			File f = new File(dir, name);
			if (f.isFile() && f.canExecute()) return f;
		}
		return null;
	}

	private static String size(long bytes) {
		if (bytes < 1024) return bytes + " B";
		if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1f KB", bytes / 1024.0);
		return String.format(Locale.US, "%.2f MB", bytes / 1048576.0);
	}
}
