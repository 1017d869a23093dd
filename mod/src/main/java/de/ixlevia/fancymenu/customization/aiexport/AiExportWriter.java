package de.ixlevia.fancymenu.customization.aiexport;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fluent writer that builds the markdown text of an AI export.
 * <p>
 * Inside {@link #indent() indented} scopes, lists go one level deeper per indent level, every line
 * gets that level of two-space indents as its prefix and {@code ``` fences} are stretched in case
 * the content contains backtick runs.
 * <p>
 * At {@link #build()} the finished text passes through {@link AiExportRedactor}.
 */
public class AiExportWriter {

    private static final String INDENT_UNIT = "  ";
    private static final String EMPTY_VALUE = "(empty)";
    private static final String NO_VALUE = "(none)";

    private final StringBuilder builder = new StringBuilder(4096);
    private int indentLevel = 0;

    /**
     * Writes a heading with an absolute {@code level} ("#" for 1 up to "######" for 6, clamped into this range).
     * Resets any indentation. Surrounded by blank lines.
     */
    @NotNull
    public AiExportWriter heading(int level, @NotNull String text) {
        this.indentLevel = 0;
        this.ensureBlankLine();
        // The level is clamped, so 0 writes "#" and 9 writes "######". The text is collapsed to
        // one line because a markdown heading cannot span lines.
        this.builder.append("#".repeat(Math.max(1, Math.min(6, level)))).append(' ').append(toSingleLine(text)).append('\n').append('\n');
        return this;
    }

    /**
     * Writes a plain paragraph. Surrounded by blank lines.
     * Blank text writes nothing.
     */
    @NotNull
    public AiExportWriter paragraph(@NotNull String text) {
        String stripped = text.strip();
        if (stripped.isEmpty()) return this;
        this.ensureBlankLine();
        this.builder.append(stripped).append('\n').append('\n');
        return this;
    }

    /**
     * Writes one list item at the current indentation level.
     * Line breaks inside {@code text} are carried over as additional lines inside the item.
     */
    @NotNull
    public AiExportWriter bullet(@NotNull String text) {
        String indent = this.currentIndent();
        // The -1 limit keeps trailing empty parts, so lines[0] always exists. Empty text writes a
        // bare "- ".
        String[] lines = normalizeLineBreaks(text).split("\n", -1);
        this.builder.append(indent).append("- ").append(lines[0]).append('\n');
        for (int i = 1; i < lines.length; i++) {
            // Empty continuation lines are skipped so the item stays one compact block.
            if (!lines[i].isEmpty()) {
                this.builder.append(indent).append(INDENT_UNIT).append(lines[i]).append('\n');
            }
        }
        return this;
    }

    /**
     * Writes a "**label:** value" list item.
     * Multi line values are written as a code block below the label, single lines as inline code.
     */
    @NotNull
    public AiExportWriter field(@NotNull String label, @Nullable Object value) {
        // null writes "(none)", while an empty string reaches inlineCode and writes "(empty)".
        if (value == null) return this.bullet("**" + label + ":** " + NO_VALUE);
        String s = normalizeLineBreaks(String.valueOf(value));
        if (s.indexOf('\n') < 0) {
            return this.bullet("**" + label + ":** " + inlineCode(s));
        }
        this.bullet("**" + label + ":**");
        this.indent();
        this.codeBlock(null, s);
        this.outdent();
        return this;
    }

    /**
     * Like {@link #field(String, Object)}, with a {@code note} in parentheses behind an inline value
     * ("**Item:** `minecraft:stone` (slot 3)"), or below the value as extra line for multi line values.
     */
    @NotNull
    public AiExportWriter field(@NotNull String label, @Nullable Object value, @Nullable String note) {
        // The note goes inline when there is a non-blank note and no value or a single-line value.
        if (value == null && note != null && !note.isBlank()) return this.bullet("**" + label + ":** " + NO_VALUE + " (" + note + ")");
        if (note != null && !note.isBlank() && value != null && String.valueOf(value).indexOf('\n') < 0) {
            return this.bullet("**" + label + ":** " + inlineCode(normalizeLineBreaks(String.valueOf(value))) + " (" + note + ")");
        }
        this.field(label, value);
        // For multi-line values the note becomes a bullet one level deeper, below the code block.
        if (note != null && !note.isBlank() && value != null && String.valueOf(value).indexOf('\n') >= 0) {
            this.indent();
            this.bullet(note);
            this.outdent();
        }
        return this;
    }

    /**
     * Writes a "**label:** text" list item without inline code (for longer human readable sentences).
     * {@code null} and blank values write "(none)".
     */
    @NotNull
    public AiExportWriter fieldText(@NotNull String label, @Nullable String text) {
        if (text == null || text.isBlank()) return this.bullet("**" + label + ":** " + NO_VALUE);
        return this.bullet("**" + label + ":** " + text.strip());
    }

    /**
     * Writes a fenced code block at the current indentation level.
     * The opening fence carries the {@code language} (nullable for no highlighting).
     * The fence length automatically exceeds the longest backtick run in the content, so embedded fences never break the block.
     */
    @NotNull
    public AiExportWriter codeBlock(@Nullable String language, @NotNull String content) {
        String normalized = normalizeLineBreaks(content);
        // The fence is at least three backticks and always one longer than any run inside. Content
        // holding "````" gets a five-backtick fence.
        String fence = "`".repeat(Math.max(3, longestBacktickRun(normalized) + 1));
        String indent = this.currentIndent();
        // Blank lines around the block are only added at top level. Nested blocks stay directly
        // under their list item.
        boolean topLevel = this.indentLevel == 0;
        if (topLevel) this.ensureBlankLine();
        this.builder.append(indent).append(fence);
        if (language != null) this.builder.append(language);
        this.builder.append('\n');
        for (String line : normalized.split("\n", -1)) {
            // Empty lines are written without indent so no trailing whitespace appears.
            if (line.isEmpty()) this.builder.append('\n');
            else this.builder.append(indent).append(line).append('\n');
        }
        this.builder.append(indent).append(fence).append('\n');
        if (topLevel) this.builder.append('\n');
        return this;
    }

    /**
     * Indents everything written after this call by one level, until the matching {@link #outdent()}.
     */
    @NotNull
    public AiExportWriter indent() {
        this.indentLevel++;
        return this;
    }

    @NotNull
    public AiExportWriter outdent() {
        // An unmatched outdent leaves the level at 0 instead of going negative.
        if (this.indentLevel > 0) this.indentLevel--;
        return this;
    }

    /**
     * Runs {@code task} one indent level deeper, guaranteeing the {@link #outdent()} on errors.
     */
    @NotNull
    public AiExportWriter nested(@NotNull Runnable task) {
        this.indent();
        try {
            task.run();
        } finally {
            this.outdent();
        }
        return this;
    }

    /**
     * The current indent level ("0" at top level).
     */
    public int getIndentLevel() {
        return this.indentLevel;
    }

    /**
     * Finishes the document with exactly one trailing line break and passes it through {@link AiExportRedactor}.
     */
    @NotNull
    public String build() {
        // Any trailing blank lines or spaces are dropped first, so the text ends with exactly one
        // "\n".
        return AiExportRedactor.redact(this.builder.toString().stripTrailing() + "\n");
    }

    /**
     * Wraps {@code value} into as many backticks plus one as the content has backticks in a row, so the inline code never closes early.
     * Content that contains backticks gets padded with spaces.
     */
    @NotNull
    public static String inlineCode(@NotNull String value) {
        // Empty values are written as "(empty)" so they stay visible instead of becoming a bare
        // backtick pair.
        if (value.isEmpty()) return EMPTY_VALUE;
        int longestRun = longestBacktickRun(value);
        String fence = "`".repeat(longestRun + 1);
        // Padding keeps a leading or trailing backtick from merging with the fence. "`a`" has a
        // run of 1 and becomes "`` `a` ``".
        boolean pad = longestRun > 0;
        return fence + (pad ? " " : "") + value + (pad ? " " : "") + fence;
    }

    @NotNull
    private String currentIndent() {
        return INDENT_UNIT.repeat(this.indentLevel);
    }

    /**
     * Afterwards the buffer ends in "\n\n" unless it is still empty. "text" gets two breaks,
     * "text\n" gets one and "text\n\n" gets none.
     */
    private void ensureBlankLine() {
        int length = this.builder.length();
        if (length == 0) return;
        if (this.builder.charAt(length - 1) != '\n') {
            this.builder.append('\n').append('\n');
        } else if (length < 2 || this.builder.charAt(length - 2) != '\n') {
            this.builder.append('\n');
        }
    }

    /**
     * Returns the longest run of consecutive backticks, for example 3 for "a``b```".
     */
    private static int longestBacktickRun(@NotNull String s) {
        int longest = 0;
        int current = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '`') {
                current++;
                if (current > longest) longest = current;
            } else {
                current = 0;
            }
        }
        return longest;
    }

    @NotNull
    private static String normalizeLineBreaks(@NotNull String s) {
        // "\r\n" is replaced first so it becomes a single break. Replacing lone '\r' first would
        // turn it into two.
        return s.replace("\r\n", "\n").replace('\r', '\n');
    }

    @NotNull
    private static String toSingleLine(@NotNull String s) {
        return normalizeLineBreaks(s).replace('\n', ' ').strip();
    }

}
