// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.LivingEntity (only what Draroza calls).
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

/**
 * A living entity: health (its maximum is the MAX_HEALTH attribute), attributes, active effects,
 * equipment by slot, body and head rotation.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<MobEffect, MobEffectInstance> effects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    /** What each slot held at the last tick, whose modifiers the attributes carry. */
    private final Map<EquipmentSlot, ItemStack> lastWorn = new EnumMap<>(EquipmentSlot.class);
    private float health;
    /** yBodyRot. */
    public float f_20883_;
    /** yHeadRot. */
    public float f_20885_;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = m_21233_();
    }

    // ---- health ----

    public float m_21223_() {
        return health;
    }

    public void m_21153_(float health) {
        this.health = Math.max(0.0F, Math.min(health, m_21233_()));
    }

    public float m_21233_() {
        return (float) m_21133_(Attributes.f_22276_);
    }

    public void m_5634_(float amount) {
        if (health > 0.0F) m_21153_(health + amount);
    }

    @Override
    public boolean m_6084_() {
        return !m_213877_() && health > 0.0F;
    }

    /** kill: a generic_kill hurt of all the health there is. */
    @Override
    public void m_6074_() {
        m_6469_(DamageSource.named("generic_kill", null, null), Float.MAX_VALUE);
    }

    /**
     * hurt: LivingAttackEvent, LivingHurtEvent, LivingDamageEvent (any canceled stops the hurt; the damage
     * event's amount is taken), then at no health {@link #m_6667_}. False when nothing was taken.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_6084_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingHurtEvent(this, source, amount))) return false;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(damage)) return false;
        m_21153_(health - damage.getAmount());
        if (health <= 0.0F) m_6667_(source);
        return true;
    }

    /** die: LivingDeathEvent with the killing source; unless canceled, a mob is gone (a player stays dead until he respawns). */
    public void m_6667_(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        health = 0.0F;
        if (!(this instanceof net.minecraft.world.entity.player.Player p)) {
            super.m_6074_();
        } else if (!f_19853_.m_46469_().m_46207_(net.minecraft.world.level.GameRules.f_46133_)) {
            p.m_150109_().m_36071_();
        }
    }

    public int m_21230_() {
        return (int) Math.floor(m_21133_(Attributes.f_22284_));
    }

    // ---- attributes ----

    public AttributeInstance m_21051_(Attribute attribute) {
        return attributes.m_22146_(attribute);
    }

    public double m_21133_(Attribute attribute) {
        return attributes.m_22146_(attribute).m_22135_();
    }

    /**
     * tick: then, as the game's equipment check, each slot whose stack changed takes the old stack's attribute
     * modifiers off and puts the new one's on (ItemStack's getAttributeModifiers).
     */
    @Override
    public void m_8119_() {
        super.m_8119_();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack was = lastWorn.getOrDefault(slot, ItemStack.f_41583_), now = m_6844_(slot);
            if (ItemStack.m_150942_(was, now)) continue;
            was.m_41638_(slot).forEach((a, m) -> m_21051_(a).m_22120_(m.m_22209_()));
            now.m_41638_(slot).forEach((a, m) -> {
                m_21051_(a).m_22120_(m.m_22209_());
                m_21051_(a).m_22118_(m);
            });
            lastWorn.put(slot, now.m_41777_());
        }
    }

    // ---- effects ----

    public boolean m_7292_(MobEffectInstance effect) {
        MobEffectInstance old = effects.get(effect.m_19544_());
        if (old != null && old.m_19564_() > effect.m_19564_()) return false;
        effects.put(effect.m_19544_(), effect);
        return true;
    }

    // ---- equipment ----

    public ItemStack m_6844_(EquipmentSlot slot) {
        ItemStack s = equipment.get(slot);
        return s == null ? ItemStack.f_41583_ : s;
    }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack m_21205_() {
        return m_6844_(EquipmentSlot.MAINHAND);
    }

    public ItemStack m_21206_() {
        return m_6844_(EquipmentSlot.OFFHAND);
    }

    public void m_21008_(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** The item being used (drawn bow, raised shield); the stand-in never starts using one. */
    public ItemStack m_21211_() {
        return ItemStack.f_41583_;
    }

    // ---- rotation, sight, combat memory ----

    @Override
    public void m_5616_(float yHeadRot) {
        this.f_20885_ = yHeadRot;
    }

    public void m_5618_(float yBodyRot) {
        this.f_20883_ = yBodyRot;
    }

    /** Line of sight: both in the same level and no block between the eyes, as the level's clip answers. */
    public boolean m_142582_(Entity other) {
        if (other.f_19853_ != f_19853_) return false;
        HitResult hit = f_19853_.m_45547_(new ClipContext(m_146892_(), other.m_146892_(), ClipContext.Block.OUTLINE,
            ClipContext.Fluid.NONE, this));
        return hit.m_6662_() == HitResult.Type.MISS;
    }

    /** The stand-in world holds no ladders or vines. */
    public boolean m_6147_() {
        return false;
    }

    /** Elytra flight is not modelled. */
    public boolean m_21255_() {
        return false;
    }

    public void m_6703_(LivingEntity mob) {
    }

    // ---- saving ----

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128350_("Health", health);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
    }
}
