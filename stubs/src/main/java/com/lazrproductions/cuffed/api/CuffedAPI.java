// Stand-in for the Cuffed mod: com.lazrproductions.cuffed.api.CuffedAPI (only what Draroza calls).
package com.lazrproductions.cuffed.api;

import java.util.EnumMap;
import java.util.Map;
import java.util.WeakHashMap;

import com.lazrproductions.cuffed.cap.base.IRestrainableCapability;
import com.lazrproductions.cuffed.restraints.base.RestraintType;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class CuffedAPI {

    public static class Capabilities {

        /** One restraint record per player. */
        private static final Map<ServerPlayer, IRestrainableCapability> CAPS = new WeakHashMap<>();

        public static IRestrainableCapability getRestrainableCapability(ServerPlayer player) {
            if (player == null) return null;
            return CAPS.computeIfAbsent(player, p -> new Restraints());
        }
    }

    /** The restraints a player wears, by type. */
    private static final class Restraints implements IRestrainableCapability {
        private final Map<RestraintType, ItemStack> worn = new EnumMap<>(RestraintType.class);

        @Override
        public ItemStack getRestraint(RestraintType type) {
            return worn.getOrDefault(type, ItemStack.f_41583_);
        }

        @Override
        public boolean isRestrained() {
            return !worn.isEmpty();
        }

        @Override
        public void setRestraintWithoutWarning(ServerPlayer player, ItemStack restraint, RestraintType type) {
            if (restraint == null) worn.remove(type);
            else worn.put(type, restraint);
        }
    }
}
