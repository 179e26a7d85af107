// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.Blocks (only what Draroza calls).
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * The vanilla blocks Draroza names, plus the ground (stone, dirt, grass block), the two fluids of the
 * stand-in world and the banners (read through {@code #minecraft:banners}). Each registers into
 * BuiltInRegistries.BLOCK as "minecraft:<name>" when this class loads.
 */
public class Blocks {
    public static final Block f_50016_ = register("air", new Block(BlockBehaviour.Properties.m_284310_().air()));
    public static final Block f_50069_ = register("stone", new Block(stone(1.5F)));
    public static final Block f_50493_ = register("dirt", new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.DIRT).m_60978_(0.5F)));
    public static final Block f_50440_ = register("grass_block", new Block(BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.GRASS).m_60978_(0.6F)));
    public static final Block f_50652_ = register("cobblestone", new Block(stone(2.0F)));
    public static final Block f_50079_ = register("mossy_cobblestone", new Block(stone(2.0F)));
    public static final Block f_50222_ = register("stone_bricks", new Block(stone(1.5F)));
    public static final Block f_50223_ = register("mossy_stone_bricks", new Block(stone(1.5F)));
    public static final Block f_50224_ = register("cracked_stone_bricks", new Block(stone(1.5F)));
    public static final Block f_50225_ = register("chiseled_stone_bricks", new Block(stone(1.5F)));
    public static final Block f_50470_ = register("smooth_stone", new Block(stone(2.0F)));
    public static final Block f_50405_ = register("smooth_stone_slab", new SlabBlock(stone(2.0F)));
    /**
     * Stairs here are plain full-cube blocks with no facing, half or shape properties; the game's
     * stair blocks have those properties and a stepped collision shape.
     */
    public static final Block f_50157_ = register("cobblestone_stairs", new Block(stone(2.0F)));
    public static final Block f_50409_ = register("cobblestone_slab", new SlabBlock(stone(2.0F)));
    /**
     * Walls here are plain full cubes with no connection properties, unlike the game's wall
     * blocks, whose posts and sides change shape with their neighbours.
     */
    public static final Block f_50274_ = register("cobblestone_wall", new Block(stone(2.0F)));
    public static final Block f_50194_ = register("stone_brick_stairs", new Block(stone(1.5F)));
    public static final Block f_50411_ = register("stone_brick_slab", new SlabBlock(stone(2.0F)));
    public static final Block f_50609_ = register("stone_brick_wall", new Block(stone(1.5F)));
    public static final Block f_50631_ = register("mossy_stone_brick_stairs", new Block(stone(1.5F)));
    public static final Block f_50645_ = register("mossy_stone_brick_slab", new SlabBlock(stone(1.5F)));
    public static final Block f_50607_ = register("mossy_stone_brick_wall", new Block(stone(1.5F)));
    public static final Block f_50633_ = register("mossy_cobblestone_stairs", new Block(stone(2.0F)));
    public static final Block f_50647_ = register("mossy_cobblestone_slab", new SlabBlock(stone(2.0F)));
    public static final Block f_50275_ = register("mossy_cobblestone_wall", new Block(stone(2.0F)));
    public static final Block f_50197_ = register("nether_bricks", new Block(stone(2.0F)));
    public static final Block f_50713_ = register("cracked_nether_bricks", new Block(stone(2.0F)));
    public static final Block f_152551_ = register("cobbled_deepslate", new Block(stone(3.5F)));
    public static final Block f_152552_ = register("cobbled_deepslate_stairs", new Block(stone(3.5F)));
    public static final Block f_152553_ = register("cobbled_deepslate_slab", new SlabBlock(stone(3.5F)));
    public static final Block f_152554_ = register("cobbled_deepslate_wall", new Block(stone(3.5F)));
    public static final Block f_152555_ = register("polished_deepslate", new Block(stone(3.5F)));
    public static final Block f_152556_ = register("polished_deepslate_stairs", new Block(stone(3.5F)));
    public static final Block f_152557_ = register("polished_deepslate_slab", new SlabBlock(stone(3.5F)));
    public static final Block f_152558_ = register("polished_deepslate_wall", new Block(stone(3.5F)));
    public static final Block f_152559_ = register("deepslate_tiles", new Block(stone(3.5F)));
    public static final Block f_152560_ = register("deepslate_tile_stairs", new Block(stone(3.5F)));
    public static final Block f_152561_ = register("deepslate_tile_slab", new SlabBlock(stone(3.5F)));
    public static final Block f_152562_ = register("deepslate_tile_wall", new Block(stone(3.5F)));
    public static final Block f_152589_ = register("deepslate_bricks", new Block(stone(3.5F)));
    public static final Block f_152590_ = register("deepslate_brick_stairs", new Block(stone(3.5F)));
    public static final Block f_152591_ = register("deepslate_brick_slab", new SlabBlock(stone(3.5F)));
    public static final Block f_152592_ = register("deepslate_brick_wall", new Block(stone(3.5F)));
    public static final Block f_152594_ = register("cracked_deepslate_bricks", new Block(stone(3.5F)));
    public static final Block f_152595_ = register("cracked_deepslate_tiles", new Block(stone(3.5F)));
    public static final Block f_50087_ = register("chest", new ChestBlock(BlockBehaviour.Properties.m_284310_().m_60978_(2.5F)));
    public static final Block f_50083_ = register("fire", new FireBlock(BlockBehaviour.Properties.m_284310_().m_60910_()));
    public static final Block f_50332_ = register("hopper", new HopperBlock(BlockBehaviour.Properties.m_284310_().m_60978_(3.0F)));
    public static final Block f_50156_ = register("rail", new RailBlock(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(0.7F)));
    public static final Block f_50618_ = register("barrel", new BarrelBlock(BlockBehaviour.Properties.m_284310_().m_60978_(2.5F)));
    /**
     * The lever here has no face, facing or powered property and gives no redstone signal, unlike
     * the game's lever.
     */
    public static final Block f_50164_ = register("lever", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(0.5F)));

    static {
        // The banners of the sixteen dyes, standing and on a wall; like the game's, nothing collides with them.
        for (String dye : new String[] {"white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
                "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"}) {
            // Banners here carry no rotation or facing property and no block entity, unlike the
            // game's banners, which keep their patterns in one.
            register(dye + "_banner", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(1.0F)));
            register(dye + "_wall_banner", new Block(BlockBehaviour.Properties.m_284310_().m_60910_().m_60978_(1.0F)));
        }
    }

    private static BlockBehaviour.Properties stone(float destroyTime) {
        return BlockBehaviour.Properties.m_284310_().m_284180_(MapColor.f_283947_).m_60978_(destroyTime);
    }

    private static Block register(String name, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, "minecraft:" + name, block);
    }
}
