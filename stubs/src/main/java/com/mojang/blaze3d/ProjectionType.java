/*
 * Stand-in for the game's kind of projection a projection matrix makes.
 */
package com.mojang.blaze3d;

public enum ProjectionType {

    PERSPECTIVE,
    ORTHOGRAPHIC

}
