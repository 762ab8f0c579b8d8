/*
 * Buffers the whole stream in memory, then walks the GIF blocks once. Extension blocks set the
 * delay, disposal, transparent index and loop count for what follows. Each image descriptor is
 * LZW-decoded and painted onto one shared ARGB canvas, and that canvas is copied into a new bitmap
 * for each frame. Frames therefore hold the composed picture, not just the changed rectangle. read
 * clears the frames, delays and loop count first so a decoder can be reused, and it drops the raw
 * bytes before it returns; the getters reflect the last read.
 */
package ru.solranor.apktoom.view;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The GIF decoder that view/AnimatedGifView calls: reads every frame of a GIF (global and local colour tables, transparency, interlacing, frame
 * disposal) into full-size bitmaps. read returns 0 when the stream was read, else an error status.
 */
public class GifDecoder {

    /**
     * The values read returns. STATUS_OK also covers a truncated file that still yielded at least
     * one frame.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_FORMAT_ERROR = 1;
    public static final int STATUS_OPEN_ERROR = 2;

    /**
     * GIF codes are at most 12 bits wide, so the LZW tables hold 4096 entries.
     */
    private static final int MAX_CODES = 4096;

    private byte[] data;
    private int pos;
    private int width, height;
    private int loopCount = 1;
    private final List<Bitmap> frames = new ArrayList<>();
    private final List<Integer> delays = new ArrayList<>();

    // graphic control of the next image
    private int disposal, delay, transIndex = -1;

    public int read(InputStream in) {
        frames.clear();
        delays.clear();
        loopCount = 1;
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[16384];
            int n;
            // in.read returns -1 at the end of the stream. A return of 0 also stops the loop.
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            data = buffer.toByteArray();
        } catch (IOException e) {
            return STATUS_OPEN_ERROR;
        }
        try {
            return readContents() ? STATUS_OK : STATUS_FORMAT_ERROR;
        } catch (RuntimeException e) {
            // a truncated stream runs past the end of data
            return frames.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
        } finally {
            // Cleared on every path so the decoder does not hold the buffered file after read
            // returns.
            data = null;
        }
    }

    public int getFrameCount() {
        return frames.size();
    }

    /** 0 repeats without end; a GIF without a loop extension plays once. */
    public int getLoopCount() {
        return loopCount;
    }

    public Bitmap getFrame(int n) {
        return n >= 0 && n < frames.size() ? frames.get(n) : null;
    }

    /** The display time of frame n in milliseconds. */
    public int getDelay(int n) {
        return n >= 0 && n < delays.size() ? delays.get(n) : -1;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    private boolean readContents() {
        pos = 0;
        String id = new String(data, 0, Math.min(6, data.length));
        // Only the "GIF" signature is checked; the version digits that follow are not.
        if (!id.startsWith("GIF")) {
            return false;
        }
        pos = 6;
        width = readShort();
        height = readShort();
        int packed = readByte();
        readByte(); // background colour index: the canvas starts transparent instead
        readByte(); // pixel aspect ratio
        // Bit 7 of the packed byte flags a global table, and its low three bits n give 2 << n
        // entries. For example, n = 7 gives 256.
        int[] globalTable = (packed & 0x80) != 0 ? readColorTable(2 << (packed & 7)) : null;
        // A zero size would give an empty canvas, so the file is refused.
        if (width <= 0 || height <= 0) {
            return false;
        }
        int[] canvas = new int[width * height];
        int[] saved = null;
        // These hold the disposal mode and rectangle of the last drawn frame. They are applied
        // just before the next frame is drawn.
        int lastDisposal = 0;
        int lx = 0, ly = 0, lw = 0, lh = 0;
        while (pos < data.length) {
            int code = readByte();
            // 0x2C starts an image descriptor, which has the same table flags as the header.
            if (code == 0x2C) {
                int ix = readShort(), iy = readShort(), iw = readShort(), ih = readShort();
                int p = readByte();
                int[] table = (p & 0x80) != 0 ? readColorTable(2 << (p & 7)) : globalTable;
                boolean interlaced = (p & 0x40) != 0;
                byte[] indices = decodeImage(iw * ih);
                // With neither a local nor a global table, the frame cannot be coloured. read then
                // returns a format error, although any earlier frames remain in the list.
                if (table == null) {
                    return false;
                }
                // what the previous frame asked to leave behind
                if (lastDisposal == 2) {
                    fill(canvas, lx, ly, lw, lh);
                } else if (lastDisposal == 3 && saved != null) {
                    System.arraycopy(saved, 0, canvas, 0, canvas.length);
                }
                // A frame that will ask to be undone first takes a snapshot of the canvas, before
                // it draws itself.
                if (disposal == 3) {
                    saved = canvas.clone();
                }
                draw(canvas, indices, table, ix, iy, iw, ih, interlaced);
                // A fresh bitmap is made each time, so drawing later frames on the canvas leaves
                // earlier ones unchanged.
                frames.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));
                delays.add(delay);
                lastDisposal = disposal;
                lx = ix; ly = iy; lw = iw; lh = ih;
                // Graphic control applies to one image only, so it goes back to the defaults after
                // each frame.
                disposal = 0;
                delay = 0;
                transIndex = -1;
            } else if (code == 0x21) {
                int label = readByte();
                if (label == 0xF9) {
                    readByte(); // block size, 4
                    int p = readByte();
                    // Disposal is bits 2 to 4 of the packed byte. The delay is stored in
                    // hundredths of a second, so 5 becomes 50 ms.
                    disposal = (p >> 2) & 7;
                    delay = readShort() * 10;
                    int t = readByte();
                    // Bit 0 says whether the transparent index is used at all.
                    transIndex = (p & 1) != 0 ? t : -1;
                    skipBlocks();
                } else if (label == 0xFF) {
                    byte[] block = readBlock();
                    String app = new String(block);
                    // Either application id carries a loop sub-block: the id 1, then a
                    // little-endian count. For example, bytes 1, 0, 0 give 0, which means loop
                    // forever.
                    if (app.equals("NETSCAPE2.0") || app.equals("ANIMEXTS1.0")) {
                        byte[] sub;
                        while ((sub = readBlock()).length > 0) {
                            if (sub.length >= 3 && sub[0] == 1) {
                                loopCount = (sub[1] & 0xff) | ((sub[2] & 0xff) << 8);
                            }
                        }
                    } else {
                        skipBlocks();
                    }
                } else {
                    skipBlocks();
                }
            } else if (code == 0x3B) {
                break;
            } else if (code == 0x00) {
                continue; // stray padding some writers leave
            } else {
                // An unknown block code ends the walk. Frames decoded before it are kept.
                break;
            }
        }
        return !frames.isEmpty();
    }

    private void fill(int[] canvas, int x, int y, int w, int h) {
        // The rectangle is clipped to the canvas, since a frame may lie partly outside it.
        for (int row = Math.max(0, y); row < Math.min(height, y + h); row++) {
            for (int col = Math.max(0, x); col < Math.min(width, x + w); col++) {
                canvas[row * width + col] = 0;
            }
        }
    }

    private void draw(int[] canvas, byte[] indices, int[] table, int ix, int iy, int iw, int ih, boolean interlaced) {
        // Interlaced rows arrive in four passes: every 8th row from 0, every 8th row from 4, every
        // 4th row from 2, then every 2nd row from 1.
        int pass = 0, step = 8, line = 0;
        for (int i = 0; i < ih; i++) {
            int row = i;
            if (interlaced) {
                // This is a loop because a short image can skip whole passes. With ih = 2, the
                // second row moves past passes 1 and 2, since rows 4 and 2 do not exist, and lands
                // on row 1 in pass 3.
                while (line >= ih) {
                    pass++;
                    switch (pass) {
                        case 1: line = 4; step = 8; break;
                        case 2: line = 2; step = 4; break;
                        default: line = 1; step = 2; break;
                    }
                }
                row = line;
                line += step;
            }
            int y = iy + row;
            if (y < 0 || y >= height) {
                continue;
            }
            for (int j = 0; j < iw; j++) {
                int x = ix + j;
                if (x < 0 || x >= width) {
                    continue;
                }
                // The source stays in stored order (i * iw + j), while the target row follows the
                // pass order.
                int index = indices[i * iw + j] & 0xff;
                // Transparent pixels keep what the canvas already holds. Tables are always 256
                // long, so an index beyond the file's entries paints 0, which is fully
                // transparent.
                if (index != transIndex && index < table.length) {
                    canvas[y * width + x] = table[index];
                }
            }
        }
    }

    /** LZW-decodes the image data blocks into count colour indices (missing ones stay 0). */
    private byte[] decodeImage(int count) {
        byte[] pixels = new byte[count];
        // The code size byte comes before the sub-blocks, and all sub-blocks are joined before
        // decoding starts.
        int minCodeSize = readByte();
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        byte[] block;
        while ((block = readBlock()).length > 0) {
            all.write(block, 0, block.length);
        }
        byte[] in = all.toByteArray();
        // A code size above 11 would start codes above 12 bits. Its data is still consumed, but
        // the pixels stay at index 0.
        if (minCodeSize < 1 || minCodeSize > 11) {
            return pixels;
        }
        // For a code size of 8: clear is 256, end is 257, the first new code is 258, and codes
        // start 9 bits wide.
        int clear = 1 << minCodeSize, end = clear + 1;
        int codeSize = minCodeSize + 1, codeMask = (1 << codeSize) - 1;
        int available = clear + 2, oldCode = -1, first = 0;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        byte[] stack = new byte[MAX_CODES + 1];
        for (int c = 0; c < clear; c++) {
            suffix[c] = (byte) c;
        }
        int datum = 0, bits = 0, top = 0, bi = 0, pi = 0;
        while (pi < count) {
            // stack holds the current string in reverse order. A new code is read only when the
            // stack is empty, and each pass of the loop pops one pixel.
            if (top == 0) {
                while (bits < codeSize && bi < in.length) {
                    // Bits are taken least significant first, the order in which GIF packs them.
                    datum |= (in[bi++] & 0xff) << bits;
                    bits += 8;
                }
                // The data ran out, so the remaining pixels stay 0.
                if (bits < codeSize) {
                    break;
                }
                int code = datum & codeMask;
                datum >>= codeSize;
                bits -= codeSize;
                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    available = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // A code beyond the next free one cannot be valid, so decoding stops there.
                if (code == end || code > available) {
                    break;
                }
                // The first code after a clear is output as it stands and adds no table entry.
                if (oldCode == -1) {
                    stack[top++] = suffix[code];
                    oldCode = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                // The code is the one being defined right now, so its string is the previous
                // string plus that string's own first byte.
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = oldCode;
                }
                // Follows the prefix chain back to a root code below clear, pushing each suffix on
                // the way.
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;
                // The new entry is the previous string plus the first byte of this one. Once 4096
                // entries exist, the table stops growing and the width stays at 12 bits.
                if (available < MAX_CODES) {
                    prefix[available] = (short) oldCode;
                    suffix[available] = (byte) first;
                    available++;
                    // The width grows when the next free code needs one more bit. For example, at
                    // available = 512, 9 bits become 10 and the mask changes from 511 to 1023.
                    if ((available & codeMask) == 0 && available < MAX_CODES) {
                        codeSize++;
                        codeMask += available;
                    }
                }
                oldCode = inCode;
            }
            pixels[pi++] = stack[--top];
        }
        return pixels;
    }

    private int[] readColorTable(int entries) {
        // Always 256 long so that any 8-bit index stays in range. Unused entries are 0.
        int[] table = new int[256];
        for (int i = 0; i < entries; i++) {
            int r = readByte(), g = readByte(), b = readByte();
            table[i] = 0xff000000 | (r << 16) | (g << 8) | b;
        }
        return table;
    }

    private int readByte() {
        // Reading past the data throws, and read treats that as a truncated file.
        return data[pos++] & 0xff;
    }

    private int readShort() {
        return readByte() | (readByte() << 8);
    }

    private byte[] readBlock() {
        // A size byte of 0 gives an empty block, which ends a chain of sub-blocks.
        int size = readByte();
        byte[] block = new byte[size];
        System.arraycopy(data, pos, block, 0, size);
        pos += size;
        return block;
    }

    private void skipBlocks() {
        while (readBlock().length > 0) { }
    }
}
