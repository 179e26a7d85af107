/*
 * Takes the actions players send from the command screen and turns them into orders, ticks
 * garrison posts and company sieges from the server tick, and sends each player a snapshot of what
 * they command. Every action passes a per-player token bucket; heavy actions also pass a
 * one-second cooldown. Actions change the shared CommandState ledger, mostly through Sieges,
 * Garrisons and the works classes, and most of them end by pushing a fresh snapshot. Death, leave,
 * hurt and join events keep the ledger and each recruit's order tag in step, with the ledger
 * winning when they disagree.
 */
package com.draroza.command;

import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsGroup;
import com.talhanation.recruits.world.RecruitsGroupsManager;
import com.draroza.Draroza;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.network.CommandPacket;
import com.draroza.network.DrarozaNet;
import com.draroza.realm.Flags;
import com.draroza.recruits.Retrain;
import com.draroza.recruits.SiegeCrews;
import com.draroza.war.War;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Handles the actions players send from the command screen, keeps garrison posts and
 * company sieges ticking, and sends each player a snapshot of what they command.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class CommandService {
    /**
     * Holds only static members; it is never instantiated.
     */
    private CommandService() {}

    /**
     * Most tokens a player's bucket can hold, so at most 20 actions can arrive back to back.
     */
    private static final double ACT_BURST = 20.0;
    /**
     * Refill rate of 0.01 tokens per millisecond, ten a second: an empty bucket needs 100 ms to
     * afford one action.
     */
    private static final double ACT_PER_MS = 0.01;
    /**
     * Player UUID to a two-slot array of {tokens, last refill time in ms}, changed in place on
     * each call.
     */
    private static final Map<UUID, double[]> BUCKET = new HashMap<>();
    /**
     * Server tick counter, so the ledger work can run on every twentieth tick.
     */
    private static int tick;

    /**
     * Entry point for a command-screen action; the action string picks the branch and args holds
     * its parameters.
     */
    public static void handle(ServerPlayer p, String action, CompoundTag args) {
        // Token bucket per player: {tokens, last refill time}.
        long now = System.currentTimeMillis();
        // A new player starts with a full bucket stamped now, so the refill below adds nothing on
        // his first call.
        double[] b = BUCKET.computeIfAbsent(p.m_20148_(), k -> new double[]{ACT_BURST, now});
        // Refills by elapsed time, capped at the burst: 8.5 tokens and 300 ms gone gives 8.5 + 3 =
        // 11.5.
        b[0] = Math.min(ACT_BURST, b[0] + (now - b[1]) * ACT_PER_MS);
        b[1] = now;
        // Too few tokens: the action is dropped silently, with no message and no snapshot.
        if (b[0] < 1.0) return;
        b[0] -= 1.0;

        // Flag submissions answer in chat and skip the ledger and the snapshot push entirely.
        if (action.equals("flag")) {
            p.m_5661_(Component.m_237113_(Flags.submit(p, args)), false);
            return;
        }
        CommandState cs = CommandState.get(p.f_8924_);
        // Parsed once for all branches; at most MAX_GROUPS entries, and actions that take no
        // groups ignore it.
        List<UUID> groups = groups(args);
        String line = null;
        // Branches that fill line send it to chat, and every branch that breaks ends with a
        // snapshot push; the ones that return early skip both.
        switch (action) {
            case "sync":
                break;
            // Gathers the men that Orders.own yields for each listed group, then frees them all
            // from posts and sieges in one call.
            case "manual": {
                Set<UUID> men = new HashSet<>();
                for (UUID g : groups) {
                    for (AbstractRecruitEntity r : Orders.own(p, g, 100.0)) men.add(r.m_20148_());
                }
                release(p.f_8924_, cs, men);
                break;
            }
            case "besiege":
                // A heavy action refused by the cooldown returns silently, and it has still spent
                // a bucket token.
                if (!heavy(p)) return;
                line = Sieges.begin(p, groups);
                break;
            case "guard":
                if (!heavy(p)) return;
                line = Garrisons.post(p, groups);
                break;
            case "garrison":
                if (!heavy(p)) return;
                line = Garrisons.garrison(p, groups);
                break;
            case "recall":
                Garrisons.recall(p, args.m_128461_("id"));
                break;
            case "calloff":
                Sieges.callOff(p);
                break;
            case "release":
                line = releaseOne(p, args.m_128451_("id"));
                break;
            case "transfer":
                line = Transfers.start(p, args);
                break;
            case "signal":
                Sieges.signal(p);
                break;
            case "plan":
                // Replaces the stored plan with the one sent and marks the saved data dirty so it
                // gets written.
                cs.plans.put(p.m_20148_(), Plan.load(args.m_128469_("plan")));
                cs.m_77762_();
                break;
            case "engine":
                engine(p, args);
                // Returns so the push below is skipped; engine pushes on its own for the branches
                // that need it.
                return;
            case "works":
            case "approach":
                // Only the scout op of works or approach counts as heavy; the other ops skip the
                // cooldown.
                if (args.m_128461_("op").equals("scout") && !heavy(p)) return;
                line = action.equals("works") ? WorksBook.works(p, args) : WorksBook.approach(p, args);
                break;
            default:
                // An unknown action does nothing, not even a push.
                return;
        }
        if (line != null) p.m_5661_(Component.m_237113_(line), false);
        push(p);
    }

    /**
     * Siege-engine orders, split into aiming, field works that move rams and ladders, and direct
     * crew commands.
     */
    private static void engine(ServerPlayer p, CompoundTag args) {
        String op = args.m_128461_("op");
        // With no id sent, -1 is passed as the marked engine or target.
        int marked = args.m_128441_("id") ? args.m_128451_("id") : -1;

        // Aim and free answer in chat and push a snapshot, since aiming changes what the screen
        // shows.
        if (op.equals("aim") || op.equals("free")) {
            p.m_5661_(Component.m_237113_(op.equals("aim") ? SiegeCrews.aim(p, marked) : SiegeCrews.freeAim(p, marked)),
                    false);
            push(p);
            return;
        }

        if (op.equals("ramto") || op.equals("ladderto") || op.equals("climb") || op.equals("halt")) {
            // Sending a ram or a ladder counts as heavy work.
            if ((op.equals("ramto") || op.equals("ladderto")) && !heavy(p)) return;
            String line;
            switch (op) {
                case "ramto":
                    line = FieldWorks.ramTo(p, marked);
                    break;
                case "ladderto":
                    line = FieldWorks.ladderTo(p, marked, groups(args));
                    break;
                case "climb":
                    line = FieldWorks.climb(p, groups(args));
                    break;
                default:
                    // Halt is the only op that falls to default here; the kind argument picks
                    // ladder over ram.
                    line = FieldWorks.halt(p, marked, "ladder".equals(args.m_128461_("kind")));
                    break;
            }
            if (line != null) p.m_5661_(Component.m_237113_(line), false);
            push(p);
            return;
        }

        // Crew orders answer on the action bar, and only when they fail.
        String what;
        switch (op) {
            case "select":
                // Select reports a failure only when SiegeCrews.select returns false.
                what = SiegeCrews.select(p, args.m_128451_("id")) ? null : "That engine is out of reach.";
                break;
            case "unselect":
                SiegeCrews.unselect(p, args.m_128461_("kind"));
                what = null;
                break;
            case "fire":
                what = SiegeCrews.fire(p);
                break;
            case "swing":
                // Swing, lift and getoff return how many men acted, and zero means nothing was in
                // reach.
                what = SiegeCrews.swing(p) > 0 ? null : "None of your men is on a ram within 40 blocks.";
                break;
            case "lift":
                what = SiegeCrews.lift(p) > 0 ? null
                        : "No ram of yours on the ground within 40 blocks (one heave a second).";
                break;
            case "getoff":
                what = SiegeCrews.getOff(p) > 0 ? null : "None of your men is on a ladder within 40 blocks.";
                break;
            default:
                what = null;
                break;
        }
        // The true flag puts the reply on the action bar; crew orders never push a snapshot.
        if (what != null) p.m_5661_(Component.m_237113_(what), true);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per tick, at its END phase, so the START phase does not double the count.
        if (event.phase != TickEvent.Phase.END) return;
        // Twenty ticks make a second: the counter passes on 20, 40, 60 and so on.
        if (++tick % 20 != 0) return; // the ledger ticks once a second

        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        CommandState cs = CommandState.get(server);
        // With no posts and no sieges there is nothing to tick.
        if (cs.posts.isEmpty() && cs.sieges.isEmpty()) return;

        long now = System.currentTimeMillis();
        // Both tickers get the same wall-clock time; sieges go before garrisons.
        Sieges.tick(server, cs, now);
        Garrisons.tick(server, cs, now);
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        var dead = event.getEntity();
        var server = dead.m_20194_();
        // Client-side deaths are ignored so the ledger is changed on the server only.
        if (server == null || dead.m_9236_().f_46443_) return;

        if (dead instanceof AbstractRecruitEntity r && Orders.automatic(r)) {
            CommandState cs = CommandState.get(server);
            Sieges.onDeath(cs, r);
            Garrisons.onDeath(cs, r);
        } else if (dead instanceof ServerPlayer p) {
            CommandState cs = CommandState.get(server);
            if (cs.sieges.containsKey(p.m_20148_())) {
                // Only a player keyed in the sieges map triggers the owner-death handling.
                Sieges.onOwnerDeath(server, cs, p);
            }
        }
    }

    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof AbstractRecruitEntity r)) return;
        if (!Orders.automatic(r)) return;
        // A man being retrained is swapped for a new entity and keeps his order.
        if (Retrain.swapping(r.m_20148_())) return;
        // Only a discard or a change of dimension frees him; unloading keeps his order.
        var why = r.m_146911_();
        if (why != Entity.RemovalReason.DISCARDED
                && why != Entity.RemovalReason.CHANGED_DIMENSION) return;

        MinecraftServer server = r.m_20194_();
        if (server == null) return;
        // Frees only this man, through the same path as a manual release.
        release(server, CommandState.get(server), Set.of(r.m_20148_()));
    }

    // ===== helpers ============================================================

    private static final int MAX_GROUPS = 16;
    /**
     * Minimum gap in milliseconds between two heavy actions of one player.
     */
    private static final long HEAVY_MS = 1000; // a second between heavy actions, per player

    /**
     * Player UUID to the time of his last accepted heavy action.
     */
    private static final Map<UUID, Long> LAST_HEAVY = new HashMap<>();

    /** What holds a man under standing orders, as shown to the player; empty if nothing does. */
    public static String autoLabel(MinecraftServer server, AbstractRecruitEntity r) {
        // The order tag is the link from a man to the ledger: "siege:" plus the besieger's UUID,
        // or "post:" plus a post id.
        String tag = Orders.tagOf(r);
        if (tag.isEmpty() || server == null) return "";
        CommandState cs = CommandState.get(server);
        if (tag.startsWith("siege:")) {
            Siege s = null;
            try {
                // Skips the six characters of "siege:"; the rest must parse as the owner UUID that
                // keys the sieges map.
                s = cs.sieges.get(UUID.fromString(tag.substring(6)));
            } catch (IllegalArgumentException e) {
                // malformed tag: no siege to name
            }
            // Falls back to a bare "besieging" when the siege is gone or its seat has no name.
            return s != null && !s.seatName.isEmpty() ? "besieging " + s.seatName : "besieging";
        }
        if (tag.startsWith("post:")) {
            // Skips the five characters of "post:" to get the post id that keys the posts map.
            Post post = cs.posts.get(tag.substring(5));
            if (post == null) return "on guard";
            // A fief post names its seat; any other post names itself.
            return post.fief() ? "garrisoning " + post.seatName : "on guard at " + post.name;
        }
        return "under standing orders";
    }

    /**
     * Frees one man picked by entity id, returning the chat line to show the player.
     */
    private static String releaseOne(ServerPlayer p, int id) {
        // The man must exist in the player's level, be owned by him and pass the 1024 distance
        // check against him.
        if (p.m_9236_().m_6815_(id) instanceof AbstractRecruitEntity r
                && p.m_20148_().equals(r.getOwnerUUID()) && !(r.m_20280_(p) > 1024.0)) {
            if (!Orders.automatic(r)) return "\u00a77He is under no standing order.";
            // The label is taken before the release so the message can name the order he held.
            String was = autoLabel(p.f_8924_, r);
            release(p.f_8924_, CommandState.get(p.f_8924_), Set.of(r.m_20148_()));
            return "\u00a7a" + r.m_5446_().getString() + "\u00a77 leaves off " + was + " and waits on your orders.";
        }
        return "\u00a77He is not your man, or not near you.";
    }

    /** A second's heavy work, a second's quiet, per player. */
    private static boolean heavy(ServerPlayer p) {
        long now = System.currentTimeMillis();
        Long last = LAST_HEAVY.get(p.m_20148_());
        if (last != null && now - last < HEAVY_MS) return false;
        LAST_HEAVY.put(p.m_20148_(), now);
        return true;
    }

    /**
     * Reads the groups list of compound entries, each carrying its group UUID under "g".
     */
    private static List<UUID> groups(CompoundTag args) {
        List<UUID> out = new ArrayList<>();
        ListTag l = args.m_128437_("groups", 10);
        // Stops at MAX_GROUPS; entries without "g" are skipped, and duplicates are kept.
        for (int i = 0; i < l.size() && out.size() < MAX_GROUPS; i++) {
            if (l.m_128728_(i).m_128403_("g")) out.add(l.m_128728_(i).m_128342_("g"));
        }
        return out;
    }

    // Hand a set of men back to the player's direct command.
    static void release(MinecraftServer server, CommandState cs, Set<UUID> men) {
        if (men.isEmpty()) return;
        Sieges.release(server, cs, men);
        Garrisons.release(server, cs, men);
    }

    /** The Recruits group's name, or a stand-in when it has none. */
    static String name(UUID group) {
        try {
            RecruitsGroupsManager mgr = RecruitEvents.recruitsGroupsManager;
            RecruitsGroup g = (mgr == null || group == null) ? null : mgr.getGroup(group);
            if (g == null || g.getName() == null || g.getName().isBlank()) return "A company";
            return g.getName();
        } catch (Throwable t) {
            return "A company";
        }
    }

    /**
     * Joins company names for messages: two become "A and B", four become "A, B and 2 more", none
     * become "The watch".
     */
    static String names(Collection<UUID> groups) {
        List<String> n = new ArrayList<>();
        for (UUID g : groups) n.add(name(g));
        if (n.isEmpty()) return "The watch";
        if (n.size() <= 2) return String.join(" and ", n);
        return n.get(0) + ", " + n.get(1) + " and " + (n.size() - 2) + " more";
    }

    // ===== snapshot & push ====================================================

    static CompoundTag snapshot(ServerPlayer p) {
        CommandState cs = CommandState.get(p.f_8924_);
        CompoundTag d = new CompoundTag();
        // A player with no stored plan gets a fresh default plan, which is not added to the
        // ledger.
        d.m_128365_("plan", cs.plan(p.m_20148_()).save());

        // Every group of yours under standing orders, and what holds it.
        CompoundTag auto = new CompoundTag();

        ListTag posts = new ListTag();
        String here = p.m_9236_().m_46472_().m_135782_().toString();
        for (Post post : cs.posts.values()) {
            // Only the player's own posts are listed.
            if (!p.m_20148_().equals(post.owner)) continue;
            CompoundTag t = new CompoundTag();
            t.m_128359_("id", post.id);
            t.m_128359_("name", post.name);
            t.m_128405_("x", post.x);
            t.m_128405_("y", post.y);
            t.m_128405_("z", post.z);
            t.m_128405_("men", post.members.size());
            // Rounded distance from the player to the centre of the post block, or -1 when the
            // post lies in another dimension.
            t.m_128405_("dist", here.equals(post.dim)
                    ? (int) Math.round(Math.sqrt(p.m_20275_(post.x + 0.5, post.y, post.z + 0.5)))
                    : -1);
            t.m_128359_("kind", post.kind);
            if (post.fief()) {
                t.m_128359_("seat", post.seatName);
                // Side length of the post's square: radius 3 gives 7, and a negative radius gives
                // 0.
                t.m_128405_("size", post.radius < 0 ? 0 : 2 * post.radius + 1);
                t.m_128359_("alarm", post.alarm);
                t.m_128405_("intruders", post.intruders);
                // How the men are split between seat, gate and walls.
                t.m_128405_("nSeat", post.nSeat);
                t.m_128405_("nGate", post.nGate);
                t.m_128405_("nWalk", post.nWalk);
            }
            posts.add(t);
            for (UUID g : post.groups) auto.m_128359_(g.toString(), post.fief() ? "garrison" : "guard");
        }
        d.m_128365_("posts", posts);
        // The most posts one player may keep standing at once.
        d.m_128405_("postMax", DrarozaConfig.POST_MAX);

        // A besieging company is under automatic orders too.
        Siege s = cs.sieges.get(p.m_20148_());
        if (s != null) {
            RealmState st = RealmState.get(p.f_8924_);
            War w = st.wars.get(s.warId);
            CompoundTag t = new CompoundTag();
            t.m_128359_("seat", s.seatName);
            t.m_128359_("phase", s.phase.name());
            t.m_128359_("phaseLabel", s.phase.label);
            t.m_128405_("men", s.alive());
            // With no war found, side 0 is passed to the grip reckoning.
            t.m_128356_("grip", Sieges.grip(w, s, w == null ? 0 : Wars.sideOf(w, s.realmId)));
            t.m_128356_("gripMax", DrarozaConfig.CAPTURE_HOLD_MS);
            // Waiting is true in every phase but ASSAULT and HOLD.
            t.m_128379_("waiting", s.phase != Siege.Phase.ASSAULT && s.phase != Siege.Phase.HOLD);
            d.m_128365_("siege", t);
            for (Siege.Company c : s.companies) {
                // Retreated companies and companies with no group are left out of the auto map.
                if (!c.retreated && c.group != null) auto.m_128359_(c.group.toString(), "siege");
            }
        }

        d.m_128365_("auto", auto);

        // Previews for the menus: whether each order can be sent.
        boolean[] ok = {false};
        d.m_128359_("besiege", Sieges.preview(p, ok));
        d.m_128379_("canBesiege", ok[0]);
        boolean[] can = {false};
        d.m_128359_("garrison", Garrisons.garrisonPreview(p, can));
        d.m_128379_("canGarrison", can[0]);

        // Siege engines, only when the siegemachines mod is loaded.
        if (ModList.get().isLoaded("siegemachines")) {
            d.m_128365_("lays", SiegeCrews.lays(p));
            // The works pages are guarded on their own, so a failure there never takes the
            // whole command snapshot down with it.
            try {
                WorksBook.snapshot(p, d);
            } catch (Throwable t) {
                Draroza.LOGGER.debug("[Draroza] the works pages could not be shown: {}", t.toString());
            }
        }
        return d;
    }

    public static void push(ServerPlayer p) {
        // Sends only to players for whom DrarozaNet.hasCommand holds; the snapshot is built only
        // then.
        if (DrarozaNet.hasCommand(p)) DrarozaNet.sendCommand(p, new CommandPacket(snapshot(p)));
    }

    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // The wounded man on a post, and whatever struck him.
        if (!(event.getEntity() instanceof AbstractRecruitEntity r)) return;
        // Only men whose tag marks a post are handled; besiegers pass through.
        if (!Orders.tagOf(r).startsWith("post:")) return;
        MinecraftServer server = r.m_20194_();
        if (server == null) return;
        Garrisons.onHurt(CommandState.get(server), r, event.getSource().m_7639_());
    }

    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_()
                || !(event.getEntity() instanceof AbstractRecruitEntity r)) return;
        String tag = Orders.tagOf(r);
        if (tag.isEmpty()) return; // no standing order to check
        MinecraftServer server = r.m_20194_();
        if (server == null) return;
        CommandState cs = CommandState.get(server);
        UUID id = r.m_20148_();

        // Re-tag him to match the ledger entry that still holds him.
        for (Post post : cs.posts.values()) {
            if (post.members.containsKey(id)) {
                // Rewrites the tag only when it differs, using the same post id form that
                // autoLabel reads back.
                if (!tag.equals("post:" + post.id)) Orders.tag(r, "post:" + post.id);
                return;
            }
        }
        for (Siege s : cs.sieges.values()) {
            for (Siege.Company c : s.companies) {
                if (c.members.contains(id)) {
                    // The siege tag carries the owner's UUID, which keys the sieges map.
                    if (!tag.equals("siege:" + s.owner)) Orders.tag(r, "siege:" + s.owner);
                    return;
                }
            }
        }

        // Tagged, but held by no post or siege in the ledger: clear the stale order.
        Orders.untag(r);
        // A stale tag may leave him shooting a siege volley, so that is stopped too.
        Sieges.stopVolley(r);
    }
}
