// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.navigation.PathNavigation (only what Draroza calls).
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

/**
 * A mob's navigation: a move order makes a path of block nodes on a straight line from the mob's
 * block to the goal, which the mob walks each tick over the flat ground; stop() drops it. A mob pressed
 * against a block keeps his path (a shut gate may open before him) until the stuck check gives it up.
 */
public class PathNavigation {
    protected final Mob mob;
    private Path path;
    private Vec3 goal;
    private double speed;
    /** Ticks walked since the mob last set out, and where he stood at the last stuck check. */
    private int walked;
    private Vec3 checkedAt;

    private static final int STUCK_CHECK = 100;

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
        if (m_26571_()) {   // setting out afresh: the stuck check counts from here
            walked = 0;
            checkedAt = mob.m_20182_();
        }
        this.path = new Path(nodes);
        this.goal = new Vec3(x, y, z);
        this.speed = speed;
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

    /**
     * One tick: the mob steps toward the goal in a straight line at its movement speed times the order's speed
     * (blocks a tick), facing his way and passing the path's nodes; the path is done once he stands there. A block
     * in his way holds him where he is with his path kept; every 100 ticks the stuck check gives the path up
     * when he has not gone a quarter of what his speed would have taken him since the last check.
     */
    public void tick() {
        if (m_26571_() || mob.m_20159_()) return;
        double dx = goal.f_82479_ - mob.m_20185_(), dz = goal.f_82481_ - mob.m_20189_();
        double left = Math.sqrt(dx * dx + dz * dz), step = mob.m_21133_(Attributes.f_22279_) * speed;
        double f = left <= step ? 1.0 : step / left;
        if (left > 0) mob.m_146922_((float) Math.toDegrees(Math.atan2(-dx, dz)));
        mob.m_6478_(MoverType.SELF, new Vec3(dx * f, 0.0, dz * f));
        if (++walked % STUCK_CHECK == 0) {
            double least = step * STUCK_CHECK / 4;
            if (mob.m_20182_().m_82557_(checkedAt) < least * least) {
                path = null;
                return;
            }
            checkedAt = mob.m_20182_();
        }
        if (mob.f_19862_) return;
        // The last node is passed only at the goal itself.
        while (!m_26571_() && (f == 1.0 || path.m_77399_() < path.m_77398_() - 1 && passed(path.m_77375_(path.m_77399_()))))
            path.advance();
    }

    /** He has reached the node's middle or gone beyond it on his way to the goal (one held at its face has not). */
    private boolean passed(Node n) {
        double nx = n.f_77271_ + 0.5, nz = n.f_77273_ + 0.5;
        return (mob.m_20185_() - nx) * (goal.f_82479_ - nx) + (mob.m_20189_() - nz) * (goal.f_82481_ - nz) >= 0;
    }
}
