package de.ixlevia.fancymenu.util.resource.resources.texture.gif;

import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImageSource;
import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImageSourceChangedException;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;

import org.jetbrains.annotations.NotNull;

/**
 * Streams the LZW data of a GIF image frame from the {@link AnimatedImageSource} of its image into the small buffer
 * the {@link GifFrameDecoder} reads from. Skips the sub-block size bytes of the GIF data, catches broken data and
 * the change of the source by validating its CRC32.
 * <p>
 * The buffer gets filled on demand and compacted while draining, so that the data of the sub-blocks can get decoded
 * right from the buffer.
 */
final class GifFrameDataInput {

    /**
     * The read buffer stays between 1 KiB and 64 KiB. The minimum holds the largest local color
     * table (256 * 3 = 768 bytes) plus the code size byte in the first fill.
     */
    private static final int MAX_BUFFER_SIZE = 64 * 1024;
    private static final int MIN_BUFFER_SIZE = 1024;

    @NotNull
    private final AnimatedImageSource source;
    @NotNull
    private final byte[] buffer;
    @NotNull
    private final ByteBuffer bufferView;
    private final CRC32 crc = new CRC32();

    private long readPosition;
    private long end;
    private long bufferStart;
    private int rawPosition;
    private int rawLimit;
    private int subBlockRemaining;
    private boolean terminated;

    GifFrameDataInput(@NotNull GifImage image) {
        this.source = image.getSource();
        // Sized to the biggest visible frame, so small images don't hold a 64 KiB buffer.
        this.buffer = new byte[resolveBufferSize(image)];
        this.bufferView = ByteBuffer.wrap(this.buffer);
    }

    void start(@NotNull GifFrame frame, @NotNull int[] palette) throws IOException {
        this.readPosition = frame.dataPosition();
        this.end = frame.dataEnd();
        this.crc.reset();
        this.subBlockRemaining = 0;
        this.terminated = false;

        //Read everything before the actual data, meaning the local color table and the LZW minimum code size
        this.fillBuffer();
        int localColorTableSize = frame.localColorTableSize();
        if (localColorTableSize > 0) {
            GifReader.fillPalette(this.buffer, localColorTableSize, palette);
        }
        // The color table takes 3 bytes per entry, e.g. 16 entries put the code size byte at
        // offset 48.
        this.rawPosition = localColorTableSize * 3;
        if ((this.buffer[this.rawPosition++] & 0xFF) != frame.lzwMinimumCodeSize()) {
            throw new AnimatedImageSourceChangedException("The LZW minimum code size of a GIF frame does not match the one that got parsed anymore");
        }
    }

    @NotNull
    byte[] buffer() {
        return this.buffer;
    }

    /**
     * Makes the unread data sub-blocks, without the size bytes and stitched together, the first bytes of the
     * {@link #buffer() buffer}. All read bytes go into the CRC32 that finishing the frame validates.
     *
     * @return The number of bytes at the start of the buffer, or {@code 0} when the data is exhausted.
     */
    int nextData() throws IOException {
        // Compacts in place. Each skipped size byte makes out lag behind position, so out <=
        // position always holds and copies only move bytes toward the start.
        byte[] data = this.buffer;
        while (!this.terminated) {
            if (this.rawPosition == this.rawLimit) {
                this.fillBuffer();
            }
            int out = 0;
            int position = this.rawPosition;
            int limit = this.rawLimit;
            int remaining = this.subBlockRemaining;
            while (position < limit) {
                if (remaining != 0) {
                    int count = Math.min(remaining, limit - position);
                    if (out != position) {
                        System.arraycopy(data, position, data, out, count);
                    }
                    out += count;
                    position += count;
                    remaining -= count;
                    continue;
                }
                // A size byte of 0 is the block terminator, any other value starts a sub-block of
                // that many bytes.
                remaining = data[position++] & 0xFF;
                if (remaining != 0) {
                    continue;
                }
                //The sub-block size of the terminator marks the end of the data, so it has to be the last byte of the frame
                if (this.bufferStart + position != this.end) {
                    throw new AnimatedImageSourceChangedException("The data sub-blocks of a GIF frame don't end where they got parsed anymore");
                }
                this.terminated = true;
                break;
            }
            this.rawPosition = position;
            this.subBlockRemaining = remaining;
            // A fill holding only size bytes yields no data, so loop and refill instead of
            // reporting the data as exhausted.
            if (out > 0) {
                return out;
            }
        }
        // Reached only after the terminator got read.
        return 0;
    }

    void finish(int expectedCrc) throws IOException {
        //Drain whatever the decoder did not consume (broken frames with trailing data), so that the CRC32 covers all of it
        while (this.nextData() > 0) {
            //Nothing to do
        }
        // The CRC32 value fits in 32 bits, so the int cast gives the same bits as the stored int.
        if ((int) this.crc.getValue() != expectedCrc) {
            throw new AnimatedImageSourceChangedException("The data of a GIF frame does not match the data that got parsed anymore");
        }
    }

    private void fillBuffer() throws IOException {
        long remaining = this.end - this.readPosition;
        // Needing more bytes past dataEnd means no terminator was found where it got parsed.
        if (remaining <= 0L) {
            throw new AnimatedImageSourceChangedException("The data sub-blocks of a GIF frame don't end where they got parsed anymore");
        }
        // Never reads past dataEnd, so the last fill ends exactly at the terminator.
        int wanted = (int) Math.min(this.buffer.length, remaining);
        // Rewinds the view so the reads fill the buffer from index 0 up to wanted.
        this.bufferView.limit(wanted).position(0);
        int filled = 0;
        while (filled < wanted) {
            int read;
            try {
                read = this.source.read(this.bufferView, this.readPosition + filled);
            } catch (IOException ex) {
                throw new AnimatedImageSourceChangedException("Failed to read the frame data of the GIF image from its source", ex);
            }
            // A read of nothing before wanted bytes arrived means the source is shorter than when
            // it got parsed.
            if (read <= 0) {
                throw new AnimatedImageSourceChangedException("The source of the GIF image ends before the frame data, so it got shorter");
            }
            filled += read;
        }
        // Every read byte goes in, including the color table, the code size byte and the sub-block
        // size bytes.
        this.crc.update(this.buffer, 0, wanted);
        // Absolute offset of buffer[0], used for the terminator check in nextData().
        this.bufferStart = this.readPosition;
        this.readPosition += wanted;
        this.rawPosition = 0;
        this.rawLimit = wanted;
    }

    private static int resolveBufferSize(@NotNull GifImage image) {
        long biggestFrame = 0L;
        // Stops scanning once a frame reaches the cap, since the size can't grow further.
        for (int i = 0; (i < image.getFrameCount()) && (biggestFrame < MAX_BUFFER_SIZE); i++) {
            GifFrame frame = image.getFrame(i);
            if (frame.hasVisiblePixels()) {
                biggestFrame = Math.max(biggestFrame, frame.dataLength());
            }
        }
        // E.g. a biggest frame of 300 bytes gives 1024, and one of 200000 bytes gives 65536.
        return (int) Math.max(MIN_BUFFER_SIZE, Math.min(MAX_BUFFER_SIZE, biggestFrame));
    }

}
