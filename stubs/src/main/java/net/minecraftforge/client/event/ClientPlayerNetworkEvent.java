// Stand-in for Forge 1.20.1: net.minecraftforge.client.event.ClientPlayerNetworkEvent (only what Draroza calls).
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {

    protected ClientPlayerNetworkEvent(LocalPlayer player) {
    }

    /** The client leaves the server (player may be null). */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player) {
            super(player);
        }
    }
}
