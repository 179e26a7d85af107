// Stand-in for Forge 1.20.1: net.minecraftforge.network.NetworkRegistry (only what Draroza calls).
package net.minecraftforge.network;

public class NetworkRegistry {
}
