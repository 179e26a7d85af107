package com.draroza.client;

import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Dark theming for a fixed set of TerraFirmaCraft screens, switched on by a marker resource.
 */
public final class TfcScreens {
    /** Text colour used on the themed screens while dark. */
    public static final int TEXT = 0xFFE3D6B8;

    /** The themed screen classes, listed by name. */
    private static final Set<String> THEMED = Set.of(
            "net.dries007.tfc.client.screen.CalendarScreen",
            "net.dries007.tfc.client.screen.NutritionScreen",
            "net.dries007.tfc.client.screen.ClimateScreen");

    private TfcScreens() {}

    /**
     * Only the presence of this resource switches the theme; its contents are never read.
     */
    private static final ResourceLocation MARKER =
            new ResourceLocation("draroza", "dark_tfc_screens.txt");

    /**
     * Whether the themed screens are dark right now: true while the marker resource is present.
     */
    private static boolean darkNow;

    /** True when this screen is one we theme instead of pass through. */
    public static boolean themed(Object screen) {
        // Matches the exact runtime class name, so subclasses of these screens are not themed.
        return THEMED.contains(screen.getClass().getName());
    }

    /**
     * Re-read the dark switch from the loaded resources. Returns the current state.
     */
    public static boolean check() {
        try {
            darkNow = Minecraft.m_91087_()
                    .m_91098_()
                    .m_213713_(MARKER)
                    .isPresent();
        } catch (Throwable t) {
            // Any failure reading the resource counts as not dark.
            darkNow = false;
        }
        return darkNow;
    }

    /**
     * The text colour for this screen: the themed colour while dark, the original colour otherwise.
     */
    public static int ink(Object screen, int original) {
        // Uses the state from the last check(); it does not look at resources itself.
        return darkNow && themed(screen) ? TEXT : original;
    }
}
