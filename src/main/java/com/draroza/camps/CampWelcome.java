package com.draroza.camps;

import com.draroza.core.RealmState;
import com.draroza.realm.Realm;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/**
 * Who a camp lets by its gate.
 *
 * Being wanted or grudged shuts every gate. Past that, a camp has a temper, fixed by its id: open,
 * guarded, or closed to everyone.
 *
 * Word is other people talking about you: hires at other camps add a little to a camp's score, capped,
 * and every camp you are wanted at takes away twice as much.
 *
 * Brigand camps take only masterless men or branded oathbreakers, and only those with a sacking to
 * their name.
 */
public final class CampWelcome {
    private CampWelcome() {}

    public enum Temper {
        /** Welcomes anyone not weighed down by word of sackings. */
        OPEN(3),
        /** A smaller head start; word and hires count for more here. */
        GUARDED(1),
        /** Opens for nobody. */
        CLOSED(-1 << 30);

        public final int base;

        Temper(int base) { this.base = base; }
    }

    /** Weights and caps of the welcome score; the gate opens when the score is above zero. */
    private static final int HIRE_WEIGHT = 2;
    private static final int HIRE_CAP = 4;
    private static final int WORD_WEIGHT = 1;
    private static final int WORD_CAP = 2;
    private static final int SACK_WEIGHT = 2;

    private static final long WORD_MS = 2_000L;

    /** What kind of camp this is, hashed from its id. Camps without an id are guarded. */
    public static Temper temperOf(Camp c) {
        if (c.id == null || c.id.isEmpty()) return Temper.GUARDED;
        // floorMod keeps the bucket in 0..5 even for a negative hash. That makes two in six camps
        // open, three guarded, and one closed. String.hashCode is fixed, so a camp's temper never
        // changes.
        int h = Math.floorMod(c.id.hashCode() * 31 + 7, 6);
        if (h < 2) return Temper.OPEN;
        if (h < 5) return Temper.GUARDED;
        return Temper.CLOSED;
    }

    /**
     * The reason a gate shuts, or null when it opens. Empty when the camp or the player is missing.
     */
    public static String refuse(CampState cs, RealmState rs, Camp c, ServerPlayer p) {
        // An empty string is not null, so welcome treats a missing camp or player as refused.
        if (c == null || p == null) return "";
        if (p.m_7500_() || p.m_5833_()) return null; // creative and spectator always pass
        long now = System.currentTimeMillis();

        // Standing outranks temper.
        if (CampOccupation.isWanted(c, p.m_20148_(), now)) return "§7They have not forgotten you.";
        if (CampMemory.grudgedLone(c, p.m_20148_(), now))
            return "§7They know your face. §8(" + CampMemory.daysLeft(rs, c, p, now) + " days)";
        if (CampMemory.grudged(rs, c, p))
            return "§7They know your banner. §8(" + CampMemory.daysLeft(rs, c, p, now) + " days)";

        if (c.bornHostile) return brigands(cs, rs, c, p, now);
        if (c.hostile()) return "§7They have taken up arms, and open to nobody.";

        Temper temper = temperOf(c);
        if (temper == Temper.CLOSED) return "§7This gate opens for nobody.";

        Word w = wordOf(cs, p, now);
        int mine = c.hires.getOrDefault(p.m_20148_(), 0);
        // The cached word can lag behind this camp's fresh hire count, so the difference is
        // floored at zero. Example: OPEN 3, one hire here +2, five elsewhere +2 (capped), one camp
        // wanted -2, giving 5, which opens.
        int elsewhere = Math.max(0, w.hires - mine);
        int score = temper.base
                + Math.min(HIRE_CAP, mine * HIRE_WEIGHT)
                + Math.min(WORD_CAP, elsewhere * WORD_WEIGHT)
                - w.sackings * SACK_WEIGHT;

        if (score > 0) return null;
        if (w.sackings > 0) {
            return "§7Word of what you did to "
                    + (w.sackings == 1 ? "another camp" : w.sackings + " camps") + " has reached them.";
        }
        return "§7They do not know you.";
    }

    /**
     * Brigands refuse anyone in a realm not currently branded oathbreaker, and anyone without a sacking
     * to their name.
     */
    private static String brigands(CampState cs, RealmState rs, Camp c, ServerPlayer p, long now) {
        Realm mine = rs.realmOf(p.m_20148_());
        // Only a realm whose brand has lapsed is refused here. Masterless players and realms still
        // branded go on to the sackings check.
        if (mine != null && mine.forswornUntilMs <= now) {
            return "§7Brigands deal with masterless men, and with crowns already branded oathbreakers.";
        }
        if (wordOf(cs, p, now).sackings <= 0) return "§7Brigands take no strangers.";
        return null;
    }

    /** True where the gate opens. */
    public static boolean welcome(CampState cs, RealmState rs, Camp c, ServerPlayer p) {
        return refuse(cs, rs, c, p) == null;
    }

    /**
     * Records one hire of this camp by the player.
     */
    public static void hired(Camp c, UUID who) {
        if (c == null || who == null) return;
        c.hires.merge(who, 1, Integer::sum);
        WORD.remove(who); // their name just changed; do not answer from a stale tally
    }

    /* ---- word -------------------------------------------------------------------------------- */

    private static final class Word {
        final int sackings;
        final int hires;
        final long until;

        Word(int sackings, int hires, long until) {
            this.sackings = sackings;
            this.hires = hires;
            this.until = until;
        }
    }

    /** Short-lived and in memory only: word is recounted from the camps whenever it lapses. */
    private static final Map<UUID, Word> WORD = new HashMap<>();

    private static Word wordOf(CampState cs, ServerPlayer p, long now) {
        Word w = WORD.get(p.m_20148_());
        // A tally is reused for WORD_MS, two seconds, then recounted across every camp.
        if (w != null && w.until > now) return w;
        int sackings = 0, hires = 0;
        for (Camp other : cs.camps.values()) {
            // Counts camps where the player is wanted, not the individual sackings.
            if (CampOccupation.isWanted(other, p.m_20148_(), now)) sackings++;
            hires += other.hires.getOrDefault(p.m_20148_(), 0);
        }
        w = new Word(sackings, hires, now + WORD_MS);
        WORD.put(p.m_20148_(), w);
        return w;
    }

    /**
     * Drops the cached tally so the next check recounts.
     */
    public static void forgetPlayer(UUID player) {
        WORD.remove(player);
    }
}
