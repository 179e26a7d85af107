package com.draroza.client;

import com.draroza.Draroza;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Plays an audio cue at full volume and no attenuation - music reads as music wherever you stand. */
@Mod.EventBusSubscriber(modid = "draroza", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class CuePlayer {
    private CuePlayer() {}

    private static SoundInstance music;

    /** Whether the muted-volume warning has already been shown. */
    private static boolean toldMuted = false;

    /**
     * kind 2 stops our music, kind 0 starts a music track, and any other value plays a one-shot
     * effect. Failures are logged, never thrown.
     */
    public static void play(byte kind, String file) {
        Minecraft mc = Minecraft.m_91087_();
        try {
            if (kind == 2) {
                stopMusic();
                return;
            }
            // Warn once if the music would be inaudible, but play it anyway.
            if (kind == 0) {
                // toldMuted is static and never reset, so the warning shows at most once per game
                // launch.
                if (!toldMuted
                        && (mc.f_91066_.m_92147_(SoundSource.MUSIC) <= 0.0f
                            || mc.f_91066_.m_92147_(SoundSource.MASTER) <= 0.0f)) {
                    toldMuted = true;
                    Draroza.LOGGER.info(
                            "[Draroza] music cue {} not audible: the Music or Master volume is 0", file);
                    if (mc.f_91074_ != null) {
                        mc.f_91074_.m_5661_(Component.m_237113_(
                                "\u00a76\u266b \u00a7fWarspire music is playing, but your \u00a7eMusic\u00a7f "
                                        + "volume is off. \u00a77Options \u203a Music & Sounds \u203a Music "
                                        + "to hear it, or \u00a7f/music off\u00a77 to stop it."), false);
                    }
                }
                // Only one track is held at a time: the previous one is stopped before music is
                // replaced.
                stopMusic();
                mc.m_91106_().m_120386_(null, SoundSource.MUSIC);
                music = SimpleSoundInstance.m_119745_(SoundEvent.m_262824_(
                        new ResourceLocation("draroza", "music." + file)));
                mc.m_91106_().m_120367_(music);
                return;
            }
            mc.m_91106_().m_120367_(new SimpleSoundInstance(
                    new ResourceLocation("draroza", "sfx." + file),
                    SoundSource.PLAYERS, 1.0f, 1.0f, SoundInstance.m_235150_(), false, 0,
                    SoundInstance.Attenuation.NONE, 0, 0, 0, true));
        } catch (Exception error) {
            Draroza.LOGGER.warn("[Draroza] could not play cue {}: {}", file, error.toString());
        }
    }

    /**
     * With no track held this only clears music.
     */
    private static void stopMusic() {
        if (music != null) {
            Minecraft.m_91087_().m_91106_().m_120399_(music);
        }
        music = null;
    }

    /**
     * While our track plays, cancel any other music that tries to start.
     */
    @SubscribeEvent
    public static void onPlaySound(PlaySoundEvent event) {
        SoundInstance incoming = event.getSound();
        // Only MUSIC sounds are considered, and only while we hold a track.
        if (incoming == null || music == null || incoming.m_8070_() != SoundSource.MUSIC) {
            return;
        }
        // Ours gets through, or the theme can't start.
        if ("draroza".equals(incoming.m_7904_().m_135827_())) {
            return;
        }
        // Only while the song is actually playing: once it ends, the music cycle goes back to
        // normal.
        if (Minecraft.m_91087_().m_91106_().m_120403_(music)) {
            event.setSound(null);
        } else {
            // Our track has ended: dropping it lets later music through again.
            music = null;
        }
    }
}
