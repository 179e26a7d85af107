// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.RailBlock (the plain rail, minecraft:rail).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The plain rail a cart runs on. */
public class RailBlock extends BaseRailBlock {
    public RailBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }
}
