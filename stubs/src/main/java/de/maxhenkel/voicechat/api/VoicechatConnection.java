// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.VoicechatConnection (only what Draroza calls).
package de.maxhenkel.voicechat.api;

public interface VoicechatConnection {

    /** The player on this connection; null when none. */
    ServerPlayer getPlayer();
}
