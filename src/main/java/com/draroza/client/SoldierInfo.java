package com.draroza.client;

import com.draroza.network.SoldierPacket;
import com.draroza.network.DrarozaNet;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;

/**
 * The client-side cache and request helper for soldier facts sent by the server.
 */
public final class SoldierInfo {
    private SoldierInfo() {}

    /**
     * Soldier facts by entity id, as received from the server.
     */
    private static final Map<Integer, CompoundTag> KNOWN = new HashMap<>();

    public static void accept(int entityId, CompoundTag tag) {
        // Past 256 entries the whole cache is dropped, not trimmed. of() then returns null for
        // those soldiers until the server answers again.
        if (KNOWN.size() > 256) KNOWN.clear(); // keeps the cache small
        KNOWN.put(entityId, tag);
    }

    static CompoundTag of(int entityId) {
        // Null when nothing was received for this id or the cache was cleared since.
        return KNOWN.get(entityId);
    }

    /** Ask the server for a soldier's facts; the answer lands in accept(). */
    static void ask(int entityId) {
        Minecraft mc = Minecraft.m_91087_();
        // No connection or no registered channel on the server both end the request early, so
        // nothing is sent into the void.
        if (mc.m_91403_() == null
                || !DrarozaNet.SOLDIER.isRemotePresent(
                        mc.m_91403_().m_104910_())) {
            return; // no server with Draroza on it: nothing will answer
        }
        DrarozaNet.SOLDIER.sendToServer(
                new SoldierPacket.Ask(entityId));
    }

    /** {name, description} for a personality key; unknown keys read as "Content". */
    static String[] personality(String key) {
        // A switch on a null String throws, so null is mapped to the empty string, which falls
        // through to Content.
        return switch (key == null ? "" : key) {
            case "loyal" -> new String[] {"Loyal", "Stands by you through hunger and defeat."};
            case "craven" -> new String[] {"Craven", "Timid; he breaks sooner than most men."};
            case "ambitious" -> new String[] {"Ambitious", "Wants more than he has; idleness wears on him."};
            case "zealous" -> new String[] {"Zealous", "Burns hot for a cause, and takes defeat hard."};
            case "cynical" -> new String[] {"Cynical", "Trusts nobody; he frays even when kept well."};
            default -> new String[] {"Content", "Asks little: food, pay, and a quiet camp."};
        };
    }
}
