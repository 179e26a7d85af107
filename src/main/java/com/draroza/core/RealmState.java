/*
 * Holds the server's persistent realm, war, diplomacy, trade and per-player bookkeeping in one
 * SavedData object, fetched through get and written back whole when marked dirty. Realms are keyed
 * by their id lower-cased with Locale.ROOT, so realm, put and load share one normalisation rule.
 * Mutators call m_77762_, which bumps a transient version counter and marks the data dirty, while
 * setDirtySoft only marks it dirty. The save method writes each collection under its own named
 * tag, and load reads the same names back, repairing some realm data and also reading covenants
 * from an older key.
 */
package com.draroza.core;

import com.draroza.realm.Attainder;
import com.draroza.realm.Chronicle;
import com.draroza.realm.Epithets;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;
import com.draroza.realm.Settlement;
import com.draroza.war.War;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-saved world data: the realm registry, plus which player belongs to which realm.
 * Persists across restarts as SavedData.
 */
public final class RealmState extends SavedData {

    /**
     * Name under which the server's data storage keeps this object; changing it means an existing
     * save is no longer found and get builds a fresh empty state.
     */
    public static final String DATA_NAME = "draroza_realms";

    /**
     * Keys are realm ids lower-cased with Locale.ROOT, as both put and load do; insertion order is
     * kept, so realms are written in the order they were added.
     */
    public final Map<String, Realm> realms = new LinkedHashMap<>();
    /**
     * Holds realm ids exactly as stored, not lower-cased; realmOf normalises them on lookup
     * through realm.
     */
    public final Map<UUID, String> playerRealm = new HashMap<>();
    /** Per-player title style. */
    public final Map<UUID, String> titleStyles = new HashMap<>();
    /** Earned deeds per player. */
    public final Map<UUID, Epithets.Deeds> deeds = new HashMap<>();
    /**
     * Keyed by each war's own id field, which is how load puts them back; the map key itself is
     * not saved.
     */
    public final Map<String, War> wars = new LinkedHashMap<>();
    /** Pending vassal offers. */
    public final Map<String, String> vassalOffers = new LinkedHashMap<>();

    /**
     * Saved under its own tag, separately from vassalOffers; this class does not keep the two key
     * sets in step.
     */
    public final Map<String, Long> vassalOfferMs = new LinkedHashMap<>();
    /** Mirrored claims. */
    public final Map<String, String> mirroredClaims = new LinkedHashMap<>();

    /** Last time a player was seen. */
    public long lastSeenMs = 0;
    /** Pending ransoms. */
    public final Map<String, String> ransoms = new LinkedHashMap<>();
    public final Map<String, Long> irons = new LinkedHashMap<>();
    /** Open market stalls, keyed by shop key. */
    public final Map<String, com.draroza.trade.Shop> shops = new LinkedHashMap<>();
    /** Standing truces. */
    public final Map<String, Long> truces = new LinkedHashMap<>();
    /**
     * Persisted as a plain long; a save without this key loads it as 0.
     */
    public long leaderboardDay = 0;

    /** When each player last founded a realm. */
    public final Map<UUID, Long> lastFoundedMs = new LinkedHashMap<>();

    /** Contested claims. */
    public final Map<String, String> contested = new LinkedHashMap<>();
    /** Attainders, keyed by player. */
    public final Map<UUID, Attainder> attainders = new LinkedHashMap<>();

    /** The world chronicle. */
    public final List<Chronicle.Entry> chronicle = new ArrayList<>();
    /** Retired realm ids. */
    public final Set<String> retiredIds = new LinkedHashSet<>();
    /** Owed coin, keyed by UUID. */
    public final Map<UUID, Integer> owedCoin = new LinkedHashMap<>();
    /** Open terms offers. */
    public final Map<String, com.draroza.diplomacy.Terms.Offer> termsOffers = new LinkedHashMap<>();
    /** The bounty roll. */
    public final Map<UUID, List<com.draroza.realm.Bounty>> bounties = new LinkedHashMap<>();
    /** The covenants. */
    public final Map<String, com.draroza.diplomacy.Covenant> covenants = new LinkedHashMap<>();
    /** Hostages. */
    public final Map<String, String> hostages = new LinkedHashMap<>();
    /** The treaty roll, by id. */
    public final Map<String, com.draroza.realm.Treaty> treaties = new LinkedHashMap<>();
    /** Treaty ids still owed, keyed by UUID. */
    public final Map<UUID, List<String>> owedTreaties = new LinkedHashMap<>();
    /**
     * Counts calls to m_77762_ on this instance and is never written to the save, so each new
     * instance starts at 0, though load may already bump it when it repairs realm data; code can
     * compare it with a remembered value to notice changes.
     */
    public transient int version = 0;

    /**
     * Each call increments version before marking dirty, so put and the repairs inside load both
     * count as changes.
     */
    @Override
    public void m_77762_() {
        version++;

        super.m_77762_();
    }

    /** Mark dirty without bumping the version. */
    public void setDirtySoft() {
        // Marks dirty so the next save writes the data, but leaves version as it was, so code
        // comparing version sees no change.
        super.m_77762_();
    }

    public static RealmState get(MinecraftServer server) {
        // Returns the single instance kept in a server level's data storage under DATA_NAME,
        // created with load from an existing save or with the empty constructor when none exists.
        return server.m_129783_().m_8895_().m_164861_(RealmState::load, RealmState::new, DATA_NAME);
    }

    public Realm realm(String id) {
        // Lower-casing matches the keys put and load store, making lookups case-insensitive; a
        // null id yields null instead of throwing.
        return id == null ? null : realms.get(id.toLowerCase(Locale.ROOT));
    }

    public Realm realmOf(UUID player) {
        // Yields null both when the player has no entry and when the stored id names no realm in
        // the registry.
        String id = playerRealm.get(player);
        return id == null ? null : realm(id);
    }

    public void put(Realm r) {
        // Replaces any realm already under the same lower-cased id, then bumps version and marks
        // dirty.
        realms.put(r.id.toLowerCase(Locale.ROOT), r);
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Only each realm's own saved tag is written; load rebuilds the map key from the realm's
        // id.
        ListTag realmList = new ListTag();
        for (Realm r : realms.values()) realmList.add(r.save());
        tag.m_128365_("realms", realmList);

        ListTag playerRealmList = new ListTag();
        for (Map.Entry<UUID, String> e : playerRealm.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("u", e.getKey());
            t.m_128359_("r", e.getValue());
            playerRealmList.add(t);
        }
        tag.m_128365_("playerRealm", playerRealmList);

        ListTag titleStyleList = new ListTag();
        for (Map.Entry<UUID, String> e : titleStyles.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("u", e.getKey());
            t.m_128359_("s", e.getValue());
            titleStyleList.add(t);
        }
        tag.m_128365_("titleStyles", titleStyleList);
        // Deeds are serialised by Epithets; load reads them back with Epithets.tagOf on the whole
        // root tag rather than looking up this key here.
        tag.m_128365_("deeds", Epithets.save(deeds));

        ListTag warList = new ListTag();
        for (War w : wars.values()) warList.add(w.save());
        tag.m_128365_("wars", warList);

        // String-keyed maps become compound tags that use the map key as the tag key, and load
        // restores them by iterating the tag's keys.
        CompoundTag vassalOfferTag = new CompoundTag();
        for (Map.Entry<String, String> e : vassalOffers.entrySet()) vassalOfferTag.m_128359_(e.getKey(), e.getValue());
        tag.m_128365_("vassalOffers", vassalOfferTag);

        CompoundTag vassalOfferMsTag = new CompoundTag();
        for (Map.Entry<String, Long> e : vassalOfferMs.entrySet()) vassalOfferMsTag.m_128356_(e.getKey(), e.getValue());
        tag.m_128365_("vassalOfferMs", vassalOfferMsTag);

        CompoundTag mirroredClaimsTag = new CompoundTag();
        for (Map.Entry<String, String> e : mirroredClaims.entrySet()) mirroredClaimsTag.m_128359_(e.getKey(), e.getValue());
        tag.m_128365_("mirroredClaims", mirroredClaimsTag);
        tag.m_128356_("lastSeenMs", lastSeenMs);

        CompoundTag ransomTag = new CompoundTag();
        for (Map.Entry<String, String> e : ransoms.entrySet()) ransomTag.m_128359_(e.getKey(), e.getValue());
        tag.m_128365_("ransoms", ransomTag);

        CompoundTag ironTag = new CompoundTag();
        for (Map.Entry<String, Long> e : irons.entrySet()) ironTag.m_128356_(e.getKey(), e.getValue());
        tag.m_128365_("irons", ironTag);

        ListTag shopList = new ListTag();
        for (com.draroza.trade.Shop s : shops.values()) shopList.add(s.save());
        tag.m_128365_("shops", shopList);

        CompoundTag truceTag = new CompoundTag();
        for (Map.Entry<String, Long> e : truces.entrySet()) truceTag.m_128356_(e.getKey(), e.getValue());
        tag.m_128365_("truces", truceTag);
        tag.m_128356_("leaderboardDay", leaderboardDay);

        // UUID keys are written as strings because compound keys are strings; load parses them
        // back and skips any that are not valid UUIDs.
        CompoundTag lastFoundedTag = new CompoundTag();
        for (Map.Entry<UUID, Long> e : lastFoundedMs.entrySet())
            lastFoundedTag.m_128356_(e.getKey().toString(), e.getValue());
        tag.m_128365_("lastFoundedMs", lastFoundedTag);

        ListTag attainderList = new ListTag();
        for (Map.Entry<UUID, Attainder> e : attainders.entrySet()) {
            CompoundTag c = e.getValue().save();
            // The player's UUID is added into the attainder's own tag under "who", so load can key
            // the map without a wrapper tag.
            c.m_128362_("who", e.getKey());
            attainderList.add(c);
        }
        tag.m_128365_("attainders", attainderList);
        tag.m_128365_("chronicle", Chronicle.save(chronicle));

        ListTag retiredList = new ListTag();
        // Each retired id is wrapped in a one-field compound so the list holds compounds, as load
        // expects.
        for (String id : retiredIds) {
            CompoundTag c = new CompoundTag();
            c.m_128359_("id", id);
            retiredList.add(c);
        }
        tag.m_128365_("retiredIds", retiredList);

        CompoundTag termsTag = new CompoundTag();
        for (Map.Entry<String, com.draroza.diplomacy.Terms.Offer> e : termsOffers.entrySet())
            termsTag.m_128365_(e.getKey(), e.getValue().save());
        tag.m_128365_("termsOffers", termsTag);
        tag.m_128365_("bounties", com.draroza.realm.Bounty.saveAll(bounties));
        tag.m_128365_("treaties", com.draroza.realm.Treaty.saveAll(treaties));
        tag.m_128365_("covenants", com.draroza.diplomacy.Covenant.saveAll(covenants));

        CompoundTag hostageTag = new CompoundTag();
        for (Map.Entry<String, String> e : hostages.entrySet()) hostageTag.m_128359_(e.getKey(), e.getValue());
        tag.m_128365_("hostages", hostageTag);

        ListTag owedTreatyList = new ListTag();
        for (Map.Entry<UUID, List<String>> e : owedTreaties.entrySet()) {
            // Players with a null or empty id list are not written, so after a reload those
            // players have no entry at all.
            if (e.getValue() == null || e.getValue().isEmpty()) continue;
            CompoundTag c = new CompoundTag();
            c.m_128362_("who", e.getKey());
            ListTag ids = new ListTag();
            for (String id : e.getValue()) {
                CompoundTag i = new CompoundTag();
                i.m_128359_("w", id);
                ids.add(i);
            }
            c.m_128365_("w", ids);
            owedTreatyList.add(c);
        }
        tag.m_128365_("owedTreaties", owedTreatyList);

        ListTag owedCoinList = new ListTag();
        for (Map.Entry<UUID, Integer> e : owedCoin.entrySet()) {
            CompoundTag c = new CompoundTag();
            c.m_128362_("who", e.getKey());
            c.m_128405_("value", e.getValue());
            owedCoinList.add(c);
        }
        tag.m_128365_("owedCoin", owedCoinList);

        CompoundTag contestedTag = new CompoundTag();
        for (Map.Entry<String, String> e : contested.entrySet()) contestedTag.m_128359_(e.getKey(), e.getValue());
        tag.m_128365_("contested", contestedTag);
        return tag;
    }

    public static RealmState load(CompoundTag tag) {
        RealmState s = new RealmState();
        // Each realm is loaded, repaired if needed and then registered; repairs mark the new state
        // dirty so they persist on the next save.
        ListTag realmList = tag.m_128437_("realms", 10);
        for (int i = 0; i < realmList.size(); i++) {
            Realm r = Realm.load(realmList.m_128728_(i));
            // ensureCommons reports whether it changed the realm, and only then is the state
            // marked dirty.
            if (Realms.ensureCommons(r)) s.m_77762_();
            // Unvalidated colonies are moved to the "colony" tier and their claims re-absorbed.
            boolean moved = false;
            for (Settlement t : r.settlements) {
                // A settlement moves only if it is a colony, not validated and not yet in the
                // "colony" tier; for example colony=true, validated=false, tier "town" becomes
                // "colony", while the same settlement with validated=true stays a town.
                if (!t.colony || t.validated || "colony".equals(t.tier)) continue;
                t.tier = "colony";
                moved = true;
            }
            if (moved) {
                // Runs once per realm after all its settlements are retiered, and only when at
                // least one moved.
                com.draroza.claims.Fiefs.absorb(r);
                s.m_77762_();
            }
            // Key normalised exactly as in put, so saves with mixed-case ids still resolve through
            // realm.
            s.realms.put(r.id.toLowerCase(Locale.ROOT), r);
        }
        ListTag playerRealmList = tag.m_128437_("playerRealm", 10);
        for (int i = 0; i < playerRealmList.size(); i++) {
            CompoundTag t = playerRealmList.m_128728_(i);
            // Ids are kept as saved; a mapping to a realm that no longer exists survives, and
            // realmOf then returns null for that player.
            s.playerRealm.put(t.m_128342_("u"), t.m_128461_("r"));
        }
        ListTag titleStyleList = tag.m_128437_("titleStyles", 10);
        for (int i = 0; i < titleStyleList.size(); i++) {
            CompoundTag t = titleStyleList.m_128728_(i);
            s.titleStyles.put(t.m_128342_("u"), t.m_128461_("s"));
        }
        Epithets.load(Epithets.tagOf(tag), s.deeds);

        ListTag warList = tag.m_128437_("wars", 10);
        for (int i = 0; i < warList.size(); i++) {
            War w = War.load(warList.m_128728_(i));
            // A later war with the same id replaces an earlier one.
            s.wars.put(w.id, w);
        }

        CompoundTag vassalOfferTag = tag.m_128469_("vassalOffers");
        for (String k : vassalOfferTag.m_128431_()) s.vassalOffers.put(k, vassalOfferTag.m_128461_(k));
        CompoundTag vassalOfferMsTag = tag.m_128469_("vassalOfferMs");
        for (String k : vassalOfferMsTag.m_128431_()) s.vassalOfferMs.put(k, vassalOfferMsTag.m_128454_(k));
        CompoundTag mirroredClaimsTag = tag.m_128469_("mirroredClaims");
        for (String k : mirroredClaimsTag.m_128431_()) s.mirroredClaims.put(k, mirroredClaimsTag.m_128461_(k));
        // Missing keys read as 0, so a save without them starts lastSeenMs and leaderboardDay at
        // 0.
        s.lastSeenMs = tag.m_128454_("lastSeenMs");

        CompoundTag ransomTag = tag.m_128469_("ransoms");
        for (String k : ransomTag.m_128431_()) s.ransoms.put(k, ransomTag.m_128461_(k));
        CompoundTag ironTag = tag.m_128469_("irons");
        for (String k : ironTag.m_128431_()) s.irons.put(k, ironTag.m_128454_(k));

        CompoundTag truceTag = tag.m_128469_("truces");
        for (String k : truceTag.m_128431_()) s.truces.put(k, truceTag.m_128454_(k));
        s.leaderboardDay = tag.m_128454_("leaderboardDay");

        CompoundTag lastFoundedTag = tag.m_128469_("lastFoundedMs");
        for (String k : lastFoundedTag.m_128431_()) {
            // Keys that fail UUID parsing are skipped one at a time rather than aborting the whole
            // load.
            try { s.lastFoundedMs.put(UUID.fromString(k), lastFoundedTag.m_128454_(k)); }
            catch (IllegalArgumentException ignored) {}
        }

        CompoundTag contestedTag = tag.m_128469_("contested");
        for (String k : contestedTag.m_128431_()) s.contested.put(k, contestedTag.m_128461_(k));
        Chronicle.load(tag.m_128437_("chronicle", 10), s.chronicle);

        ListTag retiredList = tag.m_128437_("retiredIds", 10);
        for (int i = 0; i < retiredList.size(); i++)
            s.retiredIds.add(retiredList.m_128728_(i).m_128461_("id"));

        CompoundTag termsTag = tag.m_128469_("termsOffers");
        for (String k : termsTag.m_128431_())
            s.termsOffers.put(k, com.draroza.diplomacy.Terms.Offer.load(termsTag.m_128469_(k)));
        s.bounties.putAll(com.draroza.realm.Bounty.loadAll(tag.m_128437_("bounties", 10)));
        s.treaties.putAll(com.draroza.realm.Treaty.loadAll(tag.m_128437_("treaties", 10)));
        // Entries from the "covenants" tag go in first, so an entry from the older key with the
        // same key replaces it.
        s.covenants.putAll(com.draroza.diplomacy.Covenant.loadAll(tag.m_128437_("covenants", 10)));
        CompoundTag hostageTag = tag.m_128469_("hostages");
        for (String k : hostageTag.m_128431_()) s.hostages.put(k, hostageTag.m_128461_(k));
        // Covenants saved under the older "leagues" key are loaded too.
        if (tag.m_128441_("leagues"))
            s.covenants.putAll(com.draroza.diplomacy.Covenant.loadAll(tag.m_128437_("leagues", 10)));
        ListTag owedTreatyList = tag.m_128437_("owedTreaties", 10);
        for (int i = 0; i < owedTreatyList.size(); i++) {
            CompoundTag c = owedTreatyList.m_128728_(i);
            // Entries without a "who" UUID are skipped, and an id list that comes out empty is not
            // stored, matching what save writes.
            if (!c.m_128403_("who")) continue;
            List<String> ids = new ArrayList<>();
            // Each element is cast to CompoundTag and read under "w", mirroring how save wraps
            // each treaty id.
            for (Tag x : c.m_128437_("w", 10)) ids.add(((CompoundTag) x).m_128461_("w"));
            if (!ids.isEmpty()) s.owedTreaties.put(c.m_128342_("who"), ids);
        }

        ListTag owedCoinList = tag.m_128437_("owedCoin", 10);
        for (int i = 0; i < owedCoinList.size(); i++) {
            CompoundTag c = owedCoinList.m_128728_(i);
            if (!c.m_128403_("who")) continue;
            // merge with Integer::sum adds up repeated entries for one player: records of 5 and 3
            // for the same UUID load as 8, where put would keep only 3.
            s.owedCoin.merge(c.m_128342_("who"), c.m_128451_("value"), Integer::sum);
        }

        ListTag attainderList = tag.m_128437_("attainders", 10);
        for (int i = 0; i < attainderList.size(); i++) {
            CompoundTag c = attainderList.m_128728_(i);
            // Attainders without "who" are dropped, since the map key comes only from that field.
            if (c.m_128403_("who")) s.attainders.put(c.m_128342_("who"), Attainder.load(c));
        }
        ListTag shopList = tag.m_128437_("shops", 10);
        for (int i = 0; i < shopList.size(); i++) {
            com.draroza.trade.Shop shop = com.draroza.trade.Shop.load(shopList.m_128728_(i));
            // Shops are keyed by their own key() instead of a saved key, so two shops with equal
            // keys collapse to the one loaded last.
            s.shops.put(shop.key(), shop);
        }
        // The new state is dirty only if a realm repair above called m_77762_.
        return s;
    }
}
