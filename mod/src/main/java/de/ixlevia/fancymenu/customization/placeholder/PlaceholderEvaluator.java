package de.ixlevia.fancymenu.customization.placeholder;

import de.ixlevia.fancymenu.customization.FreshValuesScope;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Internal placeholder-evaluation pipeline. Resolves a text into its replacement: consults the
 * {@link PlaceholderResultCache}, runs the before and after processor stages and evaluates
 * compiled {@link PlaceholderTemplate templates}.
 *
 * <p>Evaluation goes through a compiled {@link PlaceholderTemplate}: each placeholder is replaced
 * with its evaluated result, and the result is re-compiled and evaluated again while it keeps
 * changing and still contains a placeholder start.
 *
 * <p>Memoisation is per evaluation ({@link EvaluationState}): replacements are only memoised when
 * no asynchronous skip or per-occurrence evaluation happened while resolving them.
 */
final class PlaceholderEvaluator {

    private static final Logger LOGGER = LogManager.getLogger();
    private static final long LOG_COOLDOWN_MS = 10_000;
    private static final int LOG_COOLDOWN_MAX_ENTRIES = 256;
    private static final long LOG_COOLDOWN_MAX_WEIGHT = 1024 * 1024L;
    private static final int CONTAINS_PLACEHOLDERS_MAX_ENTRIES = 8192;
    private static final long CONTAINS_PLACEHOLDERS_MAX_WEIGHT = 2L * 1024 * 1024;
    private static final long CACHE_ENTRY_OVERHEAD_WEIGHT = 64;
    private static final int MIN_LENGTH_FOR_PARSING = 8;
    private static final String SHORT_VARIABLE_PLACEHOLDER_PREFIX = "$$";
    private static final String EMPTY_STRING = "";
    /** Upper bound for the initial capacity of a replacement string buffer. */
    private static final int MAX_BUILDER_CAPACITY = Integer.MAX_VALUE - 8;

    static final LogCooldownTracker LOG_COOLDOWN = new LogCooldownTracker(
            LOG_COOLDOWN_MS,
            LOG_COOLDOWN_MAX_ENTRIES,
            LOG_COOLDOWN_MAX_WEIGHT
    );

    /**
     * Each entry weighs 64 plus the input length, e.g. a 100-char text weighs 164. The cache is
     * bounded by 8192 entries and 2 MiB of weight.
     */
    static final BoundedConcurrentCache<String, Boolean> CONTAINS_PLACEHOLDERS = new BoundedConcurrentCache<>(
            CONTAINS_PLACEHOLDERS_MAX_ENTRIES,
            CONTAINS_PLACEHOLDERS_MAX_WEIGHT,
            (input, result) -> CACHE_ENTRY_OVERHEAD_WEIGHT + input.length()
    );

    private PlaceholderEvaluator() {
    }

    /** Creates a context snapshot of the current processors and caching settings. */
    @NotNull
    static ParsingContext createParsingContext(boolean preserveFormattingCodes, boolean limitTextLength) {

        ParsingProcessorRegistry.Snapshot processors = ParsingProcessorRegistry.snapshot();

        PlaceholderResultCache.CachingControllerSnapshot caching = PlaceholderResultCache.cachingControllerSnapshot();

        boolean cachePlaceholders = false;
        long cachingDurationMillis = 0L;
        // Preserving formatting codes disables caching entirely. Caching also requires a duration
        // above zero.
        if (!preserveFormattingCodes && caching.controller().shouldCachePlaceholders().get()) {
            cachingDurationMillis = caching.controller().cachingDurationMillis().get();
            cachePlaceholders = cachingDurationMillis > 0L;
        }

        return new ParsingContext(processors,
                caching.revision(),
                cachePlaceholders,
                readsCachedResults(cachePlaceholders),
                cachingDurationMillis,
                preserveFormattingCodes,
                limitTextLength);

    }

    /**
     * Whether placeholder results can be read from the cache: only for a caching context and
     * only outside an active {@link FreshValuesScope}.
     */
    private static boolean readsCachedResults(boolean cachePlaceholders) {
        return cachePlaceholders && !FreshValuesScope.isActive();
    }

    /**
     * Fast check whether a string contains placeholders.<br>
     * Returns {@code false} for {@code null}.
     */
    static boolean containsPlaceholders(@Nullable String in) {
        if (in == null) return false;
        // Short texts skip the scanner and are only checked for a `$$` reference.
        if (in.length() >= MIN_LENGTH_FOR_PARSING) {
            if (PlaceholderScanner.containsPlaceholderStart(in)) return true;
        }
        return containsVariableReference(in);
    }

    /**
     * Whether the text holds the {@code $$} variable-placeholder prefix followed by at least
     * one more character.
     */
    private static boolean containsVariableReference(@NotNull String in) {
        int prefixIndex = in.indexOf(SHORT_VARIABLE_PLACEHOLDER_PREFIX);
        // Only the first "$$" counts, and it needs a character after it. "ab$$" is false (index 2,
        // 2 + 2 = 4 is not < 4), while "a$$b" is true.
        return (prefixIndex != -1) && ((prefixIndex + SHORT_VARIABLE_PLACEHOLDER_PREFIX.length()) < in.length());
    }

    /**
     * Whether a text needs placeholder evaluation. Short texts are only checked for a variable
     * reference, longer texts via {@link #containsPlaceholders}, memoised in
     * {@link #CONTAINS_PLACEHOLDERS}.
     */
    static boolean passesGate(@NotNull String text) {
        if (text.length() < MIN_LENGTH_FOR_PARSING) {
            return containsVariableReference(text);
        }
        // Only texts of at least MIN_LENGTH_FOR_PARSING characters reach the shared cache. Two
        // threads missing at once both compute the result and both store it.
        Boolean containsPlaceholders = CONTAINS_PLACEHOLDERS.get(text);
        if (containsPlaceholders == null) {
            containsPlaceholders = containsPlaceholders(text);
            CONTAINS_PLACEHOLDERS.put(text, containsPlaceholders);
        }
        return containsPlaceholders;
    }

    /**
     * Identifies placeholders, replaces them with their values and applies the text processors.<br>
     * Nested placeholders are also identified and replaced.
     *
     * @param slot The value slot whose raw text is being resolved, or {@code null}. If the processed
     * text belongs to the slot, the slot's template is reused (or, without a template, the processed
     * text is returned as-is).
     * @param value {@code true} when the text is a placeholder value. Values skip the formatting-code
     * processor id unless formatting codes are preserved, and are not cached when a per-occurrence
     * placeholder was evaluated for them.
     */
    @NotNull
    static String replacePlaceholders(@NotNull String in, @Nullable PlaceholderTemplate.ValueSlot slot, boolean value, @NotNull ParsingContext context, @Nullable EvaluationState state) {

        // Checked before the cache and the processors, so an over-long text is never processed.
        if (context.limitTextLength() && PlaceholderParser.isTooLongToParse(in)) {
            return PlaceholderParser.getTextTooLongMessage();
        }

        // A slot without a template is never looked up in the cache. Its processed text is
        // returned directly when it matches the slot.
        boolean plainValue = (slot != null) && (slot.template == null);
        if (context.readCachedResults() && !plainValue) {
            String cached = PlaceholderResultCache.get(in, value, context);
            if (cached != null) return cached;
        }

        String processed = context.processors().processBeforeReplacement(in);
        PlaceholderTemplate template;
        if ((slot != null) && slot.isProcessedText(processed)) {
            if (slot.template == null) {
                return processed;
            }
            template = slot.template;
        } else {
            // The gate checks the text after the before-replacement processors, not the raw input.
            if (!passesGate(processed)) return processed;
            template = PlaceholderTemplate.get(processed, context);
        }

        // Only the outermost call creates the state. Nested calls receive it, so memo and counters
        // span the whole evaluation.
        if (state == null) state = new EvaluationState(context, null);
        // The counters belong to the shared state and only ever grow. Taking them before the
        // replacement shows what this call and its nested calls added.
        int asyncSkips = state.asyncSkips;
        int perOccurrenceReplacements = state.perOccurrenceReplacements;
        String replaced = replaceTemplate(template, state);
        String afterReplacement = context.processors().processAfterReplacement(replaced, (!value && !context.preserveFormattingCodes()) ? 0L : PlaceholderParser.FORMATTING_CODE_PROCESSOR_ID);
        // Results are cached only if this call caused no async skip and, for a value, no
        // per-occurrence evaluation. Such a result holds raw occurrences or per-occurrence output
        // and must not be served again.
        boolean evaluationBound = (state.asyncSkips != asyncSkips) || (value && (state.perOccurrenceReplacements != perOccurrenceReplacements));
        if (context.cachePlaceholders() && !evaluationBound) {
            PlaceholderResultCache.put(in, afterReplacement, value, context);
        }
        return afterReplacement;

    }

    /**
     * Replaces one parsed occurrence with the replacement of its placeholder.
     * {@code memo} maps occurrence strings already resolved and is shared with the resolution
     * of the occurrence's values.
     */
    @NotNull
    static String replaceParsedPlaceholder(@NotNull PlaceholderParser.ParsedPlaceholder parsed, @NotNull Placeholder placeholder, @NotNull String identifier, @NotNull HashMap<String, String> memo, @NotNull ParsingContext context) {
        String occurrence = parsed.placeholderString;
        // A placeholder failing its async check leaves the occurrence unchanged.
        if (!placeholder.checkAsync()) return occurrence;
        HashMap<String, String> values = parsed.getValues();
        if (values == null) return occurrence;
        // The context is refreshed for the calling thread's fresh-values scope. The caller's memo
        // is shared, so occurrences it has already resolved are reused.
        EvaluationState state = new EvaluationState(context.withFreshValuesScopeOfCurrentThread(), memo);
        DeserializedPlaceholderString dps = new DeserializedPlaceholderString(identifier, null, occurrence);
        for (Map.Entry<String, String> value : values.entrySet()) {
            String raw = value.getValue();
            // A value without raw text is passed to the placeholder as an empty string.
            dps.values.put(value.getKey(), (raw != null) ? replacePlaceholders(raw, null, true, state.context, state) : EMPTY_STRING);
        }
        return getReplacement(placeholder, identifier, occurrence, dps, state);
    }

    /**
     * Evaluates {@code template} and re-evaluates the result while it keeps changing and still
     * contains a placeholder start. Each further pass compiles the joined result.
     */
    @NotNull
    private static String replaceTemplate(@NotNull PlaceholderTemplate template, @NotNull EvaluationState state) {
        String source = template.source;
        String replaced = replacePass(template, state);
        // Ends once a pass no longer changes the text.
        while (!replaced.equals(source)) {
            source = replaced;
            // Without a placeholder start, compiling again could find no node, so the loop ends
            // here.
            if (!PlaceholderScanner.containsPlaceholderStart(source)) break;
            replaced = replacePass(PlaceholderTemplate.compile(source, state.context), state);
        }
        return replaced;
    }

    /**
     * One pass over `template`: the node replacements are evaluated from last to first, then
     * joined with the text between the nodes.
     */
    @NotNull
    private static String replacePass(@NotNull PlaceholderTemplate template, @NotNull EvaluationState state) {
        String source = template.source;
        PlaceholderTemplate.Node[] nodes = template.nodes;
        int size = nodes.length;
        // Without nodes the source is the pass result.
        if (size == 0) return source;
        String[] replacements = new String[size];
        boolean replaced = false;
        long length = source.length();
        for (int i = size - 1; i >= 0; i--) {
            PlaceholderTemplate.Node node = nodes[i];
            String replacement = replaceNode(node, state);
            replacements[i] = replacement;
            // Identity comparison on purpose: a skipped or failed node returns the very `node.raw`
            // instance. An equal string from a placeholder or the memo only causes an unneeded
            // rebuild.
            if (replacement != node.raw) replaced = true;
            // Summed as long so large replacements cannot overflow int. Example: a 20-char source
            // with a node at 5..15 replaced by "abc" gives 20 + 3 - 10 = 13.
            length += (replacement.length() - (node.end - node.start));
        }
        // Nothing changed, so the original string is returned without building a new one.
        if (!replaced) return source;
        // Single node covering the whole text: its replacement IS the pass result.
        if ((size == 1) && (nodes[0].start == 0) && (nodes[0].end == source.length())) return replacements[0];
        // The long length is capped before the int cast. It only sizes the initial buffer, and the
        // builder still grows past it if needed.
        StringBuilder builder = new StringBuilder((int) Math.min(length, MAX_BUILDER_CAPACITY));
        int position = 0;
        for (int i = 0; i < size; i++) {
            PlaceholderTemplate.Node node = nodes[i];
            builder.append(source, position, node.start).append(replacements[i]);
            position = node.end;
        }
        builder.append(source, position, source.length());
        return builder.toString();
    }

    /**
     * Resolves one node: memoised results are reused, placeholders failing their async check
     * yield their raw occurrence string and are counted as skips. The result is memoised when
     * resolving it caused no skip and no per-occurrence evaluation.
     */
    @NotNull
    private static String replaceNode(@NotNull PlaceholderTemplate.Node node, @NotNull EvaluationState state) {

        // A memo hit is returned before the async check, so the placeholder is not consulted again
        // for that occurrence string.
        if (state.memo != null) {
            String memoized = state.memo.get(node.raw);
            if (memoized != null) return memoized;
        }

        // Returns the same `node.raw` instance, which `replacePass` relies on to detect an
        // unchanged node.
        if (!node.placeholder.checkAsync()) {
            state.asyncSkips++;
            return node.raw;
        }

        int asyncSkips = state.asyncSkips;
        int perOccurrenceReplacements = state.perOccurrenceReplacements;
        DeserializedPlaceholderString dps = new DeserializedPlaceholderString(node.identifier, null, node.raw);
        for (PlaceholderTemplate.ValueSlot slot : node.values) {
            dps.values.put(slot.name, replacePlaceholders(slot.raw, slot, true, state.context, state));
        }

        String replacement = getReplacement(node.placeholder, node.identifier, node.raw, dps, state);
        // Memoised only when neither this node nor its nested values caused a skip or a
        // per-occurrence evaluation. Otherwise a later identical occurrence must be evaluated
        // again.
        if ((state.asyncSkips == asyncSkips) && (state.perOccurrenceReplacements == perOccurrenceReplacements)) {
            // Created on the first memoised replacement and shared with every later call using
            // this state.
            if (state.memo == null) state.memo = new HashMap<>();
            state.memo.put(node.raw, replacement);
        }
        return replacement;

    }

    /**
     * Looks up the replacement or falls back to the occurrence string on {@code null} or an
     * exception. A per-occurrence placeholder is counted before evaluation.
     */
    @NotNull
    private static String getReplacement(@NotNull Placeholder placeholder, @NotNull String identifier, @NotNull String raw, @NotNull DeserializedPlaceholderString dps, @NotNull EvaluationState state) {
        try {
            // Counted before `getReplacementFor`, so a per-occurrence placeholder that throws
            // still blocks memoisation and result caching.
            if (placeholder.isEvaluatedPerOccurrence(dps)) state.perOccurrenceReplacements++;
            String replacement = placeholder.getReplacementFor(dps);
            return (replacement != null) ? replacement : raw;
        } catch (Exception ex) {
            logError("[FANCYMENU] Failed to replace placeholder: " + identifier, ex);
            return raw;
        }
    }

    static void logError(@NotNull String error, @Nullable Exception ex) {

        // Repeated identical messages are dropped within a 10 second cooldown per message string.
        // The tracker holds at most 256 messages and 1 MiB of weight.
        if (!LOG_COOLDOWN.tryAcquire(error, System.currentTimeMillis())) return;

        if (ex != null) {
            LOGGER.error(error, ex);
        } else {
            LOGGER.error(error);
        }

    }

    /**
     * State of one evaluation, shared by the recursion of {@link #replacePlaceholders}.
     */
    static final class EvaluationState {

        /** The context the evaluation runs with. */
        @NotNull
        final ParsingContext context;

        /**
         * Occurrence string -> replacement of the occurrences resolved so far. Stays
         * {@code null} until the first replacement is memoised.
         */
        @Nullable
        HashMap<String, String> memo;

        /** Occurrences skipped because their placeholder failed the async check. */
        int asyncSkips;

        /** Occurrences evaluated by a per-occurrence placeholder. */
        int perOccurrenceReplacements;

        EvaluationState(@NotNull ParsingContext context, @Nullable HashMap<String, String> memo) {
            this.context = context;
            this.memo = memo;
        }

    }

    /**
     * Processing settings shared by every placeholder resolved with this context:
     * a snapshot of the {@link ParsingProcessorRegistry} and the placeholder-result-caching
     * settings. {@link #cachePlaceholders()} is only {@code true} together with a positive
     * {@link #cachingDurationMillis()}.
     */
    record ParsingContext(@NotNull ParsingProcessorRegistry.Snapshot processors, long cachingControllerRevision, boolean cachePlaceholders, boolean readCachedResults, long cachingDurationMillis, boolean preserveFormattingCodes, boolean limitTextLength) {

        /**
         * A copy whose {@link #readCachedResults()} reflects the {@link FreshValuesScope} of the
         * calling thread. Returns {@code this} when the flag is already equal.
         */
        @NotNull
        ParsingContext withFreshValuesScopeOfCurrentThread() {
            boolean readCachedResults = readsCachedResults(this.cachePlaceholders);
            // Avoids a new record when the current thread's scope yields the same flag.
            if (readCachedResults == this.readCachedResults) return this;
            return new ParsingContext(this.processors, this.cachingControllerRevision, this.cachePlaceholders, readCachedResults, this.cachingDurationMillis, this.preserveFormattingCodes, this.limitTextLength);
        }

    }

}
