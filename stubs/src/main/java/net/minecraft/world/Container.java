// Stand-in for Minecraft 1.20.1: net.minecraft.world.Container (only what Draroza calls).
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container extends Clearable {
    /** getContainerSize */
    int m_6643_();

    /** getItem */
    ItemStack m_8020_(int slot);

    /** setItem */
    void m_6836_(int slot, ItemStack stack);

    /** setChanged */
    void m_6596_();

    /** stillValid: whether the player may still use this container (one nothing guards: always). */
    default boolean m_6542_(net.minecraft.world.entity.player.Player player) {
        return true;
    }

    /** canPlaceItem: any stack fits any slot unless a container says otherwise. */
    default boolean m_7013_(int slot, ItemStack stack) {
        return true;
    }
}
