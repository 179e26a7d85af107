// Stand-in for Minecraft 1.20.1: net.minecraft.server.level.ServerLevel (only what Draroza calls).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.scores.Scoreboard;

/** The server side of a dimension: a {@link Level} with its server, data storage, chunk source and templates. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final StructureTemplateManager structureManager = new StructureTemplateManager();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionDataStorage storage) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = storage;
    }

    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    public MinecraftServer getServer() {
        return m_7654_();
    }

    @Override
    public ServerLevel m_6018_() {
        return this;
    }

    @Override
    public Scoreboard m_6188_() {
        return server.m_129896_();
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    public ServerChunkCache m_7726_() {
        return chunkSource;
    }

    public ServerChunkCache getChunkSource() {
        return m_7726_();
    }

    public LevelChunk getChunk(int chunkX, int chunkZ) {
        return chunkSource.m_7131_(chunkX, chunkZ);
    }

    public StructureTemplateManager m_215082_() {
        return structureManager;
    }

    private record Due(BlockPos pos, net.minecraft.world.level.block.Block block, long at) { }
    private final List<Due> due = new ArrayList<>();

    /** scheduleTick: the block at pos gets its tick in delay ticks, if it is still there then. */
    public void m_186460_(BlockPos pos, net.minecraft.world.level.block.Block block, int delay) {
        due.add(new Due(pos, block, m_46467_() + delay));
    }

    /** tick: the level's time, the block ticks due, then each entity in it, a passenger of one here after his vehicle. */
    public void m_8793_(java.util.function.BooleanSupplier hasTimeLeft) {
        tickTime();
        List<Due> now = due.stream().filter(d -> d.at() <= m_46467_()).toList();
        due.removeAll(now);
        for (Due d : now) {
            net.minecraft.world.level.block.state.BlockState state = m_8055_(d.pos());
            if (state.m_60734_() == d.block()) d.block().m_213897_(state, this, d.pos(), m_213780_());
        }
        List<Entity> all = present();
        Set<Entity> here = new HashSet<>(all);
        for (Entity e : all) {
            if (here.contains(e.m_20202_())) continue;
            e.m_8119_();
            tickPassengers(e);
        }
    }

    /** tickPassenger: each of the vehicle's passengers ride-ticks, then his own passengers. */
    private static void tickPassengers(Entity vehicle) {
        for (Entity p : vehicle.m_20197_()) {
            if (p.m_20202_() != vehicle || p.m_213877_()) continue;
            p.m_6083_();
            tickPassengers(p);
        }
    }

    public Entity m_8791_(UUID id) {
        for (Entity e : present()) {
            if (e.m_20148_().equals(id)) return e;
        }
        return null;
    }

    /** Told of each sound a player in a server level hears (the host plays it on its client), or null. */
    public static java.util.function.BiConsumer<ServerPlayer, net.minecraft.sounds.SoundEvent> soundListener;

    /** playSound: heard by each player here within 16 blocks (more for a volume over 1) but {@code except}. */
    @Override
    public void m_6263_(net.minecraft.world.entity.player.Player except, double x, double y, double z,
                        net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
        double range = 16.0 * Math.max(1.0F, volume);
        for (ServerPlayer p : m_6907_()) {
            if (p != except && soundListener != null && p.m_20275_(x, y, z) <= range * range) soundListener.accept(p, sound);
        }
    }

    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : present()) {
            if (e instanceof ServerPlayer p) out.add(p);
        }
        return out;
    }

    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : m_6907_()) {
            if (filter.test(p)) out.add(p);
        }
        return out;
    }

    /** Particles are not simulated; the call is accepted and counts as sent. */
    public boolean m_8624_(ServerPlayer player, ParticleOptions particle, boolean force, double x, double y, double z,
                           int count, double dx, double dy, double dz, double speed) {
        return true;
    }
}
