// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.LivingEntityRenderer (only what Draroza calls).
package net.minecraft.client.renderer.entity;

public abstract class LivingEntityRenderer<T extends net.minecraft.world.entity.LivingEntity> extends EntityRenderer<T> {
    protected LivingEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
