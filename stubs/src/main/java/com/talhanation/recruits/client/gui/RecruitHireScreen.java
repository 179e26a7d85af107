// Stand-in for the Recruits mod: com.talhanation.recruits.client.gui.RecruitHireScreen (only what Draroza calls).
package com.talhanation.recruits.client.gui;

import com.talhanation.recruits.inventory.RecruitHireMenu;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The Recruits screen over a RecruitHireMenu (draws only what the container screen draws). */
public class RecruitHireScreen extends net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<RecruitHireMenu> {
    public RecruitHireScreen(RecruitHireMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
    }

    @Override
    protected void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY) {
    }
}
