// Stand-in for Minecraft 1.20.1: net.minecraft.client.renderer.MultiBufferSource (only what Draroza calls).
package net.minecraft.client.renderer;

public interface MultiBufferSource {
}
