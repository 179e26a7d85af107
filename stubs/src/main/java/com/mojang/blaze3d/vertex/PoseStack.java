// Stand-in for Minecraft 1.20.1 (blaze3d): com.mojang.blaze3d.vertex.PoseStack (only what Draroza calls).
package com.mojang.blaze3d.vertex;

public class PoseStack {
}
