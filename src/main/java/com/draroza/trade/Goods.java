package com.draroza.trade;

import com.draroza.Draroza;

import java.util.ArrayList;
import java.util.List;

import net.dries007.tfc.common.capabilities.food.FoodCapability;
import net.dries007.tfc.common.capabilities.food.IFood;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Item identity for trading.
 *
 * Non-food items match only when item and tags match. TerraFirmaCraft food
 * matches on everything but its creation date, and a merged lot keeps the
 * older date. All TFC food access sits behind one flag that switches it off
 * after the first failure.
 */
public final class Goods {

    private Goods() {}

    /**
     * Once set it stays set for the rest of the run, and every stack then counts as non-food.
     */
    private static boolean broken;

    // ------------------------------------------------------------------
    // Food
    // ------------------------------------------------------------------

    /** Is this TFC food. */
    public static boolean isFood(ItemStack s) {
        // When broken is set, this returns false before the food capability is touched again.
        if (s.m_41619_() || broken) return false;
        try {
            return FoodCapability.has(s);
        } catch (Throwable t) {
            // trade as if the food were not there rather than failing every time
            broken = true;
            Draroza.LOGGER.warn("[Draroza] reading TFC food on a stall failed; food is traded as plain goods", t);
            return false;
        }
    }

    /** Has this food already rotted. */
    public static boolean rotten(ItemStack s) {
        // The isFood check runs first, so the rotten test is skipped once broken is set.
        return isFood(s) && FoodCapability.isRotten(s);
    }

    /**
     * A saved single copy of the stack, kept for food and for items with tags;
     * null for plain items.
     */
    public static CompoundTag proto(ItemStack s) {
        if (!isFood(s) && !s.m_41782_()) return null;
        // Saves a single copy, count 1, so the saved copy never carries the stall's quantity.
        return s.m_255036_(1).m_41739_(new CompoundTag());
    }

    /** A line about a saved item's condition, for display. */
    public static String note(CompoundTag proto) {
        if (proto == null) return "";
        ItemStack s = ItemStack.m_41712_(proto);
        if (s.m_41619_()) return "";
        List<String> bits = new ArrayList<>();
        if (s.m_41763_() && s.m_41768_())
            bits.add("worn " + Math.round(100.0 * s.m_41773_() / Math.max(1, s.m_41776_())) + "%");
        if (s.m_41793_()) bits.add("enchanted");
        if (s.m_41788_()) bits.add("\"" + s.m_41786_().getString() + "\"");
        if (isFood(s)) {
            IFood f = FoodCapability.get(s);
            if (f != null && !f.getTraits().isEmpty())
                bits.add(f.getTraits().size() == 1 ? "preserved" : "well preserved");
        }
        // A tagged non-food item with nothing else to show still gets a note.
        if (bits.isEmpty() && s.m_41782_() && !isFood(s)) bits.add("its own condition");
        return bits.isEmpty() ? "" : " §8(" + String.join(", ", bits) + ")";
    }

    /** Builds {@code n} of an item from its saved copy, or plain if the copy does not fit. */
    public static ItemStack make(Item item, CompoundTag proto, int n) {
        if (proto != null) {
            ItemStack out = ItemStack.m_41712_(proto);
            // A copy that yields nothing or holds another item is ignored, and the result is a
            // plain stack.
            if (!out.m_41619_() && out.m_41720_() == item) {
                out.m_41764_(n);
                return out;
            }
        }
        return new ItemStack(item, n);
    }

    // ------------------------------------------------------------------
    // One stack or two
    // ------------------------------------------------------------------

    /**
     * The same thing, as far as a counter is concerned: same item and tags,
     * or for food, stackable in every respect but the creation date.
     */
    public static boolean alike(ItemStack a, ItemStack b) {
        // Food and non-food are never alike.
        if (!isFood(a) && !isFood(b)) return ItemStack.m_150942_(a, b);
        return isFood(a) && isFood(b) && FoodCapability.areStacksStackableExceptCreationDate(a, b);
    }

    /** When the food was made, or Long.MAX_VALUE for anything else. */
    public static long made(ItemStack s) {
        IFood f = isFood(s) ? FoodCapability.get(s) : null;
        // Long.MAX_VALUE makes a non-food copy lose every comparison in older().
        return f == null ? Long.MAX_VALUE : f.getCreationDate();
    }

    /** Of two saved copies, the one made earlier; a null side yields the other. */
    public static CompoundTag older(CompoundTag a, CompoundTag b) {
        if (a == null) return b;
        if (b == null) return a;
        // On a tie, a is kept.
        return made(ItemStack.m_41712_(b)) < made(ItemStack.m_41712_(a)) ? b : a;
    }

    /** Stamps food with the given creation date. */
    public static ItemStack dated(ItemStack s, long made) {
        // Long.MAX_VALUE is skipped, so a date from a non-food copy is never written.
        if (made != Long.MAX_VALUE && isFood(s)) FoodCapability.setCreationDate(s, made);
        return s;
    }
}
