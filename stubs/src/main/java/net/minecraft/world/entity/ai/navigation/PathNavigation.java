// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.navigation.PathNavigation (only what Draroza calls).
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * A mob's navigation: a move order makes a path of block nodes on a straight line from the mob's
 * block to the goal; stop() drops it. Nothing walks the mob along it in the stand-in.
 */
public class PathNavigation {
    protected final Mob mob;
    private Path path;

    public PathNavigation(Mob mob) {
        this.mob = mob;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        BlockPos from = mob.m_20183_();
        BlockPos to = BlockPos.m_274561_(x, y, z);
        int steps = Math.max(Math.abs(to.m_123341_() - from.m_123341_()),
            Math.max(Math.abs(to.m_123342_() - from.m_123342_()), Math.abs(to.m_123343_() - from.m_123343_())));
        List<Node> nodes = new ArrayList<>();
        for (int i = 0; i <= steps; i++) {
            double f = steps == 0 ? 1.0 : (double) i / steps;
            nodes.add(new Node((int) Math.round(from.m_123341_() + (to.m_123341_() - from.m_123341_()) * f),
                (int) Math.round(from.m_123342_() + (to.m_123342_() - from.m_123342_()) * f),
                (int) Math.round(from.m_123343_() + (to.m_123343_() - from.m_123343_()) * f)));
        }
        this.path = new Path(nodes);
        return true;
    }

    public boolean m_5624_(Entity target, double speed) {
        return m_26519_(target.m_20185_(), target.m_20186_(), target.m_20189_(), speed);
    }

    public void m_26573_() {
        this.path = null;
    }

    public boolean m_26571_() {
        return path == null || path.m_77399_() >= path.m_77398_();
    }

    public Path m_26570_() {
        return path;
    }
}
