// Stand-in for Minecraft 1.20.1 (blaze3d): com.mojang.blaze3d.systems.RenderSystem (only what Draroza calls).
package com.mojang.blaze3d.systems;

public class RenderSystem {
}
