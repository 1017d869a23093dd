/*
 * Builder of the color background type. It hands itself to each new ColorMenuBackground, so the
 * instance can reach its builder, and supplies the translatable name and description shown for the
 * type.
 */
package de.ixlevia.fancymenu.customization.background.backgrounds.color;

import de.ixlevia.fancymenu.customization.background.MenuBackgroundBuilder;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ColorMenuBackgroundBuilder extends MenuBackgroundBuilder<ColorMenuBackground> {

    public ColorMenuBackgroundBuilder() {
        // This is the key the registry stores the type under, and the value _serializeBackground
        // writes as background_type.
        super("color_background");
    }

    @Override
    @NotNull
    public ColorMenuBackground buildDefaultInstance() {
        return new ColorMenuBackground(this);
    }

    @Override
    @NotNull
    public Component getDisplayName() {
        return Component.translatable("fancymenu.backgrounds.color");
    }

    @Override
    @Nullable
    public Component getDescription() {
        return Component.translatable("fancymenu.backgrounds.color.desc");
    }

}
