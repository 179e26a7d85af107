// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate (only what Draroza calls).
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * A saved block region: its size and the block states at positions relative to its corner. Rotation turns the
 * positions about the placement origin (the pivot argument is not used); block states are placed unrotated.
 */
public class StructureTemplate {
    private Vec3i size = new Vec3i(0, 0, 0);
    private final List<BlockPos> positions = new ArrayList<>();
    private final List<BlockState> states = new ArrayList<>();

    /**
     * Reads a saved template: {@code size} [x, y, z], the {@code palette} of states ({@code Name}, {@code Properties})
     * and the {@code blocks} ({@code pos} [x, y, z], {@code state} index into the palette). A palette entry whose block
     * no mod registers is left out.
     */
    void load(CompoundTag tag) {
        ListTag s = tag.m_128437_("size", Tag.TAG_INT);
        if (s.size() == 3) size = new Vec3i(intAt(s, 0), intAt(s, 1), intAt(s, 2));
        ListTag palette = tag.m_128437_("palette", Tag.TAG_COMPOUND);
        List<BlockState> byIndex = new ArrayList<>();
        for (int i = 0; i < palette.size(); i++) {
            CompoundTag one = palette.m_128728_(i);
            ResourceLocation id = new ResourceLocation(one.m_128461_("Name"));
            BlockState st = null;
            if (BuiltInRegistries.f_256975_.m_7804_(id)) {
                st = BuiltInRegistries.f_256975_.m_7745_(id).m_49966_();
                CompoundTag props = one.m_128469_("Properties");
                for (Property<?> p : st.m_61147_()) {
                    if (props.m_128441_(p.m_61708_())) st = withValue(st, p, props.m_128461_(p.m_61708_()));
                }
            }
            byIndex.add(st);
        }
        ListTag blocks = tag.m_128437_("blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag one = blocks.m_128728_(i);
            ListTag pos = one.m_128437_("pos", Tag.TAG_INT);
            int index = one.m_128451_("state");
            if (pos.size() != 3 || index < 0 || index >= byIndex.size() || byIndex.get(index) == null) continue;
            positions.add(new BlockPos(intAt(pos, 0), intAt(pos, 1), intAt(pos, 2)));
            states.add(byIndex.get(index));
        }
    }

    private static int intAt(ListTag list, int i) {
        return ((NumericTag) list.get(i)).getAsInt();
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String name) {
        return p.m_6215_(name).map(v -> state.m_61124_(p, v)).orElse(state);
    }

    public Vec3i m_163801_() {
        return size;
    }

    /** The size with x and z swapped for a quarter turn. */
    public Vec3i m_163808_(Rotation rotation) {
        return switch (rotation) {
            case CLOCKWISE_90, COUNTERCLOCKWISE_90 -> new Vec3i(size.m_123343_(), size.m_123342_(), size.m_123341_());
            default -> size;
        };
    }

    private static BlockPos turn(BlockPos p, Rotation rotation) {
        int x = p.m_123341_(), y = p.m_123342_(), z = p.m_123343_();
        return switch (rotation) {
            case CLOCKWISE_90 -> new BlockPos(-z, y, x);
            case CLOCKWISE_180 -> new BlockPos(-x, y, -z);
            case COUNTERCLOCKWISE_90 -> new BlockPos(z, y, -x);
            case NONE -> p;
        };
    }

    /** The box the template fills when placed at {@code origin} with these settings. */
    public BoundingBox m_74633_(StructurePlaceSettings settings, BlockPos origin) {
        Rotation r = settings.m_74404_();
        BlockPos a = turn(new BlockPos(0, 0, 0), r);
        BlockPos b = turn(new BlockPos(Math.max(0, size.m_123341_() - 1), Math.max(0, size.m_123342_() - 1),
            Math.max(0, size.m_123343_() - 1)), r);
        return new BoundingBox(origin.m_123341_() + a.m_123341_(), origin.m_123342_() + a.m_123342_(),
            origin.m_123343_() + a.m_123343_(), origin.m_123341_() + b.m_123341_(), origin.m_123342_() + b.m_123342_(),
            origin.m_123343_() + b.m_123343_());
    }

    /** Sets the template's blocks into the level; false when the template is empty. */
    public boolean m_230328_(ServerLevelAccessor level, BlockPos origin, BlockPos pivot, StructurePlaceSettings settings,
                             RandomSource random, int flags) {
        if (positions.isEmpty()) return false;
        Level target = level.m_6018_();
        for (int i = 0; i < positions.size(); i++) {
            BlockState st = states.get(i);
            boolean skip = false;
            for (BlockIgnoreProcessor p : settings.m_74411_()) {
                if (p.ignores(st)) skip = true;
            }
            if (skip) continue;
            BlockPos rel = turn(positions.get(i), settings.m_74404_());
            target.m_7731_(origin.m_7918_(rel.m_123341_(), rel.m_123342_(), rel.m_123343_()), st, flags);
        }
        return true;
    }
}
