/*
 * Collects format markers through add and addPaired while the parser scans a text. pair then
 * decides which markers open and close formats, and position, marker, action and countFrom read
 * the result. Markers sit in three parallel arrays indexed by add order, which must follow text
 * position because pairing walks them front to back. pair must run after every marker is added;
 * until then, every action is NONE.
 */
package de.ixlevia.fancymenu.util.rendering.text.markdown;

import java.util.Arrays;

import org.jetbrains.annotations.NotNull;

/**
 * The inline format markers found in one text, in text order, and their pairing. A marker only
 * formats text when it is paired with a partner of its group on the same line; unpaired markers
 * stay visible as text.
 */
final class MarkdownFormatMarkers {

    private static final FormatMarker[] MARKERS = FormatMarker.values();
    private static final int NONE = -1;

    /**
     * Index i of the three arrays holds the position, FormatMarker ordinal and action of the i-th
     * marker; add doubles all three together, from 16 to 32 and so on.
     */
    private int[] positions = new int[16];
    private int[] markers = new int[16];
    /** Holds OPEN, CLOSE or NONE per marker after {@link #pair(String)}. */
    private int[] actions = new int[16];
    private int size = 0;

    static final int OPEN = 1;
    static final int CLOSE = 2;

    void add(@NotNull FormatMarker marker, int index) {
        if (this.size == this.positions.length) {
            this.positions = Arrays.copyOf(this.positions, this.size * 2);
            this.markers = Arrays.copyOf(this.markers, this.size * 2);
            this.actions = Arrays.copyOf(this.actions, this.size * 2);
        }
        this.positions[this.size] = index;
        this.markers[this.size] = marker.ordinal();
        this.actions[this.size] = NONE;
        this.size++;
    }

    /**
     * Adds a single marker, or turns the single marker directly before index into a pair marker.
     * A run of three gives a pair and a single.
     */
    void addPaired(@NotNull FormatMarker single, @NotNull FormatMarker pair, int index) {
        int last = this.size - 1;
        // Example: '*' at 4 and 5 adds ASTERISK at 4, then turns it into ASTERISK_PAIR at 4. A
        // third '*' at 6 finds no single at 5, so it is added as a new single.
        if ((last >= 0) && (this.markers[last] == single.ordinal()) && (this.positions[last] == (index - 1))) {
            this.markers[last] = pair.ordinal();
            return;
        }
        this.add(single, index);
    }

    /**
     * Pairs the markers of each group. A marker that can close ends the nearest open marker of its
     * group on the same line; a marker that can open replaces an earlier unclosed opener, which
     * stays text. Symmetric markers ('*', '~~') open only before and close only after a
     * non-whitespace character.
     */
    void pair(@NotNull String text) {
        // Per group, the index of the latest marker waiting to be closed, or NONE.
        int[] pending = new int[Group.values().length];
        Arrays.fill(pending, NONE);
        for (int i = 0; i < this.size; i++) {
            FormatMarker marker = this.marker(i);
            if (marker.group == null) continue;
            int position = this.positions[i];
            boolean canOpen = marker.opens;
            boolean canClose = marker.closes;
            // In "a *b* c" the '*' at 2 is followed by 'b', so it can open; the '*' at 4 follows
            // 'b', so it can close and pairs with it. In "* b" the '*' cannot open.
            if (marker.opens && marker.closes) {
                int after = position + marker.length;
                canOpen = (after < text.length()) && !Character.isWhitespace(text.charAt(after));
                canClose = (position > 0) && !Character.isWhitespace(text.charAt(position - 1));
            }
            int open = pending[marker.group.ordinal()];
            // A closer pairs only with a pending opener that has no line break before it.
            // Otherwise, a marker that can open becomes the new pending opener, and the older one
            // stays text.
            if ((open != NONE) && canClose && (this.positions[open] < position) && !containsLineBreak(text, this.positions[open], position)) {
                this.actions[open] = OPEN;
                this.actions[i] = CLOSE;
                pending[marker.group.ordinal()] = NONE;
            } else if (canOpen) {
                pending[marker.group.ordinal()] = i;
            }
        }
    }

    private static boolean containsLineBreak(@NotNull String text, int start, int end) {
        // The search starts at the opener, so only a break before end counts.
        int lineBreak = text.indexOf('\n', start);
        return (lineBreak != -1) && (lineBreak < end);
    }

    int size() {
        return this.size;
    }

    int position(int marker) {
        return this.positions[marker];
    }

    @NotNull
    FormatMarker marker(int marker) {
        return MARKERS[this.markers[marker]];
    }

    /**
     * @return OPEN or CLOSE for a paired marker, or -1 for a marker that stays text.
     */
    int action(int marker) {
        return this.actions[marker];
    }

    /**
     * @return the number of markers of the given kind at or after index.
     */
    int countFrom(@NotNull FormatMarker kind, int index) {
        int count = 0;
        for (int i = 0; i < this.size; i++) {
            if ((this.positions[i] >= index) && (this.markers[i] == kind.ordinal())) count++;
        }
        return count;
    }

    /**
     * The formats that markers switch on and off.
     */
    enum Group {
        BOLD_ASTERISK,
        ITALIC_ASTERISK,
        STRIKETHROUGH,
        BOLD_UNDERSCORE,
        ITALIC_UNDERSCORE,
        UNDERLINE
    }

    enum FormatMarker {

        ASTERISK(1, Group.ITALIC_ASTERISK, true, true),
        ASTERISK_PAIR(2, Group.BOLD_ASTERISK, true, true),
        /**
         * TILDE has no group, so pair skips single tildes and only TILDE_PAIR formats.
         */
        TILDE(1, null, false, false),
        TILDE_PAIR(2, Group.STRIKETHROUGH, true, true),
        UNDERSCORE_OPEN(1, Group.ITALIC_UNDERSCORE, true, false),
        UNDERSCORE_CLOSE(1, Group.ITALIC_UNDERSCORE, false, true),
        UNDERSCORE_PAIR_OPEN(2, Group.BOLD_UNDERSCORE, true, false),
        UNDERSCORE_PAIR_CLOSE(2, Group.BOLD_UNDERSCORE, false, true),
        PLUS_PAIR_OPEN(2, Group.UNDERLINE, true, false),
        PLUS_PAIR_CLOSE(2, Group.UNDERLINE, false, true),
        /** Ends a font prefix; paired by the parser. */
        FONT_SUFFIX(4, null, false, false),
        /** Ends a color prefix; paired by the parser. */
        COLOR_SUFFIX(3, null, false, false);

        /**
         * The character count of the marker, used to find the character right after it.
         */
        final int length;
        final Group group;
        final boolean opens;
        final boolean closes;

        FormatMarker(int length, Group group, boolean opens, boolean closes) {
            this.length = length;
            this.group = group;
            this.opens = opens;
            this.closes = closes;
        }

    }

}
