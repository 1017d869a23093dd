/*
 * Stand-in for the game's projection: the settings of a projection and the matrix they give.
 */
package net.minecraft.client.renderer;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

public class Projection {

    private final Matrix4f matrix = new Matrix4f();

    /** An orthographic projection of the given size; with invertY, y runs down from the top. */
    public void setupOrtho(float zNear, float zFar, float width, float height, boolean invertY) {
        this.matrix.setOrtho(0.0F, width, invertY ? height : 0.0F, invertY ? 0.0F : height, zNear, zFar);
    }

    public Matrix4fc getMatrix() {
        return this.matrix;
    }

}
