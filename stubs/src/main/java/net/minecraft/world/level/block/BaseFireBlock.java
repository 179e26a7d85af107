// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.BaseFireBlock (only what Draroza calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BaseFireBlock extends Block {
    public BaseFireBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
