// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.texture.AbstractTexture (only what Draroza calls).
package net.minecraft.client.renderer.texture;

/** A texture the TextureManager can hold; released ones are closed. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {
    }
}
