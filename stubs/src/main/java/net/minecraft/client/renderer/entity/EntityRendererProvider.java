// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.entity.EntityRendererProvider (only what Draroza calls).
package net.minecraft.client.renderer.entity;

/** Makes the renderer for an entity type from the renderers' shared context. */
@FunctionalInterface
public interface EntityRendererProvider<T extends net.minecraft.world.entity.Entity> {
    /** create */
    EntityRenderer<T> m_174009_(Context context);

    /** What renderers are built with (no models or atlases to hand out here). */
    class Context {
    }
}
