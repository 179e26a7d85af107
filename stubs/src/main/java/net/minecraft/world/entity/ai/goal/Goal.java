// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.Goal (only what Draroza calls).
package net.minecraft.world.entity.ai.goal;

/** A mob behaviour: may it start, what it does when it starts and stops, and its work each tick while it runs. */
public abstract class Goal {
    /** canUse. */
    public abstract boolean m_8036_();

    /** start. */
    public void m_8056_() {
    }

    /** stop. */
    public void m_8041_() {
    }

    /** tick: a tick of the running goal's work. */
    public void m_8037_() {
    }
}
