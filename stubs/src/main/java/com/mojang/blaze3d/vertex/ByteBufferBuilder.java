/*
 * Stand-in for the game's growing native byte buffer that vertex data gets written into; build
 * hands out what was written since the last result.
 */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import org.jetbrains.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public class ByteBufferBuilder {

    private long pointer;
    private int capacity;
    private int writeOffset;
    private int nextResultOffset;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
        this.pointer = MemoryUtil.nmemAlloc(capacity);
    }

    /** Makes room for the bytes at the end and returns their address. */
    public long reserve(int bytes) {
        int required = this.writeOffset + bytes;
        if (required > this.capacity) {
            int grown = Math.max(required, this.capacity * 2);
            this.pointer = MemoryUtil.nmemRealloc(this.pointer, grown);
            this.capacity = grown;
        }
        long address = this.pointer + this.writeOffset;
        this.writeOffset = required;
        return address;
    }

    /** The bytes written since the last result, or null when there are none. */
    @Nullable
    public Result build() {
        if (this.writeOffset == this.nextResultOffset) {
            return null;
        }
        Result result = new Result(this.nextResultOffset, this.writeOffset - this.nextResultOffset);
        this.nextResultOffset = this.writeOffset;
        return result;
    }

    public void clear() {
        this.writeOffset = 0;
        this.nextResultOffset = 0;
    }

    /** A range of the written bytes, valid until the builder is cleared or grows. */
    public class Result implements AutoCloseable {

        private final int offset;
        private final int size;

        private Result(int offset, int size) {
            this.offset = offset;
            this.size = size;
        }

        public ByteBuffer byteBuffer() {
            return MemoryUtil.memByteBuffer(ByteBufferBuilder.this.pointer + this.offset, this.size);
        }

        @Override
        public void close() {
            if (ByteBufferBuilder.this.nextResultOffset == this.offset + this.size) {
                ByteBufferBuilder.this.clear();
            }
        }

    }

}
