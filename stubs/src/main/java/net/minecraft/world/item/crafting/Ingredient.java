// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.crafting.Ingredient (only what Draroza calls).
package net.minecraft.world.item.crafting;

import java.util.List;

import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** One recipe slot: the items it accepts, given outright or as an item tag (read when asked). */
public class Ingredient {
    /** EMPTY */
    public static final Ingredient f_43901_ = new Ingredient(List.of(), null);

    private final List<Item> items;
    private final TagKey<Item> tag;

    private Ingredient(List<Item> items, TagKey<Item> tag) {
        this.items = items;
        this.tag = tag;
    }

    /** of(items) */
    public static Ingredient m_43929_(Item... items) {
        return new Ingredient(List.of(items), null);
    }

    /** of(tag) */
    public static Ingredient m_204132_(TagKey<Item> tag) {
        return new Ingredient(List.of(), tag);
    }

    /** getItems: one stack of each accepted item. */
    public ItemStack[] m_43908_() {
        List<Item> accepted = tag == null ? items : List.copyOf(tag.values());
        return accepted.stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    /** isEmpty */
    public boolean m_43947_() {
        return m_43908_().length == 0;
    }
}
