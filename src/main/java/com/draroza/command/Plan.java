package com.draroza.command;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A player's written plan: the doctrine rules, a few limits, and a role and
 * formation per company.
 */
public final class Plan {

    /** What one company is for: its role and its formation. */
    public record Assignment(Doctrine.Role role, Formations.Kind form) {}

    /** A company the player has not yet assigned is a main battle — and holds a line. */
    public static final Assignment DEFAULT = new Assignment(Doctrine.Role.MAIN, Formations.Kind.LINE);

    /** Doctrine rules, starting from the INVEST preset. */
    public final Doctrine.Rules rules = Doctrine.preset(Doctrine.Tactic.INVEST);
    /** Clamped to {@link Doctrine#RING} on load. */
    public int ring = 16;
    /** Clamped to {@link Doctrine#CHASE} on load. */
    public int chase = 12;
    /** Clamped to {@link Doctrine#ROUNDS} on load. */
    public int rounds = 50;
    public Doctrine.Challenge challenge = Doctrine.Challenge.FOES;
    /** Assignment by company group. A company never assigned holds DEFAULT. */
    public final Map<UUID, Assignment> companies = new LinkedHashMap<>();

    /** A company's assignment, or the default. */
    public Assignment of(UUID leader) {
        // A null leader and an unassigned one both read as DEFAULT; the map is not filled in.
        Assignment a = leader == null ? null : companies.get(leader);
        return a == null ? DEFAULT : a;
    }

    /** A first guess for an unassigned company: mostly shooters stand as
     *  archers in a line; anything else leads as vanguard in a wedge. */
    public static Assignment inferred(int men, int shooters) {
        // A strict majority of shooters is needed: 3 of 5 gives archers, 2 of 4 gives vanguard; no
        // men gives vanguard.
        return men > 0 && shooters * 2 > men
                ? new Assignment(Doctrine.Role.ARCHERS, Formations.Kind.LINE)
                : new Assignment(Doctrine.Role.VANGUARD, Formations.Kind.WEDGE);
    }

    /**
     * Rule enums and roles are stored by enum name, the formation by its id; load reads them back
     * the same way.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128405_("muster", rules.muster);
        t.m_128405_("bombard", rules.bombard);
        t.m_128405_("lossAt", rules.lossAt);
        t.m_128359_("assault", rules.assault.name());
        t.m_128359_("losses", rules.losses.name());
        t.m_128359_("contested", rules.contested.name());
        t.m_128359_("fall", rules.fall.name());
        t.m_128359_("taken", rules.taken.name());
        t.m_128405_("ring", ring);
        t.m_128405_("chase", chase);
        t.m_128405_("rounds", rounds);
        t.m_128359_("challenge", challenge.name());
        ListTag cs = new ListTag();
        for (var e : companies.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.m_128362_("group", e.getKey());
            c.m_128359_("role", e.getValue().role().name());
            // An id that no longer matches a shape loads as LINE.
            c.m_128359_("form", e.getValue().form().id);
            cs.add(c);
        }
        t.m_128365_("companies", cs);
        return t;
    }

    /**
     * Missing numeric keys keep the preset and field defaults, present ones are clamped; each enum
     * read passes the current value as its fallback.
     */
    public static Plan load(CompoundTag t) {
        Plan p = new Plan();
        // A null tag yields a fresh plan with all defaults.
        if (t == null) return p;
        Doctrine.Rules r = p.rules;
        if (t.m_128441_("muster")) r.muster = Doctrine.clamp(Doctrine.MUSTER, t.m_128451_("muster"));
        if (t.m_128441_("bombard")) r.bombard = Doctrine.clamp(Doctrine.BOMBARD, t.m_128451_("bombard"));
        if (t.m_128441_("lossAt")) r.lossAt = Doctrine.clamp(Doctrine.LOSS_AT, t.m_128451_("lossAt"));
        r.assault = Doctrine.named(Doctrine.Assault.class, t.m_128461_("assault"), r.assault);
        r.losses = Doctrine.named(Doctrine.Losses.class, t.m_128461_("losses"), r.losses);
        r.contested = Doctrine.named(Doctrine.Contested.class, t.m_128461_("contested"), r.contested);
        r.fall = Doctrine.named(Doctrine.Fall.class, t.m_128461_("fall"), r.fall);
        r.taken = Doctrine.named(Doctrine.Taken.class, t.m_128461_("taken"), r.taken);
        if (t.m_128441_("ring")) p.ring = Doctrine.clamp(Doctrine.RING, t.m_128451_("ring"));
        if (t.m_128441_("chase")) p.chase = Doctrine.clamp(Doctrine.CHASE, t.m_128451_("chase"));
        if (t.m_128441_("rounds")) p.rounds = Doctrine.clamp(Doctrine.ROUNDS, t.m_128451_("rounds"));
        p.challenge = Doctrine.named(Doctrine.Challenge.class, t.m_128461_("challenge"), p.challenge);
        // Cap the company list.
        ListTag cs = t.m_128437_("companies", 10);
        // Entries without a group are skipped and do not count. A repeated group overwrites the
        // earlier assignment in its first position without growing the map, so it does not use up
        // the cap.
        for (int i = 0; i < cs.size() && p.companies.size() < MAX_COMPANIES; i++) {
            CompoundTag c = cs.m_128728_(i);
            if (c.m_128403_("group")) {
                Doctrine.Role role = Doctrine.named(Doctrine.Role.class,
                        c.m_128461_("role"), DEFAULT.role());
                Formations.Kind form = Formations.Kind.of(c.m_128461_("form"));
                p.companies.put(c.m_128342_("group"), new Assignment(role, form));
            }
        }
        return p;
    }

    /** Most companies a loaded plan keeps. */
    public static final int MAX_COMPANIES = 32;
}
