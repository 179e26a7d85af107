// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.ProjectileUtil (only what Draroza calls).
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
