// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.state.properties.EnumProperty (only what Draroza calls).
package net.minecraft.world.level.block.state.properties;

public class EnumProperty<T extends Enum<T> & net.minecraft.util.StringRepresentable> extends Property<T> {
}
