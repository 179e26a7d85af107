// Stand-in for Forge 1.20.1: net.minecraftforge.event.ItemAttributeModifierEvent (only what Draroza calls).
package net.minecraftforge.event;

public class ItemAttributeModifierEvent extends net.minecraftforge.eventbus.api.Event {
}
