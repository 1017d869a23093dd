package de.ixlevia.fancymenu.util.resource.resources.texture.gif;

import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedFrameDecoder;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Decodes the frames of a {@link GifImage}. Contains the LZW decoder of the GIF format and caches the dictionary and
 * row buffers, so that decoding the frames of an image doesn't allocate them again for every frame.
 */
final class GifFrameDecoder implements AnimatedFrameDecoder {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * GIF codes are at most 12 bits wide, so the dictionary has 4096 entries.
     */
    private static final int MAX_CODE_SIZE = 12;
    private static final int TABLE_SIZE = 1 << MAX_CODE_SIZE;
    /**
     * Chunks get stored as whole 8 byte longs, so the store for the last chunk of a string can
     * write up to 7 bytes past its end.
     */
    private static final int STORE_OVERRUN = 8;
    //The start row and the row step of the four interlace passes
    private static final int[] PASS_START = {0, 4, 2, 1};
    private static final int[] PASS_STEP = {8, 8, 4, 2};

    /**
     * Reads and writes 8 bytes at any offset. Byte i of a chunk is bits 8i to 8i+7.
     */
    private static final VarHandle LONG_LITTLE_ENDIAN = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.LITTLE_ENDIAN);

    @NotNull
    private final GifImage image;
    @NotNull
    private final GifFrameDataInput input;

    //The dictionary of the LZW decoder, a code stores the last chunk of up to 8 bytes of its string, the code of the
    //chunks before it and the length of its string in bytes
    private final long[] suffixes = new long[TABLE_SIZE];
    private final short[] prefixes = new short[TABLE_SIZE];
    private final short[] lengths = new short[TABLE_SIZE];

    private final int[] palette = new int[256];
    @NotNull
    private final byte[] indices;
    @NotNull
    private final int[] rowPixels;

    //Decoding state
    private int visibleWidth;
    private int visibleHeight;
    private int remainingVisibleRows;
    private int imageHeight;
    private boolean interlaced;
    private int pass;
    private int row;

    GifFrameDecoder(@NotNull GifImage image) {
        this.image = image;
        this.input = new GifFrameDataInput(image);

        // Start at 1 so the buffers are never empty, even when no frame has visible pixels.
        int maxImageWidth = 1;
        int maxVisibleWidth = 1;
        for (int i = 0; i < image.getFrameCount(); i++) {
            GifFrame frame = image.getFrame(i);
            if (frame.hasVisiblePixels()) {
                maxImageWidth = Math.max(maxImageWidth, frame.imageWidth());
                maxVisibleWidth = Math.max(maxVisibleWidth, frame.width());
            }
        }
        //A row can get overrun by one decoded string of up to TABLE_SIZE bytes, plus the 8 byte chunk stores
        this.indices = new byte[maxImageWidth + TABLE_SIZE + STORE_OVERRUN];
        // Only the visible width is needed, because convertRow() clips every row to it.
        this.rowPixels = new int[maxVisibleWidth];
    }

    @Override
    public void decode(int frameIndex, @NotNull AnimatedFrameDecoder.RowConsumer consumer) throws IOException {

        GifFrame frame = this.image.getFrame(frameIndex);
        //There is nothing to draw, so there is no data to parse either
        if (!frame.hasVisiblePixels()) {
            return;
        }

        //Fill the palette of the frame, falling back onto the global palette without a local color table
        int[] palette = this.palette;
        if (frame.localColorTableSize() == 0) {
            // The palette array gets reused across frames. Copying the global palette clears
            // entries a previous local table or transparent index changed.
            System.arraycopy(this.image.getGlobalPalette(), 0, palette, 0, palette.length);
        }
        // Must run before applying the transparent index, otherwise a local color table would
        // overwrite the transparent entry.
        this.input.start(frame, palette);
        //A transparent color index makes that entry of the palette fully transparent
        if (frame.transparentIndex() != GifFrame.NO_TRANSPARENT_INDEX) {
            palette[frame.transparentIndex()] = 0x00000000;
        }

        this.visibleWidth = frame.width();
        this.visibleHeight = frame.height();
        this.remainingVisibleRows = frame.height();
        this.imageHeight = frame.imageHeight();
        this.interlaced = frame.interlaced();
        this.pass = 0;
        this.row = 0;

        boolean complete = this.decodeData(frame.lzwMinimumCodeSize(), frame.imageWidth(), consumer);

        // Runs for broken frames too, so a changed source still throws even when decoding stopped
        // early.
        this.input.finish(frame.dataCrc());

        //The warning gets logged only once per image
        if (!complete && this.image.markBrokenFrameDataReported()) {
            LOGGER.warn("[FANCYMENU] GIF image has broken frame data, so parts of frame {} don't get drawn: {}", frameIndex, this.image.getSourceName());
        }
    }

    /**
     * @return {@code true} when the frame data got decoded fully.
     */
    private boolean decodeData(int minimumCodeSize, int width, @NotNull AnimatedFrameDecoder.RowConsumer consumer) throws IOException {

        long[] suffixes = this.suffixes;
        short[] prefixes = this.prefixes;
        short[] lengths = this.lengths;
        byte[] indices = this.indices;
        byte[] data = this.input.buffer();

        //Initialize the dictionary with the uncompressed codes
        int clearCode = 1 << minimumCodeSize;
        // Codes below the clear code are single bytes. Higher entries aren't reset, and nextCode
        // decides which ones are valid.
        for (int i = 0; i < clearCode; i++) {
            suffixes[i] = i;
            lengths[i] = 1;
        }

        //The bit reader that pulls in the sub-blocks on demand
        int position = 0;
        int limit = 0;
        long bits = 0L;
        int bitCount = 0;

        //The state of the LZW decoder
        int codeSize = minimumCodeSize + 1;
        // E.g. minimum code size 2 gives clear code 4, end code 5, first free code 6, a 3 bit code
        // size and mask 7.
        int codeMask = (1 << codeSize) - 1;
        int nextCode = clearCode + 2;
        int previous = -1;
        int previousFirst = 0;
        int previousLength = 0;
        long previousLastChunk = 0L;
        int previousPrefix = 0;
        //The number of indices of the current row that are already in the index buffer
        int rowFill = 0;

        while (true) {
            //Refill the bits when less than one code is left
            if (bitCount < codeSize) {
                // Fast path: loads 8 bytes but only counts the whole bytes that fit above
                // bitCount, e.g. bitCount 5 takes 7 bytes. Bits of the next byte that leak in
                // match what its later load ORs in at the same place.
                if (limit - position >= 8) {
                    bits |= (long) LONG_LITTLE_ENDIAN.get(data, position) << bitCount;
                    int taken = (63 - bitCount) >>> 3;
                    position += taken;
                    bitCount += taken << 3;
                } else {
                    // Slow path crosses sub-block buffers byte by byte. Running out of data
                    // without an end code leaves the frame incomplete.
                    do {
                        if (position == limit) {
                            limit = this.input.nextData();
                            position = 0;
                            if (limit == 0) {
                                this.emitPartialRow(rowFill, consumer);
                                return false;
                            }
                        }
                        bits |= (data[position++] & 0xFFL) << bitCount;
                        bitCount += 8;
                    } while (bitCount < codeSize);
                }
            }
            // GIF packs codes from the least significant bit first.
            int code = (int) bits & codeMask;
            bits >>>= codeSize;
            bitCount -= codeSize;

            //Resolve clear and end codes
            if ((code - clearCode & ~1) == 0) { //clearCode and clearCode + 1
                if (code == clearCode) {
                    codeSize = minimumCodeSize + 1;
                    codeMask = (1 << codeSize) - 1;
                    nextCode = clearCode + 2;
                    // Without a previous code, the next code adds no dictionary entry.
                    previous = -1;
                    continue;
                }
                // An end code before all visible rows got emitted means the frame is incomplete.
                this.emitPartialRow(rowFill, consumer);
                return false;
            }

            if (code >= nextCode) {
                // Only code == nextCode with a previous code is valid here.
                if ((code > nextCode) || (previous < 0)) {
                    //The code references nothing (yet): broken frame data
                    this.emitPartialRow(rowFill, consumer);
                    return false;
                }
                //The code is the string of the last code plus its first byte, so add it before reading it
                addString(suffixes, prefixes, lengths, nextCode, previous, previousLength, previousLastChunk, previousPrefix, previousFirst);
            }

            //Store the 8 bytes of the last chunk and walk the dictionary backwards from there
            int length = lengths[code];
            int start = rowFill;
            // Offset of the last chunk, e.g. length 19 gives 16, so chunks get stored at start +
            // 16, + 8 and + 0.
            int chunkPosition = start + ((length - 1) & ~7);
            long lastChunk = suffixes[code];
            long chunk = lastChunk;
            LONG_LITTLE_ENDIAN.set(indices, chunkPosition, chunk);
            int codePrefix = 0;
            // Strings of up to 8 bytes are a single chunk and need no walk.
            if (chunkPosition > start) {
                codePrefix = prefixes[code];
                int prefix = codePrefix;
                do {
                    chunkPosition -= 8;
                    chunk = suffixes[prefix];
                    LONG_LITTLE_ENDIAN.set(indices, chunkPosition, chunk);
                    prefix = prefixes[prefix];
                } while (chunkPosition > start);
            }
            // After the walk, chunk is the first chunk, and its lowest byte is the first byte of
            // the string.
            int first = (int) chunk & 0xFF;
            rowFill = start + length;

            //Add the new code (previous string plus the first byte of the current string) to the dictionary
            if ((previous >= 0) && (nextCode < TABLE_SIZE)) {
                addString(suffixes, prefixes, lengths, nextCode, previous, previousLength, previousLastChunk, previousPrefix, first);
                nextCode++;
            }
            //Raise the code size when the dictionary does not fit the code size anymore
            if ((nextCode > codeMask) && (codeSize < MAX_CODE_SIZE)) {
                codeSize++;
                codeMask = (codeMask << 1) | 1;
            }
            previous = code;
            previousFirst = first;
            previousLength = length;
            previousLastChunk = lastChunk;
            // Kept so addString() can extend this string without walking the dictionary.
            previousPrefix = codePrefix;

            //Emit the rows that are filled up and move the rest of the partial row to the front of the buffer
            if (rowFill >= width) {
                int offset = 0;
                do {
                    // Stops once the last visible row is out. finish() drains the remaining data.
                    if (this.emitRow(offset, width, consumer)) {
                        return true;
                    }
                    offset += width;
                } while (rowFill - offset >= width);
                rowFill -= offset;
                if (rowFill > 0) {
                    // The leftover partial row is at most one string long, which the index buffer
                    // size allows for.
                    System.arraycopy(indices, offset, indices, 0, rowFill);
                }
            }
        }
    }

    /**
     * Adds the string of {@code previous} followed by {@code nextByte} to the dictionary of the LZW decoder at
     * {@code code}.
     */
    private static void addString(
            @NotNull long[] suffixes,
            @NotNull short[] prefixes,
            @NotNull short[] lengths,
            int code,
            int previous,
            int previousLength,
            long previousLastChunk,
            int previousPrefix,
            int nextByte
    ) {
        // E.g. previousLength 8 starts a new chunk that has previous as its prefix. previousLength
        // 10 puts the byte at byte 2 of the last chunk, which keeps the shared prefix.
        int lastChunkLength = previousLength & 7;
        boolean newChunk = (lastChunkLength == 0);
        prefixes[code] = (short) (newChunk ? previous : previousPrefix);
        //Append the byte to the last chunk of the previous string, or start a new chunk when that one is full
        suffixes[code] = (newChunk ? 0L : previousLastChunk) | ((long) nextByte << (lastChunkLength << 3));
        lengths[code] = (short) (previousLength + 1);
    }

    /**
     * @return {@code true} when the frame is done, meaning all visible rows got emitted.
     */
    private boolean emitRow(int offset, int count, @NotNull AnimatedFrameDecoder.RowConsumer consumer) {

        // Rows beyond the visible height get decoded but not converted.
        if (this.row < this.visibleHeight) {
            this.convertRow(offset, count, consumer);
            // Counts visible rows across all interlace passes, so the frame ends after the last
            // one, whatever the pass.
            if (--this.remainingVisibleRows == 0) {
                return true;
            }
        }

        //Move on to the next row, going through the interlaced passes when needed
        if (!this.interlaced) {
            this.row++;
        } else {
            this.row += PASS_STEP[this.pass];
            // Skips passes that start beyond the image, e.g. height 3 goes from row 0 straight to
            // pass 2 at row 2.
            while (this.row >= this.imageHeight && (this.pass < PASS_START.length - 1)) {
                this.pass++;
                this.row = PASS_START[this.pass];
            }
        }
        return false;
    }

    /**
     * Draws the part of a row that broken data left unfinished.
     */
    private void emitPartialRow(int count, @NotNull AnimatedFrameDecoder.RowConsumer consumer) {
        if ((count > 0) && (this.row < this.visibleHeight)) {
            this.convertRow(0, count, consumer);
        }
    }

    private void convertRow(int offset, int count, @NotNull AnimatedFrameDecoder.RowConsumer consumer) {
        // Columns past the visible width get dropped.
        int visibleWidth = Math.min(count, this.visibleWidth);
        byte[] indices = this.indices;
        int[] palette = this.palette;
        int[] pixels = this.rowPixels;
        for (int i = 0; i < visibleWidth; i++) {
            pixels[i] = palette[indices[offset + i] & 0xFF];
        }
        consumer.acceptRow(this.row, 0, 1, pixels, visibleWidth);
    }

    @Override
    public void close() {
        //Nothing to do, the decoder only borrows the source of the image, which the image closes
    }
}
