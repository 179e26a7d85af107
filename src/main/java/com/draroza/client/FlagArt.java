package com.draroza.client;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.draroza.realm.FlagPalette;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;

/**
 * Flag artwork: a fixed grid of palette indices.
 *
 * <p>{@link #fromFile} resamples a picture onto the grid and quantises each
 * cell to the nearest palette colour; {@link #draw} turns a grid into a
 * cached texture and draws it in the GUI.</p>
 */
final class FlagArt {

    private FlagArt() {}

    /** The flag grid's size in cells. */
    static final int W = 46;
    static final int H = 30;
    /**
     * SIZE is 46 × 30 = 1380 cells, row-major: cell (x, y) sits at index y * W + x.
     */
    static final int SIZE = W * H;

    /** The palette colours, from {@link FlagPalette}. */
    static final int[] PALETTE = FlagPalette.RGB;

    // ------------------------------------------------------------------------
    //  Fed FROM A PICTURE (a noble's flag)
    // ------------------------------------------------------------------------

    /** Refuse absurd canvases before decoding. */
    private static final long MAX_PIXELS = 16L << 20; // 4096 × 4096

    static final String TOO_BIG = "That picture is too large: use one under 4096 by 4096.";

    /**
     * Any picture file, to {@value #H}×{@value #W} palette indices. The
     * picture is cropped from the centre to the grid's aspect, each cell is
     * area-averaged, then matched to the nearest palette colour. Throws if the
     * file is too big or nothing decodes.
     */
    static byte[] fromFile(Path file) throws Exception {
        int[][] rgb = read(file);
        int sh = rgb.length, sw = rgb[0].length;
        // Resample onto the grid: crop the longer side from the centre to the
        // grid's aspect, then area-average each cell.
        final double want = W / (double) H; // 46/30: the grid we fill
        int cw = sw, ch = sh, cx = 0, cy = 0;
        // A picture wider than 46:30 loses its sides, any other loses top and bottom. E.g.
        // 1000×500: the ratio 2 is above 1.533, so cw = round(500 × 46/30) = 767 and cx = (1000 −
        // 767) / 2 = 116.
        if ((double) sw / sh > want) {
            cw = (int) Math.round(sh * want);
            cx = (sw - cw) / 2;
        } else {
            ch = (int) Math.round(sw / want);
            cy = (sh - ch) / 2;
        }
        byte[] px = new byte[SIZE];
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                // Integer division makes adjacent cells share edges with no gap. Math.max keeps
                // every cell at least one pixel wide, so a picture smaller than the grid repeats
                // pixels rather than leaving cells empty.
                int x0 = cx + x * cw / W, x1 = Math.max(x0 + 1, cx + (x + 1) * cw / W);
                int y0 = cy + y * ch / H, y1 = Math.max(y0 + 1, cy + (y + 1) * ch / H);
                long r = 0, g = 0, b = 0, n = 0;
                // The < sh and < sw bounds keep that one-pixel minimum inside the picture.
                for (int yy = y0; yy < y1 && yy < sh; yy++)
                    for (int xx = x0; xx < x1 && xx < sw; xx++) {
                        int c = rgb[yy][xx];
                        r += (c >> 16) & 0xff; g += (c >> 8) & 0xff; b += c & 0xff; n++;
                    }
                // Guards the division; a cell with no pixels averages to black.
                if (n == 0) n = 1;
                // The byte cast keeps indices 0–127 non-negative. valid rejects anything else, so
                // drawn flags can only use the first 128 palette colours.
                px[y * W + x] = (byte) nearest((int) (r / n), (int) (g / n), (int) (b / n));
            }
        return px;
    }

    /**
     * Opaque-RGB rows ({@code int[rows][width]}). The file size and the
     * declared dimensions are checked before the full decode; ImageIO decodes
     * first, {@link NativeImage} is the fallback.
     */
    private static int[][] read(Path file) throws Exception {
        // The same 16 × 2^20 constant caps the file's byte size here and the pixel count below:
        // 16,777,216 = 4096 × 4096. The pixel cap is on area, so 8192 × 2048 also passes.
        if (Files.size(file) > MAX_PIXELS) // hard compressed-size cap
            throw new IllegalArgumentException("That picture is over 16 MB: use a smaller one.");
        // Read the dimensions from the header, without decoding the pixels.
        try (ImageInputStream in = ImageIO.createImageInputStream(file.toFile())) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (readers.hasNext()) {
                ImageReader rd = readers.next();
                try {
                    rd.setInput(in);
                    if ((long) rd.getWidth(0) * rd.getHeight(0) > MAX_PIXELS)
                        throw new IllegalArgumentException(TOO_BIG);
                } finally {
                    rd.dispose();
                }
            }
        } catch (IllegalArgumentException e) {
            // Rethrown so the size refusal escapes the catch-all below.
            throw e;
        } catch (Throwable ignored) {
            // a format ImageIO can't give dimensions for: carry on
        }
        // 1st: ImageIO.
        try {
            // ImageIO.read gives null when no reader accepts the file, and control then falls
            // through to NativeImage.
            BufferedImage img = ImageIO.read(file.toFile());
            if (img != null) {
                int w = img.getWidth(), h = img.getHeight();
                int[][] out = new int[h][w];
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < w; x++)
                        out[y][x] = flatten(img.getRGB(x, y));
                return out;
            }
        } catch (Throwable ignored) {}
        // 2nd: NativeImage, reading from a stream.
        try (InputStream in = Files.newInputStream(file);
             NativeImage img = NativeImage.m_85058_(in)) {
            // Checked only after decoding, since this path reads no header first. If this decoder
            // fails too, its exception reaches the caller.
            int w = img.m_84982_(), h = img.m_85084_();
            if ((long) w * h > MAX_PIXELS)
                throw new IllegalArgumentException(TOO_BIG);
            int[][] out = new int[h][w];
            for (int y = 0; y < h; y++)
                for (int x = 0; x < w; x++) {
                    int abgr = img.m_84985_(x, y), // ABGR
                        argb = (abgr & 0xff00ff00) | ((abgr & 0xff) << 16) | ((abgr >> 16) & 0xff);
                    out[y][x] = flatten(argb);
                }
            return out;
        }
    }

    /** Onto a 24-bit colour: transparency flattens to WHITE. */
    private static int flatten(int argb) {
        int a = (argb >>> 24) & 0xff;
        if (a == 255) return argb & 0xffffff;
        // Blends over white: a/255 of the colour plus 255 − a of white. E.g. a = 128, r = 200: 200
        // × 128 / 255 = 100, + 127 = 227. At a = 0 the result is pure white.
        int r = ((argb >> 16) & 0xff) * a / 255 + (255 - a),
            g = ((argb >> 8) & 0xff) * a / 255 + (255 - a),
            b = (argb & 0xff) * a / 255 + (255 - a);
        return (r << 16) | (g << 8) | b;
    }

    /** Nearest palette colour by the "redmean" weighted distance. */
    private static int nearest(int r, int g, int b) {
        int best = 0; long bestD = Long.MAX_VALUE;
        for (int i = 0; i < PALETTE.length; i++) {
            int pr = (PALETTE[i] >> 16) & 0xff, pg = (PALETTE[i] >> 8) & 0xff, pb = PALETTE[i] & 0xff;
            int rm = (r + pr) / 2, dr = r - pr, dg = g - pg, db = b - pb;
            // Red weighs (512 + rm)/256 and blue (767 − rm)/256, both between 2 and 3, while green
            // weighs 4. Products stay under 767 × 255², well inside int.
            long d = ((512 + rm) * dr * dr >> 8) + 4 * dg * dg + ((767 - rm) * db * db >> 8);
            // Strict less-than means that on a tie the lower index wins.
            if (d < bestD) { bestD = d; best = i; }
        }
        return best;
    }

    // ------------------------------------------------------------------------
    //  Drawn (the palette colours to a texture, to the GUI)
    // ------------------------------------------------------------------------

    /** Textures by flag hash; access-ordered and bounded, so the least
     *  recently drawn is evicted first. */
    private static final Map<String, ResourceLocation> TEXTURES = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * After a put the map holds at most KEEP + 1 entries, and the extra one is evicted at once.
     */
    private static final int KEEP = 48;
    /**
     * A suffix per registration, so a flag that is evicted and then drawn again gets a new
     * location, not the released one.
     */
    private static int made;

    /** True iff {@code px} could be drawn (right size, pure palette). */
    static boolean valid(byte[] px) {
        if (px == null || px.length != SIZE) return false;
        for (byte b : px) if (b < 0 || b >= PALETTE.length) return false;
        return true;
    }

    /** Draw in a {@code w}×{@code h} area at {@code (x, y)}. False if {@code px}
     *  is malformed. */
    static boolean draw(GuiGraphics g, byte[] px, int x, int y, int w, int h) {
        if (!valid(px)) return false;
        ResourceLocation rl = texture(px);
        RenderSystem.enableBlend();
        // The whole W × H texture, stretched onto w × h.
        g.m_280411_(rl, x, y, w, h, 0, 0, W, H, W, H);
        return true;
    }

    private static ResourceLocation texture(byte[] px) {
        // Keyed by content hash, so equal grids share one texture whichever array holds them.
        String key = Integer.toHexString(Arrays.hashCode(px));
        // In an access-ordered map, get moves the entry to the end, marking it as recently drawn.
        ResourceLocation rl = TEXTURES.get(key);
        if (rl != null) return rl;
        NativeImage img = new NativeImage(W, H, false);
        for (int y = 0; y < H; y++)
            for (int x = 0; x < W; x++) {
                int c = PALETTE[px[y * W + x]];
                // Palette RGB into the image's ABGR order, fully opaque.
                img.m_84988_(x, y, 0xff000000 | ((c & 0xff) << 16) | (c & 0xff00) | ((c >> 16) & 0xff));
            }
        rl = new ResourceLocation("draroza", "flag/" + key + "_" + (made++));
        Minecraft.m_91087_().m_91097_().m_118495_(rl, new DynamicTexture(img));
        TEXTURES.put(key, rl);
        if (TEXTURES.size() > KEEP) {
            Iterator<Map.Entry<String, ResourceLocation>> it = TEXTURES.entrySet().iterator();
            // The iterator's first entry is the least recently accessed. The texture is released
            // before the map drops its location.
            Minecraft.m_91087_().m_91097_().m_118513_(it.next().getValue()); // evict the LEAST recently drawn
            it.remove();
        }
        return rl;
    }
}
