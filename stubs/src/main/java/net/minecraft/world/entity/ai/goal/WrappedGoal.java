// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.WrappedGoal (only what Draroza calls).
package net.minecraft.world.entity.ai.goal;

/** A goal in a selector, and whether it is running. */
public class WrappedGoal extends Goal {
    private final Goal goal;
    private boolean running;

    public WrappedGoal(int priority, Goal goal) {
        this.goal = goal;
    }

    public Goal m_26015_() {
        return goal;
    }

    public boolean m_7620_() {
        return running;
    }

    @Override
    public boolean m_8036_() {
        return goal.m_8036_();
    }

    @Override
    public void m_8056_() {
        running = true;
        goal.m_8056_();
    }

    @Override
    public void m_8041_() {
        running = false;
        goal.m_8041_();
    }

    @Override
    public void m_8037_() {
        goal.m_8037_();
    }
}
