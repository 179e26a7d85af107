// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.AxeItem (only what Draroza calls).
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
}
