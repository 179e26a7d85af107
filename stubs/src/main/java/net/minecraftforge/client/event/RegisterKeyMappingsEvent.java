// Stand-in for Forge 1.20.1: net.minecraftforge.client.event.RegisterKeyMappingsEvent (only what Draroza calls).
package net.minecraftforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Mods register their key mappings (each KeyMapping keeps itself). */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {

    public void register(KeyMapping key) {
    }
}
