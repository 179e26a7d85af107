// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.Mob (only what Draroza calls).
package net.minecraft.world.entity;

import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/** A mob: its goals, its navigation (walked each tick), its move control and its attack target, which it strikes. */
public abstract class Mob extends LivingEntity {
    /** goalSelector. */
    public final GoalSelector f_21345_ = new GoalSelector();
    private final PathNavigation navigation = new PathNavigation(this);
    private final MoveControl moveControl = new MoveControl(this);
    private LivingEntity target;
    /** The tick of its last blow. */
    private int lastStrike = -20;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public PathNavigation m_21573_() {
        return navigation;
    }

    public MoveControl m_21566_() {
        return moveControl;
    }

    public LivingEntity m_5448_() {
        return target;
    }

    /** setTarget: Forge's LivingChangeTargetEvent first; canceled, the old target stays. */
    public void m_6710_(LivingEntity target) {
        net.minecraftforge.event.entity.living.LivingChangeTargetEvent event =
                new net.minecraftforge.event.entity.living.LivingChangeTargetEvent(this, target);
        if (!net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event)) this.target = event.getNewTarget();
    }

    /** finalizeSpawn (difficulty and group data left out): a new mob readies itself before it joins; nothing by default. */
    public void m_6518_(net.minecraft.world.level.ServerLevelAccessor level, MobSpawnType reason) {
    }

    /** A mob strikes its target within 2 blocks, at most once a second. */
    @Override
    public void m_8119_() {
        super.m_8119_();
        f_21345_.m_25373_();
        navigation.tick();
        if (target != null && target.m_6084_() && target.m_9236_() == m_9236_() && !m_9236_().m_5776_()
                && m_20280_(target) <= 4.0 && f_19797_ - lastStrike >= 20) {
            lastStrike = f_19797_;
            m_7327_(target);
        }
    }

    /** doHurtTarget: a blow of {@link #strikeDamage()} through the target's hurt, the mob the source. */
    public boolean m_7327_(Entity target) {
        return target instanceof LivingEntity living
                && living.m_6469_(net.minecraft.world.damagesource.DamageSource.named("mob_attack", this, this), strikeDamage());
    }

    /** What its blow deals: its attack damage. */
    protected float strikeDamage() {
        return (float) m_21133_(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_);
    }

    /** addAdditionalSaveData: also what it holds ("HandItems": main, off) and wears ("ArmorItems": feet to head). */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("HandItems", saveSlots(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND));
        tag.m_128365_("ArmorItems", saveSlots(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD));
    }

    /** readAdditionalSaveData: also the held and worn stacks, when saved. */
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        loadSlots(tag.m_128437_("HandItems", 10), EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND);
        loadSlots(tag.m_128437_("ArmorItems", 10), EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD);
    }

    private net.minecraft.nbt.ListTag saveSlots(EquipmentSlot... slots) {
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (EquipmentSlot slot : slots) {
            net.minecraft.nbt.CompoundTag one = new net.minecraft.nbt.CompoundTag();
            if (!m_6844_(slot).m_41619_()) m_6844_(slot).m_41739_(one);
            list.add(one);
        }
        return list;
    }

    private void loadSlots(net.minecraft.nbt.ListTag list, EquipmentSlot... slots) {
        for (int i = 0; i < list.size() && i < slots.length; i++) {
            net.minecraft.nbt.CompoundTag one = list.m_128728_(i);
            m_8061_(slots[i], one.m_128456_() ? net.minecraft.world.item.ItemStack.f_41583_ : net.minecraft.world.item.ItemStack.m_41712_(one));
        }
    }

    /** A mob is steered by its first passenger when that is a mob too. */
    @Override
    public LivingEntity m_6688_() {
        return m_146895_() instanceof Mob m ? m : null;
    }

    /** interact: a mob answers with {@link #m_6071_}. */
    @Override
    public net.minecraft.world.InteractionResult m_6096_(net.minecraft.world.entity.player.Player player,
                                                         net.minecraft.world.InteractionHand hand) {
        return m_6071_(player, hand);
    }

    /** mobInteract: what this kind of mob does when a player uses a hand on it; nothing by default. */
    protected net.minecraft.world.InteractionResult m_6071_(net.minecraft.world.entity.player.Player player,
                                                            net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }
}
