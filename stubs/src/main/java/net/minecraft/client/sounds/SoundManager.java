// Stand-in for Minecraft 1.20.1: net.minecraft.client.sounds.SoundManager (only what Draroza calls).
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

/**
 * No audio: keeps every sound played, in order, and the ones still playing (a sound plays until it
 * is stopped, as nothing here runs a clock on it).
 */
public class SoundManager {
    private final List<SoundInstance> played = new ArrayList<>();
    private final List<SoundInstance> active = new ArrayList<>();
    /** Told of every sound played (the host prints it), or null. */
    public static java.util.function.Consumer<SoundInstance> playListener;

    /** Every sound played, in order. */
    public List<SoundInstance> played() {
        return played;
    }

    /** play: Forge's PlaySoundEvent may swap the sound, or drop it by setting null. */
    public void m_120367_(SoundInstance sound) {
        if (sound == null) {
            return;
        }
        PlaySoundEvent event = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(event);
        sound = event.getSound();
        if (sound == null) {
            return;
        }
        played.add(sound);
        active.add(sound);
        if (playListener != null) {
            playListener.accept(sound);
        }
    }

    /** stop(SoundInstance) */
    public void m_120399_(SoundInstance sound) {
        active.remove(sound);
    }

    /** stop(location, source): a null location or source matches any. */
    public void m_120386_(ResourceLocation location, SoundSource source) {
        active.removeIf(s -> (location == null || location.equals(s.m_7904_()))
                && (source == null || source == s.m_8070_()));
    }

    /** isActive */
    public boolean m_120403_(SoundInstance sound) {
        return active.contains(sound);
    }
}
