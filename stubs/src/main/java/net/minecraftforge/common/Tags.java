// Stand-in for Forge 1.20.1: net.minecraftforge.common.Tags (only what Draroza calls).
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public class Tags {
    public static class Items {
        public static final TagKey<Item> TOOLS_BOWS = ItemTags.create(new ResourceLocation("forge", "tools/bows"));
    }
}
