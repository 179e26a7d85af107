// Stand-in for Forge 1.20.1: net.minecraftforge.event.level.LevelEvent (only what Draroza calls).
package net.minecraftforge.event.level;

public class LevelEvent extends net.minecraftforge.eventbus.api.Event {
}
