package com.nicdahlquist.pngquant;

import ar.com.hjg.pngj.ImageInfo;
import ar.com.hjg.pngj.ImageLineInt;
import ar.com.hjg.pngj.PngReader;
import ar.com.hjg.pngj.PngWriter;
import ar.com.hjg.pngj.chunks.PngChunkPLTE;
import ar.com.hjg.pngj.chunks.PngChunkTRNS;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small working replacement for LibPngQuant, the JNI wrapper of the native pngquant library,
 * which this build does not ship. a(in, out) reads the PNG in (any colour type and depth) with
 * pngj, reduces it to at most 256 ARGB colours by a median cut over its distinct colours, and
 * writes out as an 8-bit indexed PNG (PLTE, and tRNS where an entry is not opaque). The whole
 * image is read before out is written, so in and out may be the same file. Returns false when
 * the input cannot be read or the output not written.
 */
public class LibPngQuant {

    public boolean a(File in, File out) {
        int[] pixels;
        int cols;
        int rows;
        PngReader reader = null;
        try {
            reader = new PngReader(in);
            cols = reader.imgInfo.cols;
            rows = reader.imgInfo.rows;
            pixels = new int[cols * rows];
            for (int y = 0; y < rows; y++) {
                toArgb((ImageLineInt) reader.readRow(), reader.getMetadata().getPLTE(), reader.getMetadata().getTRNS(), pixels, y * cols);
            }
            reader.end();
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (reader != null) reader.close();
        }
        Map<Integer, Integer> index = new HashMap<>();
        int[] palette = medianCut(pixels, index);
        ImageInfo info = new ImageInfo(cols, rows, 8, false, false, true);
        PngWriter writer = null;
        try {
            writer = new PngWriter(out, info, true);
            PngChunkPLTE plte = writer.getMetadata().createPLTEChunk();
            plte.setNentries(palette.length);
            int[] alphas = new int[palette.length];
            boolean translucent = false;
            for (int i = 0; i < palette.length; i++) {
                plte.setEntry(i, palette[i] >> 16 & 0xff, palette[i] >> 8 & 0xff, palette[i] & 0xff);
                alphas[i] = palette[i] >>> 24;
                translucent |= alphas[i] != 255;
            }
            if (translucent) {
                writer.getMetadata().createTRNSChunk().setPalletteAlpha(alphas);
            }
            ImageLineInt line = new ImageLineInt(info);
            for (int y = 0; y < rows; y++) {
                for (int x = 0; x < cols; x++) {
                    line.getScanline()[x] = index.get(pixels[y * cols + x]);
                }
                writer.writeRow(line);
            }
            writer.end();
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (writer != null) writer.close();
        }
        return true;
    }

    /** One row of any colour type and bit depth as 8-bit ARGB; fully transparent pixels all become 0. */
    private static void toArgb(ImageLineInt line, PngChunkPLTE plte, PngChunkTRNS trns, int[] dest, int offset) {
        ImageInfo info = line.imgInfo;
        int[] s = line.getScanline();
        int max = (1 << info.bitDepth) - 1;
        int[] alphas = info.indexed && trns != null ? trns.getPalletteAlpha() : new int[0];
        for (int x = 0; x < info.cols; x++) {
            int argb;
            if (info.indexed) {
                argb = (s[x] < alphas.length ? alphas[s[x]] : 255) << 24 | plte.getEntry(s[x]) & 0xffffff;
            } else {
                int i = x * info.channels;
                int r = s[i], g = info.greyscale ? r : s[i + 1], b = info.greyscale ? r : s[i + 2];
                int a = info.alpha ? s[i + info.channels - 1] * 255 / max : 255;
                if (trns != null && !info.alpha && (info.greyscale ? r == trns.getGray() : Arrays.equals(trns.getRGB(), new int[] { r, g, b }))) {
                    a = 0;
                }
                argb = a << 24 | (r * 255 / max) << 16 | (g * 255 / max) << 8 | b * 255 / max;
            }
            dest[offset + x] = argb >>> 24 == 0 ? 0 : argb;
        }
    }

    /**
     * Splits the distinct colours, weighted by their pixel counts, into at most 256 boxes: the box
     * with the widest channel is cut at its weighted median along that channel. Each box gives the
     * weighted mean of its colours; index maps every colour to its box's entry.
     */
    private static int[] medianCut(int[] pixels, Map<Integer, Integer> index) {
        final Map<Integer, Integer> counts = new HashMap<>();
        for (int p : pixels) {
            counts.merge(p, 1, Integer::sum);
        }
        Integer[] colours = counts.keySet().toArray(new Integer[0]);
        List<int[]> boxes = new ArrayList<>();
        boxes.add(measure(colours, new int[] { 0, colours.length, 0, 0 }));
        while (boxes.size() < 256) {
            int[] widest = null;
            for (int[] box : boxes) {
                if (box[2] > (widest == null ? 0 : widest[2])) widest = box;
            }
            if (widest == null) break;
            final int shift = widest[3];
            Arrays.sort(colours, widest[0], widest[1], (c1, c2) -> (c1 >>> shift & 0xff) - (c2 >>> shift & 0xff));
            long total = 0;
            for (int i = widest[0]; i < widest[1]; i++) total += counts.get(colours[i]);
            int cut = widest[0] + 1;
            for (long sum = counts.get(colours[widest[0]]); cut < widest[1] - 1 && sum * 2 < total; cut++) {
                sum += counts.get(colours[cut]);
            }
            boxes.add(measure(colours, new int[] { cut, widest[1], 0, 0 }));
            widest[1] = cut;
            measure(colours, widest);
        }
        int[] palette = new int[boxes.size()];
        for (int n = 0; n < palette.length; n++) {
            int[] box = boxes.get(n);
            long[] sums = new long[4];
            long weight = 0;
            for (int i = box[0]; i < box[1]; i++) {
                int w = counts.get(colours[i]);
                for (int c = 0; c < 4; c++) sums[c] += (long) (colours[i] >>> (c * 8) & 0xff) * w;
                weight += w;
                index.put(colours[i], n);
            }
            for (int c = 0; c < 4; c++) palette[n] |= (int) ((sums[c] + weight / 2) / weight) << (c * 8);
        }
        return palette;
    }

    /** A box is {start, end, widest channel range, that channel's shift}: sets the last two, once a box is made or cut. */
    private static int[] measure(Integer[] colours, int[] box) {
        box[2] = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int range = range(colours, box, shift);
            if (range > box[2]) {
                box[2] = range;
                box[3] = shift;
            }
        }
        return box;
    }

    private static int range(Integer[] colours, int[] box, int shift) {
        int min = 255, max = 0;
        for (int i = box[0]; i < box[1]; i++) {
            int v = colours[i] >>> shift & 0xff;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        return max - min;
    }
}
