// Stand-in for Minecraft 1.20.1 (blaze3d): com.mojang.blaze3d.systems.RenderSystem (only what Draroza calls).
package com.mojang.blaze3d.systems;

/** No GPU: the calls are accepted. */
public class RenderSystem {

    public static void enableBlend() {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
    }
}
