package de.ixlevia.fancymenu.customization.profile.gui;

import de.ixlevia.fancymenu.customization.profile.ProfileLinkType;
import de.ixlevia.fancymenu.util.rendering.RenderingUtils;
import de.ixlevia.fancymenu.util.rendering.ui.UIBase;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcon;
import de.ixlevia.fancymenu.util.rendering.ui.icon.MaterialIcons;
import de.ixlevia.fancymenu.util.resource.resources.texture.ITexture;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shared rendering helpers for the profile UI (manage window, task overlay):
 * fallback avatars with initials, icon textures, pills, and theme-aware colors.
 */
final class ProfileUiRendering {

    /** Avatar colors (ARGB) for fallback avatars, picked by id hash. */
    private static final int[] AVATAR_COLORS = new int[] {
            -10785055, -7447592, -4042614, -3121089, -4027858, -11625905,
            -13656945, -12941370, -9800569, -6591670
    };

    private static final String ELLIPSIS = "\u2026";

    private ProfileUiRendering() {
    }

    /**
     * Renders a square profile icon. If a loaded icon texture is given, it is drawn with a
     * border; otherwise a colored rounded square with the title's initial is rendered.
     */
    static void renderProfileIcon(@NotNull GuiGraphicsExtractor graphics, @Nullable ITexture icon, @NotNull String title, @NotNull String id, float x, float y, float size) {

        // The radius is 16% of the size, at least 2. For example, 28 gives 4.48.
        float radius = Math.max(2.0F, size * 0.16F);
        // Only a ready texture is used. A non-null location implies a non-null icon for the check
        // below.
        Identifier location = (icon != null) && icon.isReady() ? icon.getResourceLocation() : null;

        if ((location != null) && (icon.getWidth() > 0) && (icon.getHeight() > 0)) {
            // The whole texture is scaled into the square, unlike renderCenteredSquare, which
            // crops. Color -1 is opaque white, so there is no tint.
            blitTexture(graphics, location, x, y, size, size, 0, 0, icon.getWidth(), icon.getHeight(), icon.getWidth(), icon.getHeight(), -1);
            UIBase.renderRoundedBorder(graphics, x, y, x + size, y + size, 1.0F, 0, 0, 0, 0, getBorderColor());
            return;
        }

        // floorMod keeps the index non-negative for negative hash codes, and the same id always
        // gets the same color.
        int color = AVATAR_COLORS[Math.floorMod(id.hashCode(), AVATAR_COLORS.length)];
        UIBase.renderRoundedRect(graphics, x, y, size, size, radius, radius, radius, radius, color);

        String initial = getInitial(title);
        // The initial is about half the icon size but never smaller than normal text. For example,
        // 28 gives 13.44.
        float textSize = Math.max(UIBase.getUITextSizeNormal(), size * 0.48F);
        Component initialComponent = Component.literal(initial);
        float textWidth = UIBase.getUITextWidth(initialComponent, textSize);
        float textHeight = UIBase.getUITextHeight(textSize);
        UIBase.renderText(graphics, initialComponent, x + (size - textWidth) / 2.0F, y + (size - textHeight) / 2.0F, -1, textSize);

    }

    /** Returns the first character (code point) of the title, uppercased. */
    @NotNull
    private static String getInitial(@NotNull String title) {
        // A blank or whitespace-only title falls back to "?".
        String trimmed = title.strip();
        if (trimmed.isEmpty()) {
            return "?";
        }
        // Reads a code point so a character made of a surrogate pair is not cut in half.
        int codePoint = trimmed.codePointAt(0);
        // Upper-casing can yield more than one char (for example "ß" becomes "SS").
        return new String(Character.toChars(codePoint)).toUpperCase(Locale.ROOT);
    }

    /** Renders the texture center-cropped into a square area. */
    static void renderCenteredSquare(@NotNull GuiGraphicsExtractor graphics, @NotNull ITexture texture, float x, float y, float size) {
        Identifier location = texture.isReady() ? texture.getResourceLocation() : null;
        int width = texture.getWidth();
        int height = texture.getHeight();
        if ((location == null) || (width <= 0) || (height <= 0)) {
            return;
        }
        int cropSide = Math.min(width, height);
        // Crops the centered square. For example, 64x32 gives cropSide 32, u = 16, v = 0.
        blitTexture(graphics, location, x, y, size, size, (width - cropSide) / 2.0F, (height - cropSide) / 2.0F, cropSide, cropSide, width, height, -1);
    }

    private static void blitTexture(@NotNull GuiGraphicsExtractor graphics, @NotNull Identifier location, float x, float y, float width, float height, float u, float v, float uWidth, float vHeight, int textureWidth, int textureHeight, int color) {
        RenderingUtils.blitF(graphics, RenderPipelines.GUI_TEXTURED, location, x, y, u, v, width, height, uWidth, vHeight, textureWidth, textureHeight, color);
    }

    /** Renders a pill-shaped label at the given position and returns its total scaled width. */
    static float renderPill(@NotNull GuiGraphicsExtractor graphics, @NotNull Component text, float x, float y, float height, int textColor, int backgroundColor) {
        float textSize = UIBase.getUITextSizeSmall();
        float textWidth = UIBase.getUITextWidth(text, textSize);
        // Horizontal padding totals 0.9 x height, split evenly; a height of 12 adds 10.8.
        // getPillWidth must use the same formula.
        float width = textWidth + (height * 0.9F);
        float radius = height / 2.0F;
        UIBase.renderRoundedRect(graphics, x, y, width, height, radius, radius, radius, radius, backgroundColor);
        UIBase.renderText(graphics, text, x + (width - textWidth) / 2.0F, y + (height - UIBase.getUITextHeight(textSize)) / 2.0F, textColor, textSize);
        return width;
    }

    /** Returns the total scaled width of a pill with the given text, without rendering anything. */
    static float getPillWidth(@NotNull Component text, float height) {
        // Must stay identical to the width computed in renderPill, or callers reserve the wrong
        // space.
        return UIBase.getUITextWidth(text, UIBase.getUITextSizeSmall()) + (height * 0.9F);
    }

    /**
     * Trims the text with an ellipsis so it fits the given SCALED width.
     * Uses a binary search, so it stays cheap per frame for long texts.
     */
    @NotNull
    static String trimToWidth(@NotNull String text, float maxWidth, float textSize) {

        if (UIBase.getUITextWidth(text, textSize) <= maxWidth) {
            return text;
        }

        float ellipsisWidth = UIBase.getUITextWidth(ELLIPSIS, textSize);
        int low = 0;
        int high = text.length();
        while (low < high) {
            // Rounding the midpoint up lets "low = mid" always make progress. The search finds the
            // longest prefix whose width plus the ellipsis fits, assuming width grows with length.
            // If nothing fits, low stays 0 and only the ellipsis is returned.
            int mid = (low + high + 1) / 2;
            if (UIBase.getUITextWidth(text.substring(0, mid), textSize) + ellipsisWidth <= maxWidth) {
                low = mid;
            } else {
                high = mid - 1;
            }
        }

        if (low > 0) {
            // Never split a surrogate pair.
            if (Character.isHighSurrogate(text.charAt(low - 1))) {
                low--;
            }
        }
        return text.substring(0, low).stripTrailing() + ELLIPSIS;

    }

    /** Formats a byte count as a human-readable size, using lang-file labels. */
    @NotNull
    static String formatBytes(long bytes) {
        // Counts below 1024 are shown as plain bytes.
        if (bytes < 1024L) {
            return I18n.get("fancymenu.profiles.size.bytes", bytes);
        }
        double kb = bytes / 1024.0;
        String[] units = new String[] {"fancymenu.profiles.size.kb", "fancymenu.profiles.size.mb", "fancymenu.profiles.size.gb"};
        double value = kb;
        int unitIndex = 0;
        // Stops at GB. For example, 5 TiB is shown as "5120" GB.
        while ((value >= 1024.0) && (unitIndex < units.length - 1)) {
            value /= 1024.0;
            unitIndex++;
        }
        String number;
        // Values of 100 or more get no decimals. For example, 1536 bytes gives "1.5" KB, and 150
        // MiB gives "150" MB.
        if (value >= 100.0) {
            number = String.format(Locale.ROOT, "%.0f", value);
        } else {
            number = String.format(Locale.ROOT, "%.1f", value);
        }
        return I18n.get(units[unitIndex], number);
    }

    /** Formats the estimated time an active operation still needs, in seconds or minutes. */
    @NotNull
    static String formatRemainingTime(long remainingMs) {
        // Rounds up to whole seconds, minimum 1. For example, 1001 ms gives 2 s, and 0 ms gives 1
        // s.
        long seconds = Math.max(1L, (remainingMs + 999L) / 1000L);
        if (seconds < 60L) {
            return I18n.get("fancymenu.profiles.task.remaining.seconds", seconds);
        }
        // Minutes also round up. For example, 61 s gives 2 minutes.
        long minutes = (seconds + 59L) / 60L;
        return I18n.get("fancymenu.profiles.task.remaining.minutes", minutes);
    }

    /** Returns the icon used for the given link type. */
    @NotNull
    static MaterialIcon getLinkIcon(@NotNull ProfileLinkType type) {
        // There is no default branch, so adding a ProfileLinkType constant without a case here
        // fails to compile.
        return switch (type) {
            case WEBSITE -> MaterialIcons.PUBLIC;
            case DISCORD -> MaterialIcons.FORUM;
            case YOUTUBE -> MaterialIcons.SMART_DISPLAY;
            case X -> MaterialIcons.TAG;
            case TWITCH -> MaterialIcons.LIVE_TV;
            case BLUESKY -> MaterialIcons.CLOUD;
            case GITHUB -> MaterialIcons.CODE;
            case MODRINTH, CURSEFORGE -> MaterialIcons.EXTENSION;
            case PATREON -> MaterialIcons.VOLUNTEER_ACTIVISM;
            case KOFI -> MaterialIcons.LOCAL_CAFE;
            case REDDIT -> MaterialIcons.CHAT;
            case INSTAGRAM -> MaterialIcons.PHOTO_CAMERA;
            case TIKTOK -> MaterialIcons.MUSIC_NOTE;
            case OTHER -> MaterialIcons.LINK;
        };
    }

    /** Returns the display name (brand name or generic type name) for the given link type. */
    @NotNull
    static Component getLinkTypeName(@NotNull ProfileLinkType type) {
        String brandName = type.getBrandName();
        // Brand names are shown literally; other types use a lang key built from the serialized
        // name.
        if (brandName != null) {
            return Component.literal(brandName);
        }
        return Component.translatable("fancymenu.profiles.links.type." + type.getSerializedName());
    }

    static int getTextColor() {
        return UIBase.shouldBlur() ? UIBase.getUITheme().ui_blur_interface_generic_text_color.getColorInt() : UIBase.getUITheme().ui_interface_generic_text_color.getColorInt();
    }

    static int getDimTextColor() {
        return UIBase.shouldBlur() ? UIBase.getUITheme().ui_blur_interface_widget_label_color_inactive.getColorInt() : UIBase.getUITheme().ui_interface_widget_label_color_inactive.getColorInt();
    }

    static int getAreaColor() {
        return UIBase.shouldBlur() ? UIBase.getUITheme().ui_blur_interface_area_background_color_type_1.getColorInt() : UIBase.getUITheme().ui_interface_area_background_color_type_1.getColorInt();
    }

    static int getSecondaryAreaColor() {
        return UIBase.shouldBlur() ? UIBase.getUITheme().ui_blur_interface_area_background_color_type_2.getColorInt() : UIBase.getUITheme().ui_interface_area_background_color_type_2.getColorInt();
    }

    static int getBorderColor() {
        return UIBase.shouldBlur() ? UIBase.getUITheme().ui_blur_interface_area_border_color.getColorInt() : UIBase.getUITheme().ui_interface_area_border_color.getColorInt();
    }

    static int getHoverColor() {
        return UIBase.shouldBlur() ? UIBase.getUITheme().ui_blur_interface_area_entry_selected_color.getColorInt() : UIBase.getUITheme().ui_interface_area_entry_selected_color.getColorInt();
    }

    /** Theme color used for "active"/success indicators. */
    static int getSuccessColor() {
        return UIBase.getUITheme().success_color.getColorInt();
    }

    /** Theme color used for errors. */
    static int getErrorColor() {
        return UIBase.getUITheme().error_color.getColorInt();
    }

    static int getAccentColor() {
        return UIBase.getUITheme().info_color.getColorInt();
    }

    /** Replaces the alpha of an ARGB color with the given value, clamped to 0-1. */
    static int withAlpha(int color, float alphaFactor) {
        // The overlay passes factors such as 0.82 x intensity, which stay within range, and
        // anything outside 0-1 is clamped.
        return RenderingUtils.replaceAlphaInColor(color, Math.max(0.0F, Math.min(1.0F, alphaFactor)));
    }

}
