// Stand-in for Forge 1.20.1: net.minecraftforge.network.simple.SimpleChannel (only what Draroza calls).
package net.minecraftforge.network.simple;

public class SimpleChannel {
}
