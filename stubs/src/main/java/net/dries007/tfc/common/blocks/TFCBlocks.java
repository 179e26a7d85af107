// Stand-in for TerraFirmaCraft: net.dries007.tfc.common.blocks.TFCBlocks (the blocks Draroza places by id).
package net.dries007.tfc.common.blocks;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;

/**
 * TFC's blocks the camps are built of, registered (with their items) under TFC's ids when TFC loads: thatch,
 * the charcoal pile (with its 1-8 {@code layers}), the torch and the dead torch, loam, and for each wood its log,
 * stripped log, log fence and chest (a container); and the smithy the ages lock (the bloomery, the blast furnace, the metal anvils).
 */
public final class TFCBlocks {
    public static final String[] WOODS = {"acacia", "ash", "aspen", "birch", "blackwood", "chestnut", "douglas_fir",
        "hickory", "kapok", "mangrove", "maple", "oak", "palm", "pine", "rosewood", "sequoia", "spruce", "sycamore",
        "white_cedar", "willow"};
    public static final IntegerProperty LAYERS = IntegerProperty.m_61631_("layers", 1, 8);

    private TFCBlocks() {
    }

    /** A charcoal pile: one to eight layers. */
    public static class CharcoalPileBlock extends Block {
        public CharcoalPileBlock(BlockBehaviour.Properties properties) {
            super(properties);
            addProperty(LAYERS, 1);
        }
    }

    /** Registers the blocks once (TFC loads once; the host may start more than once in one JVM). */
    public static synchronized void register() {
        if (BuiltInRegistries.BLOCK.containsKey(new ResourceLocation("tfc", "thatch"))) return;
        block("thatch", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(0.6F)), true);
        block("charcoal_pile", new CharcoalPileBlock(BlockBehaviour.Properties.m_284310_().m_60978_(0.2F)), false);
        block("torch", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()), true);
        block("dead_torch", new Block(BlockBehaviour.Properties.m_284310_().m_60910_()), false);
        block("dirt/loam", new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.DIRT).m_60978_(0.5F)), true);
        block("bloomery", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(3.0F)), true);
        block("blast_furnace", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(5.0F)), true);
        for (String metal : new String[] {"bronze", "bismuth_bronze", "black_bronze", "wrought_iron", "steel",
                "black_steel", "red_steel", "blue_steel"}) {
            block("metal/anvil/" + metal, new Block(BlockBehaviour.Properties.m_284310_().m_60978_(10.0F)), true);
        }
        for (String wood : WOODS) {
            block("wood/log/" + wood, new Block(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F)), true);
            block("wood/stripped_log/" + wood, new Block(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F)), true);
            block("wood/planks/" + wood + "_log_fence", new Block(BlockBehaviour.Properties.m_284310_().m_60978_(2.0F)), true);
            block("wood/chest/" + wood, new ChestBlock(BlockBehaviour.Properties.m_284310_().m_60978_(2.5F)), true);
        }
        // And its items the mod names (ingots, cloth, armour, stone tools, lumber, barrels, ...), each as what it is.
        net.minecraftforge.host.ModItems.register("tfc");
    }

    private static void block(String path, Block block, boolean item) {
        Registry.register(BuiltInRegistries.BLOCK, new ResourceLocation("tfc", path), block);
        if (item) Registry.register(BuiltInRegistries.ITEM, new ResourceLocation("tfc", path), new BlockItem(block, new Item.Properties()));
    }
}
