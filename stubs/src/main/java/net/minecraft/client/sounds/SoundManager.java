// Stand-in for Minecraft 1.20.1: net.minecraft.client.sounds.SoundManager (only what Draroza calls).
package net.minecraft.client.sounds;

public class SoundManager {
}
