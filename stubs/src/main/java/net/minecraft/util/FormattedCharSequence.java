// Stand-in for Minecraft 1.20.1: net.minecraft.util.FormattedCharSequence (only what Draroza calls).
package net.minecraft.util;

public interface FormattedCharSequence {
}
