package com.draroza.command;

import com.draroza.siege.GateKeeper;
import com.draroza.siege.GateWorks;
import com.draroza.siege.Survey;
import com.draroza.siege.WallWalk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.phys.Vec3;

/**
 * A fief's defences as its steward laid them down: walls, gates, rally point and keep,
 * together with the garrison's standing orders.
 */
public final class Works {

    /** Who a gate opens to. */
    public enum Opens {
        NOBODY("nobody"),
        MINE("the garrison"),
        REALM("our soldiers"),
        ALLIES("+ trusted allies'");
        public final String label;

        Opens(String label) {
            this.label = label;
        }
    }

    /** What the garrison does once there is a hole in the wall. */
    public enum Breached {
        PLUG("plug the breach"),
        HOLD("hold posts");
        public final String label;

        Breached(String label) {
            this.label = label;
        }
    }

    /** What the garrison does when the wall comes down: fall back to the keep, or hold to the last. */
    public enum WallLost {
        KEEP("fall back to keep"),
        LAST("hold to the last");
        public final String label;

        WallLost(String label) {
            this.label = label;
        }
    }

    /** Gate ranges a steward may pick from, in blocks. */
    public static final int[] RANGES = {8, 16, 24, 32};
    /** Gate shut delays a steward may pick from, in milliseconds. */
    public static final long[] SHUTS = {1_000L, 2_000L, 4_000L};
    /** Wounded thresholds a steward may pick from. */
    public static final int[] WOUNDED = {0, 25, 34, 50};

    /**
     * Caps on walks, gates and points per walk. Both adopt and load stop adding once a cap is
     * reached, and the wall recorder stops taking points at MAX_POINTS.
     */
    public static final int MAX_WALKS = 12;
    public static final int MAX_GATES = 12;
    public static final int MAX_POINTS = 240;

    /** A wall, kept as the line it was walked in. */
    public static final class Walk {
        public String id = "";
        public String name = "";
        public final List<BlockPos> points = new ArrayList<>();
        /** Whether the wall closes on itself. */
        public boolean loop;
        /** Taken from the survey rather than walked: replaced on the next adoption. */
        public boolean proposed;
        /** How the garrison walks this wall. */
        public WallWalk.Mode mode = WallWalk.Mode.LOOP;
    }

    /** A gate, kept as the blocks of its opening. */
    public static final class Gate {
        public String id = "";
        public String name = "";
        public long[] blocks = new long[0];
        public boolean proposed;
        public Opens opens = Opens.MINE;
        public int range = 16;
        public long shutMs = 2000L;
        /** Gate keeper state held between ticks. */
        public final GateKeeper.Watch watch = new GateKeeper.Watch();
    }

    public String seatKey = "";
    /** The dimension the works stand in. */
    public String dim = "minecraft:overworld";
    public String realmId = "";
    public String name = "";
    public boolean active;

    public final List<Walk> walks = new ArrayList<>();
    public final List<Gate> gates = new ArrayList<>();

    /** Where the garrison musters. */
    public BlockPos rally;
    /** The keep the garrison falls back to. */
    public BlockPos keep;
    /** {@code true} while these are still what the survey guessed rather than what the steward said. */
    public boolean rallyProposed = true;
    public boolean keepProposed = true;

    /**
     * Saved and loaded only as one of WOUNDED; any other stored value reads back as 34.
     */
    public int woundedAt = 34;
    public int mendedAt = 75;
    public Breached breached = Breached.PLUG;
    public WallLost wallLost = WallLost.KEEP;
    public boolean counterBattery = true;

    /** {@code 0} when the holding has never been surveyed. */
    public long surveyedMs;
    /** The last reading, kept so it can be shown without surveying the holding again. */
    public Survey.Result survey;

    // Live state, not saved.
    public BlockPos breach;
    public long breachSeenMs;
    public boolean wallLostNow;

    /**
     * Saved as "next", so ids handed out after a reload carry on from where the counter stood.
     */
    private int nextId = 1;

    /**
     * The counter is shared by every prefix. A walk and then a gate get "w1" and "g2", so no two
     * ids ever share a number.
     */
    public String freshId(String prefix) {
        return prefix + nextId++;
    }

    public Gate gate(String id) {
        for (Gate g : gates) {
            if (g.id.equals(id)) return g;
        }
        return null;
    }

    public Walk walk(String id) {
        for (Walk w : walks) {
            if (w.id.equals(id)) return w;
        }
        return null;
    }

    /** Every point of every walk. */
    public List<BlockPos> wallPoints() {
        List<BlockPos> out = new ArrayList<>();
        for (Walk w : walks) out.addAll(w.points);
        return out;
    }

    /**
     * The arrays are the gates' own, not copies. Changing one changes the gate.
     */
    public List<long[]> gateBlocks() {
        List<long[]> out = new ArrayList<>();
        for (Gate g : gates) out.add(g.blocks);
        return out;
    }

    /** Put a fresh reading in, keeping whatever the steward has already chosen. */
    public void adopt(Survey.Result r, BlockPos seat, int seatY) {
        this.survey = r;
        this.surveyedMs = System.currentTimeMillis();
        walks.removeIf(w -> w.proposed);
        gates.removeIf(g -> g.proposed);

        for (Survey.Walk sw : r.walks) {
            if (walks.size() >= MAX_WALKS) break;
            // A survey walk of fewer than three points is never proposed.
            if (sw.points().size() < 3) continue;
            Walk w = new Walk();
            w.id = freshId("w");
            // Long walks keep only their first MAX_POINTS points.
            w.points.addAll(sw.points().subList(0, Math.min(MAX_POINTS, sw.points().size())));
            w.loop = sw.loop();
            w.mode = sw.loop() ? WallWalk.Mode.LOOP : WallWalk.Mode.PATROL;
            w.proposed = true;
            // A closed walk is always "Ring wall". Only open walks are named by their compass
            // side.
            w.name = sw.loop() ? "Ring wall" : compass(centre(w.points), seat) + " wall";
            walks.add(w);
        }
        // A gateway sharing any block with a gate already listed is skipped, so no block belongs
        // to two gates. This includes gates added earlier in this same pass.
        nextGateway:
        for (long[] way : r.gateways) {
            if (gates.size() >= MAX_GATES) break;
            for (Gate g : gates) {
                for (long a : g.blocks) {
                    for (long b : way) {
                        if (a == b) continue nextGateway;
                    }
                }
            }
            Gate g = new Gate();
            g.id = freshId("g");
            // The survey's array is stored as is, not copied.
            g.blocks = way;
            g.proposed = true;
            g.name = compass(GateWorks.centre(way), seat) + " gate";
            gates.add(g);
        }

        // Rally and keep default to the seat until the steward sets them.
        BlockPos at = new BlockPos(seat.m_123341_(), seatY, seat.m_123343_());
        // A rally the steward set (rallyProposed false) is kept. One never set, or still proposed,
        // follows the seat.
        if (rally == null || rallyProposed) {
            rally = at;
            rallyProposed = true;
        }
        if (keep == null || keepProposed) {
            keep = at;
            keepProposed = true;
        }
    }

    // --- Showing a steward what a reading means ---------------------------------------------

    static Vec3 centre(List<BlockPos> pts) {
        double x = 0, y = 0, z = 0;
        for (BlockPos p : pts) {
            x += p.m_123341_();
            y += p.m_123342_();
            z += p.m_123343_();
        }
        // Guards the empty list: no points yields (0.5, 0, 0.5) rather than dividing zero by zero.
        int n = Math.max(1, pts.size());
        // The 0.5 puts x and z at the middle of the block, matching the seat centre that compass
        // measures from.
        return new Vec3(x / n + 0.5, y / n, z / n + 0.5);
    }

    /** Names the compass direction of a point as seen from the seat. */
    static String compass(Vec3 at, BlockPos seat) {
        double dx = at.f_82479_ - (seat.m_123341_() + 0.5);
        double dz = at.f_82481_ - (seat.m_123343_() + 0.5);
        // Within six blocks of the seat there is no direction to name.
        if (dx * dx + dz * dz < 36.0) return "Inner";
        // 0 degrees is south, turning through west.
        String[] pts = {"South", "South-west", "West", "North-west", "North", "North-east", "East", "South-east"};
        // Plus z is south and minus x is west. A point 10 west and 10 south gives atan2(10, 10),
        // which is 45 degrees, index 1, "South-west".
        double deg = Math.toDegrees(Math.atan2(-dx, dz));
        // floorMod folds negative angles back. Due east is -90 degrees, which rounds to -2, index
        // 6, "East"; -180 and 180 both land on index 4, "North".
        return pts[Math.floorMod(Math.round(deg / 45.0), 8)];
    }

    // --- Persistence ------------------------------------------------------------------------

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("seat", seatKey);
        t.m_128359_("dim", dim);
        t.m_128359_("realm", realmId);
        t.m_128359_("name", name);
        t.m_128379_("active", active);
        t.m_128405_("next", nextId);

        ListTag ws = new ListTag();
        for (Walk w : walks) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("id", w.id);
            c.m_128359_("name", w.name);
            long[] pts = new long[w.points.size()];
            // Points are packed into longs, and load unpacks them the same way.
            for (int i = 0; i < pts.length; i++) pts[i] = w.points.get(i).m_121878_();
            c.m_128388_("pts", pts);
            c.m_128379_("loop", w.loop);
            c.m_128379_("proposed", w.proposed);
            c.m_128359_("mode", w.mode.name());
            ws.add(c);
        }
        t.m_128365_("walks", ws);

        ListTag gs = new ListTag();
        for (Gate g : gates) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("id", g.id);
            c.m_128359_("name", g.name);
            c.m_128388_("blocks", g.blocks);
            c.m_128379_("proposed", g.proposed);
            c.m_128359_("opens", g.opens.name());
            c.m_128405_("range", g.range);
            c.m_128356_("shut", g.shutMs);
            gs.add(c);
        }
        t.m_128365_("gates", gs);

        // An unset rally or keep is left out, and load then leaves it null.
        if (rally != null) t.m_128356_("rally", rally.m_121878_());
        if (keep != null) t.m_128356_("keep", keep.m_121878_());
        t.m_128379_("rallyP", rallyProposed);
        t.m_128379_("keepP", keepProposed);
        t.m_128405_("wounded", woundedAt);
        t.m_128405_("mended", mendedAt);
        t.m_128359_("breached", breached.name());
        t.m_128359_("wallLost", wallLost.name());
        t.m_128379_("counter", counterBattery);
        t.m_128356_("surveyed", surveyedMs);
        return t;
    }

    /**
     * Every list and value is bounded on the way in. That means at most MAX_WALKS walks of
     * MAX_POINTS points and MAX_GATES gates of 64 blocks, with settings taken only from their
     * option lists.
     */
    public static Works load(CompoundTag t) {
        Works w = new Works();
        w.seatKey = t.m_128461_("seat");
        // A missing dim keeps the overworld default; the other strings read as empty when absent.
        if (t.m_128441_("dim")) w.dim = t.m_128461_("dim");
        w.realmId = t.m_128461_("realm");
        w.name = t.m_128461_("name");
        w.active = t.m_128471_("active");
        // Kept at least 1, so a missing counter starts ids from 1.
        w.nextId = Math.max(1, t.m_128451_("next"));

        // Type 10 is the compound tag, so only compound entries are read and the cast below holds.
        for (Tag e : t.m_128437_("walks", 10)) {
            CompoundTag c = (CompoundTag) e;
            if (w.walks.size() >= MAX_WALKS) break;
            Walk walk = new Walk();
            walk.id = c.m_128461_("id");
            walk.name = c.m_128461_("name");
            long[] pts = c.m_128467_("pts");
            for (int i = 0; i < Math.min(MAX_POINTS, pts.length); i++) {
                walk.points.add(BlockPos.m_122022_(pts[i]));
            }
            walk.loop = c.m_128471_("loop");
            walk.proposed = c.m_128471_("proposed");
            walk.mode = Doctrine.named(WallWalk.Mode.class, c.m_128461_("mode"), WallWalk.Mode.LOOP);
            // Walks left with fewer than two points are dropped.
            if (walk.points.size() >= 2) w.walks.add(walk);
        }
        for (Tag e : t.m_128437_("gates", 10)) {
            CompoundTag c = (CompoundTag) e;
            if (w.gates.size() >= MAX_GATES) break;
            Gate g = new Gate();
            g.id = c.m_128461_("id");
            g.name = c.m_128461_("name");
            long[] blocks = c.m_128467_("blocks");
            // Gates keep only their first 64 blocks.
            g.blocks = blocks.length > 64 ? Arrays.copyOf(blocks, 64) : blocks;
            g.proposed = c.m_128471_("proposed");
            g.opens = Doctrine.named(Opens.class, c.m_128461_("opens"), Opens.MINE);
            g.range = clampTo(RANGES, c.m_128451_("range"), 16);
            long shut = c.m_128454_("shut");
            // Only the three SHUTS values are accepted; anything else becomes 2000 ms.
            g.shutMs = shut == 1_000L || shut == 2_000L || shut == 4_000L ? shut : 2_000L;
            // A gate with no blocks is dropped.
            if (g.blocks.length > 0) w.gates.add(g);
        }

        if (t.m_128441_("rally")) w.rally = BlockPos.m_122022_(t.m_128454_("rally"));
        if (t.m_128441_("keep")) w.keep = BlockPos.m_122022_(t.m_128454_("keep"));
        // A save without the flag reads as proposed, so the next survey may move rally and keep.
        w.rallyProposed = !t.m_128441_("rallyP") || t.m_128471_("rallyP");
        w.keepProposed = !t.m_128441_("keepP") || t.m_128471_("keepP");

        w.woundedAt = clampTo(WOUNDED, t.m_128441_("wounded") ? t.m_128451_("wounded") : 34, 34);
        // The mended threshold is not read back; it is always the default.
        w.mendedAt = 75;
        w.breached = Doctrine.named(Breached.class, t.m_128461_("breached"), Breached.PLUG);
        w.wallLost = Doctrine.named(WallLost.class, t.m_128461_("wallLost"), WallLost.KEEP);
        // Counter-battery is on unless the save says otherwise.
        w.counterBattery = !t.m_128441_("counter") || t.m_128471_("counter");
        w.surveyedMs = t.m_128454_("surveyed");
        return w;
    }

    /** A saved value must come from the fixed option lists — a hand-edited world must not smuggle one in. */
    static int clampTo(int[] allowed, int v, int dflt) {
        // For example, a saved range of 20 is not in RANGES and loads as 16.
        for (int a : allowed) if (a == v) return v;
        return dflt;
    }

    /** Step through a fixed list, wrapping. */
    public static int next(int[] allowed, int v, int dir) {
        // A value not in the list starts from index 0. Stepping +1 from 20 in RANGES gives 16, and
        // -1 gives 32.
        int i = 0;
        for (int k = 0; k < allowed.length; k++) if (allowed[k] == v) i = k;
        return allowed[Math.floorMod(i + dir, allowed.length)];
    }

    public static long next(long[] allowed, long v, int dir) {
        int i = 0;
        for (int k = 0; k < allowed.length; k++) if (allowed[k] == v) i = k;
        return allowed[Math.floorMod(i + dir, allowed.length)];
    }

    // --- The wall walk -----------------------------------------------------------------------

    /** Player UUID -> the wall they are walking. */
    public static final Map<UUID, List<BlockPos>> RECORDING = new HashMap<>();
}
