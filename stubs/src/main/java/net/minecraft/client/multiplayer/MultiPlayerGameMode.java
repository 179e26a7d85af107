// Stand-in for Minecraft 1.20.1: net.minecraft.client.multiplayer.MultiPlayerGameMode (what the client's player does, sent to the server).
package net.minecraft.client.multiplayer;

import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

/** The client's side of the game mode: a click on a container screen goes to the server, which moves the stacks. */
public class MultiPlayerGameMode {

    /** handleInventoryMouseClick: the click on slot slotId of the open menu containerId, sent through the player's connection. */
    public void m_171799_(int containerId, int slotId, int button, ClickType type, Player player) {
        if (player instanceof net.minecraft.client.player.LocalPlayer local) {
            local.f_108617_.m_104955_(new ServerboundContainerClickPacket(containerId, slotId, button, type));
        }
    }
}
