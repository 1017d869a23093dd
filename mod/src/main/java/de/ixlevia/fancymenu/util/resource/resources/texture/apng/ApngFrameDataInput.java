package de.ixlevia.fancymenu.util.resource.resources.texture.apng;

import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImageSource;
import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImageSourceChangedException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Inflater;

import org.jetbrains.annotations.NotNull;

/**
 * Feeds the colour image data of a frame to a {@link Inflater}, while the data of one compressed stream gets read from
 * the not necessarily continuous data chunks of a frame. The CRC of every chunk is checked while its data is fed
 * part by part to the inflater, so chunks which got changed in the {@link AnimatedImageSource} are detected.
 */
final class ApngFrameDataInput {

    /** Upper bound of the fill buffer. */
    private static final int MAX_BUFFER_SIZE = 64 * 1024;

    /** Lower bound of the fill buffer. */
    private static final int MIN_BUFFER_SIZE = 64;

    private static final int STATE_HEADER = 0;
    private static final int STATE_DATA = 1;
    private static final int STATE_CRC = 2;

    /** Placeholder until the first call to {@link #start}. */
    private static final ApngFrame.DataChunks NO_CHUNKS = new ApngFrame.DataChunks(ApngReader.CHUNK_IDAT, new long[0], new int[0]);

    private final @NotNull AnimatedImageSource source;
    private final @NotNull byte[] buffer;
    private final @NotNull ByteBuffer bufferView;
    private final CRC32 crc = new CRC32();

    private @NotNull ApngFrame.DataChunks chunks = NO_CHUNKS;
    /** The index of the next chunk to read from {@link #chunks}. */
    private int chunkIndex;
    /** The part of the current chunk to read next, only state {@link #STATE_DATA} consumes compressed data. */
    private int state = STATE_HEADER;
    private int remainingData;

    /** The source offset of the first byte in {@link #buffer}. */
    private long bufferStart;
    /** The consume position in {@link #buffer}. */
    private int bufferPosition;
    /** The amount of bytes currently buffered in {@link #buffer}. */
    private int bufferLimit;
    /** The source offset after the current chunk run. */
    private long runEnd;

    /**
     * The buffer is sized once from all frames, so start can reuse it for every frame.
     */
    ApngFrameDataInput(@NotNull ApngImage image) {
        this.source = image.getSource();
        this.buffer = new byte[resolveBufferSize(image)];
        this.bufferView = ByteBuffer.wrap(this.buffer);
    }

    /**
     * Prepare to read from the passed data chunks.
     */
    void start(@NotNull ApngFrame.DataChunks chunks) {
        this.chunks = chunks;
        // bufferStart and runEnd are left as they are, because readHeader always starts a new run
        // at index 0.
        this.chunkIndex = 0;
        this.state = STATE_HEADER;
        this.remainingData = 0;
        this.bufferPosition = 0;
        this.bufferLimit = 0;
    }

    /**
     * Feed at least one compressed byte sequence to the inflater.
     *
     * @return false, when all data chunks are read completely.
     */
    boolean feed(@NotNull Inflater inflater) throws IOException {
        while (true) {
            if (this.state == STATE_HEADER) {
                if (this.chunkIndex >= this.chunks.count()) return false;
                this.readHeader();
            } else if (this.state == STATE_DATA && this.remainingData > 0) {
                // The inflater reads straight from the fill buffer, so the bytes stay valid until the buffer
                // gets refilled.
                int count = this.takeData();
                // takeData already moved the position past the taken bytes, so the input begins
                // count bytes back.
                inflater.setInput(this.buffer, this.bufferPosition - count, count);
                return true;
            } else {
                // This is reached once the chunk data is used up, including chunks without
                // compressed data, and then the loop continues with the next header.
                this.checkCrc();
            }
        }
    }

    /**
     * Read the rest of the current chunk and check its CRC.
     */
    void finishChunk() throws IOException {
        // Between a CRC check and the next header, nothing of a chunk is pending.
        if (this.state == STATE_HEADER) return;
        while (this.remainingData > 0) this.takeData();
        this.checkCrc();
    }

    private void readHeader() throws IOException {
        ApngFrame.DataChunks chunks = this.chunks;
        int index = this.chunkIndex;
        // A new run starts at the first chunk and at every chunk not placed directly after the
        // previous one; otherwise the buffered bytes already continue into this header.
        if ((index == 0) || (chunks.positions()[index] != chunks.end(index - 1))) {
            this.startRun(index);
        }
        int headerLength = chunks.headerLength();
        this.ensureBuffered(headerLength);

        // Comparing with the parsed values makes a changed source fail here instead of feeding
        // other bytes to the inflater.
        int chunkLength = ApngReader.readInt(this.buffer, this.bufferPosition);
        int type = ApngReader.readInt(this.buffer, this.bufferPosition + 4);
        if ((chunkLength != chunks.lengths()[index]) || (type != chunks.type())) {
            throw new AnimatedImageSourceChangedException("A data chunk of the APNG image does not match the chunk that got parsed anymore");
        }
        // The CRC covers the chunk type and the sequence number as well.
        this.crc.reset();
        // The length field is skipped: 4 bytes get hashed for IDAT and 8 for fdAT.
        this.crc.update(this.buffer, this.bufferPosition + 4, headerLength - 4);
        this.bufferPosition += headerLength;
        // A fdAT chunk with length 1004 leaves 1000 compressed bytes, followed by the CRC.
        this.remainingData = chunkLength - (headerLength - 8);
        this.state = STATE_DATA;
    }

    /** @return the amount of compressed bytes, which got hashed and taken from the fill buffer. */
    private int takeData() throws IOException {
        if (this.bufferPosition == this.bufferLimit) this.fillBuffer(1);
        // Chunk data bigger than the buffered bytes is taken over several calls, each part hashed
        // as it goes.
        int count = Math.min(this.remainingData, this.bufferLimit - this.bufferPosition);
        this.crc.update(this.buffer, this.bufferPosition, count);
        this.bufferPosition += count;
        this.remainingData -= count;
        return count;
    }

    private void checkCrc() throws IOException {
        this.ensureBuffered(4);
        int expectedCrc = ApngReader.readInt(this.buffer, this.bufferPosition);
        this.bufferPosition += 4;
        // getValue holds the unsigned 32-bit CRC in a long, and truncating it to int matches the
        // int read from the chunk.
        if (expectedCrc != (int) this.crc.getValue()) {
            throw new AnimatedImageSourceChangedException("The CRC of a data chunk of the APNG image does not match its bytes anymore");
        }
        this.chunkIndex++;
        this.state = STATE_HEADER;
    }

    /** Set up the buffering of the data chunk run, which starts at the passed index. */
    private void startRun(int index) {
        ApngFrame.DataChunks chunks = this.chunks;
        // The run extends over each following chunk that starts exactly at the previous end, so
        // chunks at 100 (ending at 132) and at 132 form one run.
        long end = chunks.end(index);
        int next = index + 1;
        for (; next < chunks.count(); next++, end = chunks.end(next - 1)) {
            if (chunks.positions()[next] != end) break;
        }
        this.runEnd = end;
        this.bufferStart = chunks.positions()[index];
        // Bytes buffered from the previous run are dropped, and the bytes between runs are never
        // read.
        this.bufferPosition = 0;
        this.bufferLimit = 0;
    }

    private void ensureBuffered(int minimum) throws IOException {
        if ((this.bufferLimit - this.bufferPosition) < minimum) this.fillBuffer(minimum);
    }

    private void fillBuffer(int minimum) throws IOException {
        // Shift the leftover bytes to the start of the buffer, then fill it up to the end of the buffer or the run.
        int remaining = this.bufferLimit - this.bufferPosition;
        if (remaining > 0) System.arraycopy(this.buffer, this.bufferPosition, this.buffer, 0, remaining);
        // This keeps bufferStart mapped to buffer[0] after the shift.
        this.bufferStart += this.bufferPosition;
        this.bufferPosition = 0;
        this.bufferLimit = remaining;

        // Reads stop at the run end, so other chunks lying between runs stay unread; max(0, ...)
        // covers a buffer that already holds the rest of the run.
        int want = (int) Math.max(0, Math.min(this.buffer.length - remaining, this.runEnd - (this.bufferStart + remaining)));
        this.bufferView.limit(remaining + want).position(remaining);
        while (this.bufferLimit < minimum) {
            int count;
            try {
                count = this.source.read(this.bufferView, this.bufferStart + this.bufferLimit);
            } catch (IOException ex) {
                // Read failures are reported as a changed source, like the other mismatches.
                throw new AnimatedImageSourceChangedException("Failed to read the frame data of the APNG image from its source", ex);
            }
            // A count of zero or less means the source ended early, and looping on it would never
            // finish.
            if (count <= 0) {
                throw new AnimatedImageSourceChangedException("The source of the APNG image ends before the frame data, so it got shorter");
            }
            this.bufferLimit += count;
        }
    }

    /** @return the size of the biggest data chunk run, clamped between the minimum and maximum buffer size. */
    private static int resolveBufferSize(@NotNull ApngImage image) {
        long largestRun = 0L;
        // Frame scanning stops once a run reaches the maximum, since the size gets clamped to it
        // anyway.
        for (int i = 0; (i < image.getFrameCount()) && (largestRun < MAX_BUFFER_SIZE); i++) {
            ApngFrame.DataChunks chunks = image.getFrame(i).dataChunks();
            long runStart = 0L;
            for (int c = 0; c < chunks.count(); c++) {
                if ((c == 0) || (chunks.positions()[c] != chunks.end(c - 1))) runStart = chunks.positions()[c];
                largestRun = Math.max(largestRun, chunks.end(c) - runStart);
            }
        }
        // The buffer need not hold a whole run: a 200000-byte run gets 65536 bytes and is read
        // through refills, while a 20-byte run still gets 64.
        return (int) Math.max(MIN_BUFFER_SIZE, Math.min(MAX_BUFFER_SIZE, largestRun));
    }

}
