/*
 * Stand-in for the game's buffer a projection matrix is uploaded into: each call writes the
 * projection's matrix into a slice. Closed buffers can't be written.
 */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBufferSlice;

public class ProjectionMatrixBuffer implements AutoCloseable {

    private final String label;
    private boolean closed = false;

    public ProjectionMatrixBuffer(String label) {
        this.label = label;
    }

    public GpuBufferSlice getBuffer(Projection projection) {
        if (this.closed) throw new IllegalStateException("The projection buffer '" + this.label + "' is closed");
        return new GpuBufferSlice(projection.getMatrix());
    }

    @Override
    public void close() {
        this.closed = true;
    }

}
