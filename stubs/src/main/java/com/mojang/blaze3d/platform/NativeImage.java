// Stand-in for Minecraft 1.20.1 (blaze3d): com.mojang.blaze3d.platform.NativeImage (only what Draroza calls).
package com.mojang.blaze3d.platform;

public class NativeImage {
}
