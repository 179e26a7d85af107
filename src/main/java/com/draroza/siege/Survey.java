package com.draroza.siege;

import com.draroza.command.Orders;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

/**
 * Surveys a claim for the walls standing in it: which columns are wall, where a man can walk
 * along them, the gateways through them, and where ladders can be set against them.
 * <p>
 * A wall is built blocks standing well above the ground around them, thin one way and long
 * another. Natural blocks (see {@link #natural}) never count as wall.
 */
public final class Survey {
    private Survey() {}

    public static final int RAISE = 3;                  // this much taller than the ground around it
    private static final int THIN = 5;                  // raised no thicker than this in its thinnest direction
    private static final int LONG = 8;                  // raised at least this far one way
    private static final int GROUND_R = 4;              // what the ground around a block is taken to be
    private static final int MIN_WALL = 16;             // a wall of fewer columns than this is dropped
    public static final int LADDER_MIN = 3, LADDER_MAX = 8;    // wall heights a ladder is set against

    /** Spacing of the points along a walk. */
    private static final int STEP = 4;
    /** Distance between neighbouring walk points beyond which a walk is split. */
    private static final int GAP = 10;

    /**
     * A sentinel for columns not scanned. It is checked before any subtraction, since taking from
     * it would overflow.
     */
    public static final int UNKNOWN = Integer.MIN_VALUE;

    /** A path along the top of a wall; {@code loop} when it closes on itself. */
    public record Walk(List<BlockPos> points, boolean loop) {}

    /** Where a ladder goes: its base, the block at the wall's foot, and the wall top it reaches. */
    public record LadderSpot(BlockPos base, BlockPos face, BlockPos top, float yaw, int height, int ox, int oz,
            double score) {}

    /** The reconnaissance of one claim. Columns are (z - z0) * w + (x - x0). */
    public static final class Result {
        public int x0, z0, w, d;
        public int[] top;            // y above the column's topmost block — ground, wall and all
        public int[] ground;         // the lowest top within GROUND_R of the column
        public byte[] colour;        // map colour index * 4 + shade, 0 where the column was not scanned
        public final BitSet wall = new BitSet();  // the columns that are wall
        public int[] walkY;          // UNKNOWN outside the wall, and where there is nowhere to stand
        public final List<Walk> walks = new ArrayList<>();            // where a man walks the wall
        public final List<long[]> gateways = new ArrayList<>();       // gateways found by GateWorks
        public final List<LadderSpot> ladders = new ArrayList<>();    // places sappers can scale
        public int known;            // how many columns were scanned

        /**
         * Row-major by z. With w 10, (x0 + 3, z0 + 2) is column 23.
         */
        public int idx(int x, int z) { return (z - z0) * w + (x - x0); }
        public boolean in(int x, int z) { return x >= x0 && x < x0 + w && z >= z0 && z < z0 + d; }
        public int topAt(int x, int z) { return in(x, z) ? top[idx(x, z)] : UNKNOWN; }
        public boolean isWall(int x, int z) { return in(x, z) && wall.get(idx(x, z)); }
    }

    /** Scans using the heightmaps, with no ceiling. */
    public static Result scan(ServerLevel l, int x0, int z0, int x1, int z1, int cx, int cz) {
        return scan(l, x0, z0, x1, z1, cx, cz, Integer.MAX_VALUE);
    }

    public static Result scan(ServerLevel l, int x0, int z0, int x1, int z1, int cx, int cz, int ceiling) {
        Result r = new Result();
        r.x0 = x0; r.z0 = z0;
        // x1 and z1 are exclusive. Width and depth are at least 1, so the arrays are never empty.
        r.w = Math.max(1, x1 - x0);
        r.d = Math.max(1, z1 - z0);
        int n = r.w * r.d;
        r.top = new int[n];
        r.ground = new int[n];
        r.colour = new byte[n];
        r.walkY = new int[n];
        Arrays.fill(r.top, UNKNOWN);
        Arrays.fill(r.walkY, UNKNOWN);
        int[] shade = new int[n];
        Arrays.fill(shade, UNKNOWN);
        boolean[] built = new boolean[n];

        // Column tops and map colours, from loaded chunks only.
        int chunkMinX = x0 >> 4, chunkMaxX = (x1 - 1) >> 4;
        int chunkMinZ = z0 >> 4, chunkMaxZ = (z1 - 1) >> 4;
        for (int ccx = chunkMinX; ccx <= chunkMaxX; ccx++) {
            for (int ccz = chunkMinZ; ccz <= chunkMaxZ; ccz++) {
                LevelChunk ch = l.m_7726_().m_7131_(ccx, ccz);
                if (ch == null) continue;
                int baseX = ccx << 4, baseZ = ccz << 4;
                for (int x = Math.max(x0, baseX); x < Math.min(x1, baseX + 16); x++) {
                    for (int z = Math.max(z0, baseZ); z < Math.min(z1, baseZ + 16); z++) {
                        int i = r.idx(x, z);
                        int h, hc;
                        if (ceiling != Integer.MAX_VALUE) {
                            // Below a ceiling: the highest block under it that blocks motion or
                            // holds a fluid.
                            h = l.m_141937_();
                            // The search stops above the level's minimum. If nothing is found, h
                            // stays at that minimum. hc equals h, so the colour comes from the
                            // same block as the top.
                            for (int y = ceiling; y > l.m_141937_(); y--) {
                                BlockState b = ch.m_8055_(new BlockPos(x, y, z));
                                if (b.m_280555_() || !b.m_60819_().m_76178_()) { h = y + 1; break; }
                            }
                            hc = h;
                        } else {
                            // h leaves out leaves, so trees never read as raised. hc counts them,
                            // so the map colour shows the canopy.
                            h = ch.m_5885_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
                            hc = ch.m_5885_(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15) + 1;
                        }
                        r.top[i] = h;
                        shade[i] = hc;
                        // Whether the topmost block was built rather than part of the land.
                        BlockPos tp = new BlockPos(x, h - 1, z);
                        BlockState st = ch.m_8055_(tp);
                        built[i] = !natural(st);
                        BlockPos cp = new BlockPos(x, hc - 1, z);
                        MapColor mc = ch.m_8055_(cp).m_284242_(l, cp);
                        // The shade goes in the low two bits and is overwritten below. Colour
                        // index 7 stores 29 here, then 28, 29 or 30 once shaded. A scanned column
                        // is never 0 before shading, so the skip below spares only unscanned
                        // columns.
                        r.colour[i] = (byte) (mc.f_283805_ * 4 + 1);   // flat; shaded just below
                        r.known++;
                    }
                }
            }
        }

        // Shade each column against its northern neighbour, as maps do.
        for (int z = z0; z < z0 + r.d; z++) {
            for (int x = x0; x < x0 + r.w; x++) {
                int i = r.idx(x, z);
                if (shade[i] == UNKNOWN || r.colour[i] == 0) continue;
                int north = z > z0 ? shade[r.idx(x, z - 1)] : UNKNOWN;
                // 2 when higher than the column to the north, 0 when lower, 1 when level or when
                // there is no scanned column to the north.
                int b = north == UNKNOWN ? 1 : shade[i] > north ? 2 : shade[i] < north ? 0 : 1;
                r.colour[i] = (byte) ((r.colour[i] & 0xFC) | b);
            }
        }

        // What stands each column's ground: the lowest top within GROUND_R.
        int[] rowMin = new int[n];
        // The lowest top within a 9-by-9 square, taken rows first and then columns, so each column
        // costs 18 reads instead of 81. Unscanned tops are skipped. Ground is UNKNOWN only when
        // the whole square is unscanned.
        for (int z = 0; z < r.d; z++) {
            for (int x = 0; x < r.w; x++) {
                int m = Integer.MAX_VALUE;
                for (int k = Math.max(0, x - GROUND_R); k <= Math.min(r.w - 1, x + GROUND_R); k++) {
                    int t = r.top[z * r.w + k];
                    if (t != UNKNOWN && t < m) m = t;
                }
                rowMin[z * r.w + x] = m;
            }
        }
        for (int z = 0; z < r.d; z++) {
            for (int x = 0; x < r.w; x++) {
                int m = Integer.MAX_VALUE;
                for (int k = Math.max(0, z - GROUND_R); k <= Math.min(r.d - 1, z + GROUND_R); k++) {
                    m = Math.min(m, rowMin[k * r.w + x]);
                }
                r.ground[z * r.w + x] = m == Integer.MAX_VALUE ? UNKNOWN : m;
            }
        }

        // ---- Wall columns: built, at least RAISE above the ground around them, no thicker than
        // THIN in one direction and at least LONG in another.
        boolean[] raised = new boolean[n];
        for (int i = 0; i < n; i++)
            raised[i] = r.top[i] != UNKNOWN && r.ground[i] != UNKNOWN && built[i]
                      && r.top[i] - r.ground[i] >= RAISE;

        // The diagonals let a wall running at 45 degrees measure thin across itself. Along x or z
        // alone it would measure thick both ways.
        int[][] dirs = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};
        int[][] run = new int[dirs.length][];
        for (int k = 0; k < dirs.length; k++) run[k] = runs(r, raised, dirs[k][0], dirs[k][1]);
        BitSet seed = new BitSet(n);
        for (int i = 0; i < n; i++) {
            if (!raised[i]) continue;
            int lo = Integer.MAX_VALUE, hi = 0;
            for (int[] rr : run) { lo = Math.min(lo, rr[i]); hi = Math.max(hi, rr[i]); }
            // Thin in at least one direction and long in at least one. A 2-by-20 strip gives lo 2
            // and hi 20 and seeds. A solid 10-by-10 block gives lo 10 and never seeds, though
            // growth can still reach it.
            if (lo <= THIN && hi >= LONG) seed.set(i);
        }

        // Grow the seeds into neighbouring raised columns, up to four steps out.
        ArrayDeque<int[]> q = new ArrayDeque<>();
        BitSet wall = (BitSet) seed.clone();
        for (int i = seed.nextSetBit(0); i >= 0; i = seed.nextSetBit(i + 1)) q.add(new int[]{i, 0});
        while (!q.isEmpty()) {
            int[] e = q.poll();
            // Growth is breadth-first, so e[1] is the fewest steps from a seed. A column is
            // claimed once, by its nearest seed, and growth stops four steps out.
            if (e[1] >= 4) continue;
            int x = e[0] % r.w, z = e[0] / r.w;
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                int nx = x + dx, nz = z + dz;
                if (nx < 0 || nz < 0 || nx >= r.w || nz >= r.d) continue;
                int j = nz * r.w + nx;
                if (wall.get(j) || !raised[j]) continue;
                wall.set(j);
                q.add(new int[]{j, e[1] + 1});
            }
        }

        List<List<Integer>> comps = components(r, wall);
        // Walls of fewer than MIN_WALL columns are dropped before any walk or ladder is found.
        // Components are 8-connected.
        comps.removeIf(c -> c.size() < MIN_WALL);
        for (List<Integer> c : comps) for (int i : c) r.wall.set(i);

        // Where a man stands on each wall column: the highest standable spot within RAISE of
        // its top.
        for (int i = r.wall.nextSetBit(0); i >= 0; i = r.wall.nextSetBit(i + 1)) {
            int x = r.x0 + i % r.w, z = r.z0 + i / r.w;
            // Tries four heights, from standing on the top block down to three below it. walkY
            // stays UNKNOWN when none will do.
            for (int y = r.top[i]; y >= r.top[i] - 3; y--) {
                if (standable(l, x, y, z)) { r.walkY[i] = y; break; }
            }
        }
        for (List<Integer> c : comps) r.walks.addAll(walks(r, c));

        // Every gate block in the claim, from just below the ground to a ladder's height above
        // it; GateWorks groups them into gateways.
        List<Long> gates = new ArrayList<>();
        for (int z = r.z0; z < r.z0 + r.d; z++) for (int x = r.x0; x < r.x0 + r.w; x++) {
            int i = r.idx(x, z);
            if (r.top[i] == UNKNOWN) continue;
            // Where the ground is unknown, the scan is measured from the column's own top.
            int g = r.ground[i] == UNKNOWN ? r.top[i] : r.ground[i];
            // This reaches at least the column top, and at least the highest ladder height above
            // ground.
            int yTop = Math.max(r.top[i], g + LADDER_MAX);
            for (int y = g - 2; y <= yTop; y++) {
                BlockPos p = new BlockPos(x, y, z);
                if (GateWorks.isGate(l.m_8055_(p))) gates.add(p.m_121878_());
            }
        }
        r.gateways.addAll(GateWorks.gateways(gates));

        ladders(l, r, cx, cz);
        return r;
    }

    /** For each direction and each raised column: how far the raised ground runs through it. */
    private static int[] runs(Result r, boolean[] raised, int dx, int dz) {
        int n = r.w * r.d;
        int[] fwd = new int[n], back = new int[n], out = new int[n];
        // One pass forward, one back; each counts the raised run ending at a column, so the
        // scan order follows the direction to have the previous column already counted.
        for (int s = 0; s < 2; s++) {
            int sx = s == 0 ? dx : -dx, sz = s == 0 ? dz : -dz;
            int[] acc = s == 0 ? fwd : back;
            // For a negative step the scan runs backwards, so the previous column, x - sx and z -
            // sz, is always counted first. A previous column outside the claim counts as 0, so
            // runs stop at the claim's edge.
            for (int z = sz >= 0 ? 0 : r.d - 1; z != (sz >= 0 ? r.d : -1); z += sz >= 0 ? 1 : -1) {
                for (int x = sx >= 0 ? 0 : r.w - 1; x != (sx >= 0 ? r.w : -1); x += sx >= 0 ? 1 : -1) {
                    int i = z * r.w + x;
                    if (!raised[i]) { acc[i] = 0; continue; }
                    int px = x - sx, pz = z - sz;
                    acc[i] = 1 + (px >= 0 && pz >= 0 && px < r.w && pz < r.d ? acc[pz * r.w + px] : 0);
                }
            }
        }
        // Each pass counts the column itself, so one is taken off. In a run of five, the second
        // column has fwd 2 and back 4, giving 5.
        for (int i = 0; i < n; i++) out[i] = raised[i] ? fwd[i] + back[i] - 1 : 0;
        return out;
    }

    private static List<List<Integer>> components(Result r, BitSet set) {
        List<List<Integer>> out = new ArrayList<>();
        BitSet seen = new BitSet();
        for (int s = set.nextSetBit(0); s >= 0; s = set.nextSetBit(s + 1)) {
            if (seen.get(s)) continue;
            List<Integer> comp = new ArrayList<>();
            ArrayDeque<Integer> q = new ArrayDeque<>();
            q.add(s); seen.set(s);
            while (!q.isEmpty()) {
                int i = q.poll(); comp.add(i);
                int x = i % r.w, z = i / r.w;
                for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
                    int nx = x + dx, nz = z + dz;
                    if (nx < 0 || nz < 0 || nx >= r.w || nz >= r.d) continue;
                    int j = nz * r.w + nx;
                    if (!set.get(j) || seen.get(j)) continue;
                    seen.set(j); q.add(j);
                }
            }
            out.add(comp);
        }
        return out;
    }

    /** Walks along one wall: round it when it is a ring, otherwise along its long axis. */
    private static List<Walk> walks(Result r, List<Integer> comp) {
        List<int[]> tiles = new ArrayList<>();
        for (int i : comp)
            if (r.walkY[i] != UNKNOWN) tiles.add(new int[]{r.x0 + i % r.w, r.walkY[i], r.z0 + i / r.w});
        List<Walk> out = new ArrayList<>();
        // With fewer than 8 standable tiles the wall gets no walk.
        if (tiles.size() < 8) return out;
        double mx = 0, mz = 0;
        for (int[] t : tiles) { mx += t[0] + 0.5; mz += t[2] + 0.5; }
        double cxm = mx / tiles.size(), czm = mz / tiles.size();
        // A ring: hollow at its centre, reaching round most of the sixteen sectors, and wide enough.
        boolean[] sector = new boolean[16];
        double meanR = 0;
        for (int[] t : tiles) {
            double a = Math.atan2(t[2] + 0.5 - czm, t[0] + 0.5 - cxm);
            // An angle of exactly pi gives 16, and & 15 wraps it to sector 0, the same direction
            // as -pi.
            sector[(int) Math.floor((a + Math.PI) / (2 * Math.PI) * 16) & 15] = true;
            meanR += Math.hypot(t[0] + 0.5 - cxm, t[2] + 0.5 - czm);
        }
        meanR /= tiles.size();
        int covered = 0;
        for (boolean b : sector) if (b) covered++;
        boolean hollow = !r.isWall((int) Math.floor(cxm), (int) Math.floor(czm));
        List<BlockPos> pts = new ArrayList<>();
        // A ring needs its centroid column to be not wall, 13 of the 16 sectors reached, and a
        // mean radius of at least 6.
        boolean ring = hollow && covered >= 13 && meanR >= 6;
        if (ring) {
            // One point per angular bin, about STEP blocks apart round the ring.
            int bins = Math.max(8, (int) Math.round(2 * Math.PI * meanR / STEP));
            List<List<int[]>> byBin = new ArrayList<>();
            for (int b = 0; b < bins; b++) byBin.add(new ArrayList<>());
            for (int[] t : tiles) {
                double a = Math.atan2(t[2] + 0.5 - czm, t[0] + 0.5 - cxm);
                int b = (int) Math.floor((a + Math.PI) / (2 * Math.PI) * bins);
                // The clamp catches an angle of exactly pi, which would index bins.
                byBin.get(Math.min(bins - 1, Math.max(0, b))).add(t);
            }
            for (List<int[]> bin : byBin) {
                if (bin.isEmpty()) { pts.add(null); continue; }
                // The median radius keeps the point in the middle of the wall's thickness.
                pts.add(median(bin, t -> Math.hypot(t[0] + 0.5 - cxm, t[2] + 0.5 - czm)));
            }
        } else {
            // The principal axis of the tiles, binned every STEP blocks along it.
            double sxx = 0, szz = 0, sxz = 0;
            for (int[] t : tiles) {
                double dx = t[0] + 0.5 - cxm, dz = t[2] + 0.5 - czm;
                sxx += dx * dx; szz += dz * dz; sxz += dx * dz;
            }
            // Half the angle of the covariance gives the long axis of the tiles.
            double ang = 0.5 * Math.atan2(2 * sxz, sxx - szz);
            double ux = Math.cos(ang), uz = Math.sin(ang);
            double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
            for (int[] t : tiles) {
                double p = (t[0] + 0.5 - cxm) * ux + (t[2] + 0.5 - czm) * uz;
                lo = Math.min(lo, p); hi = Math.max(hi, p);
            }
            // An extent of 30 along the axis gives ceil(7.5) + 1 = 9 bins. There are never fewer
            // than 2.
            int bins = Math.max(2, (int) Math.ceil((hi - lo) / STEP) + 1);
            List<List<int[]>> byBin = new ArrayList<>();
            for (int b = 0; b < bins; b++) byBin.add(new ArrayList<>());
            for (int[] t : tiles) {
                double p = (t[0] + 0.5 - cxm) * ux + (t[2] + 0.5 - czm) * uz;
                byBin.get(Math.min(bins - 1, (int) Math.floor((p - lo) / STEP))).add(t);
            }
            for (List<int[]> bin : byBin) {
                if (bin.isEmpty()) { pts.add(null); continue; }
                // Ordering by offset across the axis keeps the point mid-thickness.
                pts.add(median(bin, t -> -(t[0] + 0.5 - cxm) * uz + (t[2] + 0.5 - czm) * ux));
            }
        }
        // Split at empty bins and at gaps wider than GAP.
        List<List<BlockPos>> runs = new ArrayList<>();
        List<BlockPos> cur = new ArrayList<>();
        for (BlockPos p : pts) {
            // An empty bin or a step wider than GAP ends the current run. A run of a single point
            // is dropped.
            if (p == null || !cur.isEmpty() && flat(cur.get(cur.size() - 1), p) > GAP) {
                if (cur.size() >= 2) runs.add(cur);
                cur = new ArrayList<>();
                if (p == null) continue;
            }
            cur.add(p);
        }
        if (cur.size() >= 2) runs.add(cur);
        // A closed loop needs a ring, a single run, no empty bin, and ends no more than GAP apart.
        if (ring && runs.size() == 1 && pts.stream().noneMatch(Objects::isNull)
                && flat(runs.get(0).get(0), runs.get(0).get(runs.get(0).size() - 1)) <= GAP) {
            out.add(new Walk(runs.get(0), true));
            return out;
        }
        // Round a ring, the last run and the first may meet across the seam.
        if (ring && runs.size() >= 2
                && flat(runs.get(runs.size() - 1).get(runs.get(runs.size() - 1).size() - 1), runs.get(0).get(0)) <= GAP) {
            // The last run is put before the first so the points keep going the same way round.
            List<BlockPos> joined = new ArrayList<>(runs.remove(runs.size() - 1));
            joined.addAll(runs.remove(0));
            runs.add(0, joined);
        }
        for (List<BlockPos> w : runs) if (w.size() >= 2) out.add(new Walk(w, false));
        return out;
    }

    /** The tile in the middle of a bin, ordered by {@code key}. */
    private static BlockPos median(List<int[]> bin, ToDoubleFunction<int[]> key) {
        // Sorts the bin in place. For an even size this takes the upper of the two middle tiles.
        bin.sort(Comparator.comparingDouble(key));
        int[] t = bin.get(bin.size() / 2);
        return new BlockPos(t[0], t[1], t[2]);
    }

    /** Horizontal distance between two positions. */
    private static double flat(BlockPos a, BlockPos b) {
        return Math.hypot(a.m_123341_() - b.m_123341_(), a.m_123343_() - b.m_123343_());
    }

    // ---- Ladders: where a wall rises above what stands at its foot.

    /** Picks ladder spots on the outside of the walls: at most 12, none within 10 blocks of another. */
    private static void ladders(ServerLevel l, Result r, int cx, int cz) {
        List<LadderSpot> found = new ArrayList<>();
        Direction[] outs = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        for (int i = r.wall.nextSetBit(0); i >= 0; i = r.wall.nextSetBit(i + 1)) {
            if (r.walkY[i] == UNKNOWN) continue;
            int x = r.x0 + i % r.w, z = r.z0 + i / r.w;
            for (Direction o : outs) {
                // The outside is the way away from the claim's heart.
                if (((x + 0.5 - cx) * o.m_122429_() + (z + 0.5 - cz) * o.m_122431_()) <= 0) continue;
                int fx = x + o.m_122429_(), fz = z + o.m_122431_();
                if (!r.in(fx, fz) || r.isWall(fx, fz) || r.topAt(fx, fz) == UNKNOWN) continue;
                int gy = r.topAt(fx, fz), h = r.walkY[i] - gy;
                if (h < LADDER_MIN || h > LADDER_MAX) continue;
                // The ladder's base stands back from the wall, further for a taller wall.
                int dist = Math.max(2, h - 2);
                int bx = x + o.m_122429_() * (dist + 1), bz = z + o.m_122431_() * (dist + 1);
                if (!r.in(bx, bz) || r.isWall(bx, bz)) continue;
                int by = Orders.footing(l, bx, bz, gy);
                // The base must stand within 2 blocks of the height at the wall's foot.
                if (by == Orders.NO_FOOTING || Math.abs(by - gy) > 2) continue;
                // No fluid between the wall and the base, nor just under it.
                boolean wet = false;
                for (int k = 1; k <= dist + 1 && !wet; k++) {
                    BlockPos p = new BlockPos(x + o.m_122429_() * k, gy, z + o.m_122431_() * k);
                    wet = !l.m_6425_(p).m_76178_() || !l.m_6425_(p.m_7495_()).m_76178_();
                }
                if (wet) continue;
                // Score, lower first: the climb, and more near a gateway.
                double score = h;
                for (long[] g : r.gateways) {
                    BlockPos gp = GateWorks.foot(g);
                    if (Math.hypot(gp.m_123341_() - x, gp.m_123343_() - z) < 10) { score += 6; break; }
                }
                // EAST gives 90, NORTH 0, WEST -90 and SOUTH -180.
                float yaw = (float)(Math.toDegrees(Math.atan2(-o.m_122431_(), -o.m_122429_())) - 90);
                found.add(new LadderSpot(new BlockPos(bx, by, bz), new BlockPos(fx, gy, fz),
                    new BlockPos(x, r.walkY[i], z), yaw, h, o.m_122429_(), o.m_122431_(), score));
            }
        }
        // This sort is stable, so equal scores keep wall-scan order. Spacing is checked against
        // the tops already taken, cheapest first.
        found.sort(Comparator.comparingDouble(LadderSpot::score));
        for (LadderSpot s : found) {
            boolean close = false;
            for (LadderSpot t : r.ladders)
                if (Math.hypot(t.top().m_123341_() - s.top().m_123341_(), t.top().m_123343_() - s.top().m_123343_()) < 10) { close = true; break; }
            if (!close) r.ladders.add(s);
            if (r.ladders.size() >= 12) break;
        }
    }

    /** Whether a block is part of the land rather than something built, judged by its registry
     *  path. A block with no id counts as natural. */
    public static boolean natural(BlockState st) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(st.m_60734_());
        if (id == null) return true;
        String p = id.m_135815_();
        // Raw and hardened rock families are read from the path prefix.
        if (p.startsWith("rock/raw/") || p.startsWith("rock/hardened/") || p.startsWith("raw/")) return true;
        // Bricks and sandstone are built, though their paths hold natural parts.
        if (p.contains("brick") || p.contains("sandstone")) return false;
        // A part matches anywhere in the path, so "coarse_dirt" matches "dirt".
        for (String s : NATURAL_PARTS) if (p.contains(s)) return true;
        return NATURAL_IDS.contains(p);
    }
    /** Matched anywhere in the path. */
    private static final String[] NATURAL_PARTS = {
        "dirt", "grass", "sand", "gravel", "loam", "silt", "clay",
        "snow", "ice", "peat", "mud", "moss", "podzol", "mycelium", "farmland", "rooted",
        "terracotta", "salt", "ore",
    };
    /** Matched against the whole path. */
    private static final Set<String> NATURAL_IDS = Set.of(
        "stone", "deepslate", "granite", "diorite", "andesite", "tuff", "calcite",
        "dripstone_block", "bedrock", "netherrack", "basalt", "blackstone",
        "obsidian", "end_stone", "water", "lava");

    /** A man can stand here: a sturdy floor under him, two open blocks to stand in, and no fluid
     *  at his feet. */
    public static boolean standable(ServerLevel l, int x, int y, int z) {
        BlockPos feet = new BlockPos(x, y, z), floor = feet.m_7495_(), head = feet.m_7494_();
        // Returns false before any block is read.
        if (!l.m_46749_(feet)) return false;
        return l.m_8055_(floor).m_60783_(l, floor, Direction.UP)
            && l.m_8055_(feet).m_60812_(l, feet).m_83281_()
            && l.m_8055_(head).m_60812_(l, head).m_83281_()
            && l.m_6425_(feet).m_76178_();
    }
}
