// Stand-in for Forge 1.20.1: net.minecraftforge.network.PacketDistributor (only what Draroza calls).
package net.minecraftforge.network;

public class PacketDistributor {
}
