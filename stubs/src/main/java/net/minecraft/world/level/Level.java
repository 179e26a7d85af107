// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.Level (only what Draroza calls).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

/**
 * A level: block states by position, block entities, entities, game and day time, a random source.
 * <p>Unset positions are a flat ground: stone up to y=59, dirt at y=60..62, grass block at y=63 (the sea level),
 * air from y=64 up; below the build height (y < -64) and from y=320 up everything is air. Every chunk counts as
 * loaded. An entity belongs to the level while it was added here, is not removed and its own level field still
 * names this level; the next entity query drops one that left and posts EntityLeaveLevelEvent.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = dimension("overworld");
    public static final ResourceKey<Level> OVERWORLD = f_46428_;
    public static final ResourceKey<Level> NETHER = dimension("the_nether");
    public static final ResourceKey<Level> END = dimension("the_end");

    public static final int MIN_Y = -64;
    public static final int MAX_Y = 320;
    /** The top (grass) layer of the flat ground; the land stands above the sea, as an overworld's does. */
    public static final int GROUND_TOP = 63;
    public static final int SEA_LEVEL = 60;

    public final boolean f_46443_;
    public final RandomSource f_46441_ = RandomSource.m_216327_();

    private final ResourceKey<Level> dimension;
    private final Map<Long, BlockState> blocks = new ConcurrentHashMap<>();
    /** Highest y set per column (x, z packed), so height scans start there. */
    private final Map<Long, Integer> topSet = new ConcurrentHashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new ConcurrentHashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final GameRules gameRules = new GameRules();
    private long gameTime;
    private long dayTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
    }

    private static ResourceKey<Level> dimension(String name) {
        return ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(name));
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    public boolean m_5776_() {
        return f_46443_;
    }

    public abstract MinecraftServer m_7654_();

    public abstract Scoreboard m_6188_();

    public RandomSource m_213780_() {
        return f_46441_;
    }

    public RandomSource getRandom() {
        return m_213780_();
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    // ---- time ----

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    /** The game time the world was saved at, set as the server loads it. */
    public void setGameTime(long time) {
        gameTime = time;
    }

    /** One game tick: game time and day time each advance by one. */
    protected void tickTime() {
        gameTime++;
        dayTime++;
    }

    // ---- heights ----

    public int m_141937_() {
        return MIN_Y;
    }

    public int getMinBuildHeight() {
        return m_141937_();
    }

    public int m_151558_() {
        return MAX_Y;
    }

    public int m_5736_() {
        return SEA_LEVEL;
    }

    public int getSeaLevel() {
        return m_5736_();
    }

    private static boolean outside(BlockPos pos) {
        return pos.m_123342_() < MIN_Y || pos.m_123342_() >= MAX_Y;
    }

    public boolean m_46749_(BlockPos pos) {
        return !outside(pos);
    }

    public boolean m_7232_(int chunkX, int chunkZ) {
        return true;
    }

    public boolean m_151572_(int minX, int minZ, int maxX, int maxZ) {
        return true;
    }

    // ---- blocks ----

    /** The state of the untouched flat ground at a height. */
    private static BlockState groundAt(int y) {
        if (y < MIN_Y || y >= MAX_Y || y > GROUND_TOP) return Blocks.f_50016_.m_49966_();
        if (y == GROUND_TOP) return Blocks.f_50440_.m_49966_();
        if (y >= GROUND_TOP - 3) return Blocks.f_50493_.m_49966_();
        return Blocks.f_50069_.m_49966_();
    }

    private static long column(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFFFFFFL);
    }

    public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(pos.m_121878_());
        return s != null ? s : groundAt(pos.m_123342_());
    }

    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /**
     * Sets the state; a changed block drops its block entity and gets the one its new block makes, if any, and is
     * told it was placed (onPlace). Unless flag 16 is set, each neighbour then takes the shape it gives for the new
     * state beside it (updateShape), e.g. a chest joins the chest set beside it.
     */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        return m_6933_(pos, state, flags, 512);
    }

    /** setBlock with a bound on how many rounds of neighbour shape updates may follow. */
    public boolean m_6933_(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (!setState(pos, state)) return false;
        if ((flags & 16) == 0 && recursionLeft > 0) {
            for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
                BlockPos at = pos.m_121945_(d);
                BlockState was = m_8055_(at);
                BlockState now = was.m_60734_().m_7417_(was, d.m_122424_(), state, this, at, pos);
                if (now != was) m_6933_(at, now, flags, recursionLeft - 1);
            }
        }
        return true;
    }

    private boolean setState(BlockPos pos, BlockState state) {
        if (outside(pos)) return false;
        BlockState old = m_8055_(pos);
        if (old == state) return false;
        long key = pos.m_121878_();
        blocks.put(key, state);
        topSet.merge(column(pos.m_123341_(), pos.m_123343_()), pos.m_123342_(), Math::max);
        if (old.m_60734_() != state.m_60734_()) {
            blockEntities.remove(key);
            BlockEntity be = state.m_60734_().m_142194_(pos.m_7949_(), state);
            if (be != null) m_151523_(be);
            state.m_60734_().m_6807_(state, this, pos, old, false);
        }
        return true;
    }

    /**
     * The blocks set in this level (each registered block's id and property values by position) and their
     * block entities' data, as the world's save keeps them.
     */
    public CompoundTag saveBlocks() {
        ListTag list = new ListTag();
        ListTag entities = new ListTag();
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            BlockState state = e.getValue();
            ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(state.m_60734_());
            if (id == null || BuiltInRegistries.f_256975_.m_7745_(id) != state.m_60734_()) continue;
            CompoundTag one = new CompoundTag();
            one.m_128356_("Pos", e.getKey());
            one.m_128359_("Name", id.toString());
            CompoundTag props = new CompoundTag();
            for (Property<?> p : state.m_61147_()) props.m_128359_(p.m_61708_(), valueName(state, p));
            one.m_128365_("Properties", props);
            list.add(one);
            BlockEntity be = blockEntities.get(e.getKey());
            if (be != null) {
                CompoundTag data = be.m_187480_();
                data.m_128356_("Pos", e.getKey());
                entities.add(data);
            }
        }
        CompoundTag root = new CompoundTag();
        root.m_128365_("Blocks", list);
        root.m_128365_("BlockEntities", entities);
        return root;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> p) {
        return p.m_6940_(state.m_61143_(p));
    }

    /** Sets the saved blocks again (each makes its block entity) and reads their block entities' data back. */
    public void loadBlocks(CompoundTag root) {
        ListTag list = root.m_128437_("Blocks", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag one = list.m_128728_(i);
            ResourceLocation id = new ResourceLocation(one.m_128461_("Name"));
            if (!BuiltInRegistries.f_256975_.m_7804_(id)) continue;
            BlockState state = BuiltInRegistries.f_256975_.m_7745_(id).m_49966_();
            CompoundTag props = one.m_128469_("Properties");
            for (Property<?> p : state.m_61147_()) state = withValue(state, p, props.m_128461_(p.m_61708_()));
            m_7731_(BlockPos.m_122022_(one.m_128454_("Pos")), state, 2 | 16);   // as saved: no shape updates
        }
        ListTag entities = root.m_128437_("BlockEntities", 10);
        for (int i = 0; i < entities.size(); i++) {
            BlockEntity be = blockEntities.get(entities.m_128728_(i).m_128454_("Pos"));
            if (be != null) be.m_142466_(entities.m_128728_(i));
        }
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String name) {
        return p.m_6215_(name).map(v -> state.m_61124_(p, v)).orElse(state);
    }

    /** Removes the block: air takes its place. */
    public boolean m_7471_(BlockPos pos, boolean isMoving) {
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    /** Breaks the block into air; drops are not spawned. False when it was air already. */
    public boolean m_46961_(BlockPos pos, boolean drop) {
        if (m_8055_(pos).m_60795_()) return false;
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public BlockEntity m_7702_(BlockPos pos) {
        return blockEntities.get(pos.m_121878_());
    }

    /** Puts a block entity at its position, replacing any there. */
    public void m_151523_(BlockEntity be) {
        be.m_142339_(this);
        blockEntities.put(be.m_58899_().m_121878_(), be);
    }

    /**
     * The y just above the highest block the heightmap type counts in the column (MIN_Y when none).
     */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        int top = Math.max(GROUND_TOP, topSet.getOrDefault(column(x, z), MIN_Y));
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = Math.min(top, MAX_Y - 1); y >= MIN_Y; y--) {
            if (type.m_64299_().test(m_8055_(p.m_122178_(x, y, z)))) return y + 1;
        }
        return MIN_Y;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        return m_6924_(type, x, z);
    }

    /**
     * Walks the blocks the ray passes, in order, and returns the first one the context counts as a hit, with the
     * exact point and face where the ray enters its box; a miss carries the ray's end.
     */
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_();
        Vec3 to = ctx.m_45693_();
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int ex = (int) Math.floor(to.f_82479_), ey = (int) Math.floor(to.f_82480_), ez = (int) Math.floor(to.f_82481_);
        int sx = (int) Math.signum(dx), sy = (int) Math.signum(dy), sz = (int) Math.signum(dz);
        double tdx = sx == 0 ? Double.MAX_VALUE : sx / dx;
        double tdy = sy == 0 ? Double.MAX_VALUE : sy / dy;
        double tdz = sz == 0 ? Double.MAX_VALUE : sz / dz;
        double tmx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1 - frac(from.f_82479_) : frac(from.f_82479_));
        double tmy = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1 - frac(from.f_82480_) : frac(from.f_82480_));
        double tmz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1 - frac(from.f_82481_) : frac(from.f_82481_));
        int guard = Math.abs(ex - x) + Math.abs(ey - y) + Math.abs(ez - z) + 1;
        for (int i = 0; i <= guard; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = hitBlock(ctx, pos, from, to);
            if (hit != null) return hit;
            if (x == ex && y == ey && z == ez) break;
            if (tmx < tmy && tmx < tmz) {
                x += sx;
                tmx += tdx;
            } else if (tmy < tmz) {
                y += sy;
                tmy += tdy;
            } else {
                z += sz;
                tmz += tdz;
            }
        }
        return new BlockHitResult(to, BlockPos.m_274446_(to), true);
    }

    private static double frac(double v) {
        return v - Math.floor(v);
    }

    /** The hit on one block's box (block shape or, when the context counts it, its fluid), or null. */
    private BlockHitResult hitBlock(ClipContext ctx, BlockPos pos, Vec3 from, Vec3 to) {
        BlockState state = m_8055_(pos);
        AABB box = null;
        VoxelShape shape = ctx.m_45694_(state, this, pos);
        if (!shape.m_83281_()) box = shape.box();
        if (box == null && ctx.countsFluid(state.m_60819_())) box = new AABB(0, 0, 0, 1, 1, 1);
        if (box == null) return null;
        AABB world = box.m_82386_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
        double[] t = {0.0, 1.0};
        double dx = to.f_82479_ - from.f_82479_, dy = to.f_82480_ - from.f_82480_, dz = to.f_82481_ - from.f_82481_;
        if (!slab(from.f_82479_, dx, world.f_82288_, world.f_82291_, t)) return null;
        if (!slab(from.f_82480_, dy, world.f_82289_, world.f_82292_, t)) return null;
        if (!slab(from.f_82481_, dz, world.f_82290_, world.f_82293_, t)) return null;
        Vec3 at = new Vec3(from.f_82479_ + dx * t[0], from.f_82480_ + dy * t[0], from.f_82481_ + dz * t[0]);
        return new BlockHitResult(at, pos, false);
    }

    /** Clips [t0, t1] of the ray to one axis slab of a box. */
    private static boolean slab(double start, double d, double min, double max, double[] t) {
        if (Math.abs(d) < 1.0E-12) return start >= min && start <= max;
        double a = (min - start) / d, b = (max - start) / d;
        if (a > b) {
            double tmp = a;
            a = b;
            b = tmp;
        }
        t[0] = Math.max(t[0], a);
        t[1] = Math.min(t[1], b);
        return t[0] <= t[1];
    }

    /** True when no colliding block box in the level overlaps the given box. */
    public boolean m_45756_(Entity entity, AABB box) {
        int x0 = (int) Math.floor(box.f_82288_), x1 = (int) Math.floor(box.f_82291_ - 1.0E-7);
        int y0 = (int) Math.floor(box.f_82289_), y1 = (int) Math.floor(box.f_82292_ - 1.0E-7);
        int z0 = (int) Math.floor(box.f_82290_), z1 = (int) Math.floor(box.f_82293_ - 1.0E-7);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                for (int z = z0; z <= z1; z++) {
                    p.m_122178_(x, y, z);
                    VoxelShape s = m_8055_(p).m_60812_(this, p);
                    if (!s.m_83281_() && s.box().m_82386_(x, y, z).m_82381_(box)) return false;
                }
            }
        }
        return true;
    }

    // ---- sound, particles, effects: accepted, nothing kept ----

    public void m_46796_(int type, BlockPos pos, int data) {
    }

    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) {
    }

    public void m_6801_(int breakerId, BlockPos pos, int progress) {
    }

    // ---- entities ----

    /**
     * Adds an entity (posting Forge's EntityJoinLevelEvent first; a cancelled event keeps it out).
     */
    public boolean m_7967_(Entity entity) {
        if (entity == null || entity.m_213877_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) return false;
        entity.f_19853_ = this;
        synchronized (entities) {
            entities.put(entity.m_20148_(), entity);
        }
        entity.onAddedToWorld();
        return true;
    }

    /**
     * The entities that currently belong to this level, in the order they were added. Entities found removed or
     * moved to another level are dropped here, and Forge's EntityLeaveLevelEvent is posted for each.
     */
    protected List<Entity> present() {
        List<Entity> out = new ArrayList<>();
        List<Entity> left = new ArrayList<>();
        synchronized (entities) {
            for (java.util.Iterator<Entity> it = entities.values().iterator(); it.hasNext(); ) {
                Entity e = it.next();
                if (e.m_213877_() || e.f_19853_ != this) {
                    it.remove();
                    left.add(e);
                } else {
                    out.add(e);
                }
            }
        }
        for (Entity e : left) MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(e, this));
        return out;
    }

    public Iterable<Entity> m_8583_() {
        return present();
    }

    /** The entities a save keeps: each one here whose type is registered, players aside (they are saved apart). */
    public ListTag saveEntities() {
        ListTag list = new ListTag();
        for (Entity e : present()) {
            ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
            if (e instanceof Player || id == null || BuiltInRegistries.f_256780_.m_7745_(id) != e.m_6095_()) continue;
            CompoundTag tag = e.m_20240_(new CompoundTag());
            tag.m_128359_("id", id.toString());
            list.add(tag);
        }
        return list;
    }

    /** Brings saved entities back, each joining as one loaded from disk. */
    public void loadEntities(ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(tag.m_128461_("id")));
            Entity e = type == null ? null : type.m_20615_(this);
            if (e == null) continue;
            e.m_20258_(tag);
            if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(e, this, true))) continue;
            e.f_19853_ = this;
            synchronized (entities) {
                entities.put(e.m_20148_(), e);
            }
            e.onAddedToWorld();
        }
    }

    public List<? extends Player> m_6907_() {
        List<Player> out = new ArrayList<>();
        for (Entity e : present()) {
            if (e instanceof Player p) out.add(p);
        }
        return out;
    }

    public Entity m_6815_(int id) {
        for (Entity e : present()) {
            if (e.m_19879_() == id) return e;
        }
        return null;
    }

    public Player m_46003_(UUID id) {
        for (Entity e : present()) {
            if (e instanceof Player p && e.m_20148_().equals(id)) return p;
        }
        return null;
    }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : present()) {
            if (e != except && e.m_20191_().m_82381_(box) && (filter == null || filter.test(e))) out.add(e);
        }
        return out;
    }

    public List<Entity> m_45933_(Entity except, AABB box) {
        return m_6249_(except, box, null);
    }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : present()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (filter == null || filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public void m_7106_(net.minecraft.core.particles.ParticleOptions particle, double x, double y, double z,
                        double dx, double dy, double dz) {
    }

}
