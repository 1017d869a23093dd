package de.ixlevia.fancymenu.util.resource.resources.texture.apng;

import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedFrameDecoder;
import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImageSourceChangedException;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Decodes the frames of an {@link ApngImage}, one at a time.
 * <p>
 * zlib-compressed PNG frames are inherently sequential: every scanline depends on both the
 * previous scanline and on previously inflated data. The decoder therefore inflates the frame
 * data chunks as one continuous stream and reverses the scanline filters line by line,
 * keeping only the current and the previous scanline in memory.
 * <p>
 * Pixel data is delivered row by row into a single {@code int[]} buffer in {@code 0xAABBGGRR}
 * format. The buffer is reused for all rows and all frames of a decoder instance and is only
 * valid within the {@link RowConsumer} call. A decoder instance must only be used by one
 * thread at a time.
 */
final class ApngFrameDecoder implements AnimatedFrameDecoder {

    /**
     * ADAM7 pass tables, indexed by pass 0 to 6. Pass p holds the pixels at x = X_START[p] + k *
     * X_STEP[p] and y = Y_START[p] + j * Y_STEP[p]. The passes are stored in this order in the
     * stream, so the order must not change.
     */
    private static final int[] ADAM7_X_START = {0, 4, 0, 2, 0, 1, 0};
    private static final int[] ADAM7_Y_START = {0, 0, 4, 0, 2, 0, 1};
    private static final int[] ADAM7_X_STEP = {8, 8, 4, 4, 2, 2, 1};
    private static final int[] ADAM7_Y_STEP = {8, 8, 8, 4, 4, 2, 2};

    /**
     * Reads four bytes at a byte offset as one int with the first byte lowest. Stored R, G, B, A
     * bytes therefore become 0xAABBGGRR directly.
     */
    private static final VarHandle INT_LITTLE_ENDIAN = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.LITTLE_ENDIAN);

    /**
     * Row conversion strategies, chosen once per image by resolveFormat and used only as switch
     * labels in convertRow.
     */
    private static final int FORMAT_LOOKUP_PACKED = 0;
    private static final int FORMAT_LOOKUP_BYTE = 1;
    private static final int FORMAT_GRAY_16 = 2;
    private static final int FORMAT_RGB_8 = 3;
    private static final int FORMAT_RGB_16 = 4;
    private static final int FORMAT_GRAY_ALPHA_8 = 5;
    private static final int FORMAT_GRAY_ALPHA_16 = 6;
    private static final int FORMAT_RGBA_8 = 7;
    private static final int FORMAT_RGBA_16 = 8;

    private final @NotNull ApngImage image;
    private final @NotNull ApngFrameDataInput input;
    private final @NotNull Inflater inflater = new Inflater();

    private final int format;
    private final int bitDepth;
    private final int bitsPerPixel;
    private final int filterDistance;
    private final boolean interlaced;

    /**
     * Converts packed and byte samples to pixels through a lookup table.
     * {@code null} for all other pixel formats.
     */
    private final @Nullable int[] lookup;

    /**
     * These hold NO_TRANSPARENT_SAMPLE (-1) when no tRNS sample is given. Decoded samples are 0 to
     * 65535, so -1 never matches and every pixel stays opaque.
     */
    private final int transparentGray;
    private final int transparentRed;
    private final int transparentGreen;
    private final int transparentBlue;

    /** Two scanline buffers which swap their roles for every scanline. Index 0 is the filter byte. */
    private @NotNull byte[] currentRow;
    private @NotNull byte[] previousRow;

    /** The reusable pixel buffer, sized for the width of the image. */
    private final @NotNull int[] rowPixels;

    ApngFrameDecoder(@NotNull ApngImage image) {

        this.image = image;
        this.input = new ApngFrameDataInput(image);

        this.bitDepth = image.getBitDepth();
        this.bitsPerPixel = image.getBitsPerPixel();
        // The byte distance from a byte to the same byte of the pixel to the left, as the filters
        // need it. RGB 8 gives 3 and RGBA 16 gives 8. Depths of 1, 2 and 4 bit give 0 and are
        // raised to 1.
        this.filterDistance = Math.max(1, this.bitsPerPixel >>> 3);
        this.interlaced = image.isInterlaced();

        this.transparentGray = image.getTransparentGray();
        this.transparentRed = image.getTransparentRed();
        this.transparentGreen = image.getTransparentGreen();
        this.transparentBlue = image.getTransparentBlue();

        this.format = resolveFormat(image.getColorType(), this.bitDepth);
        this.lookup = buildLookup(image);

        // No frame is wider than the image itself
        int maxRowBytes = (int) (((long) image.getWidth() * this.bitsPerPixel + 7) >>> 3);
        // The long product keeps width times up to 64 bits from overflowing int, and +7 rounds up
        // to whole bytes. Example: width 10 at 1 bit gives (10 + 7) >>> 3 = 2 bytes, and at RGBA
        // 16 it gives 80 bytes. The extra byte holds the filter type.
        this.currentRow = new byte[maxRowBytes + 1];
        this.previousRow = new byte[maxRowBytes + 1];
        this.rowPixels = new int[image.getWidth()];

    }

    @Override
    public void decode(int frameIndex, @NotNull RowConsumer consumer) throws IOException {

        ApngFrame frame = this.image.getFrame(frameIndex);

        // Each frame's data is its own zlib stream, so the inflater must start fresh. State left
        // from an earlier frame or a failed decode would corrupt this one.
        this.inflater.reset();
        this.input.start(frame.dataChunks());

        try {
            if (!this.interlaced) {
                // Non-interlaced frames are simple: they are delivered as one pass
                this.decodePass(frame.width(), frame.height(), 0, 0, 1, 1, consumer);
            } else {
                // Interlaced frames are made of 7 subsampled passes
                for (int pass = 0; pass < 7; pass++) {
                    int passWidth = passSize(frame.width(), ADAM7_X_START[pass], ADAM7_X_STEP[pass]);
                    int passHeight = passSize(frame.height(), ADAM7_Y_START[pass], ADAM7_Y_STEP[pass]);
                    if ((passWidth <= 0) || (passHeight <= 0)) {
                        // The ADAM7 pattern is larger than this (small) image, the pass holds no pixels
                        continue;
                    }
                    this.decodePass(passWidth, passHeight, ADAM7_X_START[pass], ADAM7_Y_START[pass],
                            ADAM7_X_STEP[pass], ADAM7_Y_STEP[pass], consumer);
                }
            }
        } catch (AnimatedImageSourceChangedException ex) {
            // This is rethrown as is, ahead of the general IOException branch, so finishChunk is
            // not called for it.
            throw ex;
        } catch (IOException | DataFormatException ex) {
            // A decoding failure leaves the pending chunk half read, finish it before rethrowing
            this.input.finishChunk();
            // DataFormatException is wrapped so callers only ever see IOException.
            throw (ex instanceof IOException) ? (IOException) ex : new IOException("Corrupted APNG frame data", ex);
        }

        // Any chunk the frame data did not use has to be finished to position the input at the next chunk
        this.input.finishChunk();

    }

    /**
     * Inflates and unfilters all rows of the given (sub-)frame and delivers them.
     */
    private void decodePass(int passWidth, int passHeight, int xStart, int yStart, int xStep, int yStep, @NotNull RowConsumer consumer) throws IOException, DataFormatException {

        // Interlaced passes are narrower than the image, so the byte width is computed per pass
        // with the same rounding as the buffer size and always fits the buffers.
        int rowBytes = (int) (((long) passWidth * this.bitsPerPixel + 7) >>> 3);
        byte[] current = this.currentRow;
        byte[] previous = this.previousRow;
        // The "previous" scanline of the first row of a pass is zero
        Arrays.fill(previous, 0, rowBytes + 1, (byte) 0);

        try {

            for (int y = 0; y < passHeight; y++) {

                // Pulls exactly one scanline (filter byte plus data) from the stream, so the next
                // call starts at the next row's filter byte.
                this.inflateFully(current, rowBytes + 1);

                // Reverse the scanline filter
                unfilter(current[0] & 0xFF, current, previous, rowBytes, this.filterDistance);

                // Turn the defiltered row into pixels and deliver it
                this.convertRow(current, passWidth);
                // Pass row y is image row yStart + y * yStep. For example, in pass 6 (start 1,
                // step 2) row 3 is image row 7. rowPixels is overwritten by the next row.
                consumer.acceptRow(yStart + (y * yStep), xStart, xStep, this.rowPixels, passWidth);

                // This row becomes the "previous" row of the next one
                byte[] swap = current;
                current = previous;
                previous = swap;

            }

        } finally {
            // Both arrays stay with the decoder whatever roles they ended in. The next pass clears
            // its previous row first, so it does not matter which one holds the last row.
            this.currentRow = current;
            this.previousRow = previous;
        }

    }

    /**
     * Inflates exactly {@code length} bytes of the frame data stream into {@code target}.
     */
    private void inflateFully(@NotNull byte[] target, int length) throws IOException, DataFormatException {

        int offset = 0;
        while (offset < length) {
            // Returns 0 when the inflater needs input or a dictionary, or has reached the end of
            // the stream. The checks below tell these cases apart.
            int inflated = this.inflater.inflate(target, offset, length - offset);
            if (inflated != 0) {
                offset += inflated;
                continue;
            }
            if (this.inflater.needsDictionary()) {
                throw new IOException("APNG frame data needs a preset dictionary, which PNG does not allow");
            }
            if (this.inflater.finished()) {
                throw new IOException("APNG frame data ends before all rows of the frame");
            }
            if (this.inflater.needsInput()) {
                // Hands the next compressed bytes of the frame's data chunks to the inflater.
                // False means the frame data is used up.
                if (!this.input.feed(this.inflater)) {
                    throw new IOException("APNG frame data ends before all rows of the frame");
                }
            }
        }

    }

    /**
     * Reverses the scanline filter in {@code row}, which has the filter type in {@code row[0]}
     * and {@code rowBytes} of filtered data behind it. {@code previous} holds the raw previous
     * scanline, the filter distance is provided in bytes and pixels of less than one byte are
     * treated like a full byte.
     */
    static void unfilter(int filterType, @NotNull byte[] row, @NotNull byte[] previous, int rowBytes, int distance) throws IOException {
        switch (filterType) {
            case 0: {
                // No filter
                break;
            }
            case 1: {
                // Sub: each byte is relative to the same byte of the pixel to the left
                for (int i = 1 + distance; i <= rowBytes; i++) {
                    row[i] += row[i - distance];
                }
                break;
            }
            case 2: {
                // Up: each byte is relative to the same byte of the previous scanline
                for (int i = 1; i <= rowBytes; i++) {
                    row[i] += previous[i];
                }
                break;
            }
            case 3: {
                // Average: each byte is relative to the average of the same byte of the pixel
                // to the left and the same byte of the previous scanline, the rounding is towards zero
                if (distance == 4) {
                    unfilterAverage4(row, previous, rowBytes);
                    break;
                }
                if (distance == 3) {
                    unfilterAverage3(row, previous, rowBytes);
                    break;
                }
                // The first pixel has no left neighbour, so only half of the byte above is added.
                // The min keeps the loop inside rowBytes.
                int firstPixelBytes = Math.min(distance, rowBytes);
                for (int i = 1; i <= firstPixelBytes; i++) {
                    row[i] += (byte) ((previous[i] & 0xFF) >>> 1);
                }
                for (int i = 1 + distance; i <= rowBytes; i++) {
                    row[i] += (byte) (((row[i - distance] & 0xFF) + (previous[i] & 0xFF)) >>> 1);
                }
                break;
            }
            case 4: {
                // Paeth: each byte is relative to the Paeth predictor of the same byte of the pixel to the
                // left, of the same byte of the previous scanline and of the same byte of the pixel to the
                // left in the previous scanline
                if (distance == 4) {
                    unfilterPaeth4(row, previous, rowBytes);
                    break;
                }
                if (distance == 3) {
                    unfilterPaeth3(row, previous, rowBytes);
                    break;
                }
                // With left and upLeft both 0 for the first pixel, the predictor is always up, so
                // the byte above is added directly.
                int firstPixelBytes = Math.min(distance, rowBytes);
                for (int i = 1; i <= firstPixelBytes; i++) {
                    row[i] += previous[i];
                }
                for (int i = 1 + distance; i <= rowBytes; i++) {
                    int left = row[i - distance] & 0xFF;
                    int up = previous[i] & 0xFF;
                    int upLeft = previous[i - distance] & 0xFF;
                    row[i] += (byte) paeth(left, up, upLeft);
                }
                break;
            }
            default: {
                throw new IOException("Invalid PNG scanline filter type: " + filterType);
            }
        }
    }

    /**
     * Specialised variants of the Average and Paeth filters for pixels of 3 and 4 bytes, with the
     * byte stride fixed and the neighbour samples kept in local variables.
     */
    private static void unfilterPaeth3(@NotNull byte[] row, @NotNull byte[] previous, int rowBytes) {
        // left and upLeft start at 0 because the filter treats samples outside the row as 0. The
        // loop moves a whole pixel per step and requires rowBytes to be a multiple of 3.
        int left0 = 0;
        int left1 = 0;
        int left2 = 0;
        int upLeft0 = 0;
        int upLeft1 = 0;
        int upLeft2 = 0;
        int i = 1;
        for (; i <= rowBytes; i += 3) {
            int up0 = previous[i] & 0xFF;
            int up1 = previous[i + 1] & 0xFF;
            int up2 = previous[i + 2] & 0xFF;
            // Masked to 0 to 255 so the value can serve as the left sample of the next pixel.
            left0 = (row[i] + paeth(left0, up0, upLeft0)) & 0xFF;
            left1 = (row[i + 1] + paeth(left1, up1, upLeft1)) & 0xFF;
            left2 = (row[i + 2] + paeth(left2, up2, upLeft2)) & 0xFF;
            row[i] = (byte) left0;
            row[i + 1] = (byte) left1;
            row[i + 2] = (byte) left2;
            // The bytes above this pixel become the upper-left bytes of the next pixel.
            upLeft0 = up0;
            upLeft1 = up1;
            upLeft2 = up2;
        }
    }

    /**
     * Same as unfilterPaeth3 for 4-byte pixels, and rowBytes must be a multiple of 4.
     */
    private static void unfilterPaeth4(@NotNull byte[] row, @NotNull byte[] previous, int rowBytes) {
        int left0 = 0;
        int left1 = 0;
        int left2 = 0;
        int left3 = 0;
        int upLeft0 = 0;
        int upLeft1 = 0;
        int upLeft2 = 0;
        int upLeft3 = 0;
        int i = 1;
        for (; i <= rowBytes; i += 4) {
            int up0 = previous[i] & 0xFF;
            int up1 = previous[i + 1] & 0xFF;
            int up2 = previous[i + 2] & 0xFF;
            int up3 = previous[i + 3] & 0xFF;
            left0 = (row[i] + paeth(left0, up0, upLeft0)) & 0xFF;
            left1 = (row[i + 1] + paeth(left1, up1, upLeft1)) & 0xFF;
            left2 = (row[i + 2] + paeth(left2, up2, upLeft2)) & 0xFF;
            left3 = (row[i + 3] + paeth(left3, up3, upLeft3)) & 0xFF;
            row[i] = (byte) left0;
            row[i + 1] = (byte) left1;
            row[i + 2] = (byte) left2;
            row[i + 3] = (byte) left3;
            upLeft0 = up0;
            upLeft1 = up1;
            upLeft2 = up2;
            upLeft3 = up3;
        }
    }

    /**
     * left starts at 0, so the first pixel adds half of the byte above, as the generic loop does.
     * rowBytes must be a multiple of 3 (of 4 in the 4-byte variant).
     */
    private static void unfilterAverage3(@NotNull byte[] row, @NotNull byte[] previous, int rowBytes) {
        int left0 = 0;
        int left1 = 0;
        int left2 = 0;
        int i = 1;
        for (; i <= rowBytes; i += 3) {
            left0 = (row[i] + ((left0 + (previous[i] & 0xFF)) >>> 1)) & 0xFF;
            left1 = (row[i + 1] + ((left1 + (previous[i + 1] & 0xFF)) >>> 1)) & 0xFF;
            left2 = (row[i + 2] + ((left2 + (previous[i + 2] & 0xFF)) >>> 1)) & 0xFF;
            row[i] = (byte) left0;
            row[i + 1] = (byte) left1;
            row[i + 2] = (byte) left2;
        }
    }

    private static void unfilterAverage4(@NotNull byte[] row, @NotNull byte[] previous, int rowBytes) {
        int left0 = 0;
        int left1 = 0;
        int left2 = 0;
        int left3 = 0;
        int i = 1;
        for (; i <= rowBytes; i += 4) {
            left0 = (row[i] + ((left0 + (previous[i] & 0xFF)) >>> 1)) & 0xFF;
            left1 = (row[i + 1] + ((left1 + (previous[i + 1] & 0xFF)) >>> 1)) & 0xFF;
            left2 = (row[i + 2] + ((left2 + (previous[i + 2] & 0xFF)) >>> 1)) & 0xFF;
            left3 = (row[i + 3] + ((left3 + (previous[i + 3] & 0xFF)) >>> 1)) & 0xFF;
            row[i] = (byte) left0;
            row[i + 1] = (byte) left1;
            row[i + 2] = (byte) left2;
            row[i + 3] = (byte) left3;
        }
    }

    /**
     * The Paeth predictor of the PNG specification.
     */
    private static int paeth(int left, int up, int upLeft) {
        // pa, pb and pc are the distances of the estimate left + up - upLeft to left, up and
        // upLeft. Before the absolute values are taken, pa + pb equals that estimate minus upLeft.
        int pa = up - upLeft;
        int pb = left - upLeft;
        int pc = Math.abs(pa + pb);
        pa = Math.abs(pa);
        pb = Math.abs(pb);
        int predictor = left;
        // Ties go to left, then up, then upLeft, which the strict comparisons preserve. Example:
        // left 10, up 10, upLeft 20 gives pa 10, pb 10 and pc 20, so left is chosen.
        if (pb < pa) {
            pa = pb;
            predictor = up;
        }
        if (pc < pa) {
            predictor = upLeft;
        }
        return predictor;
    }

    /**
     * Converts one raw (sub-)frame row ({@code row[0]} is the filter byte) into {@code count}
     * {@code 0xAABBGGRR} pixels in {@link #rowPixels}.
     */
    private void convertRow(@NotNull byte[] row, int count) {

        int[] out = this.rowPixels;

        switch (this.format) {

            case FORMAT_LOOKUP_PACKED: {
                // 1/2/4 bit per pixel, samples are packed into bytes from the most significant bit
                int[] table = this.lookup;
                int bd = this.bitDepth;
                // Example at 2 bit: byte 0b11100100 gives samples 3, 2, 1 and 0 from shifts 6, 4,
                // 2 and 0. The inner loop stops at count, so padding bits at the end of a row are
                // never looked up.
                int mask = (1 << bd) - 1;
                int pixel = 0;
                int offset = 1;
                while (pixel < count) {
                    int value = row[offset++] & 0xFF;
                    for (int shift = 8 - bd; (shift >= 0) && (pixel < count); shift -= bd) {
                        out[pixel++] = table[(value >>> shift) & mask];
                    }
                }
                break;
            }

            // For 8-bit gray or a palette index, each byte goes straight into the table.
            case FORMAT_LOOKUP_BYTE: {
                int[] table = this.lookup;
                for (int i = 0; i < count; i++) {
                    out[i] = table[row[1 + i] & 0xFF];
                }
                break;
            }

            case FORMAT_GRAY_16: {
                for (int i = 0, offset = 1; i < count; i++, offset += 2) {
                    int sample = readSample16(row, offset);
                    int gray = scale16(sample);
                    // Transparency is tested on the raw 16-bit sample, before scaling.
                    int alpha = (sample == this.transparentGray) ? 0x00000000 : 0xFF000000;
                    out[i] = alpha | (gray << 16) | (gray << 8) | gray;
                }
                break;
            }

            case FORMAT_RGB_8: {
                boolean hasTransparency = this.transparentRed != ApngImage.NO_TRANSPARENT_SAMPLE;
                for (int i = 0, offset = 1; i < count; i++, offset += 3) {
                    int r = row[offset] & 0xFF;
                    int g = row[offset + 1] & 0xFF;
                    int b = row[offset + 2] & 0xFF;
                    int alpha = hasTransparency && (r == this.transparentRed) && (g == this.transparentGreen) && (b == this.transparentBlue) ? 0x00000000 : 0xFF000000;
                    // Red goes into the lowest byte for the 0xAABBGGRR layout.
                    out[i] = alpha | (b << 16) | (g << 8) | r;
                }
                break;
            }

            case FORMAT_RGB_16: {
                for (int i = 0, offset = 1; i < count; i++, offset += 6) {
                    int rs = readSample16(row, offset);
                    int gs = readSample16(row, offset + 2);
                    int bs = readSample16(row, offset + 4);
                    // The comparison uses the 16-bit samples, so colors that only become equal
                    // after scaling stay opaque.
                    int alpha = (rs == this.transparentRed) && (gs == this.transparentGreen) && (bs == this.transparentBlue) ? 0x00000000 : 0xFF000000;
                    out[i] = alpha | (scale16(bs) << 16) | (scale16(gs) << 8) | scale16(rs);
                }
                break;
            }

            case FORMAT_GRAY_ALPHA_8: {
                for (int i = 0, offset = 1; i < count; i++, offset += 2) {
                    int gray = row[offset] & 0xFF;
                    // The second byte of each pixel is alpha.
                    out[i] = ((row[offset + 1] & 0xFF) << 24) | (gray << 16) | (gray << 8) | gray;
                }
                break;
            }

            case FORMAT_GRAY_ALPHA_16: {
                for (int i = 0, offset = 1; i < count; i++, offset += 4) {
                    int gray = scale16(readSample16(row, offset));
                    out[i] = (scale16(readSample16(row, offset + 2)) << 24) | (gray << 16) | (gray << 8) | gray;
                }
                break;
            }

            case FORMAT_RGBA_8: {
                // The defiltered sample bytes are already in the right order regarding a
                // little endian int, no per sample reassembly is needed
                for (int i = 0, offset = 1; i < count; i++, offset += 4) {
                    out[i] = (int) INT_LITTLE_ENDIAN.get(row, offset);
                }
                break;
            }

            case FORMAT_RGBA_16: {
                for (int i = 0, offset = 1; i < count; i++, offset += 8) {
                    // Samples sit big endian at offsets 0, 2, 4 and 6 as R, G, B and A. Each is
                    // scaled to 8 bit and placed into 0xAABBGGRR.
                    out[i] = (scale16(readSample16(row, offset + 6)) << 24) | (scale16(readSample16(row, offset + 4)) << 16)
                            | (scale16(readSample16(row, offset + 2)) << 8) | scale16(readSample16(row, offset));
                }
                break;
            }

            default: {
                // Reached only if resolveFormat and this switch disagree on the format values.
                throw new IllegalStateException("Unknown APNG pixel format: " + this.format);
            }

        }

    }

    /**
     * Reads one big endian 16 bit sample.
     */
    private static int readSample16(@NotNull byte[] row, int offset) {
        // Example: bytes 0x12 and 0x34 give 0x1234.
        return ((row[offset] & 0xFF) << 8) | (row[offset + 1] & 0xFF);
    }

    /**
     * Scales a 16 bit sample to 8 bit with round-to-nearest.
     */
    static int scale16(int sample) {
        // 0 gives 0, and 65535 gives (16711425 + 32895) >>> 16 = 255. A sample 0x8080 gives 0x80,
        // so v * 257 maps back to v. The largest intermediate value still fits in an int.
        return (sample * 255 + 32895) >>> 16;
    }

    /**
     * The number of pixels of an ADAM7 pass dimension.
     */
    private static int passSize(int size, int start, int step) {
        // Example: width 10 gives (10 + 7) / 8 = 2 in pass 0 (start 0, step 8) and (10 - 4 + 7) /
        // 8 = 1 in pass 1 (start 4). Width 3 in pass 1 gives 0.
        return (size > start) ? ((size - start + step - 1) / step) : 0;
    }

    private static int resolveFormat(int colorType, int bitDepth) {
        return switch (colorType) {
            // 8-bit gray also uses the table, so buildLookup handles its tRNS check. Depths of 1,
            // 2 and 4 bit take the packed path.
            case ApngImage.COLOR_TYPE_GRAYSCALE -> (bitDepth == 16) ? FORMAT_GRAY_16 : ((bitDepth == 8) ? FORMAT_LOOKUP_BYTE : FORMAT_LOOKUP_PACKED);
            // Any RGB depth other than 16 takes the 8-bit path.
            case ApngImage.COLOR_TYPE_RGB -> (bitDepth == 16) ? FORMAT_RGB_16 : FORMAT_RGB_8;
            case ApngImage.COLOR_TYPE_PALETTE -> (bitDepth == 8) ? FORMAT_LOOKUP_BYTE : FORMAT_LOOKUP_PACKED;
            case ApngImage.COLOR_TYPE_GRAYSCALE_ALPHA -> (bitDepth == 16) ? FORMAT_GRAY_ALPHA_16 : FORMAT_GRAY_ALPHA_8;
            case ApngImage.COLOR_TYPE_RGBA -> (bitDepth == 16) ? FORMAT_RGBA_16 : FORMAT_RGBA_8;
            default -> throw new IllegalArgumentException("Unknown PNG color type: " + colorType);
        };
    }

    /**
     * Creates the sample value to pixel lookup table for paletted and up to 8 bit grayscale sources.
     */
    private static @Nullable int[] buildLookup(@NotNull ApngImage image) {
        if (image.getColorType() == ApngImage.COLOR_TYPE_PALETTE) {
            // The palette entries are used as pixels directly
            return image.getPalette();
        }
        if ((image.getColorType() == ApngImage.COLOR_TYPE_GRAYSCALE) && (image.getBitDepth() <= 8)) {
            // Grayscale samples of up to 8 bit are scaled up to the full 8 bit range
            int maxSample = (1 << image.getBitDepth()) - 1;
            int[] table = new int[maxSample + 1];
            for (int sample = 0; sample <= maxSample; sample++) {
                // Example at 2 bit: maxSample 3 gives gray 0, 85, 170 and 255. At 4 bit each step
                // adds 17.
                int gray = (sample * 255) / maxSample;
                // A transparentGray of -1 matches no sample, so all entries stay opaque.
                int alpha = (sample == image.getTransparentGray()) ? 0x00000000 : 0xFF000000;
                table[sample] = alpha | (gray << 16) | (gray << 8) | gray;
            }
            return table;
        }
        return null;
    }

    @Override
    public void close() {
        // Frees the inflater's native memory, after which the decoder must not be used again.
        this.inflater.end();
    }

}
