/*
 * Compiles a text once into nodes, one per outermost occurrence of a registered placeholder, each
 * holding its span in the source and its values as slots. A slot runs the context's
 * before-replacement processors over its value. When PlaceholderEvaluator.passesGate accepts the
 * result, the slot compiles it into a nested template, so placeholders inside values are reached
 * through slots rather than through the outer node list. get keeps compiled templates by source
 * text and reuses one only while it was built with the very same processors snapshot.
 */
package de.ixlevia.fancymenu.customization.placeholder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text compiled into the occurrences of registered placeholders it holds ({@link Node nodes}),
 * each with its value slots. Occurrences of unknown placeholders are no nodes and stay as written.
 * Compiled templates are kept in a bounded cache.
 */
final class PlaceholderTemplate {

    /**
     * Each template weighs 64 plus its source length toward the 4 MiB estimate.
     */
    private static final BoundedConcurrentCache<String, PlaceholderTemplate> CACHE = new BoundedConcurrentCache<>(2048, 4L * 1024 * 1024,
            (source, template) -> 64L + source.length());

    @NotNull
    final String source;
    @NotNull
    final Node[] nodes;
    @NotNull
    private final ParsingProcessorRegistry.Snapshot processors;

    private PlaceholderTemplate(@NotNull String source, @NotNull Node[] nodes, @NotNull ParsingProcessorRegistry.Snapshot processors) {
        this.source = source;
        this.nodes = nodes;
        this.processors = processors;
    }

    /**
     * Returns the cached template of {@code source} compiled with the context's processors, or
     * compiles and caches it.
     */
    @NotNull
    static PlaceholderTemplate get(@NotNull String source, @NotNull PlaceholderEvaluator.ParsingContext context) {
        PlaceholderTemplate template = CACHE.get(source);
        // Snapshots are compared by identity, so a different snapshot object, even with equal
        // contents, causes a recompile that replaces the cached template.
        if ((template == null) || (template.processors != context.processors())) {
            template = compile(source, context);
            CACHE.put(source, template);
        }
        return template;
    }

    static void clearCache() {
        CACHE.clear();
    }

    @NotNull
    static PlaceholderTemplate compile(@NotNull String source, @NotNull PlaceholderEvaluator.ParsingContext context) {
        List<Node> nodes = new ArrayList<>();
        PlaceholderScanner scanner = new PlaceholderScanner(source);
        int index = source.indexOf('{');
        while (index >= 0) {
            int identifierStart = PlaceholderScanner.findIdentifierStart(source, index);
            int end = (identifierStart >= 0) ? scanner.findEnd(index) : -1;
            int identifierEnd = (end >= 0) ? source.indexOf('"', identifierStart) : -1;
            // The identifier's closing quote must lie inside the block. In {"placeholder":"a}" }
            // findEnd stops at the first } (17) while the quote is at 18, so the brace is skipped.
            if ((identifierEnd < 0) || (identifierEnd > end)) {
                index = source.indexOf('{', index + 1);
                continue;
            }
            String identifier = source.substring(identifierStart, identifierEnd);
            Placeholder placeholder = PlaceholderRegistry.getPlaceholder(identifier);
            // An unknown placeholder stays as written, nested occurrences included.
            if (placeholder != null) {
                String raw = source.substring(index, end + 1);
                List<String> valueNames = placeholder.getValueNames();
                // The identifier offset is made relative to the raw occurrence, since raw is the
                // text the value parser gets.
                HashMap<String, String> values = PlaceholderValueParser.parseValues(raw, identifierStart - index, (valueNames != null) ? valueNames : List.of());
                List<ValueSlot> slots = new ArrayList<>(values.size());
                // Slots follow the HashMap's iteration order, not the order of the declared value
                // names.
                for (Map.Entry<String, String> value : values.entrySet()) {
                    slots.add(new ValueSlot(value.getKey(), value.getValue(), context));
                }
                // end + 1 makes the stored end exclusive, so source.substring(start, end) equals
                // raw.
                nodes.add(new Node(raw, index, end + 1, placeholder, identifier, slots.toArray(new ValueSlot[0])));
            }
            // Resuming after the closing brace, whether the placeholder is known or not, keeps
            // nested occurrences out of this node list.
            index = source.indexOf('{', end + 1);
        }
        // The snapshot stored here is the one get compares against.
        return new PlaceholderTemplate(source, nodes.toArray(new Node[0]), context.processors());
    }

    /**
     * One placeholder occurrence: {@code raw} spans {@code start} (inclusive) to {@code end}
     * (exclusive) of the source.
     */
    static final class Node {

        @NotNull
        final String raw;
        final int start;
        final int end;
        @NotNull
        final Placeholder placeholder;
        @NotNull
        final String identifier;
        @NotNull
        final ValueSlot[] values;

        Node(@NotNull String raw, int start, int end, @NotNull Placeholder placeholder, @NotNull String identifier, @NotNull ValueSlot[] values) {
            this.raw = raw;
            this.start = start;
            this.end = end;
            this.placeholder = placeholder;
            this.identifier = identifier;
            this.values = values;
        }

    }

    /**
     * One value of a node. The raw value's text after the before-replacement processors is kept
     * together with its template, which is {@code null} when that text needs no evaluation.
     */
    static final class ValueSlot {

        @NotNull
        final String name;
        @NotNull
        final String raw;
        @NotNull
        private final String processed;
        @Nullable
        final PlaceholderTemplate template;

        ValueSlot(@NotNull String name, @NotNull String raw, @NotNull PlaceholderEvaluator.ParsingContext context) {
            this.name = name;
            this.raw = raw;
            // The processors run once at compile time, which is why a template is tied to the
            // processors snapshot it was built with.
            this.processed = context.processors().processBeforeReplacement(raw);
            // Nested templates are compiled directly and never enter the cache.
            this.template = PlaceholderEvaluator.passesGate(this.processed) ? compile(this.processed, context) : null;
        }

        boolean isProcessedText(@NotNull String processed) {
            return this.processed.equals(processed);
        }

    }

}
