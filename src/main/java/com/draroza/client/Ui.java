package com.draroza.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The interaction surface shared by the Ink screens: hit regions with closures, hover detection and tooltips,
 * buttons, links, chips and clipped text.
 *
 * A handler is registered together with its rectangle each frame, and clicks are routed through {@link #click}.
 */
final class Ui {

    /** Click handler of a hit region: gets the click coordinates and the mouse button. */
    interface Click {
        void at(double x, double y, int button);
    }

    /**
     * Half-open rectangle: x through x + w - 1, and y through y + h - 1.
     */
    private record Hit(int x, int y, int w, int h, Click click) {}

    final Font font;
    /**
     * Rebuilt every frame by begin(), in draw order.
     */
    private final List<Hit> hits = new ArrayList<>();
    private double mx;
    private double my;

    /** Tooltip found during this frame; the screen draws it last. */
    String tip;
    /**
     * Sound played after a link or chip action runs; the screen sets it.
     */
    Runnable linkSound = () -> {};

    Ui(Font font) {
        this.font = font;
    }

    /** Start of a frame: takes the mouse position and clears the regions and tooltip. */
    void begin(double mouseX, double mouseY) {
        hits.clear();
        mx = mouseX;
        my = mouseY;
        tip = null;
    }

    double mx() {
        return mx;
    }

    double my() {
        return my;
    }

    boolean over(int x, int y, int w, int h) {
        // Half-open test: a box 10 wide at x = 5 covers mouse x from 5 up to, but not including,
        // 15.
        return mx >= x && my >= y && mx < x + w && my < y + h;
    }

    /** Register the tooltip for a rectangle when the mouse is over it; a later call replaces an earlier one. */
    void hover(int x, int y, int w, int h, String text) {
        // Null or empty text registers nothing and keeps any earlier tooltip.
        if (text != null && !text.isEmpty() && over(x, y, w, h)) tip = text;
    }

    /** Hit region with a full handler. Later regions on top of earlier ones win. */
    void region(int x, int y, int w, int h, Click click) {
        hits.add(new Hit(x, y, w, h, click));
    }

    /** Hit region with a left- and right-click pair; a missing action makes that button do nothing, though the click is still consumed. */
    void region(int x, int y, int w, int h, Runnable left, Runnable right) {
        region(x, y, w, h, (cx, cy, b) -> {
            // Only button 1 runs the right action; every other button, middle included, runs the
            // left one.
            Runnable r = b == 1 ? right : left;
            if (r != null) r.run();
        });
    }

    /** Routes a click into the topmost matching region. @return true when a region took the click, whether or not its handler used this button. */
    boolean click(double x, double y, int button) {
        // Scans from the last region added to the first so the one drawn on top takes the click;
        // only that one region is called.
        for (int i = hits.size() - 1; i >= 0; i--) {
            Hit h = hits.get(i);
            if (x >= h.x && y >= h.y && x < h.x + h.w && y < h.y + h.h) {
                h.click.at(x, y, button);
                return true;
            }
        }
        return false;
    }

    // CONTROLS
    // Each registers its own hit region; the right mouse button (1) runs the right-click action.

    /**
     * A button drawn by Ink; state is disabled, selected, hovered or idle. Only an enabled button gets a hit region.
     */
    void button(GuiGraphics g, int x, int y, int w, int h,
                String label, Ink.Icon icon, int style,
                boolean enabled, boolean selected,
                Runnable leftClick, Runnable rightClick, String tooltip) {
        boolean over = over(x, y, w, h);
        // Disabled outranks selected, which outranks hovered.
        int state = !enabled ? Ink.OFF
                : selected ? Ink.PRESSED
                : over ? Ink.HOVER : Ink.IDLE;
        Ink.button(g, font, x, y, w, h, label, style, state, icon);
        // A disabled button adds no region, so clicks reach regions beneath it; its tooltip still
        // shows.
        if (enabled) region(x, y, w, h, leftClick, rightClick);
        hover(x, y, w, h, tooltip);
    }

    /**
     * Text link, highlighted and underlined on hover; plays linkSound after its action runs.
     *
     * @return x position after the text
     */
    int link(GuiGraphics g, int x, int y, String label,
              Runnable leftClick, Runnable rightClick, String tooltip) {
        int w = font.m_92895_(label);
        // The box reaches one pixel past the text on each side and is 10 tall from y - 1, so it
        // covers the underline at y + 9.
        boolean over = over(x - 1, y - 1, w + 2, 10);
        g.m_280056_(font, label, x, y, over ? Ink.LAPIS_HOT : Ink.LAPIS, false);
        if (over) g.m_280509_(x, y + 9, x + w, y + 10, Ink.LAPIS_HOT); // underline
        region(x - 1, y - 1, w + 2, 10, (cx, cy, b) -> {
            Runnable r = b == 1 ? rightClick : leftClick;
            // The sound plays only when an action ran; a click with no action is still consumed,
            // silently.
            if (r != null) {
                r.run();
                linkSound.run();
            }
        });
        hover(x - 1, y - 1, w + 2, 10, tooltip);
        return x + w;
    }

    /**
     * Link aligned to the right edge.
     * @param x1 the right end of the link
     * @return the link's left edge */
    int linkRight(GuiGraphics g, int x1, int y, String label,
                   Runnable leftClick, Runnable rightClick, String tooltip) {
        int x = x1 - font.m_92895_(label);
        // Returns the left edge, not the right end that link() returns.
        link(g, x, y, label, leftClick, rightClick, tooltip);
        return x;
    }

    /**
     * Right-aligned value chip with chevrons that appear on hover. Left click steps to the next value,
     * right click steps back; the region includes the chevrons.
     *
     * @param x1 the right edge of the chip
     * @return the left edge of the value text
     */
    int chip(GuiGraphics g, int x1, int y, String value,
              Runnable leftClick, Runnable rightClick, String tooltip) {
        int w = font.m_92895_(value);
        int x = x1 - w;
        // Seven pixels on each side hold the chevrons. For a value 20 wide at x1 = 100, text
        // starts at 80 and the box spans 73 to 107.
        boolean over = over(x - 7, y - 1, w + 14, 10);
        if (over) Ink.chevrons(g, x - 7, x1 + 2, y);
        g.m_280056_(font, value, x, y, over ? Ink.LAPIS_HOT : Ink.LAPIS, false);
        region(x - 7, y - 1, w + 14, 10, (cx, cy, b) -> {
            Runnable r = b == 1 ? rightClick : leftClick;
            if (r != null) {
                r.run();
                linkSound.run();
            }
        });
        // The click hint is added only when a tooltip is given.
        hover(x - 7, y - 1, w + 14, 10, tooltip == null
                ? null : tooltip + "\nClick: the next. Right-click: back.");
        return x;
    }

    /** Clipped text; when clipped, the full text becomes the tooltip. @return drawn width */
    int text(GuiGraphics g, String s, int x, int y, int maxW, int col) {
        String f = Ink.fit(font, s, maxW);
        g.m_280056_(font, f, x, y, col, false);
        int w = font.m_92895_(f);
        // Only clipped text gets the full text as a tooltip, over the drawn width.
        if (!f.equals(s)) hover(x, y - 1, w, 10, s);
        return w;
    }

    /** Right-aligned clipped text. @return drawn width */
    int textRight(GuiGraphics g, String s, int x1, int y, int maxW, int col) {
        String f = Ink.fit(font, s, maxW);
        int w = font.m_92895_(f);
        g.m_280056_(font, f, x1 - w, y, col, false);
        if (!f.equals(s)) hover(x1 - w, y - 1, w, 10, s);
        return w;
    }
}
