package com.draroza.combat;

import com.vinlanx.explosionoverhaul.api.IExplosionPower;
import com.draroza.Draroza;

import java.util.Iterator;
import java.util.List;

import net.dries007.tfc.util.PowderKegExplosion;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import ru.magistu.siegemachines.entity.projectile.MissileExplosion;

/**
 * Siege explosions degrade stone instead of destroying it.
 *
 * <p>For siege machine missiles and TFC powder kegs, every affected block on the
 * siege damage ladder is stepped down a number of rungs that depends on the
 * blast's power and the block's distance from it, and is taken out of the
 * explosion's block list so that it stays standing. Blocks past the last rung
 * and blocks not on the ladder are destroyed as usual.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class SiegeExplosions {
    private SiegeExplosions() {}

    /** Above this many affected blocks the ladder is skipped and the blast
     *  destroys as usual. */
    private static final int MAX_BLOCKS = 20000;

    /** Runs at LOW priority, after listeners of higher priority. */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onDetonate(ExplosionEvent.Detonate e) {
        Level level = e.getLevel();
        if (level.m_5776_()) return;
        Explosion ex = e.getExplosion();
        if (!ours(ex)) return;

        Vec3 at = ex.getPosition();
        float power = powerOf(ex);

        // Effects play even when no blocks are hit.
        EoEffects.blast(level, at, power);

        List<BlockPos> blocks = e.getAffectedBlocks();
        // Effects have already played, but Breaches.record is skipped for a blast that hits
        // nothing.
        if (blocks.isEmpty()) return;   // nothing to degrade

        // Recorded before any block is touched.
        Breaches.record(level, at);

        if (blocks.size() > MAX_BLOCKS) {
            // Too large: the blast destroys its blocks as usual.
            Draroza.LOGGER.warn("[Draroza] siege ladder skipped: {} blocks at {} (cap {}) -- this blast destroys rather than degrades",
                    blocks.size(), at, MAX_BLOCKS);
            return;
        }

        try {
            // On failure, blocks already degraded stay out of the list, and the rest are destroyed
            // as usual.
            ladder(level, blocks, at, power);
        } catch (Throwable t) {
            Draroza.LOGGER.warn("[Draroza] siege ladder failed: {}", t.toString());
        }
    }

    /** Steps each ladder block down and removes it from the list; blocks past the
     *  last rung stay in the list and are destroyed. */
    private static void ladder(Level level, List<BlockPos> blocks, Vec3 at, float power) {
        // Removal goes through the iterator so the list can be changed while it is walked. Only
        // removed entries stay standing.
        for (Iterator<BlockPos> it = blocks.iterator(); it.hasNext();) {
            BlockPos p = it.next();
            BlockState st = level.m_8055_(p);
            if (st.m_60795_() || !SiegeDamage.onLadder(st)) continue;

            // Measured to the block's centre, hence the 0.5 added on each axis.
            double r = Math.sqrt(at.m_82531_(p.m_123341_() + 0.5, p.m_123342_() + 0.5, p.m_123343_() + 0.5));
            int rungs = SiegeDamage.rungsAt(power, r);
            BlockState next = SiegeDamage.advance(st, rungs);

            if (next == null) {
                // Past the last rung: the explosion destroys it.
                SiegeRepair.lost(level, p);
                continue;
            }
            level.m_7731_(p, next, 2);
            // Given the state from before the change.
            SiegeRepair.struck(level, p, st);
            it.remove();
        }
    }

    /** Only siege machine missiles and TFC powder kegs are handled. */
    private static boolean ours(Explosion ex) {
        // A missing class makes the whole check false, so neither kind of explosion is handled.
        try {
            return isMissile(ex) || isPowderkeg(ex);
        } catch (Throwable t) {
            return false;   // a mod class is missing
        }
    }

    private static boolean isMissile(Object ex) {
        return ex instanceof MissileExplosion;
    }

    private static boolean isPowderkeg(Object ex) {
        return ex instanceof PowderKegExplosion;
    }

    /** The power the explosion reports, or 3 if it reports none. */
    static float powerOf(Explosion ex) {
        try {
            if (ex instanceof IExplosionPower ep) {
                float p = ep.getPower();
                if (p > 0f) return p;
            }
        } catch (Throwable ignored) {
            // fall back to the default below
        }
        // Also used when the reported power is zero or negative. A power of 3 gives at most 2
        // rungs in rungsAt.
        return 3.0f;
    }
}
