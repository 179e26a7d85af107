// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.HumanoidMobRenderer (only what Draroza calls).
package net.minecraft.client.renderer.entity;

public abstract class HumanoidMobRenderer<T extends net.minecraft.world.entity.Mob> extends MobRenderer<T> {
    protected HumanoidMobRenderer(EntityRendererProvider.Context context) {
        super(context);
    }
}
