/*
 * Holds one realm member's UUID, name, role set and last-seen time, and converts them to and from
 * a compound tag; save and load use the same keys.
 */
package com.draroza.realm;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/** A realm member: who they are, their roles and when they were last seen. */
public final class Member {
    public UUID uuid;
    public String name = "";
    /**
     * Insertion-ordered and free of duplicates; save writes roles as a list in that order and load
     * re-adds them, so the order survives a round trip.
     */
    public final Set<String> roles = new LinkedHashSet<>();
    public long lastSeenMs;

    public Member() {}

    public Member(UUID uuid, String name) {
        this.uuid = uuid;
        this.name = name;
    }

    public CompoundTag save() {
        CompoundTag c = new CompoundTag();
        c.m_128362_("uuid", uuid);
        c.m_128359_("name", name);
        ListTag rs = new ListTag();
        for (String r : roles) rs.add(StringTag.m_129297_(r));
        c.m_128365_("roles", rs);
        c.m_128356_("lastSeen", lastSeenMs);
        return c;
    }

    public static Member load(CompoundTag c) {
        Member m = new Member(c.m_128342_("uuid"), c.m_128461_("name"));
        // 8 is the NBT string tag type
        ListTag rs = c.m_128437_("roles", 8);
        for (int i = 0; i < rs.size(); i++) m.roles.add(rs.m_128778_(i));
        // A record without lastSeen counts the member as seen at load time rather than at zero.
        m.lastSeenMs = c.m_128441_("lastSeen") ? c.m_128454_("lastSeen") : System.currentTimeMillis();
        return m;
    }
}
