// Stand-in for Forge 1.20.1: net.minecraftforge.client.event.RenderNameTagEvent (only what Draroza calls).
package net.minecraftforge.client.event;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.EntityEvent;

/** Asks for the name tag drawn over an entity; listeners may change its content. */
public class RenderNameTagEvent extends EntityEvent {
    private Component content;

    public RenderNameTagEvent(Entity entity, Component content) {
        super(entity);
        this.content = content;
    }

    public Component getContent() {
        return content;
    }

    public void setContent(Component content) {
        this.content = content;
    }
}
