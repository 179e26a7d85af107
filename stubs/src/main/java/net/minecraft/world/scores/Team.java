// Stand-in for Minecraft 1.20.1: net.minecraft.world.scores.Team (only what Draroza calls).
package net.minecraft.world.scores;

import java.util.Collection;

/** A scoreboard team: its name and the names of its members. */
public abstract class Team {
    /** getName. */
    public abstract String m_5758_();

    /** getPlayers. */
    public abstract Collection<String> m_6809_();
}
