/*
 * Holds the full mutable record of one war between two realms and turns it to and from a
 * CompoundTag. save writes every field under a fixed key, and load builds a fresh War by reading
 * the same keys back. The maps and sets are final and are filled in place rather than replaced.
 * SiegeNotice reads the notices map and isActive, and WarEvents reads state, the side ids and the
 * muster and campaign end times. In load, groundTaken is derived last because it depends on fields
 * read before it.
 */
package com.draroza.war;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/** A declared war between two realms: its goal, state, clocks, score and allies. */
public final class War {
    /**
     * The id is joined with a seat key as id + "|" + seatKey by SiegeNotice to mark each reminder
     * once per war and seat.
     */
    public String id;
    /**
     * SiegeNotice.remind searches the seats of these two realms to find which side owns a noticed
     * fief.
     */
    public String attackerId;
    public String defenderId;

    public WarGoal goal = WarGoal.SUBJUGATE;
    /**
     * A plain string checked by isActive and isMuster, and compared with "ended" in WarEvents; any
     * other value makes both isActive and isMuster false.
     */
    public String state = "muster";
    /**
     * Clock fields hold System.currentTimeMillis values; WarEvents shows musterEndMs or
     * campaignEndMs minus now, clamped at zero.
     */
    public long startMs;     // declared
    public long musterEndMs; // mustering (no fighting yet)
    public long campaignEndMs;
    public long endMs;
    public int score;
    /**
     * Defaults to an empty string, so save always has a value to write.
     */
    public String outcome = "";

    /** True when this war is the attacker realm's rebellion. */
    public boolean rebellion;
    /** Cumulative ms each side held the enemy capital. */
    public long atkCapHoldMs, defCapHoldMs;
    /** Time held per captured seat key in this war. */
    public final Map<String, Long> seatHoldMs = new LinkedHashMap<>();
    /** Notices of siege in force: seat key -> when notice was given. */
    public final Map<String, Long> notices = new LinkedHashMap<>();
    /** Seats taken in this war, by seat key. */
    public final Map<String, String> seatsTaken = new LinkedHashMap<>();

    public boolean atkTookCap, defTookCap;
    public long attackMs, defenceMs, lastSampleMs;
    /** Clock extensions already granted on this war. */
    public int extensions;

    /** Allied realm ids fighting on each side. */
    public final Set<String> atkAllies = new LinkedHashSet<>();
    public final Set<String> defAllies = new LinkedHashSet<>();
    /** Open calls to arms for this war. */
    public final List<CallToArms> calls = new ArrayList<>();
    public boolean atkTookField, defTookField;

    public int bondValue;
    /**
     * Optional: save writes bondPayer only when it is set, and load reads it only when the tag
     * exists, so a null payer stays null.
     */
    public UUID bondPayer;
    public int atkContestScore;
    public boolean groundTaken;
    public int defContestScore;
    public int atkExhaustion;
    public int defExhaustion;
    public String parleyBy = "";
    /**
     * Follows the same rule as bondPayer: it is written only when non-null and loaded only when
     * the key is present.
     */
    public PeaceTerms.Offer parleyTerms;
    public long parleyUntilMs;
    public long lastParleyMs;

    /**
     * Any side value of zero or more selects the attackers. For example, alliesOn(1) and
     * alliesOn(0) both return atkAllies, and alliesOn(-1) returns defAllies.
     */
    public Set<String> alliesOn(int side) { return side >= 0 ? atkAllies : defAllies; }

    public boolean isActive() { return "active".equals(state); }
    public boolean isMuster()  { return "muster".equals(state); }

    // Persistence.
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // The tag keys "atk" and "def" differ from the field names; load must read these same
        // keys.
        t.m_128359_("id", id); t.m_128359_("atk", attackerId); t.m_128359_("def", defenderId);
        t.m_128359_("goal", goal.name()); t.m_128359_("state", state);
        t.m_128356_("startMs", startMs); t.m_128356_("musterEndMs", musterEndMs);
        t.m_128356_("campaignEndMs", campaignEndMs);
        t.m_128356_("endMs", endMs); t.m_128405_("score", score);
        t.m_128359_("outcome", outcome); t.m_128379_("rebellion", rebellion);
        t.m_128356_("atkCapHoldMs", atkCapHoldMs); t.m_128356_("defCapHoldMs", defCapHoldMs);
        t.m_128379_("atkTookCap", atkTookCap); t.m_128379_("defTookCap", defTookCap);
        t.m_128356_("attackMs", attackMs); t.m_128356_("defenceMs", defenceMs);
        t.m_128356_("lastSampleMs", lastSampleMs); t.m_128405_("extensions", extensions);
        // Ally sets are stored as lists of string tags in insertion order, and readIds reads them
        // back.
        t.m_128365_("atkAllies", ids(atkAllies));
        t.m_128365_("defAllies", ids(defAllies));
        ListTag cl = new ListTag();
        for (CallToArms c : calls) cl.add(c.save());
        t.m_128365_("calls", cl);
        // Maps keyed by seat key are stored as nested compounds, with each seat key becoming a tag
        // name.
        CompoundTag sh = new CompoundTag();
        for (Map.Entry<String, Long> e : seatHoldMs.entrySet()) sh.m_128356_(e.getKey(), e.getValue());
        t.m_128365_("seatHoldMs", sh);
        CompoundTag nt = new CompoundTag();
        for (Map.Entry<String, Long> e : notices.entrySet()) nt.m_128356_(e.getKey(), e.getValue());
        t.m_128365_("notices", nt);
        CompoundTag stk = new CompoundTag();
        for (Map.Entry<String, String> e : seatsTaken.entrySet()) stk.m_128359_(e.getKey(), e.getValue());
        t.m_128365_("seatsTaken", stk);
        t.m_128379_("atkTookField", atkTookField); t.m_128379_("defTookField", defTookField);
        t.m_128405_("bondValue", bondValue);
        if (bondPayer != null) t.m_128362_("bondPayer", bondPayer);
        t.m_128405_("atkContestScore", atkContestScore);
        t.m_128379_("groundTaken", groundTaken);
        t.m_128405_("defContestScore", defContestScore);
        t.m_128405_("atkExhaustion", atkExhaustion); t.m_128405_("defExhaustion", defExhaustion);
        t.m_128359_("parleyBy", parleyBy);
        if (parleyTerms != null) t.m_128365_("parleyTerms", parleyTerms.save());
        t.m_128356_("parleyUntilMs", parleyUntilMs); t.m_128356_("lastParleyMs", lastParleyMs);
        return t;
    }
    private static ListTag ids(Set<String> set) {
        ListTag l = new ListTag();
        for (String s : set) l.add(StringTag.m_129297_(s));
        return l;
    }
    /**
     * Adds into the set passed in, so ids are appended to its contents and duplicates collapse.
     */
    private static void readIds(CompoundTag t, String key, Set<String> into) {
        ListTag l = t.m_128437_(key, net.minecraft.nbt.Tag.TAG_STRING);
        for (int i = 0; i < l.size(); i++) into.add(l.m_128778_(i));
    }

    public static War load(CompoundTag t) {
        War w = new War();
        w.id = t.m_128461_("id"); w.attackerId = t.m_128461_("atk"); w.defenderId = t.m_128461_("def");
        // A goal name that WarGoal.parse does not recognise falls back to SUBJUGATE rather than
        // leaving goal null.
        WarGoal g = WarGoal.parse(t.m_128461_("goal"));
        w.goal = g != null ? g : WarGoal.SUBJUGATE;
        // The state string is taken as stored, with no check against the known states.
        w.state = t.m_128461_("state");
        w.startMs = t.m_128454_("startMs");
        w.musterEndMs = t.m_128454_("musterEndMs"); w.campaignEndMs = t.m_128454_("campaignEndMs");
        w.endMs = t.m_128454_("endMs"); w.score = t.m_128451_("score");
        w.outcome = t.m_128461_("outcome");
        w.rebellion = t.m_128471_("rebellion");
        w.atkCapHoldMs = t.m_128454_("atkCapHoldMs"); w.defCapHoldMs = t.m_128454_("defCapHoldMs");
        w.atkTookCap = t.m_128471_("atkTookCap"); w.defTookCap = t.m_128471_("defTookCap");
        w.attackMs = t.m_128454_("attackMs"); w.defenceMs = t.m_128454_("defenceMs");
        w.lastSampleMs = t.m_128454_("lastSampleMs"); w.extensions = t.m_128451_("extensions");
        readIds(t, "atkAllies", w.atkAllies);
        readIds(t, "defAllies", w.defAllies);
        ListTag cl = t.m_128437_("calls", net.minecraft.nbt.Tag.TAG_COMPOUND);
        // Calls to arms are rebuilt in the order they were saved.
        for (int i = 0; i < cl.size(); i++) w.calls.add(CallToArms.load(cl.m_128728_(i)));
        CompoundTag sh = t.m_128469_("seatHoldMs");
        for (String k : sh.m_128431_()) w.seatHoldMs.put(k, sh.m_128454_(k));
        CompoundTag nt = t.m_128469_("notices");
        for (String k : nt.m_128431_()) w.notices.put(k, nt.m_128454_(k));
        CompoundTag stk = t.m_128469_("seatsTaken");
        for (String k : stk.m_128431_()) w.seatsTaken.put(k, stk.m_128461_(k));
        w.atkTookField = t.m_128471_("atkTookField"); w.defTookField = t.m_128471_("defTookField");
        w.bondValue = t.m_128451_("bondValue");
        if (t.m_128403_("bondPayer")) w.bondPayer = t.m_128342_("bondPayer");
        w.atkContestScore = t.m_128451_("atkContestScore");
        // When the flag is absent, groundTaken is derived from state already loaded above: true if
        // any seat was taken or atkContestScore is positive. For example, no flag, no seats taken
        // and a contest score of 3 gives true, while no flag, no seats and a score of 0 gives
        // false. This is why seatsTaken and atkContestScore must be read first.
        w.groundTaken = t.m_128441_("groundTaken") ? t.m_128471_("groundTaken")
                : !w.seatsTaken.isEmpty() || w.atkContestScore > 0; // older saves without the flag
        w.defContestScore = t.m_128451_("defContestScore");
        w.atkExhaustion = t.m_128451_("atkExhaustion"); w.defExhaustion = t.m_128451_("defExhaustion");
        w.parleyBy = t.m_128461_("parleyBy");
        // The parley offer is rebuilt only when its compound is present, so an absent offer stays
        // null.
        if (t.m_128441_("parleyTerms")) w.parleyTerms = PeaceTerms.Offer.load(t.m_128469_("parleyTerms"));
        w.parleyUntilMs = t.m_128454_("parleyUntilMs"); w.lastParleyMs = t.m_128454_("lastParleyMs");
        return w;
    }
}
