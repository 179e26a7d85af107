package com.draroza.siege;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.PriorityQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;

/**
 * A small grid A* over walkable ground. It is bounded to a window around the two endpoints and
 * lazily caches block classes per block, so planning costs a limited number of probes.
 *
 * The route it returns is a list of waypoints to steer through directly.
 */
public final class Route {

    public static final int NONE = Integer.MIN_VALUE;

    private static final int MARGIN = 28;
    private static final int MAX_NODES = 24000;

    /** Clearance profile the bot needs in order to walk through. */
    public record Size(int half, int height) {
        public static final Size RAM = new Size(2, 3);
        public static final Size LADDER = new Size(1, 3);
    }

    private Route() {}

    /**
     * Plans a walkable route from {@code from} to within {@code tol} of {@code to}.
     *
     * @param narrowNear within this distance of the goal the footprint narrows to at most one
     *                   block either side ({@code half=1}).
     * @return the waypoints, or null when no route is found in the window.
     */
    public static List<BlockPos> plan(ServerLevel l, BlockPos from, BlockPos to,
                                      Size size, double tol, double narrowNear) {
        Grid g = new Grid(l, from, to);
        int sy = g.ground(from.m_123341_(), from.m_123343_(), from.m_123342_());
        // With no standing spot near from, the search starts at from's own Y.
        if (sy == NONE) sy = from.m_123342_();

        int w = g.w, d = g.d, n = w * d;
        float[] gs = new float[n];
        Arrays.fill(gs, Float.MAX_VALUE);
        int[] parent = new int[n];
        int[] ys = new int[n];
        boolean[] closed = new boolean[n];

        int start = g.idx(from.m_123341_(), from.m_123343_());
        if (start < 0) return null;
        gs[start] = 0f;
        ys[start] = sy;
        parent[start] = -1;

        // Each entry is {f, node index}; the index rides as a float, which holds integers exactly
        // only up to 16,777,216, so w * d must stay below that.
        PriorityQueue<float[]> open = new PriorityQueue<>((a, b) -> Float.compare(a[0], b[0]));
        open.add(new float[]{h(from.m_123341_(), from.m_123343_(), to), start});

        int opened = 0;
        int goal = -1;
        int[][] steps = {{1,0},{-1,0},{0,1},{0,-1},{1,1},{1,-1},{-1,1},{-1,-1}};

        // Hitting the expansion cap leaves goal at -1, so the call returns null.
        while (!open.isEmpty() && opened < MAX_NODES) {
            int cur = (int) open.poll()[1];
            // Improved nodes are pushed again rather than updated, so stale copies are popped
            // later and dropped here.
            if (closed[cur]) continue;
            closed[cur] = true;
            opened++;
            int cx = g.x0 + cur % w, cz = g.z0 + cur / w;
            int cy = ys[cur];

            // The goal test runs on pop and ignores Y, so any column within tol horizontally ends
            // the search.
            if (Math.hypot(cx - to.m_123341_(), cz - to.m_123343_()) <= tol) { goal = cur; break; }

            for (int[] s : steps) {
                int nx = cx + s[0], nz = cz + s[1];
                int ni = g.idx(nx, nz);
                if (ni < 0 || closed[ni]) continue;
                int ny = g.ground(nx, nz, cy);
                if (ny == NONE) continue;
                // Only walk, step up one and fall at most three.
                if (ny > cy + 1 || ny < cy - 3) continue;
                int half = Math.hypot(nx - to.m_123341_(), nz - to.m_123343_()) <= narrowNear
                        ? Math.min(1, size.half()) : size.half();
                if (!g.clear(nx, ny, nz, half, size.height())) continue;
                // A diagonal move also needs both side-by-side orthogonal cells clear at the
                // higher of the two stand heights, so the footprint never cuts a corner.
                if (s[0] != 0 && s[1] != 0 && (!g.clear(cx + s[0], Math.max(cy, ny), cz, half, size.height())
                        || !g.clear(cx, Math.max(cy, ny), cz + s[1], half, size.height()))) continue;

                // Example: a diagonal step up one block into water costs 1.414 + 0.6 + 4 = 6.014.
                float cost = (s[0] != 0 && s[1] != 0 ? 1.414f : 1f)
                        + 0.6f * Math.abs(ny - cy)
                        + (g.wet(nx, ny, nz) ? 4f : 0f); // steer round water
                float ng = gs[cur] + cost;
                // Only one Y is kept per column, so a column reached at two levels keeps whichever
                // was cheaper.
                if (ng >= gs[ni]) continue;
                gs[ni] = ng;
                ys[ni] = ny;
                parent[ni] = cur;
                open.add(new float[]{ng + h(nx, nz, to), ni});
            }
        }

        if (goal < 0) return null;
        List<BlockPos> raw = new ArrayList<>();
        for (int c = goal; c >= 0; c = parent[c]) {
            raw.add(new BlockPos(g.x0 + c % w, ys[c], g.z0 + c / w));
        }
        Collections.reverse(raw);
        return thin(raw);
    }

    private static float h(int x, int z, BlockPos to) {
        int dx = Math.abs(x - to.m_123341_()), dz = Math.abs(z - to.m_123343_());
        // Octile distance, e.g. dx=5, dz=3 gives 5 + 0.414*3 = 6.24, never more than the cheapest
        // step cost along that offset.
        return (float) (Math.max(dx, dz) + 0.414 * Math.min(dx, dz));
    }

    /**
     * Keeps a waypoint where the heading changes, every few blocks on a straight, and wherever the
     * height changes, so the bot walks a straight line between waypoints instead of zig-zagging the
     * grid's diagonals.
     */
    private static List<BlockPos> thin(List<BlockPos> raw) {
        List<BlockPos> out = new ArrayList<>();
        int lastDx = 0, lastDz = 0;
        int since = 0;
        for (int i = 1; i < raw.size(); i++) {
            BlockPos a = raw.get(i - 1), b = raw.get(i);
            int dx = b.m_123341_() - a.m_123341_();
            int dz = b.m_123343_() - a.m_123343_();
            boolean turn = (i > 1) && (dx != lastDx || dz != lastDz);
            since++;
            if (turn || since >= 5 || b.m_123342_() != a.m_123342_()) {
                // The last node is always appended below, so the step into it never adds its
                // predecessor; the first node is only kept if the first step changes height.
                if (i < raw.size() - 1) {
                    out.add(a);
                    since = 0;
                }
            }
            lastDx = dx;
            lastDz = dz;
        }
        if (!raw.isEmpty()) out.add(raw.get(raw.size() - 1));
        return out;
    }

    /** Convenience: the ground Y at a column near {@code nearY}. */
    public static int groundAt(ServerLevel l, int x, int z, int nearY) {
        // Even a one-column grid is 57 x 57 x 34 = 110,466 cells because of MARGIN.
        return new Grid(l, new BlockPos(x, nearY, z), new BlockPos(x, nearY, z)).ground(x, z, nearY);
    }

    /** Lazily read block classes for the planning window. */
    static final class Grid {
        final ServerLevel l;
        final int x0, z0, y0, w, d, hgt;
        final byte[] cell; // 0 unknown, 1 free, 2 solid, 3 water, 4 blocked (lava, unloaded or outside)

        Grid(ServerLevel l, BlockPos from, BlockPos to) {
            this.l = l;
            x0 = Math.min(from.m_123341_(), to.m_123341_()) - MARGIN;
            z0 = Math.min(from.m_123343_(), to.m_123343_()) - MARGIN;
            w = Math.abs(from.m_123341_() - to.m_123341_()) + MARGIN * 2 + 1;
            d = Math.abs(from.m_123343_() - to.m_123343_()) + MARGIN * 2 + 1;
            // Y window runs 16 below the lower endpoint to 17 above the higher one.
            y0 = Math.min(from.m_123342_(), to.m_123342_()) - 16;
            hgt = Math.abs(from.m_123342_() - to.m_123342_()) + 34;
            cell = new byte[w * d * hgt];
        }

        int idx(int x, int z) {
            int i = x - x0, k = z - z0;
            return i < 0 || k < 0 || i >= w || k >= d ? -1 : k * w + i;
        }

        byte read(int x, int y, int z) {
            int i = x - x0, k = z - z0, j = y - y0;
            if (i < 0 || k < 0 || j < 0 || i >= w || k >= d || j >= hgt) return 4;
            // Cells are laid out Y-major, then Z, then X.
            int at = (j * d + k) * w + i;
            byte c = cell[at];
            if (c != 0) return c;
            LevelChunk ch = l.m_7726_().m_7131_(x >> 4, z >> 4);
            // A null chunk is cached as blocked for the rest of this plan.
            if (ch == null) { c = 4; cell[at] = c; return c; }
            BlockPos p = new BlockPos(x, y, z);
            BlockState st = ch.m_8055_(p);
            FluidState fl = st.m_60819_();
            if (fl.m_205070_(FluidTags.f_13132_)) c = 4;
            else if (!st.m_60812_(l, p).m_83281_()) c = 2;
            else c = fl.m_205070_(FluidTags.f_13131_) ? (byte) 3 : 1;
            cell[at] = c;
            return c;
        }

        /**
         * Water counts as passable for clearance, only priced higher in the cost.
         */
        boolean free(int x, int y, int z) { byte c = read(x,y,z); return c == 1 || c == 3; }
        boolean solid(int x, int y, int z) { return read(x,y,z) == 2; }
        boolean wet(int x, int y, int z) { return read(x,y,z) == 3; }

        /** Standing Y at a column: tries {@code ref}, one above, then up to three below; NONE if none fits. */
        int ground(int x, int z, int ref) {
            // Prefers the same level, then a step up, then the shortest fall.
            for (int y : new int[]{ref, ref + 1, ref - 1, ref - 2, ref - 3}) {
                // Rejects standing where both feet and head cells are water, i.e. water two deep.
                if (solid(x, y - 1, z) && free(x, y, z) && free(x, y + 1, z)
                        && !(wet(x, y, z) && wet(x, y + 1, z))) return y;
            }
            return NONE;
        }

        /** A {@code height}-tall column over a {@code half}-wide footprint is clear at the stand height. */
        boolean clear(int x, int y, int z, int half, int height) {
            for (int dx = -half; dx <= half; dx++)
                for (int dz = -half; dz <= half; dz++)
                    for (int k = 0; k < height; k++)
                        if (!free(x + dx, y + k, z + dz)) return false;
            return true;
        }
    }
}
