package com.draroza.claims;

import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.war.Wars;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Stops siege ordnance from striking a realm's claimed ground without war.
 *
 * <p>Only projectiles whose class lies in one of {@link #SIEGE_PACKAGES} are
 * checked. An impact on claimed ground is cancelled and the projectile
 * removed unless the shooter is a member of the owning realm, belongs to a
 * realm the owner trusts, or is at war with the owner there. Projectiles
 * without an identifiable shooter are cancelled too.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class ProjectileGuard {

    private ProjectileGuard() {}

    /** Class-name prefixes of entities that count as siege ordnance. */
    private static final String[] SIEGE_PACKAGES = {
        "ru.magistu.siegemachines",                 // SiegeMachines
    };

    /** When an impact is blocked, warn the shooter at most once per 3s. */
    private static final Map<UUID, Long> LAST_WARN = new HashMap<>();
    /**
     * The cooldown is kept per shooter UUID. A shooter warned at 10000 is not warned again before
     * 13000.
     */
    private static final long WARN_COOLDOWN_MS = 3_000L;

    @SubscribeEvent
    public static void onImpact(ProjectileImpactEvent event) {
        Projectile p = event.getProjectile();
        if (p == null || p.m_9236_().m_5776_()) return;
        // The class-name check runs before any ledger lookup.
        if (!isSiegeOrdnance(p)) return;
        HitResult hit = event.getRayTraceResult();
        if (hit == null) return;
        Level level = p.m_9236_();
        MinecraftServer server = level.m_7654_();
        if (server == null) return;
        // Block coordinates become chunk coordinates with >> 4, which floors for negatives. So x =
        // -1 falls in chunk -1, and x = 17 in chunk 1.
        // A block hit is judged by the block struck, as its point lies on the face met.
        BlockPos at = hit instanceof BlockHitResult bh ? bh.m_82425_() : BlockPos.m_274446_(hit.m_82450_());
        RealmState st = RealmState.get(server);
        Realm owner = RealmClaims.owner(st,
            level.m_46472_().m_135782_().toString(),
            at.m_123341_() >> 4, at.m_123343_() >> 4);
        if (owner == null) return;        // wilderness: free fire
        // A null principal skips every exemption below and ends in removal.
        UUID shooterId = Actors.principal(p);
        Entity shooter = shooterId == null
            ? null : server.m_6846_().m_11259_(shooterId);
        if (shooterId != null) {
            if (owner.isMember(shooterId)) return;
            String theirs = st.playerRealm.get(shooterId);
            if (theirs != null) {
                // Trust runs one way: the owner must list the shooter's realm.
                if (owner.trusted.contains(theirs)) return;
                // The war must be open at this very chunk. A null result means no war allows the
                // strike.
                if (Wars.openAt(st, theirs, owner,
                        level.m_46472_().m_135782_().toString(),
                        at.m_123341_() >> 4, at.m_123343_() >> 4) != null) {
                    return;
                }
            }
        }
        // The projectile is removed as well as cancelled, so it does not remain in the world after
        // the blocked hit.
        p.m_146870_();
        event.setCanceled(true);
        warn(shooter, owner);
    }

    private static boolean isSiegeOrdnance(Projectile p) {
        // This is a prefix match on the runtime class name. Subclasses declared outside these
        // packages are not counted.
        String cls = p.getClass().getName();
        for (String pkg : SIEGE_PACKAGES) {
            if (cls.startsWith(pkg)) return true;
        }
        return false;
    }

    private static void warn(Entity shooter, Realm owner) {
        if (shooter instanceof ServerPlayer sp) {
            long now = System.currentTimeMillis();
            Long last = LAST_WARN.get(sp.m_20148_());
            if (last != null && now - last < WARN_COOLDOWN_MS) return;
            LAST_WARN.put(sp.m_20148_(), now);
            sp.m_5661_(Component.m_237113_(
                "§c⚔ §e" + owner.displayName + "§c is not at war with you — declare war before you lay siege."),
                /* overlay */ true);
        }
    }
}
