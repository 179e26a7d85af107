// Stand-in for Forge 1.20.1: net.minecraftforge.client.event.RegisterKeyMappingsEvent (only what Draroza calls).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Mods register their key mappings; kept in order. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> keyMappings = new ArrayList<>();

    public void register(KeyMapping key) {
        keyMappings.add(key);
    }

    public List<KeyMapping> getKeyMappings() {
        return keyMappings;
    }
}
