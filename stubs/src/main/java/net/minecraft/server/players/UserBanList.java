// Stand-in for Minecraft 1.20.1: net.minecraft.server.players.UserBanList (only what Draroza calls).
package net.minecraft.server.players;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

/** Banned players by UUID; an entry past its expiry date is dropped when next looked at. */
public class UserBanList {
    private final Map<UUID, UserBanListEntry> entries = new LinkedHashMap<>();

    /** add */
    public void m_11381_(UserBanListEntry entry) {
        entries.put(entry.user().getId(), entry);
    }

    /** get: the player's ban, or null when not (or no longer) banned. */
    public UserBanListEntry m_11388_(GameProfile profile) {
        removeExpired();
        return entries.get(profile.getId());
    }

    /** isBanned */
    public boolean m_11406_(GameProfile profile) {
        return m_11388_(profile) != null;
    }

    /** remove */
    public void m_11393_(GameProfile profile) {
        entries.remove(profile.getId());
    }

    /** getUserList: the names of the banned players. */
    public String[] m_5875_() {
        removeExpired();
        return entries.values().stream().map(e -> e.user().getName()).toArray(String[]::new);
    }

    private void removeExpired() {
        entries.values().removeIf(UserBanListEntry::hasExpired);
    }
}
