// Stand-in for Forge 1.20.1: net.minecraftforge.client.event.RenderNameTagEvent (only what Draroza calls).
package net.minecraftforge.client.event;

public class RenderNameTagEvent extends net.minecraftforge.event.entity.EntityEvent {
}
