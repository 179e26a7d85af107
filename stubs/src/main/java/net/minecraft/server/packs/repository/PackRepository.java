// Stand-in for Minecraft 1.20.1: net.minecraft.server.packs.repository.PackRepository (only what Draroza calls).
package net.minecraft.server.packs.repository;

public class PackRepository {
}
