// Stand-in for the Simple Voice Chat API: de.maxhenkel.voicechat.api.ServerPlayer (only what Draroza calls).
package de.maxhenkel.voicechat.api;

import java.util.UUID;

public interface ServerPlayer {

    UUID getUuid();
}
