// Stand-in for Minecraft 1.20.1: net.minecraft.client.multiplayer.ClientLevel (only what Draroza calls).
package net.minecraft.client.multiplayer;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.scores.Scoreboard;

/**
 * The client's view of a level. Client and server share one process here, so instead of a copy kept
 * in sync over the network, the client level reads the blocks and entities of the level it shows.
 */
public class ClientLevel extends Level {
    private final Level shown;
    private final Scoreboard scoreboard = new Scoreboard();

    public ClientLevel(Level shown) {
        super(shown.m_46472_(), true);
        this.shown = shown;
    }

    /** The client has no server. */
    @Override
    public MinecraftServer m_7654_() {
        return null;
    }

    @Override
    public Scoreboard m_6188_() {
        return scoreboard;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        return shown.m_8055_(pos);
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return shown.m_7702_(pos);
    }

    @Override
    public Entity m_6815_(int id) {
        return shown.m_6815_(id);
    }

    @Override
    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return shown.m_6249_(except, box, filter);
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        return shown.m_6443_(type, box, filter);
    }
}
