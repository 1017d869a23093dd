/*
 * Parses an APNG or plain PNG file chunk by chunk and records, for each frame, where its
 * compressed image data lies in the source, without decoding or keeping that data. The static read
 * method runs readImage, which checks the signature and loops through readChunks. readChunks hands
 * each chunk to a reader that updates the shared header, palette, transparency and animation
 * state. Reading goes through one 64 KiB buffer whose file offset is tracked, so chunk positions
 * can be recorded and data can be checksummed or skipped without holding it. IDAT chunks form the
 * default image, each fcTL starts a frame whose fdAT chunks are gathered until the next fcTL or
 * the end, and buildImage turns the collected state into an ApngImage.
 */
package de.ixlevia.fancymenu.util.resource.resources.texture.apng;

import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImageFrame;
import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImageSource;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.zip.CRC32;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the chunk structure of an APNG (animated PNG) image and indexes the
 * compressed image data of each frame.
 */
public final class ApngReader {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Compared byte for byte with the first eight bytes of the source before any chunk is read.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A};

    /**
     * Each chunk type is the four type bytes of the chunk header, read as one big-endian int by
     * readInt, so the switch in readChunks matches the header directly; chunkName turns such an
     * int back into text.
     */
    private static final int CHUNK_IHDR = 0X49484452;
    private static final int CHUNK_PLTE = 0X504C5445;
    /**
     * IDAT and fdAT are package-visible; build is passed one of them as the type of each
     * DataChunks it produces.
     */
    static final int CHUNK_IDAT = 0X49444154;
    private static final int CHUNK_IEND = 0X49454E44;
    private static final int CHUNK_TRNS = 0X74524E53;
    private static final int CHUNK_ACTL = 0X6163544C;
    private static final int CHUNK_FCTL = 0X6663544C;
    static final int CHUNK_FDAT = 0X66644154;

    /**
     * An fcTL body is sequence number, width, height, x and y as ints, two 16-bit delay parts,
     * then the dispose and blend bytes: 4+4+4+4+4+2+2+1+1 = 26.
     */
    private static final int FCTL_LENGTH = 26;
    private static final int READ_BUFFER_SIZE = 64 * 1024;

    @NotNull
    private final AnimatedImageSource source;
    @NotNull
    private final String sourceName;
    /**
     * Shared by every chunk check; each user resets it and feeds it the type bytes before the
     * data.
     */
    private final CRC32 crc = new CRC32();
    /**
     * Holds the current chunk header, with the length at 0 and the type at 4. The type bytes must
     * stay there until the chunk's CRC has been fed, and readFrameData reuses bytes 0 to 3 for the
     * sequence number only after that.
     */
    private final byte[] scratch = new byte[8];
    private final byte[] crcBytes = new byte[4];
    /**
     * The only read buffer; bufferView wraps the same array so source.read can fill it.
     */
    private final byte[] buffer = new byte[READ_BUFFER_SIZE];
    @NotNull
    private final ByteBuffer bufferView = ByteBuffer.wrap(this.buffer);
    /**
     * Chunks of the image data being gathered: IDAT chunks until the default image is finished,
     * then the fdAT chunks of the pending frame. Cleared whenever one of these is handed over.
     */
    @NotNull
    private final ChunkIndex frameChunks = new ChunkIndex();
    @NotNull
    private final List<ApngFrame> frames = new ArrayList<>();

    /**
     * File offset of buffer[0]. bufferPosition is the next unread index and bufferLimit the count
     * of valid bytes, so position() is bufferStart + bufferPosition.
     */
    private long bufferStart;
    private int bufferPosition;
    private int bufferLimit;

    private boolean headerRead;
    private int width;
    private int height;
    private int bitDepth;
    private int colorType;
    private boolean interlaced;
    @Nullable
    private byte[] paletteRgb;
    @Nullable
    private byte[] transparencyData;

    private boolean animationControlRead;
    private int numPlays;
    /**
     * Once set, later fcTL and fdAT chunks are skipped and only the frames finished so far are
     * kept.
     */
    private boolean animationStopped;
    private boolean sequenceWarningLogged;
    /**
     * Starts at 0 and is set to one past each sequence number seen, see checkSequenceNumber.
     */
    private int expectedSequenceNumber;

    /**
     * The fcTL whose frame is still being gathered. pendingFrameUsesDefaultImage is true when it
     * came before IDAT, so the IDAT chunks become its data instead of fdAT chunks.
     */
    @Nullable
    private FrameControl pendingFrame;
    private boolean pendingFrameUsesDefaultImage;
    private boolean defaultImageStarted;
    private boolean defaultImageFinished;
    @Nullable
    private ApngFrame.DataChunks defaultImageChunks;
    /**
     * Type of the chunk before the current one, used to detect IDAT chunks that are not in one
     * run.
     */
    private int previousChunkType;

    private ApngReader(@NotNull AnimatedImageSource source, @NotNull String sourceName) {
        this.source = source;
        this.sourceName = sourceName;
    }

    /**
     * On success the source goes to the returned ApngImage; on any exception or error it is closed
     * here and the throwable is rethrown.
     */
    @NotNull
    public static ApngImage read(@NotNull AnimatedImageSource source, @NotNull String sourceName) throws IOException {
        try {
            return new ApngReader(source, sourceName).readImage();
        } catch (Throwable throwable) {
            source.close();
            throw throwable;
        }
    }

    @NotNull
    private ApngImage readImage() throws IOException {
        // An empty or short source throws EOFException here, which is not caught below.
        this.readFully(this.scratch, 0, 8);
        if (!Arrays.equals(this.scratch, PNG_SIGNATURE)) {
            throw new IOException("Not a PNG image, its signature is invalid");
        }
        boolean lastFrameComplete;
        // An EOFException after IDAT started keeps what was read. The pending frame is dropped by
        // passing false, but finished frames and the default image remain. Before IDAT, an
        // EOFException is an error.
        try {
            lastFrameComplete = this.readChunks();
        } catch (EOFException ex) {
            if (!this.defaultImageStarted) {
                throw new IOException("The PNG image ends before its image data", ex);
            }
            LOGGER.warn("[FANCYMENU] APNG image ends in the middle of a chunk, so its last frame gets dropped: {}", this.sourceName);
            lastFrameComplete = false;
        }
        return this.buildImage(lastFrameComplete);
    }

    /**
     * @return If the last chunk read is the complete end of the image (which
     *         means that the last frame is finished).
     */
    private boolean readChunks() throws IOException {
        while (true) {
            // Offset of the chunk's length field, which is what ChunkIndex records for data
            // chunks.
            long chunkPosition = this.position();
            int headerBytes = this.readNBytes(this.scratch, 0, 8);
            // A clean end exactly at a chunk boundary after the image data counts as a complete
            // end without IEND. Zero bytes before the image data falls through to the EOFException
            // below.
            if (headerBytes == 0 && this.defaultImageStarted) {
                LOGGER.warn("[FANCYMENU] APNG image has no IEND chunk: {}", this.sourceName);
                return true;
            }
            if (headerBytes < 8) {
                throw new EOFException();
            }
            int length = readInt(this.scratch, 0);
            int type = readInt(this.scratch, 4);
            // The length is unsigned in the file, so values of 2^31 or more read as negative here
            // and are rejected.
            if (length < 0) {
                throw new IOException("Invalid PNG chunk length: " + Integer.toUnsignedString(length));
            }
            if (!this.headerRead && type != CHUNK_IHDR) {
                throw new IOException("The first chunk of the PNG image is not IHDR");
            }
            // Any chunk other than IDAT closes the run of IDAT chunks, so the default image, and
            // the first frame if its fcTL came first, is finished before that chunk is handled.
            if (this.defaultImageStarted && !this.defaultImageFinished && type != CHUNK_IDAT) {
                this.finishDefaultImage();
            }
            switch (type) {
                case CHUNK_IHDR -> this.readHeader(length);
                case CHUNK_PLTE -> this.readPalette(length);
                case CHUNK_IDAT -> this.readDefaultImageData(chunkPosition, length);
                case CHUNK_FDAT -> this.readFrameData(chunkPosition, length);
                case CHUNK_FCTL -> this.readFrameControl(length);
                case CHUNK_ACTL -> this.readAnimationControl(length);
                case CHUNK_TRNS -> this.readTransparency(length);
                case CHUNK_IEND -> {
                    return true;
                }
                default -> {
                    // Unknown ancillary chunks are skipped together with their CRC (length + 4),
                    // which is not checked; unknown critical chunks are fatal.
                    if (isCritical(type)) {
                        throw new IOException("Unknown critical PNG chunk: " + chunkName(type));
                    }
                    this.skipFully(length + 4L);
                }
            }
            // Recorded after the chunk is handled, so readDefaultImageData sees the type of the
            // chunk before it.
            this.previousChunkType = type;
        }
    }

    private void readHeader(int length) throws IOException {
        if (this.headerRead) {
            throw new IOException("The PNG image has more than one IHDR chunk");
        }
        if (length != 13) {
            throw new IOException("Invalid IHDR chunk length: " + length);
        }
        // readChunkData checks the CRC first and throws for IHDR, a critical chunk, so null cannot
        // reach here.
        byte[] data = Objects.requireNonNull(this.readChunkData(CHUNK_IHDR, length));
        this.width = readInt(data, 0);
        this.height = readInt(data, 4);
        this.bitDepth = data[8] & 0xFF;
        this.colorType = data[9] & 0xFF;
        int compressionMethod = data[10] & 0xFF;
        int filterMethod = data[11] & 0xFF;
        int interlaceMethod = data[12] & 0xFF;
        // Width and height are read signed, so values of 2^31 or more show up as negative and fail
        // here; the message prints them unsigned.
        if (this.width <= 0 || this.height <= 0) {
            throw new IOException("Invalid PNG image size: " + Integer.toUnsignedString(this.width) + "x" + Integer.toUnsignedString(this.height));
        }
        // Each side may be at most 16384 and the pixel count at most 67108864. The product is
        // computed in long so it cannot overflow, e.g. 16384x8192 = 134217728 is rejected.
        if (this.width > 16384 || this.height > 16384 || (long) this.width * (long) this.height > 67108864L) {
            throw new IOException("PNG image is too big to get used as texture: " + this.width + "x" + this.height);
        }
        if (!isValidBitDepth(this.colorType, this.bitDepth)) {
            throw new IOException("Invalid PNG color type and bit depth combination: " + this.colorType + "/" + this.bitDepth);
        }
        if (compressionMethod != 0) {
            throw new IOException("Unknown PNG compression method: " + compressionMethod);
        }
        if (filterMethod != 0) {
            throw new IOException("Unknown PNG filter method: " + filterMethod);
        }
        // Only 0 (none) and 1 (Adam7) are accepted; 1 sets interlaced.
        if (interlaceMethod > 1) {
            throw new IOException("Unknown PNG interlace method: " + interlaceMethod);
        }
        this.interlaced = (interlaceMethod == 1);
        this.headerRead = true;
    }

    private void readPalette(int length) throws IOException {
        // PLTE must come before IDAT and only once. Its length must be a whole number of RGB
        // triples, giving 1 to 256 entries.
        if (this.defaultImageStarted) {
            throw new IOException("The PLTE chunk comes after the image data");
        }
        if (this.paletteRgb != null) {
            throw new IOException("The PNG image has more than one PLTE chunk");
        }
        if (length < 3 || length > 768 || length % 3 != 0) {
            throw new IOException("Invalid PLTE chunk length: " + length);
        }
        byte[] data = Objects.requireNonNull(this.readChunkData(CHUNK_PLTE, length));
        // For other color types the palette is read and CRC-checked but not kept.
        if (this.colorType == ApngImage.COLOR_TYPE_PALETTE) {
            this.paletteRgb = data;
        }
    }

    private void readTransparency(int length) throws IOException {
        // Expected tRNS length per color type: one 16-bit gray sample, three 16-bit RGB samples,
        // or up to one alpha byte per palette entry; other color types have no valid tRNS.
        boolean valid = switch (this.colorType) {
            case ApngImage.COLOR_TYPE_GRAYSCALE -> length == 2;
            case ApngImage.COLOR_TYPE_RGB -> length == 6;
            case ApngImage.COLOR_TYPE_PALETTE -> (this.paletteRgb != null) && (length <= 256);
            default -> false;
        };
        // An invalid, late or second tRNS chunk is skipped with its CRC rather than treated as an
        // error. A corrupted one leaves transparencyData null, so a later valid tRNS before IDAT
        // can still be taken.
        if (!valid || this.defaultImageStarted || (this.transparencyData != null)) {
            this.skipFully(length + 4L);
            return;
        }
        this.transparencyData = this.readChunkData(CHUNK_TRNS, length);
    }

    private void readAnimationControl(int length) throws IOException {
        // An acTL after IDAT, a second acTL or one with a wrong length is skipped, so the image
        // stays still unless an earlier acTL was accepted.
        if ((this.defaultImageStarted) || (this.animationControlRead) || (length != 8)) {
            this.skipFully(length + 4L);
            return;
        }
        byte[] data = this.readChunkData(CHUNK_ACTL, length);
        if (data == null) {
            // stopAnimation sets animationStopped without setting animationControlRead, so every
            // later fcTL and fdAT is skipped and the result is the default image alone.
            this.stopAnimation("its acTL chunk is corrupted", false);
            return;
        }
        int frameCount = readInt(data, 0);
        this.numPlays = readInt(data, 4);
        if ((frameCount <= 0) || (this.numPlays < 0)) {
            this.stopAnimation("its acTL chunk is invalid", false);
            return;
        }
        this.animationControlRead = true;
    }

    private void readFrameControl(int length) throws IOException {
        // Without an accepted acTL, fcTL chunks are ignored.
        if (!this.animationControlRead || this.animationStopped) {
            this.skipFully(length + 4L);
            return;
        }
        if (length != FCTL_LENGTH) {
            this.skipFully(length + 4L);
            // true here, because the frame gathered so far is complete; this fcTL would have
            // closed it anyway.
            this.stopAnimation("one of its fcTL chunks has an invalid length", true);
            return;
        }
        byte[] data = this.readChunkData(CHUNK_FCTL, length);
        if (data == null) {
            this.stopAnimation("one of its fcTL chunks is corrupted", true);
            return;
        }
        this.checkSequenceNumber(readInt(data, 0));
        // Fields follow the fcTL layout at offsets 4, 8, 12 and 16 (ints), 20 and 22 (16-bit) and
        // 24 and 25 (bytes); the record takes width and height before x and y.
        FrameControl control = new FrameControl(
                readInt(data, 4),
                readInt(data, 8),
                readInt(data, 12),
                readInt(data, 16),
                readShort(data, 20),
                readShort(data, 22),
                data[24] & 0xFF,
                data[25] & 0xFF);
        if (!control.isValid(this.width, this.height)) {
            this.stopAnimation("one of its frames is outside the canvas or has invalid dispose/blend operations", true);
            return;
        }
        // An fcTL before IDAT must be the only one and must cover the whole canvas at 0,0, because
        // the default image becomes that frame's data.
        if (!this.defaultImageStarted) {
            if ((this.pendingFrame != null)
                    || (control.x != 0)
                    || (control.y != 0)
                    || (control.width != this.width)
                    || (control.height != this.height)) {
                this.stopAnimation("its first frame does not match the default image", false);
                return;
            }
            this.pendingFrame = control;
            this.pendingFrameUsesDefaultImage = true;
        } else {
            // After IDAT, each fcTL closes the previous fdAT frame and starts gathering a new one.
            this.finishPendingFrame();
            this.pendingFrame = control;
            this.pendingFrameUsesDefaultImage = false;
            this.frameChunks.clear();
        }
    }

    private void readDefaultImageData(long chunkPosition, int length) throws IOException {
        // All IDAT chunks must be consecutive; once another chunk has closed the run, a later IDAT
        // is an error.
        if (this.defaultImageFinished || (this.defaultImageStarted && (this.previousChunkType != CHUNK_IDAT))) {
            throw new IOException("The IDAT chunks of the PNG image are not consecutive");
        }
        if (!this.defaultImageStarted) {
            // A palette image needs PLTE before its first IDAT.
            if ((this.colorType == ApngImage.COLOR_TYPE_PALETTE) && (this.paletteRgb == null)) {
                throw new IOException("The palette PNG image has no PLTE chunk");
            }
            this.defaultImageStarted = true;
            this.frameChunks.clear();
        }
        // The data is streamed through the CRC from the buffer rather than copied, so large IDAT
        // chunks need no array of their own. A bad CRC on this critical chunk is fatal.
        this.crc.reset();
        this.crc.update(this.scratch, 4, 4);
        this.readDataIntoCrc(length);
        if (!this.readAndCheckCrc()) {
            throw new IOException("Corrupted PNG chunk, its CRC does not match: IDAT");
        }
        // For IDAT, the chunk length and the data length are the same.
        this.frameChunks.add(chunkPosition, length, length);
    }

    private void readFrameData(long chunkPosition, int length) throws IOException {
        // fdAT is taken only with an accepted acTL, a live animation, a finished default image and
        // a pending frame of its own; otherwise it is skipped. A chunk shorter than its 4-byte
        // sequence number stops the animation.
        boolean expected = (this.animationControlRead)
                && !this.animationStopped
                && (this.defaultImageFinished)
                && (this.pendingFrame != null)
                && !this.pendingFrameUsesDefaultImage;
        if (!expected || (length < 4)) {
            this.skipFully(length + 4L);
            if (expected) {
                // false here, because the pending frame has not been closed by an fcTL, so its
                // partial data is dropped.
                this.stopAnimation("one of its fdAT chunks is too short", false);
            }
            return;
        }
        this.crc.reset();
        this.crc.update(this.scratch, 4, 4);
        // The sequence number is part of the checksum, but it does not get
        // stored, because the frame chunks are indexed in chunk order anyway.
        this.readFully(this.scratch, 0, 4);
        this.crc.update(this.scratch, 0, 4);
        int sequenceNumber = readInt(this.scratch, 0);
        this.readDataIntoCrc(length - 4);
        // Unlike IDAT, a bad fdAT CRC is not fatal; it stops the animation and drops the pending
        // frame.
        if (!this.readAndCheckCrc()) {
            this.stopAnimation("one of its fdAT chunks is corrupted", false);
            return;
        }
        this.checkSequenceNumber(sequenceNumber);
        // The stored length is the whole chunk, but only length - 4 bytes count as image data,
        // e.g. a 1004-byte fdAT adds 1000 to dataSize.
        this.frameChunks.add(chunkPosition, length, length - 4);
    }

    private void finishDefaultImage() {
        this.defaultImageFinished = true;
        // Called when the IDAT run ends, either by the next chunk or by buildImage. build copies
        // the index, so clearing it afterwards leaves defaultImageChunks intact.
        this.defaultImageChunks = this.frameChunks.build(CHUNK_IDAT);
        this.frameChunks.clear();
        // The default image is the first frame, if an fcTL chunk came before it.
        if ((this.pendingFrame != null) && this.pendingFrameUsesDefaultImage) {
            this.frames.add(this.pendingFrame.toFrame(this.defaultImageChunks));
            this.pendingFrame = null;
            this.pendingFrameUsesDefaultImage = false;
        }
    }

    private void finishPendingFrame() {
        FrameControl control = this.pendingFrame;
        // Nothing to do without a pending frame, or when that frame waits for the default image,
        // which finishDefaultImage handles.
        if ((control == null) || this.pendingFrameUsesDefaultImage) {
            return;
        }
        this.pendingFrame = null;
        // An fcTL followed by no fdAT data ends the animation instead of producing an empty frame;
        // frames before it are kept.
        if (this.frameChunks.dataSize() == 0L) {
            this.stopAnimation("one of its frames has no image data", false);
            return;
        }
        this.frames.add(control.toFrame(this.frameChunks.build(CHUNK_FDAT)));
        this.frameChunks.clear();
    }

    @NotNull
    private ApngImage buildImage(boolean lastFrameComplete) throws IOException {
        // Runs after readChunks returns or hits EOF. A still-open IDAT run is finished here, so an
        // image that ends inside its IDAT run keeps its data.
        if (!this.defaultImageStarted) {
            throw new IOException("The PNG image has no image data");
        }
        if (!this.defaultImageFinished) {
            this.finishDefaultImage();
        }
        // Only a complete end closes the last fdAT frame; after an early EOF or a stopped
        // animation that frame is dropped.
        if (lastFrameComplete && !this.animationStopped) {
            this.finishPendingFrame();
        }
        this.pendingFrame = null;
        ApngFrame.DataChunks defaultImage = this.defaultImageChunks;
        if ((defaultImage == null) || (defaultImage.dataSize() == 0L)) {
            throw new IOException("The PNG image has no image data");
        }
        // The image is animated only with an accepted acTL and at least one frame. Otherwise a
        // single frame covering the canvas, with zero delay, dispose and blend, shows the default
        // image. A stopped animation still plays the frames finished before it stopped.
        boolean animated = this.animationControlRead && !this.frames.isEmpty();
        ApngFrame[] resultFrames = animated
                ? this.frames.toArray(new ApngFrame[0])
                : new ApngFrame[] {new ApngFrame(0, 0, this.width, this.height, 0L, 0, 0, defaultImage)};
        int transparentGray = ApngImage.NO_TRANSPARENT_SAMPLE;
        int transparentRed = ApngImage.NO_TRANSPARENT_SAMPLE;
        int transparentGreen = ApngImage.NO_TRANSPARENT_SAMPLE;
        int transparentBlue = ApngImage.NO_TRANSPARENT_SAMPLE;
        byte[] transparency = this.transparencyData;
        // Masks tRNS samples to the bit depth: depth 8 gives 0xFF and depth 16 gives 0xFFFF, so a
        // gray sample of 0x0123 at depth 8 becomes 0x23.
        int sampleMask = (1 << this.bitDepth) - 1;
        // Only gray and RGB images use these samples; palette transparency goes into buildPalette
        // instead.
        if ((transparency != null) && (this.colorType == ApngImage.COLOR_TYPE_GRAYSCALE)) {
            transparentGray = readShort(transparency, 0) & sampleMask;
        } else if ((transparency != null) && (this.colorType == ApngImage.COLOR_TYPE_RGB)) {
            transparentRed = readShort(transparency, 0) & sampleMask;
            transparentGreen = readShort(transparency, 2) & sampleMask;
            transparentBlue = readShort(transparency, 4) & sampleMask;
        }
        return new ApngImage(this.width, this.height, this.bitDepth, this.colorType, this.interlaced,
                this.buildPalette(), transparentGray, transparentRed, transparentGreen, transparentBlue,
                animated, animated ? this.numPlays : 0, resultFrames, this.source);
    }

    @Nullable
    private int[] buildPalette() {
        byte[] rgb = this.paletteRgb;
        if ((this.colorType != ApngImage.COLOR_TYPE_PALETTE) || (rgb == null)) {
            return null;
        }
        byte[] alpha = this.transparencyData;
        // Builds 256 ints with red in the low byte, then green, blue, and alpha at the top; e.g.
        // entry (0x10, 0x20, 0x30) with tRNS alpha 0x80 gives 0x80302010. Entries past the PLTE
        // stay opaque black, and entries past the tRNS data are opaque.
        int[] palette = new int[256];
        Arrays.fill(palette, 0xFF000000);
        int entries = rgb.length / 3;
        for (int i = 0; i < entries; i++) {
            int alphaValue = (alpha != null) && (i < alpha.length) ? alpha[i] & 0xFF : 0xFF;
            palette[i] = (alphaValue << 24)
                    | ((rgb[(i * 3) + 2] & 0xFF) << 16)
                    | ((rgb[(i * 3) + 1] & 0xFF) << 8)
                    | (rgb[(i * 3)] & 0xFF);
        }
        return palette;
    }

    private void stopAnimation(@NotNull String reason, boolean pendingFrameComplete) {
        // Runs once: later calls return early, so only the first reason is logged. With
        // pendingFrameComplete, fdAT data already gathered for the pending frame still becomes a
        // frame; otherwise it is dropped.
        if (this.animationStopped) {
            return;
        }
        FrameControl pending = this.pendingFrame;
        if (pendingFrameComplete && (pending != null) && !this.pendingFrameUsesDefaultImage && (this.frameChunks.dataSize() > 0L)) {
            this.frames.add(pending.toFrame(this.frameChunks.build(CHUNK_FDAT)));
        }
        this.animationStopped = true;
        this.pendingFrame = null;
        this.pendingFrameUsesDefaultImage = false;
        // Before the default image is finished, the index may hold IDAT chunks that must survive,
        // so it is only cleared afterwards.
        if (this.defaultImageFinished) {
            this.frameChunks.clear();
        }
        if (this.frames.isEmpty()) {
            LOGGER.warn("[FANCYMENU] The animation of an APNG image is broken, because {}, so only its default image gets shown: {}", reason, this.sourceName);
        } else {
            LOGGER.warn("[FANCYMENU] The animation of an APNG image is broken, because {}, so it only plays the {} frames before that: {}", reason, this.frames.size(), this.sourceName);
        }
    }

    private void checkSequenceNumber(int sequenceNumber) {
        // Warns at most once. The expected number is always re-synced to the received number plus
        // one, so after one gap the following chunks count as in order again. Frames are still
        // taken in file order.
        if ((sequenceNumber != this.expectedSequenceNumber) && !this.sequenceWarningLogged) {
            this.sequenceWarningLogged = true;
            LOGGER.warn("[FANCYMENU] APNG image has out-of-order animation chunk sequence numbers (expected {}, got {}), using the chunk order: {}", this.expectedSequenceNumber, sequenceNumber, this.sourceName);
        }
        this.expectedSequenceNumber = sequenceNumber + 1;
    }

    @Nullable
    private byte[] readChunkData(int type, int length) throws IOException {
        // Reads the chunk body and its CRC; the CRC covers the type bytes still in scratch plus
        // the body. Returns null only for a bad CRC on an ancillary chunk, whose body and CRC have
        // then been consumed.
        byte[] data = new byte[length];
        this.readFully(data, 0, length);
        this.crc.reset();
        this.crc.update(this.scratch, 4, 4);
        this.crc.update(data, 0, length);
        if (this.readAndCheckCrc()) {
            return data;
        }
        if (isCritical(type)) {
            throw new IOException("Corrupted PNG chunk, its CRC does not match: " + chunkName(type));
        }
        LOGGER.warn("[FANCYMENU] Ignoring corrupted {} chunk of APNG image: {}", chunkName(type), this.sourceName);
        return null;
    }

    private boolean readAndCheckCrc() throws IOException {
        this.readFully(this.crcBytes, 0, 4);
        // The stored CRC is compared as a signed int against the low 32 bits of the CRC32 value.
        return readInt(this.crcBytes, 0) == (int) this.crc.getValue();
    }

    private void readDataIntoCrc(int length) throws IOException {
        // Feeds length bytes straight from the buffer into the CRC, refilling as needed; running
        // out of source throws EOFException.
        int remaining = length;
        while (remaining > 0) {
            if ((this.bufferPosition == this.bufferLimit) && !this.fillBuffer()) {
                throw new EOFException();
            }
            int count = Math.min(remaining, this.bufferLimit - this.bufferPosition);
            this.crc.update(this.buffer, this.bufferPosition, count);
            this.bufferPosition += count;
            remaining -= count;
        }
    }

    private void readFully(@NotNull byte[] target, int offset, int length) throws IOException {
        if (this.readNBytes(target, offset, length) < length) {
            throw new EOFException();
        }
    }

    private int readNBytes(@NotNull byte[] target, int offset, int length) throws IOException {
        // Returns fewer than length bytes only at the end of the source; readFully turns that into
        // an EOFException.
        int done = 0;
        while (done < length) {
            if ((this.bufferPosition == this.bufferLimit) && !this.fillBuffer()) {
                break;
            }
            int count = Math.min(length - done, this.bufferLimit - this.bufferPosition);
            System.arraycopy(this.buffer, this.bufferPosition, target, offset + done, count);
            this.bufferPosition += count;
            done += count;
        }
        return done;
    }

    private void skipFully(long count) throws IOException {
        // Skips within the buffer when possible. Otherwise it moves bufferStart to the target and
        // empties the buffer, so the next fillBuffer reads from there. A target past source.size()
        // throws EOFException.
        if (count <= (this.bufferLimit - this.bufferPosition)) {
            this.bufferPosition += (int) count;
            return;
        }
        long target = this.position() + count;
        if (target > this.source.size()) {
            throw new EOFException();
        }
        this.bufferStart = target;
        this.bufferPosition = 0;
        this.bufferLimit = 0;
    }

    private boolean fillBuffer() throws IOException {
        // Advances to the byte after the current buffer contents; after skipFully, bufferLimit is
        // 0, so the read starts at the skip target.
        this.bufferStart += this.bufferLimit;
        this.bufferPosition = 0;
        this.bufferLimit = 0;
        this.bufferView.clear();
        int read = this.source.read(this.bufferView, this.bufferStart);
        // Zero or fewer bytes read is taken as the end of the source.
        if (read <= 0) {
            return false;
        }
        this.bufferLimit = read;
        return true;
    }

    private long position() {
        return this.bufferStart + this.bufferPosition;
    }

    private static boolean isValidBitDepth(int colorType, int bitDepth) {
        return switch (colorType) {
            case ApngImage.COLOR_TYPE_GRAYSCALE -> (bitDepth == 1) || (bitDepth == 2) || (bitDepth == 4) || (bitDepth == 8) || (bitDepth == 16);
            case ApngImage.COLOR_TYPE_RGB, ApngImage.COLOR_TYPE_GRAYSCALE_ALPHA, ApngImage.COLOR_TYPE_RGBA -> (bitDepth == 8) || (bitDepth == 16);
            case ApngImage.COLOR_TYPE_PALETTE -> (bitDepth == 1) || (bitDepth == 2) || (bitDepth == 4) || (bitDepth == 8);
            default -> false;
        };
    }

    private static boolean isCritical(int type) {
        // PNG marks a chunk ancillary by a lowercase first letter, which sets bit 5 of the first
        // type byte, that is bit 29 of the int.
        return (type & 0x20000000) == 0;
    }

    @NotNull
    private static String chunkName(int type) {
        char[] name = new char[] {
                (char) ((type >>> 24) & 0xFF),
                (char) ((type >>> 16) & 0xFF),
                (char) ((type >>> 8) & 0xFF),
                (char) (type & 0xFF)};
        return new String(name);
    }

    static int readInt(@NotNull byte[] data, int offset) {
        // Reads four bytes big-endian, as PNG stores integers; a value of 2^31 or more comes back
        // negative.
        return ((data[offset] & 0xFF) << 24)
                | ((data[offset + 1] & 0xFF) << 16)
                | ((data[offset + 2] & 0xFF) << 8)
                | (data[offset + 3] & 0xFF);
    }

    private static int readShort(@NotNull byte[] data, int offset) {
        // Reads two bytes big-endian, giving 0 to 65535.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    private record FrameControl(int width, int height, int x, int y, int delayNumerator, int delayDenominator, int disposeOp, int blendOp) {

        private boolean isValid(int canvasWidth, int canvasHeight) {
            // The sums are done in long so x + width cannot overflow past the canvas check.
            // Dispose and blend are read as unsigned bytes, so only their upper bound needs
            // checking.
            return (this.width > 0)
                    && (this.height > 0)
                    && (this.x >= 0)
                    && (this.y >= 0)
                    && ((long) this.x + (long) this.width <= canvasWidth)
                    && ((long) this.y + (long) this.height <= canvasHeight)
                    && (this.disposeOp <= AnimatedImageFrame.DISPOSE_OP_PREVIOUS)
                    && (this.blendOp <= AnimatedImageFrame.BLEND_OP_OVER);
        }

        @NotNull
        private ApngFrame toFrame(@NotNull ApngFrame.DataChunks dataChunks) {
            // A zero denominator means hundredths of a second, as the APNG format defines; e.g.
            // numerator 3 and denominator 0 give 3 * 1e9 / 100 = 30,000,000 ns.
            int denominator = this.delayDenominator == 0 ? 100 : this.delayDenominator;
            long delayNanos = (long) this.delayNumerator * 1_000_000_000L / denominator;
            return new ApngFrame(this.x, this.y, this.width, this.height, delayNanos, this.disposeOp, this.blendOp, dataChunks);
        }

    }

    /**
     * Growable parallel arrays of chunk offsets and chunk lengths, plus a running count of
     * image-data bytes.
     */
    private static final class ChunkIndex {

        private static final int INITIAL_CAPACITY = 16;

        @NotNull
        private long[] positions = new long[INITIAL_CAPACITY];
        @NotNull
        private int[] lengths = new int[INITIAL_CAPACITY];
        private int count;
        private long dataSize;

        private void add(long position, int length, int dataLength) {
            if (this.count == this.positions.length) {
                // Doubles the capacity when full: 16, 32, 64 and so on.
                this.positions = Arrays.copyOf(this.positions, this.count * 2);
                this.lengths = Arrays.copyOf(this.lengths, this.count * 2);
            }
            this.positions[this.count] = position;
            this.lengths[this.count] = length;
            this.count++;
            this.dataSize += dataLength;
        }

        private long dataSize() {
            return this.dataSize;
        }

        private void clear() {
            // Keeps the arrays and their capacity; stale entries past count are never copied by
            // build.
            this.count = 0;
            this.dataSize = 0L;
        }

        @NotNull
        private ApngFrame.DataChunks build(int type) {
            // Copies only the first count entries, so the returned DataChunks does not change when
            // the index is cleared and reused.
            return new ApngFrame.DataChunks(type, Arrays.copyOf(this.positions, this.count), Arrays.copyOf(this.lengths, this.count));
        }

    }

}
