// Stand-in for the Cuffed mod: com.lazrproductions.cuffed.cap.base.IRestrainableCapability (only what Draroza calls).
package com.lazrproductions.cuffed.cap.base;

import com.lazrproductions.cuffed.restraints.base.RestraintType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public interface IRestrainableCapability {

    /** The restraint of that type on now, empty when none is. */
    ItemStack getRestraint(RestraintType type);

    /** Whether any restraint is on. */
    boolean isRestrained();

    /** Puts {@code restraint} on as the restraint of {@code type}, or takes that one off when it is null; no warning shown. */
    void setRestraintWithoutWarning(ServerPlayer player, ItemStack restraint, RestraintType type);
}
