package ru.solranor.apktoom.util;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Traces a bitmap into filled vector paths: the pixels are quantized to a palette (refined by a few
 * k-means passes), and the outline of each colour's regions becomes one path of straight
 * horizontal and vertical segments along the pixel edges. Outer outlines run clockwise and holes
 * counter-clockwise, so the paths fill correctly with the default non-zero rule.
 */
public class ImageQuantizer {

	/**
	 * count RGBA colours: a grey ramp below 8, else the RGB cube spread evenly with greys for the
	 * rest; the last entry is fully transparent, for the transparent pixels.
	 */
	public static byte[][] createPalette(int count) {
		count = Math.max(2, Math.min(256, count));
		byte[][] palette = new byte[count][];
		int opaque = count - 1;
		int filled = 0;
		if (opaque >= 8) {
			int side = (int) Math.floor(Math.cbrt(opaque) + 1e-9);
			int step = 255 / (side - 1);
			for (int r = 0; r < side; r++) {
				for (int g = 0; g < side; g++) {
					for (int b = 0; b < side; b++) {
						palette[filled++] = rgba(r * step, g * step, b * step, 255);
					}
				}
			}
		}
		int rest = opaque - filled;
		for (int i = 0; i < rest; i++) {
			int v = rest == 1 ? 128 : i * 255 / (rest - 1);
			palette[filled++] = rgba(v, v, v, 255);
		}
		palette[filled] = rgba(0, 0, 0, 0);
		return palette;
	}

	/**
	 * Options: "numberofcolors" (palette size when palette is null, default 16) and
	 * "colorquantcycles" (refinement passes, default 3). Fully transparent colours give no path.
	 */
	public static List<VectorPath> trace(Bitmap bitmap, HashMap<String, Float> options, byte[][] palette) {
		if (palette == null) {
			palette = createPalette(option(options, "numberofcolors", 16));
		}
		int cycles = option(options, "colorquantcycles", 3);
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int[] pixels = new int[w * h];
		bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
		int n = palette.length;
		int[][] colors = new int[n][4];
		for (int i = 0; i < n; i++) {
			for (int c = 0; c < 4; c++) {
				colors[i][c] = palette[i][c] & 0xff;
			}
		}
		int[] layer = new int[pixels.length];
		for (int cycle = 0; cycle <= cycles; cycle++) {
			assign(pixels, colors, layer);
			if (cycle == cycles) {
				break;
			}
			long[][] sums = new long[n][5];
			for (int i = 0; i < pixels.length; i++) {
				int p = pixels[i];
				long[] s = sums[layer[i]];
				s[0] += (p >> 16) & 0xff;
				s[1] += (p >> 8) & 0xff;
				s[2] += p & 0xff;
				s[3] += p >>> 24;
				s[4]++;
			}
			for (int k = 0; k < n; k++) {
				if (sums[k][4] > 0) {
					for (int c = 0; c < 4; c++) {
						colors[k][c] = (int) (sums[k][c] / sums[k][4]);
					}
				}
			}
		}
		List<List<Integer>> members = new ArrayList<>();
		for (int k = 0; k < n; k++) {
			members.add(new ArrayList<Integer>());
		}
		for (int i = 0; i < pixels.length; i++) {
			members.get(layer[i]).add(i);
		}
		List<VectorPath> paths = new ArrayList<>();
		for (int k = 0; k < n; k++) {
			if (members.get(k).isEmpty() || colors[k][3] == 0) {
				continue;
			}
			String color = String.format("%02x%02x%02x%02x", colors[k][3], colors[k][0], colors[k][1], colors[k][2]);
			paths.add(new VectorPath(color, outline(members.get(k), layer, k, w, h)));
		}
		return paths;
	}

	private static int option(HashMap<String, Float> options, String key, int def) {
		Float value = options == null ? null : options.get(key);
		return value == null ? def : value.intValue();
	}

	private static byte[] rgba(int r, int g, int b, int a) {
		return new byte[] { (byte) r, (byte) g, (byte) b, (byte) a };
	}

	// Nearest palette entry of each pixel by RGBA distance; each distinct colour is looked up once
	private static void assign(int[] pixels, int[][] colors, int[] layer) {
		Map<Integer, Integer> cache = new HashMap<>();
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			Integer known = cache.get(p);
			if (known == null) {
				int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff, a = p >>> 24;
				int best = 0;
				long bestDist = Long.MAX_VALUE;
				for (int k = 0; k < colors.length; k++) {
					int[] c = colors[k];
					long d = (long) (r - c[0]) * (r - c[0]) + (g - c[1]) * (g - c[1]) + (b - c[2]) * (b - c[2]) + (a - c[3]) * (a - c[3]);
					if (d < bestDist) {
						bestDist = d;
						best = k;
					}
				}
				known = best;
				cache.put(p, known);
			}
			layer[i] = known;
		}
	}

	/** The outline of one layer's pixels as path data, one closed loop per "M". */
	private static String outline(List<Integer> members, int[] layer, int k, int w, int h) {
		int stride = w + 1;
		// each vertex (x, y) of the pixel grid is y * stride + x; a vertex has at most two edges out
		Map<Integer, int[]> edges = new LinkedHashMap<>();
		for (int i : members) {
			int x = i % w, y = i / w;
			int tl = y * stride + x, tr = tl + 1, bl = tl + stride, br = bl + 1;
			if (y == 0 || layer[i - w] != k) addEdge(edges, tl, tr);
			if (x == w - 1 || layer[i + 1] != k) addEdge(edges, tr, br);
			if (y == h - 1 || layer[i + w] != k) addEdge(edges, br, bl);
			if (x == 0 || layer[i - 1] != k) addEdge(edges, bl, tl);
		}
		StringBuilder path = new StringBuilder();
		while (!edges.isEmpty()) {
			Iterator<Integer> it = edges.keySet().iterator();
			int start = it.next();
			List<Integer> loop = new ArrayList<>();
			int cur = start;
			do {
				loop.add(cur);
				cur = takeEdge(edges, cur);
			} while (cur != start && cur >= 0);
			appendLoop(path, loop, stride);
		}
		return path.toString();
	}

	private static void addEdge(Map<Integer, int[]> edges, int from, int to) {
		int[] out = edges.get(from);
		if (out == null) {
			edges.put(from, new int[] { to, -1 });
		} else {
			out[1] = to;
		}
	}

	private static int takeEdge(Map<Integer, int[]> edges, int from) {
		int[] out = edges.get(from);
		if (out == null) {
			return -1;
		}
		int to = out[0];
		if (out[1] >= 0) {
			out[0] = out[1];
			out[1] = -1;
		} else {
			edges.remove(from);
		}
		return to;
	}

	// Only the corners are written: "M x,y" then "H x" or "V y" for each turn, and "Z"
	private static void appendLoop(StringBuilder path, List<Integer> loop, int stride) {
		int size = loop.size();
		List<Integer> corners = new ArrayList<>();
		for (int i = 0; i < size; i++) {
			int prev = loop.get((i + size - 1) % size), cur = loop.get(i), next = loop.get((i + 1) % size);
			if (cur - prev != next - cur) {
				corners.add(cur);
			}
		}
		if (corners.isEmpty()) {
			return;
		}
		int first = corners.get(0);
		path.append('M').append(first % stride).append(',').append(first / stride);
		for (int i = 1; i < corners.size(); i++) {
			int prev = corners.get(i - 1), cur = corners.get(i);
			if (cur / stride == prev / stride) {
				path.append('H').append(cur % stride);
			} else {
				path.append('V').append(cur / stride);
			}
		}
		path.append('Z');
	}
}
