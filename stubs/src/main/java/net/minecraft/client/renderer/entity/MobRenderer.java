// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.MobRenderer (only what Draroza calls).
package net.minecraft.client.renderer.entity;

public abstract class MobRenderer<T extends net.minecraft.world.entity.Mob> extends LivingEntityRenderer<T> {
    protected MobRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
