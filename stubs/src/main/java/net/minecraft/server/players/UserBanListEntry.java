// Stand-in for Minecraft 1.20.1: net.minecraft.server.players.UserBanListEntry (only what Draroza calls).
package net.minecraft.server.players;

import java.util.Date;

import com.mojang.authlib.GameProfile;

/** One ban: who, by whom, until when (null: for ever) and why. */
public class UserBanListEntry {
    private final GameProfile user;
    private final String source;
    private final Date expires;
    private final String reason;

    public UserBanListEntry(GameProfile user, Date created, String source, Date expires, String reason) {
        this.user = user;
        this.source = source == null ? "(Unknown)" : source;
        this.expires = expires;
        this.reason = reason == null ? "Banned by an operator." : reason;
    }

    GameProfile user() {
        return user;
    }

    boolean hasExpired() {
        return expires != null && expires.before(new Date());
    }

    /** getExpires */
    public Date m_10961_() {
        return expires;
    }

    /** getSource */
    public String m_10960_() {
        return source;
    }

    /** getReason */
    public String m_10962_() {
        return reason;
    }
}
