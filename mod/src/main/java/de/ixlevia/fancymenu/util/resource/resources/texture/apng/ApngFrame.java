package de.ixlevia.fancymenu.util.resource.resources.texture.apng;

import de.ixlevia.fancymenu.util.resource.resources.texture.animated.AnimatedImageFrame;

import org.jetbrains.annotations.NotNull;

/**
 * Metadata of one frame of an APNG image.
 *
 * @param x       the x offset of the {@code fcTL} chunk
 * @param y       the y offset of the {@code fcTL} chunk
 * @param width   the width of the {@code fcTL} chunk
 * @param height  the height of the {@code fcTL} chunk
 * @param delayNanos the corrected display duration of the frame in nanoseconds
 * @param disposeOp  the dispose operation of the {@code fcTL} chunk
 * @param blendOp    the blend operation of the {@code fcTL} chunk
 * @param dataChunks the locations of the image data chunks of the frame within the APNG image
 */
public record ApngFrame(int x,
                 int y,
                 int width,
                 int height,
                 long delayNanos,
                 int disposeOp,
                 int blendOp,
                 @NotNull ApngFrame.DataChunks dataChunks
) implements AnimatedImageFrame {

    /**
     * The stored record component itself is returned, not a copy.
     */
    @Override
    public @NotNull DataChunks dataChunks() {
        return this.dataChunks;
    }

    /**
     * The image data chunks ({@code fdAT} or {@code IDAT}) of a frame, stored as one source offset and one chunk
     * length per chunk.
     *
     * @param type      the type of the chunks, either {@code fdAT} or {@code IDAT}
     * @param positions the source offsets of the chunks in ascending order
     * @param lengths   the chunk lengths of the chunks
     */
    public record DataChunks(int type,
                             @NotNull long[] positions,
                             @NotNull int[] lengths
    ) {

        /** Chunk length, chunk type and CRC around the chunk data. */
        static final int CHUNK_OVERHEAD = 12;

        /** Length of the sequence number at the beginning of {@code fdAT} chunks. */
        static final int SEQUENCE_NUMBER_LENGTH = 4;

        /**
         * @return the amount of data chunks of the frame
         */
        public int count() {
            // Positions and lengths are indexed in parallel, but the count comes from positions
            // alone.
            return this.positions.length;
        }

        /**
         * @return the size of the chunk header the reader skips before the chunk data
         */
        int headerLength() {
            return (this.type == ApngReader.CHUNK_FDAT) ? (CHUNK_OVERHEAD - 4 + SEQUENCE_NUMBER_LENGTH) : (CHUNK_OVERHEAD - 4);
        }

        /**
         * @param index the index of the data chunk
         * @return the source offset right after the data chunk
         */
        long end(int index) {
            // The length field excludes the 12 bytes of length, type and CRC. A chunk at 100 with
            // length 20 ends at 132, where a directly following chunk would start.
            return this.positions[index] + CHUNK_OVERHEAD + this.lengths[index];
        }

        /**
         * @return the combined amount of the actual image data of the data chunks, that is the data chunks without
         * their headers and sequence numbers
         */
        public long dataSize() {
            long size = 0L;
            // This is zero for IDAT and four for fdAT, whose length field includes the sequence
            // number.
            int prefix = this.headerLength() - 8;
            // For example, a fdAT chunk with length 1004 contributes 1000 bytes of image data.
            for (int length : this.lengths) size += (length - prefix);
            return size;
        }

        @Override
        public @NotNull long[] positions() {
            // The stored arrays themselves are returned here and in lengths(), so a caller writing
            // to them changes this record.
            return this.positions;
        }

        @Override
        public @NotNull int[] lengths() {
            return this.lengths;
        }

    }

}
