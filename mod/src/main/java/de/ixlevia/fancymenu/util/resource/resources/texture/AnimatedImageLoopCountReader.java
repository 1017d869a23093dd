package de.ixlevia.fancymenu.util.resource.resources.texture;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.jetbrains.annotations.NotNull;

public final class AnimatedImageLoopCountReader {

    //Maximum number of bytes to read from web sources.
    public static final long MAX_WEB_SOURCE_BYTES = 1024L * 1024L;
    //-1 means an infinite loop; 1 means the animation plays once without repeating.
    public static final int INFINITE_LOOPS = -1;

    /**
     * Chunk types are four ASCII bytes, compared as one big-endian int read by readInt.
     */
    private static final int APNG_ACTL_CHUNK = 0x6163544C;
    private static final int APNG_IDAT_CHUNK = 0x49444154;

    private AnimatedImageLoopCountReader() {
    }

    //Reads GIF89a/GIF87a loop count information from the start of a byte array.
    //Falls back to 1 when no explicit loop extension exists.
    //Converts an explicit GIF loop count of 0 ("repeat forever") into INFINITE_LOOPS.
    public static int readGifLoopCount(@NotNull byte[] gifData) {
        try {
            // The byte limit equals the array length, so only the end of the data stops the scan.
            return readGifLoopCount(new ByteArrayInputStream(gifData), gifData.length);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    //Reads GIF loop count from the start of a streaming source without buffering the entire image.
    //The caller owns the stream and must close it.
    public static int readGifLoopCount(@NotNull InputStream in, long maxBytes) throws IOException {
        LimitedReader r = new LimitedReader(in, maxBytes);
        try {
            //Skip the GIF header and logical-screen descriptor.
            r.skip(10);
            // Byte 10 is the packed screen-descriptor field; its bit 0x80 flags a global color
            // table.
            int packed = r.read();
            r.skip(2);
            if ((packed & 0x80) != 0) {
                // A color table is 3 * 2^(N+1) bytes, where N is the low three bits; N = 7 gives
                // 768 bytes.
                r.skip(3L * (1 << ((packed & 0x07) + 1)));
            }

            //The first loop extension found governs the whole animation.
            while (true) {
                int block = r.read();
                if (block == 0x2C) { //Image descriptor
                    r.skip(8);
                    int localPacked = r.read();
                    if ((localPacked & 0x80) != 0) {
                        r.skip(3L * (1 << ((localPacked & 0x07) + 1)));
                    }
                    r.skip(1); //LZW minimum code size
                    // Frames are skipped rather than ending the scan, so a loop extension placed
                    // after the first image is still found.
                    skipGifSubBlocks(r);
                } else if (block == 0x21) { //Extension
                    int label = r.read();
                    boolean appExt = false;
                    if (label == 0xFF) {
                        int blockSize = r.read();
                        // Without an identifier the extension cannot be recognised, so it is
                        // treated as having no loop information.
                        if (blockSize == 0) return 1;
                        String id = new String(r.readBytes(blockSize), StandardCharsets.US_ASCII);
                        appExt = "NETSCAPE2.0".equals(id) || "ANIMEXTS1.0".equals(id);
                    }
                    int sub;
                    while ((sub = r.read()) != 0) {
                        // At least three bytes are needed to hold the sub-block id and the
                        // two-byte count.
                        if (appExt && sub >= 3) {
                            byte[] data = r.readBytes(sub);
                            if ((data[0] & 0xFF) == 1) {
                                // The count is little-endian, so bytes 0x2C 0x01 give 300.
                                int loops = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
                                return loops == 0 ? INFINITE_LOOPS : loops;
                            }
                        } else {
                            r.skip(sub);
                        }
                    }
                } else {
                    // The trailer or any unknown block means no loop extension was found, so the
                    // animation plays once.
                    return 1;
                }
            }
        } catch (EOFException ex) {
            //A malformed GIF block should not make an otherwise decodable static image fail.
            return 1;
        }
    }

    //Reads the APNG counterpart to GIF looping. If acTL arrives after image data, or the data ends
    //before acTL is found, falls back to an infinite loop.
    public static int readApngLoopCount(@NotNull byte[] apngData) {
        try {
            return readApngLoopCount(new ByteArrayInputStream(apngData), apngData.length);
        } catch (IOException ex) {
            throw new IllegalStateException(ex);
        }
    }

    public static int readApngLoopCount(@NotNull InputStream in, long maxBytes) throws IOException {
        LimitedReader r = new LimitedReader(in, maxBytes);
        try {
            r.skip(8); //PNG signature
            while (true) {
                // Lengths are unsigned, and masking keeps a length with the top bit set positive.
                // Such a length exceeds the budget, so skip throws EOF and the default applies.
                long chunkLength = r.readInt() & 0xFFFFFFFFL;
                int chunkType = r.readInt();
                if (chunkType == APNG_ACTL_CHUNK) {
                    r.skip(4); //num_frames
                    int plays = r.readInt();
                    // plays is read as a signed int, so values of 2^31 and above come out negative
                    // and are clamped to 1.
                    return plays == 0 ? INFINITE_LOOPS : Math.max(1, plays);
                }
                if (chunkType == APNG_IDAT_CHUNK) return INFINITE_LOOPS;
                //Each chunk has length, data, and CRC after the type we've already consumed.
                r.skip(chunkLength + 4);
            }
        } catch (EOFException ex) {
            return INFINITE_LOOPS;
        }
    }

    private static void skipGifSubBlocks(@NotNull LimitedReader r) throws IOException {
        int sub;
        while ((sub = r.read()) != 0) r.skip(sub);
    }

    private static final class LimitedReader {

        @NotNull
        private final InputStream in;
        private long remaining;

        private LimitedReader(@NotNull InputStream in, long maxBytes) {
            this.in = in;
            this.remaining = maxBytes;
        }

        private int read() throws IOException {
            // Running out of budget is treated like the end of the stream, so both public readers
            // fall back to their defaults.
            if (this.remaining <= 0) throw new EOFException();
            int value = this.in.read();
            if (value < 0) throw new EOFException();
            this.remaining--;
            return value;
        }

        private int readInt() throws IOException {
            return (this.read() << 24) | (this.read() << 16) | (this.read() << 8) | this.read();
        }

        @NotNull
        private byte[] readBytes(int length) throws IOException {
            if (length > this.remaining) throw new EOFException();
            byte[] bytes = this.in.readNBytes(length);
            if (bytes.length < length) throw new EOFException();
            this.remaining -= length;
            return bytes;
        }

        private void skip(long length) throws IOException {
            if (length > this.remaining) throw new EOFException();
            // skipNBytes throws EOFException on a short stream, which also leads to the fallback.
            this.in.skipNBytes(length);
            this.remaining -= length;
        }

    }

}
