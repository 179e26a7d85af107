// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.EntityRendererProvider (only what Draroza calls).
package net.minecraft.client.renderer.entity;

public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
}
