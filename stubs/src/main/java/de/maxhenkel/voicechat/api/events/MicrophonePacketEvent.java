// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.events.MicrophonePacketEvent (only what Draroza calls).
package de.maxhenkel.voicechat.api.events;

public interface MicrophonePacketEvent {
}
