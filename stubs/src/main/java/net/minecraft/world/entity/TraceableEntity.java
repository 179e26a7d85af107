// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.TraceableEntity (only what Draroza calls).
package net.minecraft.world.entity;

public interface TraceableEntity {
    /** getOwner. */
    Entity m_19749_();
}
