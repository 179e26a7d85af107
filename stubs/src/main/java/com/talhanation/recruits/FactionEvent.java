// Stand-in for the Recruits mod: com.talhanation.recruits.FactionEvent (only what Draroza calls).
package com.talhanation.recruits;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Cancelable;
import net.minecraftforge.eventbus.api.Event;

public class FactionEvent extends Event {

    /** A player founds a faction; cancelling it stops the founding. */
    @Cancelable
    public static class Created extends FactionEvent {
        private final ServerPlayer creator;

        public Created(ServerPlayer creator) {
            this.creator = creator;
        }

        public ServerPlayer getCreator() {
            return creator;
        }
    }

    /** A player joins a faction; cancelling it stops the joining. */
    @Cancelable
    public static class PlayerJoined extends FactionEvent {
        private final ServerPlayer player;

        public PlayerJoined(ServerPlayer player) {
            this.player = player;
        }

        public ServerPlayer getPlayer() {
            return player;
        }
    }
}
