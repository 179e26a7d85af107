/*
 * Cancels attacks on a server player when attacker and victim belong to different realms that are
 * mutually allied and have no active war between them, then warns the attacker. onAttack resolves
 * the attacker to a principal UUID through Actors, looks both realms up in RealmState and tests
 * alliance before war. TOLD is shared by tell and onLogout: tell throttles the warning per
 * attacker, and logging out drops that attacker's entry.
 */
package com.draroza.diplomacy;

import com.draroza.claims.Actors;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.war.Wars;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The shield of an alliance. Players of mutually allied realms cannot hurt
 * each other unless their realms are at war.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class AlliedShield {

    private AlliedShield() {
    }

    /** Last warning time per attacker, so the warning shows at most once every few seconds. */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    /**
     * Minimum gap between warnings: after one at 10000 ms the next is held back until 15000 ms,
     * when now - last is no longer below 5000.
     */
    private static final long TELL_MS = 5_000L;

    /**
     * HIGH priority lets the cancellation land before handlers registered at normal or lower
     * priority see the attack.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onAttack(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer victim)) {
            return;
        }
        UUID from = Actors.principal(event.getSource().m_7639_());
        if (from == null || from.equals(victim.m_20148_())) {
            return;
        }
        MinecraftServer server = victim.m_20194_();
        if (server == null) {
            return;
        }
        RealmState state = RealmState.get(server);
        Realm theirs = state.realmOf(from);
        Realm mine = state.realmOf(victim.m_20148_());
        // A side without a realm, or two players of the same realm, fall outside the shield.
        if (theirs == null || mine == null || theirs.id.equals(mine.id)) {
            return;
        }
        if (!Diplomacy.allied(theirs, mine)) {
            return;
        }
        if (Wars.activeBetween(state, theirs.id, mine.id) != null) {
            return;     // allies at war may cut each other down
        }

        event.setCanceled(true);
        tell(server, from, mine);
    }

    /**
     * Warns only an online attacker who got no warning within TELL_MS; the time is recorded only
     * when a message actually goes out.
     */
    private static void tell(MinecraftServer server, UUID who, Realm victimRealm) {
        ServerPlayer player = server.m_6846_().m_11259_(who);
        if (player == null) {
            return;
        }
        long now = System.currentTimeMillis();
        Long last = TOLD.get(who);
        if (last != null && now - last < TELL_MS) {
            return;
        }
        TOLD.put(who, now);
        player.m_5661_(Component.m_237113_("§cYou shall not raise your blade against §e"
                + victimRealm.displayName + "§c. §7They are sworn allies of your realm."), true);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        TOLD.remove(event.getEntity().m_20148_());
    }
}
