package com.draroza.camps;

import com.draroza.Draroza;
import com.draroza.combat.GateBreach;
import com.draroza.core.RealmState;

/**
 * The camp gates. Works the portcullis gates of a camp: a gateway opens for the camp's recruits
 * passing through or heading for it, and for players the camp welcomes, and closes again once its
 * hold time has run out.
 *
 * Each camp's gates are read once from its prop list and kept by camp id, and its gateways are
 * worked out once.
 */
public final class CampGate {
    private CampGate() { }

    /**
     * Registry ids of the four portcullis states, closed, open and the two moving ones.
     */
    private static final String CLOSED   = "portcullises:wooden_portcullis";
    private static final String OPEN     = "portcullises:wooden_portcullis_open";
    private static final String OPENING  = "portcullises:wooden_portcullis_opening";
    private static final String CLOSING  = "portcullises:wooden_portcullis_closing";

    /** The gate state as the scanner stores it: the hash of its registry name. */
    private static final int H_CLOSED  = CLOSED.hashCode();
    private static final int H_OPEN    = OPEN.hashCode();
    private static final int H_OPENING = OPENING.hashCode();
    private static final int H_CLOSING = CLOSING.hashCode();
    private static final String PROC = "net.autumnly.portcullises.procedures.";

    public static boolean isGateHash(int h) {
        return h == H_CLOSED || h == H_OPEN || h == H_OPENING || h == H_CLOSING;
    }

    public static boolean isGateBlock(net.minecraft.world.level.block.state.BlockState st) {
        net.minecraft.resources.ResourceLocation id = net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(st.m_60734_());
        return id != null && isGateId(id.toString());
    }

    public static boolean isGateId(String id) {
        return CLOSED.equals(id) || OPEN.equals(id) || OPENING.equals(id) || CLOSING.equals(id);
    }

    /** packed gate blocks per camp, read once. */
    private static final java.util.Map<String, long[]> GATES = new java.util.HashMap<>();
    /** the gates worked out into separate gateways, since one camp can have a wall with two gates. */
    private static final java.util.Map<String, long[][]> GATEWAYS = new java.util.HashMap<>();
    /** per gateway of a camp, the moment after which it may close again. */
    private static final java.util.Map<String, long[]> HOLD = new java.util.HashMap<>();
    // resolved once; null forever if Portcullises is absent
    private static java.lang.reflect.Method openProc, closeProc;
    private static boolean resolved;

    /**
     * This does the same as invalidate.
     */
    public static void forget(String campId) {
        invalidate(campId);
    }

    public static void invalidate(String campId) {
        GATES.remove(campId);
        GATEWAYS.remove(campId);
        HOLD.remove(campId);
    }

    /**
     * Run one camp's gates for the present tick.
     */
    public static void sweep(net.minecraft.server.level.ServerLevel level, Camp c) {
        long[][] groups = gatewaysOf(c);
        if (groups.length == 0) return;
        long[] hold = HOLD.get(c.id);
        // A new array, all zeros, is made whenever the number of gateways changes, so gateways
        // with nobody near may close on this same tick.
        if (hold == null || hold.length != groups.length) HOLD.put(c.id, hold = new long[groups.length]);

        // the camp's living recruits
        java.util.List<com.talhanation.recruits.entities.AbstractRecruitEntity> men = new java.util.ArrayList<>();
        for (java.util.UUID u : c.ghosts) {
            net.minecraft.world.entity.Entity e = level.m_8791_(u);
            if (e instanceof com.talhanation.recruits.entities.AbstractRecruitEntity r && r.m_6084_()) men.add(r);
        }
        // This branch is taken only when the camp lists no recruit ids at all. Recruits that are
        // listed but dead or not loaded leave the gates under the normal open and close rule.
        if (c.ghosts.isEmpty()) {
            // a camp without recruits keeps its gates open
            for (long[] g : groups) drive(level, g, true);
            return;
        }
        long now = System.currentTimeMillis();
        for (int i = 0; i < groups.length; i++) {
            long[] g = groups[i];
            boolean occupied = false, heading = false;
            for (com.talhanation.recruits.entities.AbstractRecruitEntity r : men) {
                // A recruit already in the gateway settles it. The heading check runs only until
                // one recruit is found heading here.
                if (inGateway(r, g)) { occupied = true; break; }
                if (!heading && near(r, g) && heading(r, g)) heading = true;
            }
            // is something at THIS gate worth opening for? welcome it now, and say so once
            boolean shut = !fullyOpen(level, g);
            net.minecraft.server.level.ServerPlayer guest = guestAtGate(level, c, g);
            if (occupied || heading || guest != null) {
                if (guest != null && shut) welcomed(guest, c);
                // Every tick that something is present pushes the deadline forward, so the gate
                // closes GATE_HOLD_MS after the last of them has left.
                hold[i] = now + CampConfig.GATE_HOLD_MS;
                drive(level, g, true);
            } else if (now >= hold[i]) {
                // close only once the hold after the last of them has run out
                drive(level, g, false);
            }
        }
    }

    /**
     * Is this recruit on a path that runs through this gateway within the next few nodes? Decided
     * from the path it is actually following.
     */
    private static boolean heading(com.talhanation.recruits.entities.AbstractRecruitEntity r, long[] g) {
        net.minecraft.world.entity.ai.navigation.PathNavigation nav = r.m_21573_();
        if (nav.m_26571_()) return false;
        net.minecraft.world.level.pathfinder.Path path = nav.m_26570_();
        if (path == null) return false;
        // The window starts at the path's next node and spans GATE_LOOK_AHEAD nodes, cut at the
        // path's end. With next node 3, a look-ahead of 5 and a 6-node path, only nodes 3 to 5 are
        // checked.
        int from = Math.max(0, path.m_77399_()), to = Math.min(path.m_77398_(), from + CampConfig.GATE_LOOK_AHEAD);
        for (int i = from; i < to; i++) {
            net.minecraft.world.level.pathfinder.Node n = path.m_77375_(i);
            for (long pp : g) {
                net.minecraft.core.BlockPos q = net.minecraft.core.BlockPos.m_122022_(pp);
                // A node counts when it is in the gate block's column, from one below the gate
                // block's y to two above it.
                if (n.f_77271_ == q.m_123341_() && n.f_77273_ == q.m_123343_()
                        && n.f_77272_ >= q.m_123342_() - 1 && n.f_77272_ <= q.m_123342_() + 2) return true;
            }
        }
        return false;
    }

    private static boolean inGateway(net.minecraft.world.entity.Entity e, long[] g) {
        for (long pp : g) {
            net.minecraft.core.BlockPos q = net.minecraft.core.BlockPos.m_122022_(pp);
            if (e.m_146903_() == q.m_123341_() && e.m_146907_() == q.m_123343_()
                    && e.m_146904_() >= q.m_123342_() - 1 && e.m_146904_() <= q.m_123342_() + 2) return true;
        }
        return false;
    }

    private static boolean near(net.minecraft.world.entity.Entity e, long[] g) {
        // The radius is squared in long. With GATE_NEAR 6 the limit is 36, so dx=3 and dz=5 (34)
        // is near.
        long r2 = (long) CampConfig.GATE_NEAR * CampConfig.GATE_NEAR;
        for (long pp : g) {
            net.minecraft.core.BlockPos q = net.minecraft.core.BlockPos.m_122022_(pp);
            long dx = e.m_146903_() - q.m_123341_(), dz = e.m_146907_() - q.m_123343_();
            // The height must also be within 4 blocks of the gate block.
            if (dx * dx + dz * dz <= r2 && Math.abs(e.m_146904_() - q.m_123342_()) <= 4) return true;
        }
        return false;
    }

    /** When each player was last "welcomed" - so standing at a gate does not message every second. */
    private static final java.util.Map<java.util.UUID, Long> WELCOMED = new java.util.HashMap<>();
    private static final long WELCOME_MS = 30_000L;

    /**
     * Say something once, to a player, when the gate opens for them. Throttled so standing at a gate
     * does not spam the action bar, and worded by whether the camp was born hostile.
     */
    private static void welcomed(net.minecraft.server.level.ServerPlayer p, Camp c) {
        long now = System.currentTimeMillis();
        Long last = WELCOMED.get(p.m_20148_());
        // Each player is messaged at most once per WELCOME_MS. forgetPlayer clears the entry.
        if (last != null && now - last < WELCOME_MS) return;
        WELCOMED.put(p.m_20148_(), now);
        p.m_5661_(net.minecraft.network.chat.Component.m_237113_(c.bornHostile
                ? "\u00a76The brigands of \u00a7f" + c.name + "\u00a76 let you pass."
                : "\u00a7aThe watch at \u00a7f" + c.name + "\u00a7a raises the gate for you."), true);
    }

    public static void forgetPlayer(java.util.UUID player) { WELCOMED.remove(player); }

    /**
     * The first living player, not in creative or spectator mode, near this gateway whom the camp
     * welcomes, or null. Camp state is only pulled out of the server when a player is actually near.
     */
    private static net.minecraft.server.level.ServerPlayer guestAtGate(net.minecraft.server.level.ServerLevel level,
                                                 Camp c, long[] gates) {
        CampState cs = null; RealmState rs = null;
        for (net.minecraft.server.level.ServerPlayer p : level.m_6907_()) {
            if (!p.m_6084_() || p.m_7500_() || p.m_5833_()) continue;
            if (!near(p, gates)) continue;
            // Camp and realm state are fetched only once a player is near, and at most once per
            // call.
            if (cs == null) {
                net.minecraft.server.MinecraftServer server = level.m_7654_();
                // Without a server nobody can be welcomed.
                if (server == null) return null;
                cs = CampState.get(server);
                rs = RealmState.get(server);
            }
            if (CampWelcome.welcome(cs, rs, c, p)) return p;
        }
        return null;
    }

    /** Flips the settled gate blocks toward open or shut; true when it flipped any. */
    public static boolean drive(net.minecraft.server.level.ServerLevel level, long[] gates, boolean open) {
        if (!resolve()) return false;
        boolean acted = false;
        for (long pp : gates) {
            net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.m_122022_(pp);
            if (!level.m_46749_(p)) continue;  // skip positions that are not loaded
            net.minecraft.world.level.block.state.BlockState st = level.m_8055_(p);
            net.minecraft.resources.ResourceLocation id =
                net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(st.m_60734_());
            if (id == null) continue;
            // acting on an animating gate would just fight it, so only flip the settled states
            String s = id.toString();
            // Only a settled block is acted on. Opening starts only from CLOSED, closing only from
            // OPEN, and the OPENING and CLOSING states are always skipped.
            if (open ? !CLOSED.equals(s) : !OPEN.equals(s)) continue;
            try {
                (open ? openProc : closeProc).invoke(null, level, p.m_123341_() + 0.0, p.m_123342_() + 0.0, p.m_123343_() + 0.0);
                acted = true;
            } catch (Throwable t) {
                // A failed call is logged at debug level only, and the other blocks are still
                // tried.
                Draroza.LOGGER.debug("[Draroza] camp gate call failed at {}: {}", p, t.toString());
            }
        }
        return acted;
    }

    private static boolean resolve() {
        // The lookup runs only once per run of the game. A failure is never retried, and
        // invalidate does not reset it.
        if (resolved) return openProc != null && closeProc != null;
        resolved = true;
        try {
            // Opening calls the procedure for clicking the closed block, and closing calls the one
            // for clicking the open block, so each call flips a gate as a right-click would.
            Class<?> openCls = Class.forName(PROC + "WoodenPortcullisOnBlockRightClickedProcedure");
            Class<?> closeCls = Class.forName(PROC + "WoodenPortcullisOpenOnBlockRightClickedProcedure");
            openProc = openCls.getMethod("execute", net.minecraft.world.level.LevelAccessor.class,
                double.class, double.class, double.class);
            closeProc = closeCls.getMethod("execute", net.minecraft.world.level.LevelAccessor.class,
                double.class, double.class, double.class);
            Draroza.LOGGER.info("[Draroza] camp gates: Portcullises found, camps will work their gates");
        } catch (Throwable t) {
            // Both are cleared so that a pair where only one was found is never used.
            closeProc = null; openProc = null;
            Draroza.LOGGER.info("[Draroza] camp gates: Portcullises not present, gates stay as built");
        }
        return openProc != null && closeProc != null;
    }

    /**
     * Put back any of this camp's gate that is missing by writing the closed portcullis block back
     * into the logged position, where that spot is empty or replaceable. Idempotent: a gate block still
     * standing is left alone, so a closed gate stays closed.
     */
    public static void rehang(net.minecraft.server.level.ServerLevel level, Camp c) {
        long[] gates = gatesOf(c);
        // durability: heal what a besieger wore down before re-hanging what is actually gone
        GateBreach.heal(level.m_46472_().m_135782_().toString(), gates);

        if (gates.length == 0) return;
        net.minecraft.world.level.block.Block wood = net.minecraft.core.registries.BuiltInRegistries.f_256975_
            .m_7745_(new net.minecraft.resources.ResourceLocation(CLOSED));
        // Either result means the closed portcullis id did not resolve.
        if (wood == null || wood == net.minecraft.world.level.block.Blocks.f_50016_) {
            return; // Portcullises not installed: leave the gap as the builder set it, nothing to hang
        }
        int put = 0;
        for (long pp : gates) {
            net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.m_122022_(pp);
            if (!level.m_46749_(p)) continue;
            net.minecraft.world.level.block.state.BlockState cur = level.m_8055_(p);
            if (isGateBlock(cur)) continue;               // still hung (or mid-swing): leave it
            if (cur.m_60795_() || cur.m_247087_()) {      // empty or replaceable: put the leaves back
                // Flag 3 notifies neighbours and sends the change to clients.
                level.m_7731_(p, wood.m_49966_(), 3);
                put++;
            }                                             // something else solid stands there: not ours to overwrite
        }
        if (put > 0) {
            // The next sweep starts from zeroed timers, so the rehung gate may close at once if
            // nothing is near.
            HOLD.remove(c.id); // reset the hold timers of the rehung gate
            Draroza.LOGGER.info("[Draroza] {} rehung {} leaf/leaves of its gate", c.name, put);
        }
    }

    public static long[] positions(Camp c) {
        return gatesOf(c);
    }

    public static boolean isOpenBlock(net.minecraft.world.level.block.state.BlockState st) {
        net.minecraft.resources.ResourceLocation id =
            net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(st.m_60734_());
        return id != null && OPEN.equals(id.toString());
    }

    /** Every gate block is in the open state? (a gate of zero blocks counts as open). */
    public static boolean fullyOpen(net.minecraft.server.level.ServerLevel level, long[] gates) {
        if (gates.length == 0) return true;
        for (long pp : gates) {
            net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.m_122022_(pp);
            // An unloaded gate block counts as shut.
            if (!level.m_46749_(p)) return false;       // can't see it open - treat as shut, be cautious
            if (!isOpenBlock(level.m_8055_(p))) return false;
        }
        return true;
    }

    /** One camp's gateways (its gate blocks grouped by connection), worked out once. */
    private static long[][] gatewaysOf(Camp c) {
        // Cached per camp id. invalidate must be called when a camp's props change, or stale
        // gateways stay in use.
        long[][] cached = GATEWAYS.get(c.id);
        if (cached != null) return cached;
        // group the gate blocks by connection, so two doorways do not read as one path
        java.util.List<java.util.List<Long>> groups = new java.util.ArrayList<>();
        for (long pp : gatesOf(c)) {
            net.minecraft.core.BlockPos p = net.minecraft.core.BlockPos.m_122022_(pp);
            java.util.List<Long> into = null;
            for (java.util.Iterator<java.util.List<Long>> it = groups.iterator(); it.hasNext(); ) {
                java.util.List<Long> g = it.next();
                // A block that touches several groups merges them into the first one. With blocks
                // at x=0 and x=2 already in two groups, a block at x=1 joins all three into one
                // gateway.
                if (!touches(g, p)) continue;
                if (into == null) into = g;
                else { into.addAll(g); it.remove(); }
            }
            if (into == null) { into = new java.util.ArrayList<>(); groups.add(into); }
            into.add(pp);
        }
        long[][] out = new long[groups.size()][];
        for (int i = 0; i < out.length; i++) {
            java.util.List<Long> g = groups.get(i);
            out[i] = new long[g.size()];
            for (int j = 0; j < out[i].length; j++) out[i][j] = g.get(j);
        }
        GATEWAYS.put(c.id, out);
        if (out.length > 1) Draroza.LOGGER.info("[Draroza] camp {} has {} separate gateways", c.id, out.length);
        return out;
    }

    private static boolean touches(java.util.List<Long> group, net.minecraft.core.BlockPos p) {
        for (long pp : group) {
            net.minecraft.core.BlockPos q = net.minecraft.core.BlockPos.m_122022_(pp);
            // Diagonal neighbours count too: any block within one step on every axis.
            if (Math.abs(q.m_123341_() - p.m_123341_()) <= 1
                    && Math.abs(q.m_123342_() - p.m_123342_()) <= 1
                    && Math.abs(q.m_123343_() - p.m_123343_()) <= 1) return true;
        }
        return false;
    }

    /**
     * Is this block one of the gate blocks of a built camp in this dimension, within 64 blocks of the
     * camp's centre?
     */
    public static boolean isCampGate(net.minecraft.server.MinecraftServer server, String dim, net.minecraft.core.BlockPos pos) {
        CampState cs = CampState.get(server);
        // This works only because the prop list stores positions in this same packed form.
        long key = pos.m_121878_();
        for (Camp c : cs.camps.values()) {
            if (!c.built || !c.dimension.equals(dim)) continue;
            // Only camps whose centre is within 64 blocks on x and z are searched, so a gate block
            // further out never matches.
            if (Math.abs(pos.m_123341_() - c.x) > 64 || Math.abs(pos.m_123343_() - c.z) > 64) continue;
            for (long g : gatesOf(c)) if (g == key) return true;
        }
        return false;
    }

    /**
     * One camp's gate blocks, read once from its prop list.
     */
    private static long[] gatesOf(Camp c) {
        long[] cached = GATES.get(c.id);
        if (cached != null) return cached;
        java.util.List<Long> found = new java.util.ArrayList<>();
        for (long[] p : c.props) {
            // The prop list stores the block's name hash, so a prop whose name has the same hash
            // as one of the four states is also taken as a gate.
            int h = (int) p[1];
            // every state the gate runs through, open, closed and moving
            if (h != H_CLOSED && h != H_OPEN && h != H_OPENING && h != H_CLOSING) continue;
            found.add(p[0]);
        }
        long[] out = new long[found.size()];
        for (int i = 0; i < out.length; i++) out[i] = found.get(i);
        GATES.put(c.id, out);
        if (out.length > 0) Draroza.LOGGER.info("[Draroza] camp {} has a gate: {} portcullis blocks", c.id, out.length);
        return out;
    }
}
