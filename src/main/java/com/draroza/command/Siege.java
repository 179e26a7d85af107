/*
 * Holds the state of one siege and converts it to and from an NBT compound: its leader, the foe's
 * seat, the plaza and muster points, the phase and timers, and its companies. save writes each
 * field under a fixed key, nests one compound per company and adds an approach compound only when
 * one is set. load reads the same keys back, keeping a field's default or a stated fallback where
 * a key is absent. Each Company uses its own save and load, which Siege.save and Siege.load call
 * once per list entry.
 */
package com.draroza.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;

/**
 * A siege of one foe's seat: who leads it, where the plaza and muster lie, its phase and its companies. Saved to and
 * loaded from NBT.
 */
public final class Siege {

    public enum Phase {
        MUSTER("forming up"), BOMBARD("bombarding"), WAIT("waiting"), ASSAULT("assault"), HOLD("holding the square");

        public final String label;

        Phase(String label) {
            this.label = label;
        }
    }

    public java.util.UUID owner;
    public String ownerName = "", realmId = "", foeId = "", warId = "";
    public String seatKey = "", seatName = "";
    public boolean capital;
    public String dim = "minecraft:overworld";
    /**
     * lane starts at 16 and keeps that value when a loaded tag has no lane key, while seatY falls
     * back to py instead.
     */
    public int px, py, pz, seatY, lane = 16;
    public boolean fellBackAll;
    public boolean allIn;
    public double ax, az = 1;
    public int mx, my, mz;

    public Phase phase = Phase.MUSTER;
    /**
     * Transient and never written by save, so a loaded siege starts it at 0; quietSince and
     * soldiersSince below are also not written, so they load as 0 too.
     */
    public transient long noticeToldMs;
    public long startMs, phaseMs;
    public boolean signal;
    /**
     * -1 marks unset: load restores -1 when the key is missing, rather than the 0 a missing long
     * would read as.
     */
    public long lastGrip = -1;
    public long offlineSince;
    public boolean fell, contested;
    public long regroupUntil;
    public long quietSince;
    public long soldiersSince;

    public final List<Company> companies = new ArrayList<>();
    public Approach approach;

    public static final class Company {
        public java.util.UUID group;
        public String name = "";
        public Doctrine.Role role = Doctrine.Role.MAIN;
        public Formations.Kind form = Formations.Kind.LINE;
        public final List<java.util.UUID> members = new ArrayList<>();
        public int start, dead;
        public boolean fellBack, retreated, committed;
        public int slot;
        /**
         * at and placed are not written by Company.save, so after a reload at is null and placed
         * is empty.
         */
        public String at;
        public final Map<java.util.UUID, String> placed = new HashMap<>();

        /**
         * Clamped at zero so a dead count above start reads as none left: start 8 and dead 10 give
         * 0, not -2.
         */
        public int alive() {
            return Math.max(0, start - dead);
        }
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            if (group != null) t.m_128362_("group", group);
            t.m_128359_("name", name);
            t.m_128359_("role", role.name());
            t.m_128359_("form", form.id);
            // Each member UUID is wrapped in its own compound under the key u, because the list
            // holds tags; load unwraps them by that same key.
            net.minecraft.nbt.ListTag ms = new net.minecraft.nbt.ListTag();
            for (java.util.UUID m : members) {
                CompoundTag c = new CompoundTag();
                c.m_128362_("u", m);
                ms.add(c);
            }
            t.m_128365_("members", ms);
            t.m_128405_("start", start);
            t.m_128405_("dead", dead);
            t.m_128379_("fellBack", fellBack);
            t.m_128379_("retreated", retreated);
            t.m_128379_("committed", committed);
            t.m_128405_("slot", slot);
            return t;
        }
        static Company load(CompoundTag t) {
            Company c = new Company();
            // group is set only when a UUID is stored, matching save, which omits the key when
            // group is null.
            if (t.m_128403_("group")) c.group = t.m_128342_("group");
            c.name = t.m_128461_("name");
            c.role = Doctrine.named(Doctrine.Role.class, t.m_128461_("role"), Doctrine.Role.MAIN);
            c.form = Formations.Kind.of(t.m_128461_("form"));
            // Type 10 asks for a list of compounds; entries without a u key are skipped instead of
            // adding a null member.
            net.minecraft.nbt.ListTag ms = t.m_128437_("members", 10);
            for (int i = 0; i < ms.size(); i++)
                if (ms.m_128728_(i).m_128403_("u")) c.members.add(ms.m_128728_(i).m_128342_("u"));
            c.start = t.m_128451_("start");
            c.dead = t.m_128451_("dead");
            c.fellBack = t.m_128471_("fellBack");
            c.retreated = t.m_128471_("retreated");
            c.committed = t.m_128471_("committed");
            c.slot = t.m_128451_("slot");
            return c;
        }
    }

    public int alive() {
        int n = 0;
        // Retreated companies are left out entirely: with companies of 5 and 3 alive where the
        // second has retreated, the total is 5.
        for (Company c : companies) if (!(c.retreated)) n += c.alive();
        return n;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        if (owner != null) t.m_128362_("owner", owner);
        t.m_128359_("ownerName", ownerName);
        t.m_128359_("realm", realmId);
        t.m_128359_("foe", foeId);
        t.m_128359_("war", warId);
        t.m_128359_("seatKey", seatKey);
        t.m_128379_("capital", capital);
        t.m_128359_("seatName", seatName);
        t.m_128359_("dim", dim);
        // Plaza and muster coordinates are stored as three-int arrays; load takes them only when
        // the array has exactly three entries, otherwise the coordinates stay 0.
        t.m_128385_("plaza", new int[]{px, py, pz});
        t.m_128405_("seatY", seatY);
        t.m_128405_("lane", lane);
        t.m_128379_("fellBackAll", fellBackAll);
        t.m_128379_("allIn", allIn);
        t.m_128347_("ax", ax);
        t.m_128347_("az", az);
        t.m_128385_("muster", new int[]{mx, my, mz});
        t.m_128359_("phase", phase.name());
        t.m_128356_("startMs", startMs);
        t.m_128356_("phaseMs", phaseMs);
        t.m_128379_("signal", signal);
        t.m_128356_("lastGrip", lastGrip);
        t.m_128356_("offlineSince", offlineSince);
        t.m_128379_("fell", fell);
        t.m_128379_("contested", contested);
        t.m_128356_("regroupUntil", regroupUntil);
        net.minecraft.nbt.ListTag cs = new net.minecraft.nbt.ListTag();
        for (Company c : companies) cs.add(c.save());
        t.m_128365_("companies", cs);
        if (approach != null) t.m_128365_("approach", approach.save());
        return t;
    }

    public static Siege load(CompoundTag t) {
        Siege s = new Siege();
        if (t.m_128403_("owner")) s.owner = t.m_128342_("owner");
        s.ownerName = t.m_128461_("ownerName");
        s.realmId = t.m_128461_("realm");
        s.foeId = t.m_128461_("foe");
        s.warId = t.m_128461_("war");
        s.seatKey = t.m_128461_("seatKey");
        s.capital = t.m_128471_("capital");
        s.seatName = t.m_128461_("seatName");
        // When dim is absent, the overworld default is kept rather than the empty string getString
        // would give.
        if (t.m_128441_("dim")) s.dim = t.m_128461_("dim");
        int[] p = t.m_128465_("plaza");
        if (p.length == 3) {
            s.px = p[0];
            s.py = p[1];
            s.pz = p[2];
        }
        // A tag without seatY uses the plaza's y, so the seat sits at plaza height.
        s.seatY = t.m_128441_("seatY") ? t.m_128451_("seatY") : s.py;
        if (t.m_128441_("lane")) s.lane = t.m_128451_("lane");
        s.fellBackAll = t.m_128471_("fellBackAll");
        s.allIn = t.m_128471_("allIn");
        s.ax = t.m_128459_("ax");
        s.az = t.m_128459_("az");
        int[] m = t.m_128465_("muster");
        if (m.length == 3) {
            s.mx = m[0];
            s.my = m[1];
            s.mz = m[2];
        }
        // The stored enum name is resolved through Doctrine.named, with MUSTER passed as the
        // fallback.
        s.phase = Doctrine.named(Phase.class, t.m_128461_("phase"), Phase.MUSTER);
        s.startMs = t.m_128454_("startMs");
        s.phaseMs = t.m_128454_("phaseMs");
        s.signal = t.m_128471_("signal");
        s.lastGrip = t.m_128441_("lastGrip") ? t.m_128454_("lastGrip") : -1L;
        s.offlineSince = t.m_128454_("offlineSince");
        s.fell = t.m_128471_("fell");
        s.contested = t.m_128471_("contested");
        s.regroupUntil = t.m_128454_("regroupUntil");
        net.minecraft.nbt.ListTag cs = t.m_128437_("companies", 10);
        for (int i = 0; i < cs.size(); i++) s.companies.add(Company.load(cs.m_128728_(i)));
        // approach is read only when save wrote one; otherwise it stays null.
        if (t.m_128441_("approach")) s.approach = Approach.load(t.m_128469_("approach"));
        return s;
    }
}
