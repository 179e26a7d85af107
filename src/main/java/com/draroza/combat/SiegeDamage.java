package com.draroza.combat;

import com.draroza.Draroza;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.dries007.tfc.common.blocks.rock.Rock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * The siege damage ladder: what a block becomes when a siege blast damages it,
 * one rung at a time.
 *
 * <p>TFC rock blocks step down from bricks to cracked bricks, cobble and gravel,
 * keeping their shape (block, slab, stair or wall) and their block state
 * properties. A few vanilla stone families have rungs of their own. A block
 * past the last rung is lost.
 *
 * <p>Each block on the ladder also has a softness, a factor on the wartime
 * hand-mining time.
 */
public final class SiegeDamage {
    private SiegeDamage() {}

    /** {@code from -> to} for TFC rocks. A row with no second entry is the last
     *  rung: a block there has no successor. Every shape is mapped the same way. */
    private static final Rock.BlockType[][] TFC_LADDER = {
        {Rock.BlockType.MOSSY_BRICKS, Rock.BlockType.CRACKED_BRICKS},
        {Rock.BlockType.BRICKS,       Rock.BlockType.CRACKED_BRICKS},
        {Rock.BlockType.CHISELED,     Rock.BlockType.COBBLE},
        {Rock.BlockType.CRACKED_BRICKS, Rock.BlockType.COBBLE},
        {Rock.BlockType.SMOOTH,       Rock.BlockType.COBBLE},
        {Rock.BlockType.MOSSY_COBBLE, Rock.BlockType.COBBLE},
        {Rock.BlockType.COBBLE,       Rock.BlockType.GRAVEL},
        {Rock.BlockType.GRAVEL},
    };

    /** Break-time factor for a TFC rock type; 1.0 for sound stone. */
    private static float softnessOf(Rock.BlockType t) {
        // Used as a multiplier on the wartime break time: 30 s on cracked bricks becomes 18 s, on
        // gravel 3 s.
        return switch (t) {
            case CRACKED_BRICKS -> 0.6f;
            case COBBLE, MOSSY_COBBLE -> 0.35f;
            case GRAVEL -> 0.1f;
            default -> 1.0f;
        };
    }

    private enum Shape { BLOCK, SLAB, STAIR, WALL }

    /**
     * Written once by build() and never changed afterwards. Lookups compare Block instances by
     * reference, not with equals.
     */
    private static volatile Map<Block, Block> NEXT;
    /** Break-time factor per block on the ladder; blocks not here count as 1.0. */
    private static volatile Map<Block, Float> SOFTNESS;

    /** Built lazily on first use; cheap on re-entry. */
    private static synchronized void build() {
        // Checked again under the lock because two threads can both see null before either builds.
        if (NEXT != null) return;
        Map<Block, Block> next = new IdentityHashMap<>();
        Map<Block, Float> soft = new IdentityHashMap<>();

        // buildTfc writes straight into these maps, so any rungs added before a failure stay in
        // the ladder.
        try {
            buildTfc(next, soft);
        } catch (Throwable t) {
            // Without TFC only the vanilla rungs are available.
            Draroza.LOGGER.warn("[Draroza] siege ladder: TFC rungs unavailable ({})", t.toString());
        }
        // Vanilla rungs go in after TFC ones, so a vanilla entry replaces a TFC entry for the same
        // block.
        buildVanilla(next, soft);
        // Published last: onLadder() reads NEXT without the lock, and must never
        // see it half-filled.
        SOFTNESS = soft;
        NEXT = next;
        Draroza.LOGGER.info("[Draroza] siege damage ladder built: {} rungs", next.size());
    }

    private static void buildTfc(Map<Block, Block> next, Map<Block, Float> soft) {
        for (Rock r : Rock.VALUES) {
            for (Rock.BlockType[] rung : TFC_LADDER) {
                final Rock.BlockType from = rung[0];
                // The last row yields a key with a null value: onLadder is true and degradable is
                // false.
                final Rock.BlockType to = rung.length > 1 ? rung[1] : null;
                for (Shape shape : Shape.values()) {
                    Block a = resolve(r, from, shape);
                    if (a == null) continue;
                    // If the target type lacks this shape, b is null and this shape of the source
                    // becomes a last rung.
                    Block b = to == null ? null : resolve(r, to, shape);
                    // Softness follows the source type, not the target.
                    soft.put(a, softnessOf(from));
                    // A rung that resolves to itself has no successor.
                    next.put(a, b == a ? null : b);
                }
            }
        }
    }

    /** A Rock either has a shape or does not: absence is null, not an error. */
    private static Block resolve(Rock r, Rock.BlockType type, Shape shape) {
        return resolve(() -> switch (shape) {
            case BLOCK -> r.getBlock(type);
            case SLAB -> r.getSlab(type);
            case STAIR -> r.getStair(type);
            case WALL -> r.getWall(type);
        });
    }

    /**
     * Null at either supplier level, or a thrown lookup, counts as an absent shape.
     */
    private static Block resolve(Supplier<Supplier<? extends Block>> lookup) {
        try {
            Supplier<? extends Block> s = lookup.get();
            return s == null ? null : s.get();
        } catch (Throwable t) {
            return null; // shape missing for this rock
        }
    }

    private static void buildVanilla(Map<Block, Block> next, Map<Block, Float> soft) {
        // Stone: bricks crack, then fall to cobblestone, the last rung.
        rung(next, soft, Blocks.f_50223_, Blocks.f_50224_, 1.0f);
        rung(next, soft, Blocks.f_50225_, Blocks.f_50224_, 1.0f);
        rung(next, soft, Blocks.f_50222_, Blocks.f_50224_, 1.0f);
        rung(next, soft, Blocks.f_50224_, Blocks.f_50652_, 0.6f);
        rung(next, soft, Blocks.f_50470_, Blocks.f_50652_, 1.0f);
        rung(next, soft, Blocks.f_50079_, Blocks.f_50652_, 0.35f);
        rung(next, soft, Blocks.f_50652_, null, 0.35f);

        // Deepslate: the same steps down to cobbled deepslate.
        rung(next, soft, Blocks.f_152589_, Blocks.f_152594_, 1.0f);
        rung(next, soft, Blocks.f_152594_, Blocks.f_152551_, 0.6f);
        rung(next, soft, Blocks.f_152559_, Blocks.f_152595_, 1.0f);
        rung(next, soft, Blocks.f_152595_, Blocks.f_152551_, 0.6f);
        rung(next, soft, Blocks.f_152555_, Blocks.f_152551_, 1.0f);
        rung(next, soft, Blocks.f_152551_, null, 0.35f);

        // Nether bricks crack once, then go.
        rung(next, soft, Blocks.f_50197_, Blocks.f_50713_, 1.0f);
        rung(next, soft, Blocks.f_50713_, null, 0.6f);

        // Stairs, slabs and walls fall to the matching cobblestone shapes.
        shaped(next, soft, new Block[] {Blocks.f_50194_, Blocks.f_50411_, Blocks.f_50609_},
                new Block[] {Blocks.f_50157_, Blocks.f_50409_, Blocks.f_50274_}, 1.0f);
        shaped(next, soft, new Block[] {Blocks.f_50631_, Blocks.f_50645_, Blocks.f_50607_},
                new Block[] {Blocks.f_50157_, Blocks.f_50409_, Blocks.f_50274_}, 1.0f);
        shaped(next, soft, new Block[] {Blocks.f_50633_, Blocks.f_50647_, Blocks.f_50275_},
                new Block[] {Blocks.f_50157_, Blocks.f_50409_, Blocks.f_50274_}, 0.35f);
        shaped(next, soft, new Block[] {Blocks.f_50157_, Blocks.f_50409_, Blocks.f_50274_},
                new Block[] {null, null, null}, 0.35f);
        rung(next, soft, Blocks.f_50405_, Blocks.f_50409_, 1.0f);

        // Deepslate stairs, slabs and walls fall to the cobbled deepslate shapes.
        for (Block[] col : new Block[][] {
            {Blocks.f_152590_, Blocks.f_152591_, Blocks.f_152592_},
            {Blocks.f_152560_, Blocks.f_152561_, Blocks.f_152562_},
            {Blocks.f_152556_, Blocks.f_152557_, Blocks.f_152558_},
        }) {
            shaped(next, soft, col, new Block[] {Blocks.f_152552_, Blocks.f_152553_, Blocks.f_152554_}, 1.0f);
        }
        shaped(next, soft, new Block[] {Blocks.f_152552_, Blocks.f_152553_, Blocks.f_152554_},
                new Block[] {null, null, null}, 0.35f);
    }

    /** Adds a rung for each pair {@code from[i] -> to[i]}. */
    private static void shaped(Map<Block, Block> next, Map<Block, Float> soft,
                               Block[] from, Block[] to, float srcSoftness) {
        // to must be at least as long as from.
        for (int i = 0; i < from.length; i++) rung(next, soft, from[i], to[i], srcSoftness);
    }

    /** Skips a null source; a rung that points at itself has no successor. */
    private static void rung(Map<Block, Block> next, Map<Block, Float> soft,
                             Block from, Block to, float srcSoftness) {
        if (from == null) return;
        // A later rung for the same source replaces an earlier one.
        next.put(from, from == to ? null : to);
        soft.put(from, srcSoftness);
    }

    /** Whether the block has a place on the ladder, last rung included. */
    public static boolean onLadder(BlockState state) {
        if (NEXT == null) build();
        return NEXT.containsKey(state.m_60734_());
    }

    /** Whether the block has a further rung to fall to. */
    public static boolean degradable(BlockState state) {
        if (NEXT == null) build();
        return NEXT.get(state.m_60734_()) != null;
    }

    /** Whether stepping down the ladder from {@code whole} reaches {@code ruin}
     *  within 16 rungs. False for null or identical blocks. */
    public static boolean descendsTo(Block whole, Block ruin) {
        if (NEXT == null) build();
        if (whole == null || ruin == null || whole == ruin) return false;
        Block cur = whole;
        // Bounded so that a cycle cannot loop forever.
        for (int i = 0; i < 16 && cur != null; i++) {
            if (!NEXT.containsKey(cur)) return false;
            cur = NEXT.get(cur);
            if (cur == ruin) return true;
        }
        return false;
    }

    /** The state {@code rungs} steps down the ladder, with the old state's
     *  properties carried over. Null for a block not on the ladder, for one that
     *  runs out of rungs on the way, and when nothing would change. */
    public static BlockState advance(BlockState state, int rungs) {
        if (NEXT == null) build();
        Block a = state.m_60734_();
        Block n = a;
        // Zero or negative rungs leave n == a, so the method returns null. Example on the TFC
        // ladder: 3 rungs take bricks to gravel, and 4 rungs run past gravel and give null.
        for (int i = 0; i < rungs; i++) {
            if (!NEXT.containsKey(n)) return null; // not on the ladder
            Block next = NEXT.get(n);
            if (next == null) return null;   // past the last rung
            n = next;
        }
        if (n == a) return null;             // nothing changed
        return carry(state, n);
    }

    /** Break-time factor for a block; 1.0 for anything not on the ladder. */
    public static float breakFactor(BlockState state) {
        if (SOFTNESS == null) build();
        Float f = SOFTNESS.get(state.m_60734_());
        return f == null ? 1.0f : f;
    }

    /** How many rungs a blast of this power knocks a block down at this distance
     *  from its centre: more for stronger blasts, fewer further out, never less
     *  than one. */
    public static int rungsAt(float power, double distance) {
        // Example: power 3 gives top 2 and fall max(2, 2.25) = 2.25. At distance 1, f is 0.44, so
        // 2 rungs. At distance 3, f is 1.33, so 0, raised to 1. Power 8 gives top 4 and fall 6, so
        // distance 4 gives 3 rungs.
        int top = power < 2.75f ? 1 : power < 4.0f ? 2 : power < 8.0f ? 3 : 4;
        // Blasts below power 2.67 all share the 2.0 floor on falloff distance.
        double fall = Math.max(2.0, power * 0.75);
        double f = distance / fall;
        int drop = f <= 0.5 ? 0 : f <= 1.0 ? 1 : 2;
        return Math.max(1, top - drop);
    }

    /** Same facing, same slab half, same axis: every property the new block
     *  shares with the old one keeps its value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState carry(BlockState from, Block to) {
        // Starts from the new block's defaults, so properties the old block lacks keep those
        // defaults.
        BlockState out = to.m_49966_();
        for (Property<?> p : from.m_61147_()) {
            if (!out.m_61138_(p)) continue;
            try {
                out = (BlockState) out.m_61124_((Property) p, from.m_61143_(p));
            } catch (Throwable ignored) {
                // a value the new block does not accept is skipped
            }
        }
        return out;
    }
}
