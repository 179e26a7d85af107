// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.VoicechatPlugin (only what Draroza calls).
package de.maxhenkel.voicechat.api;

public interface VoicechatPlugin {
}
