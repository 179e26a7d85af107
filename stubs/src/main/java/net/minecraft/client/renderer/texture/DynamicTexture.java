// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.texture.DynamicTexture (only what Draroza calls).
package net.minecraft.client.renderer.texture;

public class DynamicTexture extends AbstractTexture {
}
