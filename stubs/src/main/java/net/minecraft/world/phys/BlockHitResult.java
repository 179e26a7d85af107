// Stand-in for Minecraft 1.20.1: net.minecraft.world.phys.BlockHitResult (only what Draroza calls).
package net.minecraft.world.phys;

public class BlockHitResult extends HitResult {
}
