// Stand-in for Minecraft 1.20.1: net.minecraft.tags.ItemTags (only what Draroza calls).
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

/** Tag keys; their members are kept in TagKey (add/contains). */
public final class ItemTags {
    private static final ResourceKey<Registry<Item>> REGISTRY = ResourceKey.m_135788_(new ResourceLocation("item"));

    /** ARROWS */
    public static final TagKey<Item> f_13161_ = create("arrows");

    private static TagKey<Item> create(String name) {
        return create(new ResourceLocation(name));
    }

    /** Forge's: a tag key in the item registry by full id. */
    public static TagKey<Item> create(ResourceLocation id) {
        return TagKey.m_203882_(REGISTRY, id);
    }
}
