// Stand-in for Minecraft 1.20.1: net.minecraft.world.scores.Scoreboard (only what Draroza calls).
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The teams by name, and which team each scoreboard name (player name, entity UUID) is on. */
public class Scoreboard {
    private final Map<String, PlayerTeam> teamsByName = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public PlayerTeam m_83489_(String name) {
        return teamsByName.get(name);
    }

    /** A new empty team; fails when the name is taken. */
    public PlayerTeam m_83492_(String name) {
        if (teamsByName.containsKey(name)) {
            throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        }
        PlayerTeam team = new PlayerTeam(this, name);
        teamsByName.put(name, team);
        return team;
    }

    public void m_83475_(PlayerTeam team) {
        teamsByName.remove(team.m_5758_());
        for (String member : List.copyOf(team.m_6809_())) teamsByPlayer.remove(member);
        team.m_6809_().clear();
    }

    public Collection<PlayerTeam> m_83491_() {
        return teamsByName.values();
    }

    public PlayerTeam m_83500_(String member) {
        return teamsByPlayer.get(member);
    }

    /** Puts {@code member} on {@code team}, leaving any team it was on. */
    public boolean m_6546_(String member, PlayerTeam team) {
        PlayerTeam old = m_83500_(member);
        if (old != null) m_6519_(member, old);
        teamsByPlayer.put(member, team);
        return team.m_6809_().add(member);
    }

    /** Takes {@code member} off {@code team}; fails when it is not on that team. */
    public void m_6519_(String member, PlayerTeam team) {
        if (m_83500_(member) != team) {
            throw new IllegalStateException("Player is either on another team or not on any team. Cannot remove from team '"
                + team.m_5758_() + "'.");
        }
        teamsByPlayer.remove(member);
        team.m_6809_().remove(member);
    }
}
