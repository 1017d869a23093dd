/*
 * Builds the text the UI shows for action scripts: one-line labels for statement and container
 * blocks, condition labels from requirement groups and instances, and a multi-line bulleted
 * overview of a whole script. buildScriptOverview walks the script depth-first through
 * addOverviewLines. That method turns each action or block into a line via buildLine, puts
 * children one indent level deeper and keeps any appended block at the same level. User text goes
 * through buildUserText and shorten, so blank values become the "none" translation and long values
 * are flattened to one line and cut. Theme colors are resolved once per overview call and shared
 * by every line.
 */
package de.ixlevia.fancymenu.customization.action.ui;

import de.ixlevia.fancymenu.customization.action.ActionInstance;
import de.ixlevia.fancymenu.customization.action.Executable;
import de.ixlevia.fancymenu.customization.action.blocks.AbstractExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.CommentExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.FolderExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.DelayExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ElseExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ElseIfExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ExecuteLaterExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.ForEachExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.IfExecutableBlock;
import de.ixlevia.fancymenu.customization.action.blocks.statements.WhileExecutableBlock;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementGroup;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementInstance;
import de.ixlevia.fancymenu.util.rendering.ui.theme.UITheme;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.MutableComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ActionScriptDescriptions {

    /**
     * Any negative limit, not only this value, makes shorten and buildConditionLabel skip cutting.
     */
    public static final int NO_TEXT_LIMIT = -1;

    /**
     * Code-point limit applied to every block label and action value in the overview.
     */
    static final int OVERVIEW_TEXT_LIMIT = 32;
    static final String UNKNOWN_KEY = "fancymenu.actions.blocks.unknown";

    private static final String NONE_KEY = "fancymenu.actions.screens.manage_screen.info.value.none";
    private static final String VALUE_KEY = "fancymenu.actions.screens.manage_screen.info.value";

    /**
     * One copy per nesting level is put before the bullet in buildLine.
     */
    static final String INDENT = "    ";
    private static final String BULLET = "• ";
    /**
     * Carries its own leading spaces, so a value line sits deeper than its action line even though
     * both are built at the same level.
     */
    private static final String VALUE_BULLET = "      ◦ ";
    /**
     * Matches one line break together with the whitespace around it, so "a \n  b" becomes "a b"
     * once replaced by a single space.
     */
    private static final Pattern LINE_BREAK = Pattern.compile("\\s*\\R\\s*");

    private ActionScriptDescriptions() {
    }

    /**
     * The checks run in order and the first matching type decides the label. Any block type not
     * listed returns null, and callers must fall back themselves, as addOverviewLines does with
     * buildUnknownLabel.
     */
    @Nullable
    public static MutableComponent buildBlockLabel(@NotNull AbstractExecutableBlock block, int maxTextLength) {
        if (block instanceof IfExecutableBlock ifBlock) {
            return Component.translatable("fancymenu.actions.blocks.if", buildConditionLabel(ifBlock.condition, maxTextLength));
        }
        if (block instanceof ElseIfExecutableBlock elseIfBlock) {
            return Component.translatable("fancymenu.actions.blocks.else_if", buildConditionLabel(elseIfBlock.condition, maxTextLength));
        }
        if (block instanceof ElseExecutableBlock) {
            return Component.translatable("fancymenu.actions.blocks.else");
        }
        if (block instanceof WhileExecutableBlock whileBlock) {
            return Component.translatable("fancymenu.actions.blocks.while", buildConditionLabel(whileBlock.condition, maxTextLength));
        }
        if (block instanceof ForEachExecutableBlock forEachBlock) {
            return Component.translatable("fancymenu.actions.blocks.for_each", buildUserText(forEachBlock.getListVariableName(), maxTextLength));
        }
        if (block instanceof DelayExecutableBlock delayBlock) {
            return Component.translatable("fancymenu.actions.blocks.delay", buildUserText(delayBlock.getDelayMsRaw(), maxTextLength));
        }
        if (block instanceof ExecuteLaterExecutableBlock executeLaterBlock) {
            return Component.translatable("fancymenu.actions.blocks.execute_later", buildUserText(executeLaterBlock.getDelayMsRaw(), maxTextLength));
        }
        if (block instanceof FolderExecutableBlock folder) {
            return Component.translatable("fancymenu.actions.blocks.folder.display", buildUserText(folder.getName(), maxTextLength));
        }
        if (block instanceof CommentExecutableBlock comment) {
            return Component.translatable("fancymenu.actions.blocks.comment.display", buildUserText(comment.getComment(), maxTextLength));
        }
        return null;
    }

    @NotNull
    public static MutableComponent buildUnknownLabel() {
        return Component.translatable(UNKNOWN_KEY);
    }

    /**
     * Lists group identifiers first, then requirement display names, all separated by ", ". For
     * example, one group "g1" and one instance named "Is Singleplayer" give "g1, Is Singleplayer".
     * With a negative limit the composite component is returned as built. Otherwise it is
     * flattened to a plain string before shortening, which drops any styling carried by the
     * display names.
     */
    @NotNull
    public static MutableComponent buildConditionLabel(@NotNull RequirementContainer condition, int maxTextLength) {
        var label = Component.empty();
        boolean first = true;
        for (RequirementGroup group : condition.getGroups()) {
            if (!first) {
                label.append(", ");
            }
            label.append(group.identifier);
            first = false;
        }
        for (RequirementInstance instance : condition.getInstances()) {
            if (!first) {
                label.append(", ");
            }
            label.append(instance.requirement.getDisplayName());
            first = false;
        }
        // The flag is still true only when both the group list and the instance list were empty.
        if (first) {
            return Component.translatable(NONE_KEY);
        }
        if (maxTextLength < 0) {
            return label;
        }
        return Component.literal(shorten(label.getString(), maxTextLength));
    }

    /**
     * Never returns an empty list: a script without executables yields a single "none" line at
     * level 0.
     */
    @NotNull
    public static List<Component> buildScriptOverview(@NotNull AbstractExecutableBlock script, @NotNull UITheme theme, boolean blur) {
        var colors = OverviewColors.of(theme, blur);
        List<Component> lines = new ArrayList<>();
        for (Executable executable : script.getExecutables()) {
            addOverviewLines(lines, executable, 0, colors);
        }
        if (lines.isEmpty()) {
            lines.add(buildLine(0, BULLET, colors.detailBullet(), Component.translatable(NONE_KEY).withStyle(colors.text())));
        }
        return lines;
    }

    /**
     * Recursive and depth-first, so each block's line comes before its children's lines, and its
     * children come before its appended block.
     */
    private static void addOverviewLines(@NotNull List<Component> lines, @NotNull Executable executable, int level, @NotNull OverviewColors colors) {
        if (executable instanceof ActionInstance instance) {
            lines.add(buildLine(level, BULLET, colors.actionBullet(), instance.action.getDisplayName().copy().withStyle(colors.text())));
            // The value line is added only for actions that declare a value, even if that value is
            // null; buildValueText then shows "none".
            if (instance.action.hasValue()) {
                lines.add(buildLine(level, VALUE_BULLET, colors.detailBullet(), Component.translatable(VALUE_KEY).append(" ").append(buildValueText(instance)).withStyle(colors.text())));
            }
        } else if (executable instanceof AbstractExecutableBlock block) {
            // Comment blocks are set apart with the note color and the detail bullet; other known
            // blocks use the normal text color and the block bullet.
            boolean comment = block instanceof CommentExecutableBlock;
            @Nullable MutableComponent blockLabel = buildBlockLabel(block, OVERVIEW_TEXT_LIMIT);
            MutableComponent label = (blockLabel != null) ? blockLabel.withStyle(comment ? colors.note() : colors.text()) : buildUnknownLabel().withStyle(colors.error());
            lines.add(buildLine(level, BULLET, comment ? colors.detailBullet() : colors.blockBullet(), label));
            for (Executable child : block.getExecutables()) {
                addOverviewLines(lines, child, level + 1, colors);
            }
            // The appended block is walked at the block's own level, so it appears as a sibling
            // after this block's children rather than nested inside them.
            @Nullable AbstractExecutableBlock appended = block.getAppendedBlock();
            if (appended != null) {
                addOverviewLines(lines, appended, level, colors);
            }
        } else {
            // Executables that are neither actions nor blocks still get a line, so nothing in the
            // script is silently skipped.
            lines.add(buildLine(level, BULLET, colors.blockBullet(), buildUnknownLabel().withStyle(colors.error())));
        }
    }

    /**
     * Uses the action's own summary of the value when it provides one and falls back to the raw
     * string. Either way the text is cut to the overview limit.
     */
    @NotNull
    private static Component buildValueText(@NotNull ActionInstance instance) {
        @Nullable String value = instance.value;
        if (value == null) {
            return Component.translatable(NONE_KEY);
        }
        @Nullable Component summary = instance.action.getValueSummary(value);
        return buildUserText(summary != null ? summary.getString() : value, OVERVIEW_TEXT_LIMIT);
    }

    /**
     * A string that is empty or only whitespace shows the "none" translation instead of an empty
     * literal.
     */
    @NotNull
    private static MutableComponent buildUserText(@NotNull String text, int maxTextLength) {
        if (text.isBlank()) {
            return Component.translatable(NONE_KEY);
        }
        return Component.literal(shorten(text, maxTextLength));
    }

    /**
     * Joins all lines into one and cuts it to at most maxLength code points, ending with an ellipsis when cut.
     * A negative maxLength returns the text unchanged.
     */
    @NotNull
    public static String shorten(@NotNull String text, int maxLength) {
        if (maxLength < 0) {
            return text;
        }
        String line = LINE_BREAK.matcher(text).replaceAll(" ").strip();
        // Counting code points keeps a surrogate pair, such as an emoji, counted as one character
        // and never split.
        if (line.codePointCount(0, line.length()) <= maxLength) {
            return line;
        }
        // Keeps maxLength - 1 code points so the ellipsis takes the last slot. For example, "Hello
        // World" with limit 6 keeps "Hello" and returns "Hello…". With limit 7 it keeps "Hello ",
        // whose trailing space is stripped before the ellipsis.
        String start = line.substring(0, line.offsetByCodePoints(0, Math.max(0, maxLength - 1)));
        return start.stripTrailing() + "…";
    }

    @NotNull
    private static MutableComponent buildLine(int level, @NotNull String bullet, int bulletColor, @NotNull Component text) {
        // A negative level is clamped to no indent. Only the indent and bullet take the bullet
        // color, and the appended text keeps its own style.
        return Component.literal(INDENT.repeat(Math.max(0, level)) + bullet)
                .withStyle(Style.EMPTY.withColor(bulletColor))
                .append(text);
    }

    /**
     * Text colors are held as ready-made Styles, while bullet colors stay as ints because
     * buildLine wraps them itself.
     */
    private record OverviewColors(@NotNull Style text, @NotNull Style note, @NotNull Style error,
                                  int actionBullet, int blockBullet, int detailBullet) {

        @NotNull
        private static OverviewColors of(@NotNull UITheme theme, boolean blur) {
            // The blur flag picks the blur variants of the normal and inactive label colors.
            // Error, warning and dot colors are the same in both modes, and the warning color
            // marks block bullets.
            int text = (blur ? theme.ui_blur_interface_widget_label_color_normal : theme.ui_interface_widget_label_color_normal).getColorInt();
            int note = (blur ? theme.ui_blur_interface_widget_label_color_inactive : theme.ui_interface_widget_label_color_inactive).getColorInt();
            return new OverviewColors(
                    Style.EMPTY.withColor(text),
                    Style.EMPTY.withColor(note),
                    Style.EMPTY.withColor(theme.error_color.getColorInt()),
                    theme.bullet_list_dot_color_2.getColorInt(),
                    theme.warning_color.getColorInt(),
                    theme.bullet_list_dot_color_1.getColorInt());
        }
    }
}
