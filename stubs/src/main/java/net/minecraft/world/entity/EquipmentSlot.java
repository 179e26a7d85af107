// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.EquipmentSlot (only what Draroza calls).
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
