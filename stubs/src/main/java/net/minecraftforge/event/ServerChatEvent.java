// Stand-in for Forge 1.20.1: net.minecraftforge.event.ServerChatEvent (only what Draroza calls).
package net.minecraftforge.event;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

/** A player sent a chat line; canceling keeps it from being broadcast. */
@Cancelable
public class ServerChatEvent extends Event {
    private final ServerPlayer player;
    private final Component message;

    public ServerChatEvent(ServerPlayer player, String rawText, Component message) {
        this.player = player;
        this.message = message;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public Component getMessage() {
        return message;
    }
}
