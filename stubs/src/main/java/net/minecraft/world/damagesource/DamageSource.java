// Stand-in for Minecraft 1.20.1: net.minecraft.world.damagesource.DamageSource (only what Draroza calls).
package net.minecraft.world.damagesource;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

/** One hit: its damage type, the entity that dealt it directly (an arrow) and the one behind it (the archer). */
public class DamageSource {
    private final Holder<DamageType> type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(Holder<DamageType> type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(Holder<DamageType> type, Entity entity) {
        this(type, entity, entity);
    }

    /** A source of the vanilla damage type {@code id} ("player", "generic_kill", "explosion.player", ...). */
    public static DamageSource named(String id, Entity directEntity, Entity causingEntity) {
        ResourceKey<DamageType> key = ResourceKey.m_135785_(
            ResourceKey.m_135788_(new ResourceLocation("damage_type")), new ResourceLocation(id));
        return new DamageSource(new Holder.Reference<>(key, new DamageType(id)), directEntity, causingEntity);
    }

    public Holder<DamageType> m_269150_() {
        return type;
    }

    public String m_19385_() {
        return type.m_203334_().msgId();
    }

    public Entity m_7639_() {
        return causingEntity;
    }

    public Entity m_7640_() {
        return directEntity;
    }

    public boolean m_269533_(TagKey<DamageType> tag) {
        return type.m_203656_(tag);
    }

    @Override
    public String toString() {
        return "DamageSource (" + m_19385_() + ")";
    }
}
