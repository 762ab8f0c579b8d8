/*
 * Turns Android bitmaps into an animated GIF on a caller's stream, with calls in the order start,
 * setDelay or addFrame as often as needed, then finish. Each addFrame reads the bitmap's ARGB
 * pixels, picks a 256-entry colour table and one index per pixel, and writes a control block, an
 * image descriptor and LZW data. The first frame also writes the screen size, so later frames are
 * expected to share its dimensions. compress, output, blockByte and flushBlock share the bit
 * accumulator and sub-block buffer fields, which compress resets for each frame.
 */
package ru.solranor.apktoom.util;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The GIF encoder that util/BitmapUtils calls; its colour quantizer half is
 * util/NeuralColorQuantizer. start, addFrame and finish write
 * a GIF89a: each frame gets its own 256-colour table (its exact colours when it has few enough),
 * and pixels under half alpha become the transparent colour. The methods return false once the stream has failed.
 */
public class GifEncoder {

    /**
     * Length of the LZW hash tables; compress derives hshift from it: 5003 doubles 4 times before
     * reaching 65536, so hshift is 8 - 4 = 4, and (c << 4) ^ ent stays under 4096, inside the
     * table.
     */
    private static final int HSIZE = 5003;

    private OutputStream out;
    /**
     * Cleared by a failed write or by finish, after which addFrame and finish return false.
     */
    private boolean started;
    /**
     * The logical screen descriptor is written only before the first frame's data.
     */
    private boolean firstFrame;
    /**
     * Frame delay in hundredths of a second, as GIF stores it.
     */
    private int delay;

    // LZW output state
    private int curAccum, curBits, nBits, maxCode, initBits;
    /**
     * Holds LZW bytes until a sub-block is complete.
     */
    private final byte[] block = new byte[256];
    private int blockSize;

    public boolean start(OutputStream os) {
        if (os == null) {
            return false;
        }
        out = os;
        firstFrame = true;
        try {
            out.write("GIF89a".getBytes("US-ASCII"));
            started = true;
        } catch (IOException e) {
            started = false;
        }
        return started;
    }

    /** The delay in milliseconds written with the frames that follow. */
    public void setDelay(int ms) {
        // For example, 100 ms gives 10 and 15 ms gives round(1.5) = 2.
        delay = Math.round(ms / 10.0f);
    }

    public boolean addFrame(Bitmap frame) {
        if (!started || frame == null) {
            return false;
        }
        int w = frame.getWidth(), h = frame.getHeight();
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        try {
            writeFrame(argb, w, h);
            return true;
        } catch (IOException e) {
            // A failed write leaves the stream mid-frame, so later calls refuse to continue it.
            started = false;
            return false;
        }
    }

    public boolean finish() {
        if (!started) {
            return false;
        }
        // Cleared before writing, so a second finish returns false without writing another
        // trailer.
        started = false;
        try {
            // GIF trailer byte.
            out.write(0x3B);
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void writeFrame(int[] argb, int w, int h) throws IOException {
        int n = argb.length;
        // RGB bytes of the opaque pixels train the quantizer
        byte[] rgb = new byte[n * 3];
        // Counts opaque pixels, whose RGB is packed from the start of rgb, so the quantizer is
        // given only opaque * 3 bytes.
        int opaque = 0;
        for (int c : argb) {
            // Alpha of 0x80 or more counts as opaque; anything lower becomes the transparent
            // colour.
            if ((c >>> 24) >= 0x80) {
                rgb[opaque * 3] = (byte) (c >> 16);
                rgb[opaque * 3 + 1] = (byte) (c >> 8);
                rgb[opaque * 3 + 2] = (byte) c;
                opaque++;
            }
        }
        byte[] palette;
        byte[] indices = new byte[n];
        int transIndex = -1;
        boolean hasTransparent = opaque < n;
        // a frame of few colours keeps them exactly; others are quantized
        Map<Integer, Integer> exact = new HashMap<>();
        // Stops after 257 distinct colours, which is enough to rule out the exact table.
        for (int i = 0; i < n && exact.size() <= 256; i++) {
            if ((argb[i] >>> 24) >= 0x80 && !exact.containsKey(argb[i] & 0xffffff)) {
                exact.put(argb[i] & 0xffffff, exact.size());
            }
        }
        // One slot is kept for transparency when needed, so 255 colours plus transparent pixels
        // still fit, with transparency at index 255.
        if (exact.size() <= (hasTransparent ? 255 : 256)) {
            palette = new byte[768];
            for (Map.Entry<Integer, Integer> e : exact.entrySet()) {
                int c = e.getKey(), i = e.getValue();
                palette[i * 3] = (byte) (c >> 16);
                palette[i * 3 + 1] = (byte) (c >> 8);
                palette[i * 3 + 2] = (byte) c;
            }
            if (hasTransparent) {
                // The slot just after the last exact colour; unused table entries stay black.
                transIndex = exact.size();
            }
            for (int i = 0; i < n; i++) {
                int c = argb[i];
                indices[i] = (byte) ((c >>> 24) < 0x80 ? transIndex : exact.get(c & 0xffffff));
            }
        } else {
            NeuralColorQuantizer quantizer = new NeuralColorQuantizer(rgb, opaque * 3, 10);
            palette = quantizer.quantize();
            int[] used = new int[256];
            for (int i = 0; i < n; i++) {
                int c = argb[i];
                if ((c >>> 24) >= 0x80) {
                    // Transparent pixels keep index 0 for now and are set below.
                    int index = quantizer.nearestIndex((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
                    indices[i] = (byte) index;
                    used[index]++;
                }
            }
            if (hasTransparent) {
                // the least used colour gives way to transparency; its pixels take their next nearest
                transIndex = 0;
                for (int i = 1; i < 256; i++) {
                    if (used[i] < used[transIndex]) {
                        transIndex = i;
                    }
                }
                for (int i = 0; i < n; i++) {
                    int c = argb[i];
                    if ((c >>> 24) < 0x80) {
                        indices[i] = (byte) transIndex;
                    } else if ((indices[i] & 0xff) == transIndex) {
                        indices[i] = (byte) nearestExcept(palette, c, transIndex);
                    }
                }
            }
        }
        if (firstFrame) {
            writeShort(w);
            writeShort(h);
            // Flags 0x70: no global colour table, colour resolution bits all set; then background
            // index and aspect ratio 0.
            out.write(0x70); // no global table, 8 bits of colour resolution
            out.write(0);
            out.write(0);
            firstFrame = false;
        }
        // graphic control extension
        out.write(0x21);
        out.write(0xF9);
        out.write(4);
        // 0x09 sets disposal method 2 (bits 010 shifted left by 2) plus the transparent-colour
        // flag.
        out.write(hasTransparent ? 0x09 : 0x00); // disposal 2 (to background) with transparency
        writeShort(delay);
        out.write(transIndex < 0 ? 0 : transIndex);
        out.write(0);
        // image descriptor with a local table of 256 colours
        out.write(0x2C);
        writeShort(0);
        writeShort(0);
        writeShort(w);
        writeShort(h);
        // 0x87: local table present with size field 7, meaning 2^(7+1) = 256 entries, matching the
        // 768 palette bytes.
        out.write(0x87);
        out.write(palette, 0, 768);
        compress(indices, 8);
    }

    private static int nearestExcept(byte[] palette, int c, int except) {
        int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
        // Starts from an index other than the excluded one, so a real entry is returned even if
        // all distances overflow.
        int best = except == 0 ? 1 : 0, bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < 256; i++) {
            if (i == except) {
                continue;
            }
            int dr = r - (palette[i * 3] & 0xff), dg = g - (palette[i * 3 + 1] & 0xff), db = b - (palette[i * 3 + 2] & 0xff);
            int dist = dr * dr + dg * dg + db * db;
            if (dist < bestDist) {
                bestDist = dist;
                best = i;
            }
        }
        return best;
    }

    /** GIF LZW compression of the colour indices, written as data sub-blocks. */
    private void compress(byte[] indices, int initCodeSize) throws IOException {
        out.write(initCodeSize);
        // Code size 8 gives 9-bit codes: clear is 256, end is 257, and new strings start at 258.
        initBits = initCodeSize + 1;
        int clearCode = 1 << initCodeSize, eofCode = clearCode + 1;
        int[] htab = new int[HSIZE];
        int[] codetab = new int[HSIZE];
        Arrays.fill(htab, -1);
        curAccum = 0;
        curBits = 0;
        blockSize = 0;
        nBits = initBits;
        maxCode = (1 << nBits) - 1;
        int freeEnt = clearCode + 2;
        boolean clearFlag = false;
        int hshift = 0;
        for (int f = HSIZE; f < 65536; f *= 2) {
            hshift++;
        }
        hshift = 8 - hshift;
        output(clearCode, false, freeEnt);
        // ent is the code of the current prefix string; an empty frame sends just that 0 code.
        int ent = indices.length > 0 ? indices[0] & 0xff : 0;
        outer:
        for (int p = 1; p < indices.length; p++) {
            int c = indices[p] & 0xff;
            // Packs the pair (next index, prefix code) into one key; ent stays below 4096, so the
            // 12-bit shift keeps pairs distinct.
            int fcode = (c << 12) + ent;
            int i = (c << hshift) ^ ent;
            if (htab[i] == fcode) {
                ent = codetab[i];
                continue;
            } else if (htab[i] >= 0) {
                // Probe step for a taken slot that holds another string; the search ends at an
                // empty slot or a match.
                int disp = i == 0 ? 1 : HSIZE - i;
                do {
                    if ((i -= disp) < 0) {
                        i += HSIZE;
                    }
                    if (htab[i] == fcode) {
                        ent = codetab[i];
                        continue outer;
                    }
                } while (htab[i] >= 0);
            }
            clearFlag = output(ent, clearFlag, freeEnt);
            ent = c;
            // Once 4096 codes are used, a clear code is sent and the table starts again at 258.
            if (freeEnt < 4096) {
                codetab[i] = freeEnt++;
                htab[i] = fcode;
            } else {
                Arrays.fill(htab, -1);
                freeEnt = clearCode + 2;
                clearFlag = output(clearCode, true, freeEnt);
            }
        }
        clearFlag = output(ent, clearFlag, freeEnt);
        output(eofCode, clearFlag, freeEnt);
        // Flushes the last partial byte of the bit stream.
        while (curBits > 0) {
            blockByte(curAccum & 0xff);
            curAccum >>= 8;
            curBits -= 8;
        }
        flushBlock();
        out.write(0); // block terminator
    }

    /** Writes one code; returns the clear flag as left after the code size is settled. */
    private boolean output(int code, boolean clearFlag, int freeEnt) throws IOException {
        // Drops bits already written out, so only pending bits lie below curBits before the new
        // code is added.
        curAccum &= (1 << curBits) - 1;
        curAccum |= code << curBits;
        curBits += nBits;
        while (curBits >= 8) {
            blockByte(curAccum & 0xff);
            curAccum >>= 8;
            curBits -= 8;
        }
        // Widens codes once the next free code passes maxCode: at 9 bits maxCode is 511, so
        // freeEnt 512 moves to 10 bits. At 12 bits maxCode is 4096, so width never exceeds 12.
        if (freeEnt > maxCode || clearFlag) {
            if (clearFlag) {
                nBits = initBits;
                maxCode = (1 << nBits) - 1;
                clearFlag = false;
            } else {
                nBits++;
                maxCode = nBits == 12 ? 4096 : (1 << nBits) - 1;
            }
        }
        return clearFlag;
    }

    private void blockByte(int b) throws IOException {
        block[blockSize++] = (byte) b;
        // Sub-blocks are cut at 254 bytes, within GIF's 255-byte limit.
        if (blockSize >= 254) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (blockSize > 0) {
            // Each sub-block starts with its length byte.
            out.write(blockSize);
            out.write(block, 0, blockSize);
            blockSize = 0;
        }
    }

    /**
     * GIF stores 16-bit values low byte first.
     */
    private void writeShort(int v) throws IOException {
        out.write(v & 0xff);
        out.write((v >> 8) & 0xff);
    }
}
