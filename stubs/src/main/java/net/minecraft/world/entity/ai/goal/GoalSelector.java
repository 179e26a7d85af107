// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.ai.goal.GoalSelector (only what Draroza calls).
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;

/** A mob's goals (priorities are not modelled); each tick stops the running goals that may no longer run, starts the others that may, and ticks those running. */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public void m_25373_() {
        for (WrappedGoal g : availableGoals) {
            boolean use = g.m_8036_();
            if (g.m_7620_() && !use) g.m_8041_();
            else if (!g.m_7620_() && use) g.m_8056_();
        }
        for (WrappedGoal g : availableGoals) {
            if (g.m_7620_()) g.m_8037_();
        }
    }

    /** addGoal. */
    public void m_25352_(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public Stream<WrappedGoal> m_25386_() {
        return availableGoals.stream().filter(WrappedGoal::m_7620_);
    }
}
