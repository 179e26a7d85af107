package com.draroza.camps;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.Entity;

/**
 * The small truths every camp system agrees on: the tags on a camp's men, and camp names.
 */
public final class Camps {
    private Camps() {}

    /** The id of the camp a man stands for. */
    public static final String TAG_CAMP = "wsCamp";
    /**
     * Set on a man who has yielded.
     */
    public static final String TAG_YIELD = "wsCampYield";

    public static boolean isCampMember(Entity e) {
        // Both are required: a tagged entity that is not a recruit is not a member.
        return e instanceof AbstractRecruitEntity && e.getPersistentData().m_128441_(TAG_CAMP);
    }

    public static String campIdOf(Entity e) {
        // An absent tag reads as the empty string, not null.
        return e.getPersistentData().m_128461_(TAG_CAMP);
    }

    public static boolean hasYielded(Entity e) {
        // An absent tag reads as false, so an untagged man has not yielded.
        return e.getPersistentData().m_128471_(TAG_YIELD);
    }

    /** Prefix of camp team names on the scoreboard. */
    public static final String TEAM_PREFIX = "wsc_";

    /* ---- naming -------------------------------------------------------------------------------- */

    private static final String[] ADJ = {"Ash", "Bleak", "Grey", "Cold", "Black", "Thorn", "Mire",
            "Crow", "Stone", "Wolf", "Fen", "Rook", "Hollow", "Dun", "Bram", "Gall"};
    private static final String[] NOUN = {"fell", "moor", "hollow", "dyke", "reach", "ford", "gate",
            "brake", "holt", "wick", "mere", "cross", "ridge", "hearth", "stead", "combe"};

    /** A camp's name is derived from its id, which makes it stable without having to be stored.
     *  "Ashfell Camp". */
    public static String nameOf(String id) {
        // A null id hashes to 0 and is named "Ashfell Camp".
        int h = id == null ? 0 : id.hashCode();
        int a = Math.floorMod(h, ADJ.length);
        // Both arrays hold 16 names, so the adjective takes the hash's low four bits and the noun
        // takes bits 8 to 11. That gives 256 distinct names.
        int n = Math.floorMod(h >> 8, NOUN.length);
        return ADJ[a] + NOUN[n] + " Camp";
    }
}
