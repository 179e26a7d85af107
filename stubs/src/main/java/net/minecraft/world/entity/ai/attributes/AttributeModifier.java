// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.attributes.AttributeModifier (only what Draroza calls).
package net.minecraft.world.entity.ai.attributes;

public class AttributeModifier {
}
