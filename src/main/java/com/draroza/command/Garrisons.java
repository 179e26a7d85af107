package com.draroza.command;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;
import com.draroza.claims.Actors;
import com.draroza.claims.Fiefs;
import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.diplomacy.Diplomacy;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;
import com.draroza.realm.Settlement;
import com.draroza.recruits.RecruitDiplomacy;
import com.draroza.recruits.StrategicFire;
import com.draroza.war.WarObjectives;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * GARRISONS: guard posts on a spot, and garrisons that keep a
 * settlement's whole fief.
 * <ul>
 *   <li>Some hold the seat itself, in a ring around the centre.</li>
 *   <li>Some stand at the fief's edges; the rest walk its border.</li>
 *   <li>They fight on contact, chase a short way, then return to their
 *       spot.</li>
 *   <li>A foe inside the fief raises the hue, and the nearest spare men
 *       turn out against him.</li>
 * </ul>
 */
public final class Garrisons {

    /** Waypoints on the ring a plain post's walkers tread. */
    private static final int WAYPOINTS = 8;
    /** A man still working towards a waypoint after this long is moved on. */
    private static final long LEG_MS = 25_000;
    /** Inside this of a waypoint, the man counts as there. */
    private static final double ARRIVED = 3.0;
    /** How long an attacker of a post's man stays marked as a target. */
    private static final long MARK_MS = 60_000;
    /** How far inside the fief's edge the border route runs. */
    private static final int EDGE_INSET = 8;
    /** Blocks between points of the border route. */
    private static final int SPACING = 24;
    /** How near a foe a gate sentry must be to answer the hue. */
    private static final int GATE_REACH = 32;
    /** Foes within this of a band's first member join that band. */
    private static final int BAND = 16;
    /** Foes deeper than this below the surface are ignored. */
    private static final int SURFACE_BAND = 16;
    /** How long the bell keeps ringing after an enemy is seen on the square. */
    private static final long BELL_HOLD_MS = 20_000;
    /** Least time between two hue messages about the same foe. */
    private static final long HUE_NAG_MS = 60_000;
    /** Least time between two bell messages. */
    private static final long BELL_NAG_MS = 30_000;

    private Garrisons() {}

    /**
     * Post companies at the block looked at, else where the player
     * stands. Returns the message to show.
     */
    public static String post(ServerPlayer p, List<UUID> groups) {
        CommandState cs = CommandState.get(p.f_8924_);
        BlockPos look = StrategicFire.lookBlock(p, 64);
        BlockPos at = look != null ? look.m_7494_() : p.m_20183_();
        List<UUID> used = new ArrayList<>();
        List<AbstractRecruitEntity> men = new ArrayList<>();
        for (UUID g : groups) {
            List<AbstractRecruitEntity> list = Orders.own(p, g, DrarozaConfig.CMD_REACH);
            if (list.isEmpty()) continue;
            used.add(g);
            men.addAll(list);
        }
        if (men.isEmpty()) return "\u00a7cNone of those companies has men within reach.";
        Set<UUID> taking = new HashSet<>();
        for (AbstractRecruitEntity r : men) taking.add(r.m_20148_());
        // A post made up only of the men being taken does not count.
        long mine = cs.posts.values().stream().filter(x ->
            p.m_20148_().equals(x.owner) && !taking.containsAll(x.members.keySet())).count();
        if (mine >= DrarozaConfig.POST_MAX) {
            return "\u00a7cYou already keep " + DrarozaConfig.POST_MAX
                    + " posts. \u00a77Recall one on the Garrison page first.";
        }
        // Release runs only after the cap check, so a refused order leaves every man where he was.
        CommandService.release(p.f_8924_, cs, taking);
        Orders.stopFormationFollow(p, used);
        Post post = new Post();
        post.id = freshId(cs);
        post.owner = p.m_20148_();
        post.ownerName = p.m_36316_().getName();
        post.groups.addAll(used);
        post.name = CommandService.names(used);
        post.dim = p.m_9236_().m_46472_().m_135782_().toString();
        post.x = at.m_123341_();
        post.y = at.m_123342_();
        post.z = at.m_123343_();
        post.created = System.currentTimeMillis();
        for (AbstractRecruitEntity r : men) {
            post.members.put(r.m_20148_(), r.getGroup());
            // The "post:" tag is how onHurt and onDeath find the man's post.
            Orders.tag(r, "post:" + post.id);
        }
        cs.posts.put(post.id, post);
        cs.m_77762_();
        Plan plan = cs.plan(p.m_20148_());
        watch(p.m_284548_(), RealmState.get(p.f_8924_), plan, post, System.currentTimeMillis(), true);
        return "\u00a7a" + post.name + " \u00a77(" + men.size() + " men) now keep watch at \u00a7f"
                + at.m_123341_() + ", " + at.m_123342_() + ", " + at.m_123343_()
                + "\u00a77, a " + plan.ring + "-block ring.";
    }

    /**
     * The fief a player means: the one his gaze rests on, else the one
     * he stands in, if it is of his realm. On failure {@code why[0]}
     * names the reason and the result is null.
     */
    static Fiefs.Seat fiefTarget(ServerPlayer p, RealmState st, String[] why) {
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) {
            why[0] = "You serve no realm, so you hold no fief."; return null;
        }
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        BlockPos look = StrategicFire.lookBlock(p, 64);
        List<BlockPos> tries = new ArrayList<>();
        if (look != null) tries.add(look);
        tries.add(p.m_20183_());
        // Gaze comes first, then feet; the first that lands in one of the realm's fiefs wins.
        for (BlockPos at : tries) {
            // The >> 4 floors, so x = -1 is chunk -1, not 0.
            int cx = at.m_123341_() >> 4, cz = at.m_123343_() >> 4;
            Fiefs.Seat s = Fiefs.seatAt(mine, dim, cx, cz);
            if (s != null && Fiefs.inFief(st, mine, s, dim, cx, cz)) return s;
        }
        // Say why: another realm's land, claimed land that is no fief, or nothing at all.
        Realm owner = RealmClaims.owner(st, dim,
                p.m_20183_().m_123341_() >> 4, p.m_20183_().m_123343_() >> 4);
        if (owner != null && !owner.id.equals(mine.id)) {
            why[0] = "That is " + owner.displayName + "'s land.";
        } else if (owner != null) {
            why[0] = "That is claimed land, not a fief. Use Guard to keep a spot there.";
        } else {
            why[0] = "Stand in, or look at, one of your realm's fiefs: the capital's or a town's.";
        }
        return null;
    }

    /** Why garrisoning {@code seat} is refused to this player, or null. */
    static String garrisonDenied(ServerPlayer p, RealmState st, Fiefs.Seat seat) {
        return fiefDenied(p, st, seat, "Garrisoning " + seat.name());
    }

    /**
     * Why the keeping of a fief is denied, with the {@code act} named in the
     * text, or null. A man holding the towns power may keep any fief his
     * realm rules; a town's steward may keep that town's fief.
     */
    static String fiefDenied(ServerPlayer p, RealmState st, Fiefs.Seat seat, String act) {
        Realm mine = st.realmOf(p.m_20148_());
        if (mine == null) return "You serve no realm, so you hold no fief.";
        // The towns power covers every fief; the capital is kept only by it.
        if (Realms.can(mine, p.m_20148_(), "towns")) return null;
        if (seat.capital()) return act + " needs the realm's towns power.";
        for (Settlement t : mine.settlements) {
            // The steward is the governor of the settlement whose chunk is the seat's chunk.
            if (t != null && seat.dim().equals(t.dimension)
                    && t.chunkX == seat.cx() && t.chunkZ == seat.cz()) {
                return p.m_20148_().equals(t.governorUuid) ? null
                        : act + " needs the realm's towns power, or being its steward.";
            }
        }
        return act + " needs the realm's towns power.";
    }

    /**
     * What a garrison order here would do, or why it cannot;
     * {@code ok[0]} tells whether it can.
     */
    static String garrisonPreview(ServerPlayer p, boolean[] ok) {
        String[] why = {""};
        RealmState st = RealmState.get(p.f_8924_);
        Fiefs.Seat s = fiefTarget(p, st, why);
        if (s != null) {
            String denied = garrisonDenied(p, st, s);
            if (denied != null) { ok[0] = false; return denied; }
        }
        ok[0] = s != null;
        if (s == null) return why[0];
        Post have = garrisonOf(CommandState.get(p.f_8924_), p.m_20148_(), s.key());
        // Example: radius 2 gives a 5x5 fief.
        int side = 2 * s.radius() + 1;
        return have != null
                ? "Reinforce the garrison of " + s.name() + " (" + have.members.size() + " men)"
                : "Garrison " + s.name() + (s.capital() ? " (your capital)" : "")
                        + ", a fief of " + side + "x" + side + " chunks";
    }

    /** The fief garrison you keep for one seat, if any. */
    private static Post garrisonOf(CommandState cs, UUID owner, String seatKey) {
        for (Post x : cs.posts.values()) {
            if (x.fief() && owner.equals(x.owner) && seatKey.equals(x.seatKey)) return x;
        }
        return null;
    }

    /**
     * Guard a whole fief: a ring on the centre, men at the edges, a
     * walking patrol over the border. Calling this on a seat already
     * garrisoned reinforces it rather than opening a second: the named
     * groups join the same post.
     *
     * @return the message to show
     */
    public static String garrison(ServerPlayer p, List<UUID> groups) {
        CommandState cs = CommandState.get(p.f_8924_);
        RealmState st = RealmState.get(p.f_8924_);
        String[] why = {""};
        Fiefs.Seat seat = fiefTarget(p, st, why);
        if (seat == null) return "\u00a7c" + why[0];
        String denied = garrisonDenied(p, st, seat);
        if (denied != null) return "\u00a7c" + denied;
        List<UUID> used = new ArrayList<>();
        List<AbstractRecruitEntity> men = new ArrayList<>();
        for (UUID g : groups) {
            List<AbstractRecruitEntity> list = Orders.own(p, g, DrarozaConfig.CMD_REACH);
            if (list.isEmpty()) continue;
            used.add(g);
            men.addAll(list);
        }
        if (men.isEmpty()) return "\u00a7cNone of those companies has men within reach.";
        // An existing garrison of this seat keeps its men; only the others
        // are taken to reinforce it.
        Post have = garrisonOf(cs, p.m_20148_(), seat.key());
        Set<UUID> taking = new HashSet<>();
        for (AbstractRecruitEntity r : men) {
            // Men already in this garrison are left out of taking, so release does not strip them
            // from it.
            if (have != null && have.members.containsKey(r.m_20148_())) continue;
            taking.add(r.m_20148_());
        }
        if (have != null && taking.isEmpty()) {
            return "\u00a77They already garrison \u00a7f" + seat.name() + "\u00a77.";
        }
        // A reinforcement opens no new post, so it is not held to POST_MAX.
        if (have == null) {
            long mine = cs.posts.values().stream().filter(x ->
                p.m_20148_().equals(x.owner) && !taking.containsAll(x.members.keySet())).count();
            if (mine >= DrarozaConfig.POST_MAX) {
                return "\u00a7cYou already keep " + DrarozaConfig.POST_MAX
                        + " posts and garrisons. \u00a77Recall one on the Garrison page first.";
            }
        }
        CommandService.release(p.f_8924_, cs, taking);
        Orders.stopFormationFollow(p, used);
        Post post = have;
        if (post == null) {
            post = new Post();
            post.id = freshId(cs);
            post.owner = p.m_20148_();
            post.ownerName = p.m_36316_().getName();
            post.kind = "fief";
            post.seatKey = seat.key();
            post.dim = seat.dim();
            post.x = seat.bx();
            post.z = seat.bz();
            // Integer.MIN_VALUE from by() means no known height; the stand height is then found
            // from the player's position.
            post.y = seat.by() != Integer.MIN_VALUE ? seat.by()
                    : Orders.standY(p.m_284548_(), seat.bx(), seat.bz(), p.m_146904_());
            post.created = System.currentTimeMillis();
            cs.posts.put(post.id, post);
        }
        post.seatName = seat.name();
        post.realmId = st.playerRealm.getOrDefault(p.m_20148_(), "");
        for (AbstractRecruitEntity r : men) {
            if (!taking.contains(r.m_20148_())) continue;
            post.members.put(r.m_20148_(), r.getGroup());
            Orders.tag(r, "post:" + post.id);
        }
        for (UUID g : used) if (!post.groups.contains(g)) post.groups.add(g);
        post.name = CommandService.names(post.groups);
        cs.m_77762_();
        watch(p.m_284548_(), st, cs.plan(p.m_20148_()), post, System.currentTimeMillis(), true);
        int side = 2 * seat.radius() + 1;
        if (have != null) {
            return "\u00a7a" + CommandService.names(used) + "\u00a77 join the garrison of \u00a7f"
                    + seat.name() + "\u00a77 (now " + post.members.size() + " men).";
        }
        return "\u00a7a" + post.name + " \u00a77(" + post.members.size() + " men) now garrison \u00a7f"
                + seat.name() + "\u00a77: " + side + "x" + side + " chunks \u2014 " + post.nSeat
                + " at the town centre, " + post.nGate + " at the edges, " + post.nWalk
                + " walking the border.";
    }

    /** Stand a post or garrison down, if it is the player's. */
    public static void recall(ServerPlayer p, String id) {
        CommandState cs = CommandState.get(p.f_8924_);
        Post post = cs.posts.get(id);
        if (post == null || !p.m_20148_().equals(post.owner)) return;
        dismiss(p.f_8924_, cs, post, p);
        p.m_5661_(Component.m_237113_(
                "\u00a77" + post.name + " stand down from their post."), true);
    }

    /** Stand every loaded man of the post down; the post struck. */
    static void dismiss(MinecraftServer server, CommandState cs, Post post,
            ServerPlayer owner) {
        ServerLevel level = Orders.level(server, post.dim);
        for (UUID m : post.members.keySet()) {
            AbstractRecruitEntity r = Orders.find(level, m);
            if (r == null) continue;
            standDown(r, owner);
        }
        cs.posts.remove(post.id);
        cs.m_77762_();
    }

    /**
     * End one man's post: untag him, break ranks, stop his volley, and
     * have him follow the owner if he is near, else hold where he stands.
     */
    static void standDown(AbstractRecruitEntity r, ServerPlayer owner) {
        Orders.untag(r);
        Orders.holdRanks(r, false);
        Sieges.stopVolley(r);
        // He follows only an owner in the same level within the 96 * 96 bound; otherwise he holds
        // where he stands.
        if (owner != null && owner.m_9236_() == r.m_9236_()
                && owner.m_20280_(r) < 96 * 96) Orders.follow(r);
        else Orders.hold(r, r.m_20182_());
    }

    /**
     * Strip {@code men} from whatever post holds them: untagged and out of
     * the roll. A post left with nobody is struck; a post with survivors
     * keeps patrolling under what remains.
     */
    static void release(MinecraftServer server, CommandState cs, Set<UUID> men) {
        // A copy is looped over because empty posts are removed along the way.
        for (Post post : new ArrayList<>(cs.posts.values())) {
            ServerLevel level = Orders.level(server, post.dim);
            boolean touched = false;
            Iterator<UUID> it = post.members.keySet().iterator();
            while (it.hasNext()) {
                UUID m = it.next();
                if (!men.contains(m)) continue;
                AbstractRecruitEntity r = Orders.find(level, m);
                if (r != null) Orders.untag(r);
                // Removing through the iterator is what allows dropping members while walking the
                // roll.
                it.remove();
                forget(post, m);
                touched = true;
            }
            if (!touched) continue;
            if (post.members.isEmpty()) {
                cs.posts.remove(post.id);
            } else {
                regroup(post);
            }
            cs.m_77762_();
        }
    }

    /** Make a garrison's bookkeeping forget one man entirely. */
    private static void forget(Post post, UUID m) {
        post.walkState.remove(m);
        post.shieldsDown.remove(m);
        post.duty.remove(m);
        post.leg.remove(m);
        post.legSince.remove(m);
        post.respond.remove(m);
        post.respondSince.remove(m);
        post.role.remove(m);
    }

    /** Rebuild the post's group list from who actually still serves it. */
    private static void regroup(Post post) {
        post.groups.clear();
        // A group whose men have all gone drops out of the list and the name.
        for (UUID g : post.members.values()) {
            if (g != null && !post.groups.contains(g)) post.groups.add(g);
        }
        post.name = CommandService.names(post.groups);
    }

    /** Open a new post at {@code at} for an already chosen set of men. */
    static void adopt(MinecraftServer server, CommandState cs, UUID owner, String ownerName,
            String dim, BlockPos at, Map<UUID, UUID> men, List<UUID> groups) {
        Post post = new Post();
        post.id = freshId(cs);
        post.owner = owner;
        post.ownerName = ownerName;
        post.groups.addAll(groups);
        post.name = CommandService.names(groups);
        post.dim = dim;
        post.x = at.m_123341_();
        post.y = at.m_123342_();
        post.z = at.m_123343_();
        post.created = System.currentTimeMillis();
        post.members.putAll(men);
        cs.posts.put(post.id, post);
        cs.m_77762_();
        ServerLevel level = Orders.level(server, dim);
        // With no such level the post is still saved, but its men are neither tagged nor set to
        // watch.
        if (level == null) return;
        for (UUID m : men.keySet()) {
            AbstractRecruitEntity r = Orders.find(level, m);
            if (r != null) { Orders.tag(r, "post:" + post.id); Sieges.stopVolley(r); }
        }
        watch(level, RealmState.get(server), cs.plan(owner), post, System.currentTimeMillis(), true);
    }

    /** A post id not in use, short enough to tell apart on a page. */
    private static String freshId(CommandState cs) {
        String id;
        // Eight hex characters of a random UUID, retried until unused.
        do { id = UUID.randomUUID().toString().substring(0, 8); } while (cs.posts.containsKey(id));
        return id;
    }

    /* ---------------- the sweep ---------------- */

    /**
     * Walk every garrison one slow step. Called from the command tick.
     * A post whose members have all gone is struck, and its owner told
     * if he is online.
     */
    static void tick(MinecraftServer server, CommandState cs, long now) {
        if (cs.posts.isEmpty()) return;
        RealmState st = RealmState.get(server);
        // The posts are copied because dismiss and the empty-roll check remove posts during the
        // loop.
        for (Post post : new ArrayList<>(cs.posts.values())) {
            ServerLevel level = Orders.level(server, post.dim);
            if (level == null) continue;
            if (post.fief()) {
                // Lose the fief and the garrison stands down with it;
                // the owner is told if he is online.
                if (Fiefs.seatByKey(st.realmOf(post.owner), post.seatKey) == null
                        && post.lost == null) {
                    // lost is set once and kept; watchFief may set it too, and this tick then
                    // stands the post down.
                    post.lost = (post.seatName.isEmpty() ? "That fief" : post.seatName)
                            + " is no longer your realm's";
                }
                if (post.lost != null) {
                    ServerPlayer owner = server.m_6846_().m_11259_(post.owner);
                    dismiss(server, cs, post, owner);
                    if (owner != null) {
                        owner.m_213846_(Component.m_237113_(
                                "\u00a77" + post.lost + ". Its garrison stands down."));
                    }
                    continue;
                }
                // Skip while none of its men is loaded.
                boolean any = false;
                for (UUID m : post.members.keySet()) {
                    if (level.m_8791_(m) != null) { any = true; break; }
                }
                // With none of its men loaded, a garrison is not swept and its roll stays
                // untouched.
                if (!any) continue;
            } else if (!level.m_46749_(new BlockPos(post.x, post.y, post.z))) {
                continue;   // the post's spot is not loaded
            }
            // A failure in one post is logged at debug level and does not stop the others; the
            // empty-roll check below still runs.
            try {
                if (watch(level, st, cs.plan(post.owner), post, now, false)) cs.m_77762_();
            } catch (Throwable t) {
                Draroza.LOGGER.debug(
                        "[Draroza] guard post {} failed a sweep: {}", post.id, t.toString());
            }
            if (post.members.isEmpty()) {
                cs.posts.remove(post.id);
                cs.m_77762_();
                ServerPlayer owner = server.m_6846_().m_11259_(post.owner);
                if (owner != null) owner.m_213846_(Component.m_237113_(post.fief()
                        ? "\u00a77Nobody is left of the garrison of \u00a7f" + post.seatName + "\u00a77."
                        : "\u00a77Nobody is left of the watch at \u00a7f" + post.x + ", " + post.z
                        + "\u00a77. The post is struck."));
            }
        }
    }

    /**
     * One step's worth of orders for a whole post. Returns true if the
     * member set shrank, so the caller can save.
     */
    static boolean watch(ServerLevel level, RealmState st, Plan plan, Post post, long now, boolean fresh) {
        boolean changed = false;
        // Gather the living; drop the dead, the claimed and those who left the hold.
        List<AbstractRecruitEntity> men = new ArrayList<>();
        Iterator<Map.Entry<UUID, UUID>> it = post.members.entrySet().iterator();
        while (it.hasNext()) {
            UUID id = it.next().getKey();
            Entity e = level.m_8791_(id);
            // An unloaded or dead man keeps his place on the roll; onDeath or a later sweep
            // settles him.
            if (e == null) continue;   // unloaded or dead: leave the slot, find out later
            if (e instanceof AbstractRecruitEntity r
                    && r.m_6084_() && post.owner.equals(r.getOwnerUUID())
                    // Still on the hold we gave, unless just posted.
                    && (fresh || r.getFollowState() == 3)) {
                men.add(r);
            } else {
                if (e instanceof AbstractRecruitEntity o) Orders.untag(o);
                it.remove();
                forget(post, id);
                changed = true;
            }
        }
        // Expired marks are cleared first, so hostile() and the gathering below see only live
        // ones.
        post.marks.values().removeIf(until -> until <= now);
        if (changed && !post.members.isEmpty()) regroup(post);
        if (post.fief()) return watchFief(level, st, plan, post, men, now, fresh) || changed;
        if (men.isEmpty()) return changed;
        // Sorting by id keeps each man in the same sentry slot or walker lane across sweeps.
        men.sort(Comparator.comparing(Entity::m_20148_));
        int n = men.size();
        // Rounds is the share of men who walk; the rest stand sentry.
        // Short of 100%, at least one man always stands.
        int walkers = plan.rounds <= 0 ? 0
                : (plan.rounds >= 100 ? n
                : Math.min(n - 1, Math.max(1, Math.round(n * plan.rounds / 100f))));
        int sentries = n - walkers;
        double cx = post.x + 0.5, cz = post.z + 0.5;
        int ring = plan.ring, leash = plan.ring + plan.chase;
        // Challenging strangers means striking first.
        boolean aggro = plan.challenge == Doctrine.Challenge.STRANGERS;
        // Intruders near the post, once per sweep (cheap: one scan)
        LivingEntity intruder = nearestHostile(level, st, plan, post, ring, now);
        for (int i = 0; i < n; i++) {
            AbstractRecruitEntity r = men.get(i);
            Orders.stance(r, aggro ? 1 : 0);
            boolean walker = i >= sentries;
            Vec3 duty = walker
                    ? walk(level, post, r, i - sentries, walkers, ring, now)
                    : sentry(level, post, r, i, sentries, ring);
            LivingEntity t = r.m_5448_();
            double d = flat(r.m_20185_(), r.m_20189_(), cx, cz);
            boolean strayed = d > leash || (t != null
                    && flat(t.m_20185_(), t.m_20189_(), cx, cz) > leash);
            // With an intruder about, a man beyond the ring who is fighting something else drops
            // it, which frees him for the intruder.
            boolean alarm = intruder != null && d > ring && t != intruder;
            if (t != null && (strayed || alarm)) Orders.clear(r);
            // This check runs after the clear above, so a man just cleared takes on the intruder
            // at once.
            if (intruder != null && (r.m_5448_() == null || !r.m_5448_().m_6084_())) {
                r.m_6710_(intruder);
            }
            // Keep them holding: re-issue only when it has drifted or
            // they are no longer on a hold.
            Vec3 held = r.getHoldPos();
            if (fresh || held == null || held.m_82557_(duty) > 1.0
                    || r.getFollowState() != 3) {
                Orders.hold(r, duty);
            }
        }
        return changed;
    }

    /** A sentry's hold point: spread evenly around the post. */
    private static Vec3 sentry(ServerLevel level, Post post, AbstractRecruitEntity r,
            int i, int sentries, int ring) {
        // A man who walked until now holds a waypoint, not a sentry spot.
        if (post.leg.remove(r.m_20148_()) != null) {
            post.legSince.remove(r.m_20148_());
            post.duty.remove(r.m_20148_());
        }
        Vec3 known = post.duty.get(r.m_20148_());
        if (known != null) return known;   // known spacing, recomputed only on reset
        double x = post.x + 0.5, z = post.z + 0.5;
        // A lone sentry stands on the post block itself. More are spread at half the ring, at
        // least 2 blocks out, offset half a step: 4 sentries stand at 45°, 135°, 225° and 315°,
        // with 0° due south.
        if (sentries > 1) {
            double rad = Math.max(2.0, ring * 0.5);
            double a = 2 * Math.PI * (i + 0.5) / sentries;
            x += rad * Math.sin(a);
            z += rad * Math.cos(a);
        }
        Vec3 v = spot(level, post, x, z);
        post.duty.put(r.m_20148_(), v);
        return v;
    }

    /** A walker's hold point: walking a ring of waypoints around the post. */
    private static Vec3 walk(ServerLevel level, Post post, AbstractRecruitEntity r,
            int j, int walkers, int ring, long now) {
        UUID id = r.m_20148_();
        Integer leg = post.leg.get(id);
        if (leg == null) {
            // The walkers start spread evenly over the ring.
            leg = (j * WAYPOINTS) / Math.max(1, walkers);
            post.leg.put(id, leg);
            post.legSince.put(id, now);
            post.duty.remove(id);   // fresh heading, no stale waypoint
        }
        Vec3 target = post.duty.get(id);
        if (target != null) {
            // Move on once there and not fighting, or after LEG_MS regardless.
            boolean there = flat(r.m_20185_(), r.m_20189_(), target.f_82479_, target.f_82481_) <= ARRIVED;
            // A missing legSince reads as now, so that man never counts as late.
            boolean late = now - post.legSince.getOrDefault(id, now) > LEG_MS;
            // A man still fighting at the waypoint waits there, for up to LEG_MS.
            if ((there && r.m_5448_() == null) || late) {
                leg = (leg + 1) % WAYPOINTS;
                post.leg.put(id, leg);
                post.legSince.put(id, now);
                target = null;
            }
        }
        if (target == null) {
            // Walkers tread 0.85 of the ring, at least 3 blocks out. Waypoint 0 is due south and
            // they go round through east.
            double rad = Math.max(3.0, ring * 0.85);
            double a = 2 * Math.PI * leg / WAYPOINTS;
            target = spot(level, post, post.x + 0.5 + rad * Math.sin(a),
                    post.z + 0.5 + rad * Math.cos(a));
            post.duty.put(id, target);
        }
        return target;
    }

    /** Resolve a column to its block centre and a standable y for the post's world. */
    private static Vec3 spot(ServerLevel level, Post post, double x, double z) {
        // Flooring puts negative coordinates in the right block: x = -0.3 is block -1, centre
        // -0.5.
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        return new Vec3(bx + 0.5, Orders.standY(level, bx, bz, post.y), bz + 0.5);
    }

    /* ---------------- the fief: posting / garrison ---------------- */

    /**
     * Keep a whole fief for one sweep: find foes inside it, ring the bell
     * when a player at war with the realm stands on the town square, raise
     * the hue against each band of foes, and give every man his duty: the
     * ring at the seat, a gate, or the border walk. A seat with standing
     * works is left to {@link Defence}. Always returns false.
     */
    private static boolean watchFief(ServerLevel level, RealmState st, Plan plan,
            Post post, List<AbstractRecruitEntity> men, long now, boolean fresh) {
        Realm mine = st.realmOf(post.owner);
        Fiefs.Seat seat = Fiefs.seatByKey(mine, post.seatKey);
        if (seat == null) {
            post.lost = (post.seatName.isEmpty() ? "That fief" : post.seatName)
                    + " is no longer your realm's";   // tick stands us down
            return false;
        }
        post.seatName = seat.name();   // a renamed fief keeps its posts
        post.realmId = mine.id;
        // Redraw the layout when the fief has changed size.
        if (seat.radius() != post.radius) layout(seat, post);
        if (men.isEmpty()) return false;
        // The fief's chunk rectangle, to find everyone inside it.
        int big = seat.radius();
        // Chunk bounds become block bounds, with the upper end exclusive. Radius 2 at chunk 10
        // gives x from 128 up to 208: 80 blocks, or 5 chunks. The box can hold chunks that are not
        // the fief's, hence the inFief test on each entity.
        int x0 = (seat.cx() - big) << 4, x1 = (seat.cx() + big + 1) << 4;
        int z0 = (seat.cz() - big) << 4, z1 = (seat.cz() + big + 1) << 4;
        double cx = seat.bx() + 0.5, cz = seat.bz() + 0.5;
        // This leash is measured on either axis (cheb), to fit the square fief. Radius 2 with
        // chase 16 gives 2*16 + 8 + 16 = 56 blocks from the seat block.
        int leash = big * 16 + 8 + plan.chase;
        List<LivingEntity> found = new ArrayList<>();
        AABB box = new AABB(x0, level.m_141937_(), z0, x1, level.m_151558_(), z1);
        // Only players, recruits and marked attackers are gathered, so an unmarked monster in the
        // fief raises no hue. The seat's ring meets such a monster near the centre through
        // nearestHostile below.
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box,
                le -> le.m_6084_() && (le instanceof Player
                        || le instanceof AbstractRecruitEntity
                        || post.marks.containsKey(le.m_20148_())))) {
            BlockPos at = e.m_20183_();
            if (!Fiefs.inFief(st, mine, seat, seat.dim(),
                    at.m_123341_() >> 4, at.m_123343_() >> 4)) continue;   // inside this fief
            // Ignore whoever is deep below the surface.
            int top = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    at.m_123341_(), at.m_123343_());
            // With the surface at y 70, a foe at y 54 is counted and one at y 53 is ignored.
            if (at.m_123342_() < top - SURFACE_BAND) continue;
            if (!hostile(st, mine, plan, post, e, now)) continue;
            Long mark = post.marks.get(e.m_20148_());
            UUID who = Actors.principal(e);
            // A friendly principal is skipped only while unmarked: one who struck a man of the
            // post within MARK_MS is still a foe.
            if ((mark == null || mark <= now) && who != null
                    && RecruitDiplomacy.friendly(st, post.owner, who)) continue;
            found.add(e);
        }
        // Nearest the seat comes first. The bell's target and each band's first member depend on
        // this order.
        found.sort(Comparator.comparingDouble(
                e -> flat(e.m_20185_(), e.m_20189_(), cx, cz)));
        // THE BELL: a player of a realm at war with ours on the town square.
        for (LivingEntity e : found) {
            if (!(e instanceof Player pl)) continue;
            Realm theirs = st.realmOf(pl.m_20148_());
            if (theirs == null || Wars.activeBetween(st, mine.id, theirs.id) == null) continue;
            if (!WarObjectives.onPlaza(
                    seat.dim(), pl.m_20183_(), seat.dim(),
                    seat.cx(), seat.cz(), seat.by())) continue;
            // This is refreshed every sweep a foe stands on the square, so the bell rings for
            // BELL_HOLD_MS after the last sighting.
            post.bellUntil = now + BELL_HOLD_MS;
        }
        boolean bell = now < post.bellUntil;
        // HUE AND CRY: foes close together form one band with one leader,
        // a player where there is one.
        List<List<LivingEntity>> bands = new ArrayList<>();
        for (LivingEntity e : found) {
            List<LivingEntity> home = null;
            for (List<LivingEntity> b : bands) {
                // Each foe is compared only with a band's first member, so a line of foes 10
                // blocks apart can split into several bands.
                if (flat(e.m_20185_(), e.m_20189_(),
                        b.get(0).m_20185_(), b.get(0).m_20189_()) <= BAND) {
                    home = b; break;
                }
            }
            if (home == null) { home = new ArrayList<>(); bands.add(home); }
            home.add(e);
        }
        List<LivingEntity> leaders = new ArrayList<>();
        for (List<LivingEntity> b : bands) {
            LivingEntity lead = b.get(0);
            for (LivingEntity e : b) {
                // A player in the band leads it; otherwise the member nearest the seat does.
                if (e instanceof Player) { lead = e; break; }
            }
            leaders.add(lead);
        }
        // A seat with standing works is defended by Defence instead.
        Works works = CommandState.get(level.m_7654_()).works.get(post.seatKey);
        // This branch returns before the split below is worked out, so nSeat, nGate and nWalk keep
        // their last values while Defence rules.
        if (Defence.keeps(works)) {
            Defence.watch(level, st, plan, post, seat, mine, works, men, found, bell, now);
            tellOwner(level, post, leaders, -1, bell, now);
            Defence.tell(level, post, works, now);
            return false;
        }
        // Sorting by id keeps each man at the same index from sweep to sweep, so he keeps the same
        // role. The seat and bell role keys carry the index and the head count, so a man joining
        // or leaving makes everyone re-pick his spot.
        men.sort(Comparator.comparing(Entity::m_20148_));
        int n = men.size();
        // The same walkers/sentries split as a plain post; of the sentries,
        // about half hold the seat and the rest the gates.
        int walkers = plan.rounds <= 0 ? 0
                : (plan.rounds >= 100 ? n
                : Math.max(1, Math.round(n * plan.rounds / 100f)));
        if (n >= 2) walkers = Math.min(walkers, n - 1);
        walkers = Math.min(walkers, n);
        int sentries = n - walkers;
        // Up to two sentries all hold the seat. Beyond that the seat takes the larger half: 5
        // sentries give 3 at the seat and 2 at the gates.
        int atSeat = sentries <= 2 ? sentries : (sentries + 1) / 2;
        int atGates = sentries - atSeat;
        post.nSeat = atSeat;
        post.nGate = atGates;
        post.nWalk = walkers;
        // Who answers the hue: walkers, and gate men near a band; the men
        // at the seat stay. Each band gets an equal share, nearest first.
        Map<UUID, LivingEntity> answer = new HashMap<>();
        // While the bell rings nobody is sent out after a band; everyone falls back to the square.
        if (!bell && !leaders.isEmpty()) {
            List<AbstractRecruitEntity> pool = new ArrayList<>();
            nextMan:
            for (int i = atSeat; i < n; i++) {
                AbstractRecruitEntity r = men.get(i);
                if (i < sentries) {
                    for (LivingEntity lead : leaders) {
                        if (flat(r.m_20185_(), r.m_20189_(),
                                lead.m_20185_(), lead.m_20189_()) <= GATE_REACH) {
                            pool.add(r); continue nextMan;   // a gate man near a band
                        }
                    }
                } else {
                    pool.add(r);   // a walker
                }
            }
            // Nobody near: the first gate man answers.
            if (pool.isEmpty() && atGates > 0) pool.add(men.get(atSeat));
            // Each band gets the same share, and bands are served in order of nearness to the
            // seat. With 5 men in the pool and 2 bands, each band gets 2 and one man stays on his
            // duty. With 3 bands and 2 men, only the first two bands get anyone.
            int quota = Math.max(1, pool.size() / leaders.size());
            for (LivingEntity lead : leaders) {
                // The pool is re-sorted for each leader, so every band draws the men nearest to it
                // from those still left.
                pool.sort(Comparator.comparingDouble(r -> r.m_20280_(lead)));
                for (int k = 0; k < quota && !pool.isEmpty(); k++) {
                    answer.put(pool.remove(0).m_20148_(), lead);
                }
            }
        }
        // Men no longer answering go back to their duty.
        for (UUID was : new ArrayList<>(post.respond.keySet())) {
            if (!answer.containsKey(was)) {
                post.respond.remove(was);
                post.respondSince.remove(was);
                post.duty.remove(was);
            }
        }
        // Something hostile within the ring, for the men at the seat.
        LivingEntity beast = nearestHostile(level, st, plan, post, plan.ring, now);
        int aggro = plan.challenge == Doctrine.Challenge.STRANGERS ? 1 : 0;
        for (int i = 0; i < n; i++) {
            AbstractRecruitEntity r = men.get(i);
            Orders.stance(r, aggro);
            UUID id = r.m_20148_();
            LivingEntity chase = answer.get(id);
            Vec3 duty;
            if (bell) {
                // The bell: everyone to the ring on the town square.
                duty = role(post, id, "bell:" + i + "/" + n) ? null : post.duty.get(id);
                if (duty == null) duty = ringSpot(level, post, id, i, n, plan.ring, seat);
            } else if (chase != null) {
                // respondSince restarts only when the man is sent after a different foe than
                // before.
                UUID prev = post.respond.put(id, chase.m_20148_());
                if (!chase.m_20148_().equals(prev)) post.respondSince.put(id, now);
                role(post, id, "hue");
                // Go where the foe is; re-aim once he has moved more
                // than 4 blocks from the spot.
                Vec3 known = post.duty.get(id);
                // The spot is re-aimed only once the foe is over 4 blocks from it, so the hold is
                // not re-issued every sweep.
                if (known == null || flat(known.f_82479_, known.f_82481_, chase.m_20185_(), chase.m_20189_()) > 4.0) {
                    known = spot(level, post, chase.m_20185_(), chase.m_20189_());
                    post.duty.put(id, known);
                }
                duty = known;
            } else if (i < atSeat) {
                // The ring around the seat.
                duty = role(post, id, "seat:" + i + "/" + atSeat) ? null : post.duty.get(id);
                if (duty == null) duty = ringSpot(level, post, id, i, atSeat, plan.ring, seat);
            } else if (i < sentries) {
                // The gate men, spread over the gates.
                int gate = (i - atSeat) % Math.max(1, post.gates.size());
                duty = role(post, id, "gate:" + gate) ? null : post.duty.get(id);
                if (duty == null) duty = gateSpot(level, post, id, gate, seat);
            } else {
                // The border walk.
                if (role(post, id, "walk")) { post.leg.remove(id); post.duty.remove(id); }
                duty = walkBorder(level, st, mine, seat, post, r, i - sentries, walkers, now);
            }
            LivingEntity t = r.m_5448_();
            boolean strayed = cheb(r.m_20185_(), r.m_20189_(), cx, cz) > leash
                    || (t != null && cheb(t.m_20185_(), t.m_20189_(), cx, cz) > leash);
            if (t != null && strayed) Orders.clear(r);
            boolean idle = r.m_5448_() == null || !r.m_5448_().m_6084_();
            if (chase != null && idle) {
                r.m_6710_(chase);   // turned out for this foe: press the fight
            } else if (bell && idle && !found.isEmpty()) {
                r.m_6710_(found.get(0));   // the bell: the foe nearest the seat
            } else if (!bell && chase == null && i < atSeat && beast != null && idle) {
                r.m_6710_(beast);   // the seat's ring takes on a nearby hostile
            }
            Vec3 held = r.getHoldPos();
            // Re-issue the hold only when it has drifted or they are no
            // longer on a hold.
            if (fresh || held == null || held.m_82557_(duty) > 1.0
                    || r.getFollowState() != 3) {
                Orders.hold(r, duty);
            }
        }
        post.alarm = bell ? "bell" : leaders.isEmpty() ? "" : "hue";
        post.intruders = found.size();
        tellOwner(level, post, leaders, answer.size(), bell, now);
        return false;
    }

    /* ---------------- role assignment ---------------- */

    /**
     * Put a man in a role: returns true when the role CHANGED, so the
     * caller knows to fetch a fresh position for the new job.
     */
    private static boolean role(Post post, UUID id, String role) {
        String was = post.role.put(id, role);
        if (role.equals(was)) return false;
        post.duty.remove(id);
        return true;
    }

    /**
     * Lay out a fief's border route, inset from its edge with a point about
     * every {@link #SPACING} blocks (at least eight), and its four gates at
     * the middles of the inset sides. Resets every man's duty.
     */
    private static void layout(Fiefs.Seat seat, Post post) {
        int big = seat.radius();
        int x0 = (seat.cx() - big) << 4, x1 = (seat.cx() + big + 1) << 4;
        int z0 = (seat.cz() - big) << 4, z1 = (seat.cz() + big + 1) << 4;
        int ix0 = x0 + EDGE_INSET, ix1 = x1 - EDGE_INSET, iz0 = z0 + EDGE_INSET, iz1 = z1 - EDGE_INSET;
        // Example: radius 1 spans 48 blocks; the inset leaves w = h = 32, a perimeter of 128, and
        // round(128/24) = 5, raised to 8 points. Radius 3 gives 96, a perimeter of 384, and 16
        // points.
        int w = Math.max(1, ix1 - ix0), h = Math.max(1, iz1 - iz0);
        double per = 2.0 * (w + h);
        int points = Math.max(8, (int) Math.round(per / SPACING));
        post.route.clear();
        // Round the inset rectangle: north side, east, south, west.
        for (int k = 0; k < points; k++) {
            double s = per * k / points;
            double x, z;
            if (s < w) { x = ix0 + s; z = iz0; }
            else if (s < w + h) { x = ix1; z = iz0 + (s - w); }
            else if (s < 2.0 * w + h) { x = ix1 - (s - w - h); z = iz1; }
            else { x = ix0; z = iz1 - (s - 2.0 * w - h); }
            post.route.add(new Vec3(x + 0.5, 0, z + 0.5));
        }
        post.gates.clear();
        // The gates sit on the seat block's x or z line, on the inset sides.
        int mx = seat.bx(), mz = seat.bz();
        post.gates.add(new Vec3(mx + 0.5, 0, iz0 + 0.5));
        post.gates.add(new Vec3(ix1 + 0.5, 0, mz + 0.5));
        post.gates.add(new Vec3(mx + 0.5, 0, iz1 + 0.5));
        post.gates.add(new Vec3(ix0 + 0.5, 0, mz + 0.5));
        // Clearing roles and duties makes every man re-pick his spot on the new layout.
        post.badLegs.clear();
        post.duty.clear();
        post.leg.clear();
        post.legSince.clear();
        post.role.clear();
        post.radius = big;
    }

    /**
     * A man's spot in the ring on the town square: each on his own
     * bearing around the centre, at half the engagement ring, capped a
     * little short of the plaza's edge. A lone man stands at the centre.
     */
    private static Vec3 ringSpot(ServerLevel level, Post post, UUID id, int i, int of,
            int ring, Fiefs.Seat seat) {
        double rad = Math.max(2.0, ring * 0.5);
        // The radius is half the ring, at least 2, capped 4 short of plazaHalf(): ring 20 gives
        // 10, cut to 8 if plazaHalf() were 12.
        rad = Math.min(rad, Sieges.plazaHalf() - 4);
        double a = 2 * Math.PI * (i + 0.5) / Math.max(1, of);
        double x = seat.bx() + 0.5 + (of > 1 ? rad * Math.sin(a) : 0);
        double z = seat.bz() + 0.5 + (of > 1 ? rad * Math.cos(a) : 0);
        Vec3 v = spot(level, post, x, z);
        post.duty.put(id, v);
        return v;
    }

    /**
     * A man's spot at a gate: from the gate towards the centre, 8 blocks
     * at a time, until there is footing or the ground is not loaded.
     */
    private static Vec3 gateSpot(ServerLevel level, Post post, UUID id,
            int gate, Fiefs.Seat seat) {
        Vec3 g = post.gates.isEmpty() ? new Vec3(seat.bx() + 0.5, 0, seat.bz() + 0.5)
                : post.gates.get(gate % post.gates.size());
        double x = g.f_82479_, z = g.f_82481_;
        double tx = seat.bx() + 0.5 - x, tz = seat.bz() + 0.5 - z;
        double len = Math.sqrt(tx * tx + tz * tz);
        // A gate 40 blocks from the centre tries points 0, 8, 16, 24 and 32 blocks in. The first
        // point with footing is taken, and an unloaded point stops the search as it stands. With
        // no footing anywhere, the last step is used.
        for (int step = 0; len > 0.001 && step * 8 < len; step++) {
            double sx = g.f_82479_ + tx / len * step * 8, sz = g.f_82481_ + tz / len * step * 8;
            int bx = (int) Math.floor(sx), bz = (int) Math.floor(sz);
            x = sx; z = sz;
            if (!level.m_46749_(new BlockPos(bx, post.y, bz))) break;
            if (Orders.footing(level, bx, bz, post.y) != Orders.NO_FOOTING) break;   // footing: this is the place
        }
        Vec3 v = spot(level, post, x, z);
        post.duty.put(id, v);
        return v;
    }

    /**
     * A walker's mark on the border route: the next point of it, moving
     * on once there and not fighting, or after {@link #LEG_MS}. Points
     * outside the fief or without footing are skipped and remembered as
     * bad, until every point is.
     */
    private static Vec3 walkBorder(ServerLevel level, RealmState st, Realm mine, Fiefs.Seat seat,
            Post post, AbstractRecruitEntity r, int j, int walkers, long now) {
        int points = post.route.size();
        if (points == 0) return spot(level, post, seat.bx() + 0.5, seat.bz() + 0.5);
        UUID id = r.m_20148_();
        Integer leg = post.leg.get(id);
        // A stored leg out of the route's range is treated as no leg at all.
        if (leg == null || leg < 0 || leg >= points) {
            // Walkers spread evenly along the route, offset by the owner's hash.
            int offset = Math.floorMod(post.owner.hashCode(), points);
            leg = (offset + j * points / Math.max(1, walkers)) % points;
            post.leg.put(id, leg);
            post.legSince.put(id, now);
            post.duty.remove(id);   // fresh heading, no stale point
        }
        Vec3 target = post.duty.get(id);
        if (target != null) {
            boolean there = flat(r.m_20185_(), r.m_20189_(), target.f_82479_, target.f_82481_) <= ARRIVED;
            boolean late = now - post.legSince.getOrDefault(id, now) > LEG_MS;
            if ((there && r.m_5448_() == null) || late) {
                leg = (leg + 1) % points;
                post.leg.put(id, leg);
                post.legSince.put(id, now);
                target = null;
            }
        }
        if (target == null) {
            // Skip points outside the fief, without footing, or already found bad;
            // an unloaded point counts as good ground.
            for (int tries = 0; tries < points; tries++) {
                Vec3 w = post.route.get(leg);
                int bx = (int) Math.floor(w.f_82479_), bz = (int) Math.floor(w.f_82481_);
                boolean ours = Fiefs.inFief(st, mine, seat, seat.dim(), bx >> 4, bz >> 4);
                boolean ground = !level.m_46749_(new BlockPos(bx, post.y, bz))
                        || Orders.footing(level, bx, bz, post.y) != Orders.NO_FOOTING;
                if (ours && ground && !post.badLegs.contains(leg)) break;
                post.badLegs.add(leg);
                leg = (leg + 1) % points;
            }
            // Once every point is bad the list is emptied so the route is tried afresh; the man
            // keeps the leg the pass ended on, which is where it began.
            if (post.badLegs.size() >= points) post.badLegs.clear();
            post.leg.put(id, leg);
            Vec3 w = post.route.get(leg);
            target = spot(level, post, w.f_82479_, w.f_82481_);
            post.duty.put(id, target);
            return target;
        }
        return target;
    }

    /* ---------------- the hue and cry ---------------- */

    /**
     * Tell the owner, if online, that the bell rings, or who is in the
     * fief and from which way. Rate-limited per foe, and at most one hue
     * message per sweep.
     */
    private static void tellOwner(ServerLevel level, Post post, List<LivingEntity> leaders,
            int answering, boolean bell, long now) {
        // Foes unseen for five minutes are forgotten, so one who returns is announced again.
        post.told.values().removeIf(t -> now - t > 300_000);   // forget old foes
        ServerPlayer owner = level.m_7654_() == null ? null
                : level.m_7654_().m_6846_().m_11259_(post.owner);
        if (owner == null) return;
        if (bell) {
            // Bell news comes at most every BELL_NAG_MS, and no hue news is sent while the bell
            // rings.
            if (now - post.toldBell < BELL_NAG_MS) return;
            post.toldBell = now;
            owner.m_213846_(Component.m_237113_(
                    "\u00a7cThe enemy is at the centre of \u00a7f" + post.seatName
                            + "\u00a7c! \u00a77Its garrison falls back to hold the town square."));
            return;
        }
        for (LivingEntity lead : leaders) {
            Long last = post.told.get(lead.m_20148_());
            if (last != null && now - last < HUE_NAG_MS) continue;
            post.told.put(lead.m_20148_(), now);
            owner.m_5661_(Component.m_237113_("\u00a76Hue and cry in \u00a7f" + post.seatName
                    + "\u00a76: \u00a7f" + lead.m_5446_().getString() + "\u00a76 is "
                    + whereFrom(lead.m_20185_() - (post.x + 0.5), lead.m_20189_() - (post.z + 0.5))
                    + (answering < 0 ? ""
                    : " \u00a77" + answering + (answering == 1 ? " man answers." : " men answer."))), true);
            return;   // one message per sweep: the next will name the next
        }
    }

    /**
     * The bearing of a foe from the seat, compass and distance, in words.
     * "On the town square" inside 8 blocks: below that a compass point is
     * noise.
     */
    static String whereFrom(double dx, double dz) {
        int d = (int) Math.round(Math.sqrt(dx * dx + dz * dz));
        if (d < 8) return "on the town square.";
        // Minecraft: south is +z, east is +x.
        String[] names = {"south", "south-west", "west", "north-west",
                "north", "north-east", "east", "south-east"};
        double deg = Math.toDegrees(Math.atan2(-dx, dz));
        // Example: dx 10, dz 10 gives atan2(-10, 10) = -45°, which rounds to -1 and wraps to 7:
        // "14 blocks south-east of the square". dz > 0 alone gives 0°, south.
        int i = Math.floorMod(Math.round(deg / 45.0), 8);
        return d + " blocks " + names[i] + " of the square.";
    }

    private static double cheb(double x, double z, double cx, double cz) {
        return Math.max(Math.abs(x - cx), Math.abs(z - cz));
    }

    /**
     * The nearest living hostile within the ring around the post, 12
     * blocks up or down, or null.
     */
    private static LivingEntity nearestHostile(ServerLevel level, RealmState st, Plan plan,
                                               Post post, int ring, long now) {
        AABB box = new AABB(
                post.x - ring, post.y - 12, post.z - ring,
                post.x + ring + 1, post.y + 12, post.z + ring + 1);
        Realm mine = st.realmOf(post.owner);
        LivingEntity best = null;
        // Starting at ring squared turns the square box into a circle: a corner at (ring, ring) is
        // √2·ring away and is skipped. Height does not count in the distance.
        double bestD = (double) ring * ring;
        for (LivingEntity e : level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
            double dx = e.m_20185_() - (post.x + 0.5), dz = e.m_20189_() - (post.z + 0.5);
            double d = dx * dx + dz * dz;
            if (d > bestD) continue;
            if (!hostile(st, mine, plan, post, e, now)) continue;
            bestD = d; best = e;
        }
        return best;
    }

    /** Whether the post's men should treat {@code e} as a foe. */
    static boolean hostile(RealmState st, Realm mine, Plan plan, Post post, LivingEntity e, long now) {
        // The order matters. Members are checked before marks, and marks before everything else,
        // so a marked entity is a foe even from the owner's realm. War is checked before alliance,
        // so an ally at war counts as a foe.
        if (e instanceof Player pl
                && (pl.m_7500_() || pl.m_5833_())) return false;   // creative and spectators
        if (post.members.containsKey(e.m_20148_())) return false;  // never shoot a brother
        Long mark = post.marks.get(e.m_20148_());
        if (mark != null && mark > now) return true;
        if (e instanceof Enemy) return true;
        UUID who = Actors.principal(e);
        if (who == null) {
            // An unowned recruit: hostile if he holds a grudge against our
            // realm, is fighting one of ours, or strangers are challenged.
            if (e instanceof AbstractRecruitEntity r) {
                // The grudge is a realm id kept in the recruit's persistent data under wsGrudge.
                if (mine != null && mine.id.equals(r.getPersistentData().m_128461_("wsGrudge"))) return true;
                UUID at = r.m_5448_() == null ? null : Actors.principal(r.m_5448_());
                if (at != null && (at.equals(post.owner) || (mine != null
                        && mine.id.equals(st.playerRealm.get(at))))) return true;
                return plan.challenge == Doctrine.Challenge.STRANGERS;
            }
            return false;   // neutral by default, unmarked
        }
        if (who.equals(post.owner)) return false;   // his own on his own
        Realm theirs = st.realmOf(who);
        if (mine != null && theirs != null) {
            if (mine.id.equals(theirs.id)) return false;            // his own realm
            if (Wars.activeBetween(st, mine.id, theirs.id) != null) return true;
            if (Diplomacy.allied(mine, theirs)) return false;        // an ally
        }
        // Any other player or recruit, if the owner challenges strangers.
        return plan.challenge == Doctrine.Challenge.STRANGERS
                && (e instanceof Player
                || e instanceof AbstractRecruitEntity);
    }

    /**
     * A man of a post was struck: mark the attacker for {@link #MARK_MS},
     * unless he is one of the post or serves its owner.
     */
    static void onHurt(CommandState cs, AbstractRecruitEntity victim, Entity attacker) {
        String tag = Orders.tagOf(victim);
        if (!tag.startsWith("post:") || attacker == null) return;
        // The tag is "post:" plus the id, so substring(5) is the id.
        Post post = cs.posts.get(tag.substring(5));
        if (post == null || post.members.containsKey(attacker.m_20148_())) return;
        // The owner and anyone serving him are never marked.
        if (post.owner.equals(Actors.principal(attacker))) return;
        post.marks.put(attacker.m_20148_(), System.currentTimeMillis() + MARK_MS);
    }

    /** A man of a post died: drop him from the member set. */
    static void onDeath(CommandState cs, AbstractRecruitEntity r) {
        String tag = Orders.tagOf(r);
        if (!tag.startsWith("post:")) return;
        Post post = cs.posts.get(tag.substring(5));
        // A null from remove means he was already off the roll, so there is nothing to save.
        if (post == null || post.members.remove(r.m_20148_()) == null) return;
        forget(post, r.m_20148_());
        if (!post.members.isEmpty()) regroup(post);
        cs.m_77762_();
    }

    private static double flat(double x, double z, double cx, double cz) {
        double dx = x - cx, dz = z - cz;
        return Math.sqrt(dx * dx + dz * dz);
    }
}
