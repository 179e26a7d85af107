/*
 * Rolls war-time diseases for online players once every 1200 server ticks. A tick counter gates
 * the work. Each roll looks up both effects by id, then, for each player not in Creative or
 * spectator mode, finds the realm claiming their chunk. It goes on only if that realm is in an
 * active war and the player's own realm is on a side of the same active war. Salmonella can then
 * strike anyone there, and plague only members of the land's own realm, each from its own random
 * draw.
 */
package com.draroza.combat;

import com.draroza.Draroza;
import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.war.War;
import com.draroza.war.Wars;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Disease during war. Off if neither DiseaseTFC effect is registered.
 *
 *  - Camp sanitation ({@code diseasetfc:salmonella}): a player whose realm is in
 *    an active war with the realm owning the land they stand in.
 *  - Siege plague ({@code diseasetfc:plague}): the same, but only for members of
 *    the realm that owns that land.
 *
 * Rolled per player once a minute.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class WarDisease {
    private WarDisease() {}

    /**
     * 1200 ticks is one minute at the standard 20 ticks per second.
     */
    private static final int ROLL_TICKS = 1200;     // roll once per minute
    /**
     * Chances apply per roll: at 0.07, a player who qualifies every minute is infected about once
     * in fourteen minutes.
     */
    private static final double SALMONELLA_CHANCE = 0.07;
    private static final int SALMONELLA_SECS = 90;
    private static final double PLAGUE_CHANCE = 0.03;
    private static final int PLAGUE_SECS = 60;

    private static final String SALMONELLA_ID = "diseasetfc:salmonella";
    private static final String PLAGUE_ID = "diseasetfc:plague";

    /**
     * Static counter that only END phases advance.
     */
    private static int tick = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The pre-increment means the first roll comes on the 1200th END tick, not the first.
        if (++tick % ROLL_TICKS != 0) return;

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        // Both lookups are redone each roll, and a null (an id that does not parse, or no
        // registered effect) turns off just that disease.
        MobEffect salmonella = effect(SALMONELLA_ID);
        MobEffect plague = effect(PLAGUE_ID);
        if (salmonella == null && plague == null) return; // nothing to apply

        RealmState st = RealmState.get(server);
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_7500_() || p.m_5833_()) continue;
            String dim = p.m_9236_().m_46472_().m_135782_().toString();
            // Shifting block coordinates right by four gives the chunk; for example, x = -17 gives
            // chunk -2.
            Realm owner = RealmClaims.owner(st, dim,
                    p.m_20183_().m_123341_() >> 4, p.m_20183_().m_123343_() >> 4);
            if (owner == null) continue;
            if (!Wars.isRealmInActiveWar(st, owner.id)) continue;
            // A player who belongs to no realm is never at risk.
            Realm fighter = st.realmOf(p.m_20148_());
            // Both risks need the player's realm in the same active war as the land.
            boolean inTheirCamp = fighter != null && inSameWar(st, fighter.id, owner.id);
            if (!inTheirCamp) continue;
            if (salmonella != null && p.m_217043_().m_188500_() < SALMONELLA_CHANCE) {
                // Durations are in ticks, so 90 s × 20 = 1800 ticks, at amplifier 0.
                p.m_7292_(new MobEffectInstance(salmonella, SALMONELLA_SECS * 20, 0));
                p.m_213846_(Component.m_237113_("§2☣ The camp's spoiled rations have made you ill."));
            }
            // Plague needs the player's realm to be the landowner itself, so an outsider sharing
            // the war gets only the salmonella roll.
            if (plague != null && fighter != null && fighter.id.equals(owner.id)
                    && p.m_217043_().m_188500_() < PLAGUE_CHANCE) {
                p.m_7292_(new MobEffectInstance(plague, PLAGUE_SECS * 20, 0));
                p.m_213846_(Component.m_237113_("§4☠ Plague spreads through the besieged town — you have caught it."));
                Draroza.LOGGER.debug("[Draroza] war disease: plague -> {}", p.m_36316_().getName());
            }
        }
    }

    /**
     * True when some active war gives both realms a nonzero side. The two sides are not compared,
     * so a realm passed as both arguments matches any active war it is in.
     */
    private static boolean inSameWar(RealmState st, String realmId, String landId) {
        for (War w : st.wars.values()) {
            if (!w.isActive()) continue;
            if (Wars.sideOf(w, realmId) == 0 || Wars.sideOf(w, landId) == 0) continue;
            return true;
        }
        return false;
    }

    private static MobEffect effect(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        return rl == null ? null : BuiltInRegistries.f_256974_.m_7745_(rl);
    }
}
