// Stand-in for Minecraft 1.20.1 (blaze3d): com.mojang.blaze3d.systems.RenderSystem (only what Draroza calls).
package com.mojang.blaze3d.systems;

/** No GPU: keeps the blend switch and the shader colour that later calls can read back. */
public class RenderSystem {
    private static boolean blend;
    private static final float[] SHADER_COLOR = {1f, 1f, 1f, 1f};

    private RenderSystem() {}

    public static void enableBlend() {
        blend = true;
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        SHADER_COLOR[0] = r;
        SHADER_COLOR[1] = g;
        SHADER_COLOR[2] = b;
        SHADER_COLOR[3] = a;
    }
}
