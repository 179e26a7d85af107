// Stand-in for Minecraft 1.20.1: net.minecraft.sounds.SoundSource (only what Draroza calls).
package net.minecraft.sounds;

/** The volume channels sounds play on. */
public enum SoundSource {
    MASTER,
    MUSIC,
    BLOCKS,
    NEUTRAL,
    PLAYERS
}
