/*
 * Hiring screen for one recruit. It draws a textured panel, the recruit turning to follow the
 * pointer, a table of his stats, and a personality line once SoldierInfo has an answer. Below sit
 * a dropdown for the destination company and a hire button with a price slab. The dropdown sets
 * group to either a "By type" placeholder carrying CompanySort.BY_TYPE as its UUID, or one of
 * ClientManager.groups. Hiring sends MessageHire with the player, recruit and group UUIDs, then
 * closes. Each tick counts down to the next SoldierInfo request and closes the screen once the
 * recruit is no longer alive. Clicks go first to the dropdown, then to ui, then to the container.
 */
package com.draroza.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.talhanation.recruits.Main;
import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.client.gui.widgets.ScrollDropDownMenu;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.inventory.RecruitHireMenu;
import com.talhanation.recruits.network.MessageHire;
import com.talhanation.recruits.world.RecruitsGroup;
import com.draroza.recruits.CompanySort;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Hire screen: the recruit turns beside his facts; the company he joins is
 * picked from a dropdown; the price sits on a slab beside the hire button.
 */
public final class HireScreen extends AbstractContainerScreen<RecruitHireMenu> {

    private static final ResourceLocation SHEET = Ink.tex("recruit/hire");
    /**
     * The background blit samples a CW*2 × CH*2 area of the 512×512 sheet and draws it scaled down
     * to CW × CH.
     */
    private static final int CW = 176, CH = 223; // panel size; the sheet holds it at twice this

    /**
     * The Hire button takes the first BW − 22 pixels of this strip, and the price slab takes the
     * last 24.
     */
    private static final int BX = 8, BY = 98, BW = 76, BH = 16; // hire button + price slab
    private final AbstractRecruitEntity recruit;
    private final Player player;
    private final Ui ui;
    private ScrollDropDownMenu<RecruitsGroup> companies;
    /**
     * group is the current choice and is never null after init. byType is the placeholder option
     * that group starts as.
     */
    private RecruitsGroup group, byType;
    /**
     * Ticks until the next info request. Init sets it to 0, so the first tick drops it to −1 and
     * asks at once.
     */
    private int askIn;

    public HireScreen(RecruitHireMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.recruit = menu.getRecruitEntity();
        this.player = inv.f_35978_;
        this.ui = new Ui(Minecraft.m_91087_().f_91062_);
        // The panel's own size goes into the container screen's size fields, which it uses for its
        // layout.
        this.f_97726_ = CW;
        this.f_97727_ = CH;
    }

    @Override protected void m_7856_() {
        super.m_7856_();
        // A fresh placeholder is made on every init, so reopening or re-laying-out the screen
        // resets the choice to "By type".
        byType = new RecruitsGroup("By type", player, 0);
        byType.setUUID(CompanySort.BY_TYPE);
        List<RecruitsGroup> options = new ArrayList<>();
        options.add(byType);
        // When the client has no company list, "By type" is the only option.
        if (ClientManager.groups != null) options.addAll(ClientManager.groups);
        group = byType;
        // Where the recruit goes: "By type" or one of the player's companies.
        companies = new ScrollDropDownMenu<>(group, f_97735_ + 90, f_97736_ + 100, 80, 12,
            options, RecruitsGroup::getName, sel -> {
                group = sel;
                // byType is not in ClientManager.groups, so only a real company updates the shared
                // selection index.
                if (sel != byType && ClientManager.groups != null)
                    ClientManager.groupSelection = ClientManager.groups.indexOf(sel);
            });
        companies.setBgFill(0xff16201d);
        companies.setBgFillHovered(0xff2a3a34);
        companies.setBgFillSelected(0xff3a4a42);
        companies.setDisplayColor(Ink.CREAM);
        companies.setOptionTextColor(Ink.CREAM);
        // Show the price as a stack of the currency item.
        if (ClientManager.currency != null) ClientManager.currency.m_41764_(recruit.getCost());
        askIn = 0;
    }

    private boolean canHire() {
        // Both the server-sent permission and a chosen company are needed.
        return ClientManager.canPlayerHire && group != null;
    }

    private void hire() {
        if (!canHire()) return;
        // For "By type" the UUID sent is CompanySort.BY_TYPE.
        Main.SIMPLE_CHANNEL.sendToServer(new MessageHire(player.m_20148_(), recruit.m_20148_(), group.getUUID()));
        this.m_7379_();
    }

    /**
     * Every 40 ticks asks the server for fresh soldier info; closes the
     * screen if the recruit dies.
     */
    @Override protected void m_181908_() {
        super.m_181908_();
        if (--askIn <= 0) { askIn = 40; SoldierInfo.ask(recruit.m_19879_()); }
        // The screen closes as soon as the recruit's m_6084_ returns false.
        if (!recruit.m_6084_()) this.m_7379_();
    }

    // ---------------------------------------------------------- interaction

    // The dropdown isn't a registered widget, so mouse events are forwarded
    // to it by hand.

    @Override public boolean m_6375_(double mx, double my, int button) {
        // When the pointer is over the dropdown it takes the click with any button, so nothing
        // underneath sees it.
        if (companies != null && companies.m_5953_(mx, my)) { companies.onMouseClick(mx, my); return true; }
        // Only the left button reaches ui's buttons and regions.
        if (button == 0 && ui.click(mx, my, button)) return true;
        return super.m_6375_(mx, my, button);
    }

    @Override public void m_94757_(double mx, double my) { // mouse-move: hover state
        if (companies != null) companies.onMouseMove(mx, my);
        super.m_94757_(mx, my);
    }

    @Override public boolean m_6050_(double mx, double my, double delta) {
        if (companies != null && companies.m_6050_(mx, my, delta)) return true;
        return super.m_6050_(mx, my, delta);
    }

    // ------------------------------------------------------------- rendering

    @Override protected void m_7286_(GuiGraphics g, float pt, int mx, int my) {
        RenderSystem.enableBlend();
        g.m_280411_(SHEET, f_97735_, f_97736_, CW, CH, 0, 0, CW * 2, CH * 2, 512, 512);
        // The recruit, turned to follow the pointer.
        InventoryScreen.m_274545_(g, f_97735_ + 33, f_97736_ + 84, 30,
            (f_97735_ + 33) - mx, (f_97736_ + 38) - my, recruit);
    }

    @Override protected void m_280003_(GuiGraphics g, int mx, int my) {
        String kind = recruit.m_6095_().m_20676_().getString();
        // A custom name is shown if he has one; otherwise the heading reads "A <kind> for hire".
        String head = recruit.m_8077_() ? recruit.m_7755_().getString()
            : "A " + kind.toLowerCase(Locale.ROOT) + " for hire";
        g.m_280056_(f_96547_, Ink.fit(f_96547_, head, 160), 8, 6, Ink.CREAM, true);

        DecimalFormat one = new DecimalFormat("0.#");
        // The movement-speed attribute is divided by 0.3, so a value of 0.3 shows as 1 and 0.45
        // shows as 1.5.
        double speed = recruit.m_21133_(Attributes.f_22279_) / 0.3;
        String[][] rows = {
            {"Trade", kind},
            {"Health", Math.round(recruit.m_21223_()) + " / " + Math.round(recruit.m_21233_())},
            {"Attack", one.format(recruit.getAttackDamage())},
            {"Armour", String.valueOf(recruit.m_21230_())},
            {"Speed", one.format(speed)},
            {"Morale", String.valueOf(Math.round(recruit.getMorale()))},
            {"Level", String.valueOf(recruit.getXpLevel())},
        };
        for (int i = 0; i < rows.length; i++) { // facts beside him: name left, value right-aligned
            int y = 18 + i * 9;
            g.m_280056_(f_96547_, rows[i][0], 64, y, Ink.DIM, false);
            int vw = f_96547_.m_92895_(rows[i][1]);
            // A faint dotted leader from the name to the value.
            for (int d = 64 + f_96547_.m_92895_(rows[i][0]) + 3; d < 168 - vw - 3; d += 3)
                g.m_280509_(d, y + 7, d + 1, y + 8, 0xff3a4a40);
            g.m_280056_(f_96547_, rows[i][1], 168 - vw, y, Ink.CREAM, false);
        }

        // His personality, once the server has sent it.
        CompoundTag info = SoldierInfo.of(recruit.m_19879_());
        if (info != null) {
            // pers[0] is the name shown here; pers[1] is the description used only in the hover
            // text.
            String[] pers = SoldierInfo.personality(info.m_128461_("pers"));
            g.m_280056_(f_96547_, Ink.fit(f_96547_, pers[0], 104), 64, 86, Ink.GOLD, false);
        }
        // Where he will go.
        String note = !ClientManager.canPlayerHire
            ? "You cannot hire more men now."
            : group == byType ? "Joins his kind's company."
            : "Joins the company you pick.";
        g.m_280056_(f_96547_, Ink.fit(f_96547_, note, 160), 8, 118, Ink.DIM, false);
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        ui.begin(mx, my);
        // The labels method draws in panel-relative coordinates, whereas everything drawn here
        // adds f_97735_/f_97736_ itself. ui.begin must come first so the hire controls below
        // register with this frame's pointer.
        super.m_88315_(g, mx, my, pt);

        // The hire button, enabled when hiring is allowed.
        ItemStack coin = ClientManager.currency;
        // Both the Hire button and the slab use this text, so they describe the same outcome.
        String tip = canHire()
            ? "Hire him for " + recruit.getCost() + (coin == null ? "" : " " + coin.m_41786_().getString())
              + ". He joins " + (group == byType ? "the company of his kind, made if you have none" : group.getName()) + "."
            : "You cannot hire him now.";
        ui.button(g, f_97735_ + BX, f_97736_ + BY, BW - 22, BH, "Hire", (gg, x, y, row) -> Leather.icon(gg, 0, row, x, y), Ink.LEATHER, canHire(), false, this::hire, null, tip);
        // The price slab beside it, which also hires when clicked.
        boolean overTail = ui.over(f_97735_ + BX + BW - 24, f_97736_ + BY, 24, BH);
        // The slab is grey when hiring isn't allowed, and otherwise lights up under the pointer
        // like the button.
        Ink.button(g, f_96547_, f_97735_ + BX + BW - 24, f_97736_ + BY, 24, BH, "", Ink.LEATHER, !canHire() ? Ink.OFF : (overTail ? Ink.HOVER : Ink.IDLE), null);
        // The slab is clickable only when hiring is allowed; its hover tip below is registered
        // either way.
        if (canHire()) ui.region(f_97735_ + BX + BW - 24, f_97736_ + BY, 24, BH, this::hire, null);
        ui.hover(f_97735_ + BX + BW - 24, f_97736_ + BY, 24, BH, tip);
        if (coin != null && !coin.m_41619_()) {
            g.m_280480_(coin, f_97735_ + BX + BW - 20, f_97736_ + BY);
            g.m_280370_(f_96547_, coin, f_97735_ + BX + BW - 20, f_97736_ + BY);
        }

        // This is the same lookup as in the labels; without an answer from the server there is no
        // hover text.
        CompoundTag info = SoldierInfo.of(recruit.m_19879_());
        if (info != null) { // hover the personality line for its description
            String[] pers = SoldierInfo.personality(info.m_128461_("pers"));
            ui.hover(f_97735_ + 64, f_97736_ + 85, 104, 10, pers[0] + " — " + pers[1]);
        }
        if (companies != null) {
            // Drawn at z 400 so the dropdown stays above the rendered entity.
            g.m_280168_().m_85836_();
            // Drawing at z 400 keeps the dropdown's open list above the recruit model.
            g.m_280168_().m_252880_(0.0F, 0.0F, 400.0F);
            companies.m_88315_(g, mx, my, pt);
            g.m_280168_().m_85849_();
        }
        m_280072_(g, mx, my); // slot tooltips
        // Ui's tooltip is drawn only when f_97734_ is null and the stack from m_142621_ is empty,
        // so it never overlaps the slot tooltips drawn just before.
        if (this.f_97734_ == null && this.f_97732_.m_142621_().m_41619_())
            Ink.tooltip(g, f_96547_, ui.tip, mx, my, f_96543_, f_96544_);
    }
}
