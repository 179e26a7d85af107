package com.draroza.command;

/**
 * The lord's standing rules for an assault: the preset tactics, and the options and slider stops
 * the panel steps through.
 */
public final class Doctrine {

    private Doctrine() {}

    /** A company's part in an assault. */
    public enum Role {
        /**
         * label and blurb are the text the panel shows for each role.
         */
        VANGUARD("Vanguard", "Storms the town square when the assault is called, and holds it."),
        MAIN("Main body", "Follows the vanguard in and holds the edge of the town square."),
        ARCHERS("Archers", "Volleys the town square from bow range. Crewed siege engines fire with them."),
        ENGINEERS("Engineers", "Crews the engines on a walled town: drives the ram up the gate road, carries the ladders."),
        RESERVE("Reserve", "Waits at the form-up point until one of your rules sends it in."),
        BODYGUARD("Bodyguard", "Stays at your side and protects you.");
        public final String label, blurb;
        Role(String l, String b) { this.label = l; this.blurb = b; }
    }

    /** When the lord calls the assault. */
    public enum Assault {
        AT_ONCE("at once"),
        AFTER_BOMBARD("after bombard"),
        WHEN_IN("when you go in"),
        SIGNAL("on your signal");
        public final String label;
        Assault(String l) { this.label = l; }
    }

    /** What the host does once its losses reach the set count. */
    public enum Losses {
        FIGHT_ON("fight on"),
        FALL_BACK("fall back"),
        RETREAT("retreat to you");
        public final String label;
        Losses(String l) { this.label = l; }
    }

    /** What the host does when the town square is contested. */
    public enum Contested {
        RESERVE("send reserve"),
        ALL_IN("all in"),
        REGROUP("regroup");
        public final String label;
        Contested(String l) { this.label = l; }
    }

    /** The host's answer to a fall: hold ground, fall back, or go to your banner. */
    public enum Fall {
        HOLD("hold ground"),
        FALL_BACK("fall back"),
        RALLY("to your banner");
        public final String label;
        Fall(String l) { this.label = l; }
    }

    /** What the host does with a captured town. */
    public enum Taken {
        GARRISON("garrison it"),
        HOLD("hold square"),
        RETURN("return to you");
        public final String label;
        Taken(String l) { this.label = l; }
    }

    /** Whom the garrison challenges: foes and beasts, or any stranger. */
    public enum Challenge {
        FOES("foes, beasts"),
        STRANGERS("any stranger");
        public final String label;
        Challenge(String l) { this.label = l; }
    }

    /** The end-to-end plans: pick one and the panel is set; nudge anything and it reads CUSTOM. */
    public enum Tactic {
        STORM("Storm", "Straight in, no bombard. All in when pressed."),
        INVEST("Bombard first", "Bombard, then take the town square."),
        PROBE("Probe", "Bombard long, go in behind you, pull out early."),
        CUSTOM("Custom", "Your own rules.");
        public final String label, blurb;
        Tactic(String l, String b) { this.label = l; this.blurb = b; }
    }

    // the slider stops
    public static final int[] MUSTER = {32, 48, 72};
    public static final int[] BOMBARD = {0, 1, 2, 4};
    public static final int[] LOSS_AT = {75, 50, 25};
    public static final int[] RING = {8, 16, 24, 32};
    public static final int[] CHASE = {6, 12, 24};
    public static final int[] ROUNDS = {0, 33, 50, 100};

    public static final class Rules {
        /**
         * Defaults: muster 48, bombard 2, losses at 50.
         */
        public int muster = MUSTER[1];
        public int bombard = BOMBARD[2];
        public int lossAt = LOSS_AT[1];
        public Assault assault = Assault.AFTER_BOMBARD;
        public Losses losses = Losses.FALL_BACK;
        public Contested contested = Contested.RESERVE;
        public Fall fall = Fall.HOLD;
        public Taken taken = Taken.GARRISON;

        /**
         * Every field must be compared here and copied in copyFrom, or matching() and copies will
         * miss it.
         */
        public boolean same(Rules o) {
            return muster == o.muster && bombard == o.bombard && lossAt == o.lossAt
                    && assault == o.assault && losses == o.losses && contested == o.contested
                    && fall == o.fall && taken == o.taken;
        }

        public void copyFrom(Rules o) {
            muster = o.muster; bombard = o.bombard; lossAt = o.lossAt;
            assault = o.assault; losses = o.losses; contested = o.contested;
            fall = o.fall; taken = o.taken;
        }
    }

    public static Rules preset(Tactic t) {
        Rules r = new Rules();
        switch (t) {
            case STORM -> {
                r.muster = MUSTER[0]; r.bombard = 0; r.assault = Assault.AT_ONCE;
                r.lossAt = LOSS_AT[2]; r.losses = Losses.FALL_BACK; r.contested = Contested.ALL_IN;
                r.fall = Fall.HOLD; r.taken = Taken.HOLD;
            }
            case PROBE -> {
                r.muster = MUSTER[2]; r.bombard = BOMBARD[3]; r.assault = Assault.WHEN_IN;
                r.lossAt = LOSS_AT[0]; r.losses = Losses.RETREAT; r.contested = Contested.REGROUP;
                r.fall = Fall.FALL_BACK; r.taken = Taken.GARRISON;
            }
            // Since CUSTOM's preset equals INVEST's, matching() reads a fresh CUSTOM preset as
            // INVEST.
            default -> { } // INVEST and CUSTOM take the defaults above
        }
        return r;
    }

    /** Which tactic the rules still match, or CUSTOM once any one of them is changed. */
    public static Tactic matching(Rules r) {
        // CUSTOM is left out of the search because its preset is the same as INVEST's.
        for (Tactic t : new Tactic[]{Tactic.STORM, Tactic.INVEST, Tactic.PROBE}) {
            if (preset(t).same(r)) return t;
        }
        return Tactic.CUSTOM;
    }

    /** Step one stop along a slider from the stop nearest the value, wrapping at either end. */
    public static int next(int[] ladder, int value, int dir) {
        // An off-stop value snaps first: next(MUSTER, 40, +1) ties between 32 and 48, takes 32,
        // and steps to 48.
        int i = rung(ladder, value);
        int n = ladder.length;
        // floorMod wraps both ways: stepping back from the first stop lands on the last, so
        // next(ROUNDS, 100, +1) gives 0.
        return ladder[Math.floorMod(i + (dir < 0 ? -1 : 1), n)];
    }

    /** The stop nearest the value. */
    public static int clamp(int[] ladder, int value) {
        return ladder[rung(ladder, value)];
    }

    private static int rung(int[] ladder, int value) {
        // The ladder must not be empty; on a tie the earlier stop wins.
        int best = 0;
        for (int i = 1; i < ladder.length; i++) {
            if (Math.abs(ladder[i] - value) < Math.abs(ladder[best] - value)) best = i;
        }
        return best;
    }

    /** One step along an enum's options, wrapping at either end. */
    public static <E extends Enum<E>> E next(E value, int dir) {
        @SuppressWarnings("unchecked")
        E[] all = (E[]) value.getDeclaringClass().getEnumConstants();
        // A dir of 0 steps forward, the same as any positive dir.
        return all[Math.floorMod(value.ordinal() + (dir < 0 ? -1 : 1), all.length)];
    }

    /** The constant with the given name, or the fallback when the name is missing or unknown. */
    public static <E extends Enum<E>> E named(Class<E> type, String name, E fallback) {
        if (name == null || name.isEmpty()) return fallback;
        // Matches name() exactly, case and all; the label is not accepted.
        for (E e : type.getEnumConstants()) if (e.name().equals(name)) return e;
        return fallback;
    }
}
