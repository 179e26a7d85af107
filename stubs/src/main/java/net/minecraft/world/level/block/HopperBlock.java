// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.HopperBlock (only what Draroza calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class HopperBlock extends Block {
    public HopperBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
