// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.Item (only what Draroza calls).
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.ToolAction;

/** An item kind: its stack size and durability come from its Properties; its id from the item registry. */
public class Item implements net.minecraft.world.level.ItemLike {
    private final int maxStackSize;
    private final int maxDamage;
    private final net.minecraft.world.food.FoodProperties food;
    private final Holder.Reference<Item> holder;

    public Item(Item.Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.food = properties.food;
        this.holder = new Holder.Reference<>(BuiltInRegistries.f_257033_, this);
    }

    /** builtInRegistryHolder: this item in the item registry (its key and its tags). */
    public Holder.Reference<Item> m_204114_() {
        return holder;
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return maxStackSize;
    }

    /** getMaxDamage: 0 for an item that does not wear. */
    public int m_41462_() {
        return maxDamage;
    }

    /** getUseAnimation */
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.NONE;
    }

    /** Forge: whether a stack of this item can do the tool action (dig as an axe, ...); a plain item can do none. */
    public boolean canPerformAction(ItemStack stack, ToolAction action) {
        return false;
    }

    /** isEdible: whether it was made with food properties. */
    public boolean m_41472_() {
        return food != null;
    }

    /** getFoodProperties: null for an item that is no food. */
    public net.minecraft.world.food.FoodProperties m_41473_() {
        return food;
    }

    /** getDescription: the item's translation key, "item.namespace.path" from its registry id. */
    public Component m_41466_() {
        return Component.translatable(descriptionId());
    }

    /** use: what the item does when used in the air; most items do nothing (PASS, the stack stays). */
    public net.minecraft.world.InteractionResultHolder<ItemStack> m_7203_(net.minecraft.world.level.Level level,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand) {
        return new net.minecraft.world.InteractionResultHolder<>(net.minecraft.world.InteractionResult.PASS,
                hand == net.minecraft.world.InteractionHand.MAIN_HAND ? player.m_21205_() : player.m_21206_());
    }

    /** getDefaultAttributeModifiers: what the item gives worn or held in the slot; most items give nothing. */
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute,
            net.minecraft.world.entity.ai.attributes.AttributeModifier> m_7167_(net.minecraft.world.entity.EquipmentSlot slot) {
        return com.google.common.collect.ImmutableMultimap.of();
    }

    /** interactLivingEntity: what the item does used on a living entity the entity's own interaction left; most items nothing (PASS). */
    public net.minecraft.world.InteractionResult m_6880_(ItemStack stack, net.minecraft.world.entity.player.Player player,
            net.minecraft.world.entity.LivingEntity target, net.minecraft.world.InteractionHand hand) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** useOn: what the item does when used on a block; most items do nothing (PASS). */
    public net.minecraft.world.InteractionResult m_6225_(net.minecraft.world.item.context.UseOnContext context) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    private String descriptionId() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return id == null ? "item.unregistered" : "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** Stack size, durability and food of an item kind. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        net.minecraft.world.food.FoodProperties food;

        /** food */
        public Properties m_41489_(net.minecraft.world.food.FoodProperties food) {
            this.food = food;
            return this;
        }

        /** stacksTo */
        public Properties m_41487_(int size) {
            this.maxStackSize = size;
            return this;
        }

        /** durability: a wearing item stacks to one. */
        public Properties m_41503_(int damage) {
            this.maxDamage = damage;
            this.maxStackSize = 1;
            return this;
        }
    }
}
