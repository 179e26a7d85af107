// Stand-in for Forge 1.20.1: net.minecraftforge.client.event.EntityRenderersEvent (only what Draroza calls).
package net.minecraftforge.client.event;

public class EntityRenderersEvent extends net.minecraftforge.eventbus.api.Event implements net.minecraftforge.fml.event.IModBusEvent {
}
