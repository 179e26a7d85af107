// Stand-in for TerraFirmaCraft: net.dries007.tfc.common.capabilities.food.FoodCapability (only what Draroza calls).
package net.dries007.tfc.common.capabilities.food;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * TFC food on item stacks. Every edible stack is food; its data lives beside the stack (its capability data,
 * not its tag) under {@code tfc:food}: {@code creationDate} (a long on the server's clock, the overworld's
 * game time; {@link Long#MIN_VALUE} marks it rotten) and {@code traits} (a list of trait ids). Food reads
 * rotten once {@link #SHELF_LIFE} ticks have passed since it was made.
 */
public class FoodCapability {

    /** One shelf life for every food: a Minecraft day of 24000 ticks (20 minutes). */
    public static final long SHELF_LIFE = 24000;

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
        return food != null && (food.getCreationDate() == Long.MIN_VALUE || now() - food.getCreationDate() >= SHELF_LIFE);
    }

    public static void setCreationDate(ItemStack stack, long date) {
        if (has(stack)) food(stack).m_128356_(CREATED, date);
    }

    /** The server's clock: the overworld's game time, 0 while no server runs. */
    public static long now() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null || server.m_129783_() == null ? 0 : server.m_129783_().m_46467_();
    }

    /** Same item, same tags and traits; only the creation dates may differ. */
    public static boolean areStacksStackableExceptCreationDate(ItemStack a, ItemStack b) {
        if (!has(a) || !has(b)) return false;
        ItemStack x = a.m_41777_();
        ItemStack y = b.m_41777_();
        food(x).m_128473_(CREATED);
        food(y).m_128473_(CREATED);
        return ItemStack.m_150942_(x, y);
    }

    /** The food compound beside the stack, made if missing. */
    private static CompoundTag food(ItemStack stack) {
        CompoundTag caps = stack.forgeCaps();
        if (!caps.m_128425_(KEY, 10)) caps.m_128365_(KEY, new CompoundTag());
        return caps.m_128469_(KEY);
    }

    /** A view of the food data beside one stack. */
    private static final class Food implements IFood {
        private final ItemStack stack;

        Food(ItemStack stack) {
            this.stack = stack;
        }

        @Override
        public long getCreationDate() {
            return food(stack).m_128454_(CREATED);
        }

        @Override
        public List<String> getTraits() {
            List<String> traits = new ArrayList<>();
            ListTag list = food(stack).m_128437_(TRAITS, Tag.TAG_STRING);
            for (int i = 0; i < list.size(); i++) traits.add(list.m_128778_(i));
            return traits;
        }
    }
}
