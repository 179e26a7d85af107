package com.draroza.recruitskins;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

/**
 * Maps each recruit to one of the human_0 skins in the "recruits" namespace.
 * The pick is keyed by a hash of the entity's UUID, so it is stable across
 * frames yet varies between recruits.
 */
public final class SkinMap {
    /** Number of the first human_0 skin used. */
    private static final int FIRST_SKIN = 2;
    /** Number of human_0 skins rotated through. */
    private static final int SKIN_COUNT = 140;

    private SkinMap() {
    }

    /** Recruit -> its skin among human_0.FIRST_SKIN .. human_0.(FIRST_SKIN+SKIN_COUNT-1), stable per entity. */
    public static ResourceLocation skinFor(AbstractRecruitEntity recruit) {
        // Index 0..139 plus FIRST_SKIN gives files human_0.2 through human_0.141.
        return new ResourceLocation("recruits",
                "textures/entity/human/human_0." + (FIRST_SKIN + skinIndex(recruit)) + ".png");
    }

    /**
     * Stable 0..SKIN_COUNT-1 index for this entity, keyed on the entity UUID.
     * If reading the UUID throws, falls back to the numeric entity id so the
     * renderer never fails.
     */
    private static int skinIndex(AbstractRecruitEntity recruit) {
        long h;
        try {
            UUID id = recruit.m_20148_();
            h = id.getMostSignificantBits() ^ id.getLeastSignificantBits();
        } catch (Throwable t) {
            h = recruit.m_19879_();
        }
        // The fmix64 steps spread every input bit across h, so near-equal ids still land on
        // unrelated skins.
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL; // MurmurHash3 fmix64 mixing constant
        h ^= h >>> 33;
        int m = (int) (h % SKIN_COUNT);
        // Java's % keeps the sign of h, so m is in -139..139; adding SKIN_COUNT moves negatives
        // into 0..139.
        return m < 0 ? m + SKIN_COUNT : m;
    }
}
