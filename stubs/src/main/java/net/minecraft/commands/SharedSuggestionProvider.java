// Stand-in for Minecraft 1.20.1: net.minecraft.commands.SharedSuggestionProvider (only what Draroza calls).
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}
