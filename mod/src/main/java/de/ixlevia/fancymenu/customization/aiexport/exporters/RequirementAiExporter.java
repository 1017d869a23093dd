/*
 * Writes the requirements of a container as nested bullets and optionally evaluates them at export
 * time. export wraps writeContainer with a heading and an intro, and writes the collected
 * reference notes last. writeContainer is public so other exporters can embed requirement blocks
 * in their own output. writeContainer recurses through writeInstance and writeGroup, and each
 * instance registers its requirement with the shared references. The check overloads evaluate
 * instances, fold the results with combine into a CheckResult, and describe turns that result into
 * text.
 */
package de.ixlevia.fancymenu.customization.aiexport.exporters;

import de.ixlevia.fancymenu.customization.aiexport.AiExportDocument;
import de.ixlevia.fancymenu.customization.aiexport.AiExportReferences;
import de.ixlevia.fancymenu.customization.aiexport.AiExportText;
import de.ixlevia.fancymenu.customization.aiexport.AiExportWriter;
import de.ixlevia.fancymenu.customization.aiexport.AiExports;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementContainer;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementGroup;
import de.ixlevia.fancymenu.customization.requirement.internal.RequirementInstance;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public final class RequirementAiExporter {

    /**
     * Only used to log requirement checks that throw.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    private RequirementAiExporter() {
    }

    /**
     * Creates the complete export for the requirements of one container, as context for the AI.
     */
    @NotNull
    public static AiExportDocument export(@NotNull RequirementContainer container) {
        return AiExports.create("Requirements", "requirements", writer -> {

            // References are collected while the container is written and are only output
            // afterwards, so the notes come after the requirement list.
            AiExportReferences references = new AiExportReferences();

            writer.heading(2, "Requirements");
            writer.paragraph("Requirements decide if something happens, like if an element shows or if the actions in an IF block run. "
                    + "The results were checked at the moment of the export. Requirements with values that use `$$` value placeholders "
                    + "of a listener or element only get correct values while their script runs.");

            // The top-level call always passes check as true, so the document includes live
            // results.
            writeContainer(writer, "Requirements", container, references, true);

            references.write(writer);

        });
    }

    /**
     * Writes the requirements of one container as bullet list, inside a nested container.
     *
     * @param label Name of the container, like "Requirements" or "Loading requirements".
     * @param container The container to write. Can be empty, then a "none" line is written.
     * @param references The reference notes collector, to add the requirements of the container.
     * @param check Check the requirements and write if they are met.
     */
    public static void writeContainer(@NotNull AiExportWriter writer, @NotNull String label, @NotNull RequirementContainer container,
                                      @NotNull AiExportReferences references, boolean check) {

        List<RequirementInstance> instances = container.getInstances();
        List<RequirementGroup> groups = container.getGroups();

        // An empty container short-circuits with a "none" line. This matches combine, which
        // returns MET for an empty list.
        if (instances.isEmpty() && groups.isEmpty()) {
            writer.fieldText(label, "none, so they are always met");
            return;
        }

        String summary = "all of these must be met";
        if (check) {
            // With check on, check(container) evaluates every instance here. writeInstance then
            // evaluates each one again for its own line. Requirements with side effects are
            // skipped in both places.
            summary += " (right now: " + describe(check(container)) + ")";
        }

        writer.fieldText(label, summary);
        writer.nested(() -> {
            instances.forEach(instance -> writeInstance(writer, instance, references, check));
            groups.forEach(group -> writeGroup(writer, group, references, check));
        });

    }

    private static void writeInstance(@NotNull AiExportWriter writer, @NotNull RequirementInstance instance,
                                      @NotNull AiExportReferences references, boolean check) {

        // Registered whether or not check is on, so every requirement type that is listed gets a
        // reference note.
        references.addRequirement(instance.requirement);

        // The requirement identifier is passed to AiExportText.safe as the fallback for the plain
        // display name.
        String name = AiExportText.safe(() -> AiExportText.plain(instance.requirement.getDisplayName()), instance.requirement.getIdentifier());
        StringBuilder line = new StringBuilder()
                .append("**").append(name).append("** (")
                .append(AiExportWriter.inlineCode(instance.requirement.getIdentifier())).append(")");

        if (instance.mode == RequirementInstance.RequirementMode.IF_NOT) {
            line.append(", inverted (mode `if_not`, so it is met when the requirement is NOT true)");
        }

        if (check) {
            line.append(", right now: ").append(describe(check(instance)));
        }

        writer.bullet(line.toString());

        // The Value field is only written for requirements that take a value.
        if (instance.requirement.hasValue()) {
            writer.nested(() -> writer.field("Value", instance.value));
        }

    }

    private static void writeGroup(@NotNull AiExportWriter writer, @NotNull RequirementGroup group,
                                   @NotNull AiExportReferences references, boolean check) {

        // Any mode other than OR is described as AND, which matches how check(group) passes the
        // mode to combine.
        String mode = (group.mode == RequirementGroup.GroupMode.OR)
                ? "mode `or`, so at least one of these must be met"
                : "mode `and`, so all of these must be met";

        StringBuilder line = new StringBuilder()
                .append("**Group** ").append(AiExportWriter.inlineCode(group.identifier))
                .append(" (").append(mode).append(")");

        if (check) {
            line.append(", right now: ").append(describe(check(group)));
        }

        writer.bullet(line.toString());
        writer.nested(() -> {
            // Nested groups recurse, so each level of nesting is written one level deeper.
            group.getInstances().forEach(instance -> writeInstance(writer, instance, references, check));
            group.getGroups().forEach(nested -> writeGroup(writer, nested, references, check));
        });

    }

    // Requirement checks

    /**
     * Checks all requirements of the container, like the requirements of an IF block.
     */
    @NotNull
    public static CheckResult check(@NotNull RequirementContainer container) {
        // A container has no mode of its own, so its groups and instances are always combined with
        // AND.
        List<CheckResult> results = new ArrayList<>();
        container.getGroups().forEach(group -> results.add(check(group)));
        container.getInstances().forEach(instance -> results.add(check(instance)));
        return combine(results, false);
    }

    @NotNull
    static CheckResult check(@NotNull RequirementGroup group) {
        List<CheckResult> results = new ArrayList<>();
        group.getInstances().forEach(instance -> results.add(check(instance)));
        group.getGroups().forEach(nested -> results.add(check(nested)));
        return combine(results, group.mode == RequirementGroup.GroupMode.OR);
    }

    /** Requirements with check side effects are not checked. */
    @NotNull
    static CheckResult check(@NotNull RequirementInstance instance) {
        // Checking such requirements could consume them (for example, a once-per-session
        // requirement), so they are reported as NOT_CHECKED instead.
        if (instance.requirement.hasCheckSideEffects()) {
            return CheckResult.NOT_CHECKED;
        }
        try {
            return instance.requirementMet() ? CheckResult.MET : CheckResult.NOT_MET;
        } catch (Exception ex) {
            LOGGER.error("[FANCYMENU] Failed to check requirement for an AI export: " + instance.requirement.getIdentifier(), ex);
            return CheckResult.FAILED;
        }
    }

    /**
     * @param orMode {@code true} for or-groups, where one met result is enough.
     */
    @NotNull
    static CheckResult combine(@NotNull List<CheckResult> results, boolean orMode) {
        // An empty list counts as MET for both AND and OR.
        if (results.isEmpty()) {
            return CheckResult.MET;
        }
        boolean unknown = false;
        // AND stops at the first NOT_MET, and OR stops at the first MET. Otherwise, any
        // NOT_CHECKED or FAILED makes the result unknown. For example, AND [MET, FAILED] gives
        // NOT_CHECKED, and OR [NOT_MET, FAILED, MET] gives MET. A combined result is therefore
        // never FAILED.
        for (CheckResult result : results) {
            if (orMode && (result == CheckResult.MET)) {
                return CheckResult.MET;
            }
            if (!orMode && (result == CheckResult.NOT_MET)) {
                return CheckResult.NOT_MET;
            }
            if ((result == CheckResult.NOT_CHECKED) || (result == CheckResult.FAILED)) {
                unknown = true;
            }
        }
        if (unknown) {
            return CheckResult.NOT_CHECKED;
        }
        return orMode ? CheckResult.NOT_MET : CheckResult.MET;
    }

    @NotNull
    public static String describe(@NotNull CheckResult result) {
        // The switch covers every enum constant with no default, so adding a constant requires a
        // new case here.
        return switch (result) {
            case MET -> "met";
            case NOT_MET -> "NOT met";
            case NOT_CHECKED -> "unknown (not checked, because checking changes the result of some requirements, like the once-per-session one)";
            case FAILED -> "unknown (checking failed)";
        };
    }

    /**
     * Result of a requirement check.
     */
    public enum CheckResult {
        MET, NOT_MET,
        /** The check is skipped, because checking requirements with check side effects (like the once-per-session one) would change their result. */
        NOT_CHECKED,
        /** The requirement check threw an error. */
        FAILED
    }

}
