// Stand-in for Forge 1.20.1: net.minecraftforge.client.event.sound.PlaySoundEvent (only what Draroza calls).
package net.minecraftforge.client.event.sound;

public class PlaySoundEvent extends net.minecraftforge.eventbus.api.Event {
}
