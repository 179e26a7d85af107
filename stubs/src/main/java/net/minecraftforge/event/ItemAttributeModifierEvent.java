// Stand-in for Forge 1.20.1: net.minecraftforge.event.ItemAttributeModifierEvent (only what Draroza calls).
package net.minecraftforge.event;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Event;

/** Asks for the attribute modifiers an item gives in a slot; listeners edit the returned map. */
public class ItemAttributeModifierEvent extends Event {
    private final ItemStack stack;
    private final EquipmentSlot slotType;
    private final Multimap<Attribute, AttributeModifier> modifiers;

    public ItemAttributeModifierEvent(ItemStack stack, EquipmentSlot slotType,
                                      Multimap<Attribute, AttributeModifier> modifiers) {
        this.stack = stack;
        this.slotType = slotType;
        this.modifiers = HashMultimap.create(modifiers);
    }

    /** The modifiers as listeners left them. */
    public Multimap<Attribute, AttributeModifier> getModifiers() {
        // Forge returns an unmodifiable view here, so edits go through addModifier and
        // removeAttribute; this stub hands back its mutable copy.
        return modifiers;
    }

    public boolean addModifier(Attribute attribute, AttributeModifier modifier) {
        return modifiers.put(attribute, modifier);
    }

    public java.util.Collection<AttributeModifier> removeAttribute(Attribute attribute) {
        return modifiers.removeAll(attribute);
    }

    public EquipmentSlot getSlotType() {
        return slotType;
    }

    public ItemStack getItemStack() {
        return stack;
    }
}
