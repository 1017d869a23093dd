/*
 * Stand-in for the game's vertex consumer: takes vertices one by one, each with its position,
 * texture coordinates and colour.
 */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

public interface VertexConsumer {

    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setColor(int argb);

    /** Adds a vertex at the GUI position moved by the pose. */
    default VertexConsumer addVertexWith2DPose(Matrix3x2fc pose, float x, float y) {
        Vector2f position = pose.transformPosition(x, y, new Vector2f());
        return this.addVertex(position.x, position.y, 0.0F);
    }

}
