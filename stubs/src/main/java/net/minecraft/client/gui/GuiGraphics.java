// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.GuiGraphics (only what Draroza calls).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;

/**
 * Draws nothing: fills, blits and items are accepted; every piece of (non-empty) text is recorded, with its
 * position on screen (after the pose's translate/scale), in drawnText().
 */
public class GuiGraphics {
    /** One piece of text drawn. */
    public record Text(String text, int x, int y) {
    }

    private final PoseStack pose = new PoseStack();
    private final List<Text> drawn = new ArrayList<>();

    /** Every piece of text drawn through this graphics, in order. */
    public List<Text> drawnText() {
        return drawn;
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    private int record(Font font, String text, int x, int y, boolean shadow) {
        if (!text.isEmpty()) {
            Vector3f at = pose.apply(x, y);
            drawn.add(new Text(text, Math.round(at.x), Math.round(at.y)));
        }
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** drawString(Font, String, x, y, colour, shadow): returns the x after the text. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) {
            return 0;
        }
        return record(font, text, x, y, shadow);
    }

    /** drawString(Font, FormattedCharSequence, x, y, colour, shadow) */
    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return record(font, Font.plain(text), x, y, shadow);
    }

    /** drawString(Font, Component, x, y, colour, shadow) */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return record(font, text.getString(), x, y, shadow);
    }

    /** fill */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** blit(texture, x, y, width, height, u, v, uWidth, vHeight, textureWidth, textureHeight) */
    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
    }

    /** renderItem */
    public void m_280480_(ItemStack stack, int x, int y) {
    }

    /** renderItemDecorations: a stack of more (or fewer) than one shows its count. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
        if (!stack.m_41619_() && stack.m_41613_() != 1) {
            String count = String.valueOf(stack.m_41613_());
            record(font, count, x + 19 - 2 - font.m_92895_(count), y + 6 + 3, true);
        }
    }
}
