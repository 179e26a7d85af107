// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.OwnableEntity (only what Draroza calls).
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    /** getOwnerUUID. */
    UUID m_21805_();
}
