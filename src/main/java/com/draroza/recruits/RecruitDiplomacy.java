package com.draroza.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.claims.Actors;
import com.draroza.core.RealmState;
import com.draroza.diplomacy.Diplomacy;
import com.draroza.realm.Realm;
import com.draroza.war.Wars;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Bridges Recruits AI to the Draroza realm/diplomacy/war state, so soldiers understand the
 * same relations the GUI shows.
 *
 * <ul>
 *   <li><b>Friendly fire</b> — cancel targeting, hurting and attacking between factions that are
 *       friendly: same owner, same realm, allied realms, or realms under the same root liege
 *       with no active war between them.
 *   <li><b>Stand down</b> — a periodic sweep drops targets that have become friendly, and keeps
 *       unowned recruits with a grudge on a player of the grudged realm.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class RecruitDiplomacy {
    private RecruitDiplomacy() {}

    /** A recruit is locking onto a target: cancel it when the target's faction is friendly. */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity recruit)) return;
        // All three handlers ignore client-side levels; realm state is read from the server only.
        if (recruit.m_9236_().m_5776_()) return;                    // server-only truth
        UUID owner = recruit.getOwnerUUID();
        if (owner == null) return;                                     // unowned recruit fights freely
        UUID targetOwner = factionOf(event.getNewTarget());
        if (targetOwner == null) return;                               // targeting a wild mob / non-recruit: always allowed
        MinecraftServer server = recruit.m_9236_().m_7654_();
        if (server == null) return;
        // Cancelling the target change leaves the recruit on its previous target.
        if (friendly(RealmState.get(server), owner, targetOwner)) event.setCanceled(true);   // FF: spare the same/a friendly/peaceful realm
    }

    /** The hit is already landing. Backstop: a friendly hit on a recruit is cancelled. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity victim)) return;
        if (victim.m_9236_().m_5776_()) return;                     // server-only truth
        UUID victimOwner = victim.getOwnerUUID();
        if (victimOwner == null) return;
        // Attacker might be a player or another recruit.
        UUID attackerOwner = factionOf(event.getSource().m_7639_() instanceof LivingEntity le ? le : null);
        if (attackerOwner == null) return;
        MinecraftServer server = victim.m_9236_().m_7654_();
        if (server == null) return;
        if (friendly(RealmState.get(server), attackerOwner, victimOwner)) event.setCanceled(true);
    }

    /** An owned recruit never strikes a player of a friendly faction. */
    @SubscribeEvent
    public static void onRecruitStrikesPlayer(LivingAttackEvent event) {
        // This handler covers player victims only; recruit victims are handled by onHurt and
        // onAttackSoldier.
        if (!(event.getEntity() instanceof Player victim)) return;
        if (victim.m_9236_().m_5776_()) return;
        Entity src = event.getSource().m_7639_();
        if (!(src instanceof AbstractRecruitEntity r)) return;
        UUID owner = r.getOwnerUUID();
        if (owner == null) return;
        MinecraftServer server = victim.m_9236_().m_7654_();
        if (server == null) return;
        // A player's own UUID is its faction key, so a recruit's owner is always spared.
        if (friendly(RealmState.get(server), owner, victim.m_20148_())) event.setCanceled(true);
    }

    private static int sweepTick = 0;
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // This counter is separate from the other classes' tick counters, and the sweep runs every
        // 40th END tick.
        if (++sweepTick % 40 != 0) return;   // ~every 2 s, a light pass
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        RealmState st = RealmState.get(server);
        for (ServerLevel level : server.m_129785_()) {
            for (Entity e : level.m_8583_()) {
                if (!(e instanceof AbstractRecruitEntity r)) continue;
                // Unowned recruit with a grudge: if it isn't already on a live player of the
                // grudged realm, point it at the next one found.
                if (r.getOwnerUUID() == null) {
                    String grudge = r.getPersistentData().m_128461_("wsGrudge");
                    if (grudge.isEmpty()) continue;
                    LivingEntity cur = r.m_5448_();
                    boolean onIt = cur instanceof Player pl && pl.m_6084_()
                            && grudge.equals(st.playerRealm.get(pl.m_20148_()));
                    if (!onIt) {
                        Player next = RecruitLoyalty.grudgeTarget(r, grudge);
                        // If no grudge target is found, the existing target is kept.
                        if (next != null) r.m_6710_(next);
                    }
                    // Unowned recruits never reach the stand-down check below.
                    continue;
                }
                LivingEntity t = r.m_5448_();
                if (t == null) continue;
                UUID owner = r.getOwnerUUID();
                UUID theirs = factionOf(t);
                // Only targets with a faction are dropped; wild mobs stay targeted.
                if (owner != null && theirs != null && friendly(st, owner, theirs)) r.m_6710_(null);
            }
        }
    }

    /** The faction key for a living thing: a player's UUID, a sworn recruit's owner UUID, or null for
     *  anything else (wild mob / non-recruit) which is always attackable. */
    private static UUID factionOf(LivingEntity e) {
        if (e instanceof Player p) return p.m_20148_();
        if (e instanceof AbstractRecruitEntity r) return r.getOwnerUUID();
        return null;
    }

    /** Are these two factions at peace (should not fight)? */
    public static boolean friendly(RealmState st, UUID first, UUID second) {
        // Both ids must be non-null; every caller checks this before calling. Equal ids also cover
        // a recruit facing its own owner.
        if (first.equals(second)) return true;          // same faction
        Realm ra = st.realmOf(first), rb = st.realmOf(second);
        // Without a realm on both sides there is no protection, even for factions that would
        // otherwise be allied.
        if (ra == null || rb == null) return false;     // unknown owner → don't shield it (let it fight)
        if (ra.id.equals(rb.id)) return true;           // same realm
        if (Diplomacy.allied(ra, rb)) return true;       // allied realms
        // The order matters: same realm and alliance are checked before the root, so allies in
        // different trees are still spared. Within one tree, only an active war between the two
        // realms allows fighting.
        if (!root(st, ra).equals(root(st, rb))) return false; // different powers → enemies → fight
        // Same power tree: spare only if no active war pits them against each other.
        return Wars.activeBetween(st, ra.id, rb.id) == null;
    }

    /** Id of the top of r's liege chain, followed at most 8 steps up. */
    private static String root(RealmState st, Realm r) {
        Realm at = r; int i = 0;
        // The walk stops at a sovereign realm, at a missing liege, or after 8 steps. A deeper or
        // cyclic chain returns the realm reached at step 8.
        while (!at.isSovereign() && i++ < 8) { Realm up = st.realm(at.liege); if (up == null) break; at = up; }
        return at.id;
    }

    /** A friendly attack on an owned recruit is cancelled. */
    @SubscribeEvent
    public static void onAttackSoldier(LivingAttackEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity victim)) return;
        if (victim.m_9236_().m_5776_()) return;
        UUID victimOwner = victim.getOwnerUUID();
        if (victimOwner == null) return;
        // Unlike onHurt, the attacker's faction here comes from Actors.principal; a null result
        // lets the attack through.
        UUID attackerOwner = Actors.principal(event.getSource().m_7639_());
        if (attackerOwner == null) return;
        MinecraftServer server = victim.m_9236_().m_7654_();
        if (server == null) return;
        if (friendly(RealmState.get(server), attackerOwner, victimOwner)) event.setCanceled(true);
    }
}
