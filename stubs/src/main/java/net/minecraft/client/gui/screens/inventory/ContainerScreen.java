// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.ContainerScreen (the chest's screen).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;

/** A chest's screen: its rows over the player's inventory, 114 + 18 a row high. */
public class ContainerScreen extends AbstractContainerScreen<ChestMenu> {

    public ContainerScreen(ChestMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.f_97727_ = 114 + menu.m_39266_() * 18;
        this.f_97731_ = this.f_97727_ - 94;
    }

    /** render: the background, the panel and its slots, then the hovered stack's tooltip. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        m_280072_(graphics, mouseX, mouseY);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
