// Stand-in for Minecraft 1.20.1: net.minecraft.commands.CommandSourceStack (only what Draroza calls).
package net.minecraft.commands;

public class CommandSourceStack implements net.minecraft.commands.SharedSuggestionProvider {
}
