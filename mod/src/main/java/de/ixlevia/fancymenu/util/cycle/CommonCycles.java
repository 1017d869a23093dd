/*
 * Builds the shared Enabled/Disabled cycle: a LocalizedGenericValueCycle over the two enum
 * constants, which names each constant by translating its own localization key and starts at the
 * state given as a boolean.
 */
package de.ixlevia.fancymenu.util.cycle;

import net.minecraft.client.resources.language.I18n;
import org.jetbrains.annotations.NotNull;

/**
 * Value cycles many options share.
 */
public class CommonCycles {

    /** Enabled/Disabled, starting at the given state. */
    @NotNull
    public static LocalizedGenericValueCycle<CycleEnabledDisabled> cycleEnabledDisabled(@NotNull String localizationKey, boolean enabled) {
        // ENABLED is listed first, so next() from ENABLED gives DISABLED, and from DISABLED it
        // wraps back to ENABLED.
        return LocalizedGenericValueCycle.of(localizationKey, CycleEnabledDisabled.ENABLED, CycleEnabledDisabled.DISABLED)
                .setValueNameSupplier(value -> I18n.get(value.localizationKey))
                .setCurrentValue(CycleEnabledDisabled.getByBoolean(enabled));
    }

    public enum CycleEnabledDisabled {

        ENABLED("fancymenu.general.cycle.enabled_disabled.enabled"),
        DISABLED("fancymenu.general.cycle.enabled_disabled.disabled");

        @NotNull
        private final String localizationKey;

        CycleEnabledDisabled(@NotNull String localizationKey) {
            this.localizationKey = localizationKey;
        }

        /**
         * Turns the constant back into the boolean the cycle was built from; getByBoolean is its
         * inverse.
         */
        public boolean getAsBoolean() {
            return this == ENABLED;
        }

        @NotNull
        public static CycleEnabledDisabled getByBoolean(boolean enabled) {
            return enabled ? ENABLED : DISABLED;
        }

    }

}
