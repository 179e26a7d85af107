// Stand-in for Minecraft 1.20.1: net.minecraft.world.effect.MobEffectInstance (only what Draroza calls).
package net.minecraft.world.effect;

/** An effect given to an entity: which, at which amplifier. */
public class MobEffectInstance {
    private final MobEffect effect;
    private final int amplifier;

    public MobEffectInstance(MobEffect effect, int duration, int amplifier) {
        this.effect = effect;
        this.amplifier = amplifier;
    }

    public MobEffect m_19544_() {
        return effect;
    }

    public int m_19564_() {
        return amplifier;
    }
}
