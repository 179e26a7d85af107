// Stand-in for TerraFirmaCraft: net.dries007.tfc.common.blocks.rock.Rock (only what Draroza calls).
package net.dries007.tfc.common.blocks.rock;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * TFC's rocks. Each rock's blocks of each {@link BlockType}, and for types with variants their slab,
 * stair and wall, are the blocks registered as tfc:rock/&lt;type&gt;/&lt;rock&gt;[_slab|_stairs|_wall], made and
 * registered on first ask when missing.
 */
public enum Rock {
    GRANITE, DIORITE, GABBRO, SHALE, CLAYSTONE, LIMESTONE, CONGLOMERATE, DOLOMITE, CHERT, CHALK,
    RHYOLITE, BASALT, ANDESITE, DACITE, QUARTZITE, SLATE, PHYLLITE, SCHIST, GNEISS, MARBLE;

    public static final Rock[] VALUES = values();

    public enum BlockType {
        SMOOTH(true),
        COBBLE(true),
        BRICKS(true),
        GRAVEL(false),
        CRACKED_BRICKS(true),
        MOSSY_BRICKS(true),
        MOSSY_COBBLE(true),
        CHISELED(false);

        private final boolean variants;

        BlockType(boolean variants) {
            this.variants = variants;
        }
    }

    /** Made blocks by type, then by suffix ("" for the full block). */
    private final Map<BlockType, Map<String, Block>> blocks = new EnumMap<>(BlockType.class);

    public Supplier<? extends Block> getBlock(BlockType type) {
        return shape(type, "");
    }

    public Supplier<? extends Block> getSlab(BlockType type) {
        return type.variants ? shape(type, "_slab") : null;
    }

    public Supplier<? extends Block> getStair(BlockType type) {
        return type.variants ? shape(type, "_stairs") : null;
    }

    public Supplier<? extends Block> getWall(BlockType type) {
        return type.variants ? shape(type, "_wall") : null;
    }

    /** The block, taken from the block registry when something registered that id already, else made and registered. */
    private Supplier<Block> shape(BlockType type, String suffix) {
        return () -> blocks.computeIfAbsent(type, t -> new HashMap<>()).computeIfAbsent(suffix, s -> {
            ResourceLocation id = new ResourceLocation("tfc", "rock/" + type.name().toLowerCase(Locale.ROOT) + "/"
                    + name().toLowerCase(Locale.ROOT) + s);
            if (BuiltInRegistries.f_256975_.containsKey(id)) return BuiltInRegistries.f_256975_.get(id);
            return Registry.register(BuiltInRegistries.f_256975_, id, new Block(BlockBehaviour.Properties.m_284310_()));
        });
    }
}
