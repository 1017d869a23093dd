/*
 * Wraps a texture id that is created and owned elsewhere as a game texture object. The id passed
 * to the constructor or to setId is stored in the inherited field and returned by method_4624.
 * Every other method shown has an empty body, so this object never loads, configures or frees the
 * texture itself.
 */
package de.ixlevia.fancymenu.util.mcef;

import java.io.IOException;
import java.util.concurrent.Executor;

import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2960;
import net.minecraft.class_3300;

import org.jetbrains.annotations.NotNull;

public class BrowserFrameTexture extends class_1044 {

    public BrowserFrameTexture(int pGlId) {
        this.field_5204 = pGlId;
    }

    public void method_4625(@NotNull class_3300 pResourceManager) throws IOException {
    }

    @Override
    public void method_4527(boolean pBlur, boolean pMipmap) {
    }

    @Override
    public void method_23207() {
    }

    @Override
    public int method_4624() {
        return this.field_5204;
    }

    /**
     * Repoints this object at another id in place; later calls to method_4624 return the new
     * value.
     */
    public void setId(int glId) {
        this.field_5204 = glId;
    }

    @Override
    public void method_4528() {
    }

    public void method_18169(@NotNull class_1060 pTextureManager, @NotNull class_3300 pResourceManager, @NotNull class_2960 pId, @NotNull Executor pExecutor) {
    }

}
