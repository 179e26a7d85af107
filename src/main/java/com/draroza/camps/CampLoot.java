package com.draroza.camps;

import com.draroza.Draroza;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Camp loot -- camps restock, but never enough to be a mine.
 *
 * Loot comes in two kinds, picked by the camp's design (or, failing that, its stance):
 *   - BANDIT takings: coin, gems, hide and cloth.
 *   - LEVY stores: the crafting trade -- arrows, cordage, building materials, hide,
 *     ceramics, flux -- and a little coin.
 *
 * Entries are gated by camp tier (Outpost -> Stronghold).
 *
 * When a camp is wiped, restock() rolls again at a richness that falls with every
 * wipe and reaches nothing within a few wipes.
 *
 * Stocking only fills the containers recorded among the camp's props; when the camp
 * has none, it places fresh caches and fills those.
 */
public final class CampLoot {

    /** Each wipe takes this fraction of the full roll off the restock, so a few wipes drain a camp. */
    private static final double WIPE_DECAY = 0.34;

    private CampLoot() {}

    private record Entry(String id, int min, int max, int weight, CampTier from) {}

    /** Bandit takings: coin, gems, hide and cloth. */
    private static final Entry[] BANDIT = {
        new Entry("lithiccoins:coin/bust/copper",       3, 14, 20, CampTier.OUTPOST),
        new Entry("lithiccoins:coin/bust/bronze",       1,  5, 12, CampTier.CAMP),
        new Entry("lithiccoins:coin/bust/silver",       1,  3,  6, CampTier.FORT),
        new Entry("lithiccoins:coin/bust/gold",         1,  1,  2, CampTier.STRONGHOLD),
        new Entry("tfc:gem/pyrite",                     1,  3, 10, CampTier.CAMP),
        new Entry("tfc:gem/amethyst",                   1,  1,  3, CampTier.FORT),
        new Entry("tfc:gem/opal",                       1,  1,  2, CampTier.FORT),
        new Entry("tfc:gem/lapis_lazuli",               1,  2,  3, CampTier.FORT),
        new Entry("tfc:small_raw_hide",                 1,  3, 12, CampTier.OUTPOST),
        new Entry("tfc:medium_raw_hide",                1,  2,  8, CampTier.CAMP),
        new Entry("tfc:treated_hide",                   1,  2,  5, CampTier.FORT),
        new Entry("minecraft:leather",                  1,  4, 10, CampTier.OUTPOST),
        new Entry("tfc:burlap_cloth",                   1,  4, 12, CampTier.OUTPOST),
        new Entry("tfc:wool",                           1,  3,  8, CampTier.CAMP),
        new Entry("tfc:wool_cloth",                     1,  2,  6, CampTier.FORT),
        new Entry("tfc:silk_cloth",                     1,  1,  2, CampTier.STRONGHOLD),
        new Entry("tfc:ceramic/jug",                    1,  1,  8, CampTier.OUTPOST),
        new Entry("tfc:ceramic/vessel",                 1,  2,  6, CampTier.CAMP),
        new Entry("minecraft:flint",                    2,  6, 12, CampTier.OUTPOST),
        new Entry("tfc:stick_bunch",                    1,  3, 10, CampTier.OUTPOST),
        new Entry("tfc:jute_fiber",                     2,  6, 10, CampTier.OUTPOST),
        new Entry("minecraft:paper",                    1,  4,  6, CampTier.CAMP),
        new Entry("minecraft:book",                     1,  1,  3, CampTier.FORT),
        new Entry("tfc:powder/salt",                    1,  4,  8, CampTier.CAMP),
    };

    /** Levy stores: crafting goods, building materials and a little coin. */
    private static final Entry[] LEVY = {
        new Entry("tfc_arch:stone_arrow",               4, 12, 20, CampTier.OUTPOST),
        new Entry("tfc_arch:bone_arrow",                3, 10, 14, CampTier.CAMP),
        new Entry("tfc:jute_fiber",                     3,  8, 14, CampTier.OUTPOST),
        new Entry("tfc:jute",                           1,  4,  8, CampTier.OUTPOST),
        new Entry("tfc:burlap_cloth",                   2,  5, 12, CampTier.OUTPOST),
        new Entry("tfc:straw",                          4, 12, 12, CampTier.OUTPOST),
        new Entry("tfc:daub",                           2,  6,  8, CampTier.CAMP),
        new Entry("tfc:mortar",                         2,  8,  8, CampTier.CAMP),
        new Entry("tfc:glue",                           1,  3,  8, CampTier.CAMP),
        new Entry("tfc:small_scraped_hide",             1,  3,  8, CampTier.OUTPOST),
        new Entry("tfc:treated_hide",                   1,  2,  6, CampTier.FORT),
        new Entry("tfc:powder/flux",                    2,  6,  8, CampTier.CAMP),
        new Entry("tfc:powder/salt",                    1,  4,  8, CampTier.OUTPOST),
        new Entry("tfc:ceramic/jug",                    1,  2,  8, CampTier.OUTPOST),
        new Entry("tfc:ceramic/bowl",                   1,  3,  8, CampTier.OUTPOST),
        new Entry("tfc:ceramic/vessel",                 1,  1,  5, CampTier.CAMP),
        new Entry("tfc:wool_yarn",                      1,  4,  6, CampTier.CAMP),
        new Entry("tfc:spindle",                        1,  1,  3, CampTier.CAMP),
        new Entry("tfc:bone_needle",                    1,  2,  5, CampTier.OUTPOST),
        new Entry("tfc:handstone",                      1,  1,  4, CampTier.FORT),
        new Entry("minecraft:flint",                    2,  6, 10, CampTier.OUTPOST),
        new Entry("lithiccoins:coin/bust/copper",       2,  8, 10, CampTier.CAMP),
        new Entry("lithiccoins:coin/bust/bronze",       1,  3,  5, CampTier.FORT),
        new Entry("lithiccoins:coin/bust/silver",       1,  2,  2, CampTier.STRONGHOLD),
    };

    /** Fill a camp's caches at full richness. */
    public static void stock(ServerLevel level, Camp c) {
        // Fresh camps get the full roll; restock() passes a smaller richness for wiped camps.
        fill(level, c, 1.0);
    }

    /**
     * Re-stock a camp that has been WIPED since it was last stocked, at a richness
     * that falls with each wipe. No-op for a camp never wiped -- it keeps what it has.
     * A camp wiped often enough stays empty.
     */
    public static void restock(ServerLevel level, Camp c) {
        // A camp never wiped keeps whatever is left in its boxes.
        if (c.wipes <= 0) return;
        // Each wipe count is stocked at most once, so repeated calls after the same wipe add
        // nothing.
        if (c.stockedFor >= c.wipes) return;
        // Recorded before the richness check, so a drained camp is also marked as handled and is
        // not re-checked for this wipe.
        c.stockedFor = c.wipes;
        // Worked numbers: one wipe gives 0.66, two give 0.32, three give -0.02 and the camp stays
        // empty from then on.
        double richness = 1.0 - c.wipes * WIPE_DECAY;
        if (richness <= 0) return;
        fill(level, c, richness);
    }

    /** Roll every stocked container the camp owns at the given richness (0..1]. */
    private static void fill(ServerLevel level, Camp c, double richness) {
        CampTier tier = CampTier.of(c);
        Entry[] table = tableFor(c);
        // Only loaded containers recorded among the camp's props count; anything else at a prop
        // position is ignored.
        List<BlockPos> boxes = containers(level, c);
        if (boxes.isEmpty()) {
            // The tier decides how many fresh caches to place when the camp has none.
            int want = switch (tier) {
                case OUTPOST, CAMP -> 1;
                case FORT -> 2;
                case STRONGHOLD -> 3;
            };
            boxes = placeCaches(level, c, want);
            // With no chest block or no free ground in reach, nothing is placed and nothing is
            // logged.
            if (boxes.isEmpty()) return;        // nowhere to put loot
        }

        int placed = 0;
        for (BlockPos p : boxes) {
            if (!(level.m_7702_(p) instanceof Container box)) continue;
            // Seeded from camp id, box position and wipe count, so the same box rolls the same
            // loot for the same wipe, and differently after each wipe.
            Random rng = new Random(c.id.hashCode() * 31L + p.m_121878_() * 17L + c.wipes);
            // Rounded after scaling, so thin rolls can vanish: a two-stack outpost roll at
            // richness 0.32 gives round(0.64) = 1, and a one-stack roll gives 0.
            int stacks = (int) Math.round(stacksFor(tier, rng) * richness);
            for (int i = 0; i < stacks; i++) {
                Entry en = pick(table, tier, rng);
                if (en == null) continue;
                // The count is drawn uniformly from min to max inclusive; e.g. copper 3..14 draws
                // nextInt(12) + 3.
                ItemStack st = stackOf(en.id(), en.min() + rng.nextInt(en.max() - en.min() + 1));
                // An unknown item id yields an empty stack, which is skipped instead of placed.
                if (st.m_41619_()) continue;
                // A full box drops the stack silently; only stacks that landed are counted.
                if (putSomewhere(box, st, rng)) placed++;
            }
            box.m_6596_();
        }
        if (placed > 0) Draroza.LOGGER.info("[Draroza] stocked {} ({} {}) -- {} stacks "
            + "across {} container(s), richness {}",
            c.name, tier.label, kindOf(c), placed, boxes.size(), String.format("%.2f", richness));
    }

    /**
     * Stack counts per box by tier: outpost 1-2, camp 2-4, fort 3-6, stronghold 5-8, before
     * richness scaling.
     */
    private static int stacksFor(CampTier t, Random rng) {
        return switch (t) {
            case OUTPOST -> 1 + rng.nextInt(2);
            case CAMP -> 2 + rng.nextInt(3);
            case FORT -> 3 + rng.nextInt(4);
            case STRONGHOLD -> 5 + rng.nextInt(4);
        };
    }

    /** A weighted roll over the eligible entries -- eligibility being the camp's tier. */
    private static Entry pick(Entry[] table, CampTier tier, Random rng) {
        // Entries unlock from their own tier upward; this relies on CampTier ordinals rising from
        // Outpost to Stronghold.
        int total = 0;
        for (Entry e : table) if (e.from().ordinal() <= tier.ordinal()) total += e.weight();
        if (total <= 0) return null;
        // Worked numbers: an outpost rolling BANDIT sees copper, small raw hide, leather, burlap,
        // jug, flint, stick bunch and jute fibre, weights totalling 94, so copper comes up 20
        // times in 94.
        int roll = rng.nextInt(total);
        for (Entry e : table) {
            if (e.from().ordinal() > tier.ordinal()) continue;
            roll -= e.weight();
            if (roll < 0) return e;
        }
        // Unreachable while total matches the eligible weights, but keeps callers on the
        // null-means-skip path.
        return null;
    }

    /** Put a stack into the first empty slot a container will take, from a roll's start. */
    private static boolean putSomewhere(Container box, ItemStack st, Random rng) {
        // A container with no slots takes nothing.
        int n = box.m_6643_();
        if (n <= 0) return false;
        // A random start scatters stacks across the box instead of packing them at the front.
        int start = rng.nextInt(n);
        for (int i = 0; i < n; i++) {
            int slot = (start + i) % n;
            // Only empty slots are used, so a placed stack never merges with or overwrites
            // existing loot.
            if (!box.m_8020_(slot).m_41619_()) continue;
            if (!box.m_7013_(slot, st)) continue;
            box.m_6836_(slot, st);
            return true;
        }
        return false;
    }

    /** The loaded containers among this camp's recorded props. */
    private static List<BlockPos> containers(ServerLevel level, Camp c) {
        List<BlockPos> out = new ArrayList<>();
        for (long[] prop : c.props) {
            // Only the first value of a prop is a packed position; the second is not read here.
            BlockPos p = BlockPos.m_122022_(prop[0]);
            if (!level.m_46749_(p)) continue;
            if (!(level.m_7702_(p) instanceof Container)) continue;
            out.add(p);
        }
        return out;
    }

    /** Place camp caches on solid ground around the camp, recording them as camp props. */
    private static List<BlockPos> placeCaches(ServerLevel level, Camp c, int want) {
        List<BlockPos> made = new ArrayList<>();
        Block chest = block("tfc:wood/chest/" + c.wood);
        if (chest == null) chest = block("tfc:wood/chest/oak");   // fall back to oak
        if (chest == null) return made;

        var bid = BuiltInRegistries.f_256975_.m_7981_(chest);
        if (bid == null) return made;

        // Search radius is half the footprint but never under 5 blocks.
        int reach = Math.max(5, c.footprint / 2);
        // Rings are searched from the centre outward, stopping as soon as enough caches are
        // placed.
        for (int r = 0; r <= reach && made.size() < want; r++) {
            for (int dx = -r; dx <= r && made.size() < want; dx++) {
                for (int dz = -r; dz <= r && made.size() < want; dz++) {
                    // Only the border of the square at distance r is tried, so each column is
                    // visited once across all rings.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != r) continue;   // ring only
                    // Tries up to four blocks above camp height and takes the lowest spot that
                    // fits, one cache per column.
                    for (int dy = 0; dy <= 4; dy++) {
                        BlockPos at = new BlockPos(c.x + dx, c.y + dy, c.z + dz);
                        if (!level.m_46749_(at)) continue;
                        if (!level.m_8055_(at).m_60795_()) continue;
                        if (!level.m_8055_(at.m_7494_()).m_60795_()) continue;   // a chest had better breathe
                        BlockState under = level.m_8055_(at.m_7495_());
                        if (under.m_60795_() || !under.m_60804_(level, at.m_7495_())) continue;
                        if (CampBuilder.isVegetation(under)) continue;
                        level.m_7731_(at, chest.m_49966_(), 2);
                        // Recorded as a prop so later stocking finds this cache instead of placing
                        // a new one.
                        c.props.add(new long[]{at.m_121878_(), bid.toString().hashCode()});
                        made.add(at);
                        break;
                    }
                }
            }
        }
        return made;
    }

    /** Which table to roll, by the camp's kind. */
    private static Entry[] tableFor(Camp c) {
        return "bandit".equals(kindOf(c)) ? BANDIT : LEVY;
    }

    private static String kindOf(Camp c) {
        // A design naming "bandit" wins over one also naming "levy".
        if (c.design != null && c.design.contains("bandit")) return "bandit";
        if (c.design != null && c.design.contains("levy"))   return "levy";
        // The design names no kind: fall back to the live stance.
        return c.hostile() ? "bandit" : "levy";
    }

    private static Block block(String id) {
        Block b = BuiltInRegistries.f_256975_.m_7745_(new ResourceLocation(id));
        return (b == null || b == Blocks.f_50016_) ? null : b;
    }

    private static ItemStack stackOf(String id, int count) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
        if (item == null || item == Items.f_41852_) {
            Draroza.LOGGER.warn("[Draroza] camp loot names a missing item {} -- check the id", id);
            return ItemStack.f_41583_;
        }
        // The count is clamped between one and the item's own limit, so a large roll cannot make
        // an oversized stack.
        return new ItemStack(item, Math.max(1, Math.min(count, item.m_41459_())));
    }
}
