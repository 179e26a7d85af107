package com.draroza.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;

/**
 * Shared drawing helpers for the book-style screens: textures, layout geometry, colours and the
 * primitives (buttons, headings, rules, ornaments, meters, text fitting and tooltips) built on them.
 */
final class Ink {

    private Ink() {}

    /**
     * Resolves a name to a PNG under the mod's textures/gui folder, e.g. "chancery/book" becomes
     * textures/gui/chancery/book.png.
     */
    static ResourceLocation tex(String name) {
        return new ResourceLocation("draroza", "textures/gui/" + name + ".png");
    }
    static final ResourceLocation BOOK = tex("chancery/book");
    static final ResourceLocation WIDGETS = tex("chancery/widgets");
    static final ResourceLocation ORN = tex("chancery/ornaments");

    // Texture sheet sizes: ornaments sheet and widgets sheet.
    private static final int OW = 512, OH = 256;
    /**
     * The widgets sheet is 3 style columns of 96 texels (288) by 4 state rows of 32 texels (128),
     * matching the offsets used in button().
     */
    private static final int BW = 288, BH = 128;

    // Shared content geometry.
    static final int W = 416;
    static final int H = 232;
    static final int L0 = 52;
    static final int L1 = 214;
    static final int R0 = 236;
    static final int R1 = 398;
    static final int TOP = 33;
    static final int BOT = 189;
    static final int HEAD = 15;
    /**
     * LMID = (52 + 214) / 2 = 133; RMID = (236 + 398) / 2 = 317.
     */
    static final int LMID = (L0 + L1) / 2;
    static final int RMID = (R0 + R1) / 2;

    // === Book-screen spread coordinates ===
    static final int SPREAD_X0 = 40, SPREAD_Y0 = 7, SPREAD_X1 = 410, SPREAD_Y1 = 203;
    static final int RIBBON_X0 = 54, RIBBON_X1 = 396;
    static final int RIBBON_Y = 212;
    static final int SEAL_X = 8, SEAL = 24;

    // === Colours (ARGB) ===
    static final int INK = 0xFF3A2618, MUTED = 0xFF6E5A42, FAINT = 0xFF94806A;
    static final int RUBRIC = 0xFF8E2218, LAPIS = 0xFF24427E, LAPIS_HOT = 0xFF1B5DB0;
    static final int VERD = 0xFF3E6B26, OCHRE = 0xFF936412, BLOOD = 0xFFA02A1E;
    static final int RULE = 0xFFB4996F;
    static final int CREAM = 0xFFF6EBD0, PALE = 0xFFFFF7DE, GOLD = 0xFFE8C77A, DIM = 0xFFB4A68C;

    // Widget styles (columns of the widgets sheet) and states (rows).
    static final int LEATHER = 0;
    static final int CRIMSON = 1;
    static final int VELLUM = 2;
    static final int IDLE = 0;
    static final int HOVER = 1;
    static final int PRESSED = 2;
    static final int OFF = 3;

    // === Texture primitives ===

    /** Draws the book background over the full content area. */
    static void book(GuiGraphics g) {
        RenderSystem.enableBlend();
        // The texture is drawn at half scale: 832×464 texels fill the 416×232 area.
        g.m_280411_(BOOK, 0, 0, W, H, 0, 0, 2 * W, 2 * H, 2 * W, 2 * H);
    }

    /**
     * 9-slice blit: the {@code uw × vh} texture section at {@code (u, v)} is drawn into a {@code w × h} box,
     * with corners of {@code c} screen pixels taken from {@code 2c} texels.
     */
    static void nine(GuiGraphics g, ResourceLocation t, int x, int y, int w, int h, int u, int v, int uw, int vh, int c, int tw, int th) {
        // Corners take 2c texels each, so the middle texel span is the section minus two corners.
        // For buttons, c = 4 and uw = 96, so muw = 80 and mvh = 16.
        final int c2 = c * 2, mw = w - c2, mh = h - c2, muw = uw - 2 * c2, mvh = vh - 2 * c2;
        RenderSystem.enableBlend();
        g.m_280411_(t, x,         y,         c, c, u,        v,        c2, c2, tw, th);
        g.m_280411_(t, x + w - c, y,         c, c, u + uw - c2, v,     c2, c2, tw, th);
        g.m_280411_(t, x,         y + h - c, c, c, u,        v + vh - c2, c2, c2, tw, th);
        g.m_280411_(t, x + w - c, y + h - c, c, c, u + uw - c2, v + vh - c2, c2, c2, tw, th);
        // Edges and centre are skipped when the box is no bigger than its two corners; the corners
        // are still drawn and may overlap.
        if (mw > 0) {
            g.m_280411_(t, x + c, y,         mw, c, u + c2, v,            muw, c2, tw, th);
            g.m_280411_(t, x + c, y + h - c, mw, c, u + c2, v + vh - c2,  muw, c2, tw, th);
        }
        if (mh > 0) {
            g.m_280411_(t, x,         y + c, c, mh, u,        v + c2, c2, mvh, tw, th);
            g.m_280411_(t, x + w - c, y + c, c, mh, u + uw - c2, v + c2, c2, mvh, tw, th);
        }
        if (mw > 0 && mh > 0) g.m_280411_(t, x + c, y + c, mw, mh, u + c2, v + c2, muw, mvh, tw, th);
    }

    /** A button: 9-slice frame for the style and state, then an optional icon and a centred, fitted label. */
    static void button(GuiGraphics g, Font f, int x, int y, int w, int h, String label, int style, int state, Icon icon) {
        // The style picks the 96-texel column and the state picks the 32-texel row.
        nine(g, WIDGETS, x, y, w, h, style * 96, state * 32, 96, 32, 4, BW, BH);
        // Leather and crimson always take light text; vellum does only while pressed.
        final boolean dark = style != VELLUM || state == PRESSED;
        final int col = state == OFF ? (dark ? 0xFFCFC3AC : 0xFFA6977F)
                : dark ? (state == HOVER ? PALE : state == PRESSED ? GOLD : CREAM)
                : (state == HOVER ? 0xFF1A110A : INK);
        // 8 is the glyph height. A pressed label sinks by 1px.
        final int ty = y + (h - 8) / 2 + (state == PRESSED ? 1 : 0);
        // Icon row 2 is used when the button is off, row 1 on dark faces, and row 0 on vellum.
        final int row = state == OFF ? 2 : (dark ? 1 : 0);
        // A button with an icon and an empty label centres the 8px icon and draws no text.
        if (icon != null && label.isEmpty()) { icon.draw(g, x + (w - 8) / 2, ty, row); return; }
        // Buttons narrower than 24px keep only 1px of padding so the label has room.
        int pad = w < 24 ? 1 : 4;
        int lx0 = x + pad, lx1 = x + w - pad;
        // The icon occupies x+3 to x+11, so the label starts at x+13.
        if (icon != null) { icon.draw(g, x + 3, ty, row); lx0 = x + 13; lx1 = x + w - 3; }
        String l = fit(f, label, lx1 - lx0);
        // Text shadow is drawn only on dark buttons that are not off.
        g.m_280056_(f, l, lx0 + (lx1 - lx0 - f.m_92895_(l)) / 2, ty, col, dark && state != OFF);
    }

    // === Heading / rules ===

    /**
     * A centred heading: upper-cased when it fits, flanked by stars when there is room, with a rule below.
     */
    static void heading(GuiGraphics g, Font f, String title, int x0, int x1, int y) {
        String t = title.toUpperCase(Locale.ROOT); boolean stars = true;
        // 26px is kept for the stars, which reach 12px past each side of the text. When upper case
        // does not fit, the original case is tried; failing that, the title is trimmed and the
        // stars are dropped.
        if (f.m_92895_(t) > x1 - x0 - 26) t = title;
        if (f.m_92895_(t) > x1 - x0 - 26) { stars = false; t = fit(f, title, x1 - x0); }
        final int tw = f.m_92895_(t);
        final int tx = (x0 + x1) / 2 - tw / 2;
        g.m_280056_(f, t, tx, y, RUBRIC, false);
        if (stars) { star(g, tx - 12, y - 1); star(g, tx + tw + 3, y - 1); }
        rule(g, x0, x1, y + 11);
    }

    /** A 9×9 star ornament. */
    static void star(GuiGraphics g, int x, int y) {
        RenderSystem.enableBlend();
        g.m_280411_(ORN, x, y, 9, 9, 64, 0, 18, 18, OW, OH);
    }

    /** An ornamental rule from {@code x0} to {@code x1}: end caps, stretched fill and a centre piece. */
    static void rule(GuiGraphics g, int x0, int x1, int y) {
        RenderSystem.enableBlend();
        // Places the 15px centre piece on the midpoint.
        final int c0 = (x0 + x1) / 2 - 7;
        g.m_280411_(ORN, x0, y, 8, 7, 0, 0, 16, 14, OW, OH);
        g.m_280411_(ORN, x1 - 8, y, 8, 7, 48, 0, 16, 14, OW, OH);
        // Each 2-texel fill strip is stretched across its gap and drawn only when the gap is
        // positive.
        if (c0 > x0 + 8) g.m_280411_(ORN, x0 + 8, y, c0 - x0 - 8, 7, 16, 0, 2, 14, OW, OH);
        if (x1 - 8 > c0 + 15) g.m_280411_(ORN, c0 + 15, y, x1 - 8 - (c0 + 15), 7, 16, 0, 2, 14, OW, OH);
        g.m_280411_(ORN, c0, y, 15, 7, 18, 0, 30, 14, OW, OH);
    }

    /** A thin divider line with a small centre ornament. */
    static void divider(GuiGraphics g, int x0, int x1, int y) {
        RenderSystem.enableBlend();
        // Centres the 7px-wide ornament on the midpoint.
        final int c = (x0 + x1) / 2 - 3;
        g.m_280411_(ORN, x0, y, c - x0, 3, 48, 48, 2, 6, OW, OH);
        g.m_280411_(ORN, c + 7, y, x1 - (c + 7), 3, 48, 48, 2, 6, OW, OH);
        g.m_280411_(ORN, c, y - 1, 7, 5, 50, 48, 14, 10, OW, OH);
    }

    /** A section label with a leading dot. */
    static void section(GuiGraphics g, Font f, String label, int x, int y) {
        RenderSystem.enableBlend();
        g.m_280411_(ORN, x, y + 1, 5, 5, 100, 0, 10, 10, OW, OH);
        g.m_280056_(f, label, x + 8, y, RUBRIC, false);
    }

    /** A small bullet, in the blue or the default variant. */
    static void bullet(GuiGraphics g, int x, int y, boolean blue) {
        RenderSystem.enableBlend();
        g.m_280411_(ORN, x, y, 5, 5, blue ? 110 : 100, 0, 10, 10, OW, OH);
    }

    /** A label followed by a dotted leader running up to the space reserved for a value of width {@code valueW}. */
    static void leader(GuiGraphics g, Font f, String label, int x0, int x1, int y, int valueW) {
        g.m_280056_(f, label, x0, y, INK, false);
        // Draws 1px dots every 3px, starting 3px after the label and ending 3px before the value
        // space. No dots are drawn when the label leaves no room.
        for (int d = x0 + f.m_92895_(label) + 3; d < x1 - valueW - 3; d += 3) g.m_280509_(d, y + 7, d + 1, y + 8, RULE);
    }

    /** An 8×8 checkbox: checked, hovered or empty. */
    static void check(GuiGraphics g, int x, int y, boolean on, boolean hover) {
        RenderSystem.enableBlend();
        g.m_280411_(ORN, x, y, 8, 8, on ? 136 : (hover ? 152 : 120), 0, 16, 16, OW, OH);
    }

    /** Left and right chevrons. */
    static void chevrons(GuiGraphics g, int left, int right, int y) {
        RenderSystem.enableBlend();
        g.m_280411_(ORN, left, y, 5, 7, 168, 0, 10, 14, OW, OH);
        g.m_280411_(ORN, right, y, 5, 7, 178, 0, 10, 14, OW, OH);
    }

    /** A 6×6 nail head ornament. */
    static void nail(GuiGraphics g, int x, int y) {
        RenderSystem.enableBlend();
        g.m_280411_(ORN, x, y, 6, 6, 64, 16, 12, 12, OW, OH);
    }

    /** A 12×12 compass ornament. */
    static void compass(GuiGraphics g, int x, int y) {
        RenderSystem.enableBlend();
        g.m_280411_(ORN, x, y, 12, 12, 64, 48, 24, 24, OW, OH);
    }

    /** A drop cap: the upper-cased letter on a 16×16 plate; returns the x where the following text starts. */
    static int initial(GuiGraphics g, Font f, char c, int x, int y) {
        RenderSystem.enableBlend();
        g.m_280411_(ORN, x, y, 16, 16, 32, 16, 32, 32, OW, OH);
        final String s = String.valueOf(Character.toUpperCase(c));
        g.m_280168_().m_85836_();
        // The pose is moved to the plate centre (x + 8.5) and scaled by 1.25. The push and pop
        // leave later drawing unaffected.
        g.m_280168_().m_252880_(x + 8.5f, y + 3f, 0);
        g.m_280168_().m_85841_(1.25f, 1.25f, 1f);
        // The negative half width centres the letter on the translated origin.
        g.m_280056_(f, s, -f.m_92895_(s) / 2, 0, PALE, true);
        g.m_280168_().m_85849_();
        // The 16px plate plus a 3px gap.
        return x + 19;
    }

    // === Plain colour fills ===

    /** A horizontal meter filled to fraction {@code f} (clamped to 0..1), with a lighter top edge on the fill. */
    static void meter(GuiGraphics g, int x, int y, int w, float f, int col) {
        f = Math.max(0f, Math.min(1f, f));
        g.m_280509_(x, y, x + w, y + 5, 0xFF7A6448);
        g.m_280509_(x + 1, y + 1, x + w - 1, y + 4, 0xFFEADCB8);
        // The fill runs inside the 1px border. For example, w = 50 and f = 0.5 give n = round(48 ×
        // 0.5) = 24.
        final int n = Math.round((w - 2) * f);
        if (n > 0) { g.m_280509_(x + 1, y + 1, x + 1 + n, y + 4, col); g.m_280509_(x + 1, y + 1, x + 1 + n, y + 2, lighter(col)); }
    }

    /** Row highlight: a tinted fill with a left bar when picked, a fainter fill when hovered. */
    static void wash(GuiGraphics g, int x0, int y0, int x1, int y1, boolean picked, boolean hover) {
        if (picked) { g.m_280509_(x0, y0, x1, y1, 0x2C8E2218); g.m_280509_(x0, y0, x0 + 2, y1, 0xFFC8962E); }
        else if (hover) { g.m_280509_(x0, y0, x1, y1, 0x153A2618); }
    }

    /** A 2px scroll track with a thumb sized and placed from the scroll offset, item count and visible count. */
    static void scroll(GuiGraphics g, int x, int y0, int h, int scroll, int count, int visible) {
        g.m_280509_(x, y0, x + 2, y0 + h, 0x40806040);
        // The thumb is at least 8px tall, and max(1, …) guards an empty list. For example, h =
        // 100, visible = 10 and count = 40 give th = 25.
        final int th = Math.max(8, h * visible / Math.max(1, count));
        // max(1, …) avoids division by zero when every item fits. For example, scroll 15 of a
        // range of 30 gives ty = y0 + 75 × 15 / 30 = y0 + 37.
        final int ty = y0 + (h - th) * scroll / Math.max(1, count - visible);
        g.m_280509_(x, ty, x + 2, ty + th, 0xD08E2218);
    }

    static int lighter(int argb) {
        // Adds 40 to each channel, capped at 255, and keeps alpha. For example, 0xFF8E2218 becomes
        // 0xFFB64A40.
        int r = Math.min(255, (argb >> 16 & 255) + 40), gr = Math.min(255, (argb >> 8 & 255) + 40), b = Math.min(255, (argb & 255) + 40);
        return (argb & 0xFF000000) | r << 16 | gr << 8 | b;
    }

    // === Text ===

    /** Trims to fit {@code w} pixels with a trailing …. */
    static String fit(Font f, String s, int w) {
        if (f.m_92895_(s) <= w) return s;
        // The ellipsis width is reserved so the trimmed text plus "…" fits in w. max(0, …) covers
        // widths narrower than the ellipsis.
        return f.m_92834_(s, Math.max(0, w - f.m_92895_("…"))) + "…";
    }
    static void centred(GuiGraphics g, Font f, String s, int cx, int y, int col) {
        g.m_280056_(f, s, cx - f.m_92895_(s) / 2, y, col, false);
    }
    static void right(GuiGraphics g, Font f, String s, int x1, int y, int col) {
        g.m_280056_(f, s, x1 - f.m_92895_(s), y, col, false);
    }

    /** Word-wraps {@code text} between {@code x0} and {@code x1} and stops at {@code yMax}; returns the y the next line would take. */
    static int wrap(GuiGraphics g, Font f, String text, int x0, int x1, int y, int yMax, int col) {
        for (FormattedCharSequence line : f.m_92923_(Component.m_237113_(text), x1 - x0)) {
            // Lines are 9px tall on a 10px pitch. Wrapping stops before a line would pass yMax,
            // and the returned y is where the next line would go.
            if (y + 9 > yMax) break;
            g.m_280649_(f, line, x0, y, col, false);
            y += 10;
        }
        return y;
    }

    /** Number of lines {@code text} wraps to at width {@code w}. */
    static int lines(Font f, String text, int w) {
        return f.m_92923_(Component.m_237113_(text), w).size();
    }

    // === Tooltip ===

    /**
     * Draws a tooltip near the mouse, kept on screen. Lines are split on {@code \n} and wrapped at 200px;
     * the first line is drawn in ink, the rest muted.
     */
    static void tooltip(GuiGraphics g, Font f, String text, int mx, int my, int sw, int sh) {
        if (text == null || text.isEmpty()) return;
        List<FormattedCharSequence> lines = new ArrayList<>();
        List<Integer> cols = new ArrayList<>();
        String[] parts = text.split("\n");
        // Each \n part is wrapped on its own at 200px, so every wrapped line of the first part is
        // drawn in ink.
        for (int p = 0; p < parts.length; p++) for (FormattedCharSequence l : f.m_92923_(Component.m_237113_(parts[p]), 200)) {
            lines.add(l); cols.add(p == 0 ? INK : MUTED); // first line ink, following lines muted
        }
        int w = 0; for (FormattedCharSequence l : lines) w = Math.max(w, f.m_92724_(l));
        // 10px per line, minus the gap after the last line.
        int h = lines.size() * 10 - 1;
        int x = mx + 12, y = my - 12;
        // Flips to the left of the cursor when the box would run off the right edge, but never
        // closer than 6px to the left edge.
        if (x + w + 8 > sw) x = Math.max(6, mx - 16 - w);
        if (y + h + 8 > sh) y = sh - h - 8;
        // This clamp runs after the bottom clamp, so the top edge wins when the tooltip is taller
        // than the screen.
        if (y < 6) y = 6;
        g.m_280168_().m_85836_();
        // Lifts the tooltip to z 400 so it draws over the rest of the screen.
        g.m_280168_().m_252880_(0, 0, 400);
        g.m_280509_(x - 4, y - 3, x + w + 8, y + h + 7, 0x38000000); // drop shadow
        g.m_280509_(x - 3, y - 2, x + w + 7, y + h + 6, 0x30000000);
        // The frame extends 6px left and 5px above the text to hold the 5px corners.
        nine(g, ORN, x - 6, y - 5, w + 12, h + 10, 0, 16, 32, 32, 5, OW, OH);
        for (int i = 0; i < lines.size(); i++) g.m_280649_(f, lines.get(i), x, y + i * 10, cols.get(i), false);
        g.m_280168_().m_85849_();
    }

    /** An 8px icon drawn at a position in the given row (colour variant). */
    interface Icon { void draw(GuiGraphics g, int x, int y, int row); }
}
