// Stand-in for Minecraft 1.20.1: net.minecraft.client.player.LocalPlayer (only what Draroza calls).
package net.minecraft.client.player;

public class LocalPlayer extends AbstractClientPlayer {
}
