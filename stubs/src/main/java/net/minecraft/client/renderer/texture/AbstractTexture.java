// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.texture.AbstractTexture (only what Draroza calls).
package net.minecraft.client.renderer.texture;

public abstract class AbstractTexture {
}
