/*
 * Draws the local player's realm tag as one line of text in the top-left corner, as a HUD overlay
 * registered above all others. The tag is read from ClientRealmData on every frame, so nothing is
 * cached here. When no tag is present, nothing is drawn.
 */
package com.draroza.client;

import com.draroza.network.RealmTag;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;

/**
 * HUD overlay showing the local player's realm in the top-left corner: optional symbol, flag, realm name
 * in the realm's colour, and the player's title if any.
 */
public final class RealmHud implements IGuiOverlay {

    public static final RealmHud INSTANCE = new RealmHud();

    private RealmHud() {}

    public static void onRegister(RegisterGuiOverlaysEvent event) {
        event.registerAboveAll("realm_hud", INSTANCE);
    }

    @Override
    public void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        RealmTag tag = ClientRealmData.self();
        if (tag == null) return;

        // The symbol gets its trailing space only when it is present, so a missing or empty symbol
        // leaves no gap before the flag.
        String sym = (tag.sym() == null || tag.sym().isEmpty()) ? "" : tag.sym() + " ";
        MutableComponent line = Component.m_237113_(sym + "⚑ " + tag.realm())
                .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(tag.color())));
        // The title is appended as a sibling with its own light-grey style, so it does not take on
        // the realm colour.
        if (tag.title() != null && !tag.title().isEmpty()) {
            line.m_7220_(Component.m_237113_(" — " + tag.title())
                    .m_6270_(Style.f_131099_.m_131148_(TextColor.m_131266_(0xC8C8C8))));
        }
        // The 0xFFFFFF base colour is overridden by the component styles. The text is drawn with a
        // shadow, 6px in from the corner.
        graphics.m_280649_(mc.f_91062_, line.m_7532_(), 6, 6, 0xFFFFFF, true);
    }
}
