// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.ForgeVoicechatPlugin (only what Draroza calls).
package de.maxhenkel.voicechat.api;

public class ForgeVoicechatPlugin {
}
