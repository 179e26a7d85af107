// Stand-in for Minecraft 1.20.1: net.minecraft.client.KeyMapping (only what Draroza calls).
package net.minecraft.client;

public class KeyMapping {
}
