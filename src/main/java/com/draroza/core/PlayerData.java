/*
 * Stores boolean, string and int values for a player in two places, the PlayerPersisted compound
 * inside getPersistentData and that root itself. Reads prefer PlayerPersisted, fall back to the
 * root and copy a root value into PlayerPersisted, and return false, "" or 0 when neither holds
 * the key. Writes update both places.
 */
package com.draroza.core;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerData {
    private PlayerData() {}

    private static CompoundTag persisted(ServerPlayer p) {
        CompoundTag root = p.getPersistentData();
        // Creates the PlayerPersisted compound on first access, so each getter and setter has it
        // to read and write.
        if (!root.m_128441_("PlayerPersisted")) root.m_128365_("PlayerPersisted", new CompoundTag());
        return root.m_128469_("PlayerPersisted");
    }

    public static boolean getBoolean(ServerPlayer p, String key) {
        CompoundTag tag = persisted(p);
        if (tag.m_128441_(key)) return tag.m_128471_(key);
        CompoundTag root = p.getPersistentData();
        if (root.m_128441_(key)) {
            boolean v = root.m_128471_(key);
            // Copying the root value forward lets later reads find it in PlayerPersisted even if
            // the root key is gone.
            tag.m_128379_(key, v);
            return v;
        }
        return false;
    }

    public static void putBoolean(ServerPlayer p, String key, boolean value) {
        persisted(p).m_128379_(key, value);
        // Both locations are written, so a reader of either one sees the same value.
        p.getPersistentData().m_128379_(key, value);
    }

    public static String getString(ServerPlayer p, String key) {
        CompoundTag tag = persisted(p);
        if (tag.m_128441_(key)) return tag.m_128461_(key);
        CompoundTag root = p.getPersistentData();
        if (root.m_128441_(key)) {
            String v = root.m_128461_(key);
            tag.m_128359_(key, v);
            return v;
        }
        return "";
    }

    public static void putString(ServerPlayer p, String key, String value) {
        persisted(p).m_128359_(key, value);
        p.getPersistentData().m_128359_(key, value);
    }

    public static int getInt(ServerPlayer p, String key) {
        CompoundTag tag = persisted(p);
        if (tag.m_128441_(key)) return tag.m_128451_(key);
        CompoundTag root = p.getPersistentData();
        if (root.m_128441_(key)) {
            int v = root.m_128451_(key);
            tag.m_128405_(key, v);
            return v;
        }
        return 0;
    }

    public static void putInt(ServerPlayer p, String key, int value) {
        persisted(p).m_128405_(key, value);
        p.getPersistentData().m_128405_(key, value);
    }
}
