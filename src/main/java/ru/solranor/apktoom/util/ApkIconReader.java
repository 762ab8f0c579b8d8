/*
 * Converts a vector image between SVG text and Android vector drawable XML, keeping both texts
 * plus the pixel size read from the root element. Each constructor hands raw bytes to read, which
 * checks the root tag name and runs one of two streaming converters built on a namespace-aware
 * pull parser; any exception clears both texts so isVector reports false. The converters share the
 * width and height fields, which they set on meeting the root, and the small number and colour
 * helpers at the end. getImage draws the SVG text scaled so its longer side falls between 48 and
 * 512, and colour references are looked up once in the project's colors.xml.
 */
package ru.solranor.apktoom.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads a vector image, an SVG or an Android vector drawable in text XML, and holds it in both
 * forms: the SVG text (getImagePath; the preview and the thumbnails render it) and the vector
 * drawable text (getXmlContent), each converted from the other. Compiled (binary) XML is not read
 * here; BitmapUtils.loadBinaryDrawable handles it. A source that is neither gives isVector() false.
 *
 * Vector to SVG covers groups and their transforms, paths with fill and stroke, and clip paths;
 * gradients are left out. SVG to vector covers g, path, rect, circle, ellipse, line, polyline and
 * polygon with their presentation attributes and style; defs, text, images and CSS classes are
 * left out.
 */
public class ApkIconReader {

	/**
	 * Vector attributes are looked up in this namespace first and then without one, so both
	 * prefixed and unprefixed attributes are read.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private final Context context;
	private File file;
	/**
	 * SVG text; null when reading failed or the root was neither svg nor vector.
	 */
	private String svg;
	private String xml;
	/**
	 * Set by whichever converter ran, rounded to whole pixels; stays 0 when the source gives no
	 * usable size, which makes isValid false.
	 */
	private int width;
	private int height;
	/**
	 * Which form was the source; read sets at most one of the two.
	 */
	private boolean svgSource;
	private boolean xmlSource;

	/**
	 * The file is kept so projectColors can find colors.xml beside it; a failure to open or read
	 * leaves both texts null through clear.
	 */
	public ApkIconReader(Context context, File file) {
		this.context = context;
		this.file = file;
		try {
			InputStream in = new FileInputStream(file);
			try {
				read(org.b.a.a.f.b(in));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			clear();
		}
	}

	public ApkIconReader(Context context, byte[] data) {
		this.context = context;
		read(data);
	}

	/**
	 * The stream is left open; the caller closes it.
	 */
	public ApkIconReader(Context context, InputStream in) {
		this.context = context;
		try {
			read(org.b.a.a.f.b(in));
		} catch (Exception e) {
			clear();
		}
	}

	/**
	 * Width and height are left as they are, but isValid still returns false because isVector
	 * does.
	 */
	private void clear() {
		svg = null;
		xml = null;
		svgSource = false;
		xmlSource = false;
	}

	/**
	 * Bytes are decoded as UTF-8 whatever the XML declaration says. A root other than svg or
	 * vector, or no element at all, leaves both texts null without an error; an exception in a
	 * converter clears the text assigned just before it.
	 */
	private void read(byte[] data) {
		try {
			String text = new String(data, StandardCharsets.UTF_8);
			String root = rootName(text);
			if ("svg".equals(root)) {
				svg = text;
				xml = svgToVector(text);
				svgSource = true;
			} else if ("vector".equals(root)) {
				xml = text;
				svg = vectorToSvg(text);
				xmlSource = true;
			}
		} catch (Exception e) {
			clear();
		}
	}

	public boolean isVector() {
		return svgSource || xmlSource;
	}

	/**
	 * getImage relies on this check, which also rules out a division by a zero longer side.
	 */
	public boolean isValid() {
		return isVector() && width > 0 && height > 0;
	}

	public boolean isSvg() {
		return svgSource;
	}

	public boolean isXml() {
		return xmlSource;
	}

	public File getFile() {
		return file;
	}

	/**
	 * The image as SVG text (not a path: the name is the one the callers use).
	 */
	public String getImagePath() {
		return svg;
	}

	public String getXmlContent() {
		return xml;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The image drawn at its own size, with the longer side kept between 48 and 512 pixels; null
	 * when it cannot be drawn.
	 */
	public Bitmap getImage() {
		if (!isValid()) return null;
		try {
			float scale = 1;
			int longer = Math.max(width, height);
			// For example 24x24 gives scale 2 and a 48x48 bitmap; 1024x256 gives scale 0.5 and
			// 512x128. The size of 1 is a floor after rounding.
			if (longer < 48) scale = 48f / longer;
			else if (longer > 512) scale = 512f / longer;
			return BitmapUtils.renderSvgBitmap(svg, Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)));
		} catch (Exception e) {
			return null;
		}
	}

	private static XmlPullParser parser(String text) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// Namespace processing lets getAttributeValue match android: prefixed attributes by the
		// namespace URI in attr.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), "UTF-8");
		return parser;
	}

	private static String rootName(String text) throws Exception {
		XmlPullParser parser = parser(text);
		int type;
		// Skips the prolog, comments and doctype; returns the local name of the first element, or
		// null when the document has none.
		while ((type = parser.next()) != XmlPullParser.START_TAG) {
			if (type == XmlPullParser.END_DOCUMENT) return null;
		}
		return parser.getName();
	}

	// ---- vector drawable -> SVG

	private String vectorToSvg(String text) throws Exception {
		XmlPullParser parser = parser(text);
		StringBuilder out = new StringBuilder();
		// per open element: how many </g> its end tag closes
		Deque<Integer> open = new ArrayDeque<>();
		// Numbers clip paths so each gets its own id within one output document.
		int clipId = 0;
		int type;
		while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				int close = 0;
				// Only the outermost vector element opens the svg element.
				if (name.equals("vector") && open.isEmpty()) {
					float vw = number(attr(parser, "viewportWidth"), 0);
					float vh = number(attr(parser, "viewportHeight"), 0);
					// Size defaults to the viewport, and the viewport to the size: width="48dp"
					// with viewportWidth="24" gives width 48 and viewBox 0 0 24, since number
					// reads "48dp" as 48.
					width = Math.round(number(attr(parser, "width"), vw));
					height = Math.round(number(attr(parser, "height"), vh));
					if (vw <= 0) vw = width;
					if (vh <= 0) vh = height;
					out.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width)
						.append("\" height=\"").append(height).append("\" viewBox=\"0 0 ")
						.append(num(vw)).append(' ').append(num(vh)).append("\">\n");
					// A vector-level alpha becomes an opacity group that the vector's own end tag
					// closes.
					float alpha = number(attr(parser, "alpha"), 1);
					if (alpha < 1) {
						out.append("<g opacity=\"").append(num(alpha)).append("\">\n");
						close = 1;
					}
				} else if (name.equals("group")) {
					float px = number(attr(parser, "pivotX"), 0);
					float py = number(attr(parser, "pivotY"), 0);
					// A vector group scales and rotates about its pivot, then translates; in SVG
					// that is translate(t+p) rotate scale translate(-p). Example: pivotX=12 and
					// rotation 90 give translate(12,0) rotate(90) scale(1,1) translate(-12,0).
					float tx = number(attr(parser, "translateX"), 0) + px;
					float ty = number(attr(parser, "translateY"), 0) + py;
					float rotation = number(attr(parser, "rotation"), 0);
					float sx = number(attr(parser, "scaleX"), 1);
					float sy = number(attr(parser, "scaleY"), 1);
					out.append("<g transform=\"translate(").append(num(tx)).append(',').append(num(ty)).append(") rotate(")
						.append(num(rotation)).append(") scale(").append(num(sx)).append(',').append(num(sy))
						.append(") translate(").append(num(-px)).append(',').append(num(-py)).append(")\">\n");
					close = 1;
				} else if (name.equals("clip-path")) {
					// the clip applies to what follows it in the same group
					String id = "clip" + (++clipId);
					out.append("<clipPath id=\"").append(id).append("\"><path d=\"").append(escape(attr(parser, "pathData")))
						.append("\"/></clipPath>\n<g clip-path=\"url(#").append(id).append(")\">\n");
					// The clip's g must stay open until the enclosing element ends, so the
					// parent's close count is raised by one; the clip-path element itself pushes 0
					// below.
					if (!open.isEmpty()) {
						open.push(open.pop() + 1);
					}
				} else if (name.equals("path")) {
					out.append("<path d=\"").append(escape(attr(parser, "pathData"))).append('"');
					String fill = attr(parser, "fillColor");
					int fillColor = fill != null ? resolveColor(fill, 0) : 0;
					float fillAlpha = number(attr(parser, "fillAlpha"), 1);
					// A missing fill or one with a zero alpha byte is written as none, since SVG
					// would otherwise fill black by default.
					if (fill == null || (fillColor >>> 24) == 0) {
						out.append(" fill=\"none\"");
					} else {
						appendPaint(out, "fill", fillColor, fillAlpha);
						if ("evenOdd".equals(attr(parser, "fillType"))) out.append(" fill-rule=\"evenodd\"");
					}
					String stroke = attr(parser, "strokeColor");
					float strokeWidth = number(attr(parser, "strokeWidth"), 0);
					// A stroke is drawn only with a positive width, because a vector path's stroke
					// width defaults to 0.
					if (stroke != null && strokeWidth > 0) {
						appendPaint(out, "stroke", resolveColor(stroke, 0), number(attr(parser, "strokeAlpha"), 1));
						out.append(" stroke-width=\"").append(num(strokeWidth)).append('"');
						String cap = attr(parser, "strokeLineCap");
						if (cap != null) out.append(" stroke-linecap=\"").append(cap).append('"');
						String join = attr(parser, "strokeLineJoin");
						if (join != null) out.append(" stroke-linejoin=\"").append(join).append('"');
						String miter = attr(parser, "strokeMiterLimit");
						if (miter != null) out.append(" stroke-miterlimit=\"").append(num(number(miter, 4))).append('"');
					}
					out.append("/>\n");
				}
				// Every start tag pushes exactly one count, including unknown elements with 0, so
				// each end tag pops the count of its own element.
				open.push(close);
			} else if (type == XmlPullParser.END_TAG) {
				// The emptiness check only guards against an end tag with no matching push.
				int close = open.isEmpty() ? 0 : open.pop();
				for (int i = 0; i < close; i++) out.append("</g>\n");
			}
		}
		return out.append("</svg>\n").toString();
	}

	private static String attr(XmlPullParser parser, String name) {
		String value = parser.getAttributeValue(ANDROID_NS, name);
		return value != null ? value : parser.getAttributeValue(null, name);
	}

	private static void appendPaint(StringBuilder out, String what, int color, float alpha) {
		// The colour's own alpha byte is multiplied by the separate alpha: #80ff0000 with alpha
		// 0.5 gives fill #ff0000 and opacity 128/255*0.5, written as 0.251.
		out.append(' ').append(what).append("=\"").append(String.format("#%06x", color & 0xffffff)).append('"');
		float opacity = ((color >>> 24) / 255f) * alpha;
		if (opacity < 1) out.append(' ').append(what).append("-opacity=\"").append(num(opacity)).append('"');
	}

	/**
	 * A colour value of a vector drawable: "#rgb", "#argb", "#rrggbb", "#aarrggbb", a framework
	 * colour, or a colour of the project the file lies in (res/values/colors.xml). What cannot be
	 * resolved, such as a theme attribute, is drawn black.
	 */
	private int resolveColor(String value, int depth) {
		value = value.trim();
		try {
			if (value.startsWith("#")) return parseHexColor(value);
			if (value.startsWith("@android:color/")) {
				Resources res = context.getResources();
				// substring(15) removes the "@android:color/" prefix to get the framework colour
				// name; an unknown name falls through to black.
				int id = res.getIdentifier(value.substring(15), "color", "android");
				if (id != 0) return res.getColor(id);
			} else if (value.startsWith("@color/") && depth < 8) {
				String found = projectColors().get(value.substring(7));
				if (found != null) return resolveColor(found, depth + 1);
			}
		} catch (Exception e) {
		}
		return 0xff000000;
	}

	/**
	 * Lazily filled map from colour name to raw value; left empty when no colors.xml is found or
	 * it fails to parse.
	 */
	private Map<String, String> colors;

	private Map<String, String> projectColors() {
		if (colors == null) {
			colors = new HashMap<>();
			// The file's grandparent is the resource folder: for res/drawable/icon.xml this looks
			// for res/values/colors.xml.
			File res = file != null && file.getParentFile() != null ? file.getParentFile().getParentFile() : null;
			File values = res != null ? new File(res, "values/colors.xml") : null;
			if (values != null && values.isFile()) {
				try {
					InputStream in = new FileInputStream(values);
					String text;
					try {
						text = new String(org.b.a.a.f.b(in), StandardCharsets.UTF_8);
					} finally {
						in.close();
					}
					XmlPullParser parser = parser(text);
					int type;
					while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
						if (type == XmlPullParser.START_TAG && parser.getName().equals("color")) {
							String name = parser.getAttributeValue(null, "name");
							// nextText reads the element's text; a later colour with the same name
							// replaces an earlier one, and resolveColor trims the value.
							String value = parser.nextText();
							if (name != null) colors.put(name, value);
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return colors;
	}

	private static int parseHexColor(String value) {
		String hex = value.substring(1);
		// Short forms have each digit doubled: "#f80" becomes "ff8800" and then the opaque
		// 0xffff8800.
		if (hex.length() == 3 || hex.length() == 4) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < hex.length(); i++) sb.append(hex.charAt(i)).append(hex.charAt(i));
			hex = sb.toString();
		}
		// Parsing as long accepts eight digits above 0x7fffffff; the int cast keeps the same 32
		// bits. Other lengths throw, which the callers catch.
		long color = Long.parseLong(hex, 16);
		if (hex.length() == 6) color |= 0xff000000L;
		else if (hex.length() != 8) throw new NumberFormatException(value);
		return (int) color;
	}

	// ---- SVG -> vector drawable

	private static final String[] INHERITED = {
		"fill", "stroke", "stroke-width", "fill-opacity", "stroke-opacity", "fill-rule",
		"stroke-linecap", "stroke-linejoin", "stroke-miterlimit"
	};

	/**
	 * These elements and everything inside them are dropped.
	 */
	private static final String[] SKIPPED = {
		"defs", "clipPath", "mask", "symbol", "linearGradient", "radialGradient", "pattern",
		"style", "title", "desc", "metadata", "text", "marker", "filter"
	};

	private String svgToVector(String text) throws Exception {
		XmlPullParser parser = parser(text);
		StringBuilder body = new StringBuilder();
		// per open element: its inherited properties, its opacity, and how many </group> it closes
		Deque<Map<String, String>> styles = new ArrayDeque<>();
		Deque<Float> opacities = new ArrayDeque<>();
		Deque<Integer> closes = new ArrayDeque<>();
		// The root style starts with a black fill, SVG's initial fill; the other inherited
		// properties start absent.
		Map<String, String> initial = new HashMap<>();
		initial.put("fill", "#000000");
		styles.push(initial);
		opacities.push(1f);
		float vw = 0, vh = 0;
		// While skip is positive, start and end tags only change its depth and leave the three
		// stacks untouched, so they stay in step.
		int skip = 0;
		// Starts at one tab because the output sits inside the vector element.
		int indent = 1;
		int type;
		while ((type = parser.next()) != XmlPullParser.END_DOCUMENT) {
			if (type == XmlPullParser.START_TAG) {
				String name = parser.getName();
				if (skip > 0 || contains(SKIPPED, name)) {
					skip++;
					continue;
				}
				// The parent's inherited properties are copied and the element's own values
				// override them.
				Map<String, String> style = new HashMap<>(styles.peek());
				Map<String, String> own = ownStyle(parser);
				for (String key : INHERITED) {
					if (own.containsKey(key)) style.put(key, own.get(key));
				}
				// Opacity multiplies down the tree: a group with 0.5 around a path with 0.5 gives
				// 0.25.
				float opacity = opacities.peek() * number(own.get("opacity"), 1);
				int close = 0;
				// Only the outermost svg sets the viewport; a nested svg goes through the else
				// branch like a group.
				if (name.equals("svg") && closes.isEmpty()) {
					float[] box = numbers(parser.getAttributeValue(null, "viewBox"));
					float w = length(parser.getAttributeValue(null, "width"));
					float h = length(parser.getAttributeValue(null, "height"));
					// viewBox="0 0 24 24" with width="48" gives viewport 24 and size 48; a
					// percentage width reads as 0 and the size falls back to the viewport.
					if (box.length == 4) {
						vw = box[2];
						vh = box[3];
					} else {
						vw = w;
						vh = h;
					}
					width = Math.round(w > 0 ? w : vw);
					height = Math.round(h > 0 ? h : vh);
					// A viewBox origin other than zero is moved to zero by a group: viewBox "10 10
					// 24 24" gives translateX -10 and translateY -10.
					if (box.length == 4 && (box[0] != 0 || box[1] != 0)) {
						body.append(tabs(indent)).append("<group android:translateX=\"").append(num(-box[0]))
							.append("\" android:translateY=\"").append(num(-box[1])).append("\">\n");
						indent++;
						close++;
					}
				} else {
					String transform = parser.getAttributeValue(null, "transform");
					if (transform != null) {
						// Each transform of the list gets its own nested group, all closed by this
						// element's end tag.
						for (String group : transformGroups(transform)) {
							body.append(tabs(indent)).append("<group").append(group).append(">\n");
							indent++;
							close++;
						}
					}
					// For g and other non-shapes shapePath returns null and nothing is written
					// here.
					String d = shapePath(name, parser);
					if (d != null && d.trim().length() > 0) {
						appendPath(body, tabs(indent), d, style, opacity);
					}
				}
				styles.push(style);
				opacities.push(opacity);
				closes.push(close);
			} else if (type == XmlPullParser.END_TAG) {
				if (skip > 0) {
					skip--;
					continue;
				}
				styles.pop();
				opacities.pop();
				// The root svg's count closes the origin group, if one was opened.
				int close = closes.pop();
				for (int i = 0; i < close; i++) {
					indent--;
					body.append(tabs(indent)).append("</group>\n");
				}
			}
		}
		// The size is written in dp and the viewport from the viewBox or the size.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
			+ "<vector\n\txmlns:android=\"http://schemas.android.com/apk/res/android\""
			+ "\n\tandroid:width=\"" + width + "dp\""
			+ "\n\tandroid:height=\"" + height + "dp\""
			+ "\n\tandroid:viewportWidth=\"" + num(vw) + "\""
			+ "\n\tandroid:viewportHeight=\"" + num(vh) + "\">\n"
			+ body + "</vector>\n";
	}

	/**
	 * Names are read with namespace processing on, so a prefixed attribute is stored under its
	 * local name.
	 */
	private static Map<String, String> ownStyle(XmlPullParser parser) {
		Map<String, String> own = new HashMap<>();
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			own.put(parser.getAttributeName(i), parser.getAttributeValue(i).trim());
		}
		String style = own.get("style");
		if (style != null) {
			for (String item : style.split(";")) {
				int colon = item.indexOf(':');
				// Declarations from style are put after the attributes and so override them; items
				// without a name before the colon are ignored.
				if (colon > 0) own.put(item.substring(0, colon).trim(), item.substring(colon + 1).trim());
			}
		}
		return own;
	}

	private static String shapePath(String name, XmlPullParser parser) {
		if (name.equals("path")) return parser.getAttributeValue(null, "d");
		if (name.equals("rect")) {
			float x = length(parser.getAttributeValue(null, "x"));
			float y = length(parser.getAttributeValue(null, "y"));
			float w = length(parser.getAttributeValue(null, "width"));
			float h = length(parser.getAttributeValue(null, "height"));
			// A rect with no positive width or height draws nothing.
			if (w <= 0 || h <= 0) return null;
			String rxs = parser.getAttributeValue(null, "rx");
			String rys = parser.getAttributeValue(null, "ry");
			// A missing rx takes ry and the other way round, then each is clamped to half the
			// side: w=10, h=4, rx=3 gives rx 3 and ry 2.
			float rx = length(rxs != null ? rxs : rys);
			float ry = length(rys != null ? rys : rxs);
			rx = Math.min(rx, w / 2);
			ry = Math.min(ry, h / 2);
			if (rx <= 0 || ry <= 0) {
				return "M" + num(x) + "," + num(y) + "h" + num(w) + "v" + num(h) + "h" + num(-w) + "Z";
			}
			// Each corner is a small clockwise arc, from the end of one edge to the start of the
			// next.
			String arc = "A" + num(rx) + "," + num(ry) + " 0 0 1 ";
			return "M" + num(x + rx) + "," + num(y) + "H" + num(x + w - rx) + arc + num(x + w) + "," + num(y + ry)
				+ "V" + num(y + h - ry) + arc + num(x + w - rx) + "," + num(y + h)
				+ "H" + num(x + rx) + arc + num(x) + "," + num(y + h - ry)
				+ "V" + num(y + ry) + arc + num(x + rx) + "," + num(y) + "Z";
		}
		if (name.equals("circle") || name.equals("ellipse")) {
			float cx = length(parser.getAttributeValue(null, "cx"));
			float cy = length(parser.getAttributeValue(null, "cy"));
			float rx, ry;
			if (name.equals("circle")) {
				rx = ry = length(parser.getAttributeValue(null, "r"));
			} else {
				rx = length(parser.getAttributeValue(null, "rx"));
				ry = length(parser.getAttributeValue(null, "ry"));
			}
			if (rx <= 0 || ry <= 0) return null;
			// The ellipse is drawn as two half arcs, left point to right point and back.
			String arc = "A" + num(rx) + "," + num(ry) + " 0 1 0 ";
			return "M" + num(cx - rx) + "," + num(cy) + arc + num(cx + rx) + "," + num(cy) + arc + num(cx - rx) + "," + num(cy) + "Z";
		}
		if (name.equals("line")) {
			return "M" + num(length(parser.getAttributeValue(null, "x1"))) + "," + num(length(parser.getAttributeValue(null, "y1")))
				+ "L" + num(length(parser.getAttributeValue(null, "x2"))) + "," + num(length(parser.getAttributeValue(null, "y2")));
		}
		if (name.equals("polyline") || name.equals("polygon")) {
			float[] p = numbers(parser.getAttributeValue(null, "points"));
			// Fewer than two points draws nothing; a trailing odd coordinate is dropped by the
			// loop below.
			if (p.length < 4) return null;
			StringBuilder sb = new StringBuilder("M").append(num(p[0])).append(',').append(num(p[1]));
			for (int i = 2; i + 1 < p.length; i += 2) {
				sb.append('L').append(num(p[i])).append(',').append(num(p[i + 1]));
			}
			if (name.equals("polygon")) sb.append('Z');
			return sb.toString();
		}
		return null;
	}

	private static void appendPath(StringBuilder body, String tabs, String d, Map<String, String> style, float opacity) {
		body.append(tabs).append("<path\n").append(tabs).append("\tandroid:pathData=\"").append(escape(d.trim())).append('"');
		// A null fill writes no fillColor, and a vector path then has no fill.
		Integer fill = svgColor(style.get("fill"));
		if (fill != null) {
			// Colour alpha times fill-opacity times the inherited opacity: #ff0000 with
			// fill-opacity 0.5 in a 0.5 group gives 0.25, alpha byte 64, #40ff0000.
			float alpha = (fill >>> 24) / 255f * number(style.get("fill-opacity"), 1) * opacity;
			body.append('\n').append(tabs).append("\tandroid:fillColor=\"").append(String.format("#%08x", withAlpha(fill, alpha))).append('"');
			if ("evenodd".equals(style.get("fill-rule"))) {
				body.append('\n').append(tabs).append("\tandroid:fillType=\"evenOdd\"");
			}
		}
		Integer stroke = svgColor(style.get("stroke"));
		// SVG's stroke width defaults to 1 when a stroke is set but its width is not.
		float strokeWidth = length(style.containsKey("stroke-width") ? style.get("stroke-width") : "1");
		if (stroke != null && strokeWidth > 0) {
			float alpha = (stroke >>> 24) / 255f * number(style.get("stroke-opacity"), 1) * opacity;
			body.append('\n').append(tabs).append("\tandroid:strokeColor=\"").append(String.format("#%08x", withAlpha(stroke, alpha))).append('"');
			body.append('\n').append(tabs).append("\tandroid:strokeWidth=\"").append(num(strokeWidth)).append('"');
			String cap = style.get("stroke-linecap");
			// Only cap and join values the vector format names are copied.
			if ("round".equals(cap) || "square".equals(cap) || "butt".equals(cap)) {
				body.append('\n').append(tabs).append("\tandroid:strokeLineCap=\"").append(cap).append('"');
			}
			String join = style.get("stroke-linejoin");
			if ("round".equals(join) || "bevel".equals(join) || "miter".equals(join)) {
				body.append('\n').append(tabs).append("\tandroid:strokeLineJoin=\"").append(join).append('"');
			}
			if (style.containsKey("stroke-miterlimit")) {
				body.append('\n').append(tabs).append("\tandroid:strokeMiterLimit=\"").append(num(number(style.get("stroke-miterlimit"), 4))).append('"');
			}
		}
		body.append(" />\n");
	}

	private static int withAlpha(int color, float alpha) {
		// Alpha is clamped to 0..1 before being scaled to a byte.
		int a = Math.round(Math.max(0, Math.min(1, alpha)) * 255);
		return (a << 24) | (color & 0xffffff);
	}

	/**
	 * Parallel to COLOR_VALUES: the name at index i has the value at index i, so both lists must
	 * keep the same length and order.
	 */
	private static final String[] COLOR_NAMES = {
		"black", "white", "red", "lime", "blue", "yellow", "cyan", "aqua", "magenta", "fuchsia",
		"silver", "gray", "grey", "maroon", "olive", "green", "purple", "teal", "navy", "orange"
	};
	private static final int[] COLOR_VALUES = {
		0x000000, 0xffffff, 0xff0000, 0x00ff00, 0x0000ff, 0xffff00, 0x00ffff, 0x00ffff, 0xff00ff, 0xff00ff,
		0xc0c0c0, 0x808080, 0x808080, 0x800000, 0x808000, 0x008000, 0x800080, 0x008080, 0x000080, 0xffa500
	};

	/**
	 * An SVG paint as ARGB, or null for none and for what is not drawn here (gradients and other
	 * references).
	 */
	private static Integer svgColor(String value) {
		if (value == null) return null;
		value = value.trim();
		try {
			if (value.startsWith("#")) {
				// Only #rgb and #rrggbb are read; a hex paint of any other length is taken as
				// opaque black.
				return parseHexColor(value.length() == 4 || value.length() == 7 ? value : "#000000");
			}
			if (value.startsWith("rgb(")) {
				// Percentages are scaled by 2.55 and each part clamped to 0..255: rgb(100%,0,50%)
				// gives 255, 0, 128.
				String[] parts = value.substring(4, value.indexOf(')')).split(",");
				int rgb = 0;
				for (String part : parts) {
					part = part.trim();
					int c = part.endsWith("%") ? Math.round(Float.parseFloat(part.substring(0, part.length() - 1)) * 2.55f) : Integer.parseInt(part);
					rgb = (rgb << 8) | Math.max(0, Math.min(255, c));
				}
				return 0xff000000 | rgb;
			}
			// currentColor is drawn black.
			if (value.equals("currentColor")) return 0xff000000;
			String lower = value.toLowerCase(Locale.US);
			for (int i = 0; i < COLOR_NAMES.length; i++) {
				if (COLOR_NAMES[i].equals(lower)) return 0xff000000 | COLOR_VALUES[i];
			}
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * One vector group per transform of the list, outermost first, as attribute text.
	 */
	private static List<String> transformGroups(String transform) {
		List<String> groups = new ArrayList<>();
		// Matches each name(arguments) item of the list in order.
		Matcher m = Pattern.compile("(\\w+)\\s*\\(([^)]*)\\)").matcher(transform);
		while (m.find()) {
			String op = m.group(1);
			float[] v = numbers(m.group(2));
			if (v.length == 0) continue;
			StringBuilder g = new StringBuilder();
			if (op.equals("translate")) {
				// A missing second value defaults to 0 for translate and to the first value for
				// scale.
				g.append(" android:translateX=\"").append(num(v[0])).append("\" android:translateY=\"").append(num(v.length > 1 ? v[1] : 0)).append('"');
			} else if (op.equals("scale")) {
				g.append(" android:scaleX=\"").append(num(v[0])).append("\" android:scaleY=\"").append(num(v.length > 1 ? v[1] : v[0])).append('"');
			} else if (op.equals("rotate")) {
				g.append(" android:rotation=\"").append(num(v[0])).append('"');
				// rotate(a, cx, cy) keeps its centre as the pivot.
				if (v.length > 2) {
					g.append(" android:pivotX=\"").append(num(v[1])).append("\" android:pivotY=\"").append(num(v[2])).append('"');
				}
			} else if (op.equals("matrix") && v.length == 6) {
				// translation, rotation and scale of the matrix; a skew is not kept
				float sx = (float) Math.hypot(v[0], v[1]);
				// scaleY comes from the determinant over scaleX: matrix(2,0,0,3,5,6) gives scale 2
				// and 3, rotation 0, and a translate(5,6) group added first, outside the rotation
				// and scale.
				float sy = sx == 0 ? 0 : (v[0] * v[3] - v[1] * v[2]) / sx;
				float rotation = (float) Math.toDegrees(Math.atan2(v[1], v[0]));
				groups.add(" android:translateX=\"" + num(v[4]) + "\" android:translateY=\"" + num(v[5]) + "\"");
				g.append(" android:rotation=\"").append(num(rotation)).append("\" android:scaleX=\"").append(num(sx))
					.append("\" android:scaleY=\"").append(num(sy)).append('"');
			} else {
				// Unknown operations, and a matrix without six numbers, add no group.
				continue;
			}
			groups.add(g.toString());
		}
		return groups;
	}

	// ---- numbers and text

	private static boolean contains(String[] list, String value) {
		for (String item : list) {
			if (item.equals(value)) return true;
		}
		return false;
	}

	/**
	 * Accepts integers, decimals, a leading dot and an exponent, with an optional sign.
	 */
	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");

	/**
	 * The leading number of a value such as "24dp" or "12px"; def when there is none or the value
	 * is a percentage or a reference.
	 */
	private static float number(String value, float def) {
		if (value == null || value.endsWith("%")) return def;
		Matcher m = NUMBER.matcher(value.trim());
		// Only a number at the start counts: "24dp" gives 24, "abc" gives def.
		if (m.lookingAt()) {
			try {
				return Float.parseFloat(m.group());
			} catch (NumberFormatException e) {
			}
		}
		return def;
	}

	private static float length(String value) {
		return number(value, 0);
	}

	private static float[] numbers(String value) {
		if (value == null) return new float[0];
		List<Float> list = new ArrayList<>();
		Matcher m = NUMBER.matcher(value);
		while (m.find()) list.add(Float.parseFloat(m.group()));
		float[] result = new float[list.size()];
		for (int i = 0; i < result.length; i++) result[i] = list.get(i);
		return result;
	}

	private static String num(float value) {
		// Whole values lose the decimal part; others get four decimals with trailing zeros
		// removed: 2.5 gives "2.5", 0.00001 gives "0".
		if (value == (long) value) return Long.toString((long) value);
		String s = String.format(Locale.US, "%.4f", value);
		s = s.replaceAll("0+$", "");
		return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
	}

	private static String tabs(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) sb.append('\t');
		return sb.toString();
	}

	private static String escape(String text) {
		// Escapes text for a double-quoted attribute; null becomes empty, so a missing pathData
		// gives an empty d.
		if (text == null) return "";
		return text.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
	}
}
