// Stand-in for the Recruits mod: what its network messages share (no class of that name in Recruits).
package com.talhanation.recruits.network;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * A Recruits network message. Its own fields (UUID, int, boolean, BlockPos, String or CompoundTag) are written
 * to the buffer and read back in the order the class lists them; the recruit lookups its handlers
 * share are here too.
 */
abstract class RecruitMessage<T extends Message<T>> implements Message<T> {

    /** How far (blocks) an order reaches. */
    private static final double REACH = 100.0;

    @Override
    @SuppressWarnings("unchecked")
    public T fromBytes(FriendlyByteBuf buf) {
        try {
            for (Field f : fields()) {
                Class<?> t = f.getType();
                f.set(this, t == UUID.class ? buf.m_130259_() : t == int.class ? buf.readInt()
                        : t == boolean.class ? buf.readBoolean() : t == BlockPos.class ? BlockPos.m_122022_(buf.readLong())
                        : t == String.class ? buf.m_130277_()
                        : buf.m_130260_());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return (T) this;
    }

    @Override
    public void toBytes(FriendlyByteBuf buf) {
        try {
            for (Field f : fields()) {
                Class<?> t = f.getType();
                Object v = f.get(this);
                if (t == UUID.class) buf.m_130077_((UUID) v);
                else if (t == int.class) buf.writeInt((Integer) v);
                else if (t == boolean.class) buf.writeBoolean((Boolean) v);
                else if (t == BlockPos.class) buf.writeLong(((BlockPos) v).m_121878_());
                else if (t == String.class) buf.m_130070_((String) v);
                else buf.m_130079_((CompoundTag) v);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The message's own instance fields, in the order the class lists them. */
    private List<Field> fields() {
        List<Field> out = new ArrayList<>();
        for (Field f : getClass().getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers())) continue;
            f.setAccessible(true);
            out.add(f);
        }
        return out;
    }

    /** The living recruits of {@code owner}'s company {@code group} within reach of the sender that take his orders. */
    static List<AbstractRecruitEntity> company(ServerPlayer sender, UUID owner, UUID group) {
        List<AbstractRecruitEntity> out = new ArrayList<>();
        if (sender == null) return out;
        for (Entity e : sender.m_9236_().m_8583_()) {
            if (e instanceof AbstractRecruitEntity r && r.m_6084_() && r.m_20280_(sender) <= REACH * REACH
                    && r.isEffectedByCommand(owner, group)) {
                out.add(r);
            }
        }
        return out;
    }

    /** The recruit with this UUID in the sender's level, or null. */
    static AbstractRecruitEntity recruit(ServerPlayer sender, UUID id) {
        if (sender == null || id == null) return null;
        return ((ServerLevel) sender.m_9236_()).m_8791_(id) instanceof AbstractRecruitEntity r ? r : null;
    }
}
