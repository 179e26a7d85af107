// Stand-in for the proximity chat mod: com.leclowndu93150.proximitychat.chat.ChatManager (only what Draroza calls).
package com.leclowndu93150.proximitychat.chat;

import net.minecraft.server.level.ServerPlayer;

/** Proximity chat's message formatting. */
public class ChatManager {

    /** The name a player's proximity chat lines are shown under. */
    public static String getDisplayName(ServerPlayer player) {
        return player.m_7755_().getString();
    }
}
