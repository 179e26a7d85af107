// Stand-in for Minecraft 1.20.1: net.minecraft.commands.CommandSource (only what Draroza calls).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Whatever runs commands and receives their replies: a player, an entity, the server console. */
public interface CommandSource {
    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() {
        return true;
    }

    default boolean acceptsFailure() {
        return true;
    }
}
