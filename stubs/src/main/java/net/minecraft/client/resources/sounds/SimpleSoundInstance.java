// Stand-in for Minecraft 1.20.1: net.minecraft.client.resources.sounds.SimpleSoundInstance (only what Draroza calls).
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

/** A sound to play: its location, source, volume, pitch, looping, position and attenuation. */
public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final boolean looping;
    private final int delay;
    private final SoundInstance.Attenuation attenuation;
    private final double x;
    private final double y;
    private final double z;
    private final boolean relative;

    /**
     * The random source is ignored, while the real class keeps it to pick one of a sound event's
     * variants.
     */
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch,
            RandomSource random, boolean looping, int delay, SoundInstance.Attenuation attenuation,
            double x, double y, double z, boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    /** forUI(Holder<SoundEvent>, pitch) */
    public static SimpleSoundInstance m_263171_(Holder<SoundEvent> sound, float pitch) {
        return m_119752_(sound.m_203334_(), pitch);
    }

    /** forUI(SoundEvent, pitch) */
    public static SimpleSoundInstance m_119752_(SoundEvent sound, float pitch) {
        return new SimpleSoundInstance(sound.m_11660_(), SoundSource.MASTER, 0.25f, pitch,
                SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
    }

    /** forMusic */
    public static SimpleSoundInstance m_119745_(SoundEvent sound) {
        return new SimpleSoundInstance(sound.m_11660_(), SoundSource.MUSIC, 1.0f, 1.0f,
                SoundInstance.m_235150_(), false, 0, SoundInstance.Attenuation.NONE, 0, 0, 0, true);
    }

    @Override
    public ResourceLocation m_7904_() {
        return location;
    }

    @Override
    public SoundSource m_8070_() {
        return source;
    }

    @Override
    public String toString() {
        return "SimpleSoundInstance[" + location + ", " + source + ", volume " + volume + ", pitch " + pitch
                + (looping ? ", looping" : "") + (delay > 0 ? ", delay " + delay : "") + ", " + attenuation
                + (relative ? ", relative" : " at " + x + " " + y + " " + z) + "]";
    }
}
