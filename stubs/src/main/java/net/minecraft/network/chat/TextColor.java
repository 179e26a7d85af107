// Stand-in for Minecraft 1.20.1: net.minecraft.network.chat.TextColor (only what Draroza calls).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** An RGB text colour; a colour made from a ChatFormatting keeps its name. */
public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    /** fromRgb */
    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb, null);
    }

    /** fromLegacyFormat: null for a format that is no colour. */
    public static TextColor fromLegacyFormat(ChatFormatting f) {
        return f.m_126664_() ? new TextColor(f.m_126665_(), f.name().toLowerCase(java.util.Locale.ROOT)) : null;
    }

    /** The colour's name ("gold") or "#RRGGBB". */
    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor c && c.value == value && java.util.Objects.equals(c.name, name);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(value, name);
    }

    @Override
    public String toString() {
        return serialize();
    }
}
