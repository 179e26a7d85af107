package com.draroza.combat;

import com.vinlanx.explosionoverhaul.FlashEffectPacket;
import com.vinlanx.explosionoverhaul.PacketHandler;
import com.vinlanx.explosionoverhaul.SpawnDustCloudPacket;
import com.vinlanx.explosionoverhaul.SpawnShockwavePacket;
import com.draroza.Draroza;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Explosion-Overhaul visual effects for Draroza blasts — flash, dust cloud and
 * shockwave — sent through Explosion Overhaul's own packets, plus its close-explosion
 * sound.
 *
 * Effects go to every player within a fixed world-space radius of the blast. Any
 * failure is logged at debug level and swallowed.
 */
public final class EoEffects {
    /** World-space broadcast radius (blocks). */
    private static final double EFFECT_RADIUS = 96.0D;
    /** Tier range of EO's close-explosion sounds: {@code explode_close_power_<tier>_<1-3>}. */
    private static final int MIN_TIER = 1;
    private static final int MAX_TIER = 7;
    /** Upper clamp for the power passed to the effect packets. */
    private static final float MAX_EFFECT_POWER = 8.0F;

    private EoEffects() {}

    /**
     * Broadcast the explosion-overhaul effect set at {@code at}. Server side only.
     */
    public static void blast(Level level, Vec3 at, float power) {
        if (level == null || level.m_5776_()) return;
        try {
            // Packets get the power clamped to 0.5–8, e.g. 20 becomes 8. The sound below uses the
            // raw power, so 20 still gives tier 6.
            float shown = Math.max(0.5F, Math.min(MAX_EFFECT_POWER, power));
            PacketDistributor.TargetPoint near = new PacketDistributor.TargetPoint(
                    at.f_82479_, at.f_82480_, at.f_82481_, EFFECT_RADIUS, level.m_46472_());
            PacketHandler.INSTANCE.send(PacketDistributor.NEAR.with(() -> near),
                    new FlashEffectPacket(at, shown));
            PacketHandler.INSTANCE.send(PacketDistributor.NEAR.with(() -> near),
                    new SpawnDustCloudPacket(at, shown));
            PacketHandler.INSTANCE.send(PacketDistributor.NEAR.with(() -> near),
                    new SpawnShockwavePacket(at, shown));
            // The sound runs inside the same try, so a registry or playback failure is swallowed
            // as well.
            report(level, at, power);
        } catch (Throwable error) {
            // Optional effect — never let it fail the caller.
            Draroza.LOGGER.debug("[Draroza] EO effect skipped: {}", error.toString());
        }
    }

    /**
     * Plays EO's close-explosion sound ({@code explode_close_power_<tier>_<1-3>}),
     * looked up by name from the registry, at a volume that grows with the tier.
     */
    private static void report(Level level, Vec3 at, float power) {
        int tier = tierFor(power);
        // EO ships 3 variants per tier (_1.._3); pick one so repeat booms vary.
        int variant = 1 + level.f_46441_.m_188503_(3);
        SoundEvent sound = ForgeRegistries.SOUND_EVENTS.getValue(
                new ResourceLocation("explosionoverhaul", "explode_close_power_" + tier + "_" + variant));
        if (sound == null) return; // sound not registered
        // For example, tier 4 gives 2 + 2.4 = 4.4, and tier 7 gives 6.2, capped to 6.
        float volume = Math.min(6.0F, 2.0F + tier * 0.6F); // bigger blasts carry further
        // Pitch is randomised between 0.9 and 1.1.
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_,
                sound, SoundSource.BLOCKS, volume, 0.9F + level.f_46441_.m_188501_() * 0.2F);
    }

    /** Map a blast power onto EO's 1-7 tiers. Pure. */
    static int tierFor(float power) {
        // Bands are exclusive at the top, e.g. power 4.5 gives tier 4 and power 25 or more gives
        // tier 7.
        int tier = power < 2.0F ? 1 : power < 3.0F ? 2 : power < 4.5F ? 3
                : power < 7.0F ? 4 : power < 12.0F ? 5 : power < 25.0F ? 6 : 7;
        return Math.max(MIN_TIER, Math.min(MAX_TIER, tier));
    }
}
