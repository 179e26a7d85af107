// Stand-in for Forge 1.20.1: net.minecraftforge.common.capabilities.ForgeCapabilities (only what Draroza calls).
package net.minecraftforge.common.capabilities;

public class ForgeCapabilities {
}
