// Stand-in for the Immersive Paintings mod: its painting screen, where a player picks the motive a painting shows.
package immersive_paintings.client.gui;

import immersive_paintings.cobalt.network.NetworkHandler;
import immersive_paintings.entity.ImmersivePaintingEntity;
import immersive_paintings.network.c2s.PaintingModifyRequest;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** A field with the motive's id: Enter sends the id typed to the server (PaintingModifyRequest) and closes the screen. */
public class ImmersivePaintingScreen extends Screen {
    private final ImmersivePaintingEntity painting;
    private EditBox field;

    public ImmersivePaintingScreen(ImmersivePaintingEntity painting) {
        super(Component.m_237113_("Painting"));
        this.painting = painting;
    }

    @Override
    protected void m_7856_() {
        field = m_142416_(new EditBox(f_96547_, f_96543_ / 2 - 100, f_96544_ / 2, 200, 20, m_96636_()));
        field.m_94199_(128);
        field.m_94144_(painting.getMotive() == null ? "" : painting.getMotive().toString());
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
        if (chosen != null) NetworkHandler.sendToServer(new PaintingModifyRequest(painting, chosen));
        m_7379_();
        return true;
    }
}
