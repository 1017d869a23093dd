/*
 * Builds the window title from a supplied raw string by resolving placeholders once they report
 * ready, then stripping chat formatting and turning line breaks into spaces. createTitle seeds the
 * cached raw and resolved titles. tick is then called repeatedly and re-resolves whenever the raw
 * string changed or contains placeholders. It runs the refresh callback only when the resolved
 * title differs from the cached one. Empty or blank titles, and placeholder titles whose values
 * are not ready yet, resolve to null.
 */
package de.ixlevia.fancymenu.util.window;

import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tracks the current player-facing window title resolution and applies changes when placeholder values settle.
 */
public final class CustomWindowTitleController {

    /**
     * \R matches any line break, including a \r\n pair as one unit, so "A\r\nB" becomes "A B"
     * rather than "A  B".
     */
    private static final Pattern LINE_BREAK_PATTERN = Pattern.compile("\\R");

    @NotNull
    private final Supplier<String> rawTitleSupplier;
    @NotNull
    private final Predicate<String> placeholderDetector;
    @NotNull
    private final BooleanSupplier placeholdersReady;
    @NotNull
    private final UnaryOperator<String> placeholderResolver;
    @NotNull
    private final Runnable windowTitleRefresher;

    /**
     * Null until createTitle or tick first runs, so the first tick never takes the early return.
     */
    @Nullable
    private String lastRawTitle;
    @Nullable
    private String lastTitle;

    /**
     * Creates a controller around the configured raw title, placeholder resolution, and title-refresh callbacks.
     */
    public CustomWindowTitleController(@NotNull Supplier<String> rawTitleSupplier,
                                       @NotNull Predicate<String> placeholderDetector,
                                       @NotNull BooleanSupplier placeholdersReady,
                                       @NotNull UnaryOperator<String> placeholderResolver,
                                       @NotNull Runnable windowTitleRefresher) {
        this.rawTitleSupplier = Objects.requireNonNull(rawTitleSupplier);
        this.placeholderDetector = Objects.requireNonNull(placeholderDetector);
        this.placeholdersReady = Objects.requireNonNull(placeholdersReady);
        this.placeholderResolver = Objects.requireNonNull(placeholderResolver);
        this.windowTitleRefresher = Objects.requireNonNull(windowTitleRefresher);
    }

    /**
     * Resolves the initial title for window creation.
     */
    @Nullable
    public String createTitle() {
        String rawTitle = this.rawTitleSupplier.get();
        String title = this.resolveTitle(rawTitle);
        this.lastRawTitle = rawTitle;
        this.lastTitle = title;
        return title;
    }

    /**
     * Re-resolves dynamic title placeholders and refreshes the native window title only when the visible value changed.
     */
    public void tick() {
        String rawTitle = this.rawTitleSupplier.get();
        // Titles with placeholders are re-resolved every tick even when the raw text is unchanged,
        // because their resolved values can change. The raw supplier must not return null, since
        // equals is called on its result.
        if (rawTitle.equals(this.lastRawTitle) && !this.placeholderDetector.test(rawTitle)) {
            return;
        }
        String title = this.resolveTitle(rawTitle);
        // The raw title is cached even when the resolved title is unchanged, so an unchanged plain
        // title is skipped on the next tick.
        this.lastRawTitle = rawTitle;
        // A title still waiting on placeholders stays null here; once they are ready, the resolved
        // text differs from null and the refresher runs.
        if (Objects.equals(title, this.lastTitle)) {
            return;
        }
        this.lastTitle = title;
        this.windowTitleRefresher.run();
    }

    @Nullable
    private String resolveTitle(@NotNull String rawTitle) {
        if (rawTitle.isEmpty()) {
            return null;
        }
        String title = rawTitle;
        if (this.placeholderDetector.test(rawTitle)) {
            if (!this.placeholdersReady.getAsBoolean()) {
                // Returning null here, rather than the raw text, keeps unresolved placeholder
                // syntax out of the visible title.
                return null;
            }
            title = this.placeholderResolver.apply(rawTitle);
        }
        title = sanitizeTitle(title);
        // A title that is only whitespace after sanitizing, such as "\n", becomes null, like an
        // empty raw title.
        return title.isBlank() ? null : title;
    }

    @NotNull
    private static String sanitizeTitle(@NotNull String title) {
        String plainTitle = Objects.requireNonNull(ChatFormatting.stripFormatting(title));
        return LINE_BREAK_PATTERN.matcher(plainTitle).replaceAll(" ");
    }

}
