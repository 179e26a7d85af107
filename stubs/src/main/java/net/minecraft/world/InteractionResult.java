// Stand-in for Minecraft 1.20.1: net.minecraft.world.InteractionResult (only what Draroza calls).
package net.minecraft.world;

/**
 * SUCCESS and FAIL are what the mod sets; PASS is the "not handled" result an event starts with; CONSUME is
 * a use taken without swinging the arm (a shield raised).
 */
public enum InteractionResult {
    SUCCESS,
    PASS,
    FAIL,
    CONSUME
}
