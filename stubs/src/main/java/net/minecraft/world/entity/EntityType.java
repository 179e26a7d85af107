// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.EntityType (only what Draroza calls).
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.level.Level;

/**
 * A kind of entity: it makes new entities through its factory. Its name comes from the id it is
 * registered under in BuiltInRegistries.ENTITY_TYPE.
 */
public class EntityType<T extends Entity> {
    /** PLAYER: players are made by the server, never by their type. */
    public static final EntityType<Player> f_20532_ = register("player", (type, level) -> null);
    /** ITEM. */
    public static final EntityType<ItemEntity> f_20461_ = register("item", ItemEntity::new);
    /** ARROW. */
    public static final EntityType<Arrow> f_20548_ = register("arrow", Arrow::new);
    /** EXPERIENCE_ORB. */
    public static final EntityType<ExperienceOrb> f_20570_ = register("experience_orb",
        (type, level) -> new ExperienceOrb(level, 0.0, 0.0, 0.0, 0));
    /** HORSE. */
    public static final EntityType<net.minecraft.world.entity.animal.horse.Horse> f_20457_ = register("horse",
        net.minecraft.world.entity.animal.horse.Horse::new);
    /** FALLING_BLOCK. */
    public static final EntityType<FallingBlockEntity> f_20450_ = register("falling_block", FallingBlockEntity::new);

    private final EntityFactory<T> factory;

    public EntityType(EntityFactory<T> factory) {
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory) {
        return Registry.register(BuiltInRegistries.f_256780_, name, new EntityType<>(factory));
    }

    /** A new entity of this type in {@code level}, not yet added to it. */
    public T m_20615_(Level level) {
        return factory.create(this, level);
    }

    /** Makes an entity standing on the middle of {@code pos} and adds it to the level; null if refused. */
    public T m_262496_(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T e = m_20615_(level);
        if (e == null) return null;
        e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.0F, 0.0F);
        if (e instanceof Mob mob) mob.m_6518_(level, reason);
        return level.m_7967_(e) ? e : null;
    }

    public String m_20675_() {
        ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(this);
        return id == null ? "entity.unregistered" : "entity." + id.m_135827_() + "." + id.m_135815_();
    }

    public Component m_20676_() {
        return Component.translatable(m_20675_());
    }

    @Override
    public String toString() {
        return m_20675_();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
