package com.draroza.siege;

import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.api.enitity.Shootable;
import ru.magistu.siegemachines.api.enitity.Useable;

/**
 * One ranking of enemy siege engines for every crew: a ram at a gate first, a ladder at the
 * wall second, shooting engines third.
 */
public final class CounterBattery {

    /** A ram within this distance of a gate centre ranks first. */
    public static final double RAM_AT_GATE = 12.0;
    /** A ladder within this distance of a wall point ranks second. */
    public static final double LADDER_AT_WALL = 8.0;

    private CounterBattery() {}

    /** 0 = a ram near a gate, 1 = a ladder near the wall, 2 = a shooting engine, 3 = anything else. */
    public static int rank(Entity engine, List<long[]> gates, List<BlockPos> wallPoints) {
        // A ram is ranked by gates alone, so a ram that is also Shootable ranks 3 when away from
        // every gate.
        if (engine instanceof Useable u && u.getUsage() == Useable.UsageType.RAM) {
            // Distance is horizontal only; height is ignored.
            for (long[] g : gates)
                if (Math.hypot(engine.m_20185_() - GateWorks.centre(g).f_82479_,
                        engine.m_20189_() - GateWorks.centre(g).f_82481_) <= RAM_AT_GATE) return 0;
            return 3; // a ram away from every gate
        }
        // As with rams, a ladder is ranked by wall points alone and falls to 3 away from them.
        if (engine instanceof Useable u && u.getUsage() == Useable.UsageType.CLIMB) {
            for (BlockPos p : wallPoints)
                if (Math.hypot(engine.m_20185_() - (p.m_123341_() + 0.5),
                        engine.m_20189_() - (p.m_123343_() + 0.5)) <= LADDER_AT_WALL) return 1;
            return 3;
        }
        return engine instanceof Shootable ? 2 : 3;
    }

    /** The best-ranked live engine in range, nearest first among equals; null if none. */
    public static Entity pick(Vec3 from, double range, java.util.List<? extends Entity> enemyEngines,
                              List<long[]> gates, List<BlockPos> wallPoints) {
        // Compared with range squared, so m_20238_ is taken as a squared distance here; the same
        // value breaks ties in rank.
        double r2 = range * range;
        // An empty list, or nothing alive in range, gives null. The rank is recomputed on every
        // comparison.
        return enemyEngines.stream()
                .filter(e -> e.m_6084_() && e.m_20238_(from) <= r2)
                .min(Comparator.<Entity>comparingInt(e -> rank(e, gates, wallPoints))
                        .thenComparingDouble(e -> e.m_20238_(from)))
                .orElse(null);
    }
}
