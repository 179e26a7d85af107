// Stand-in for Portcullises: net.autumnly.portcullises.init.PortcullisesModBlocks (its wooden portcullis blocks, registered as it loads).
package net.autumnly.portcullises.init;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;
import net.autumnly.portcullises.block.WoodenPortcullisBlock;
import net.autumnly.portcullises.procedures.WoodenPortcullisOnBlockRightClickedProcedure;
import net.autumnly.portcullises.procedures.WoodenPortcullisOpenOnBlockRightClickedProcedure;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The wooden portcullis in its four states: closed (solid), open (men pass), and the two moving ones. Used, the
 * closed and open blocks run their right-click procedures, which swing the whole gate (its connected blocks).
 */
public final class PortcullisesModBlocks {
    public static Block WOODEN_PORTCULLIS, WOODEN_PORTCULLIS_OPEN, WOODEN_PORTCULLIS_OPENING, WOODEN_PORTCULLIS_CLOSING;
    /** The most blocks one gate swings. */
    private static final int MAX_GATE = 256;

    private PortcullisesModBlocks() {
    }

    /** Registers the blocks once (the mod loads once; the host may start more than once in one JVM). */
    public static synchronized void register() {
        if (WOODEN_PORTCULLIS != null) return;
        WOODEN_PORTCULLIS = block("wooden_portcullis", new WoodenPortcullisBlock(BlockBehaviour.Properties.m_284310_().m_60978_(3.0F),
            WoodenPortcullisOnBlockRightClickedProcedure::execute));
        WOODEN_PORTCULLIS_OPEN = block("wooden_portcullis_open", new WoodenPortcullisBlock(BlockBehaviour.Properties.m_284310_().m_60978_(3.0F).m_60910_(),
            WoodenPortcullisOpenOnBlockRightClickedProcedure::execute));
        WOODEN_PORTCULLIS_OPENING = block("wooden_portcullis_opening", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(3.0F)));
        WOODEN_PORTCULLIS_CLOSING = block("wooden_portcullis_closing", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(3.0F)));
    }

    private static Block block(String path, Block block) {
        ResourceLocation id = new ResourceLocation("portcullises", path);
        Registry.register(BuiltInRegistries.BLOCK, id, block);
        Registry.register(BuiltInRegistries.ITEM, id, new BlockItem(block, new Item.Properties()));
        return block;
    }

    /** Turns the gate of {@code from} blocks holding the block at x y z, face to face, into {@code to} blocks. */
    public static void swing(LevelAccessor world, double x, double y, double z, Block from, Block to) {
        if (!(world instanceof Level level)) return;
        BlockPos start = BlockPos.m_274561_(x, y, z);
        Set<BlockPos> seen = new HashSet<>();
        Deque<BlockPos> todo = new ArrayDeque<>();
        todo.add(start);
        int swung = 0;
        while (!todo.isEmpty() && swung < MAX_GATE) {
            BlockPos p = todo.poll();
            if (!seen.add(p) || level.m_8055_(p).m_60734_() != from) continue;
            level.m_7731_(p, to.m_49966_(), 3);
            swung++;
            for (Direction d : Direction.values()) todo.add(p.m_121945_(d));
        }
    }
}
