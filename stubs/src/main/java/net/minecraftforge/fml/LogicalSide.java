// Stand-in for Forge 1.20.1: net.minecraftforge.fml.LogicalSide (only what Draroza calls).
package net.minecraftforge.fml;

public enum LogicalSide {
    CLIENT,
    SERVER
}
