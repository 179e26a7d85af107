// Stand-in for the Recruits mod: com.talhanation.recruits.entities.AbstractRecruitEntity (only what Draroza calls).
package com.talhanation.recruits.entities;

import java.util.Optional;
import java.util.UUID;

import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.client.ClientManager;
import com.talhanation.recruits.client.gui.RecruitHireScreen;
import com.talhanation.recruits.inventory.RecruitHireMenu;
import com.talhanation.recruits.inventory.RecruitInventoryMenu;
import com.talhanation.recruits.world.RecruitsGroup;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A hireable soldier. Keeps his lord, company, orders (follow state: 0 wander, 1 follow, 2 hold
 * here, 3 back to the hold position, 4 hold the lord's position, 5 protect; aggro state: 0 neutral,
 * 1 aggressive, 2 raid, 3 passive), upkeep, hunger, morale, xp and an inventory of 15 slots (0-5
 * equipment, what he wears and holds: head, chest, legs, feet, main hand, off hand; 6-14 storage). All of it is
 * written to and read from the entity's save data.
 */
public abstract class AbstractRecruitEntity extends PathfinderMob {

    /** Hunger lost on each {@link #updateHunger()}. */
    private static final float HUNGER_LOSS = 0.1F;
    /** Hunger (0-100) below which he eats. */
    private static final float EAT_BELOW = 70.0F;
    /** Hunger (0-100) is a player's food bar (0-20) five times over: a meal fills five times its nutrition. */
    private static final float PER_NUTRITION = 5.0F;

    private UUID ownerUUID;
    private boolean isOwned;
    private UUID groupUUID;
    private int followState;
    private int aggroState;
    private Vec3 holdPos;
    private boolean shouldHoldPos;
    private boolean shouldMovePos;
    private boolean shouldMount;
    /** The mount he last rode, or the one he is sent to. */
    private UUID mountUUID;
    private boolean shouldBlock;
    private boolean shouldRanged = true;
    private boolean shouldRest;
    private boolean shouldProtect;
    private UUID protectUUID;
    private boolean listen = true;
    private int xp;
    private int xpLevel = 1;
    private int kills;
    private int cost = 1;
    private float hunger = 50.0F;
    private float morale = 50.0F;
    private double attackDamage = 1.0D;
    private BlockPos upkeepPos;
    private UUID upkeepUUID;
    private final SimpleContainer inventory = new SimpleContainer(15);
    /** Where his orders last sent his navigation. */
    private Vec3 walkingTo;

    public boolean isInFormation;
    public boolean holdFormation;
    /** Ticks until an unowned recruit despawns; -1 never. */
    public int despawnTimer = -1;

    protected AbstractRecruitEntity(EntityType<? extends AbstractRecruitEntity> type, Level level) {
        super(type, level);
    }

    /** hurt; a recruit struck by another than his owner or one allied to him turns on him, as Recruits' hurt-by-target goal does. */
    @Override
    public boolean m_6469_(net.minecraft.world.damagesource.DamageSource source, float amount) {
        boolean hurt = super.m_6469_(source, amount);
        if (hurt && m_6084_() && source.m_7639_() instanceof net.minecraft.world.entity.LivingEntity by && by != this
                && !by.m_20148_().equals(getOwnerUUID()) && !m_7307_(by)) m_6710_(by);
        return hurt;
    }

    public UUID getOwnerUUID() {
        return ownerUUID;
    }

    public void setOwnerUUID(Optional<UUID> owner) {
        this.ownerUUID = owner.orElse(null);
    }

    public boolean getIsOwned() {
        return isOwned;
    }

    public boolean isOwned() {
        return getIsOwned();
    }

    public void setIsOwned(boolean owned) {
        this.isOwned = owned;
    }

    /** Whether orders from {@code player} reach him: he is that player's man and listening. */
    public boolean isEffectedByCommand(UUID player) {
        return isOwned && listen && player != null && player.equals(ownerUUID);
    }

    /** Whether orders from {@code player} to company {@code group} reach him. */
    public boolean isEffectedByCommand(UUID player, UUID group) {
        return isEffectedByCommand(player) && group != null && group.equals(groupUUID);
    }

    public UUID getGroup() {
        return groupUUID;
    }

    public void setGroupUUID(UUID group) {
        this.groupUUID = group;
    }

    public int getFollowState() {
        return followState;
    }

    public void setFollowState(int state) {
        this.followState = state;
    }

    /** The aggro state. */
    public int getState() {
        return aggroState;
    }

    public void setAggroState(int state) {
        this.aggroState = state;
    }

    public Vec3 getHoldPos() {
        return holdPos;
    }

    public void setHoldPos(Vec3 pos) {
        this.holdPos = pos;
    }

    public void setShouldHoldPos(boolean should) {
        this.shouldHoldPos = should;
    }

    public void setShouldMovePos(boolean should) {
        this.shouldMovePos = should;
    }

    public boolean getShouldMount() {
        return shouldMount;
    }

    public void setShouldMount(boolean should) {
        this.shouldMount = should;
    }

    public void setMountUUID(UUID mount) {
        this.mountUUID = mount;
    }

    public boolean getShouldBlock() {
        return shouldBlock;
    }

    public void setShouldBlock(boolean should) {
        this.shouldBlock = should;
    }

    public boolean getShouldRanged() {
        return shouldRanged;
    }

    public void setShouldRanged(boolean should) {
        this.shouldRanged = should;
    }

    public boolean getShouldRest() {
        return shouldRest;
    }

    public void setShouldRest(boolean should) {
        this.shouldRest = should;
    }

    /** Guard {@code ward} (or stop guarding). */
    public void shouldProtect(boolean should, UUID ward) {
        this.shouldProtect = should;
        this.protectUUID = should ? ward : null;
    }

    public boolean getListen() {
        return listen;
    }

    public void setListen(boolean listen) {
        this.listen = listen;
    }

    public int getXp() {
        return xp;
    }

    public int getXpLevel() {
        return xpLevel;
    }

    public int getKills() {
        return kills;
    }

    public int getCost() {
        return cost;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public float getHunger() {
        return hunger;
    }

    public float getMorale() {
        return morale;
    }

    /** His attack: his base plus what the weapon in his main hand adds to attack damage (its modifiers for the main hand). */
    public double getAttackDamage() {
        double weapon = 0.0D;
        for (net.minecraft.world.entity.ai.attributes.AttributeModifier m
                : m_21205_().m_41638_(EquipmentSlot.MAINHAND).get(net.minecraft.world.entity.ai.attributes.Attributes.f_22281_)) {
            weapon += m.m_22218_();
        }
        return attackDamage + weapon;
    }

    /** His blow deals his attack. */
    @Override
    protected float strikeDamage() {
        return (float) getAttackDamage();
    }

    /**
     * Grows hungrier; below {@link #EAT_BELOW} he eats one food item from his storage slots, which
     * fills him by {@link #PER_NUTRITION} times its nutrition. Morale sinks while he starves.
     */
    public void updateHunger() {
        hunger = Math.max(0.0F, hunger - HUNGER_LOSS);
        if (hunger < EAT_BELOW) {
            for (int i = 6; i < inventory.m_6643_(); i++) {
                ItemStack stack = inventory.m_8020_(i);
                if (!stack.m_41619_() && stack.m_41614_()) {
                    hunger = Math.min(100.0F, hunger + PER_NUTRITION * stack.m_41720_().m_41473_().m_38744_());
                    stack.m_41774_(1);
                    inventory.m_6836_(i, stack.m_41619_() ? ItemStack.f_41583_ : stack);
                    break;
                }
            }
        }
        if (hunger <= 0.0F) morale = Math.max(0.0F, morale - HUNGER_LOSS);
    }

    /** Whether he draws his upkeep from a store (a block or an entity). */
    public boolean hasUpkeep() {
        return upkeepPos != null || upkeepUUID != null;
    }

    public void setUpkeepPos(BlockPos pos) {
        this.upkeepPos = pos;
    }

    public void setUpkeepUUID(Optional<UUID> id) {
        this.upkeepUUID = id.orElse(null);
    }

    public void clearUpkeepPos() {
        this.upkeepPos = null;
    }

    public void clearUpkeepEntity() {
        this.upkeepUUID = null;
    }

    public SimpleContainer getInventory() {
        return inventory;
    }

    /** getItemBySlot: what he wears or holds is his inventory's slot for it. */
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return inventory.m_8020_(gearSlot(slot));
    }

    /** setItemSlot */
    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        inventory.m_6836_(gearSlot(slot), stack);
    }

    private static int gearSlot(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> 0;
            case CHEST -> 1;
            case LEGS -> 2;
            case FEET -> 3;
            case MAINHAND -> 4;
            default -> 5;
        };
    }

    /** Leaves his lord: no owner, no company, no orders. */
    public void disband(Player player, boolean keepTeam, boolean increaseCost) {
        this.ownerUUID = null;
        this.isOwned = false;
        this.groupUUID = null;
        this.followState = 0;
        this.listen = true;
        this.shouldProtect = false;
        this.protectUUID = null;
        if (increaseCost) this.cost++;
    }

    /** Serves {@code newOwner} from now on, in {@code group} or in none. */
    public void assignToPlayer(UUID newOwner, RecruitsGroup group) {
        this.ownerUUID = newOwner;
        this.isOwned = newOwner != null;
        this.groupUUID = group == null ? null : group.getUUID();
    }

    /**
     * mobInteract: his owner gets his inventory screen; anyone else, while he is no one's man, his hire
     * screen, the server telling the client with it whether that player may hire more and the currency he pays in.
     */
    public InteractionResult m_6071_(Player player, InteractionHand hand) {
        if (isOwned && player.m_20148_().equals(ownerUUID)) {
            openGUI(player);
        } else if (!isOwned) {
            if (onClientOf(player)) {
                ClientManager.canPlayerHire = RecruitEvents.recruitsPlayerUnitManager.canPlayerRecruit(null, player.m_20148_());
                ClientManager.currency = new ItemStack(com.talhanation.recruits.network.MessageHire.currency());
                Minecraft.m_91087_().m_91152_(new RecruitHireScreen(new RecruitHireMenu(this), player.m_150109_(), m_5446_()));
            }
        } else {
            return InteractionResult.PASS;
        }
        return InteractionResult.SUCCESS;
    }

    /** Opens his inventory menu to {@code player} (the server's openMenu: his client shows it in the inventory screen). */
    public void openGUI(Player player) {
        AbstractRecruitEntity self = this;
        player.m_5893_(new net.minecraft.world.MenuProvider() {
            @Override
            public net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int id, net.minecraft.world.entity.player.Inventory inventory, Player p) {
                return new RecruitInventoryMenu(id, self, inventory);
            }

            @Override
            public net.minecraft.network.chat.Component m_5446_() {
                return self.m_5446_();
            }
        });
    }

    /** Whether the player is the one whose client runs here (the only client a screen can open on). */
    private static boolean onClientOf(Player player) {
        Minecraft mc = Minecraft.m_91087_();
        return mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(player.m_20148_());
    }

    /** finalizeSpawn: a new recruit takes up his kind's gear. */
    @Override
    public void m_6518_(net.minecraft.world.level.ServerLevelAccessor level, net.minecraft.world.entity.MobSpawnType reason) {
        setEquipment();
    }

    /** His kind's starting gear; none by default. */
    public void setEquipment() {
    }

    /** A tick: first his orders steer his navigation, as his follow and hold goals do. */
    @Override
    public void m_8119_() {
        walkOrders();
        super.m_8119_();
    }

    /**
     * Told to mount (and not riding), he walks to his mount and gets on once within 2 blocks of it, if it has no
     * rider; a mount that is gone ends the order, as getting on does. Else, following (1) he walks to his lord,
     * protecting (5) to his ward, stopping 2 blocks short; holding (2-4) back to his hold position; each when more than
     * a block off. A new path only when he stands idle or the goal moved.
     */
    private void walkOrders() {
        Vec3 to = null;
        if (m_20202_() != null) {
            mountUUID = m_20202_().m_20148_();
            shouldMount = false;
        } else if (shouldMount) {
            net.minecraft.world.entity.Entity mount = mountUUID != null && f_19853_ instanceof net.minecraft.server.level.ServerLevel sl
                ? sl.m_8791_(mountUUID) : null;
            if (mount == null || !mount.m_6084_()) shouldMount = false;
            else if (m_20280_(mount) > 4.0) to = mount.m_20182_();
            else if (!mount.m_20160_()) {
                m_21573_().m_26573_();   // there: his walk to it ends
                m_7998_(mount, false);
            }
        }
        if (shouldMount) {
            // his mount first
        } else if (followState == 1 || followState == 5) {
            UUID lead = followState == 1 ? ownerUUID : protectUUID;
            net.minecraft.world.entity.Entity e = lead == null ? null : f_19853_.m_46003_(lead);
            if (e == null && lead != null && f_19853_ instanceof net.minecraft.server.level.ServerLevel sl) e = sl.m_8791_(lead);
            double dx = e == null ? 0 : m_20185_() - e.m_20185_(), dz = e == null ? 0 : m_20189_() - e.m_20189_();
            double d = Math.max(1.0E-6, Math.sqrt(dx * dx + dz * dz));
            if (e != null) to = e.m_20182_().m_82520_(dx / d * 2.0, 0.0, dz / d * 2.0);
        } else if (followState >= 2 && followState <= 4) {
            to = holdPos;
        }
        if (to == null || Math.pow(to.f_82479_ - m_20185_(), 2) + Math.pow(to.f_82481_ - m_20189_(), 2) <= 1.0) return;
        if (m_21573_().m_26571_() || walkingTo == null || walkingTo.m_82557_(to) > 1.0) {
            m_21573_().m_26519_(to.f_82479_, to.f_82480_, to.f_82481_, 1.0);
            walkingTo = to;
        }
    }

    public void clearTarget() {
        this.m_6710_(null);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (ownerUUID != null) tag.m_128362_("OwnerUUID", ownerUUID);
        tag.m_128379_("isOwned", isOwned);
        if (groupUUID != null) tag.m_128362_("Group", groupUUID);
        tag.m_128405_("FollowState", followState);
        tag.m_128405_("AggroState", aggroState);
        if (holdPos != null) {
            tag.m_128347_("HoldPosX", holdPos.f_82479_);
            tag.m_128347_("HoldPosY", holdPos.f_82480_);
            tag.m_128347_("HoldPosZ", holdPos.f_82481_);
        }
        tag.m_128379_("ShouldHoldPos", shouldHoldPos);
        tag.m_128379_("ShouldMovePos", shouldMovePos);
        tag.m_128379_("ShouldMount", shouldMount);
        if (mountUUID != null) tag.m_128362_("MountUUID", mountUUID);
        tag.m_128379_("ShouldBlock", shouldBlock);
        tag.m_128379_("ShouldRanged", shouldRanged);
        tag.m_128379_("ShouldRest", shouldRest);
        tag.m_128379_("ShouldProtect", shouldProtect);
        if (protectUUID != null) tag.m_128362_("ProtectUUID", protectUUID);
        tag.m_128379_("Listen", listen);
        tag.m_128405_("Xp", xp);
        tag.m_128405_("Level", xpLevel);
        tag.m_128405_("Kills", kills);
        tag.m_128405_("Cost", cost);
        tag.m_128350_("Hunger", hunger);
        tag.m_128350_("Morale", morale);
        tag.m_128347_("AttackDamage", attackDamage);
        if (upkeepPos != null) tag.m_128356_("UpkeepPos", upkeepPos.m_121878_());
        if (upkeepUUID != null) tag.m_128362_("UpkeepUUID", upkeepUUID);
        tag.m_128379_("InFormation", isInFormation);
        tag.m_128379_("HoldFormation", holdFormation);
        tag.m_128405_("DespawnTimer", despawnTimer);
        for (int i = 0; i < inventory.m_6643_(); i++) {
            ItemStack stack = inventory.m_8020_(i);
            if (!stack.m_41619_()) tag.m_128365_("Slot" + i, stack.m_41739_(new CompoundTag()));
        }
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        ownerUUID = tag.m_128403_("OwnerUUID") ? tag.m_128342_("OwnerUUID") : null;
        isOwned = tag.m_128471_("isOwned");
        groupUUID = tag.m_128403_("Group") ? tag.m_128342_("Group") : null;
        followState = tag.m_128451_("FollowState");
        aggroState = tag.m_128451_("AggroState");
        holdPos = tag.m_128441_("HoldPosX")
                ? new Vec3(tag.m_128459_("HoldPosX"), tag.m_128459_("HoldPosY"), tag.m_128459_("HoldPosZ")) : null;
        shouldHoldPos = tag.m_128471_("ShouldHoldPos");
        shouldMovePos = tag.m_128471_("ShouldMovePos");
        shouldMount = tag.m_128471_("ShouldMount");
        mountUUID = tag.m_128403_("MountUUID") ? tag.m_128342_("MountUUID") : null;
        shouldBlock = tag.m_128471_("ShouldBlock");
        shouldRanged = tag.m_128471_("ShouldRanged");
        shouldRest = tag.m_128471_("ShouldRest");
        shouldProtect = tag.m_128471_("ShouldProtect");
        protectUUID = tag.m_128403_("ProtectUUID") ? tag.m_128342_("ProtectUUID") : null;
        listen = tag.m_128471_("Listen");
        xp = tag.m_128451_("Xp");
        xpLevel = tag.m_128451_("Level");
        kills = tag.m_128451_("Kills");
        cost = tag.m_128451_("Cost");
        hunger = tag.m_128457_("Hunger");
        morale = tag.m_128457_("Morale");
        attackDamage = tag.m_128459_("AttackDamage");
        upkeepPos = tag.m_128441_("UpkeepPos") ? BlockPos.m_122022_(tag.m_128454_("UpkeepPos")) : null;
        upkeepUUID = tag.m_128403_("UpkeepUUID") ? tag.m_128342_("UpkeepUUID") : null;
        isInFormation = tag.m_128471_("InFormation");
        holdFormation = tag.m_128471_("HoldFormation");
        despawnTimer = tag.m_128451_("DespawnTimer");
        for (int i = 0; i < inventory.m_6643_(); i++) {
            inventory.m_6836_(i, tag.m_128441_("Slot" + i) ? ItemStack.m_41712_(tag.m_128469_("Slot" + i)) : ItemStack.f_41583_);
        }
    }
}
