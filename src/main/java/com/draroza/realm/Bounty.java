/*
 * Keeps rewards posted on players' heads in the state's bounties map, keyed by the victim's UUID,
 * with one Bounty per stake. declare takes the poster's coin first, then appends a stake; revoke
 * hands a poster back only their own stakes; collect clears a head on a kill and pays the killer.
 * The state's m_77762_ call follows each change to the map. board, detail and victimNamed only
 * read the map, and saveAll and loadAll write it to a list tag and read it back.
 */
package com.draroza.realm;

import com.mojang.authlib.GameProfile;
import com.draroza.Draroza;
import com.draroza.core.Chat;
import com.draroza.core.RealmState;
import com.draroza.sound.Cues;
import com.draroza.trade.Coins;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;

/** A reward posted on a player's head, paid to whoever kills them. */
public final class Bounty {
    /**
     * May be null, since save writes "p" only when it is set and load leaves it unset when "p" is
     * absent. A null poster never equals a player's UUID, so revoke cannot return that stake and
     * collect pays it to any killer.
     */
    public UUID poster;
    public String posterName = "";
    /** The poster's realm — empty if the poster had none. */
    public String realmId = "";
    public int gold;
    public long postedMs;

    /**
     * The short keys here must match the ones load reads back.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        if (poster != null) t.m_128362_("p", poster);
        t.m_128359_("pn", posterName);
        t.m_128359_("r", realmId);
        t.m_128405_("g", gold);
        t.m_128356_("t", postedMs);
        return t;
    }

    public static Bounty load(CompoundTag t) {
        Bounty b = new Bounty();
        if (t.m_128403_("p")) b.poster = t.m_128342_("p");
        b.posterName = t.m_128461_("pn");
        b.realmId = t.m_128461_("r");
        b.gold = t.m_128451_("g");
        b.postedMs = t.m_128454_("t");
        return b;
    }

    /** Total price on one head. */
    public static int on(RealmState s, UUID victim) {
        // A head with no entry is worth 0.
        List<Bounty> all = s.bounties.get(victim);
        if (all == null) return 0;
        int sum = 0;
        for (Bounty b : all) sum += b.gold;
        return sum;
    }

    /** Post a bounty. Returns the rejection, or null. */
    public static String declare(RealmState s, ServerPlayer poster, UUID victim, String victimName, int gold) {
        // Every rejection comes before Coins.take, so a refused bounty costs the poster nothing.
        if (gold <= 0) return "A bounty of nothing is not a bounty.";
        if (poster.m_20148_().equals(victim)) return "You cannot put a price on your own head.";
        // No bounty on a member of your own realm.
        String mine = s.playerRealm.get(poster.m_20148_());
        String theirs = s.playerRealm.get(victim);
        // When the poster has no realm, mine is null and this check is skipped, even if the victim
        // is also realmless.
        if (mine != null && mine.equals(theirs))
            return "\u00a7e" + victimName + "\u00a7c is sworn to your own house.";
        // The coin is paid up front.
        if (!Coins.take(poster, gold)) return "You do not have " + Coins.format(gold) + " to put up.";

        Bounty b = new Bounty();
        b.poster = poster.m_20148_();
        b.posterName = poster.m_36316_().getName();
        b.realmId = mine == null ? "" : mine;
        b.gold = gold;
        b.postedMs = System.currentTimeMillis();
        // Stakes are never merged: a second bounty from the same poster on the same head is
        // appended as its own entry.
        s.bounties.computeIfAbsent(victim, k -> new ArrayList<>()).add(b);
        s.m_77762_();

        MinecraftServer server = poster.m_20194_();
        if (server != null) {
            Realm r = mine == null ? null : s.realm(mine);
            String who = r != null ? r.displayName : b.posterName;
            // The total is read after the new stake is added, so an existing 50 plus a new 30 is
            // announced as 80.
            server.m_6846_().m_240416_(Component.m_237113_(
                    "\u00a76\u2694 \u00a7e" + who + "\u00a76 has put \u00a7f" + Coins.format(gold)
                            + "\u00a76 on the head of \u00a7c" + victimName + "\u00a76. \u00a77The whole head is now worth "
                            + Coins.format(on(s, victim)) + "."),
                    false);
        }
        Draroza.LOGGER.info("[Draroza] bounty {} on {} posted by {}", gold, victimName, b.posterName);
        return null;
    }

    /** Take your own stake back. Other posters' stakes stay on the head. */
    public static String revoke(RealmState s, ServerPlayer poster, UUID victim, String victimName) {
        List<Bounty> all = s.bounties.get(victim);
        if (all == null || all.isEmpty()) return "There is no price on \u00a7e" + victimName + "\u00a7c.";
        int back = 0;
        Iterator<Bounty> it = all.iterator();
        while (it.hasNext()) {
            Bounty b = it.next();
            // Every stake by this poster is summed and removed. With stakes A 20, B 10 and A 5, A
            // gets 25 back and B's 10 stays on the head.
            if (poster.m_20148_().equals(b.poster)) { back += b.gold; it.remove(); }
        }
        // No stake matched, so the list is unchanged and nothing is marked.
        if (back == 0) return "You have put nothing up on \u00a7e" + victimName + "\u00a7c.";
        // Dropping an emptied list keeps empty heads out of the map, so board and victimNamed
        // never see them.
        if (all.isEmpty()) s.bounties.remove(victim);
        Coins.give(poster, back);
        s.m_77762_();
        return null;
    }

    /** Pays the killer the bounties on the victim's head and clears them. */
    public static void collect(RealmState s, ServerPlayer killer, ServerPlayer victim) {
        if (s == null || killer == null || victim == null) return;
        List<Bounty> all = s.bounties.get(victim.m_20148_());
        if (all == null || all.isEmpty()) return;

        // No collecting on a member of your own realm, or on yourself.
        String kr = s.playerRealm.get(killer.m_20148_());
        String vr = s.playerRealm.get(victim.m_20148_());
        // Both refusals return before any change, so the stakes stay on the head.
        if (kr != null && kr.equals(vr)) return;
        if (killer.m_20148_().equals(victim.m_20148_())) return;

        // The killer is paid every stake but their own; their own stakes are owed back to them.
        int paid = 0;
        // With a killer's stake of 40 and another player's stake of 60, paid is 60 and the 40 is
        // owed back to the killer through Coins.owe.
        for (Bounty b : all) if (!killer.m_20148_().equals(b.poster)) paid += b.gold;
        for (Bounty b : all)
            if (killer.m_20148_().equals(b.poster))
                Coins.owe(killer.m_20194_(), s, b.poster, b.gold);
        // The head is cleared even when the killer's own stakes were the only ones.
        s.bounties.remove(victim.m_20148_());
        s.m_77762_();

        // When only the killer had stakes, there is no payout, cue or broadcast, but the head is
        // already cleared and those stakes owed.
        if (paid <= 0) return;

        Coins.give(killer, paid);
        Cues.play(killer, Cues.Cue.COIN);
        MinecraftServer server = killer.m_20194_();
        if (server != null) {
            server.m_6846_().m_240416_(Component.m_237113_(
                    "\u00a76\u2694 \u00a7e" + killer.m_36316_().getName() + "\u00a76 has claimed the \u00a7f"
                            + Coins.format(paid) + "\u00a76 on \u00a7c"
                            + victim.m_36316_().getName() + "\u00a76."),
                    false);
        }
        Draroza.LOGGER.info("[Draroza] bounty {} on {} collected by {}", paid, victim.m_36316_().getName(), killer.m_36316_().getName());
    }

    /** The board of heads with a price, for /realm bounty; the asker's own stakes get a withdraw button. */
    public static List<Component> board(RealmState s, MinecraftServer server, UUID asking) {
        List<Component> out = new ArrayList<>();
        for (Map.Entry<UUID, List<Bounty>> e : s.bounties.entrySet()) {
            int sum = 0;
            boolean mine = false;
            for (Bounty b : e.getValue()) {
                sum += b.gold;
                // One stake by the asker is enough to give the whole line a withdraw button.
                if (asking != null && asking.equals(b.poster)) mine = true;
            }
            if (sum <= 0) continue;
            // The button runs revoke by this same name, and victimNamed resolves names through
            // nameOf, so a fallback UUID prefix still finds the head.
            String name = nameOf(server, e.getKey());
            String line = "\u00a7c" + name + "\u00a77 \u2014 \u00a7f" + Coins.format(sum)
                    + " \u00a78(" + e.getValue().size() + " poster(s))";
            out.add(mine
                    ? Chat.row(line, Chat.button("withdraw", "/realm bounty revoke " + name,
                            "Take back your own stake on " + name, Chat.NO))
                    : Chat.text(line));
        }
        return out;
    }

    /** Who is paying on a head and how much each. */
    public static List<String> detail(RealmState s, UUID victim) {
        List<String> out = new ArrayList<>();
        List<Bounty> all = s.bounties.get(victim);
        if (all == null) return out;
        for (Bounty b : all) {
            // When the stake's realm no longer resolves, or the poster had none, the poster's own
            // name is shown.
            Realm r = b.realmId.isEmpty() ? null : s.realm(b.realmId);
            out.add("\u00a77" + (r != null ? r.displayName : b.posterName) + " \u2014 \u00a7f" + Coins.format(b.gold));
        }
        return out;
    }

    /** Resolve a head with a price on it by player name, or null. */
    public static UUID victimNamed(RealmState s, MinecraftServer server, String name) {
        // A linear, case-insensitive scan; when two heads share a name, the first in map order
        // wins.
        for (UUID id : s.bounties.keySet())
            if (nameOf(server, id).equalsIgnoreCase(name)) return id;
        return null;
    }

    private static String nameOf(MinecraftServer server, UUID id) {
        // Tries the online player first, then the server's profile cache.
        ServerPlayer online = server == null ? null : server.m_6846_().m_11259_(id);
        if (online != null) return online.m_36316_().getName();
        // Not online — fall back to the profile cache.
        GameProfileCache prof = server == null ? null : server.m_129927_();
        if (prof != null) {
            Optional<GameProfile> gp = prof.m_11002_(id);
            if (gp.isPresent()) return gp.get().getName();
        }
        // The last fallback is the UUID's first eight characters, so "123e4567-e89b-..." shows as
        // "123e4567".
        return id.toString().substring(0, 8);
    }

    public static ListTag saveAll(Map<UUID, List<Bounty>> all) {
        ListTag out = new ListTag();
        for (Map.Entry<UUID, List<Bounty>> e : all.entrySet()) {
            // Heads with a null or empty list are left out of the saved data.
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            CompoundTag head = new CompoundTag();
            head.m_128362_("u", e.getKey());
            ListTag list = new ListTag();
            for (Bounty b : e.getValue()) list.add(b.save());
            head.m_128365_("b", list);
            out.add(head);
        }
        return out;
    }

    public static Map<UUID, List<Bounty>> loadAll(ListTag list) {
        Map<UUID, List<Bounty>> out = new LinkedHashMap<>();
        for (Tag t : list) {
            // Assumes every element of the list is a compound tag.
            CompoundTag head = (CompoundTag) t;
            // A head saved without its victim UUID is dropped.
            if (!head.m_128403_("u")) continue;
            List<Bounty> all = new ArrayList<>();
            for (Tag bt : head.m_128437_("b", 10)) all.add(Bounty.load((CompoundTag) bt));
            // Heads whose stake list loads empty are not put back, which keeps the map free of
            // empty lists.
            if (!all.isEmpty()) out.put(head.m_128342_("u"), all);
        }
        return out;
    }
}
