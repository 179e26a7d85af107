package com.draroza.combat;

import com.lazrproductions.cuffed.api.CuffedAPI;
import com.lazrproductions.cuffed.cap.base.IRestrainableCapability;
import com.lazrproductions.cuffed.restraints.base.RestraintType;
import com.draroza.Draroza;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.ModList;

/**
 * Optional bridge to Cuffed: checks and clears restraints when that mod is loaded.
 */
public final class Restraints {

    private Restraints() {}

    private static boolean warned = false;

    public static boolean loaded() {
        return ModList.get().isLoaded("cuffed");
    }

    public static boolean isRestrained(ServerPlayer p) {
        // Checked first, so Cuffed classes are touched only when that mod is loaded.
        if (!loaded()) return false;
        // Throwable also catches linkage errors from a Cuffed build whose API differs.
        try {
            IRestrainableCapability cap = CuffedAPI.Capabilities.getRestrainableCapability(p);
            return cap != null && cap.isRestrained();
        } catch (Throwable t) {
            // The API is not usable; treat the player as unrestrained.
            warnOnce(t);
            return false;
        }
    }

    /** Strip every restraint, silently. True when they are free afterward. */
    public static boolean free(ServerPlayer p) {
        // Returns false when Cuffed is absent, even though nothing restrains the player.
        if (!loaded()) return false;
        try {
            IRestrainableCapability cap = CuffedAPI.Capabilities.getRestrainableCapability(p);
            if (cap == null) return false;
            // Clear each restraint type without a warning and with no source.
            for (RestraintType type : RestraintType.values()) {
                try { cap.setRestraintWithoutWarning(p, null, type); }
                catch (Throwable one) { /* skip this type and try the rest */ }
            }
            return !cap.isRestrained();
        } catch (Throwable t) {
            warnOnce(t);
            return false;
        }
    }

    private static void warnOnce(Throwable t) {
        // Only the first failure is logged for the life of the process; later ones stay silent.
        if (warned) return;
        warned = true;
        Draroza.LOGGER.warn("[Draroza] Cuffed restraint API unavailable ({}) — ransoms will fall"
                + " back to asking the captor to unlock by hand.", t.toString());
    }
}
