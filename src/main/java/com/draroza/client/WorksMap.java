package com.draroza.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.MapColor;

/**
 * A map excerpt sent by the server as one map colour id per pixel, painted into a local texture.
 */
final class WorksMap {
    private final String action;
    private DynamicTexture tex;
    private ResourceLocation loc;
    private String key = "";

    /**
     * Current frame: world origin, size in pixels, and blocks per pixel.
     */
    private int x0, z0, mw, md, step = 1;
    private boolean framed;
    private long askedMs;

    /**
     * Screen position of the drawn map, set by draw().
     */
    private int dx, dy;

    /** Screen pixels per map pixel, set by draw(). */
    private float s = 1f;

    WorksMap(String action) {
        this.action = action;
    }

    /**
     * Accept a server answer: adopt the frame (dropping the texture when it changed) and repaint when the image fits it.
     */
    void take(CompoundTag t) {
        int[] frame = t.m_128465_("frame");
        // A frame needs five ints and each side between 1 and 512. A bad frame unsets framed, so
        // ask() starts requesting again. The old texture stays registered.
        if (frame.length < 5 || frame[2] <= 0 || frame[3] <= 0 || frame[2] > 512 || frame[3] > 512) {
            framed = false;
            return;
        }
        String k = t.m_128461_("key");
        // A change of key or of any frame value drops the texture, so paint() builds one of the
        // new size.
        boolean same =
                framed && k.equals(key)
                        && frame[0] == x0
                        && frame[1] == z0
                        && frame[2] == mw
                        && frame[3] == md
                        && frame[4] == step;
        if (!same) {
            drop();
            key = k;
            x0 = frame[0];
            z0 = frame[1];
            mw = frame[2];
            md = frame[3];
            // A step below 1 is stored as 1, so the coordinate maths never divides by zero.
            step = Math.max(1, frame[4]);
            framed = true;
        }
        byte[] img = t.m_128463_("map");
        // An image whose length is not width times depth is ignored. The frame stays without a
        // texture, and ask() keeps requesting.
        if (img.length == mw * md) paint(img);
    }

    /**
     * Request the map from the server until a texture exists, at most every three seconds.
     */
    void ask() {
        // Requests stop once a frame and a texture exist; until then one goes out at most every
        // 3000 ms.
        if (framed && tex != null) return;
        long now = System.currentTimeMillis();
        if (now - askedMs < 3000) return;
        askedMs = now;
        CompoundTag req = new CompoundTag();
        req.m_128359_("op", "map");
        CommandClient.send(action, req);
    }

    boolean framed() {
        return framed;
    }

    private void paint(byte[] img) {
        NativeImage ni = new NativeImage(NativeImage.Format.RGBA, mw, md, false);
        for (int z = 0; z < md; z++)
            for (int x = 0; x < mw; x++) {
                // Pixels are stored row by row: (3, 2) in a map 100 wide is byte 203. The byte is
                // read unsigned as a map colour id.
                ni.m_84988_(x, z, MapColor.m_284315_(img[z * mw + x] & 0xFF));
            }
        // The first paint registers a texture named after the action. Later paints replace its
        // pixels and upload them into the same texture.
        if (tex == null) {
            tex = new DynamicTexture(ni);
            loc = Minecraft.m_91087_().m_91097_().m_118490_("draroza_" + action + "_map", tex);
        } else {
            tex.m_117988_(ni);
            tex.m_117985_();
        }
    }

    /**
     * Releases the texture.
     */
    private void drop() {
        // Both fields are cleared after the release so that the next paint() registers a fresh
        // texture.
        if (loc != null) Minecraft.m_91087_().m_91097_().m_118513_(loc);
        tex = null;
        loc = null;
    }

    /**
     * Draw the map in the box, fitted whole and centred. Returns false when there is no frame yet.
     */
    boolean draw(GuiGraphics g, int bx, int by, int bw, int bh, int paper, int edge) {
        if (!framed) return false;
        // Uniform scale fits the whole map. A 200x100 map in a 300x300 box gets s = 1.5 and is
        // drawn 300x150, with dy = by + 75.
        s = Math.min((float) bw / mw, (float) bh / md);
        int w = Math.round(mw * s), h = Math.round(md * s);
        dx = bx + (bw - w) / 2;
        dy = by + (bh - h) / 2;
        g.m_280509_(dx - 1, dy - 1, dx + w + 1, dy + h + 1, edge); // border
        g.m_280509_(dx, dy, dx + w, dy + h, paper); // shows where the map has no colour
        // Without a texture only the border and paper are drawn, and true is still returned.
        if (loc != null) {
            RenderSystem.enableBlend();
            g.m_280411_(loc, dx, dy, w, h, 0, 0, mw, md, mw, md);
        }
        return true;
    }

    /**
     * World to screen coordinates.
     */
    float gx(double wx) {
        // The world offset is divided by blocks per pixel, then scaled to screen pixels; wx() is
        // the inverse.
        return dx + (float) ((wx - x0) / step) * s;
    }

    float gy(double wz) {
        return dy + (float) ((wz - z0) / step) * s;
    }

    /**
     * Screen to world coordinates.
     */
    int wx(double gx) {
        // Floor keeps points left of or above the origin on the correct block. With s = 2 and step
        // = 4, a point 3 screen pixels right of dx is x0 + 6.
        return (int) Math.floor(x0 + (gx - dx) / s * step);
    }

    int wz(double gy) {
        return (int) Math.floor(z0 + (gy - dy) / s * step);
    }

    /**
     * Point lies over the drawn map.
     */
    boolean over(double gx, double gy) {
        // Tests against the unrounded size, which can differ by a fraction from the drawn
        // rectangle.
        return framed && gx >= dx && gy >= dy && gx < dx + mw * s && gy < dy + md * s;
    }

    /**
     * Line between two float points, drawn pixel by pixel.
     */
    static void line(GuiGraphics g, float x0, float y0, float x1, float y1, int col) {
        // One sample per pixel along the longer axis. n is at least 1, so equal endpoints draw one
        // dot and there is no division by zero.
        int n = (int) Math.max(1, Math.ceil(Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0))));
        for (int i = 0; i <= n; i++) {
            int x = Math.round(x0 + (x1 - x0) * i / n);
            int y = Math.round(y0 + (y1 - y0) * i / n);
            g.m_280509_(x, y, x + 1, y + 1, col);
        }
    }

    static void dot(GuiGraphics g, float x, float y, int r, int col) {
        int ix = Math.round(x), iy = Math.round(y);
        // A square of side 2r + 1 centred on the rounded point; r = 0 gives one pixel.
        g.m_280509_(ix - r, iy - r, ix + r + 1, iy + r + 1, col);
    }

    static void cross(GuiGraphics g, float x, float y, int r, int col) {
        int ix = Math.round(x), iy = Math.round(y);
        g.m_280509_(ix - r, iy, ix + r + 1, iy + 1, col);
        g.m_280509_(ix, iy - r, ix + 1, iy + r + 1, col);
    }

    /**
     * Distance from a point to the closest place on a segment.
     */
    static double toSegment(double px, double py, double ax, double ay, double bx, double by) {
        double vx = bx - ax, vy = by - ay;
        double len2 = vx * vx + vy * vy;
        // The projection is clamped to 0..1 so the closest point stays between the ends; a segment
        // of near-zero length is treated as point a.
        double t = len2 < 1e-6 ? 0 : Math.max(0, Math.min(1, ((px - ax) * vx + (py - ay) * vy) / len2));
        return Math.hypot(px - (ax + t * vx), py - (ay + t * vy));
    }
}
