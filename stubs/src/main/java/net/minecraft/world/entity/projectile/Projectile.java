// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.projectile.Projectile (only what Draroza calls).
package net.minecraft.world.entity.projectile;

public abstract class Projectile extends net.minecraft.world.entity.Entity {
}
