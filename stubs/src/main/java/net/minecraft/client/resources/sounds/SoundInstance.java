// Stand-in for Minecraft 1.20.1: net.minecraft.client.resources.sounds.SoundInstance (only what Draroza calls).
package net.minecraft.client.resources.sounds;

public interface SoundInstance {
}
