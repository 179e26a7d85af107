package com.draroza.sound;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.draroza.Draroza;
import com.draroza.core.Chat;
import com.draroza.core.PlayerData;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.network.CuePacket;
import com.draroza.network.DrarozaNet;
import com.draroza.realm.Realm;
import com.draroza.realm.RealmTier;
import com.draroza.war.War;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Everything the realm plays. A cue tells the player's own client which sound to play; music and stingers can
 * each be switched off per player with {@code /music}.
 *
 * <p>Who hears what is derived from live state, never remembered: {@link #warDeclared} plays to whoever is a part of
 * the war that instant.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class Cues {
    private Cues() {}

    /** A headline cue plays as music; a stinger is the short sound of one thing happening. */
    public enum Cue {
        MUSTER(true, "muster", 160), CAMPAIGN(true, "campaign", 168), VICTORY(true, "victory", 100),
        DEFEAT(true, "defeat", 131), PEACE(true, "peace", 212), RISING(true, "rising", 197),
        /** A realm moved up a tier. */
        REALM_RISES(true, "realm_rises", 103),
        REALM_FALLS(true, "realm_falls", 144),

        /** Stingers from here on: short sounds for single events. */
        FOUNDED(false, "founded", 8),
        SWORN(false, "sworn", 12),
        /** A war declared. */
        WAR(false, "war", 6),
        /** Horns as a campaign begins. */
        CAMPAIGN_HORNS(false, "campaign", 14),
        SEAT_TAKEN(false, "seat_taken", 11),
        ALLIANCE(false, "alliance", 14),
        FAITH_BROKEN(false, "faith_broken", 2),
        FEALTY(false, "fealty", 8),
        /** A rebellion declared. */
        REBELLION(false, "rebellion", 4),
        SEAT_RAISED(false, "seat_raised", 13),
        DECREE(false, "decree", 4),
        /** A war ended by treaty. */
        TREATY(false, "treaty", 15),
        COIN(false, "coin", 1),
        CAPTIVE(false, "captive", 3);

        public final boolean music;
        public final String file;
        /** The track's length in seconds, used to time what follows it. */
        public final int seconds;
        Cue(boolean music, String file, int seconds) { this.music = music; this.file = file; this.seconds = seconds; }
    }

    private static final String TAG_MUSIC_OFF = "wsMusicOff";
    private static final String TAG_STINGERS_OFF = "wsStingersOff";

    /** Play one cue to one player; true if it was sent. */
    public static boolean play(ServerPlayer p, Cue cue) {
        if (p == null || cue == null) return false;
        // A muted player gets false, so warTheme stamps nothing and the ticking replay keeps
        // trying on each cycle.
        if (PlayerData.getBoolean(p, cue.music ? TAG_MUSIC_OFF : TAG_STINGERS_OFF)) return false;
        boolean sent = DrarozaNet.sendCue(p, new CuePacket(cue.music ? CuePacket.MUSIC : CuePacket.STINGER, cue.file));
        // Headline cues are logged with whether the player had a sound channel to receive them.
        if (cue.music) Draroza.LOGGER.info("[wsdebug] cue {}.{} -> {}: {}",
            cue.music ? "music" : "sfx", cue.file, p.m_36316_().getName(), sent ? "sent" : "no sound channel");
        return sent;
    }

    /** Play the campaign theme to someone and stamp when it was sent. */
    private static void warTheme(ServerPlayer p, long now) {
        if (play(p, Cue.CAMPAIGN)) LAST_CAMPAIGN.put(p.m_20148_(), now);
    }

    /** Play to a crowd. */
    public static void play(Collection<ServerPlayer> players, Cue cue) {
        for (ServerPlayer p : players) play(p, cue);
    }

    /** Every online member of the given realms, each once. */
    public static List<ServerPlayer> members(MinecraftServer server, Realm... realms) {
        // A LinkedHashSet keeps first-seen order and sends one copy to a player in several realms.
        // The result is a fresh list, so callers may add to it.
        Set<ServerPlayer> out = new LinkedHashSet<>();
        // With no server the result is an empty list; null realms are skipped.
        if (server == null) return new ArrayList<>();
        for (Realm r : realms) {
            if (r == null) continue;
            for (UUID u : r.members.keySet()) {
                ServerPlayer sp = server.m_6846_().m_11259_(u);
                if (sp != null) out.add(sp);
            }
        }
        return new ArrayList<>(out);
    }

    /** Play to the online members of the given realms. */
    public static void toRealms(Cue cue, Realm... realms) {
        play(members(ServerLifecycleHooks.getCurrentServer(), realms), cue);
    }

    public static void toRealmIds(RealmState st, Cue cue, Collection<String> ids) {
        List<Realm> rs = new ArrayList<>();
        // Ids with no realm are dropped silently.
        for (String id : ids) { Realm r = st.realm(id); if (r != null) rs.add(r); }
        toRealms(cue, rs.toArray(new Realm[0]));
    }

    /** Everyone online. */
    public static void toAll(Cue cue) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) play(server.m_6846_().m_11314_(), cue);
    }

    /** The centre player and everyone within the radius of them on the same level. */
    public static void near(ServerPlayer center, int radius, Cue cue) {
        if (center == null) return;
        // The cast comes before squaring so a large radius cannot overflow an int; squared
        // distances avoid a square root.
        double r2 = (double) radius * radius;
        for (ServerPlayer p : center.m_284548_().m_6907_()) {
            if (p == center || p.m_20280_(center) <= r2) play(p, cue);
        }
    }

    /** Players by id; those not online are skipped. */
    public static void toUuids(Cue cue, UUID... ids) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // A player who is offline comes back null from the lookup, and play ignores null.
        for (UUID u : ids) if (u != null) play(server.m_6846_().m_11259_(u), cue);
    }

    /** A sting, then the music once the sting has died away. */
    private static void stingThen(List<ServerPlayer> players, Cue sting, Cue music) {
        play(players, sting);
        // 20 ticks a second plus 10 ticks of slack: the 6-second WAR sting delays MUSTER by 130
        // ticks. Players who left during the wait are dropped.
        later(sting.seconds * 20 + 10, () -> play(online(players), music));
    }

    /** The realms on one side of a war (s > 0: the attacker, else the defender) with its allies. */
    private static Realm[] side(RealmState st, War w, int s) {
        List<Realm> out = new ArrayList<>();
        // An unknown attacker or ally id gives a null entry here, and members skips it.
        out.add(st.realm(s > 0 ? w.attackerId : w.defenderId));
        for (String id : (s > 0 ? w.atkAllies : w.defAllies)) out.add(st.realm(id));
        return out.toArray(new Realm[0]);
    }

    // -------------------------------------------------------------- the calls

    /** A war is declared: the WAR sting to both realms' online members, then MUSTER once it has died away. */
    public static void warDeclared(RealmState st, War w) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        stingThen(members(server, st.realm(w.attackerId), st.realm(w.defenderId)), Cue.WAR, Cue.MUSTER);
    }

    /** A rebellion is declared: the REBELLION sting to both realms' online members, then RISING. */
    public static void rebellionDeclared(RealmState st, War w) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        stingThen(members(server, st.realm(w.attackerId), st.realm(w.defenderId)), Cue.REBELLION, Cue.RISING);
    }

    /** A campaign begins: horns to every online member of both sides, then the campaign theme. */
    public static void campaignBegins(RealmState st, War w) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        List<ServerPlayer> all = members(server, side(st, w, 1));
        // The defending side is joined on, keeping each player once.
        for (ServerPlayer p : members(server, side(st, w, -1))) if (!all.contains(p)) all.add(p);
        // The theme waits for the horns to finish.
        play(all, Cue.CAMPAIGN_HORNS);
        // Stamps are taken when the theme actually plays, not when the horns start.
        later(Cue.CAMPAIGN_HORNS.seconds * 20 + 10, () -> {
            long now = System.currentTimeMillis();
            for (ServerPlayer p : online(all)) warTheme(p, now);
        });
    }

    /**
     * The campaign theme to the realms' members within the radius of a point on the same level, unless they were
     * sent it within its own length.
     */
    public static void battle(ServerLevel level, BlockPos at, int radius, Realm... realms) {
        if (level == null || at == null) return;
        MinecraftServer server = level.m_7654_();
        long now = System.currentTimeMillis();
        double r2 = (double) radius * radius;
        for (ServerPlayer p : members(server, realms)) {
            if (p.m_9236_() != level) continue;
            if (p.m_20275_(at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5) > r2) continue;
            Long last = LAST_CAMPAIGN.get(p.m_20148_());
            // CAMPAIGN runs 168 s, so a player stamped within the last 168000 ms is skipped.
            if (last != null && now - last < Cue.CAMPAIGN.seconds * 1000L) continue;   // still playing
            warTheme(p, now);
        }
    }

    /**
     * Id of a war being ended by treaty. {@link #warEnded} plays the treaty sting for that war and clears it.
     */
    private static String sealing = null;

    public static void sealing(String warId) { sealing = warId; }

    /** A won war tells its winning side VICTORY and the other DEFEAT; otherwise both sides hear PEACE, after the
     *  TREATY sting if the war was sealed by treaty. */
    public static void warEnded(RealmState st, War w) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        List<ServerPlayer> atk = members(server, side(st, w, 1));
        List<ServerPlayer> def = members(server, side(st, w, -1));
        // Old stamps are dropped so the next war's theme is not held back by this one.
        for (ServerPlayer p : atk) LAST_CAMPAIGN.remove(p.m_20148_());
        for (ServerPlayer p : def) LAST_CAMPAIGN.remove(p.m_20148_());
        boolean sealed = w.id.equals(sealing);
        sealing = null;
        // Any outcome other than "attacker" or "defender", null included, counts as peace.
        if ("attacker".equals(w.outcome)) { play(atk, Cue.VICTORY); play(def, Cue.DEFEAT); }
        else if ("defender".equals(w.outcome)) { play(def, Cue.VICTORY); play(atk, Cue.DEFEAT); }
        else {
            List<ServerPlayer> both = new ArrayList<>(atk); both.addAll(def);
            if (sealed) stingThen(both, Cue.TREATY, Cue.PEACE);
            else play(both, Cue.PEACE);
        }
    }

    // -------------------------------------------------------------- the ticking ones

    /** When each player was last sent the campaign theme. */
    private static final Map<UUID, Long> LAST_CAMPAIGN = new java.util.HashMap<>();
    /** Each realm's tier the last cycle, so a promotion reads as the event it is. */
    private static final Map<String, Integer> TIER = new java.util.HashMap<>();
    /** The first cycle only measures, so existing realms are not announced as rising. */
    private static boolean tiersSeeded = false;

    /** Calls deferred by a number of server ticks. */
    private record Later(long atTick, Runnable run) {}
    private static final List<Later> LATER = new ArrayList<>();
    private static long tick = 0;

    /**
     * Due at least one tick later, counted on the END-phase tick counter.
     */
    private static void later(int ticks, Runnable run) { LATER.add(new Later(tick + Math.max(1, ticks), run)); }

    /** Who of {@code players} is still connected. */
    private static List<ServerPlayer> online(List<ServerPlayer> players) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players) if (!p.m_9232_()) out.add(p);
        return out;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        tick++;
        if (!LATER.isEmpty()) {
            // Due entries are pulled out first and run afterwards, so a callback that schedules
            // another can add to LATER without breaking the iteration.
            List<Later> due = new ArrayList<>();
            Iterator<Later> it = LATER.iterator();
            while (it.hasNext()) { Later l = it.next(); if (l.atTick() <= tick) { due.add(l); it.remove(); } }
            for (Later l : due) {
                // Every Throwable is caught so one failed call neither skips the rest nor ends the
                // tick.
                try { l.run().run(); } catch (Throwable t) { Draroza.LOGGER.debug("[Draroza] cue failed: {}", t.toString()); }
            }
        }
        // At 20 ticks a second this is every 30 seconds.
        if (tick % 600 != 0) return;                 // the rest runs every 600 ticks
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        RealmState st = RealmState.get(server);
        long now = System.currentTimeMillis();
        // Keep replaying the campaign theme to everyone in an active war, with the configured gap after each play.
        long every = Cue.CAMPAIGN.seconds * 1000L + DrarozaConfig.WAR_MUSIC_GAP_MS;
        for (War w : st.wars.values()) {
            if (!w.isActive()) continue;
            List<ServerPlayer> all = members(server, side(st, w, 1));
            all.addAll(members(server, side(st, w, -1)));
            for (ServerPlayer p : all) {
                Long last = LAST_CAMPAIGN.get(p.m_20148_());
                if (last == null || now - last >= every) warTheme(p, now);
            }
        }
        // A realm that moved up a tier hears REALM_RISES.
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        for (Realm r : st.realms.values()) {
            seen.add(r.id);
            int t = RealmTier.of(r).ordinal();
            // put returns the previous tier. A null result means a new realm, which is recorded
            // but not announced.
            Integer before = TIER.put(r.id, t);
            if (tiersSeeded && before != null && t > before) toRealms(Cue.REALM_RISES, r);
        }
        // Forget realms that no longer exist.
        TIER.keySet().retainAll(seen);
        // Set only after the first full pass, so realms that already exist at start-up are
        // measured and not announced.
        tiersSeeded = true;
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Without this the map keeps growing, and a returning player would wait out an old stamp
        // before the theme plays again.
        LAST_CAMPAIGN.remove(event.getEntity().m_20148_());
    }

    // -------------------------------------------------------------- the commands

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("music")
            .executes(Cues::status)
            .then(Commands.m_82127_("on").executes(c -> set(c, TAG_MUSIC_OFF, false)))
            .then(Commands.m_82127_("off").executes(c -> set(c, TAG_MUSIC_OFF, true)))
            .then(Commands.m_82127_("stingers")
                .then(Commands.m_82127_("on").executes(c -> set(c, TAG_STINGERS_OFF, false)))
                .then(Commands.m_82127_("off").executes(c -> set(c, TAG_STINGERS_OFF, true)))));
        // The attribution, on demand.
        event.getDispatcher().register(Commands.m_82127_("draroza").then(Commands.m_82127_("credits").executes(Cues::credits)));
    }

    private static int status(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer p = ctx.getSource().m_230896_();
        // A source that is not a player gets 0 and no output.
        if (p == null) return 0;
        boolean music = !PlayerData.getBoolean(p, TAG_MUSIC_OFF);
        boolean stings = !PlayerData.getBoolean(p, TAG_STINGERS_OFF);
        // One row and toggle button per kind, then which volume slider scales each.
        p.m_213846_(Chat.row("\u00a77Draroza music " + (music ? "\u00a7aON" : "\u00a7cOFF") + "\u00a77:",
            Chat.button(music ? "turn off" : "turn on", "/music " + (music ? "off" : "on"),
                "War, victory, defeat and the realm's great moments", net.minecraft.ChatFormatting.YELLOW)));
        p.m_213846_(Chat.row("\u00a77Stingers " + (stings ? "\u00a7aON" : "\u00a7cOFF") + "\u00a77:",
            Chat.button(stings ? "turn off" : "turn on", "/music stingers " + (stings ? "off" : "on"),
                "Short sounds for commands and events", net.minecraft.ChatFormatting.YELLOW)));
        p.m_213846_(Component.m_237113_("\u00a78Volume follows your \u00a77Music\u00a78 slider (war themes) and \u00a77Players\u00a78 slider "
            + "(stingers): at 0% you hear nothing. \u00a77/draroza credits\u00a78 names the composers."));
        return 1;
    }

    private static int set(CommandContext<CommandSourceStack> ctx, String tag, boolean off) {
        ServerPlayer p = ctx.getSource().m_230896_();
        if (p == null) return 0;
        PlayerData.putBoolean(p, tag, off);
        boolean music = tag.equals(TAG_MUSIC_OFF);
        // Turning music off also tells the client to stop what is already playing.
        if (music && off) DrarozaNet.sendCue(p, new CuePacket(CuePacket.STOP, ""));
        p.m_213846_(Component.m_237113_("\u00a77" + ((music) ? "Draroza music" : "Stingers") + " "
            + (off ? "\u00a7cOFF" : "\u00a7aON") + "\u00a77."));
        return 1;
    }

    private static final String[] MACLEOD = {
        "Grim League", "Death and Axes", "Mighty and Meek", "Funeral March for Brass",
        "Teller of the Tales", "Crossing the Chasm", "Death of Kings",
        "Light Sting", "Hero Theme", "Discovery Hit", "Greta Sting"
    };
    private static final String[] CC0 = {
        "Medieval: Rejoicing by GreyHollow (OpenGameArt)",
        "Trumpet Fanfare by brightreedaudio", "War Horn by Oskevan", "Erebor-like Horns by Tellamore",
        "Bell with Crows by JRwhistle", "Sword - Unsheathe by Quelbrin", "gong bash resonance by distantechoer",
        "Timpani Crescendo by tamaruko", "Unrolling Scroll by dustyparcel",
        "Pouch of Gold Coins by Lantern_at_Noon", "Chain rattling by pietrolund"
    };

    private static int credits(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        src.m_288197_(() -> Component.m_237113_("\u00a76\u266b Warspire's music and sounds"), false);
        // Each title in the first array gets its own attribution line under CC BY 4.0; the second
        // array is joined into a single CC0 line.
        for (String t : MACLEOD) src.m_288197_(() -> Component.m_237113_("\u00a7f" + t
            + "\u00a77 Kevin MacLeod (incompetech.com). Licensed under Creative Commons: By Attribution 4.0 License, "
            + "http://creativecommons.org/licenses/by/4.0/"), false);
        src.m_288197_(() -> Component.m_237113_("\u00a77Public domain (CC0), with thanks: \u00a7f"
            + String.join("\u00a77, \u00a7f", CC0) + "\u00a77 \u2014 the sound effects from freesound.org."), false);
        return 1;
    }
}
