// Stand-in for Minecraft 1.20.1: net.minecraft.util.FormattedCharSequence (only what Draroza calls).
package net.minecraft.util;

/** Text laid out for drawing. Nothing is drawn here: a sequence's toString() is its text. */
public interface FormattedCharSequence {
}
