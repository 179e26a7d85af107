// Stand-in for the Betsy Ross mod: its embroidery table's screen, where a player picks the design for the item in hand.
package rbasamoyai.betsyross.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.host.Host;

import rbasamoyai.betsyross.network.ServerboundSyncEmbroideryTableDataPacket;

/**
 * A field with the design's id: Enter sends it for the inventory slot the table was opened with
 * (ServerboundSyncEmbroideryTableDataPacket, handled on the server as sent by this client's player) and closes
 * the screen; an id that is no valid id is not sent.
 */
public class EmbroideryTableScreen extends Screen {
    private final int slot;
    private EditBox field;

    public EmbroideryTableScreen(int slot) {
        super(Component.m_237113_("Embroidery Table"));
        this.slot = slot;
    }

    @Override
    protected void m_7856_() {
        field = m_142416_(new EditBox(f_96547_, f_96543_ / 2 - 100, f_96544_ / 2, 200, 20, m_96636_()));
        field.m_94199_(128);
        m_7522_(field);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.m_280614_(f_96547_, m_96636_(), f_96543_ / 2 - 100, f_96544_ / 2 - 12, 0xFFFFFF, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode != 257 && keyCode != 335) return super.m_7933_(keyCode, scanCode, modifiers);
        ResourceLocation chosen = ResourceLocation.m_135820_(field.m_94155_());
        ServerPlayer sender = Host.current() == null ? null : Host.current().clientPlayer();
        if (chosen != null && sender != null) {
            new ServerboundSyncEmbroideryTableDataPacket(slot, chosen).handle(Runnable::run, sender.f_8906_, sender);
        }
        m_7379_();
        return true;
    }
}
