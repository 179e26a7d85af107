package com.draroza.war;

import com.mojang.brigadier.context.CommandContext;
import com.draroza.claims.Fiefs;
import com.draroza.claims.RealmClaims;
import com.draroza.combat.CombatLog;
import com.draroza.core.Chat;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Chronicle;
import com.draroza.realm.ChunkRef;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;
import com.draroza.realm.Settlement;
import com.draroza.sound.Cues;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Rally banners.
 *
 * <p>During a war, a monarch or a member granted {@code declare_war} may place a
 * banner on open ground or the realm's own land, within range of the enemy's land.
 * A member who respawns while it stands is offered {@code /rally} for a limited
 * number of seconds, while out of combat and only if no enemy stands at the banner.
 * Breaking the banner takes it down, and an enemy razing it is announced to all.</p>
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class RallyBanners {

    private RallyBanners() {}

    /** Player -> when they last respawned with their realm's banner standing. In memory only. */
    private static final Map<UUID, Long> RESPAWNED = new HashMap<>();

    /* ===================== raising ===================== */

    @SubscribeEvent
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // Any vanilla banner will do; where it stands is what is checked.
        if (!event.getPlacedBlock().m_204336_(BlockTags.f_13028_)) return;
        MinecraftServer server = p.m_20194_();
        if (server == null) return;
        RealmState st = RealmState.get(server);
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return;

        // The first unended war found where the realm is a principal. With several wars, map order
        // decides which one.
        War w = warOf(st, r.id);
        if (w == null) return;                                   // only in wartime

        if (!Realms.isMonarch(r, p.m_20148_())
                && !Realms.canGranted(r, p.m_20148_(), "declare_war")) {
            return;                                              // only a leader may bind the people to it
        }

        BlockPos where = event.getPos();
        String dim = p.m_9236_().m_46472_().m_135782_().toString();

        // It must stand on open ground or the realm's own, not on another realm's land.
        Realm land = RealmClaims.owner(st, dim, where.m_123341_() >> 4, where.m_123343_() >> 4);
        if (land != null && land != r) {
            p.m_213846_(Component.m_237113_(
                    "\u00a77(A rally banner must stand on open ground or your own \u2014 not on \u00a7e"
                            + land.displayName + "\u00a77's land.)"));
            return;
        }

        // Within range of the enemy's land.
        Realm foe = st.realms.get(r.id.equals(w.attackerId) ? w.defenderId : w.attackerId);
        int reach = DrarozaConfig.RALLY_RANGE_CHUNKS;
        // With no enemy land in this dimension the distance stays Integer.MAX_VALUE, so placement
        // is refused.
        if (foe == null || distanceToLand(foe, dim, where.m_123341_() >> 4, where.m_123343_() >> 4) > reach) {
            p.m_213846_(Component.m_237113_(
                    "\u00a77(Too far from \u00a7e" + (foe == null ? "the enemy" : foe.displayName)
                            + "\u00a77 to rally here \u2014 a rally banner must stand within \u00a7f"
                            + reach + "\u00a77 chunks of their land.)"));
            return;
        }

        // One rally point per realm. A new banner replaces the old one, and the old block no
        // longer counts.
        r.rallyDim = dim;
        r.rallyX = where.m_123341_();
        r.rallyY = where.m_123342_();
        r.rallyZ = where.m_123343_();
        r.rallyWar = w.id;
        st.m_77762_();
        tellRealm(server, r, "\u00a76\u2691 \u00a7f" + p.m_36316_().getName()
                + "\u00a76 has raised a rally banner at \u00a7f" + where.m_123341_() + ", "
                + where.m_123342_() + ", " + where.m_123343_()
                + "\u00a76. The fallen may rally to it.");
        Cues.toRealms(Cues.Cue.CAMPAIGN_HORNS, r);
    }

    /**
     * Takes down every realm's rally banner at the broken position, the instant the
     * block goes. An enemy razing it is announced server-wide and chronicled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Client-side levels are ignored; all state lives on the server.
        if (!(event.getLevel() instanceof Level level) || level.m_5776_()) return;
        if (!event.getState().m_204336_(BlockTags.f_13028_)) return;             // only banners
        MinecraftServer server = level.m_7654_();
        if (server == null) return;
        RealmState st = RealmState.get(server);
        String dim = level.m_46472_().m_135782_().toString();
        BlockPos pos = event.getPos();

        // Every realm is checked, and each one whose rally point is here is cleared.
        for (Realm r : st.realms.values()) {
            if (!at(r, dim, pos)) continue;
            clear(r);
            st.m_77762_();

            Realm breaker = event.getPlayer() == null ? null : st.realmOf(event.getPlayer().m_20148_());
            if (breaker != null && breaker != r) {
                // Another realm razed it.
                server.m_6846_().m_240416_(Component.m_237113_(
                        "\u00a7c\u2691 \u00a7e" + breaker.displayName + "\u00a7c has razed \u00a7e"
                                + r.displayName + "\u00a7c's rally banner."), false);
                Chronicle.write(st, "breach", breaker.id, r.id,
                        breaker.displayName + " razed " + r.displayName + "'s rally banner.");
            } else {
                // Broken by its own realm or by no player.
                tellRealm(server, r, "\u00a77\u2691 Your rally banner has been taken down.");
            }
        }
    }

    /* ===================== rallying ===================== */

    @SubscribeEvent
    public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        // A respawn after leaving the End is not a death, so no rally is offered.
        if (event.isEndConquered()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        RealmState st = RealmState.get(p.m_20194_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null || !standing(st, r)) return;

        // Each respawn restarts the window from now.
        RESPAWNED.put(p.m_20148_(), System.currentTimeMillis());
        // Offered, not automatic: the player chooses whether to rally.
        p.m_213846_(Chat.row(
                "\u00a76\u2691 Your realm's rally banner stands.",
                Chat.button("Rally to it", "/rally",
                        "Within " + DrarozaConfig.RALLY_WINDOW_MS / 1000L + " seconds of respawning",
                        ChatFormatting.GOLD)));
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.m_82127_("rally").executes(RallyBanners::rally));
    }

    private static int rally(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().m_230896_();
        if (p == null) return 0;
        MinecraftServer server = p.m_20194_();
        RealmState st = RealmState.get(server);
        Realm r = st.realmOf(p.m_20148_());
        if (r == null || !standing(st, r)) return fail(p, "Your realm has no rally banner standing.");

        Long respawned = RESPAWNED.get(p.m_20148_());
        // The window is in milliseconds, while the message shows whole seconds, e.g. 30000 shows
        // as 30.
        if (respawned == null || System.currentTimeMillis() - respawned > DrarozaConfig.RALLY_WINDOW_MS) {
            return fail(p, "You may only rally in the first "
                    + DrarozaConfig.RALLY_WINDOW_MS / 1000L + " seconds after you respawn.");
        }

        if (CombatLog.inCombat(p)) return fail(p, "Not while you are in combat.");

        ServerLevel level = server.m_129880_(
                ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(r.rallyDim)));
        if (level == null) return fail(p, "The rally banner's world is not loaded.");

        BlockPos bp = new BlockPos(r.rallyX, r.rallyY, r.rallyZ);
        // Any banner at the spot passes. A missing one clears the rally point lazily.
        if (!level.m_8055_(bp).m_204336_(BlockTags.f_13028_)) {
            clear(r);                                 // it was broken; the banner no longer stands
            st.m_77762_();
            return fail(p, "The rally banner is gone.");
        }

        // If an enemy at war with the realm stands near the banner, no rallying into them.
        int reach = DrarozaConfig.RALLY_CONTEST_BLOCKS;
        for (ServerPlayer o : level.m_6907_()) {
            Realm theirs = st.realmOf(o.m_20148_());
            if (theirs == null || theirs == r) continue;
            // Only players whose realm is actively at war with this realm contest the banner.
            if (Wars.activeBetween(st, r.id, theirs.id) == null) continue;
            // Squared distances are compared to avoid a square root, e.g. a reach of 8 blocks
            // becomes 64. It is measured from the banner's block centre at its base.
            if (o.m_20275_(bp.m_123341_() + 0.5, bp.m_123342_(), bp.m_123343_() + 0.5) < (double) reach * reach) {
                return fail(p, "The enemy is at the rally banner \u2014 you cannot rally into them.");
            }
        }

        // Drop up to six blocks through empty space below the banner.
        BlockPos ground = bp;
        int dropped = 0;
        // The drop steps down while the block below has no collision shape, and stops at solid
        // ground or after 6 blocks. For example, a banner at y 70 over air with solid ground at y
        // 64 lands the player at y 65 (six steps).
        while (dropped < 6 && level.m_8055_(ground.m_7495_()).m_60812_(level, ground.m_7495_()).m_83281_()) {
            ground = ground.m_7495_();
            dropped++;
        }
        // Consumed before teleporting, so one respawn allows one rally.
        RESPAWNED.remove(p.m_20148_());
        // Keeps the player's facing, landing at the centre of the block.
        p.m_8999_(level, ground.m_123341_() + 0.5, ground.m_123342_(), ground.m_123343_() + 0.5,
                p.m_146908_(), p.m_146909_());
        p.m_213846_(Component.m_237113_("\u00a76\u2691 You rally to the banner."));
        return 1;
    }

    /* ===================== state ===================== */

    private static War warOf(RealmState st, String realmId) {
        for (War w : st.wars.values()) {
            if (!"ended".equals(w.state) && Wars.isPrincipal(w, realmId)) return w;
        }
        return null;
    }

    /** Whether {@code r}'s banner is still standing — cleared quietly if its war is gone or ended. */
    private static boolean standing(RealmState st, Realm r) {
        // clear() sets an empty war id, which counts here as no banner.
        if (r.rallyWar == null || r.rallyWar.isEmpty()) return false;
        War w = st.wars.get(r.rallyWar);
        if (w == null || "ended".equals(w.state)) {
            clear(r);
            st.setDirtySoft();
            return false;
        }
        return true;
    }

    private static boolean at(Realm r, String dim, BlockPos p) {
        return r.rallyWar != null && !r.rallyWar.isEmpty()
                && dim.equals(r.rallyDim)
                && r.rallyX == p.m_123341_() && r.rallyY == p.m_123342_() && r.rallyZ == p.m_123343_();
    }

    private static void clear(Realm r) {
        r.rallyWar = "";
    }

    private static int distanceToLand(Realm r, String dim, int cx, int cz) {
        int best = Integer.MAX_VALUE;
        for (ChunkRef c : r.territory) {
            if (!dim.equals(c.dimension)) continue;
            // Chebyshev distance in chunks. Claimed chunks in other dimensions are skipped.
            best = Math.min(best, Math.max(Math.abs(c.x - cx), Math.abs(c.z - cz)));
        }
        // A held fief's radius counts as the realm's land even where no chunk is claimed.
        if (Fiefs.holdsFief(r.capital) && dim.equals(r.capital.dimension)) {
            best = Math.min(best, fiefDistance(r.capital.chunkX, r.capital.chunkZ, r.capital.tier, cx, cz));
        }
        for (Settlement s : r.settlements) {
            if (!Fiefs.holdsFief(s) || !dim.equals(s.dimension)) continue;
            best = Math.min(best, fiefDistance(s.chunkX, s.chunkZ, s.tier, cx, cz));
        }
        return best;
    }

    /** Chebyshev distance in chunks to the edge of a fief's radius — 0 inside it. */
    private static int fiefDistance(int seatX, int seatZ, String tier, int cx, int cz) {
        int centre = Math.max(Math.abs(seatX - cx), Math.abs(seatZ - cz));
        // For example, a seat 10 chunks away with a radius of 3 gives 7.
        return Math.max(0, centre - com.draroza.claims.Fiefs.radius(tier));
    }

    private static void tellRealm(MinecraftServer server, Realm r, String msg) {
        // Only members online right now are told.
        for (UUID u : r.members.keySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(u);
            if (p != null) p.m_213846_(Component.m_237113_(msg));
        }
    }

    private static int fail(ServerPlayer p, String msg) {
        p.m_213846_(Component.m_237113_("\u00a7c" + msg));
        // Returns 0 so the command counts as failed.
        return 0;
    }
}
