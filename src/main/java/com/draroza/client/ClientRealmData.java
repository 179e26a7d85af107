/*
 * Caches the realm tags the server sent, keyed by each tag's id, for lookup by any id or by the
 * local player's.
 */
package com.draroza.client;

import com.draroza.network.RealmTag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;

/**
 * The tags the server sent, kept by id.
 */
public final class ClientRealmData {
    private ClientRealmData() {}

    private static final Map<UUID, RealmTag> TAGS = new HashMap<>();

    /**
     * Replaces the whole cache; when two tags share an id, the later one in the list wins.
     */
    public static void apply(List<RealmTag> list) {
        TAGS.clear();
        for (RealmTag tag : list) {
            TAGS.put(tag.id(), tag);
        }
    }

    public static RealmTag get(UUID id) {
        return TAGS.get(id);
    }

    /** Our own tag, if we have one. */
    public static RealmTag self() {
        Minecraft mc = Minecraft.m_91087_();
        // Null both when f_91074_ is unset and when no cached tag has its id.
        return mc.f_91074_ == null ? null : TAGS.get(mc.f_91074_.m_20148_());
    }
}
