// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.Block (only what Draroza calls).
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block type. Subclasses declare their properties with {@link #addProperty} in their constructor; states are
 * made on demand and interned, and each state gets a global id ({@link #m_49956_}) in the order it was made.
 */
public class Block extends BlockBehaviour {
    private static final List<BlockState> STATES_BY_ID = new ArrayList<>();
    private static final Map<BlockState, Integer> IDS = new HashMap<>();
    protected static final VoxelShape FULL = new VoxelShape(new AABB(0, 0, 0, 1, 1, 1));
    protected static final VoxelShape EMPTY = new VoxelShape(null);

    private final Map<Property<?>, Comparable<?>> defaults = new LinkedHashMap<>();
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> states = new HashMap<>();
    private final FluidState fluidState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        this.fluidState = new FluidState(properties.fluid());
    }

    protected <T extends Comparable<T>> void addProperty(Property<T> property, T defaultValue) {
        defaults.put(property, defaultValue);
    }

    /** The interned state of this block with these values. */
    public synchronized BlockState stateFor(Map<Property<?>, Comparable<?>> values) {
        BlockState s = states.get(values);
        if (s == null) {
            s = new BlockState(this, values);
            states.put(new LinkedHashMap<>(values), s);
            synchronized (STATES_BY_ID) {
                IDS.put(s, STATES_BY_ID.size());
                STATES_BY_ID.add(s);
            }
        }
        return s;
    }

    public BlockState m_49966_() {
        return stateFor(defaults);
    }

    /** This block's default state with every property it shares with the given state copied over. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BlockState m_152465_(BlockState from) {
        BlockState out = m_49966_();
        for (Property<?> p : from.m_61147_()) {
            if (out.m_61138_(p)) out = out.m_61124_((Property) p, (Comparable) from.m_61143_(p));
        }
        return out;
    }

    /** getStateForPlacement: the state a player sets this block in; most blocks take their default state. */
    public BlockState m_5573_(net.minecraft.world.item.context.BlockPlaceContext context) {
        return m_49966_();
    }

    /** newBlockEntity (Minecraft's EntityBlock): the block entity a placed block of this kind gets, or null. */
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return null;
    }

    public static int m_49956_(BlockState state) {
        if (state == null) return 0;
        synchronized (STATES_BY_ID) {
            Integer id = IDS.get(state);
            return id == null ? -1 : id;
        }
    }

    public MutableComponent m_49954_() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        String key = id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
        return Component.m_237115_(key);
    }

    /** "namespace:path" of this block in the block registry, or its class name when unregistered. */
    public String idString() {
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(this);
        return id == null ? getClass().getSimpleName() : id.toString();
    }

    public boolean isAirBlock() {
        return properties.isAir();
    }

    public boolean isReplaceableBlock() {
        return properties.isReplaceable();
    }

    public boolean hasCollisionBlock() {
        return properties.hasCollision();
    }

    public float destroyTime() {
        return properties.destroyTime();
    }

    public SoundType soundType() {
        return properties.soundType();
    }

    public MapColor mapColor() {
        return properties.mapColor();
    }

    public FluidState fluidState() {
        return fluidState;
    }

    /** The state's collision box in block-local coordinates: a full cube for colliding blocks, else empty. */
    public VoxelShape collisionShape(BlockState state) {
        return hasCollisionBlock() ? FULL : EMPTY;
    }

    public boolean isFullCube(BlockState state) {
        return collisionShape(state) == FULL;
    }

    /** Whether the collision box spans the whole face on that side of the block. */
    public boolean isFaceSturdy(BlockState state, Direction face) {
        AABB b = collisionShape(state).box();
        if (b == null) return false;
        boolean xs = b.f_82288_ <= 0 && b.f_82291_ >= 1;
        boolean ys = b.f_82289_ <= 0 && b.f_82292_ >= 1;
        boolean zs = b.f_82290_ <= 0 && b.f_82293_ >= 1;
        return switch (face) {
            case UP -> b.f_82292_ >= 1 && xs && zs;
            case DOWN -> b.f_82289_ <= 0 && xs && zs;
            case NORTH -> b.f_82290_ <= 0 && xs && ys;
            case SOUTH -> b.f_82293_ >= 1 && xs && ys;
            case WEST -> b.f_82288_ <= 0 && ys && zs;
            case EAST -> b.f_82291_ >= 1 && ys && zs;
        };
    }

    @Override
    public String toString() {
        return "Block{" + idString() + "}";
    }
}
