// Stand-in for TerraFirmaCraft: net.dries007.tfc.common.capabilities.food.FoodCapability (only what Draroza calls).
package net.dries007.tfc.common.capabilities.food;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;

/**
 * TFC food on item stacks. Every edible stack is food; its data lives in the stack's tag under
 * {@code tfc:food}: {@code creationDate} (a long; {@link Long#MIN_VALUE} marks it rotten) and
 * {@code traits} (a list of trait ids).
 */
public class FoodCapability {

    private static final String KEY = "tfc:food";
    private static final String CREATED = "creationDate";
    private static final String TRAITS = "traits";

    public static boolean has(ItemStack stack) {
        return !stack.m_41619_() && stack.m_41614_();
    }

    /** The stack's food data, or null when it is not food. */
    public static IFood get(ItemStack stack) {
        return has(stack) ? new Food(stack) : null;
    }

    public static boolean isRotten(ItemStack stack) {
        IFood food = get(stack);
        return food != null && food.getCreationDate() == Long.MIN_VALUE;
    }

    public static void setCreationDate(ItemStack stack, long date) {
        if (has(stack)) stack.m_41698_(KEY).m_128356_(CREATED, date);
    }

    /** Same item, same tags and traits; only the creation dates may differ. */
    public static boolean areStacksStackableExceptCreationDate(ItemStack a, ItemStack b) {
        if (!has(a) || !has(b)) return false;
        ItemStack x = a.m_41777_();
        ItemStack y = b.m_41777_();
        x.m_41698_(KEY).m_128473_(CREATED);
        y.m_41698_(KEY).m_128473_(CREATED);
        return ItemStack.m_150942_(x, y);
    }

    /** A view of the food data in one stack's tag. */
    private static final class Food implements IFood {
        private final ItemStack stack;

        Food(ItemStack stack) {
            this.stack = stack;
        }

        @Override
        public long getCreationDate() {
            return data().m_128454_(CREATED);
        }

        @Override
        public List<String> getTraits() {
            List<String> traits = new ArrayList<>();
            ListTag list = data().m_128437_(TRAITS, Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) traits.add(list.m_128778_(i));
            return traits;
        }

        /** The food compound, read without adding a tag to an untagged stack. */
        private CompoundTag data() {
            return stack.m_41782_() ? stack.m_41784_().m_128469_(KEY) : new CompoundTag();
        }
    }
}
