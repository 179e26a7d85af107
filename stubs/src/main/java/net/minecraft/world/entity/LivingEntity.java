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
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.ShieldBlockEvent;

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
    /** The stack in use, the hand holding it and the tick its use began. */
    private ItemStack useItem = ItemStack.f_41583_;
    private InteractionHand usedHand;
    private int useStartTick;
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
     * hurt: LivingAttackEvent; a raised shield facing the blow posts ShieldBlockEvent and, unless that was
     * canceled, takes off the damage it blocks; LivingHurtEvent; armour takes its share of what that event
     * leaves, LivingDamageEvent (any canceled stops the hurt; the damage event's amount is taken), then at no
     * health {@link #m_6667_}. False when nothing was taken or the shield took it all.
     */
    public boolean m_6469_(DamageSource source, float amount) {
        if (!m_6084_()) return false;
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        boolean blocked = false;
        if (amount > 0.0F && blocks(source)) {
            ShieldBlockEvent block = new ShieldBlockEvent(this, amount);
            if (!MinecraftForge.EVENT_BUS.post(block)) {
                amount -= block.getBlockedDamage();
                blocked = amount <= 0.0F;
            }
        }
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (MinecraftForge.EVENT_BUS.post(hurt)) return false;
        if (hurt.getAmount() > 0.0F) {
            LivingDamageEvent damage = new LivingDamageEvent(this, source, afterArmour(source, hurt.getAmount()));
            if (MinecraftForge.EVENT_BUS.post(damage)) return false;
            m_21153_(health - damage.getAmount());
            if (health <= 0.0F) m_6667_(source);
        }
        return !blocked;
    }

    /** The damage types the game's bypasses_armor tag holds: armour takes no share of them. */
    private static final java.util.Set<String> BYPASSES_ARMOR = java.util.Set.of("on_fire", "in_wall", "cramming",
        "drown", "fly_into_wall", "generic", "wither", "dragon_breath", "starve", "fall", "freeze", "stalagmite",
        "magic", "indirect_magic", "out_of_world", "generic_kill", "sonic_boom", "outside_border");

    /**
     * What armour leaves of a blow: the armour points (at least a fifth of them, at most 20) less the blow
     * divided by 2 + toughness / 4 take that many 25ths off it.
     */
    private float afterArmour(DamageSource source, float amount) {
        if (BYPASSES_ARMOR.contains(source.m_19385_())) return amount;
        float armour = m_21230_(), toughness = (float) m_21133_(Attributes.f_22285_);
        float points = Math.min(20.0F, Math.max(armour / 5.0F, armour - amount / (2.0F + toughness / 4.0F)));
        return amount * (1.0F - points / 25.0F);
    }

    /**
     * Whether a raised shield takes the blow: the one blocking faces where it comes from (the entity that
     * dealt it directly), less than a right angle off; the types that pass armour pass a shield too.
     */
    private boolean blocks(DamageSource source) {
        Entity from = source.m_7640_();
        if (from == null || !m_21254_() || BYPASSES_ARMOR.contains(source.m_19385_())) return false;
        Vec3 toMe = new Vec3(m_20185_() - from.m_20185_(), 0.0, m_20189_() - from.m_20189_()).m_82541_();
        Vec3 look = m_20252_(1.0F);
        return toMe.f_82479_ * look.f_82479_ + toMe.f_82481_ * look.f_82481_ < 0.0;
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

    // ---- getting off ----

    /** stopRiding: on the server, a rider who gets off is set down beside his vehicle on free ground, else on its top. */
    @Override
    public void m_8127_() {
        Entity was = m_20202_();
        super.m_8127_();
        if (was != null && !m_213877_() && !m_9236_().f_46443_) {
            Vec3 to = beside(was);
            m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
        }
    }

    /** The first spot, clear of blocks and the vehicle, with ground under it: its right side first, a block up or down. */
    private Vec3 beside(Entity vehicle) {
        double clear = (vehicle.m_20205_() + m_20205_()) / 2.0 + 0.1, half = m_20205_() / 2.0;
        for (int turn = 0; turn < 4; turn++) {
            double a = Math.toRadians(vehicle.m_146908_() + 90 + turn * 90);
            // The boxes do not turn: far enough along that way to clear the vehicle's box on the x or the z axis.
            double reach = clear / Math.max(Math.abs(Math.sin(a)), Math.abs(Math.cos(a)));
            double x = vehicle.m_20185_() - Math.sin(a) * reach, z = vehicle.m_20189_() + Math.cos(a) * reach;
            for (int dy : new int[] {0, 1, -1}) {
                double y = Math.floor(vehicle.m_20186_()) + dy;
                AABB box = new AABB(x - half, y, z - half, x + half, y + m_20206_(), z + half);
                if (!box.m_82381_(vehicle.m_20191_()) && m_9236_().m_45756_(this, box)
                        && !m_9236_().m_45756_(this, box.m_82386_(0, -0.5, 0))) return new Vec3(x, y, z);
            }
        }
        return new Vec3(vehicle.m_20185_(), vehicle.m_20191_().f_82292_, vehicle.m_20189_());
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
        // A use goes on only while that hand holds the same kind of item.
        if (m_6117_() && !m_21120_(usedHand).m_150930_(useItem.m_41720_())) m_5810_();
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

    /** The item being used (drawn bow, raised shield), empty when none is. */
    public ItemStack m_21211_() {
        return useItem;
    }

    /** getItemInHand */
    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }

    /** startUsingItem: the stack in that hand is in use from this tick on. */
    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        useItem = stack;
        usedHand = hand;
        useStartTick = f_19797_;
    }

    /** isUsingItem */
    public boolean m_6117_() {
        return !useItem.m_41619_();
    }

    /** stopUsingItem: the hand is let go; nothing more comes of the use. */
    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        usedHand = null;
    }

    /** isBlocking: a shield (an item used as BLOCK) held up for 5 ticks or more. */
    public boolean m_21254_() {
        return m_6117_() && useItem.m_41780_() == net.minecraft.world.item.UseAnim.BLOCK && f_19797_ - useStartTick >= 5;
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
