// Stand-in for Minecraft 1.20.1: net.minecraft.server.MinecraftServer (only what Draroza calls).
package net.minecraft.server;

public class MinecraftServer {
}
