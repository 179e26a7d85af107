// Stand-in for Forge 1.20.1: net.minecraftforge.client.event.RegisterKeyMappingsEvent (only what Draroza calls).
package net.minecraftforge.client.event;

public class RegisterKeyMappingsEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
}
