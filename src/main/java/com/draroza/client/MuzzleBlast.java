package com.draroza.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Client-side muzzle effect using the Explosive Enhancement mod's particles when that mod is present
 * and enabled: a flash, a few sparks and a trail of smoke along the firing direction.
 */
public final class MuzzleBlast {

    private MuzzleBlast() {}

    /**
     * Set before the lookups, so the registry and the config class are probed only once per
     * session. Later results come from these cached fields.
     */
    private static boolean looked;
    private static ParticleType<?> flash;
    private static ParticleType<?> sparks;
    private static ParticleType<?> smoke;
    private static Field enabled;

    private static ParticleType<?> type(String name) {
        return ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("explosiveenhancement", name));
    }

    /** Looks up the particle types and the mod's enable switch once; true when all particles exist and the mod is enabled. */
    private static boolean on() {
        if (!looked) {
            looked = true;
            flash = type("fireball");
            sparks = type("sparks");
            smoke = type("smoke");
            try {
                Class<?> cfg = Class.forName("dev.xylonity.explosiveenhancement.config.ExplosiveValues");
                enabled = cfg.getField("modEnabled");
            } catch (Throwable t) {
                // A null field means the switch is unknown; on() then treats the mod as enabled.
                enabled = null;
            }
        }
        if (flash == null || sparks == null || smoke == null) return false;
        try {
            return enabled == null || enabled.getBoolean(null);
        } catch (Throwable t) {
            // If the switch cannot be read, the effect is still shown.
            return true;
        }
    }

    /** Builds particle options through the type's {@code withScale(float)} method; null if unavailable. */
    private static ParticleOptions scaled(ParticleType<?> t, float scale) {
        try {
            // Resolved by reflection on every call; any failure yields null instead of throwing.
            Method m = t.getClass().getMethod("withScale", float.class);
            return (ParticleOptions) m.invoke(t, scale);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Spawns the muzzle effect in front of {@code origin} along {@code direction}. Does nothing on the server,
     * when the particles are unavailable, or when the muzzle is under water.
     */
    public static void at(Level level, Vec3 origin, Vec3 direction) {
        if (!level.f_46443_ || !on()) return;
        // A near-zero direction falls back to +z rather than normalising a zero vector.
        Vec3 d = direction.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : direction.m_82541_();
        Vec3 muzzle = origin.m_82549_(d.m_82490_(1.1));
        // The fluid is checked at the block containing the muzzle point, 1.1 blocks ahead of the
        // origin.
        if (level.m_6425_(BlockPos.m_274446_(muzzle)).m_205070_(FluidTags.f_13131_)) return;
        RandomSource r = level.f_46441_;

        // Older particle types are options themselves and take the scale as a velocity argument.
        boolean old = flash instanceof ParticleOptions;
        if (old) {
            level.m_7106_((ParticleOptions) flash, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 0.55, 0.0, 0.0);
        } else {
            ParticleOptions flashOptions = scaled(flash, 0.45f);
            // Without a flash the whole effect is skipped, whereas sparks and smoke are each
            // skipped only individually.
            if (flashOptions == null) return;
            level.m_7106_(flashOptions, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 0.0, 0.0, 0.0);
        }
        for (int i = 0; i < 4; i++) {
            // Sparks land 1.3–2.8 blocks ahead, offset up to ±0.15 on each axis.
            Vec3 p = origin.m_82549_(d.m_82490_(1.3 + r.m_188500_() * 1.5)).m_82549_(jitter(r, 0.15));
            if (old) {
                level.m_7106_((ParticleOptions) sparks, p.f_82479_, p.f_82480_, p.f_82481_, 0.25 + r.m_188500_() * 0.2, 0.0, 0.0);
            } else {
                ParticleOptions spk = scaled(sparks, (float) (0.2 + r.m_188500_() * 0.15));
                if (spk != null) level.m_7106_(spk, p.f_82479_, p.f_82480_, p.f_82481_, 0.0, 0.0, 0.0);
            }
        }
        for (int i = 0; i < 5; i++) {
            // Smoke puffs start at 1.2 blocks and step 0.45, so the fifth one sits about 3.0–3.3
            // blocks ahead.
            Vec3 p = origin.m_82549_(d.m_82490_(1.2 + i * 0.45 + r.m_188500_() * 0.3)).m_82549_(jitter(r, 0.25));
            float size = (float) (1.6 + r.m_188500_() * 1.2);
            if (old) {
                level.m_7106_((ParticleOptions) smoke, p.f_82479_, p.f_82480_, p.f_82481_, size, 0.03, 0.0);
            } else {
                ParticleOptions smk = scaled(smoke, size);
                Vec3 v = d.m_82490_(0.02).m_82520_(0.0, 0.015, 0.0);
                if (smk != null) level.m_7106_(smk, p.f_82479_, p.f_82480_, p.f_82481_, v.f_82479_, v.f_82480_, v.f_82481_);
            }
        }
    }

    private static Vec3 jitter(RandomSource r, double size) {
        // Each axis lies in [-size, size).
        return new Vec3(r.m_188500_() - 0.5, r.m_188500_() - 0.5, r.m_188500_() - 0.5).m_82490_(size * 2);
    }
}
