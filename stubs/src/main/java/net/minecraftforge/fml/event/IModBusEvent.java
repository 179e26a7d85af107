// Stand-in for Forge 1.20.1: net.minecraftforge.fml.event.IModBusEvent (only what Draroza calls).
package net.minecraftforge.fml.event;

public interface IModBusEvent {
}
