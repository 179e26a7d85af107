package com.draroza.claims;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundContainerSetSlotPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import rbasamoyai.betsyross.crafting.EmbroideryTableBlock;

/** Claim checks for paintings, flags and embroidery tables. */
@Mod.EventBusSubscriber(modid = "draroza")
public final class ArtGuard {
    /** How far a player may be from what they change. */
    public static final double REACH = 8;

    /** How long an opened embroidery table keeps answering for its menu. */
    private static final long TABLE_OPEN_MS = 10 * 60 * 1000L;

    private ArtGuard() {}

    // =========================================================== the checks

    /** Rehanging or punching a painting is an edit to the place. */
    public static String paintingRefusal(ServerPlayer p, Entity painting) {
        // Another level, or the ability flag unset, is refused before reach or claims are looked
        // at.
        if (painting.m_9236_() != p.m_9236_() || !p.m_150110_().f_35938_) {
            return "§cYou cannot change that painting.";
        }
        // Squared distances are compared to avoid a square root: a REACH of 8 allows up to 64.
        if (distSqr(p.m_146892_(), painting.m_20191_()) > REACH * REACH) {
            return "§cYou are too far from that painting.";
        }
        // Null means allowed; otherwise the claim rule's own message is returned.
        return FiefProtection.editRefusal(p, p.m_9236_(), painting.m_20183_());
    }

    /** Changing a flag is an edit to the place. */
    public static String flagRefusal(ServerPlayer p, BlockPos flag) {
        if (!p.m_150110_().f_35938_) return "§cYou cannot change that flag.";
        if (distSqr(p.m_146892_(), new AABB(flag)) > REACH * REACH) {
            return "§cYou are too far from that flag.";
        }
        return FiefProtection.editRefusal(p, p.m_9236_(), flag);
    }

    /**
     * Flags in this mod's namespace are realm flags; they are refused here
     * because they are sewn on by command.
     */
    public static String realmFlagRefusal(ResourceLocation flag) {
        // Only the namespace is checked, so every path under "draroza" counts as a realm flag. A
        // null flag is passed through.
        if (flag != null && "draroza".equals(flag.m_135827_()))
            return "§cA realm's flag is sewn on with /realm flag fly, by its own members.";
        return null;
    }

    // ===================================================== embroidery tables

    private record Table(ResourceKey<Level> dim, BlockPos pos, int slot, long at) {}
    /**
     * One entry per player: opening another table replaces the earlier record.
     */
    private static final Map<UUID, Table> TABLES = new ConcurrentHashMap<>();

    /** Records that {@code p} opened an embroidery table at {@code pos} for slot {@code slot}. */
    public static void tableOpened(ServerPlayer p, BlockPos pos, int slot) {
        TABLES.put(p.m_20148_(), new Table(p.m_9236_().m_46472_(), pos.m_7949_(), slot, System.currentTimeMillis()));
    }

    /**
     * Null when {@code p} recently opened an embroidery table for this slot,
     * is still in reach of it, and holds an item it can embroider; otherwise
     * the reason for refusing.
     */
    public static String embroideryRefusal(ServerPlayer p, int slot) {
        Table t = TABLES.get(p.m_20148_());
        // Older than TABLE_OPEN_MS (10 × 60 × 1000 = 600,000 ms), opened for another slot, or in
        // another dimension all count as no table opened.
        if (t == null || System.currentTimeMillis() - t.at > TABLE_OPEN_MS || t.slot != slot
                || t.dim != p.m_9236_().m_46472_()) {
            return "§cUse an embroidery table first.";
        }
        // The block must still be an embroidery table, so a table broken after opening stops
        // answering.
        if (distSqr(p.m_146892_(), new AABB(t.pos)) > REACH * REACH
                || !(p.m_9236_().m_8055_(t.pos).m_60734_() instanceof EmbroideryTableBlock)) {
            return "§cYou are too far from the embroidery table.";
        }
        // The slot is range-checked before its stack is read.
        if (slot < 0 || slot >= p.m_150109_().m_6643_()
                || !EmbroideryTableBlock.isValidEmbroideryTableItem(p.m_150109_().m_8020_(slot))) {
            return "§cHold a flag, banner or standard.";
        }
        return null;
    }

    /** Put the server's copy of an inventory slot back on the client. */
    public static void resyncSlot(ServerPlayer p, int slot) {
        if (slot < 0 || slot >= p.m_150109_().m_6643_()) return;
        // Window id -2 addresses the player's own inventory by slot index.
        p.f_8906_.m_9829_(new ClientboundContainerSetSlotPacket(
                -2, 0, slot, p.m_150109_().m_8020_(slot).m_41777_()));
    }

    /** Put the server's truth back over a block the client is showing wrong. */
    public static void resyncBlock(ServerPlayer p, BlockPos pos) {
        if (!p.m_9236_().m_46749_(pos)) return;
        BlockEntity be = p.m_9236_().m_7702_(pos);
        // Only positions holding a block entity get data resent; plain blocks send nothing.
        if (be != null) p.f_8906_.m_9829_(ClientboundBlockEntityDataPacket.m_195640_(be));
    }

    public static void tell(ServerPlayer p, String why) { p.m_5661_(Component.m_237113_(why), true); }

    /**
     * Drops the table record so the map does not keep players who have left.
     */
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TABLES.remove(event.getEntity().m_20148_());
    }

    /** Squared distance from a point to the nearest point of a box — 0 inside it. */
    private static double distSqr(Vec3 point, AABB box) {
        // Per-axis gap, zero when the point lies within the box's span on that axis: x = 10
        // against a box from 0 to 8 gives dx = 2.
        double dx = Math.max(Math.max(box.f_82288_ - point.f_82479_, 0), point.f_82479_ - box.f_82291_);
        double dy = Math.max(Math.max(box.f_82289_ - point.f_82480_, 0), point.f_82480_ - box.f_82292_);
        double dz = Math.max(Math.max(box.f_82290_ - point.f_82481_, 0), point.f_82481_ - box.f_82293_);
        return dx * dx + dy * dy + dz * dz;
    }
}
