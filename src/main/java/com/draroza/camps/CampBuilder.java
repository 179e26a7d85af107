package com.draroza.camps;

import com.draroza.Draroza;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Clearable;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraftforge.common.capabilities.ForgeCapabilities;

/**
 * Puts camps on the ground: a hand-built template when one is found, otherwise a
 * small procedural camp. Every block placed is recorded in {@link Camp#props} so
 * the camp can be relit and torn down later.
 */
public final class CampBuilder {
    private CampBuilder() {
    }

    private static final String THATCH = "tfc:thatch";
    private static final String CHARCOAL = "tfc:charcoal_pile";
    private static final String TORCH = "tfc:torch";

    public enum Result { PLACED, GENERATED, WAIT }

    /** Cached after the first probe. */
    private static volatile int maxFootprint = -1;
    private static final int MAX_VARIANTS = 24;

    public static Result build(ServerLevel level, Camp c) {
        // The wood is chosen before the centre is snapped and before a template can move x, y and
        // z. speciesNear therefore searches around the requested spot.
        c.wood = speciesNear(level, c);
        // snap the centre to the actual ground
        int cy = groundY(level, c.x, c.z, c.y);
        if (cy != Integer.MIN_VALUE) c.y = cy;

        Result r = tryTemplate(level, c);
        if (r == Result.WAIT) return r;                 // chunks not loaded; retry later
        if (r == Result.GENERATED) {
            c.design = "generated";
            c.footprint = CampConfig.BUILD_RADIUS * 2 + 2;   // generated inside the radius
            c.tierSize = c.footprint;
            procedural(level, c);
        }
        // A template sets volume itself. A procedural camp falls back to the number of props
        // placed.
        if (c.volume <= 0) c.volume = c.props.size();
        // The garrison is worked out only after design, footprint, tierSize and volume are final,
        // since it is read from the camp's tier.
        c.size = garrisonFor(c);
        CampGate.invalidate(c.id);   // its gates are read again from the props just placed
        relight(level, c);
        Draroza.LOGGER.info(
            "[Draroza] built {} at {} {} {} -- {} props, wood {}, design {}, "
                + "footprint {}, volume {} -> {}, garrison {}",
            c.name, c.x, c.y, c.z, c.props.size(), c.wood, c.design,
            c.footprint, c.volume, CampTier.of(c).label, c.size);
        return r;
    }

    /**
     * How many fighters hold the camp: a pick within its tier's range taken from
     * the camp id, raised by each wipe, capped at the hard maximum.
     */
    public static int garrisonFor(Camp c) {
        CampTier tier = CampTier.of(c);
        // floorMod keeps the pick in lo..hi even when the hash is negative. Example: lo 4, hi 8,
        // so the range is 5 and base is 4..8; with 2 wipes a base of 7 becomes 9, unless
        // CAMP_SIZE_HARD_MAX is lower. The >> 8 takes different bits of the hash than the design
        // (>> 4) and rotation (unshifted) picks.
        int lo = tier.garrisonMin, hi = tier.garrisonMax;
        // hashCode is deterministic, so a camp gets the same size every time.
        int base = lo + Math.floorMod(c.id.hashCode() >> 8, hi - lo + 1);
        // A camp that has been wiped out before comes back larger, up to the cap.
        return Math.min(CampConfig.CAMP_SIZE_HARD_MAX, base + c.wipes);
    }

    // ---- largest design, measured from the structure manager --------------

    /**
     * The biggest footprint any design can ask for, capped at the configured maximum.
     */
    public static int maxFootprint(ServerLevel level) {
        // The volatile field is read once into a local, so two threads racing here at worst both
        // probe and both store the same value.
        int cached = maxFootprint;
        if (cached >= 0) return cached;
        int m = CampConfig.BUILD_RADIUS * 2 + 2;
        try {
            StructureTemplateManager mgr = level.m_215082_();
            for (String kind : new String[]{"bandit", "levy"}) {
                for (int i = 1; i <= MAX_VARIANTS; i++) {
                    m = Math.max(m, footprintOf(mgr, kind + "_" + i));
                }
                m = Math.max(m, footprintOf(mgr, kind + "_small"));
            }
        } catch (Throwable ignored) {
        }
        // The cached value is written even when probing threw. Later calls return it without
        // looking again. The warning below tests the uncapped m against the procedural size, so
        // capping alone cannot trigger it.
        maxFootprint = Math.min(CampConfig.MAX_FOOTPRINT, m);
        if (m <= CampConfig.BUILD_RADIUS * 2 + 2) {
            Draroza.LOGGER.warn(
                "[Draroza] NO hand-built camp designs were found. Every camp will be "
                    + "the procedural fallback. Expected them at data/draroza/structures/camp/*.nbt");
        } else {
            Draroza.LOGGER.info(
                "[Draroza] largest camp design footprint: {} blocks", maxFootprint);
        }
        return maxFootprint;
    }

    private static int footprintOf(StructureTemplateManager mgr, String path) {
        try {
            // The first id in idsFor order that resolves wins. A name found nowhere gives 0, which
            // never raises the maximum.
            for (ResourceLocation id : idsFor(path)) {
                StructureTemplate t = mgr.m_230407_(id).orElse(null);
                if (t == null) continue;
                Vec3i s = t.m_163801_();
                return Math.max(s.m_123341_(), s.m_123343_());
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    private static List<ResourceLocation> idsFor(String path) {
        return List.of(
            new ResourceLocation("draroza", "camp/" + path),
            new ResourceLocation("minecraft", path),
            new ResourceLocation("minecraft", "camp/" + path),
            new ResourceLocation("draroza", path));
    }

    /** Every hand-built design for this kind of camp, found by probing the manager. */
    private static List<ResourceLocation> variants(ServerLevel level, Camp c) {
        String kind = c.hostile() ? "bandit" : "levy";
        List<ResourceLocation> found = new ArrayList<>();
        StructureTemplateManager mgr = level.m_215082_();
        // Every index 1..MAX_VARIANTS is probed, so gaps in the numbering are fine. The break
        // keeps one namespace per name, so a design present under several ids enters the pool
        // once. The _small design, if any, goes last.
        for (int i = 1; i <= MAX_VARIANTS; i++) {
            for (ResourceLocation id : idsFor(kind + "_" + i)) {
                try {
                    if (mgr.m_230407_(id).isPresent()) {
                        found.add(id);
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        for (ResourceLocation id : idsFor(kind + "_small")) {
            try {
                if (mgr.m_230407_(id).isPresent()) {
                    found.add(id);
                    break;
                }
            } catch (Throwable ignored) {
            }
        }
        if (found.isEmpty()) {
            Draroza.LOGGER.info(
                "[Draroza] no hand-built {} designs found -- generating one instead", kind);
        }
        return found;
    }

    private static Result tryTemplate(ServerLevel level, Camp c) {
        ResourceLocation id;
        StructureTemplate t;
        try {
            List<ResourceLocation> pool = variants(level, c);
            if (pool.isEmpty()) return Result.GENERATED;
            // The pick is stable only while the pool stays the same. Adding or removing a design
            // file changes pool.size() and can move an existing camp to a different design.
            id = pool.get(Math.floorMod(c.id.hashCode() >> 4, pool.size()));
            t = level.m_215082_().m_230407_(id).orElse(null);
        } catch (Throwable e) {
            return Result.GENERATED;
        }
        if (t == null) return Result.GENERATED;
        try {
            // Rotation picked from the camp id, so it is stable for a camp.
            Rotation rot = Rotation.values()[
                Math.floorMod(c.id.hashCode(), Rotation.values().length)];
            Vec3i size = t.m_163808_(rot);
            BlockPos origin = new BlockPos(
                c.x - size.m_123341_() / 2, c.y, c.z - size.m_123343_() / 2);
            StructurePlaceSettings settings = new StructurePlaceSettings()
                .m_74379_(rot).m_74392_(true)
                // skip structure blocks
                .m_74383_(BlockIgnoreProcessor.f_74046_);

            // Measure where the box really lands and shift it so it centres on the camp.
            BoundingBox box = t.m_74633_(settings, origin);
            // floorDiv keeps the midpoint rounding down for negative coordinates. Box x -11..-4
            // sums to -15 and gives -8, where plain division would give -7.
            int offX = c.x - Math.floorDiv(box.m_162395_() + box.m_162399_(), 2);
            int offZ = c.z - Math.floorDiv(box.m_162398_() + box.m_162401_(), 2);
            if (offX != 0 || offZ != 0) {
                Draroza.LOGGER.debug(
                    "[Draroza] {} rotation {} offset the box by {},{} -- recentred",
                    c.name, rot, -offX, -offZ);
                origin = origin.m_7918_(offX, 0, offZ);
                // The box is measured again after the shift, so lo and hi below match where the
                // template will really land.
                box = t.m_74633_(settings, origin);
            }
            BlockPos lo = new BlockPos(box.m_162395_(), box.m_162396_(), box.m_162398_());
            BlockPos hi = new BlockPos(box.m_162399_(), box.m_162400_(), box.m_162401_());

            // All four corners of the footprint must be loaded, or we wait.
            for (int cx = 0; cx < 2; cx++) {
                for (int cz = 0; cz < 2; cz++) {
                    int ox = (cx == 0 ? lo.m_123341_() : hi.m_123341_());
                    int oz = (cz == 0 ? lo.m_123343_() : hi.m_123343_());
                    if (!level.m_46749_(new BlockPos(ox, c.y, oz))) return Result.WAIT;
                }
            }

            // Set the floor to the median ground height over the footprint.
            int pad = padFloor(level, lo, hi, c.y);
            if (pad != c.y) {
                Draroza.LOGGER.debug(
                    "[Draroza] {} floor {} -> {} (median over the footprint)",
                    c.name, c.y, pad);
                c.y = pad;
                origin = new BlockPos(origin.m_123341_(), pad, origin.m_123343_());
                box = t.m_74633_(settings, origin);
                lo = new BlockPos(box.m_162395_(), box.m_162396_(), box.m_162398_());
                hi = new BlockPos(box.m_162399_(), box.m_162400_(), box.m_162401_());
            }

            // Blocks that were already there are not recorded as ours.
            Set<Long> before = new HashSet<>();
            for (BlockPos p : BlockPos.m_121940_(lo, hi)) {
                if (!level.m_8055_(p).m_60795_()) before.add(p.m_121878_());
            }

            // A failed placement reports GENERATED, so build falls back to the procedural camp.
            if (!t.m_230328_(level, origin, origin, settings, level.m_213780_(), 2)) {
                return Result.GENERATED;
            }

            // Repaint whatever was placed with the local palette.
            CampPalette.reclad(level, c, lo, hi);

            int standing = 0;
            Set<Long> occupied = new HashSet<>();
            for (BlockPos p : BlockPos.m_121940_(lo, hi)) {
                BlockState st = level.m_8055_(p);
                if (st.m_60795_()) continue;
                standing++;
                occupied.add(p.m_121878_());
                if (before.contains(p.m_121878_())) continue;
                ResourceLocation bid = BuiltInRegistries.f_256975_.m_7981_(st.m_60734_());
                if (bid != null) c.props.add(new long[]{p.m_121878_(), bid.toString().hashCode()});
            }
            // volume counts every standing block in the box, including those that were there
            // before. props holds only the new ones.
            c.volume = standing;
            // Recentre on the placed box.
            c.x = Math.floorDiv(box.m_162395_() + box.m_162399_(), 2);
            c.z = Math.floorDiv(box.m_162398_() + box.m_162401_(), 2);
            c.design = id.m_135815_();
            c.footprint = Math.max(size.m_123341_(), size.m_123343_());
            // tierSize is the side of a square with the same area. A 9 x 16 design gives sqrt(144)
            // = 12, while footprint takes the longer side, 16.
            c.tierSize = (int) Math.round(Math.sqrt((double) size.m_123341_() * size.m_123343_()));
            // Fit the site to the placed design over the box.
            CampTerrain.levelSite(level, c, lo, hi, occupied);
            CampTerrain.clearSite(level, c, lo, hi, occupied);
            return Result.PLACED;
        } catch (Throwable e) {
            Draroza.LOGGER.warn("[Draroza] camp template {} failed: {}", id, e.toString());
            return Result.GENERATED;
        }
    }

    // Fallback camp: a fire at the centre, logs around it, three huts and a fence ring.
    private static void procedural(ServerLevel level, Camp c) {
        BlockPos centre = new BlockPos(c.x, c.y, c.z);

        // the fire: a charcoal pile with two layers.
        BlockState pile = withLayers(block(CHARCOAL), 2);
        if (pile != null) put(level, c, centre, pile);

        Block log = logBlock(c);
        if (log != Blocks.f_50016_) {
            // four logs on the diagonals around the fire.
            for (int[] d : new int[][]{{1, 1}, {-1, 1}, {1, -1}, {-1, -1}}) {
                put(level, c, new BlockPos(c.x + d[0] * 2, c.y, c.z + d[1] * 2),
                    log.m_49966_());
            }
        }

        // the huts: north, east and south.
        for (Direction d : new Direction[]{Direction.NORTH, Direction.EAST, Direction.SOUTH}) {
            hut(level, c, d, log);
        }

        // fence posts on a ring around the camp.
        Block fence = fenceBlock(c);
        if (fence != Blocks.f_50016_) {
            int placed = 0;
            // Eight slots 45 degrees apart. Skipping i == 2 (+z, south) and i == 6 (-z, north)
            // leaves at most six posts, and FENCE_POSTS can cap them lower. With BUILD_RADIUS 6, i
            // == 1 lands at round(4.24), so (+4, +4).
            for (int i = 0; i < 8 && placed < CampConfig.FENCE_POSTS; i++) {
                if (i == 2 || i == 6) continue;     // a gap either side
                double a = Math.PI * 2 * i / 8;
                int fx = c.x + (int) Math.round(Math.cos(a) * CampConfig.BUILD_RADIUS);
                int fz = c.z + (int) Math.round(Math.sin(a) * CampConfig.BUILD_RADIUS);
                // skip posts on unloaded ground or ground too far from the camp floor.
                int fy = groundY(level, fx, fz, c.y);
                if (fy == Integer.MIN_VALUE || Math.abs(fy - c.y) > 3) continue;
                if (put(level, c, new BlockPos(fx, fy, fz), fence.m_49966_())) placed++;
            }
        }
    }

    // A small hut out along d: logs at the front, thatch behind and on top.
    private static void hut(ServerLevel level, Camp c, Direction d, Block log) {
        // The hut covers a 2 x 2 footprint four blocks out: c0 and c1 side by side nearest the
        // fire, with c2 and c3 one step further along d. Walls are two high and the roof sits at
        // +2. A missing log block makes w null, and put then skips the front wall.
        Direction r = d.m_122427_();
        int bx = c.x + d.m_122429_() * 4;
        int bz = c.z + d.m_122431_() * 4;
        // Huts allow 2 blocks of height difference from the floor, fence posts 3.
        int by = groundY(level, bx, bz, c.y);
        // skip the hut on unloaded ground or ground too far from the camp floor.
        if (by == Integer.MIN_VALUE || Math.abs(by - c.y) > 2) return;
        BlockPos c0 = new BlockPos(bx, by, bz);
        BlockPos c1 = c0.m_121945_(r);
        BlockPos c2 = c0.m_121945_(d);
        BlockPos c3 = c1.m_121945_(d);

        // front wall: logs two high.
        BlockState w = (log == Blocks.f_50016_) ? null : log.m_49966_();
        put(level, c, c0, w);
        put(level, c, c0.m_7494_(), w);
        put(level, c, c1, w);
        put(level, c, c1.m_7494_(), w);

        // back wall in thatch two high, and a thatch roof over all four columns.
        put(level, c, c2, thatch());
        put(level, c, c2.m_7494_(), thatch());
        put(level, c, c3, thatch());
        put(level, c, c3.m_7494_(), thatch());
        put(level, c, c0.m_6630_(2), thatch());
        put(level, c, c1.m_6630_(2), thatch());
        put(level, c, c2.m_6630_(2), thatch());
        put(level, c, c3.m_6630_(2), thatch());
    }

    // =========================================================================
    //  Firelight.
    // =========================================================================

    /**
     * Relight the camp: dead torches among the props become lit torches, and a
     * generated camp gets torches on its fence posts up to the configured count.
     */
    public static void relight(ServerLevel level, Camp c) {
        if (CampConfig.TORCHES <= 0) return;
        Block torch = block(TORCH);
        if (torch == Blocks.f_50016_) return;

        Block dead = block("tfc:dead_torch");
        if (dead != Blocks.f_50016_) {
            for (long[] p : c.props) {
                BlockPos pos = BlockPos.m_122022_(p[0]);
                if (!level.m_46749_(pos)) continue;
                if (level.m_8055_(pos).m_60734_() != dead) continue;
                level.m_7731_(pos, torch.m_49966_(), 2);
                p[1] = TORCH.hashCode();
            }
        }

        if (!"generated".equals(c.design)) return;
        Block fence = fenceBlock(c);
        if (fence == Blocks.f_50016_) return;
        // Torches already standing on a post count toward TORCHES. Running relight again tops the
        // camp up to the count and never goes past it.
        int lit = 0;
        // iterate a copy: put() adds to props
        for (long[] p : c.props.toArray(new long[0][])) {
            if (lit >= CampConfig.TORCHES) break;
            BlockPos pos = BlockPos.m_122022_(p[0]);
            if (!level.m_46749_(pos) || level.m_8055_(pos).m_60734_() != fence) continue;
            BlockPos up = pos.m_7494_();
            Block standing = level.m_8055_(up).m_60734_();
            if (standing == torch || standing == dead) {
                lit++;
            } else if (put(level, c, up, torch.m_49966_())) {
                lit++;
            }
        }
    }

    // =========================================================================
    //  Tearing down.
    // =========================================================================

    /**
     * Remove everything we placed, which is the logged {@link Camp#props} and
     * nothing else. Gates in unloaded chunks are recorded as leftovers for
     * {@link #clearLeftoverGates}.
     */
    public static void strip(ServerLevel level, Camp c) {
        CampState cs = CampState.get(level.m_7654_());
        String dim = level.m_46472_().m_135782_().toString();
        for (long[] p : c.props) {
            BlockPos pos = BlockPos.m_122022_(p[0]);
            // Only gate props are kept for later. Other props in unloaded chunks are dropped with
            // c.props.clear() and are never removed.
            if (!level.m_46749_(pos)) {
                // record unloaded gates so they can be cleared once their chunks load
                if (CampGate.isGateHash((int) p[1])) {
                    cs.leftoverGates.computeIfAbsent(dim, k -> new LinkedHashSet<>()).add(p[0]);
                    cs.m_77762_();
                }
                continue;
            }
            // Each prop is {packed position, hashCode of the block's registry id string}. The hash
            // was widened to long when stored, so the (int) cast gives back the same int for the
            // comparisons below.
            BlockState cur = level.m_8055_(pos);
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(cur.m_60734_());
            if (id == null) continue;
            // only remove a block that still matches what we recorded there
            boolean ours = id.toString().hashCode() == (int) p[1]
                || (CampGate.isGateHash((int) p[1]) && CampGate.isGateId(id.toString()))
                || (CampPalisade.isRungHash((int) p[1]) && CampPalisade.isRung(cur));
            if (ours) {
                // empty any container before replacing it with air
                BlockEntity be = level.m_7702_(pos);
                if (be != null) {
                    // Contents are cleared through both Clearable and the item-handler capability,
                    // so a container that exposes only one of them is still emptied before it is
                    // replaced.
                    Clearable.m_18908_(be);
                    be.getCapability(ForgeCapabilities.ITEM_HANDLER)
                        .ifPresent(h -> {
                            for (int i = 0; i < h.getSlots(); i++) {
                                h.extractItem(i, h.getStackInSlot(i).m_41613_(), false);
                            }
                        });
                }
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            }
        }
        c.props.clear();
        CampGate.invalidate(c.id);
        CampPopulation.forget(c.id);
        CampFabric.forget(c.id);
    }

    /**
     * Tear down recorded leftover gates whose chunks are now loaded.
     */
    public static void clearLeftoverGates(MinecraftServer server, CampState cs) {
        if (cs.leftoverGates.isEmpty()) return;
        boolean changed = false;
        for (ServerLevel level : server.m_129785_()) {
            Set<Long> at = cs.leftoverGates.get(level.m_46472_().m_135782_().toString());
            if (at == null || at.isEmpty()) continue;
            Iterator<Long> it = at.iterator();
            while (it.hasNext()) {
                BlockPos pos = BlockPos.m_122022_(it.next());
                if (!level.m_46749_(pos)) continue;
                // Only a gate may be broken; anything else at the spot is left alone.
                if (CampGate.isGateBlock(level.m_8055_(pos))) {
                    level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
                }
                // The entry is dropped once its chunk is loaded, whether or not a gate was still
                // there, so each spot is checked only once.
                it.remove();
                changed = true;
            }
        }
        // Dimensions with nothing left are removed, so the isEmpty() early return at the top can
        // fire.
        cs.leftoverGates.values().removeIf(Set::isEmpty);
        if (changed) cs.m_77762_();
    }

    /** True when {@code pos} is a gate we abandoned and have not yet removed. */
    public static boolean isLeftoverGate(CampState cs, String dim, BlockPos pos) {
        Set<Long> at = cs.leftoverGates.get(dim);
        return at != null && at.contains(pos.m_121878_());
    }

    /**
     * Move the recorded {@link Camp#x}/{@link Camp#z} onto the trimmed middle of the
     * placed props when it is more than 4 blocks off. Needs a built camp with at
     * least 20 props.
     */
    public static void recentre(Camp c) {
        if (!c.built || c.props.size() < 20) return;
        int[] xs = new int[c.props.size()];
        int[] zs = new int[c.props.size()];
        for (int i = 0; i < xs.length; i++) {
            BlockPos p = BlockPos.m_122022_(c.props.get(i)[0]);
            xs[i] = p.m_123341_();
            zs[i] = p.m_123343_();
        }
        Arrays.sort(xs);
        Arrays.sort(zs);
        // Centre of the span with a twentieth trimmed off each end, so a few stray
        // blocks do not pull it.
        int mx = trimmedMid(xs);
        int mz = trimmedMid(zs);
        if (Math.abs(mx - c.x) <= 4 && Math.abs(mz - c.z) <= 4) return;
        Draroza.LOGGER.warn(
            "[Draroza] {} was recorded at {},{} but stands at {},{} -- moving the "
                + "record onto the camp (built before the rotation fix)",
            c.name, c.x, c.z, mx, mz);
        c.x = mx;
        c.z = mz;
    }

    /** The middle of a sorted array with a twentieth cut off each end. */
    private static int trimmedMid(int[] sorted) {
        // With at least 20 props, cut is at least 1. For 40 props cut is 2, and the result is the
        // middle of sorted[2] and sorted[37].
        int cut = sorted.length / 20;
        return (sorted[cut] + sorted[sorted.length - 1 - cut]) / 2;
    }

    /**
     * The floor under a camp: the median ground height over a grid of up to 100
     * columns of the footprint, or {@code hint} when no column has ground.
     */
    public static int padFloor(ServerLevel level, BlockPos lo, BlockPos hi, int hint) {
        // Sample step is an eighth of the span, at least 1. A 33-block span steps by 4 and gives 9
        // columns a side, 81 samples. Spans under 16 step by 1 and can exceed 100 columns; the
        // loops then stop at 100, so the low-x end of the box is sampled first.
        int px = Math.max(1, (hi.m_123341_() - lo.m_123341_()) / 8);
        int pz = Math.max(1, (hi.m_123343_() - lo.m_123343_()) / 8);
        int[] seen = new int[100];
        int n = 0;
        for (int x = lo.m_123341_(); x <= hi.m_123341_() && n < seen.length; x += px) {
            for (int z = lo.m_123343_(); z <= hi.m_123343_() && n < seen.length; z += pz) {
                int y = groundY(level, x, z, hint);
                if (y != Integer.MIN_VALUE) seen[n++] = y;
            }
        }
        if (n == 0) return hint;
        Arrays.sort(seen, 0, n);
        // For an even count this takes the upper of the two middle values: heights 64, 65, 66, 70
        // give index 2, so 66. A few deep or tall columns cannot drag the floor the way an average
        // would.
        return seen[n / 2];
    }

    /**
     * The y just above the first sturdy, non-vegetation block, scanning down from
     * {@code hint + 8} to {@code hint - 16}; {@link Integer#MIN_VALUE} if there is
     * none or the column is not loaded.
     */
    public static int groundY(ServerLevel level, int x, int z, int hint) {
        int top = Math.min(level.m_151558_() - 1, hint + 8);
        int floor = Math.max(level.m_141937_() + 1, hint - 16);
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = top; y >= floor; y--) {
            m.m_122178_(x, y, z);
            if (!level.m_46749_(m)) return Integer.MIN_VALUE;

            BlockState st = level.m_8055_(m);
            // Treat vegetation as invisible so camps sit on the ground, not on a canopy.
            if (isVegetation(st)) continue;

            if (st.m_60783_(level, m, Direction.UP)) return y + 1;
        }
        return Integer.MIN_VALUE;
    }

    public static boolean isVegetation(BlockState st) {
        if (st.m_204336_(BlockTags.f_13106_) || st.m_204336_(BlockTags.f_13035_)) return true;
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(st.m_60734_());
        if (id == null) return false;
        String p = id.m_135815_();
        return p.startsWith("wood/log/")
            || p.startsWith("wood/leaves/")
            || p.startsWith("wood/twig/")
            || p.startsWith("wood/sapling/")
            || p.startsWith("wood/fallen_leaves/")
            || p.startsWith("plant/")
            || p.startsWith("groundcover/")
            || p.contains("sapling")
            || p.contains("vine");
    }

    /** Nearest TFC log species around the camp -- the wood follows the forest. */
    public static String speciesNear(ServerLevel level, Camp c) {
        BlockPos centre = new BlockPos(c.x, c.y, c.z);
        // Rings at radius 4, 8, ... 24, eight directions each, heights -2..+8. The nearest ring
        // wins. The casts truncate toward zero, so the 45-degree point at r = 4 is (2, 2), not (3,
        // 3).
        for (int r = 4; r <= 24; r += 4) {
            for (int i = 0; i < 8; i++) {
                double a = Math.PI * 2 * i / 8;
                BlockPos p = centre.m_7918_((int) (Math.cos(a) * r), 0, (int) (Math.sin(a) * r));
                for (int dy = -2; dy <= 8; dy++) {
                    BlockPos q = p.m_6630_(dy);
                    if (!level.m_46749_(q)) continue;
                    ResourceLocation id = BuiltInRegistries.f_256975_
                        .m_7981_(level.m_8055_(q).m_60734_());
                    if (id == null) continue;
                    String s = id.toString();
                    if (s.startsWith("tfc:wood/log/")) return s.substring("tfc:wood/log/".length());
                }
            }
        }
        return "oak";
    }

    // ---- helpers -----------------------------------------------------------

    private static boolean put(ServerLevel level, Camp c, BlockPos pos, BlockState state) {
        // Returns true only when the block was set, and only then is it recorded in props. A null
        // state, a failed position check or any throw leaves props unchanged.
        if (state == null) return false;
        try {
            if (!level.m_46749_(pos)) return false;
            if (!level.m_8055_(pos).m_247087_()) return false;
            level.m_7731_(pos, state, 2);
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            if (id != null) c.props.add(new long[]{pos.m_121878_(), id.toString().hashCode()});
            return true;
        } catch (Throwable t) {
            // an odd block must not abort the whole build; skip it
            Draroza.LOGGER.debug("[Draroza] camp prop refused at {}: {}", pos, t.toString());
            return false;
        }
    }

    private static BlockState thatch() {
        Block b = block(THATCH);
        return b == Blocks.f_50016_ ? null : b.m_49966_();
    }

    private static Block logBlock(Camp c) {
        Block b = block("tfc:wood/log/" + c.wood);
        return b == Blocks.f_50016_ ? block("tfc:wood/log/oak") : b;
    }

    /** Prefer the log fence of the camp's TFC wood, then its plank fence, then oak. */
    private static Block fenceBlock(Camp c) {
        Block b = block("tfc:wood/planks/" + c.wood + "_log_fence");
        if (b != Blocks.f_50016_) return b;
        b = block("tfc:wood/planks/" + c.wood + "_fence");
        return b == Blocks.f_50016_ ? block("tfc:wood/planks/oak_log_fence") : b;
    }

    /** The default state with its {@code layers} property, found by name, set. */
    private static BlockState withLayers(Block b, int layers) {
        if (b == Blocks.f_50016_) return null;
        BlockState s = b.m_49966_();
        // The property is matched by name. If the value is outside its range, the default state is
        // returned unchanged.
        for (Property<?> p : s.m_61147_()) {
            if (p instanceof IntegerProperty ip
                && ip.m_61708_().equals("layers")) {
                try {
                    return s.m_61124_(ip, layers);
                } catch (Throwable ignored) {
                    return s;
                }
            }
        }
        return s;
    }

    /**
     * Any failure, such as a malformed id, comes back as Blocks.f_50016_, which every caller
     * treats as block not available.
     */
    private static Block block(String id) {
        try {
            Block b = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id));
            if (b == Blocks.f_50016_) Draroza.LOGGER.debug("[Draroza] camp build: no block {}", id);
            return b;
        } catch (Throwable t) {
            return Blocks.f_50016_;
        }
    }
}
