package com.draroza.recruits;

import com.talhanation.recruits.RecruitEvent;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.world.RecruitsPlayerUnitManager;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Realm;
import com.draroza.realm.RealmTier;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The two musters: a lord's own standing men, and a realm's host.
 *  <p>
 *  Two doors: the personal {@link DrarozaConfig#RECRUITS_PER_PLAYER} and
 *  the realm's cap, which grows with its tier ({@link DrarozaConfig#REALM_ARMY_BASE}
 *  raised {@link DrarozaConfig#REALM_ARMY_PER_TIER} per tier above the first).
 *  Refusing cancels the hire and tells the lord why.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class ArmyCap {
    private ArmyCap() {}

    /**
     * HIGH priority so a refusal cancels the hire before CompanySort, which listens at LOWEST and
     * skips cancelled hires.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHired(RecruitEvent.Hired event) {
        if (!(event.getPlayer() instanceof ServerPlayer p) || p.m_20194_() == null) return;
        // An operator in creative is not capped.
        if (p.m_20310_(2) && p.m_7500_()) return;

        // 1. The lord's own ranks.
        int mine = count(p.m_20148_());
        if (mine < 0) return; // no manager to ask: never guess men
        // The own cap is checked first, so a lord at both limits hears about his own. With a cap
        // of 10, a lord keeping 9 may hire a tenth, and one keeping 10 is refused.
        if (mine >= DrarozaConfig.RECRUITS_PER_PLAYER) {
            refuse(event, p, "You already keep \u00a7f" + mine
                    + "\u00a7c men -- no lord may keep more than \u00a7f"
                    + DrarozaConfig.RECRUITS_PER_PLAYER + "\u00a7c.");
            return;
        }

        // 2. The realm's host.
        RealmState st = RealmState.get(p.m_20194_());
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return; // a lord without a realm is held only by his own cap
        int cap = realmCap(r);
        int host = 0;
        // A member whose count comes back -1 adds nothing, rather than lowering the total.
        for (UUID m : r.members.keySet()) host += Math.max(0, count(m));
        // As with the own cap, reaching the cap refuses: with a cap of 40, a host of 39 may hire
        // once more.
        if (host >= cap) {
            RealmTier t = RealmTier.of(r);
            refuse(event, p, "\u00a7e" + r.displayName + "\u00a7c already keeps \u00a7f"
                    + host + "\u00a7c men, all a " + t.label + " can feed (\u00a7f" + cap
                    + "\u00a7c). Raise the realm to muster more.");
        }
    }

    /** Why {@code to} may not take another man into his charge, or null
     *  when he may. Checks his own cap, the recruits mod's own rule, and
     *  whether his realm is already over its host. */
    public static String transferRefusal(ServerPlayer to) {
        // A null return anywhere here means the transfer may go ahead.
        if (to.m_20194_() == null) return null;
        // An operator in creative is not capped, as at the hire door.
        if (to.m_20310_(2) && to.m_7500_()) return null;
        int mine = count(to.m_20148_());
        if (mine < 0) return null; // no manager to ask: let the transfer proceed
        if (mine >= DrarozaConfig.RECRUITS_PER_PLAYER)
            return to.m_36316_().getName() + " already keeps " + mine
                    + " men, as many as any lord may.";
        // The recruits mod's own recruit check; if it fails, the flat cap holds.
        try {
            RecruitsPlayerUnitManager m = RecruitEvents.recruitsPlayerUnitManager;
            // A player with no team is checked with an empty team name.
            String team = to.m_5647_() == null ? "" : to.m_5647_().m_5758_();
            if (m != null && !m.canPlayerRecruit(team, to.m_20148_()))
                return to.m_36316_().getName() + " leads as many men as they may.";
        } catch (Throwable ignored) { /* best effort: the flat cap holds */ }
        Realm r = RealmState.get(to.m_20194_()).realmOf(to.m_20148_());
        if (r == null) return null;
        int host = 0;
        // Only a host strictly above the cap refuses: with a cap of 20, a host of 21 refuses and a
        // host of 20 passes.
        for (UUID u : r.members.keySet()) host += Math.max(0, count(u));
        // A realm over its cap may keep what it has but pass nothing on.
        if (host - 1 >= realmCap(r))
            return r.displayName + " keeps more men than a "
                    + RealmTier.of(r).label + " can feed; it cannot pass any on.";
        return null;
    }

    /**
     * With a base of 20 and 10 per tier, a realm at the third tier (ordinal 2) may keep 40, and
     * the first tier keeps just the base.
     */
    public static int realmCap(Realm r) {
        return DrarozaConfig.REALM_ARMY_BASE
                + DrarozaConfig.REALM_ARMY_PER_TIER * RealmTier.of(r).ordinal();
    }

    /** Recruits this player keeps, as the recruits mod counts them.
     *  -1 when the manager is unreachable -- the caller must treat that as
     *  "unknown", not as empty. */
    private static int count(UUID player) {
        // Any failure from the recruits mod also reads as -1, so callers see a single "unknown"
        // value.
        try {
            RecruitsPlayerUnitManager m = RecruitEvents.recruitsPlayerUnitManager;
            return m == null ? -1 : m.getRecruitCount(player);
        } catch (Throwable t) { return -1; }
    }

    private static void refuse(RecruitEvent.Hired event, ServerPlayer p, String why) {
        // Cancelling stops the hire, and the message goes only to the hiring lord.
        event.setCanceled(true);
        p.m_5661_(Component.m_237113_("\u00a7c" + why), false);
    }
}
