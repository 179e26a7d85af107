// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.GoalSelector (only what Draroza calls).
package net.minecraft.world.entity.ai.goal;

public class GoalSelector {
}
