// Stand-in for Minecraft 1.20.1: net.minecraft.client.resources.sounds.SimpleSoundInstance (only what Draroza calls).
package net.minecraft.client.resources.sounds;

public class SimpleSoundInstance implements SoundInstance {
}
