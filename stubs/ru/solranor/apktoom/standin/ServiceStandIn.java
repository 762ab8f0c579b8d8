package ru.solranor.apktoom.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the online services the app calls, which cannot be reached here: the Google
 * translate API (/translate_a/single), the Yandex translate API (/api/v1/tr.json/translate), the
 * Bing translator page and its API (/translator, /ttranslatev3), and the Google translate web page
 * and its batch endpoint (/, /_/TranslateWebserverUi/data/batchexecute). Each answers in the format
 * its task in util/translate parses, and bad input in that service's error form (a 400 page, an
 * error code in the JSON, or a result frame without a result). A translation
 * is computed from the text: translate(text, to), ASCII letters rotated by a shift taken from the
 * target code, format arguments, escapes, tags and entities kept. Run on 127.0.0.1 at a free port;
 * point the tasks at it by setting AppSettings.serviceBaseUrl (preference "service_base_url") to
 * getBaseUrl(). More services are added with handle(path, handler), one handler per path.
 */
public class ServiceStandIn {

	private static final Pattern LANG = Pattern.compile("[a-z]{2,3}(-[A-Za-z]{2,4})?");
	private static final Pattern KEEP = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]|\\\\.|<[^>]*>|&#?\\w+;");
	private static final String JSON = "application/json; charset=utf-8";
	private static final String HTML = "text/html; charset=utf-8";
	private static final String BAD_REQUEST = "<!DOCTYPE html><html><title>Error 400 (Bad Request)</title><p>400. That's an error.</p></html>";

	private final HttpServer server;
	private final ExecutorService executor;
	private final SecureRandom random = new SecureRandom();
	// Bing session values and Google page session ids handed out by the pages
	private final Set<String> bingIg = ConcurrentHashMap.newKeySet();
	private final Map<String, String> bingKeys = new ConcurrentHashMap<>();
	private final Set<String> googleSids = ConcurrentHashMap.newKeySet();
	// the update server and binary mirrors (UpdateStandIn): setLatestVersion publishes a release
	public final UpdateStandIn updates;

	private ServiceStandIn() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		handle("/translate_a/single", this::google);
		handle("/api/v1/tr.json/translate", this::yandex);
		handle("/translator", this::bingPage);
		handle("/ttranslatev3", this::bing);
		handle("/", this::googlePage);
		handle("/_/TranslateWebserverUi/data/batchexecute", this::googleBatch);
		updates = UpdateStandIn.register(this);
	}

	/**
	 * Starts a server on 127.0.0.1 at a free port.
	 */
	public static ServiceStandIn start() throws IOException {
		ServiceStandIn standIn = new ServiceStandIn();
		standIn.server.start();
		return standIn;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/**
	 * "http://127.0.0.1:port", the value for AppSettings.serviceBaseUrl.
	 */
	public String getBaseUrl() {
		return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort();
	}

	/**
	 * Serves path and everything below it that no longer path claims; an error thrown by the
	 * handler becomes a 500.
	 */
	public void handle(String path, HttpHandler handler) {
		server.createContext(path, ex -> {
			try {
				handler.handle(ex);
			} catch (Exception e) {
				respond(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
			}
		});
	}

	/**
	 * The stand-in translation: ASCII letters rotated by 1 + (sum of the chars of to) % 25, so
	 * "de" rotates by 2 ("Hello" gives "Jgnnq"); format arguments (%1$s, %d), backslash escapes,
	 * tags and entities are kept as they are.
	 */
	public static String translate(String text, String to) {
		int sum = 0;
		for (int i = 0; i < to.length(); i++) sum += to.charAt(i);
		int shift = 1 + sum % 25;
		StringBuilder sb = new StringBuilder();
		Matcher m = KEEP.matcher(text);
		int last = 0;
		while (m.find()) {
			rotate(text, last, m.start(), shift, sb);
			sb.append(m.group());
			last = m.end();
		}
		rotate(text, last, text.length(), shift, sb);
		return sb.toString();
	}

	private static void rotate(String text, int start, int end, int shift, StringBuilder sb) {
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c >= 'a' && c <= 'z') c = (char) ('a' + (c - 'a' + shift) % 26);
			else if (c >= 'A' && c <= 'Z') c = (char) ('A' + (c - 'A' + shift) % 26);
			sb.append(c);
		}
	}

	private static boolean isLang(String code) {
		return code != null && LANG.matcher(code).matches();
	}

	// GET ?client=gtx&dt=t&sl=..&tl=..&q=..: [[[part, source part, null, null, 10], ...], null, "sl"]
	private void google(HttpExchange ex) throws IOException {
		Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
		String sl = q.get("sl"), tl = q.get("tl"), text = q.get("q");
		if (!ex.getRequestMethod().equals("GET") || !(isLang(sl) || "auto".equals(sl)) || !isLang(tl)) {
			respond(ex, 400, HTML, BAD_REQUEST);
			return;
		}
		String src = sl.equals("auto") ? "en" : sl;
		if (text == null || text.isEmpty()) {
			respond(ex, 200, JSON, "[null,null," + JSONObject.quote(src) + "]");
			return;
		}
		// one part a sentence, as the service splits them
		StringBuilder sb = new StringBuilder("[[");
		String[] parts = text.split("(?<=[.!?]\\s)");
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) sb.append(',');
			sb.append('[').append(JSONObject.quote(translate(parts[i], tl))).append(',')
				.append(JSONObject.quote(parts[i])).append(",null,null,10]");
		}
		sb.append("],null,").append(JSONObject.quote(src)).append(']');
		respond(ex, 200, JSON, sb.toString());
	}

	// POST srv, ucid, lang ("de" or "en-de"), text: {"code":200,"lang":..,"text":[..]}, else a code and message
	private void yandex(HttpExchange ex) throws IOException {
		if (!ex.getRequestMethod().equals("POST")) {
			respond(ex, 405, JSON, "{\"code\":405,\"message\":\"Method not allowed\"}");
			return;
		}
		Map<String, String> f = readForm(ex);
		String lang = f.get("lang"), text = f.get("text");
		if (lang == null || !lang.matches("([a-z]{2,3}-)?[a-z]{2,3}")) {
			respond(ex, 200, JSON, "{\"code\":501,\"message\":\"The specified translation direction is not supported\"}");
			return;
		}
		if (text == null) {
			respond(ex, 200, JSON, "{\"code\":502,\"message\":\"Invalid parameter: text\"}");
			return;
		}
		String to = lang.substring(lang.indexOf('-') + 1);
		String direction = lang.contains("-") ? lang : "en-" + lang;
		respond(ex, 200, JSON, "{\"code\":200,\"lang\":" + JSONObject.quote(direction) + ",\"text\":["
			+ JSONObject.quote(translate(text, to)) + "]}");
	}

	// the translator page: IG, data-iid and params_AbusePreventionHelper = [key, "token", 3600000]
	private void bingPage(HttpExchange ex) throws IOException {
		String ig = hex(16);
		String token = hex(12);
		String key = String.valueOf(System.currentTimeMillis());
		bingIg.add(ig);
		bingKeys.put(token, key);
		ex.getResponseHeaders().add("Set-Cookie", "MUID=" + hex(16) + "; path=/");
		ex.getResponseHeaders().add("Set-Cookie", "_EDGE_S=SID=" + hex(16) + "; path=/");
		respond(ex, 200, HTML, "<!DOCTYPE html><html><head><script>_G={IG:\"" + ig + "\"};</script></head><body>"
			+ "<div id=\"rich_tta\" data-iid=\"translator.5028\"></div><script>var params_AbusePreventionHelper = ["
			+ key + ",\"" + token + "\",3600000];</script></body></html>");
	}

	// POST ?isVertical=1&IG=..&IID=.. with fromLang, text, to, token, key
	private void bing(HttpExchange ex) throws IOException {
		Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
		Map<String, String> f = readForm(ex);
		String token = f.get("token"), key = f.get("key");
		if (!ex.getRequestMethod().equals("POST") || !bingIg.contains(String.valueOf(q.get("IG")))
				|| token == null || key == null || !key.equals(bingKeys.get(token))) {
			// an unknown or expired session
			respond(ex, 200, JSON, "{\"statusCode\":205}");
			return;
		}
		String from = f.get("fromLang"), to = f.get("to"), text = f.get("text");
		if (!(isLang(from) || "auto-detect".equals(from)) || !isLang(to) || text == null || text.isEmpty()) {
			respond(ex, 200, JSON, "{\"statusCode\":400}");
			return;
		}
		String src = from.equals("auto-detect") ? "en" : from;
		respond(ex, 200, JSON, "[{\"detectedLanguage\":{\"language\":" + JSONObject.quote(src) + ",\"score\":1.0},"
			+ "\"translations\":[{\"text\":" + JSONObject.quote(translate(text, to)) + ",\"to\":" + JSONObject.quote(to) + "}]}]");
	}

	// the web page: its data carries the session id (FdrFJe) and the build label (cfb2h)
	private void googlePage(HttpExchange ex) throws IOException {
		if (!ex.getRequestURI().getPath().equals("/")) {
			respond(ex, 404, HTML, "<!DOCTYPE html><html><title>Error 404 (Not Found)</title></html>");
			return;
		}
		String sid = String.valueOf(random.nextLong());
		googleSids.add(sid);
		ex.getResponseHeaders().add("Set-Cookie", "NID=" + hex(24) + "; path=/");
		respond(ex, 200, HTML, "<!DOCTYPE html><html><head><script>window.WIZ_global_data = {\"FdrFJe\":\"" + sid
			+ "\",\"cfb2h\":\"boq_translate-webserver_standin_p0\",\"eptZe\":\"/_/TranslateWebserverUi/\"};</script></head><body></body></html>");
	}

	/**
	 * POST ?rpcids=MkEWBc&f.sid=.. with f.req=[[["MkEWBc","[[text,from,to,true],[null]]",null,"generic"]]].
	 * The answer is ")]}'" and length-prefixed chunks; the wrb.fr chunk carries the result as a JSON
	 * string, or null and an error code for a language pair it cannot do.
	 */
	private void googleBatch(HttpExchange ex) throws IOException {
		Map<String, String> q = parseQuery(ex.getRequestURI().getRawQuery());
		Map<String, String> f = readForm(ex);
		String text, from, to;
		try {
			if (!ex.getRequestMethod().equals("POST") || !"MkEWBc".equals(q.get("rpcids")) || !googleSids.contains(String.valueOf(q.get("f.sid"))))
				throw new IllegalArgumentException();
			JSONArray call = new JSONArray(f.get("f.req")).getJSONArray(0).getJSONArray(0);
			if (!call.getString(0).equals("MkEWBc"))
				throw new IllegalArgumentException();
			JSONArray request = new JSONArray(call.getString(1)).getJSONArray(0);
			text = request.getString(0);
			from = request.getString(1);
			to = request.getString(2);
		} catch (Exception e) {
			respond(ex, 400, HTML, BAD_REQUEST);
			return;
		}
		String frame;
		if (!(isLang(from) || from.equals("auto")) || !isLang(to) || text.isEmpty()) {
			frame = "[[\"wrb.fr\",\"MkEWBc\",null,null,null,[3],\"generic\"],[\"di\",12],[\"af.httprm\",11,\"" + random.nextInt(Integer.MAX_VALUE) + "\",1]]";
		} else {
			String src = JSONObject.quote(from.equals("auto") ? "en" : from);
			String tr = JSONObject.quote(translate(text, to));
			String orig = JSONObject.quote(text);
			int len = text.length();
			String result = "[[null,null," + src + ",[[[0,[[[null," + len + "]],[true]]]]," + len + "],[[" + orig + ",null,null," + len + "]],null,null," + src + ",1],"
				+ "[[[null,null,null,null,null,[[" + tr + ",null,null,null,[[" + tr + ",[2]]]]]]]," + JSONObject.quote(to) + ",1," + src + ",["
				+ orig + "," + JSONObject.quote(from) + "," + JSONObject.quote(to) + ",true]]," + src + "]";
			frame = "[[\"wrb.fr\",\"MkEWBc\"," + JSONObject.quote(result) + ",null,null,null,\"generic\"],[\"di\",24],[\"af.httprm\",23,\""
				+ random.nextInt(Integer.MAX_VALUE) + "\",1]]";
		}
		String end = "[[\"e\",4,null,null," + (frame.length() + 40) + "]]";
		respond(ex, 200, JSON, ")]}'\n\n" + (frame.length() + 1) + "\n" + frame + "\n" + (end.length() + 1) + "\n" + end + "\n");
	}

	private String hex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) sb.append(String.format("%02X", random.nextInt(256)));
		return sb.toString();
	}

	public static Map<String, String> parseQuery(String raw) {
		Map<String, String> map = new LinkedHashMap<>();
		if (raw == null || raw.isEmpty()) return map;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return map;
	}

	/**
	 * The x-www-form-urlencoded request body as a map.
	 */
	public static Map<String, String> readForm(HttpExchange ex) throws IOException {
		return parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	public static void respond(HttpExchange ex, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
