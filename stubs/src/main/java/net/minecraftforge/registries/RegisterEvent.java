// Stand-in for Forge 1.20.1: net.minecraftforge.registries.RegisterEvent (only what Draroza calls).
package net.minecraftforge.registries;

public class RegisterEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
}
