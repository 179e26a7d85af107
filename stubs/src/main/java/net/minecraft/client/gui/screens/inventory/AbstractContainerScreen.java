// Stand-in for Minecraft 1.20.1: net.minecraft.client.gui.screens.inventory.AbstractContainerScreen (only what Draroza calls).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/**
 * A screen over a menu: the panel (imageWidth x imageHeight) is centred at leftPos/topPos by init;
 * render draws the background, the widgets, then the labels relative to the panel.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends net.minecraft.client.gui.screens.Screen implements MenuAccess<T> {
    /** imageWidth */
    protected int f_97726_ = 176;
    /** imageHeight */
    protected int f_97727_ = 166;
    /** titleLabelX */
    protected int f_97728_;
    /** titleLabelY */
    protected int f_97729_;
    /** inventoryLabelX */
    protected int f_97730_;
    /** inventoryLabelY */
    protected int f_97731_;
    /** menu */
    protected final T f_97732_;
    /** playerInventoryTitle */
    protected final Component f_169604_;
    /** hoveredSlot: the slot under the mouse at the last frame, or null. */
    protected net.minecraft.world.inventory.Slot f_97734_;
    /** leftPos */
    protected int f_97735_;
    /** topPos */
    protected int f_97736_;

    public AbstractContainerScreen(T menu, Inventory playerInventory, Component title) {
        super(title);
        this.f_97732_ = menu;
        this.f_169604_ = Component.m_237115_("container.inventory");
        this.f_97728_ = 8;
        this.f_97729_ = 6;
        this.f_97730_ = 8;
        this.f_97731_ = this.f_97727_ - 94;
    }

    @Override
    protected void m_7856_() {
        this.f_97735_ = (this.f_96543_ - this.f_97726_) / 2;
        this.f_97736_ = (this.f_96544_ - this.f_97727_) / 2;
    }

    @Override
    public T m_6262_() {
        return f_97732_;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0);
        // Each slot's stack (its count when not one); the slot under the mouse is the hovered one.
        f_97734_ = null;
        for (net.minecraft.world.inventory.Slot slot : f_97732_.f_38839_) {
            graphics.m_280480_(slot.m_7993_(), slot.f_40220_, slot.f_40221_);
            graphics.m_280370_(this.f_96547_, slot.m_7993_(), slot.f_40220_, slot.f_40221_);
            if (m_6774_(slot.f_40220_, slot.f_40221_, 16, 16, mouseX, mouseY)) f_97734_ = slot;
        }
        m_280003_(graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
        // The stack carried on the mouse.
        ItemStack carried = f_97732_.m_142621_();
        graphics.m_280480_(carried, mouseX - 8, mouseY - 8);
        graphics.m_280370_(this.f_96547_, carried, mouseX - 8, mouseY - 8);
    }

    /** isHovering: whether the point is on the w x h area at x, y of the panel. */
    protected boolean m_6774_(int x, int y, int w, int h, double mouseX, double mouseY) {
        double mx = mouseX - f_97735_, my = mouseY - f_97736_;
        return mx >= x - 1 && mx < x + w + 1 && my >= y - 1 && my < y + h + 1;
    }

    /** The slot at the point, or null. */
    private net.minecraft.world.inventory.Slot slotAt(double mouseX, double mouseY) {
        for (net.minecraft.world.inventory.Slot slot : f_97732_.f_38839_) {
            if (m_6774_(slot.f_40220_, slot.f_40221_, 16, 16, mouseX, mouseY)) return slot;
        }
        return null;
    }

    /**
     * mouseClicked: a widget takes the click first; else a click on a slot goes to the server (shift held: a
     * shift-click, QUICK_MOVE; else PICKUP with the button).
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        net.minecraft.world.inventory.Slot slot = slotAt(mouseX, mouseY);
        if (slot == null || (button != 0 && button != 1)) return false;
        m_6597_(slot, slot.f_40219_, button, m_96638_() ? net.minecraft.world.inventory.ClickType.QUICK_MOVE
                : net.minecraft.world.inventory.ClickType.PICKUP);
        return true;
    }

    /** slotClicked: the game mode sends the click on the menu's slot to the server. */
    protected void m_6597_(net.minecraft.world.inventory.Slot slot, int slotId, int button, net.minecraft.world.inventory.ClickType type) {
        this.f_96541_.f_91072_.m_171799_(f_97732_.f_38840_, slotId, button, type, this.f_96541_.f_91074_);
    }

    /** renderBg */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /** renderLabels */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(this.f_96547_, this.f_96539_, this.f_97728_, this.f_97729_, 4210752, false);
        graphics.m_280614_(this.f_96547_, this.f_169604_, this.f_97730_, this.f_97731_, 4210752, false);
    }

    /** renderTooltip: the name of the hovered slot's item, by the mouse, when nothing is carried. */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        if (f_97734_ != null && f_97734_.m_6657_() && f_97732_.m_142621_().m_41619_()) {
            graphics.m_280614_(this.f_96547_, f_97734_.m_7993_().m_41786_(), mouseX + 12, mouseY - 12, 0xFFFFFF, true);
        }
    }

    @Override
    public void m_86600_() {
        m_181908_();
    }

    /** containerTick */
    protected void m_181908_() {
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_7379_() {
        if (this.f_96541_.f_91074_ != null) {
            this.f_96541_.f_91074_.m_6915_();
        }
        super.m_7379_();
    }
}
