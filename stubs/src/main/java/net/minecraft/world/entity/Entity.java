// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.Entity (only what Draroza calls).
package net.minecraft.world.entity;

public abstract class Entity implements net.minecraft.world.level.entity.EntityAccess, net.minecraft.commands.CommandSource, net.minecraftforge.common.capabilities.ICapabilityProvider {
}
