/*
 * Stand-in for the game's slice of a GPU buffer. No graphics card: the slice keeps the matrix
 * that was written into it.
 */
package com.mojang.blaze3d.buffers;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class GpuBufferSlice {

    private final Matrix4f matrix;

    public GpuBufferSlice(Matrix4fc matrix) {
        this.matrix = new Matrix4f(matrix);
    }

    /** The matrix written into the slice. */
    public Matrix4fc matrix() {
        return this.matrix;
    }

}
