/*
 * Shows staff the flags waiting for approval, taken from an NBT list, up to four rows at a time
 * starting at the scroll offset. Each row draws the flag with FlagArt.draw, its name and sender,
 * and Approve and Reject buttons. Each click sends a "staff flag" chat command over the connection
 * and records the row's id in the decided set, which greys out that row's buttons. Ui gathers
 * buttons and the tooltip while rendering, so the render pass must run before clicks can find
 * anything.
 */
package com.draroza.client;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

/**
 * Staff flag review: pages through the queue of submitted flags, each with
 * approve and reject buttons.
 */
final class FlagReviewScreen extends Screen {

    private final ListTag rows;
    /**
     * Ids judged while this screen is open. Rows are never removed from the list; only their
     * buttons are disabled.
     */
    private final Set<String> decided = new HashSet<>();
    private Ui ui;
    private int scroll;
    /**
     * W is the panel width, ROW the height of one row, and ROWS the number of rows visible at
     * once.
     */
    private static final int W = 340, ROW = 40, ROWS = 4;

    FlagReviewScreen(ListTag rows) {
        super(Component.m_237113_("Flags awaiting the heralds"));
        this.rows = rows;
    }

    @Override protected void m_7856_() {
        // Render and click both use ui, so this must run before either.
        ui = new Ui(this.f_96547_);
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float pt) {
        m_280273_(g);
        ui.begin(mx, my);
        int shown = Math.min(ROWS, rows.size());
        // 40 pixels cover the title and margins, plus one row per shown entry. At least one row is
        // kept so the empty message fits: 7 pending gives shown 4 and h 200, and 0 pending gives h
        // 80.
        int h = 40 + Math.max(1, shown) * ROW;
        final int x0 = (this.f_96543_ - W) / 2, y0 = (this.f_96544_ - h) / 2;
        Ink.nine(g, Ink.ORN, x0, y0, W, h, 0, 16, 32, 32, 5, 512, 256);
        Ink.centred(g, this.f_96547_, "Flags awaiting the heralds", this.f_96543_ / 2, y0 + 8, Ink.RUBRIC);
        for (int i = 0; i < shown; i++) {
            // The scroll handler clamps scroll to at most size − ROWS, so i + scroll always stays
            // inside the list.
            CompoundTag t = rows.m_128728_(i + scroll);
            String id = t.m_128461_("id"), name = t.m_128461_("n");
            int y = y0 + 22 + i * ROW;
            g.m_280509_(x0 + 9, y - 1, x0 + 11 + FlagArt.W, y + FlagArt.H + 1, Ink.INK); // hairline
            FlagArt.draw(g, t.m_128463_("px"), x0 + 10, y, FlagArt.W, FlagArt.H);
            int tx = x0 + 18 + FlagArt.W;
            // Text may be at most 340 − 64 − 130 = 146 pixels wide (tx − x0 is 18 + 46), which
            // leaves the right side free for the buttons.
            ui.text(g, name, tx, y + 2, W - (tx - x0) - 130, Ink.INK);
            ui.text(g, "\u00a78sent by " + t.m_128461_("by"), tx, y + 14, W - (tx - x0) - 130, Ink.MUTED);
            final boolean done = decided.contains(id);
            // Approve appends the row's "at" value to the verb; decide splits it back off.
            ui.button(g, x0 + W - 126, y + 6, 58, 16, "Approve", null, Ink.LEATHER, !done, false,
                () -> decide(id, "approve " + t.m_128454_("at")), null, "Let " + name + " fly this flag. Everyone who sees their realm will see it.");
            ui.button(g, x0 + W - 66, y + 6, 56, 16, "Reject", null, Ink.CRIMSON, !done, false,
                () -> decide(id, "reject"), null, "Refuse it; they may send another.");
        }
        if (rows.isEmpty()) Ink.centred(g, this.f_96547_, "None waits.", this.f_96543_ / 2, y0 + 30, Ink.MUTED);
        if (rows.size() > ROWS)
            Ink.centred(g, this.f_96547_, "\u00a78scroll: " + (scroll + 1) + "-" + (scroll + shown) + " of " + rows.size(),
                this.f_96543_ / 2, y0 + h - 12, Ink.FAINT);
        super.m_88315_(g, mx, my, pt);
        Ink.tooltip(g, this.f_96547_, ui.tip, mx, my, this.f_96543_, this.f_96544_); // topmost
    }

    private void decide(String id, String verb) {
        var mc = Minecraft.m_91087_();
        // With no connection nothing is sent, and the row stays undecided, so it can be clicked
        // again.
        if (mc.m_91403_() == null) return;
        // The verb splits into at most two parts: "approve 123" gives "staff flag approve <id>
        // 123", and "reject" gives "staff flag reject <id>".
        String[] v = verb.split(" ", 2);
        mc.m_91403_().m_246623_("staff flag " + v[0] + " " + id + (v.length > 1 ? " " + v[1] : ""));
        decided.add(id); // judged: the buttons fall quiet while we wait on the server
    }

    @Override public boolean m_6375_(double mx, double my, int b) {
        return ui.click(mx, my, b) || super.m_6375_(mx, my, b);
    }

    @Override public boolean m_6050_(double mx, double my, double d) {
        // Moves one row per wheel event, with positive delta moving up, clamped to 0..size−4. With
        // 6 rows the offset ranges over 0–2.
        scroll = Math.max(0, Math.min(Math.max(0, rows.size() - ROWS), scroll + (d > 0 ? -1 : 1)));
        return true;
    }

    @Override public boolean m_7043_() { return false; }
}
