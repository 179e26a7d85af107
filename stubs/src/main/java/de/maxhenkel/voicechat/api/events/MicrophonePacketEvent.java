// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.events.MicrophonePacketEvent (only what Draroza calls).
package de.maxhenkel.voicechat.api.events;

import de.maxhenkel.voicechat.api.VoicechatConnection;

public interface MicrophonePacketEvent {

    /** The connection the packet came from; null when it has none. */
    VoicechatConnection getSenderConnection();

    /** Drops the packet. */
    void cancel();
}
