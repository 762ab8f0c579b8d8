/*
 * Turns a bitmap into vector markup by grouping pixels by their exact ARGB value and writing each
 * color's horizontal runs as path commands along the pixel's vertical center. buildPathMap does
 * the scan and is run again by each output method: toPathEntries, toSvg and toString. saveSvg and
 * saveVectorXml write those strings to a file. Every path is drawn as a 1-unit stroke, so a
 * segment "Mx,y.5Hx2" paints exactly the pixels x to x2-1 of row y. The SVG and the Android vector
 * use the same path data but express color differently.
 */
package ru.solranor.apktool.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.solranor.apktool.util.res.ResourceUtils;

public class BitmapToVector {
  private Bitmap bitmap;

  private int width;

  private int height;

  /**
   * Size is read once here and used for both the scan bounds and the declared document size.
   */
  public BitmapToVector(Bitmap bitmap) {
    this.bitmap = bitmap;
    width = this.bitmap.getWidth();
    height = this.bitmap.getHeight();
  }

  /**
   * Keys are raw ARGB ints, so two pixels merge only if all four channels match. The LinkedHashMap
   * keeps colors in the order first met, scanning rows top to bottom and each row left to right.
   * Each value is a chain of "M…H…" segments with no closing command; the callers append "Z".
   */
  public Map<Integer,String> buildPathMap() {
    Map<Integer,String> paths = new LinkedHashMap<>();

    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int pix = bitmap.getPixel(x, y);
        // A run continues only when the path ends with ",y.5Hx", meaning the previous pixel on this
        // row had the same color. For example, "M2,1.5H4" at x=4 becomes "M2,1.5H5". Otherwise a new
        // "M" segment is appended.
        String path = paths.get(new Integer(pix));
        // Extend the current horizontal run of this color, or start a new one
        path = path == null
               ? "M" + x + "," + (y + 0.5) + "H" + (x + 1)
               : path.endsWith("," + (y + 0.5) + "H" + x)
               ? path.substring(0, path.length() - String.valueOf(x).length()) + String.valueOf(x + 1)
               : path + "M" + x + "," + (y + 0.5) + "H" + (x + 1);
        // The map holds immutable strings, so the updated path must be put back.
        paths.put(new Integer(pix), path);
      }
    }
    return paths;
  }

  /**
   * Writes the Android vector XML built by toString through ResourceUtils.writeFileUtf8.
   */
  public void saveVectorXml(File file) {
    ResourceUtils.writeFileUtf8(file, toString());
  }

  public List<PathEntry> toPathEntries() {
    List<PathEntry> paths = new ArrayList<>();
    for (Map.Entry<Integer,String> path : buildPathMap().entrySet()) {
      // %08x gives eight hex digits in AARRGGBB order even for negative ints, e.g. opaque red
      // 0xFFFF0000 becomes "ffff0000".
      String fillColor = String.format("%08x", new Integer(path.getKey() & 0xFFFFFFFF));
      String pathData = path.getValue();
      paths.add(new PathEntry(fillColor, pathData));
    }
    return paths;
  }

  public void saveSvg(File file) {
    ResourceUtils.writeFileUtf8(file, toSvg());
  }

  /**
   * Output order follows buildPathMap. Stroke color and opacity are taken from the map key with
   * Color's channel getters.
   */
  public String toSvg() {
    Map<Integer,String> paths = buildPathMap();
    StringBuilder svg = new StringBuilder();
    svg.append(
      "<!-- "
      + "Created by Apktool M \u2013 https://vendor.example/apktool"
      + " -->\n"
      + "<svg\n"
      + "\txmlns=\"http://www.w3.org/2000/svg\"\n"
      + "\txmlns:xlink=\"http://www.w3.org/1999/xlink\"\n"
      + "\tversion=\"1.1\"\n"
      + "\twidth=\""
      + width
      + "\"\n\theight=\""
      + height
      + "\"\n\tviewBox=\"0 0 "
      + width
      + " "
      + height
      + "\">"
    );

    for (Map.Entry<Integer,String> path : paths.entrySet()) {
      svg.append(
        "\n\t<path\n\t\td=\""
        + path.getValue()
        + "Z\"\n\t\t"
      );
      // Only the value 0 (fully transparent black) gets no stroke. Other colors with alpha 0 still
      // get a stroke with opacity 0.0.
      if (path.getKey() == 0)
        svg.append( "stroke=\"none\"\n\t\t");
      else {
        svg.append(
          "stroke=\"rgb("
          + Color.red(path.getKey())
          + ","
          + Color.green(path.getKey())
          + ","
          + Color.blue(path.getKey())
          + ")\"\n\t\t"
        ); 
        // Alpha is scaled to 0..1, e.g. alpha 128 gives 128/255 = 0.5019608.
        svg.append("stroke-opacity=\"" + Color.alpha(path.getKey())  / 255F + "\"\n\t\t");
      }

      svg.append("stroke-width=\"1\" />");
    }

    svg.append("\n</svg>");
    return svg.toString();
  }

  @Override
  public String toString() {
    // Width and height in dp equal the pixel counts, and the viewport matches them, so one path
    // unit is one pixel. strokeColor carries the RGB and strokeAlpha the alpha.
    Map<Integer,String> paths = buildPathMap();
    StringBuilder xml = new StringBuilder();
    xml.append(
      "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
      + "<!-- "
      + "Created by Apktool M \u2013 https://vendor.example/apktool"
      + " -->\n"
      + "<vector\n"
      + "\txmlns:android=\"http://schemas.android.com/apk/res/android\"\n"
      + "\tandroid:width=\""
      + width
      + "dp\"\n\tandroid:height=\""
      + height
      + "dp\"\n\tandroid:viewportWidth=\""
      + width
      + ".0\"\n\tandroid:viewportHeight=\""
      + height
      + ".0\">"
    );

    for (Map.Entry<Integer,String> path : paths.entrySet()) {
      // The color is masked to its low 24 bits, so 0x80FF0000 gives "#ff0000", and its alpha 128
      // goes to strokeAlpha as 0.5019608.
      xml.append(
        "\n\t<path\n\t\tandroid:pathData=\""
        + path.getValue()
        + "Z\"\n\t\tandroid:strokeColor=\""
        + String.format("#%06x", new Integer(path.getKey() & 0xFFFFFF))
        + "\"\n\t\tandroid:strokeAlpha=\""
        + (float)(Color.alpha(path.getKey()) / 255F)
        + "\"\n\t\tandroid:strokeWidth=\"1\" />"
      );
    }

    xml.append("\n</vector>");
    return xml.toString();
  }

}
