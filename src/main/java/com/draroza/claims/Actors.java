package com.draroza.claims;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * One reckoning of "who is really standing there", shared by every guard in
 * this package.
 */
public final class Actors {
    private Actors() {}

    private static final int MAX_HOPS = 4;

    /**
     * The player behind {@code e}, following projectile and traceable owners,
     * recruits and owned entities for at most {@link #MAX_HOPS} steps. Null
     * when no player is found.
     */
    public static UUID principal(Entity e) {
        // At most MAX_HOPS (4) links are followed, so a long chain of owners, or one that loops
        // back on itself, ends in null instead of spinning.
        for (int i = 0; e != null && i < MAX_HOPS; i++) {
            if (e instanceof Player p) return p.m_20148_();
            if (e instanceof Projectile pr) { e = pr.m_19749_(); continue; }
            // A recruit answers with its owner's UUID directly; no owner entity is fetched.
            if (e instanceof AbstractRecruitEntity r) return r.getOwnerUUID();
            if (e instanceof OwnableEntity o) return o.m_21805_();
            if (e instanceof TraceableEntity t) { e = t.m_19749_(); continue; }
            // Any other entity has no player behind it.
            return null;
        }
        return null;
    }
}
