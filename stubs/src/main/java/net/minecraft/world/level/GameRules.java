// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.GameRules (only what Draroza calls).
package net.minecraft.world.level;

public class GameRules {
}
