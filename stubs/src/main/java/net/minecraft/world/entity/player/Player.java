// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.player.Player (only what Draroza calls).
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A player: its GameProfile (UUID and name), inventory (which also holds its hands and armour),
 * abilities, food and open container menu.
 */
public abstract class Player extends net.minecraft.world.entity.LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    /** inventoryMenu: the menu of the player's own inventory. */
    public final InventoryMenu f_36095_;
    /** containerMenu: the menu open now, the inventory menu when none other is. */
    public AbstractContainerMenu f_36096_;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.f_20532_, level);
        this.gameProfile = profile;
        this.uuid = profile.getId() != null ? profile.getId()
            : UUID.nameUUIDFromBytes(("OfflinePlayer:" + profile.getName()).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
        this.f_36095_ = new InventoryMenu();
        this.f_36096_ = f_36095_;
    }

    /** tick: on the server a crouching rider gets off (and stands), as the game's ride tick does. */
    @Override
    public void m_8119_() {
        if (!f_19853_.m_5776_() && m_20159_() && m_6144_()) {
            m_8127_();
            m_20260_(false);
        }
        super.m_8119_();
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    public GameProfile m_36316_() {
        return getGameProfile();
    }

    public Inventory m_150109_() {
        return inventory;
    }

    public Abilities m_150110_() {
        return abilities;
    }

    public FoodData m_36324_() {
        return foodData;
    }

    @Override
    public Component m_7755_() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public String m_6302_() {
        return gameProfile.getName();
    }

    /** A player without a game mode (not a server player) is creative when its abilities say it builds instantly. */
    public boolean m_7500_() {
        return abilities.f_35937_;
    }

    /** Only a server player has a game mode that can make it a spectator. */
    public boolean m_5833_() {
        return false;
    }

    /** Messages to a plain player go nowhere; a server player keeps them. */
    public void m_5661_(Component message, boolean actionBar) {
    }

    /** The id of the last menu opened (1-100, then round again). */
    private int containerCounter;

    /** openMenu: the provider's menu, under the next id, becomes the open one; its id, none if it made no menu. */
    public java.util.OptionalInt m_5893_(net.minecraft.world.MenuProvider provider) {
        if (provider == null) return java.util.OptionalInt.empty();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.m_7208_(containerCounter, inventory, this);
        if (menu == null) return java.util.OptionalInt.empty();
        this.f_36096_ = menu;
        return java.util.OptionalInt.of(containerCounter);
    }

    public void m_6915_() {
        this.f_36096_ = f_36095_;
    }

    /** Throws {@code stack} out as an item entity in front of the player; null for an empty stack. */
    public ItemEntity m_36176_(ItemStack stack, boolean traceItem) {
        if (stack.m_41619_()) return null;
        ItemEntity item = new ItemEntity(f_19853_, m_20185_(), m_20188_() - 0.3, m_20189_(), stack);
        f_19853_.m_7967_(item);
        return item;
    }

    /** addAdditionalSaveData: besides a living entity's, the inventory and the selected hotbar slot. */
    @Override
    protected void m_7380_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128365_("Inventory", inventory.m_36026_(new net.minecraft.nbt.ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
    }

    /** readAdditionalSaveData: the inventory and selected slot as saved. */
    @Override
    protected void m_7378_(net.minecraft.nbt.CompoundTag tag) {
        super.m_7378_(tag);
        inventory.m_36035_(tag.m_128437_("Inventory", 10));
        int selected = tag.m_128451_("SelectedItemSlot");
        inventory.f_35977_ = selected >= 0 && selected < Inventory.m_36059_() ? selected : 0;
    }

    // The main hand is the selected hotbar slot; the off hand and armour live in the inventory too.

    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        return inventory.m_8020_(slotIndex(slot));
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        inventory.m_6836_(slotIndex(slot), stack);
    }

    private int slotIndex(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.f_35977_;
            case OFFHAND -> 40;
            case FEET -> 36;
            case LEGS -> 37;
            case CHEST -> 38;
            case HEAD -> 39;
        };
    }
}
