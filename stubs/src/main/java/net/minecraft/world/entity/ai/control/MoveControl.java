// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.control.MoveControl (only what Draroza calls).
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Mob;

/** Takes where a mob should step next; nothing moves the mob in the stand-in. */
public class MoveControl {
    public MoveControl(Mob mob) {
    }

    public void m_6849_(double x, double y, double z, double speed) {
    }
}
