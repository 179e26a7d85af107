// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.UseAnim (only what Draroza calls).
package net.minecraft.world.item;

/** NONE is what a plain item answers; BOW is what bows answer; BLOCK what shields answer. */
public enum UseAnim {
    NONE,
    BOW,
    BLOCK
}
