/*
 * Static helpers that return the CPU details from the debug system-specs entry and the GPU name
 * and driver string from the render device's info; the private constructor prevents instances.
 */
package de.ixlevia.fancymenu.util;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.components.debug.DebugEntrySystemSpecs;

import org.jetbrains.annotations.NotNull;

public final class SystemSpecsUtils {

    private SystemSpecsUtils() {
    }

    @NotNull
    public static String getCpuInfo() {
        return DebugEntrySystemSpecs.getCpuInfo();
    }

    @NotNull
    public static String getGpuRenderer() {
        // Both GPU methods fetch the device info afresh on each call instead of caching it.
        return RenderSystem.getDevice().getDeviceInfo().name();
    }

    @NotNull
    public static String getGpuDriverInfo() {
        return RenderSystem.getDevice().getDeviceInfo().driverInfo();
    }
}
