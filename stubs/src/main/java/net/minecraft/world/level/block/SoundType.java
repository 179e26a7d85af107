// Stand-in for Minecraft 1.20.1: net.minecraft.world.level.block.SoundType (only what Draroza calls).
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** The sounds of a block kind; only the place sound is kept. */
public class SoundType {
    public static final SoundType f_56742_ = new SoundType("stone");

    private final SoundEvent placeSound;

    public SoundType(String kind) {
        this.placeSound = SoundEvent.m_262824_(new ResourceLocation("block." + kind + ".place"));
    }

    public SoundEvent m_56777_() {
        return placeSound;
    }
}
