package com.draroza.camps;

import com.talhanation.recruits.RecruitEvent;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.recruits.RecruitLoyalty;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.PistonEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Camp wiring: wall and gate protection, loot locks, defender deaths (wipes and
 * respawn timing), hiring camp defenders, surrender and rejoining the world.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class CampEvents {
    private CampEvents() {}

    // The walls of a defended camp give only to a live raid, and then one
    // palisade rung per cut; anyone else is refused and seen by the defence.
    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        // A break another handler already refused is left alone, so it is neither turned into a
        // rung cut nor reported to the camp.
        if (event.isCanceled()) return;
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;
        if (p.m_7500_()) return; // creative players may edit
        try {
            CampState cs = CampState.get(p.f_8924_);
            BlockPos pos = event.getPos();
            // Leftover gates are handled before the ownership lookup, so one with no built camp
            // behind it is still taken down here, with the normal break cancelled.
            if (CampBuilder.isLeftoverGate(cs, p.m_284548_().m_46472_().m_135782_().toString(), pos)) {
                event.setCanceled(true);
                p.m_284548_().m_7471_(pos, false);
                return;
            }
            Camp c = CampDefence.owning(cs, p, pos);
            // Blocks outside every camp's fabric, or in a camp not yet built, follow the normal
            // rules.
            if (c == null || !c.built) return;
            ServerLevel level = p.m_284548_();
            BlockState st = level.m_8055_(pos);
            long now = System.currentTimeMillis();
            // An undefended camp's walls break freely.
            if (!CampDefence.defended(c)) return;
            // Only a player the raid module counts as raiding at this moment may wear the walls
            // down, and each accepted cut refreshes that player's raid.
            if (CampRaids.raiding(RealmState.get(p.m_20194_()), c, p.m_20148_(), now)) {
                CampRaids.refresh(c, p.m_20148_(), now);
                // During a raid, blocks that are not palisade rungs break normally.
                if (!CampPalisade.isRung(st)) return;
                // A raid wears the palisade down one rung per cut.
                event.setCanceled(true);
                // A null next rung means this was the last one, so the block is removed rather
                // than replaced.
                BlockState next = CampPalisade.next(st);
                if (next == null) level.m_7471_(pos, false);
                else level.m_7731_(pos, next, 3);
                cs.m_77762_();
                return;
            }
            // Everyone else is refused, told how a raid starts, and reported to the camp's
            // defence.
            event.setCanceled(true);
            CampDefence.tell(p, "\u00a7c" + c.name + " is still held. \u00a77Cut the gate down to raise a raid.");
            CampDefence.caught(level, c, p, "laying into their walls");
        } catch (Throwable t) { Draroza.LOGGER.debug("[Draroza] camp break rule failed: {}", t.toString()); }
    }

    /** True if the block is a gate of a built camp, or a leftover gate. */
    private static boolean campGate(ServerLevel level, BlockPos pos, BlockState st) {
        // The block-type test comes first, so non-gate blocks never reach camp state.
        if (!CampGate.isGateBlock(st)) return false;
        CampState cs = CampState.get(level.m_7654_());
        String dim = level.m_46472_().m_135782_().toString();
        if (CampBuilder.isLeftoverGate(cs, dim, pos)) return true;
        Camp c = CampDefence.at(cs, dim, pos);
        // A gate the camp lookup misses is matched against the fabric of nearby built camps; the
        // null predicate accepts any camp.
        if (c == null) c = CampFabric.ownerOf(cs, dim, null, pos.m_121878_(), pos.m_123341_(), pos.m_123343_());
        return c != null && c.built;
    }

    /** Camp gate blocks never come down as falling debris. */
    @SubscribeEvent
    public static void onGateDebris(EntityJoinLevelEvent event) {
        if (!(event.getEntity() instanceof FallingBlockEntity fb)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        try {
            // Cancelling the join means the falling entity never exists, so the gate cannot leave
            // as debris.
            if (campGate(level, fb.m_20183_(), fb.m_31980_())) event.setCanceled(true);
        } catch (Throwable t) { Draroza.LOGGER.debug("[Draroza] camp gate debris rule failed: {}", t.toString()); }
    }

    /** A piston may neither push nor break a camp gate. */
    @SubscribeEvent
    public static void onPiston(PistonEvent.Pre event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        try {
            PistonStructureResolver r = event.getStructureHelper();
            // With a null resolver or a failed check the piston event runs unchanged.
            if (r == null || !r.m_60422_()) return;
            // Both position lists are checked alike; one gate in either cancels the whole move.
            for (BlockPos pos : r.m_60436_()) {
                if (campGate(level, pos, level.m_8055_(pos))) { event.setCanceled(true); return; }
            }
            for (BlockPos pos : r.m_60437_()) {
                if (campGate(level, pos, level.m_8055_(pos))) { event.setCanceled(true); return; }
            }
        } catch (Throwable t) { Draroza.LOGGER.debug("[Draroza] camp gate piston rule failed: {}", t.toString()); }
    }

    /**
     * Camp loot lock: opening an item-holding block that {@link CampDefence#locked}
     * reports as locked is refused, and the camp is told hands are on its goods.
     */
    @SubscribeEvent
    public static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        try {
            // Blocks that hold no items are never checked against camp state.
            if (!holdsItems(p.m_9236_().m_7702_(event.getPos()))) return;
            CampState cs = CampState.get(p.f_8924_);
            if (!CampDefence.locked(cs, p, event.getPos())) return;
            event.setCanceled(true);
            event.setCancellationResult(net.minecraft.world.InteractionResult.FAIL);
            CampDefence.handsOff(p.m_284548_(), CampDefence.owning(cs, p, event.getPos()), p);
        } catch (Throwable t) { Draroza.LOGGER.debug("[Draroza] camp loot lock (use) failed: {}", t.toString()); }
    }

    /** Anything holdable: a Container, a MenuProvider, or an item capability. The
     *  capability probe is best-effort so an absent one never throws. */
    private static boolean holdsItems(net.minecraft.world.level.block.entity.BlockEntity be) {
        if (be == null) return false;
        if (be instanceof net.minecraft.world.Container) return true;
        if (be instanceof net.minecraft.world.MenuProvider) return true;
        try {
            return be.getCapability(net.minecraftforge.common.capabilities.ForgeCapabilities.ITEM_HANDLER).isPresent();
        } catch (Throwable t) { return false; }
    }

    // Drop the player's session-only state in the camp, combat and recruit modules.
    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Each module drops only this player's entries; a module missing from this list keeps them
        // after the player leaves.
        CampDefence.forget(event.getEntity().m_20148_());
        CampBreaking.forget(event.getEntity().m_20148_());
        com.draroza.combat.DigMirror.forget(event.getEntity().m_20148_());
        com.draroza.combat.GateBreach.forget(event.getEntity().m_20148_());
        CampOccupation.forgetPlayer(event.getEntity().m_20148_());
        CampWelcome.forgetPlayer(event.getEntity().m_20148_());
        CampGate.forgetPlayer(event.getEntity().m_20148_());
        com.draroza.combat.SiegeRepair.forget(event.getEntity().m_20148_());
        com.draroza.recruits.RecruitSupply.forget(event.getEntity().m_20148_());
    }

    /**
     * Mark a defender dead. A lent defender is only returned from its loan; any
     * other death credits the killer and marks them wanted. The last defender
     * dying is a wipe: record it, stage the respawn and tell those nearby.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity r)) return;
        if (r.m_9236_().m_5776_()) return; // server side only
        if (!r.getPersistentData().m_128441_(Camps.TAG_CAMP)) return; // only the recruits this module owns
        MinecraftServer server = r.m_9236_().m_7654_();
        if (server == null) return;
        CampState cs = CampState.get(server);
        // A recruit whose camp no longer exists is ignored.
        Camp c = cs.byId(Camps.campIdOf(r));
        if (c == null) return;
        // A lent defender that dies is not a casualty of the camp.
        CampContract loan = cs.contracts.get(c.id);
        // remove() both tests and clears the loan entry, so a lent defender's death is handled
        // only once.
        if (loan != null && loan.lent.remove(r.m_20148_())) {
            // When ghosts empties the camp has no defenders left; a clock already running
            // (repopulateAtMs not zero) is kept, not pushed back.
            c.ghosts.remove(r.m_20148_());
            // Losing the last one still starts the repopulation clock.
            if (c.ghosts.isEmpty() && c.repopulateAtMs == 0L)
                c.repopulateAtMs = System.currentTimeMillis() + respawnDelay(c);
            cs.m_77762_();
            return;
        }
        // From here the death counts against the camp, and the defender leaves the roll whether or
        // not a killer is known.
        c.ghosts.remove(r.m_20148_());
        java.util.UUID actor = actorOf(event.getSource());
        if (actor != null) {
            // kills is counted per player; merge starts an unseen killer at 1.
            c.kills.merge(actor, 1, Integer::sum);
            CampOccupation.markWanted(c, actor, System.currentTimeMillis());
        }
        // The last defender down is a wipe.
        if (c.ghosts.isEmpty()) {
            RealmState rs = RealmState.get(server);
            // wipes is read by respawnDelay, so it is raised before the delay below is computed,
            // and each wipe lengthens the next wait.
            c.wipes++;
            c.lastWipeMs = System.currentTimeMillis();
            // Unlike a lent or hired loss, a wipe always resets the clock from now, even if one
            // was running.
            c.repopulateAtMs = c.lastWipeMs + respawnDelay(c);
            CampMemory.recordWipe(rs, c);
            CampTeams.ensure(server, c);
            CampTeams.applyGrudges(server, c);
            announce(server, c, "§7⚑ " + c.name + " has been put to the sword.");
        }
        cs.m_77762_();
    }

    /** Delay until a wiped camp repopulates: a base, plus random jitter either way,
     *  plus a step per past wipe; never under one minute nor over
     *  {@code CampConfig.RESPAWN_MAX_MS}. */
    public static long respawnDelay(Camp c) {
        // Jitter is uniform over [-J, +J). With base 600000, J 120000, 300000 per wipe, two past
        // wipes and a draw of 0.25, jitter is -60000 and the sum is 1140000 ms before clamping.
        long jitter = (long)(Math.random() * CampConfig.RESPAWN_JITTER_MS * 2.0) - CampConfig.RESPAWN_JITTER_MS;
        long base = CampConfig.RESPAWN_BASE_MS + jitter + c.wipes * CampConfig.RESPAWN_PER_WIPE_MS;
        // The one-minute floor holds even if jitter drives the sum negative; the cap holds however
        // many wipes pile up.
        return Math.max(60000L, Math.min(CampConfig.RESPAWN_MAX_MS, base));
    }

    /** The player behind a death: the attacking player, or the owner of the
     *  attacking recruit; anything else yields null. */
    private static java.util.UUID actorOf(net.minecraft.world.damagesource.DamageSource src) {
        if (src == null) return null;
        Entity e = src.m_7639_();
        if (e instanceof Player p) return p.m_20148_();
        if (e instanceof AbstractRecruitEntity rec) return rec.getOwnerUUID();
        return null;
    }

    /** Hiring a camp defender. Hostile camps refuse unless the defender yielded or
     *  the player is welcome, refuse realms that are not forsworn, and any camp
     *  refuses a banner it holds a grudge against; staff in creative pass. A hired
     *  defender leaves the camp for good. */
    @SubscribeEvent
    public static void onHired(RecruitEvent.Hired event) {
        var r = event.getRecruit();
        if (r == null || !r.getPersistentData().m_128441_(Camps.TAG_CAMP)) return;
        if (!(event.getPlayer() instanceof ServerPlayer sp)) return;
        MinecraftServer server = sp.m_20194_();
        if (server == null) return;
        CampState cs = CampState.get(server);
        RealmState rs = RealmState.get(server);
        Camp c = cs.byId(Camps.campIdOf(r));
        // A recruit whose camp has vanished loses its tag and is hired as an ordinary recruit.
        if (c == null) { r.getPersistentData().m_128473_(Camps.TAG_CAMP); return; }
        // welcome() is called before any refusal, so it runs for every hire attempt, refused ones
        // and staff included.
        boolean welcomed = CampWelcome.welcome(cs, rs, c, sp);
        // Staff must pass both checks; either one alone is not enough.
        boolean staff = sp.m_20310_(2) && sp.m_7500_();
        if (!staff && c.hostile() && !Camps.hasYielded(r) && !welcomed) {
            event.setCanceled(true);
            sp.m_213846_(Component.m_237113_("§c" + c.name + " has no interest in your money."));
            return;
        }
        // Brigands only serve the masterless and realms currently forsworn.
        if (!staff && c.hostile()) {
            Realm mine = rs.realmOf(sp.m_20148_());
            long now = System.currentTimeMillis();
            // A player with no realm passes; a realm passes only while forswornUntilMs is still in
            // the future.
            if (mine != null && mine.forswornUntilMs <= now) {
                event.setCanceled(true);
                sp.m_213846_(Component.m_237113_("§c" + c.name + " will not take service under an honest banner. "
                        + "§7Brigands deal with masterless men, and with crowns already branded oathbreakers."));
                return;
            }
        }
        // The grudge check applies to every camp, hostile or not.
        if (!staff && CampMemory.grudged(rs, c, sp)) {
            event.setCanceled(true);
            sp.m_213846_(Component.m_237113_("§c" + c.name + " knows your banner."));
            return;
        }
        // A defender that yielded comes over as a captive.
        if (Camps.hasYielded(r)) {
            RecruitLoyalty.seed(r, CampConfig.CAPTIVE_PERSONALITY,
                                   CampConfig.CAPTIVE_LOYALTY);
            // The yield tag is cleared so the hired recruit is no longer treated as surrendered.
            r.getPersistentData().m_128473_(Camps.TAG_YIELD);
        }
        c.ghosts.remove(r.m_20148_());
        // Removing wsCamp is what makes the departure permanent, because the death, hurt and join
        // handlers skip untagged recruits.
        r.getPersistentData().m_128473_(Camps.TAG_CAMP);
        CampWelcome.hired(c, sp.m_20148_());
        // Listening is switched back on, since a yielded defender had it switched off.
        r.setListen(true);
        // Hiring away the last defender starts the repopulation clock.
        if (c.ghosts.isEmpty() && c.repopulateAtMs == 0L) c.repopulateAtMs = System.currentTimeMillis() + respawnDelay(c);
        cs.m_77762_();
    }

    /** A defender of a hostile camp, down to its last few, yields instead of dying
     *  when a player's blow would take it below the surrender floor: health is held
     *  at the floor, it stops fighting and listening, and its cost becomes a ransom. */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onHurt(LivingHurtEvent event) {
        // Highest priority lets this cancel the blow before lower-priority handlers act on it.
        if (!(event.getEntity() instanceof AbstractRecruitEntity r)) return;
        if (r.m_9236_().m_5776_()) return;
        if (!r.getPersistentData().m_128441_(Camps.TAG_CAMP)) return;
        if (Camps.hasYielded(r)) return; // already yielded
        MinecraftServer server = r.m_9236_().m_7654_();
        if (server == null) return;
        CampState cs = CampState.get(server);
        Camp c = cs.byId(Camps.campIdOf(r));
        if (c == null || !c.hostile()) return;
        // Only the last stand surrenders.
        if (c.ghosts.size() > CampConfig.SURRENDER_LAST_STAND) return;
        // Example: 20 × 0.25 gives a floor of 5. At health 12, a blow of 7 leaves 5 and forces a
        // yield, while a blow of 6 leaves 6 and passes.
        float floor = r.m_21233_() * CampConfig.SURRENDER_HP_FRACTION;
        if (r.m_21223_() - event.getAmount() > floor) return;
        // Only a player's blow forces a surrender.
        if (!(event.getSource().m_7639_() instanceof Player)) return;
        event.setCanceled(true);
        // Health never rises: it is set to the lower of current and floor, but never below 1, so
        // the defender lives even if the floor is under 1.
        r.m_21153_(Math.max(1.0F, Math.min(r.m_21223_(), floor)));
        // Failures while calming the recruit are swallowed, so the yield tag and announcement
        // below still apply.
        try {
            r.m_6710_(null);
            r.setAggroState(CampConfig.AGGRO_YIELDED);
            r.setListen(false);
            // The ransom multiplier applies only once, because the hasYielded check above stops a
            // second yield.
            r.setCost(r.getCost() * CampConfig.RANSOM_MULT);
        } catch (Throwable ignored) { }
        r.getPersistentData().m_128379_(Camps.TAG_YIELD, true);
        announce(server, c, "§e" + r.m_7755_().getString() + " throws down their weapon.");
    }

    /** Owned recruits always listen. A camp defender joining the world is re-bound
     *  to its camp: removed if the camp is gone, handed back to the camp if owned
     *  and not lent, put on the camp's team and counted among its defenders. */
    @SubscribeEvent
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()) return;
        if (!(event.getEntity() instanceof AbstractRecruitEntity r)) return;
        // This applies to every owned recruit, whether or not it is a camp defender.
        if (r.getOwnerUUID() != null && !r.getListen()) {
            r.setListen(true);
        }
        if (!r.getPersistentData().m_128441_(Camps.TAG_CAMP)) return;
        if (event.getLevel() instanceof ServerLevel level) {
            MinecraftServer server = level.m_7654_();
            if (server == null) return;
            CampState cs = CampState.get(server);
            Camp c = cs.byId(Camps.campIdOf(r));
            if (c == null) { r.m_146870_(); return; }
            if (r.getOwnerUUID() != null && !CampContract.isLent(cs, c.id, r.m_20148_())) {
                CampContract.give(r, c, new BlockPos(c.x, c.y, c.z));
            }
            CampTeams.join(server, c, r);
            // The contains check keeps ghosts free of duplicates and saves only when the roll
            // changes.
            if (!c.ghosts.contains(r.m_20148_())) { c.ghosts.add(r.m_20148_()); cs.m_77762_(); }
        }
    }

    static void announce(MinecraftServer server, Camp c, String msg) {
        Component text = Component.m_237113_(msg);
        // The radius is squared as a long so a large value cannot overflow an int; height is
        // ignored and no square root is taken.
        long radiusSq = (long) CampConfig.SEEN_RADIUS * CampConfig.SEEN_RADIUS;
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // The dimension is compared as its string id, the form kept in c.dimension.
            if (!p.m_9236_().m_46472_().m_135782_().toString().equals(c.dimension)) continue;
            long dx = p.m_146903_() - c.x, dz = p.m_146907_() - c.z;
            if (dx * dx + dz * dz <= radiusSq) p.m_213846_(text); // witnesses only
        }
    }
}
