// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.FireBlock (only what Draroza calls).
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Fire: placed, it ticks every 30-39 ticks, ages (0-15) and burns out; each tick the blocks beside it may catch
 * ({@link #tryCatchFire}: burnt away, or lit), and new flames may be lit in the air around it, the likelier the more
 * flammable the blocks by that air are. How flammable a block is goes by the kind its id names (wool, leaves,
 * thatch, hay, planks, logs), as the game sets it for those blocks.
 */
public class FireBlock extends BaseFireBlock {
    public static final IntegerProperty AGE = IntegerProperty.m_61631_("age", 0, 15);

    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(AGE, 0);
    }

    /** {how readily flames settle beside the block, how readily it catches}; zeros for a block that does not burn. */
    private static int[] flammability(BlockState state) {
        String id = state.m_60734_().idString();
        if (id.endsWith("_wool") || id.endsWith("_leaves")) return new int[] {30, 60};
        if (id.endsWith("thatch") || id.endsWith("hay_block")) return new int[] {60, 20};
        if (id.endsWith("_planks") || id.endsWith("_fence")) return new int[] {5, 20};
        if (id.endsWith("_log") || id.endsWith("_wood")) return new int[] {5, 5};
        return new int[] {0, 0};
    }

    private static int delay(RandomSource random) {
        return 30 + random.m_188503_(10);
    }

    @Override
    public void m_6807_(BlockState state, Level level, BlockPos pos, BlockState old, boolean moving) {
        if (level instanceof ServerLevel server) server.m_186460_(pos, this, delay(level.m_213780_()));
    }

    @Override
    public void m_213897_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        level.m_186460_(pos, this, delay(random));
        int age = state.m_61143_(AGE);
        boolean fed = false;
        for (Direction d : Direction.values()) fed |= flammability(level.m_8055_(pos.m_121945_(d)))[1] > 0;
        BlockState below = level.m_8055_(pos.m_7495_());
        boolean grounded = below.m_60734_().isFaceSturdy(below, Direction.UP);
        if (!fed && (!grounded || age > 3) || age == 15 && random.m_188503_(4) == 0) {
            level.m_7471_(pos, false);
            return;
        }
        int older = Math.min(15, age + random.m_188503_(3) / 2);
        if (older != age) level.m_7731_(pos, state.m_61124_(AGE, older), 4);
        if (!fed) return;
        for (Direction d : Direction.values()) {
            tryCatchFire(level, pos.m_121945_(d), d.m_122430_() != 0 ? 250 : 300, random, age, d);
        }
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) for (int dy = -1; dy <= 4; dy++) {
            BlockPos to = pos.m_7918_(dx, dy, dz);
            if ((dx | dy | dz) == 0 || !level.m_8055_(to).m_60795_()) continue;
            int settle = 0;
            for (Direction d : Direction.values()) settle = Math.max(settle, flammability(level.m_8055_(to.m_121945_(d)))[0]);
            int odds = settle == 0 ? 0 : (settle + 40 + 14) / (age + 30);
            if (odds > 0 && random.m_188503_(dy > 1 ? dy * 100 : 100) <= odds) {
                level.m_7731_(to, state.m_61124_(AGE, Math.min(15, age + random.m_188503_(5) / 4)), 3);
            }
        }
    }

    /** The block at pos, beside a fire of this age, catches at odds of its flammability in chance: lit, or burnt away. */
    private void tryCatchFire(Level level, BlockPos pos, int chance, RandomSource random, int age, Direction face) {
        if (random.m_188503_(chance) >= flammability(level.m_8055_(pos))[1]) return;
        if (random.m_188503_(age + 10) < 5) {
            level.m_7731_(pos, m_49966_().m_61124_(AGE, Math.min(15, age + random.m_188503_(5) / 4)), 3);
        } else {
            level.m_7471_(pos, false);
        }
    }
}
