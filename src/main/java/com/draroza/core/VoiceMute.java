package com.draroza.core;

import de.maxhenkel.voicechat.api.ForgeVoicechatPlugin;
import de.maxhenkel.voicechat.api.VoicechatConnection;
import de.maxhenkel.voicechat.api.VoicechatPlugin;
import de.maxhenkel.voicechat.api.events.EventRegistration;
import de.maxhenkel.voicechat.api.events.MicrophonePacketEvent;

/**
 * A {@code /mute} that also stops the player talking over voice chat: a muted player's
 * microphone packets are dropped.
 */
@ForgeVoicechatPlugin
public final class VoiceMute implements VoicechatPlugin {

    @Override
    public String getPluginId() {
        // The id the voice chat library registers this plugin under.
        return "draroza";
    }

    @Override
    public void registerEvents(final EventRegistration registration) {
        registration.registerEvent(MicrophonePacketEvent.class, VoiceMute::onMicrophone);
    }

    /** Asks {@link Staff#mutedUntil}, the same mute table the chat filter reads. */
    private static void onMicrophone(final MicrophonePacketEvent event) {
        final VoicechatConnection sender = event.getSenderConnection();
        // A packet with no player behind it is left alone.
        if (sender == null || sender.getPlayer() == null) return;
        // An expired mute answers 0 here, so speech resumes without anyone lifting it.
        if (Staff.mutedUntil(sender.getPlayer().getUuid()) != 0) event.cancel();
    }
}
