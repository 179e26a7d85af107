// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.FireBlock (only what Draroza calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class FireBlock extends BaseFireBlock {
    public FireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
