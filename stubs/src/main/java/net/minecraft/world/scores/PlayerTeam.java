// Stand-in for Minecraft 1.20.1: net.minecraft.world.scores.PlayerTeam (only what Draroza calls).
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** A team on a scoreboard: members by name. */
public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.name = name;
    }

    @Override
    public String m_5758_() {
        return name;
    }

    @Override
    public Collection<String> m_6809_() {
        return players;
    }

    /**
     * These four setters keep nothing here; Minecraft's team stores each value and notifies its
     * scoreboard.
     */
    public void m_83353_(Component prefix) {
    }

    public void m_83351_(ChatFormatting color) {
    }

    public void m_83355_(boolean allow) {
    }

    public void m_83362_(boolean see) {
    }
}
