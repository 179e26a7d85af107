// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.SlabBlock (only what Draroza calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A slab: bottom half by default, top half, or double (a full block). */
public class SlabBlock extends Block {
    public static final EnumProperty<SlabType> f_56353_ = EnumProperty.m_61587_("type", SlabType.class);
    private static final VoxelShape BOTTOM = new VoxelShape(new AABB(0, 0, 0, 1, 0.5, 1));
    private static final VoxelShape TOP = new VoxelShape(new AABB(0, 0.5, 0, 1, 1, 1));

    /**
     * Only the type property is added, while the game's slab also has a waterlogged property, so
     * its states carry two values.
     */
    public SlabBlock(BlockBehaviour.Properties properties) {
        super(properties);
        addProperty(f_56353_, SlabType.BOTTOM);
    }

    @Override
    public VoxelShape collisionShape(BlockState state) {
        return switch (state.m_61143_(f_56353_)) {
            case BOTTOM -> BOTTOM;
            case TOP -> TOP;
            case DOUBLE -> FULL;
        };
    }
}
