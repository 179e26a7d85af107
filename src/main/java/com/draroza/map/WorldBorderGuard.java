package com.draroza.map;

import com.draroza.Draroza;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.joml.Vector3f;

/**
 * Keeps survival and adventure players in the overworld inside the map.
 *
 * <p>Players past the edge are put back inside; players near it are warned,
 * and close to it they see a wall of red particles along the line.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class WorldBorderGuard {

    /**
     * Holds only static state and handlers, so it is never instantiated.
     */
    private WorldBorderGuard() {}

    /** The outer edges of the playable world, block x/z. */
    public static final int MIN_X = -4500, MAX_X = 8300;
    /**
     * All four bounds are inclusive, since outside() tests with strict < and >. The map is 8300 -
     * (-4500) = 12800 blocks wide and -8400 - (-17300) = 8900 deep.
     */
    public static final int MIN_Z = -17300, MAX_Z = -8400;

    /** An excised box, block x/z: positions in it count as outside (see {@link #inCarveOut}). */
    private static final int EX_MIN_X = 18000, EX_MIN_Z = 3000;
    private static final int EX_MAX_X = 40000, EX_MAX_Z = 20000;

    /** Checked every this many ticks. */
    private static final int CHECK_TICKS = 10;
    /** How far back inside the edge a wanderer is put. */
    private static final int PUSH_BACK = 64;
    /** A warning band in from the edge. */
    private static final int WARN_DIST = 220;

    /** Inside this the wall of red particles rises. */
    private static final int WALL_DIST = 130;

    /**
     * Only the server tick handler touches this. If it wraps past Integer.MAX_VALUE, the ten-tick
     * cadence shifts once and then carries on.
     */
    private static int tick = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires in two phases, and only END is counted, so each server tick
        // advances the counter once.
        if (event.phase != TickEvent.Phase.END) return;
        // At 20 ticks a second, this checks twice a second.
        if (++tick % CHECK_TICKS != 0) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;

        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p.m_7500_() || p.m_5833_()) continue;

            // Only this one dimension key is guarded; players in any other dimension are skipped.
            if (!p.m_9236_().m_46472_().equals(Level.f_46428_)) continue;

            // These are block coordinates, so the border is tested on the floored position.
            int x = p.m_20183_().m_123341_();
            int z = p.m_20183_().m_123343_();
            if (outside(x, z)) sendBack(p, x, z);
            else warnNearEdge(p, x, z);
        }
    }

    /**
     * Is {@code (x,z)} beyond the world's edge? True outside the map's box,
     * and inside the excised {@link #inCarveOut carve-out} box.
     */
    public static boolean outside(int x, int z) {
        return x < MIN_X || x > MAX_X || z < MIN_Z || z > MAX_Z
                || inCarveOut(x, z);
    }

    /**
     * Is {@code (x,z)} in the excised box, from {@code (18000, 3000)} to
     * {@code (40000, 20000)} inclusive?
     */
    private static boolean inCarveOut(int x, int z) {
        return x >= EX_MIN_X && x <= EX_MAX_X && z >= EX_MIN_Z && z <= EX_MAX_Z;
    }

    /** Which edge a point is nearest, and how far in blocks. */
    private record Edge(int dist, boolean xWall, int at) {}

    /** The nearer of two edges; on a distance tie {@code a} is kept. */
    private static Edge closer(Edge a, Edge b) {
        // Because a tie keeps a, call order decides ties in nearestEdge: west, then east, north,
        // south, then the seam.
        return b.dist() < a.dist() ? b : a;
    }

    /** The nearest of the four map edges, or the carve-out seam if that is nearer. */
    private static Edge nearestEdge(int x, int z) {
        // Inside the map every distance is positive. Past an edge that distance goes negative and
        // wins, e.g. x = -4600 gives west = -100.
        Edge best = new Edge(x - MIN_X, true, MIN_X);
        best = closer(best, new Edge(MAX_X - x, true, MAX_X));
        best = closer(best, new Edge(z - MIN_Z, false, MIN_Z));
        best = closer(best, new Edge(MAX_Z - z, false, MAX_Z));
        // The carve-out's seams: the west side, the north side, or its corner.
        if (x < EX_MIN_X && z >= EX_MIN_Z) {
            best = closer(best, new Edge(EX_MIN_X - x, true, EX_MIN_X));
        } else if (z < EX_MIN_Z && x >= EX_MIN_X) {
            best = closer(best, new Edge(EX_MIN_Z - z, false, EX_MIN_Z));
        } else if (x < EX_MIN_X && z < EX_MIN_Z) {
            // The straight-line distance is truncated, e.g. dx = 3, dz = 4 gives 5. The wall
            // follows the seam with the larger gap.
            int dx = EX_MIN_X - x, dz = EX_MIN_Z - z;
            best = closer(best, new Edge((int) Math.hypot(dx, dz), dx >= dz,
                    dx >= dz ? EX_MIN_X : EX_MIN_Z));
        }
        return best;
    }

    /** Lines describing the border and how far the given position is from it. */
    public static List<String> describe(int x, int z) {
        // This also works for positions outside the map, where the crossed edge reports a negative
        // distance.
        Edge e = nearestEdge(x, z);
        return List.of(
                "§6⚑ Edge of the known world",
                "  §7map §fx " + MIN_X + ".." + MAX_X + "  z " + MIN_Z + ".." + MAX_Z,
                "  §7checked every §f" + CHECK_TICKS + "§7 ticks · pushed §f" + PUSH_BACK
                        + "§7 back inside · warned at §f" + WARN_DIST + "§7 · wall at §f" + WALL_DIST,
                "  §7you §f" + x + ", " + z + (outside(x, z) ? " §cOUTSIDE" : " §ainside"),
                "  §7to the outer edges §fW " + (x - MIN_X) + "  E " + (MAX_X - x)
                        + "  N " + (z - MIN_Z) + "  S " + (MAX_Z - z),
                "  §7nearest §f" + e.dist() + "§7 blocks, the §f" + (e.xWall() ? "x = " : "z = ")
                        + e.at() + "§7 line");
    }

    private static void sendBack(ServerPlayer p, int x, int z) {
        // The target ends up 64 blocks inside, e.g. x = 8400 becomes 8236. A coordinate already in
        // range is unchanged, so the move is straight back across the crossed edge.
        int tx = clamp(x, MIN_X + PUSH_BACK, MAX_X - PUSH_BACK);
        int tz = clamp(z, MIN_Z + PUSH_BACK, MAX_Z - PUSH_BACK);
        // In the carve-out: move out past the nearer of its two seams.
        if (inCarveOut(tx, tz)) {
            int toWest = tx - (EX_MIN_X - PUSH_BACK);
            int toNorth = tz - (EX_MIN_Z - PUSH_BACK);
            // On a tie the player leaves by the west seam.
            if (toWest <= toNorth) tx = EX_MIN_X - PUSH_BACK;
            else tz = EX_MIN_Z - PUSH_BACK;
        }

        ServerLevel level = p.m_284548_();
        int ty = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, tx, tz);
        // The surface height is raised to one above the level's m_5736_ value whenever it comes
        // back lower.
        if (ty < level.m_5736_()) ty = level.m_5736_() + 1;

        // Move the mount along with its rider.
        Entity vehicle = p.m_20202_();
        if (vehicle != null) {
            vehicle.m_6021_(tx + 0.5, ty, tz + 0.5);
            // Velocity is zeroed as well, so momentum cannot carry the mount straight back out
            // before the next check.
            vehicle.m_20256_(Vec3.f_82478_);
        }
        // The player lands on the centre of the block.
        p.m_8999_(level, tx + 0.5, ty, tz + 0.5, p.m_146908_(), p.m_146909_());
        p.m_20256_(Vec3.f_82478_);

        p.m_5661_(Component.m_237113_(
                "§c⚠ The edge of the known world — you can sail no further."), true);
        Draroza.LOGGER.debug("[Draroza] border: returned {} from ({}, {}).",
                p.m_36316_().getName(), x, z);
    }

    private static void warnNearEdge(ServerPlayer p, int x, int z) {
        Edge e = nearestEdge(x, z);
        int d = e.dist();
        // Beyond 220 blocks from the nearest edge there is no message at all.
        if (d > WARN_DIST) return;
        // The colour follows the distance: 64 or less is red, 65 to 129 gold, 130 to 220 yellow.
        // At exactly 130 the text is yellow but the wall still shows.
        String colour = d < PUSH_BACK + 1 ? "§c" : d < WALL_DIST ? "§6" : "§e";
        p.m_5661_(Component.m_237113_(colour + "⚠ Edge of the known world — "
                + d + " blocks ahead. Turn back!"), true);
        if (d <= WALL_DIST) renderWall(p, x, z, e);
    }

    /**
     * The wall: red dust particles along the edge line, 24 blocks
     * to each side of the player, only where the line is a real transition
     * between inside and outside. Sent to the wanderer alone.
     */
    private static void renderWall(ServerPlayer p, int x, int z, Edge e) {
        ServerLevel level = p.m_284548_();
        DustParticleOptions dust = new DustParticleOptions(new Vector3f(1.0F, 0.12F, 0.12F), 1.6F);
        double y = p.m_20186_();
        boolean nearX = e.xWall();
        int edge = e.at();
        // This draws 25 columns, every second block from 24 behind the player to 24 ahead.
        for (int i = -24; i <= 24; i += 2) {
            int bx = nearX ? edge : x + i;
            int bz = nearX ? z + i : edge;
            // Only paint at the actual transition between inside and outside.
            if (nearX ? outside(bx - 1, bz) == outside(bx + 1, bz)
                    : outside(bx, bz - 1) == outside(bx, bz + 1)) continue;
            // The half-block offset sits only on the edge axis, so the dust centres on the line
            // itself.
            double px = nearX ? edge + 0.5 : x + i;
            double pz = nearX ? z + i : edge + 0.5;
            // Six puffs per column, from 2 below the feet to 8 above.
            for (int dy = -2; dy <= 8; dy += 2) {
                level.m_8624_(p, dust, true, px, y + dy, pz, 1, 0, 0, 0, 0);
            }
        }
    }

    /**
     * This assumes lo <= hi. With PUSH_BACK at 64, both map ranges stay non-empty.
     */
    private static int clamp(int v, int lo, int hi) { return Math.max(lo, Math.min(hi, v)); }

    /** Whether a block position lies inside the playable world. */
    public static boolean inBounds(BlockPos pos) { return !outside(pos.m_123341_(), pos.m_123343_()); }
}
