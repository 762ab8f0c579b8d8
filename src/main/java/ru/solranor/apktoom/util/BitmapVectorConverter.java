/*
 * Turns a bitmap into vector markup by tracing each pixel as a one-unit horizontal segment
 * centered in its row, merging runs of the same color. buildPaths yields one path string per
 * distinct color value. toSvg, toString and buildColorEntries each rebuild that map and render it:
 * as an SVG document, as an Android vector drawable, or as hex-keyed VectorPath entries. The save
 * methods write the SVG or vector text as a UTF-8 file.
 */
package ru.solranor.apktoom.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.solranor.apktoom.util.files.ResourceUtils;

public class BitmapVectorConverter {
	
	/**
	 * Captured from the bitmap at construction and used as both output size and viewport, so one
	 * pixel equals one unit.
	 */
	private int width;
	
	private int height;
	
	private Bitmap bitmap;
	
	public BitmapVectorConverter(Bitmap bitmap) {
		this.bitmap = bitmap;
		width = bitmap.getWidth();
		height = bitmap.getHeight();
	}
	
	// Groups horizontal runs of equal pixels into one path per color
	public Map<Integer,String> buildPaths() {
		// Insertion order keeps colors in the order their first pixel is met in the row-by-row
		// scan, and paths are emitted in that order.
		Map<Integer,String> paths = new LinkedHashMap<>();
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				// Every pixel contributes, including fully transparent ones, which collect under
				// their own color key.
				int color = bitmap.getPixel(x, y);
				String path = paths.get(new Integer(color));
				// A pixel that directly follows a run of its own color on the same row extends
				// that run instead of starting a new move. For example, color at (3,2) then (4,2)
				// gives "M3,2.5H4" and then "M3,2.5H5". Otherwise a new "M x,y+0.5 H x+1" segment is
				// appended.
				path = (path == null) ? new StringBuffer().append("M" + (x)).append(",").append((y + 0.5)).append("H").append((x + 1)).toString()
						: path.endsWith("," + (y + 0.5) + "H" + (x)) ? path.substring(0, path.length() - String.valueOf(x).length()) + String.valueOf(x + 1)
						: path + "M" + (x) + "," + (y + 0.5) + "H" + (x + 1);
				paths.put(new Integer(color), path);
			}
		}
		return paths;
	}
	
	public void saveVectorXml(File dest) {
		ResourceUtils.writeFileUtf8(dest, toString());
	}
	
	public List<VectorPath> buildColorEntries() {
		List<VectorPath> colors = new ArrayList<VectorPath>();
		for (Map.Entry<Integer,String> entry : buildPaths().entrySet()) {
			// Eight lowercase hex digits with alpha first, so opaque green 0xFF00FF00 becomes
			// "ff00ff00".
			String hex = String.format("%08x", entry.getKey() & 0xFFFFFFFF); 
			String path = entry.getValue();
			colors.add(new VectorPath(hex, path));
		}
		return colors;
	}

	public void saveSvg(File dest) {
		ResourceUtils.writeFileUtf8(dest, toSvg());
	}
	
	public String toSvg() {
		Map<Integer,String> paths = buildPaths();
		StringBuilder xml = new StringBuilder();
		xml.append("<!-- ").append("Created by Apktool M – https://tools.example/apktool").append(" -->")
			.append("\n<svg")
			.append("\n\txmlns=\"http://www.w3.org/2000/svg\"")
			.append("\n\txmlns:xlink=\"http://www.w3.org/1999/xlink\"")
			.append("\n\tversion=\"1.1\"")
			.append("\n\twidth=\"").append(width).append("\"")
			.append("\n\theight=\"").append(height).append("\"")
			.append("\n\tviewBox=\"0 0 ").append(width).append(" ").append(height).append("\">");
		for (Map.Entry<Integer,String> e: paths.entrySet()) {
			// Each path is closed with Z and stroked at width 1, so a segment drawn at y+0.5
			// covers pixel row y.
			xml.append("\n\t<path").append("\n\t\td=\"").append(e.getValue()).append("Z\"").append("\n\t\t");
			// Only color 0, fully transparent black, gets no stroke; any other color, even another
			// with alpha 0, gets an rgb stroke and an opacity of alpha/255, e.g. 128 gives about
			// 0.502.
			if (e.getKey() == 0) {
				xml.append("stroke=\"none\"").append("\n\t\t");
			} else {
				xml.append("stroke=\"rgb(")
					.append(Color.red(e.getKey())).append(",")
					.append(Color.green(e.getKey())).append(",")
					.append(Color.blue(e.getKey())).append(")\"")
					.append("\n\t\t");
				xml.append("stroke-opacity=\"")
					.append(Color.alpha(e.getKey()) / 255f).append("\"")
					.append("\n\t\t");
			}
			xml.append("stroke-width=\"1\" />");
		}
		return xml.append("\n</svg>").toString();
	}
	
	@Override
	public String toString() {
		Map<Integer,String> paths = buildPaths();
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
			.append("\n<!-- ").append("Created by Apktool M – https://tools.example/apktool").append(" -->")
			.append("\n<vector\n\txmlns:android=\"http://schemas.android.com/apk/res/android\"")
			.append("\n\tandroid:width=\"").append(width).append("dp\"")
			.append("\n\tandroid:height=\"").append(height).append("dp\"")
			.append("\n\tandroid:viewportWidth=\"").append(width).append(".0\"")
			.append("\n\tandroid:viewportHeight=\"").append(height).append(".0\">");
		for (Map.Entry<Integer,String> e: paths.entrySet()) {
			xml.append("\n\t<path").append("\n\t\tandroid:pathData=\"").append(e.getValue()).append("Z\"").append("\n\t\tandroid:strokeColor=\"")
					.append(String.format("#%06x", e.getKey() & 0xFFFFFF)).append("\"")
					.append("\n\t\tandroid:strokeAlpha=\"")
					.append(Color.alpha(e.getKey()) / 255f).append("\"")
					.append("\n\t\tandroid:strokeWidth=\"1\" />");
		}
		return xml.append("\n</vector>").toString();
	}
	
}
