// Stand-in for Minecraft 1.20.1: net.minecraft.world.entity.player.Inventory (only what Draroza calls).
package net.minecraft.world.entity.player;

import net.minecraft.world.item.ItemStack;

/**
 * A player's inventory: slots 0-35 (0-8 the hotbar), 36-39 armour (feet to head), 40 the off hand.
 * The selected hotbar slot is the main hand.
 */
public class Inventory implements net.minecraft.world.Container {
    private static final int ITEMS = 36;
    private static final int ARMOR = 4;
    private final ItemStack[] slots = new ItemStack[ITEMS + ARMOR + 1];
    /** player. */
    public final Player f_35978_;
    /** selected: the hotbar slot in the main hand. */
    public int f_35977_;

    public Inventory(Player player) {
        this.f_35978_ = player;
        m_6211_();
    }

    /** The hotbar size. */
    public static int m_36059_() {
        return 9;
    }

    @Override
    public int m_6643_() {
        return slots.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : ItemStack.f_41583_;
    }

    @Override
    public void m_6836_(int slot, ItemStack stack) {
        if (slot >= 0 && slot < slots.length) slots[slot] = stack == null ? ItemStack.f_41583_ : stack;
    }

    @Override
    public void m_6596_() {
    }

    @Override
    public void m_6211_() {
        java.util.Arrays.fill(slots, ItemStack.f_41583_);
    }

    /**
     * Puts {@code stack} into the main inventory: first onto stacks of the same item and tag, then into
     * empty slots. The stack shrinks by what went in; true when all of it went in.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < ITEMS && !stack.m_41619_(); i++) {
            ItemStack s = slots[i];
            if (!s.m_41619_() && ItemStack.m_150942_(s, stack)) {
                int move = Math.min(stack.m_41613_(), s.m_41741_() - s.m_41613_());
                if (move > 0) {
                    s.m_41764_(s.m_41613_() + move);
                    stack.m_41774_(move);
                }
            }
        }
        for (int i = 0; i < ITEMS && !stack.m_41619_(); i++) {
            if (slots[i].m_41619_()) {
                int move = Math.min(stack.m_41613_(), stack.m_41741_());
                slots[i] = stack.m_41620_(move);
            }
        }
        return stack.m_41619_();
    }

    /**
     * save: each stack that is not empty, with its slot as a byte: 0-35 as they are, the armour 100-103 (feet to head),
     * the off hand 150, as the game writes a player's "Inventory".
     */
    public net.minecraft.nbt.ListTag m_36026_(net.minecraft.nbt.ListTag list) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].m_41619_()) continue;
            net.minecraft.nbt.CompoundTag one = slots[i].m_41739_(new net.minecraft.nbt.CompoundTag());
            one.m_128344_("Slot", (byte) (i < ITEMS ? i : i < ITEMS + ARMOR ? 100 + i - ITEMS : 150));
            list.add(one);
        }
        return list;
    }

    /** load: the inventory holds what {@link #m_36026_} wrote, and nothing else. */
    public void m_36035_(net.minecraft.nbt.ListTag list) {
        m_6211_();
        for (int i = 0; i < list.size(); i++) {
            net.minecraft.nbt.CompoundTag one = list.m_128728_(i);
            int slot = one.m_128445_("Slot") & 255;
            int at = slot < ITEMS ? slot : slot >= 100 && slot < 100 + ARMOR ? ITEMS + slot - 100 : slot == 150 ? ITEMS + ARMOR : -1;
            if (at >= 0) slots[at] = ItemStack.m_41712_(one);
        }
    }

    /** Drops every stack at the player and empties the inventory. */
    public void m_36071_() {
        for (int i = 0; i < slots.length; i++) {
            if (!slots[i].m_41619_()) {
                f_35978_.m_36176_(slots[i], true);
                slots[i] = ItemStack.f_41583_;
            }
        }
    }
}
