// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.enchantment.Enchantment (only what Draroza calls).
package net.minecraft.world.item.enchantment;

public class Enchantment {
}
