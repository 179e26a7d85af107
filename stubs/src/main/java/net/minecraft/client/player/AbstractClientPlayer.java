// Stand-in for Minecraft 1.20.1: net.minecraft.client.player.AbstractClientPlayer (only what Draroza calls).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;

/** A player as the client sees it; it starts standing on the flat ground at 0, 64, 0. */
public abstract class AbstractClientPlayer extends net.minecraft.world.entity.player.Player {

    protected AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, new BlockPos(0, 64, 0), 0.0F, profile);
    }
}
