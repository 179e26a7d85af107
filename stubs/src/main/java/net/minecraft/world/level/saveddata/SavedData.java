// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.saveddata.SavedData (only what Draroza calls).
package net.minecraft.world.level.saveddata;

public abstract class SavedData {
}
