package com.draroza.combat;

import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Realm;
import com.draroza.war.Wars;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hand mining on enemy ground during a war.
 *
 * <p>When a player breaks a block in a chunk claimed by a realm that their own
 * realm is at war with, a pickaxe on pickaxe blocks, an axe on axe blocks or a
 * shovel on siege ladder blocks takes a configured number of seconds instead of
 * the usual time. Damaged blocks on the siege ladder go faster, never below
 * {@link #MIN_BREAK_SECONDS}. The player is told why, at most once per
 * cooldown.
 *
 * <p>Creative players, gates, players without a realm, their own land and land
 * of realms they are not at war with are left alone.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class SiegeBreaking {
    private SiegeBreaking() {}

    /**
     * Keyed by player UUID with one timestamp per player, so both messages share it and either one
     * starts the cooldown for both.
     */
    private static final Map<UUID, Long> LAST_TOLD = new HashMap<>(); // player -> ms
    private static final long TELL_COOLDOWN_MS = 20_000;

    /** Floor on wartime mining, so that {@code cheap to break} cannot become {@code instant}. */
    private static final float MIN_BREAK_SECONDS = 1.5f;

    @SubscribeEvent
    public static void onBreakSpeed(PlayerEvent.BreakSpeed e) {
        if (!(e.getEntity() instanceof ServerPlayer p) || p.m_7500_()) return;
        Optional<BlockPos> posOpt = e.getPosition();
        if (posOpt.isEmpty()) return;
        BlockPos pos = posOpt.get();

        BlockState st = e.getState();
        // Unbreakable and instantly broken blocks are left alone.
        float hardness = st.m_60800_(p.m_9236_(), pos);
        if (hardness <= 0f) return;

        // Gates are handled by GateBreach.
        if (GateBreach.isGate(st)) return;

        ItemStack held = p.m_21205_();
        int seconds;
        String what;
        // The first matching branch wins, so a block that passes both the pickaxe test and the
        // ladder test is reported as masonry.
        if (held.canPerformAction(ToolActions.PICKAXE_DIG)
                && st.m_204336_(BlockTags.f_144282_)) {
            seconds = DrarozaConfig.WAR_PICKAXE_BREAK_SECONDS;
            what = "Masonry";
        } else if (held.canPerformAction(ToolActions.AXE_DIG)
                && st.m_204336_(BlockTags.f_144280_)) {
            seconds = DrarozaConfig.WAR_AXE_BREAK_SECONDS;
            what = "Timber";
        } else if (held.canPerformAction(ToolActions.SHOVEL_DIG)
                && SiegeDamage.onLadder(st)) {
            // A shovel on a siege ladder block takes the pickaxe time.
            seconds = DrarozaConfig.WAR_PICKAXE_BREAK_SECONDS;
            what = "Rubble";
        } else {
            return;
        }
        // A configured time of zero or less turns off the siege rate for that tool.
        if (seconds <= 0) return;

        // Realm and war lookups come after the cheap tool checks, so most ordinary breaks return
        // before touching realm state.
        RealmState rs = RealmState.get(p.f_8924_);
        String myRealm = rs.playerRealm.get(p.m_20148_());
        if (myRealm == null) return;    // belongs to no realm; there is no war to be at

        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        // Shifting by 4 gives the chunk coordinate and rounds toward negative infinity: x 37 is
        // chunk 2 and x -1 is chunk -1, where dividing by 16 would give 0.
        Realm owner = RealmClaims.owner(rs, dim, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (owner == null || owner.id.equals(myRealm)) return;

        // Only a realm at war with the owner mines at the siege rate.
        if (Wars.activeBetween(rs, myRealm, owner.id) == null) return;

        // Damaged blocks on the siege ladder break faster, down to the floor.
        float factor = SiegeDamage.breakFactor(st);
        // Example: 30 s at factor 0.35 gives 10.5 s; 10 s at factor 0.1 gives 1 s, which is raised
        // to the 1.5 s floor.
        float target = Math.max(MIN_BREAK_SECONDS, seconds * factor);
        // Speed at which a block of this hardness takes target seconds (target * 20 ticks).
        e.setNewSpeed(hardness * 30f / (target * 20f));
        // Called after setNewSpeed, so it receives the siege speed rather than the original one.
        DigMirror.mirror(p, pos, e.getNewSpeed());
        // Explain the slowdown to the player.
        if (factor < 1f) {
            // The rounded target is shown, so 10.5 s reads as 11s.
            tell(p, "\u00A77Cracked stone and rubble give way faster than sound masonry \u2014 about \u00A7f"
                    + Math.round(target) + "s\u00A77 here, against \u00A7f" + seconds + "s\u00A77 for good brick.");
        } else {
            tell(p, "\u00A77" + what + " on enemy ground yields to siege engines, not to hand tools \u2014 this will take about \u00A7f"
                    + seconds + "s\u00A77.");
        }
    }

    private static void tell(ServerPlayer p, String msg) {
        long now = System.currentTimeMillis();
        Long last = LAST_TOLD.get(p.m_20148_());
        // The first message for a player always goes out. Later ones need 20 000 ms since the last
        // message actually sent, not since the last attempt.
        if (last != null && now - last < TELL_COOLDOWN_MS) return; // at most once per cooldown
        LAST_TOLD.put(p.m_20148_(), now);
        p.m_213846_(Component.m_237113_(msg));
    }
}
