// Stand-in for Minecraft 1.20.1: net.minecraft.world.item.ItemStack (only what Draroza calls).
package net.minecraft.world.item;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.capabilities.ICapabilityProvider;

/**
 * An item, a count and an optional tag. Damage sits in the tag under "Damage", a custom name under
 * display/Name (kept as plain text), enchantments under "Enchantments", as in Minecraft. A stand-in stack
 * exposes no capability.
 */
public class ItemStack implements ICapabilityProvider {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((Item) null);

    private final Item item;
    private int count;
    private CompoundTag tag;
    private CompoundTag caps;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
        if (item != null && item.m_41472_()) {
            net.dries007.tfc.common.capabilities.food.FoodCapability.setCreationDate(this,
                    net.dries007.tfc.common.capabilities.food.FoodCapability.now());
        }
    }

    /**
     * of: reads a stack written by save. An id no stand-in registers was a plain item when saved (the host's
     * {@code give} makes one, standing for an item the game or another mod registers) and is one again.
     */
    public static ItemStack m_41712_(CompoundTag saved) {
        ResourceLocation id = new ResourceLocation(saved.m_128461_("id"));
        if (saved.m_128445_("Count") > 0 && !BuiltInRegistries.f_257033_.containsKey(id)) {
            net.minecraft.core.Registry.register(BuiltInRegistries.f_257033_, id, new Item(new Item.Properties()));
        }
        Item item = BuiltInRegistries.f_257033_.m_7745_(id);
        if (item == null || item == Items.f_41852_) {
            return f_41583_;
        }
        ItemStack stack = new ItemStack(item, saved.m_128445_("Count"));
        if (saved.m_128425_("tag", 10)) {
            stack.tag = saved.m_128469_("tag").copy();
        }
        if (saved.m_128425_("ForgeCaps", 10)) {
            stack.caps = saved.m_128469_("ForgeCaps").copy();
        }
        return stack;
    }

    /** save: id, Count, tag and ForgeCaps into the given compound, which is returned. */
    public CompoundTag m_41739_(CompoundTag out) {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(m_41720_());
        out.m_128359_("id", id == null ? "minecraft:air" : id.toString());
        out.m_128344_("Count", (byte) count);
        if (tag != null) {
            out.m_128365_("tag", tag.copy());
        }
        if (caps != null) {
            out.m_128365_("ForgeCaps", caps.copy());
        }
        return out;
    }

    /** isEmpty */
    public boolean m_41619_() {
        return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0;
    }

    /** getItem: AIR for an empty stack. */
    public Item m_41720_() {
        return m_41619_() ? Items.f_41852_ : item;
    }

    /** is(item) */
    public boolean m_150930_(Item other) {
        return m_41720_() == other;
    }

    /** is(tag) */
    public boolean m_204117_(TagKey<Item> tag) {
        return m_41720_().m_204114_().m_203656_(tag);
    }

    /** getCount: 0 for an empty stack. */
    public int m_41613_() {
        return m_41619_() ? 0 : count;
    }

    /** setCount */
    public void m_41764_(int count) {
        this.count = count;
    }

    /** grow */
    public void m_41769_(int by) {
        m_41764_(count + by);
    }

    /** shrink */
    public void m_41774_(int by) {
        m_41769_(-by);
    }

    /** split: takes up to n off this stack into a new one. */
    public ItemStack m_41620_(int n) {
        int take = Math.min(n, m_41613_());
        ItemStack out = m_255036_(take);
        m_41774_(take);
        return out;
    }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) {
            copy.tag = tag.copy();
        }
        copy.caps = caps == null ? null : caps.copy();
        return copy;
    }

    /** copyWithCount */
    public ItemStack m_255036_(int n) {
        if (m_41619_()) {
            return f_41583_;
        }
        ItemStack copy = m_41777_();
        copy.m_41764_(n);
        return copy;
    }

    /** Forge: canPerformAction, as the item answers for this stack. */
    public boolean canPerformAction(ToolAction action) {
        return m_41720_().canPerformAction(this, action);
    }

    /** getMaxStackSize */
    public int m_41741_() {
        return m_41720_().m_41459_();
    }

    /** getUseAnimation */
    public UseAnim m_41780_() {
        return m_41720_().m_6164_(this);
    }

    /** isEdible */
    public boolean m_41614_() {
        return m_41720_().m_41472_();
    }

    /** hasTag */
    public boolean m_41782_() {
        return !m_41619_() && tag != null && !tag.m_128456_();
    }

    /** getOrCreateTag */
    public CompoundTag m_41784_() {
        if (tag == null) {
            tag = new CompoundTag();
        }
        return tag;
    }

    /** useOn: the item's use on a block, which a player who may not build (adventure mode) does not make. */
    public net.minecraft.world.InteractionResult m_41661_(net.minecraft.world.item.context.UseOnContext context) {
        if (context.m_43723_() != null && !context.m_43723_().m_150110_().f_35938_) return net.minecraft.world.InteractionResult.PASS;
        return m_41619_() ? net.minecraft.world.InteractionResult.PASS : item.m_6225_(context);
    }

    /**
     * getAttributeModifiers: the item's own for the slot, as Forge hands them to ItemAttributeModifierEvent
     * for the listeners to change.
     */
    public com.google.common.collect.Multimap<net.minecraft.world.entity.ai.attributes.Attribute,
            net.minecraft.world.entity.ai.attributes.AttributeModifier> m_41638_(net.minecraft.world.entity.EquipmentSlot slot) {
        net.minecraftforge.event.ItemAttributeModifierEvent event =
                new net.minecraftforge.event.ItemAttributeModifierEvent(this, slot, m_41720_().m_7167_(slot));
        net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(event);
        return event.getModifiers();
    }

    /** The capability data kept beside the stack, made if missing. */
    public CompoundTag forgeCaps() {
        if (caps == null) {
            caps = new CompoundTag();
        }
        return caps;
    }

    /** getOrCreateTagElement: the compound under key in the tag, made if missing. */
    public CompoundTag m_41698_(String key) {
        CompoundTag root = m_41784_();
        if (!root.m_128425_(key, 10)) {
            root.m_128365_(key, new CompoundTag());
        }
        return root.m_128469_(key);
    }

    /** isSameItemSameTags: and the same capability data, as Forge has it. */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        if (a.m_41619_() || b.m_41619_()) {
            return a.m_41619_() && b.m_41619_();
        }
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.tag, b.tag) && Objects.equals(a.caps, b.caps);
    }

    /** isDamageableItem: the item wears and the stack is not marked Unbreakable. */
    public boolean m_41763_() {
        return !m_41619_() && m_41720_().m_41462_() > 0 && (tag == null || !tag.m_128471_("Unbreakable"));
    }

    /** isDamaged */
    public boolean m_41768_() {
        return m_41763_() && m_41773_() > 0;
    }

    /** getDamageValue */
    public int m_41773_() {
        return tag == null ? 0 : Math.max(0, tag.m_128451_("Damage"));
    }

    /** getMaxDamage */
    public int m_41776_() {
        return m_41720_().m_41462_();
    }

    /** isEnchanted */
    public boolean m_41793_() {
        return tag != null && tag.m_128425_("Enchantments", 9) && !tag.m_128437_("Enchantments", 10).isEmpty();
    }

    /** hasCustomHoverName */
    public boolean m_41788_() {
        return tag != null && tag.m_128425_("display", 10) && tag.m_128469_("display").m_128425_("Name", 8);
    }

    /** getHoverName: the custom name when one is set, else the item's own name. */
    public Component m_41786_() {
        if (m_41788_()) {
            return Component.literal(tag.m_128469_("display").m_128461_("Name"));
        }
        return m_41720_().m_41466_();
    }
}
