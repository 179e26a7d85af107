package com.draroza.client;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** The command icon sheet: 32px cells drawn at 8px. */
final class Leather {

    private Leather() {}

    static final ResourceLocation ICONS = new ResourceLocation("draroza", "textures/gui/command/icons.png");
    /**
     * 1056 = 33 cells of 32px and 96 = 3 rows, so which ranges over 0–32 and row over 0–2.
     */
    private static final int ICON_SHEET_W = 1056, ICON_SHEET_H = 96;
    // Cell indices on the icon sheet (column = index * 32 px).
    static final int I_FOLLOW = 0, I_HOLD = 1, I_MOVE = 2, I_POST = 3, I_REST = 6, I_STANCE = 7,
                     I_BREAKOFF = 10, I_BESIEGE = 14, I_PROTECT = 16, I_UPKEEP = 17,
                     I_MOUNT = 18, I_DISMOUNT = 19, I_FORM = 23;

    /** Draws cell {@code which} of row {@code row} as an 8×8 icon. */
    static void icon(GuiGraphics g, int which, int row, int x, int y) {
        RenderSystem.enableBlend();
        // Each 32-texel cell is scaled down to 8×8 on screen.
        g.m_280411_(ICONS, x, y, 8, 8, which * 32, row * 32, 32, 32, ICON_SHEET_W, ICON_SHEET_H);
    }
}
