// Stand-in for the proximity chat mod: com.leclowndu93150.proximitychat.chat.ChatManager (only what Draroza calls).
package com.leclowndu93150.proximitychat.chat;

/** Proximity chat's message formatting. */
public class ChatManager {
}
