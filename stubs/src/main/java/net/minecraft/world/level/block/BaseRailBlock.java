// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.BaseRailBlock (only what Draroza calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BaseRailBlock extends Block {
    public BaseRailBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
