package de.ixlevia.fancymenu.util.resource.resources.texture.gif;

import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImageFrame;
import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImageSource;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Streaming parser for the ".gif" container. Reads the whole image front to back in a
 * single pass and records everything needed to decode any frame later: dimensions,
 * canvas size, delays, disposal methods, transparency, interlacing and palette per
 * frame.
 *
 * <p>Damaged or unsupported blocks do not invalidate the frames that were already
 * read: the image simply acts as if it had ended right there.</p>
 */
public final class GifReader {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final int READ_BUFFER_SIZE = 64 * 1024;
    private static final int HEADER_LENGTH = 13;
    private static final int IMAGE_DESCRIPTOR_LENGTH = 9;
    private static final int APPLICATION_IDENTIFIER_LENGTH = 11;
    private static final int BLOCK_IMAGE = 0x2C;
    private static final int BLOCK_EXTENSION = 0x21;
    private static final int BLOCK_TRAILER = 0x3B;
    private static final int EXTENSION_GRAPHIC_CONTROL = 0xF9;
    private static final int EXTENSION_APPLICATION = 0xFF;
    private static final int GRAPHIC_CONTROL_LENGTH = 4;

    private static final int LOOP_SUB_BLOCK_ID = 1;
    private static final int LOOP_SUB_BLOCK_LENGTH = 3;
    private static final byte[] NETSCAPE_IDENTIFIER = "NETSCAPE2.0".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] ANIMEXTS_IDENTIFIER = "ANIMEXTS1.0".getBytes(StandardCharsets.US_ASCII);

    private static final long NANOS_PER_CENTISECOND = 10_000_000;
    /** Delays this short are treated as "not set". */
    private static final int MAX_TOO_SHORT_DELAY_CENTISECONDS = 1;
    /** Default frame duration of 10 FPS, used when a frame has no usable delay. */
    private static final long DEFAULT_DELAY_NANOS = 100_000_000L;

    private static final int MIN_LZW_CODE_SIZE = 1;
    private static final int MAX_LZW_CODE_SIZE = 8;

    private static final int OPAQUE_BLACK = 0xFF000000;

    @NotNull
    private final AnimatedImageSource source;
    @NotNull
    private final String sourceName;
    private final CRC32 crc = new CRC32();

    /** Small scratch for the fixed size headers, the pixel data itself streams through the read-ahead buffer. */
    private final byte[] scratch = new byte[Math.max(HEADER_LENGTH, IMAGE_DESCRIPTOR_LENGTH)];
    /** Read-ahead window over the file. */
    private final byte[] buffer = new byte[READ_BUFFER_SIZE];
    @NotNull
    private final ByteBuffer bufferView = ByteBuffer.wrap(this.buffer);

    @NotNull
    private final List<GifFrame> frames = new ArrayList<>();

    /** File offset of {@link #buffer} [0]. */
    private long bufferStart;
    private int bufferPosition;
    private int bufferLimit;

    /** Running CRC of the frame image data, see {@link #startCrc()}. */
    private boolean crcActive;
    private int crcMark;

    private int screenWidth;
    private int screenHeight;
    private int canvasWidth;
    private int canvasHeight;

    @NotNull
    private final int[] globalPalette = new int[256];

    private boolean loopCountRead;
    private int loopCount;

    /** The Graphic Control Extension that applies to the next image block. */
    private boolean graphicControlRead;
    private int graphicControlFlags;
    private int graphicControlDelay;
    private int graphicControlTransparentIndex;

    private GifReader(@NotNull AnimatedImageSource source, @NotNull String sourceName) {
        this.source = source;
        this.sourceName = sourceName;
    }

    /**
     * Parses the GIF image and returns it. The source gets closed if parsing fails.
     *
     * @throws IOException if the image is not a GIF image or has no displayable frame at all
     */
    @NotNull
    public static GifImage read(@NotNull AnimatedImageSource source, @NotNull String sourceName) throws IOException {
        // On success the source belongs to the returned GifImage. On any failure it gets closed
        // here before rethrowing.
        try {
            return new GifReader(source, sourceName).readImage();
        } catch (Throwable throwable) {
            source.close();
            throw throwable;
        }
    }

    @NotNull
    private GifImage readImage() throws IOException {
        try {
            // The 13 bytes are the 6 byte signature followed by the 7 byte logical screen
            // descriptor.
            this.readFully(this.scratch, 0, HEADER_LENGTH);
        } catch (EOFException ex) {
            throw new IOException("The GIF image ends before its logical screen descriptor", ex);
        }
        // Both the 87a and the 89a versions are accepted.
        if ((this.scratch[0] != 'G') || (this.scratch[1] != 'I') || (this.scratch[2] != 'F')
                || (this.scratch[3] != '8') || ((this.scratch[4] != '7') && (this.scratch[4] != '9')) || (this.scratch[5] != 'a')) {
            throw new IOException("Not a GIF image, its signature is invalid");
        }
        this.screenWidth = readShort(this.scratch, 6);
        this.screenHeight = readShort(this.scratch, 8);
        int packed = this.scratch[10] & 0xFF;

        // Entries the global table does not define stay opaque black, as they also do when there
        // is no global table.
        Arrays.fill(this.globalPalette, OPAQUE_BLACK);
        try {
            if ((packed & 0x80) != 0) {
                // The 3 bit size field n means 2^(n+1) colors: 0 gives 2 and 7 gives 256. That is
                // why 256 palette entries are always enough.
                int colors = 2 << (packed & 0x07);
                byte[] palette = new byte[colors * 3];
                this.readFully(palette, 0, palette.length);
                fillPalette(palette, colors, this.globalPalette);
            }
            this.readBlocks();
        } catch (EOFException ex) {
            if (this.frames.isEmpty()) {
                throw new IOException("The GIF image ends before its first complete frame", ex);
            }
            LOGGER.warn("[FANCYMENU] GIF image ends in the middle of a block, so only its first {} frames get shown: {}",
                    this.frames.size(), this.sourceName);
        }
        if (this.frames.isEmpty()) {
            throw new IOException("The GIF image has no frames");
        }

        int numPlays;
        if (!this.loopCountRead) {
            // Without a loop extension the animation plays once.
            numPlays = 1;
        } else {
            // A NETSCAPE loop count counts repeats after the first play, so 2 becomes 3 plays. A
            // count of 0 means endless looping and is passed on as 0.
            numPlays = (this.loopCount == 0) ? 0 : (this.loopCount + 1);
        }
        return new GifImage(this.canvasWidth, this.canvasHeight, numPlays, this.globalPalette,
                this.frames.toArray(new GifFrame[0]), this.source, this.sourceName);
    }

    private void readBlocks() throws IOException {
        while (true) {
            // End of file is only tolerated here, between blocks. Everywhere else readByte throws
            // EOFException.
            int introducer = this.readByteOrEnd();
            if (introducer < 0) {
                if (!this.frames.isEmpty()) {
                    LOGGER.warn("[FANCYMENU] GIF image has no trailer: {}", this.sourceName);
                }
                return;
            }
            if (introducer == BLOCK_IMAGE) {
                if (!this.readImageBlock()) {
                    return;
                }
            } else if (introducer == BLOCK_EXTENSION) {
                this.readExtension();
            } else if (introducer == BLOCK_TRAILER) {
                return;
            } else {
                LOGGER.warn("[FANCYMENU] GIF image has an unknown block (0x{}), so everything after it gets ignored: {}",
                        Integer.toHexString(introducer), this.sourceName);
                return;
            }
        }
    }

    /**
     * Records one frame and the image data right behind it.
     *
     * @return {@code true} if parsing can continue, {@code false} if the image has to end right here.
     *         The frames that were already read stay valid, that is not an error.
     */
    private boolean readImageBlock() throws IOException {
        this.readFully(this.scratch, 0, IMAGE_DESCRIPTOR_LENGTH);
        int left = readShort(this.scratch, 0);
        int top = readShort(this.scratch, 2);
        int width = readShort(this.scratch, 4);
        int height = readShort(this.scratch, 6);
        int packed = this.scratch[8] & 0xFF;
        boolean interlaced = (packed & 0x40) != 0;
        int localPaletteSize = ((packed & 0x80) != 0) ? (2 << (packed & 0x07)) : 0;

        if (this.frames.isEmpty()) {
            // The first frame fixes the canvas size. Later frames are clipped to it in buildFrame
            // instead of growing it.
            this.initCanvas(left, top, width, height);
        } else if ((long) width * (long) height > 67108864L) {
            // Use what we have instead of failing the whole animation over a single broken frame.
            LOGGER.warn("[FANCYMENU] The animation of a GIF image is broken, because one of its frames is too big ({}x{}), so it only plays the {} frames before that: {}",
                    width, height, this.frames.size(), this.sourceName);
            return false;
        }

        // The recorded range starts before the local color table. It covers the table, the LZW
        // code size byte and all sub blocks, and the CRC covers exactly the same bytes.
        long dataOffset = this.position();
        this.startCrc();
        // The local color table is not parsed here, only skipped. The decoder finds it again at
        // dataOffset.
        this.skip(localPaletteSize * 3);

        int lzwCodeSize = this.readByte();
        if ((lzwCodeSize < MIN_LZW_CODE_SIZE) || (lzwCodeSize > MAX_LZW_CODE_SIZE)) {
            // An invalid first frame fails the whole image. Later ones only cut the animation
            // short.
            if (this.frames.isEmpty()) {
                throw new IOException("The first frame of the GIF image has an invalid LZW minimum code size: " + lzwCodeSize);
            }
            LOGGER.warn("[FANCYMENU] The animation of a GIF image is broken, because one of its frames has an invalid LZW minimum code size ({}), so it only plays the {} frames before that: {}",
                    lzwCodeSize, this.frames.size(), this.sourceName);
            return false;
        }
        // Find where the image data of this frame ends.
        this.skipSubBlocks();
        int dataCrc = this.finishCrc();

        this.frames.add(this.buildFrame(left, top, width, height, interlaced, localPaletteSize, lzwCodeSize, dataOffset, this.position(), dataCrc));
        // A Graphic Control Extension only applies to the one image block that follows it, so
        // later frames without their own fall back to the defaults.
        this.graphicControlRead = false;
        return true;
    }

    private void initCanvas(int left, int top, int width, int height) throws IOException {
        // The canvas grows to contain the first frame when it reaches past the logical screen.
        // Both sums are at most 2 x 65535, so they cannot overflow.
        this.canvasWidth = Math.max(this.screenWidth, left + width);
        this.canvasHeight = Math.max(this.screenHeight, top + height);
        if ((this.canvasWidth <= 0) || (this.canvasHeight <= 0)) {
            throw new IOException("The GIF image has an empty canvas: " + this.canvasWidth + "x" + this.canvasHeight);
        }
        // Each side is capped at 16384, and the area at 67108864 pixels.
        if ((this.canvasWidth > 16384) || (this.canvasHeight > 16384)
                || ((long) this.canvasWidth * (long) this.canvasHeight > 67108864L)) {
            throw new IOException("GIF image is too big to get used as texture: "
                    + this.canvasWidth + "x" + this.canvasHeight);
        }
    }

    @NotNull
    private GifFrame buildFrame(int left, int top, int width, int height, boolean interlaced, int localPaletteSize,
                                int lzwCodeSize, long dataOffset, long dataEnd, int dataCrc) {
        // The dirty rectangle is the frame clipped to the canvas. A frame lying fully outside, for
        // example with left >= canvasWidth, ends up with width 0 and gets the empty rectangle
        // 0,0,0,0.
        int dirtyX = Math.min(left, this.canvasWidth);
        int dirtyY = Math.min(top, this.canvasHeight);
        int dirtyWidth = Math.min(left + width, this.canvasWidth) - dirtyX;
        int dirtyHeight = Math.min(top + height, this.canvasHeight) - dirtyY;
        if ((dirtyWidth == 0) || (dirtyHeight == 0)) {
            dirtyX = 0;
            dirtyY = 0;
            dirtyWidth = 0;
            dirtyHeight = 0;
        }

        long delayNanos = DEFAULT_DELAY_NANOS;
        int disposeOp = AnimatedImageFrame.DISPOSE_OP_NONE;
        int transparentIndex = GifFrame.NO_TRANSPARENT_INDEX;
        if (this.graphicControlRead) {
            // Delays of 0 or 1 centisecond fall back to 100 ms. A delay of 5 gives 5 x 10,000,000
            // = 50,000,000 ns.
            if (this.graphicControlDelay > MAX_TOO_SHORT_DELAY_CENTISECONDS) {
                delayNanos = (long) this.graphicControlDelay * NANOS_PER_CENTISECOND;
            }
            // The disposal method sits in bits 2 to 4 of the packed flags, so it ranges from 0 to
            // 7.
            disposeOp = toDisposeOp((this.graphicControlFlags >>> 2) & 0x07);
            if ((this.graphicControlFlags & 0x01) != 0) {
                transparentIndex = this.graphicControlTransparentIndex;
            }
        }
        // Frames with transparency get blended over the canvas, all others replace it
        int blendOp = (transparentIndex != GifFrame.NO_TRANSPARENT_INDEX) ? AnimatedImageFrame.BLEND_OP_OVER : AnimatedImageFrame.BLEND_OP_SOURCE;
        return new GifFrame(dirtyX, dirtyY, dirtyWidth, dirtyHeight, delayNanos, disposeOp, blendOp,
                left, top, width, height, interlaced, transparentIndex, localPaletteSize, lzwCodeSize, dataOffset, dataEnd, dataCrc);
    }

    /** Maps the GIF disposal method to the frame dispose op: 0 keeps, 1 clears to background, 2 restores the previous canvas. */
    private static int toDisposeOp(int disposalMethod) {
        return switch (disposalMethod) {
            case 1 -> AnimatedImageFrame.DISPOSE_OP_NONE;
            case 2 -> AnimatedImageFrame.DISPOSE_OP_BACKGROUND;
            // 3 restores the previous canvas, and 4 gets the same handling.
            case 3, 4 -> AnimatedImageFrame.DISPOSE_OP_PREVIOUS;
            // 0 and 5+ keep the frame on the canvas as well.
            default -> AnimatedImageFrame.DISPOSE_OP_NONE;
        };
    }

    private void readExtension() throws IOException {
        int extensionLabel = this.readByte();
        if (extensionLabel == EXTENSION_GRAPHIC_CONTROL) {
            this.readGraphicControl();
        } else if (extensionLabel == EXTENSION_APPLICATION) {
            this.readApplicationExtension();
        } else {
            this.skipSubBlocks();
        }
    }

    private void readGraphicControl() throws IOException {
        int length = this.readByte();
        if (length == 0) {
            return;
        }
        // A block too short to hold the fields is skipped without setting graphicControlRead, so
        // any earlier extension still applies.
        if (length < GRAPHIC_CONTROL_LENGTH) {
            this.skip(length);
            this.skipSubBlocks();
            return;
        }
        this.readFully(this.scratch, 0, GRAPHIC_CONTROL_LENGTH);
        // Bytes beyond the four known fields get skipped, so longer blocks still parse.
        this.skip(length - GRAPHIC_CONTROL_LENGTH);
        this.skipSubBlocks();
        this.graphicControlRead = true;
        this.graphicControlFlags = this.scratch[0] & 0xFF;
        this.graphicControlDelay = readShort(this.scratch, 1);
        this.graphicControlTransparentIndex = this.scratch[3] & 0xFF;
    }

    private void readApplicationExtension() throws IOException {
        int length = this.readByte();
        if (length == 0) {
            return;
        }
        boolean loopExtension = false;
        // The 11 bytes are the 8 byte application identifier followed by the 3 byte authentication
        // code.
        if (length == APPLICATION_IDENTIFIER_LENGTH) {
            this.readFully(this.scratch, 0, APPLICATION_IDENTIFIER_LENGTH);
            loopExtension = Arrays.equals(this.scratch, 0, APPLICATION_IDENTIFIER_LENGTH, NETSCAPE_IDENTIFIER, 0, APPLICATION_IDENTIFIER_LENGTH)
                    || Arrays.equals(this.scratch, 0, APPLICATION_IDENTIFIER_LENGTH, ANIMEXTS_IDENTIFIER, 0, APPLICATION_IDENTIFIER_LENGTH);
        } else {
            this.skip(length);
        }
        while ((length = this.readByte()) != 0) {
            // Only the first loop count found is kept. The loop sub block is the id 1 followed by
            // a 16 bit little endian count.
            if (loopExtension && !this.loopCountRead && (length >= LOOP_SUB_BLOCK_LENGTH)) {
                this.readFully(this.scratch, 0, LOOP_SUB_BLOCK_LENGTH);
                this.skip(length - LOOP_SUB_BLOCK_LENGTH);
                if (this.scratch[0] == LOOP_SUB_BLOCK_ID) {
                    this.loopCount = readShort(this.scratch, 1);
                    this.loopCountRead = true;
                }
            } else {
                this.skip(length);
            }
        }
    }

    /**
     * A sub block is a length byte followed by that many data bytes.
     * A length of 0 marks the end of the chain.
     */
    private void skipSubBlocks() throws IOException {
        int length;
        while ((length = this.readByte()) != 0) {
            this.skip(length);
        }
    }

    /**
     * Starts a rolling CRC32 over all image data bytes that get consumed until
     * {@link #finishCrc()} gets called.
     */
    private void startCrc() {
        this.crc.reset();
        this.crcActive = true;
        this.crcMark = this.bufferPosition;
    }

    private int finishCrc() {
        this.crc.update(this.buffer, this.crcMark, this.bufferPosition - this.crcMark);
        this.crcActive = false;
        return (int) this.crc.getValue();
    }

    private int readByte() throws IOException {
        if ((this.bufferPosition == this.bufferLimit) && !this.fillBuffer()) {
            throw new EOFException();
        }
        return this.buffer[this.bufferPosition++] & 0xFF;
    }

    private int readByteOrEnd() throws IOException {
        if ((this.bufferPosition == this.bufferLimit) && !this.fillBuffer()) {
            return -1;
        }
        return this.buffer[this.bufferPosition++] & 0xFF;
    }

    private void readFully(@NotNull byte[] target, int position, int length) throws IOException {
        int copied = 0;
        while (copied < length) {
            if ((this.bufferPosition == this.bufferLimit) && !this.fillBuffer()) {
                throw new EOFException();
            }
            int size = Math.min(length - copied, this.bufferLimit - this.bufferPosition);
            System.arraycopy(this.buffer, this.bufferPosition, target, position + copied, size);
            this.bufferPosition += size;
            copied += size;
        }
    }

    private void skip(int length) throws IOException {
        int skipped = 0;
        while (skipped < length) {
            if ((this.bufferPosition == this.bufferLimit) && !this.fillBuffer()) {
                throw new EOFException();
            }
            int size = Math.min(length - skipped, this.bufferLimit - this.bufferPosition);
            this.bufferPosition += size;
            skipped += size;
        }
    }

    /**
     * Loads the next block of the file. CRC of the image data gets updated
     * before the bytes get overwritten.
     *
     * @return {@code false} if the end of the file is reached
     */
    private boolean fillBuffer() throws IOException {
        if (this.crcActive) {
            // The image data bytes between crcMark and the end of the window are about to be
            // overwritten, so they go into the CRC now. The next window starts at index 0, so
            // crcMark restarts at 0 as well.
            this.crc.update(this.buffer, this.crcMark, this.bufferLimit - this.crcMark);
            this.crcMark = 0;
        }
        // Advances by the old limit even when nothing more gets read. This keeps position() equal
        // to the file offset after the last byte consumed, and a later call asks the source for
        // the same offset again.
        this.bufferStart += this.bufferLimit;
        this.bufferPosition = 0;
        this.bufferLimit = 0;
        this.bufferView.clear();
        // bufferView was cleared, so the read fills the buffer from index 0. A result of 0 or less
        // counts as end of file.
        int read = this.source.read(this.bufferView, this.bufferStart);
        if (read <= 0) {
            return false;
        }
        this.bufferLimit = read;
        return true;
    }

    private long position() {
        return this.bufferStart + this.bufferPosition;
    }

    /**
     * Converts the rgb entries to opaque ARGB and pads the rest of the table
     * with opaque black.
     */
    static void fillPalette(@NotNull byte[] rgb, int colors, @NotNull int[] target) {
        for (int i = 0, source = 0; i < colors; i++, source += 3) {
            // Red lands in the lowest byte and blue in bits 16 to 23, giving 0xAABBGGRR. For
            // example, the rgb bytes FF,00,00 become 0xFF0000FF.
            target[i] = OPAQUE_BLACK
                    | ((rgb[source + 2] & 0xFF) << 16)
                    | ((rgb[source + 1] & 0xFF) << 8)
                    | (rgb[source] & 0xFF);
        }
        Arrays.fill(target, colors, target.length, OPAQUE_BLACK);
    }

    /** Little endian, the byte order GIF uses. */
    private static int readShort(@NotNull byte[] data, int position) {
        return (data[position] & 0xFF) | ((data[position + 1] & 0xFF) << 8);
    }

}
