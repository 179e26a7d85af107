// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.ServerPlayerGameMode (only what Draroza calls).
package net.minecraft.server.level;

public class ServerPlayerGameMode {
}
