// Stand-in for Minecraft 1.20.1: net.minecraft.world.MenuProvider (only what Draroza calls).
package net.minecraft.world;

/** What can open a menu to a player (the mod tests whether a block entity is one). */
public interface MenuProvider {
    /** createMenu: the server side of the screen opened to this player. */
    net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int id, net.minecraft.world.entity.player.Inventory inventory,
            net.minecraft.world.entity.player.Player player);

    /** getDisplayName: the title of the screen it opens. */
    default net.minecraft.network.chat.Component m_5446_() {
        return net.minecraft.network.chat.Component.m_237113_("");
    }
}
