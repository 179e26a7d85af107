package com.draroza.war;

import net.minecraft.nbt.CompoundTag;

/** a call to arms from one realm to an ally, kept as NBT. */
public final class CallToArms {
    public String callerId;          // the realm that calls
    public String allyId;            // the realm called upon
    public int    side;              // the caller's side; a stored 0 loads as +1
    public long   calledMs;
    public long   expiresMs;

    public CallToArms() {}
    public CallToArms(String callerId, String allyId, int side, long calledMs, long expiresMs) {
        this.callerId = callerId; this.allyId = allyId; this.side = side;
        this.calledMs = calledMs; this.expiresMs = expiresMs;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // A null id is written as an empty string, so the tag always carries both keys.
        t.m_128359_("caller", callerId == null ? "" : callerId);
        t.m_128359_("ally", allyId == null ? "" : allyId);
        t.m_128405_("side", side);
        t.m_128356_("calledMs", calledMs);
        t.m_128356_("expiresMs", expiresMs);
        return t;
    }
    public static CallToArms load(CompoundTag t) {
        CallToArms c = new CallToArms();
        c.callerId = t.m_128461_("caller");
        c.allyId = t.m_128461_("ally");
        // Only 0 is rewritten; -1 and +1 come back as stored, so a saved 0 can never load as 0.
        c.side = t.m_128451_("side");
        if (c.side == 0) c.side = 1; // a missing side reads as +1
        c.calledMs = t.m_128454_("calledMs");
        c.expiresMs = t.m_128454_("expiresMs");
        return c;
    }
}
