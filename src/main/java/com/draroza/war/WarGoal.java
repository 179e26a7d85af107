package com.draroza.war;

import java.util.Locale;

/** What a war is fought for: the goal named in `/realm war declare <realm> <goal>`. */
public enum WarGoal {
    SUBJUGATE("subjugation"),
    HUMILIATE("humiliation"),
    CONQUEST("conquest");

    private final String label;

    WarGoal(String label) {
        this.label = label;
    }

    /** The command word (any case) or the saved enum name; null for anything else. */
    public static WarGoal parse(String s) {
        if (s == null) return null;
        for (WarGoal g : values()) {
            if (g.name().equals(s.toUpperCase(Locale.ROOT))) return g;
        }
        return null;
    }

    /** The goal as the wording reads it: "a war of subjugation". */
    public String label() {
        return label;
    }
}
