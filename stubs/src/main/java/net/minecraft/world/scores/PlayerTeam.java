// Stand-in for Minecraft 1.20.1: net.minecraft.world.scores.PlayerTeam (only what Draroza calls).
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

/** A team on a scoreboard: members by name, colour and friendly-fire settings. */
public class PlayerTeam extends Team {
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component playerPrefix = Component.literal("");
    private ChatFormatting color = ChatFormatting.RESET;
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;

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

    public Component m_6870_() {
        return playerPrefix;
    }

    public void m_83353_(Component prefix) {
        this.playerPrefix = prefix == null ? Component.literal("") : prefix;
    }

    public ChatFormatting m_7414_() {
        return color;
    }

    public void m_83351_(ChatFormatting color) {
        this.color = color;
    }

    public boolean m_6260_() {
        return allowFriendlyFire;
    }

    public void m_83355_(boolean allow) {
        this.allowFriendlyFire = allow;
    }

    public boolean m_6259_() {
        return seeFriendlyInvisibles;
    }

    public void m_83362_(boolean see) {
        this.seeFriendlyInvisibles = see;
    }
}
