package com.draroza.recruits;

import com.draroza.realm.Realm;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Recruit loyalty, personality and desertion. Every owned recruit carries a personality and a loyalty
 * value in its persistent data, mirrored into KubeJS persistent data.
 *
 * <p>Loyalty erodes from sustained hunger, from the owning realm's accumulated war deaths (a decaying
 * tally), and from realm-wide defeat hits delivered by {@link #onSeatLost}/{@link #onWarLost}; it
 * recovers towards the personality's base otherwise. A recruit past its initial service period that
 * stays at or below its personality's breaking point deserts: it is disbanded and loses its owner, and
 * fighting personalities turn on their old realm.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class RecruitLoyalty {

    // ======== config ========
    private static final int PASS_TICKS = 100;                 // assess every 5s
    private static final int HUNGER_FLOOR = 20;                // <= this counts as malnourished
    private static final long HUNGER_GRACE_MS = 240_000L;      // 4 minutes of sustained hunger
    private static final float HUNGER_LOSS = 0.10f;            // per pass, scaled by personality
    private static final int DEATH_THRESHOLD = 45;             // cumulative war deaths before stress bites
    private static final float DEATH_ERODE = 0.18f;            // per pass when over threshold
    private static final long DEATH_DECAY_MS = 12_000L;        // each tally loses one death per interval
    private static final float WAR_LOSS_HIT = 7.0f;            // war lost -> heavy hit
    private static final long MIN_SERVICE_MS = 45L * 60_000L;  // green-recruit exemption window
    private static final int REBEL_CONFIRM = 12;               // ~60s of strain below the breaking point
    private static final float WARN_MARGIN = 12.0f;            // warn the host within this margin above the breaking point

    private RecruitLoyalty() {}

    // ======== personalities ========
    /** name, base initial loyalty, recovery/pass when content, contentDrift/pass (negative = drifts down to base),
        loss weight, breaking point (deserts at or below this), creed (true = turns on its realm, false = just walks). */
    private record Personality(String name, float base, float recovery, float contentDrift,
                               float lossMul, float rebelAt, boolean fight) {}
    /**
     * Reordering or resizing this array changes the personality derived for recruits not yet
     * initialised. Initialised ones keep theirs by name.
     */
    private static final Personality[] PERSONALITIES = {
            new Personality("loyal",     88f, 0.75f,  0.00f, 0.45f,  8f, true),
            new Personality("content",   72f, 0.45f,  0.00f, 0.70f, 14f, false),
            new Personality("craven",    62f, 0.34f,  0.00f, 0.90f, 24f, false),
            new Personality("ambitious", 66f, 0.28f, -0.04f, 1.20f, 20f, true),
            new Personality("zealous",   78f, 0.48f,  0.00f, 1.30f, 16f, true),
            new Personality("cynical",   58f, 0.24f, -0.07f, 1.05f, 18f, true),
    };

    private static final String T_PERS = "wsPers";
    private static final String T_LOY = "wsLoyalty";
    private static final String T_INIT = "wsLoyInit";
    private static final String T_REBEL = "wsRebel";
    private static final String T_BORN = "wsBornMs";           // first-seen time (service timer)
    private static final String T_LOW_SINCE = "wsHungerLowMs";
    private static final String T_UNDER = "wsUnderCount";
    /** Wall-clock ms at which the recruit deserted. */
    public static final String T_DESERTED_AT = "wsDesertedMs";
    /** Id of the realm a fighting deserter bears a grudge against. */
    public static final String T_GRUDGE = "wsGrudge";
    private static final String KUBEJS_COMPOUND = "KubeJSPersistentData"; // KubeJS persistence compound

    /** The nearest non-spectator, non-creative player of the named realm within 32 blocks of the
        recruit, or null if there is none. */
    public static Player grudgeTarget(com.talhanation.recruits.entities.AbstractRecruitEntity r, String realmId) {
        var server = r.m_9236_().m_7654_();
        if (server == null || realmId == null || realmId.isEmpty()) return null;
        com.draroza.core.RealmState st = com.draroza.core.RealmState.get(server);
        net.minecraft.world.entity.player.Player best = null;
        // The search compares squared distances: 32 blocks gives 1024, and only players strictly
        // closer are chosen.
        double bestD = 32.0 * 32.0;
        for (var pl : r.m_9236_().m_6907_()) {
            if (pl.m_5833_() || pl.m_7500_()) continue;
            // Players with no realm fail this comparison and are skipped.
            if (!realmId.equals(st.playerRealm.get(pl.m_20148_()))) continue;
            double d = pl.m_20280_(r);
            if (d < bestD) { bestD = d; best = pl; }
        }
        return best;
    }

    /** An ownerless recruit flagged as rebel. */
    public static boolean isDeserter(net.minecraft.world.entity.Entity e) {
        return e instanceof com.talhanation.recruits.entities.AbstractRecruitEntity r
                && r.getOwnerUUID() == null && r.getPersistentData().m_128471_(T_REBEL);
    }
    /** Wall-clock ms at which the entity deserted (0 = never). */
    public static long desertedAt(net.minecraft.world.entity.Entity e) {
        return e.getPersistentData().m_128454_(T_DESERTED_AT);
    }

    /** Mirror personality/loyalty/rebel into KubeJS persistent data so KubeJS can aggregate it. */
    private static void mirror(CompoundTag pd, String pers, float loyalty, boolean rebel) {
        // An existing KubeJS compound is reused, so keys other than these three are kept.
        CompoundTag kjs = pd.m_128441_(KUBEJS_COMPOUND)
                ? pd.m_128469_(KUBEJS_COMPOUND) : new CompoundTag();
        kjs.m_128359_(T_PERS, pers);
        kjs.m_128350_(T_LOY, loyalty);
        kjs.m_128379_(T_REBEL, rebel);
        pd.m_128365_(KUBEJS_COMPOUND, kjs);
    }

    // ======== war-cohort death stress: cumulative casualties per realm (decaying) ========
    private static final Map<String, Integer> WAR_DEATHS = new HashMap<>();
    private static long lastDecayMs = 0;
    private static int tick = 0;

    @SubscribeEvent
    public static void onDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        if (!(event.getEntity() instanceof com.talhanation.recruits.entities.AbstractRecruitEntity r)) return;
        java.util.UUID owner = r.getOwnerUUID();
        // Ownerless recruits, such as deserters, never add to a realm's tally.
        if (owner == null) return;
        var server = r.m_9236_().m_7654_();
        if (server == null) return;
        com.draroza.core.RealmState st = com.draroza.core.RealmState.get(server);
        com.draroza.realm.Realm realm = st.realmOf(owner);
        if (realm == null) return;
        // Only deaths while the owner's realm is in an active war count towards the tally.
        if (!com.draroza.war.Wars.isRealmInActiveWar(st, realm.id)) return;
        // The tally exists only in memory and starts empty after a restart.
        WAR_DEATHS.merge(realm.id, 1, Integer::sum);
    }

    /** Routing/defeat hit to a realm's cumulative strain (applied on the next assessment). */
    public static void onSeatLost(String realmId) { PENDING_DEFEAT.merge(realmId, 2.8f, Float::sum); }
    public static void onWarLost(String realmId) { PENDING_DEFEAT.merge(realmId, WAR_LOSS_HIT, Float::sum); }
    private static final Map<String, Float> PENDING_DEFEAT = new HashMap<>();

    // ======== assessment loop ========
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The counter advances only on END phases, so a pass runs every 100 server ticks.
        if (event.phase != TickEvent.Phase.END || ++tick % PASS_TICKS != 0) return;
        var server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        long now = System.currentTimeMillis();
        decayTallies(now);
        com.draroza.core.RealmState st = com.draroza.core.RealmState.get(server);
        for (var level : server.m_129785_()) {
            for (var entity : level.m_8583_()) {
                if (entity instanceof com.talhanation.recruits.entities.AbstractRecruitEntity r
                        && r.getOwnerUUID() != null) {
                    assess(st, r, now);
                }
            }
        }
        // Defeat hits apply to exactly one pass and then vanish. Recruits not loaded during that
        // pass never feel them. Hits reported between passes add up: two lost seats and a lost war
        // give 2.8 + 2.8 + 7 = 12.6, which costs a loyal recruit (weight 0.45) about 5.67 loyalty.
        PENDING_DEFEAT.clear();
    }

    private static void decayTallies(long now) {
        // Decay runs only on assessment passes, so at 20 ticks per second (passes 5s apart) a
        // death drops every third pass, about every 15s. lastDecayMs starts at 0, so the first
        // pass always decays.
        if (now - lastDecayMs < DEATH_DECAY_MS) return;
        lastDecayMs = now;
        WAR_DEATHS.replaceAll((k, v) -> v - 1);
        // Emptied tallies are removed, so a realm with no recent deaths has no entry.
        WAR_DEATHS.values().removeIf(v -> v <= 0);
    }

    private static void assess(com.draroza.core.RealmState st, com.talhanation.recruits.entities.AbstractRecruitEntity r, long now) {
        CompoundTag pd = r.getPersistentData();
        Personality p = ensureInit(pd, r, now);
        // Checked after ensureInit because that call may adopt a rebel flag from KubeJS data. A
        // recruit flagged this way is skipped on every pass while it still has an owner.
        if (pd.m_128471_(T_REBEL)) return; // deserters are gone; nothing left to assess

        Realm realm = st.realmOf(r.getOwnerUUID());
        float loyalty = pd.m_128457_(T_LOY);
        boolean eroded = false;

        int hunger = hunger(r);
        if (hunger <= HUNGER_FLOOR) {
            long lowSince = pd.m_128454_(T_LOW_SINCE);
            // The first malnourished pass only starts the timer. Erosion begins 4 minutes later,
            // at 0.10 times the loss weight per pass (0.12 for ambitious). Any fed pass resets the
            // timer.
            if (lowSince == 0) pd.m_128356_(T_LOW_SINCE, now);
            else if (now - lowSince >= HUNGER_GRACE_MS) { loyalty -= HUNGER_LOSS * p.lossMul(); eroded = true; }
        } else pd.m_128356_(T_LOW_SINCE, 0L);

        // war-cohort routing: the living strain of the realm's cumulative casualties
        if (realm != null && WAR_DEATHS.getOrDefault(realm.id, 0) >= DEATH_THRESHOLD) {
            loyalty -= DEATH_ERODE * p.lossMul(); eroded = true;
        }
        // defeat: pending realm-wide hits, cleared after each pass
        if (realm != null) {
            Float hit = PENDING_DEFEAT.get(realm.id);
            if (hit != null) { loyalty -= hit * p.lossMul(); eroded = true; }
        }

        // Recovery happens only on passes with no erosion. Below base, loyalty climbs by the
        // recovery rate, capped at base. Above base, a negative drift pulls it down toward base,
        // for example cynical from 60 to 59.93.
        if (!eroded) {
            if (loyalty < p.base()) loyalty = Math.min(p.base(), loyalty + p.recovery());
            else if (p.contentDrift() < 0f) loyalty = Math.max(p.base(), loyalty + p.contentDrift());
        }
        // Loyalty always ends the pass clamped to 0..100.
        loyalty = Math.max(0f, Math.min(100f, loyalty));
        pd.m_128350_(T_LOY, loyalty);
        mirror(pd, p.name(), loyalty, false);

        // desertion: sustained loyalty at or below the breaking point; recruits still in their service window are exempt
        boolean served = now - pd.m_128454_(T_BORN) >= MIN_SERVICE_MS;
        if (served && loyalty <= p.rebelAt()) {
            // Counts consecutive strained passes. A single pass above the breaking point resets
            // it, so desertion needs 12 passes in a row, about 60s.
            int under = pd.m_128451_(T_UNDER) + 1;
            pd.m_128405_(T_UNDER, under);
            // Warns on the first strained pass, subject to the per-owner cooldown.
            if (under == 1) warnOwner(r, realm, p); // first strained pass: warn the host
            if (under >= REBEL_CONFIRM) turn(r, pd, p, realm);
        } else {
            pd.m_128405_(T_UNDER, 0);
            // Warns before the breaking point is reached. For example, a loyal recruit (breaking
            // point 8) warns at loyalty 20 or below.
            if (served && loyalty <= p.rebelAt() + WARN_MARGIN) warnOwner(r, realm, p);
        }
    }

    /** Warn the soldier's host their loyalty is slipping — rate-limited per player so a long strain
        doesn't spam. Pure chat (no state change), so it's safe to call from the strained branches. */
    private static void warnOwner(com.talhanation.recruits.entities.AbstractRecruitEntity r, Realm realm, Personality p) {
        if (realm == null) return; // only recruits of a realm are warned about
        java.util.UUID owner = r.getOwnerUUID();
        if (owner == null) return;
        long now = System.currentTimeMillis();
        Long last = LAST_MORALE_WARN.get(owner);
        if (last != null && now - last < MORALE_WARN_COOLDOWN_MS) return;
        // The cooldown is per owner and is stamped before the online check. Many strained recruits
        // produce one warning per 5 minutes, and a warning to an offline owner still uses up the
        // cooldown.
        LAST_MORALE_WARN.put(owner, now);
        var server = r.m_9236_().m_7654_();
        if (server == null) return;
        var sp = server.m_6846_().m_11259_(owner);
        if (sp != null) sp.m_213846_(net.minecraft.network.chat.Component.m_237113_(
                "§6⚑ Your soldiers' spirits are failing — feed them and give them peace, or they will desert."));
    }

    private static final Map<java.util.UUID, Long> LAST_MORALE_WARN = new HashMap<>();
    private static final long MORALE_WARN_COOLDOWN_MS = 300_000L;

    private static void turn(com.talhanation.recruits.entities.AbstractRecruitEntity r, CompoundTag pd,
                             Personality p, Realm realm) {
        // The rebel flag and desertion time are written before disbanding, so they stick even if
        // disband throws.
        pd.m_128379_(T_REBEL, true);
        pd.m_128356_(T_DESERTED_AT, System.currentTimeMillis());
        mirror(pd, p.name(), pd.m_128457_(T_LOY), true);

        // The name is read before disbanding and is used for the log lines and the realm message.
        String name = r.m_7755_().getString();
        // Sever the bond to the owner: disband, then clear any owner that remains.
        try { r.disband(null, false, false); }
        catch (Throwable t) { com.draroza.Draroza.LOGGER.debug("[Draroza] loyalty: disband failed on {}: {}", name, t.toString()); }
        // If disband left an owner in place, it is cleared here. Otherwise isDeserter stays false
        // and the loop would keep assessing the recruit.
        if (r.getOwnerUUID() != null || r.getIsOwned()) {
            try { r.setOwnerUUID(java.util.Optional.empty()); r.setIsOwned(false); }
            catch (Throwable t) { com.draroza.Draroza.LOGGER.debug("[Draroza] loyalty: could not clear owner on {}", name); }
        }
        if (p.fight() && realm != null) {
            // A fighting deserter records a grudge against his old realm and targets its nearest player.
            pd.m_128359_(T_GRUDGE, realm.id);
            try { r.m_6710_(grudgeTarget(r, realm.id)); } catch (Throwable ignored) {}
        }
        if (realm != null) {
            // Tell the realm's members, best-effort.
            String msg = p.fight()
                    ? "§c⚔ §e" + name + "§c has turned on " + realm.displayName + "!"
                    : "§7⚑ §e" + name + "§7 has deserted " + realm.displayName + ".";
            var server = r.m_9236_().m_7654_();
            if (server != null) {
                for (java.util.UUID member : realm.members.keySet()) {
                    var sp = server.m_6846_().m_11259_(member);
                    if (sp != null) sp.m_213846_(net.minecraft.network.chat.Component.m_237113_(msg));
                }
            }
        }
    }

    /**
     * Pins a recruit's personality and initial loyalty (clamped to 0..100), marks it initialised so the
     * loop never re-rolls it, restarts its service timer and clears its strain and rebel state.
     */
    public static void seed(com.talhanation.recruits.entities.AbstractRecruitEntity r,
                            String personality, float loyalty) {
        CompoundTag pd = r.getPersistentData();
        Personality p = byName(personality);
        float loy = Math.max(0f, Math.min(100f, loyalty));
        pd.m_128379_(T_INIT, true);
        pd.m_128359_(T_PERS, p.name());
        pd.m_128350_(T_LOY, loy);
        // Seeding restarts the 45-minute exemption. The hunger timer is left as it was.
        pd.m_128356_(T_BORN, System.currentTimeMillis());
        pd.m_128405_(T_UNDER, 0);
        pd.m_128379_(T_REBEL, false);
        mirror(pd, p.name(), loy, false);
    }

    /**
     * Initialises a recruit's loyalty state once. If KubeJS persistent data already holds a personality,
     * its personality, loyalty and rebel flag are adopted; otherwise the personality is derived from the
     * UUID and loyalty starts at its base.
     */
    private static Personality ensureInit(CompoundTag pd, com.talhanation.recruits.entities.AbstractRecruitEntity r, long now) {
        if (pd.m_128471_(T_INIT)) return byName(pd.m_128461_(T_PERS)); // already initialised

        CompoundTag kjs = pd.m_128469_(KUBEJS_COMPOUND);
        Personality p;
        float loyalty;
        if (kjs.m_128441_(T_PERS)) {
            // adopt the existing KubeJS identity
            p = byName(kjs.m_128461_(T_PERS));
            // Adopted loyalty is not clamped here. The next assessment clamps it.
            loyalty = kjs.m_128441_(T_LOY) ? kjs.m_128457_(T_LOY) : p.base();
            if (kjs.m_128471_(T_REBEL)) pd.m_128379_(T_REBEL, true);
        } else {
            // fresh soldier: derive from the UUID (stable)
            p = PERSONALITIES[Math.floorMod(r.m_20148_().hashCode(), PERSONALITIES.length)];
            loyalty = p.base();
        }
        pd.m_128379_(T_INIT, true);
        pd.m_128359_(T_PERS, p.name());
        pd.m_128350_(T_LOY, loyalty);
        pd.m_128356_(T_BORN, now);
        mirror(pd, p.name(), loyalty, pd.m_128471_(T_REBEL));
        return p;
    }

    // ======== introspection ========

    /** Personality, loyalty, base, breaking point and rebel flag of a recruit, without initialising it. */
    public static CompoundTag describe(com.talhanation.recruits.entities.AbstractRecruitEntity r) {
        CompoundTag pd = r.getPersistentData();
        boolean init = pd.m_128471_(T_INIT);
        // Uses the same UUID mapping as ensureInit, so an uninitialised recruit without a KubeJS
        // personality previews the personality it will later receive.
        Personality p = init ? byName(pd.m_128461_(T_PERS)) : PERSONALITIES[Math.floorMod(r.m_20148_().hashCode(), PERSONALITIES.length)];
        CompoundTag t = new CompoundTag();
        t.m_128359_("pers", p.name());
        t.m_128350_("loy", init ? pd.m_128457_(T_LOY) : p.base());
        t.m_128350_("base", p.base());
        t.m_128350_("rebelAt", p.rebelAt());
        t.m_128379_("rebel", pd.m_128471_(T_REBEL));
        return t;
    }

    private static Personality byName(String name) {
        for (Personality p : PERSONALITIES) if (p.name().equals(name)) return p;
        // Unknown or missing names fall back to "content". Keep that entry at index 1.
        return PERSONALITIES[1];
    }

    private static int hunger(com.talhanation.recruits.entities.AbstractRecruitEntity r) {
        // The fallback of 60 is above HUNGER_FLOOR, so an unreadable hunger value counts as fed
        // and clears the hunger timer.
        try { return (int) r.getHunger(); } catch (Throwable t) { return 60; } // default when unavailable
    }

    public static float loyaltyOf(com.talhanation.recruits.entities.AbstractRecruitEntity r) {
        CompoundTag pd = r.getPersistentData();
        // A recruit never assessed reports 50 rather than its personality's base.
        return pd.m_128441_(T_LOY) ? pd.m_128457_(T_LOY) : 50f;
    }

    public static String personalityOf(com.talhanation.recruits.entities.AbstractRecruitEntity r) {
        return r.getPersistentData().m_128461_(T_PERS);
    }
}
