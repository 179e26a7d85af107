// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.material.MapColor (only what Draroza calls).
package net.minecraft.world.level.material;

/** A map colour: an id (0-63) and an RGB base colour. Only the colours the stand-in blocks use are defined. */
public class MapColor {
    private static final MapColor[] BY_ID = new MapColor[64];

    public static final MapColor NONE = new MapColor(0, 0);
    public static final MapColor GRASS = new MapColor(1, 0x7FB238);
    public static final MapColor DIRT = new MapColor(10, 0x976D4D);
    public static final MapColor f_283947_ = new MapColor(11, 0x707070);

    public final int f_283805_;
    private final int color;

    private MapColor(int id, int color) {
        this.f_283805_ = id;
        this.color = color;
        BY_ID[id] = this;
    }

    /**
     * ABGR pixel colour of a packed map byte (colour id * 4 + shade). Shades 0-3 scale the base colour by
     * 180, 220, 255 and 135 /255; id 0 is transparent.
     */
    public static int m_284315_(int packed) {
        MapColor c = BY_ID[(packed >> 2) & 63];
        if (c == null || c.f_283805_ == 0) return 0;
        int mul = switch (packed & 3) {
            case 0 -> 180;
            case 1 -> 220;
            case 2 -> 255;
            default -> 135;
        };
        int r = ((c.color >> 16) & 0xFF) * mul / 255;
        int g = ((c.color >> 8) & 0xFF) * mul / 255;
        int b = (c.color & 0xFF) * mul / 255;
        return 0xFF000000 | b << 16 | g << 8 | r;
    }
}
