/*
 * Holds one stall's state in memory and converts it to and from an NBT compound tag for saving.
 * Shop owns three lists of nested entries, Offer, Request and Barter, and each entry writes and
 * reads its own compound. Shop.save puts those compounds into list tags under "offers", "requests"
 * and "barters", and Shop.load rebuilds them in the same order. Saved item copies are kept only on
 * offers and barters, under "proto" and "giveProto".
 */
package com.draroza.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * A stall at a position, with its owner, its realm, its till and its
 * offers, requests and barters.
 */
public final class Shop {

    /** Something the stall sells. */
    public static final class Offer {
        public String item = "";
        public int count = 1;
        public int price;
        public int stock;
        /** A saved copy of the item, or null for a plain item. See Goods#proto. */
        public net.minecraft.nbt.CompoundTag proto;

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("item", item);
            t.m_128405_("count", count);
            t.m_128405_("price", price);
            t.m_128405_("stock", stock);
            // The proto key is written only when a copy exists, so a plain item saves without it
            // and loads back with a null proto.
            if (proto != null) t.m_128365_("proto", proto);
            return t;
        }

        public static Offer load(CompoundTag t) {
            Offer o = new Offer();
            o.item = t.m_128461_("item");
            // A tag lacking "count" reads as 0 rather than the field default of 1, since a missing
            // int key reads as 0; the same holds for price and stock.
            o.count = t.m_128451_("count");
            o.price = t.m_128451_("price");
            o.stock = t.m_128451_("stock");
            // Type 10 is the compound tag type, so a missing or differently typed "proto" entry
            // loads as null.
            o.proto = t.m_128425_("proto", 10) ? t.m_128469_("proto") : null;
            return o;
        }
    }

    /** Something the stall buys. */
    public static final class Request {
        public String item = "";
        public int count = 1;
        public int price;
        public int wanted;

        /**
         * Unlike Offer and Barter, a request keeps no saved item copy, so only the item id and
         * numbers survive a save.
         */
        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("item", item);
            t.m_128405_("count", count);
            t.m_128405_("price", price);
            t.m_128405_("wanted", wanted);
            return t;
        }

        public static Request load(CompoundTag t) {
            Request r = new Request();
            r.item = t.m_128461_("item");
            r.count = t.m_128451_("count");
            r.price = t.m_128451_("price");
            r.wanted = t.m_128451_("wanted");
            return r;
        }
    }

    /** One item for another. */
    public static final class Barter {
        public String wantItem = "";
        public String giveItem = "";
        public int wantCount = 1;
        public int giveCount = 1;
        public int stock;

        /** A saved copy of the given item, or null for a plain item. */
        public net.minecraft.nbt.CompoundTag giveProto;

        public CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128359_("wantItem", wantItem);
            t.m_128405_("wantCount", wantCount);
            t.m_128359_("giveItem", giveItem);
            t.m_128405_("giveCount", giveCount);
            t.m_128405_("stock", stock);
            // giveProto is treated like Offer's proto: written only when present, and read back
            // only if it is a compound.
            if (giveProto != null) t.m_128365_("giveProto", giveProto);
            return t;
        }

        public static Barter load(CompoundTag t) {
            Barter b = new Barter();
            b.wantItem = t.m_128461_("wantItem");
            b.wantCount = t.m_128451_("wantCount");
            b.giveItem = t.m_128461_("giveItem");
            b.giveCount = t.m_128451_("giveCount");
            b.stock = t.m_128451_("stock");
            b.giveProto = t.m_128425_("giveProto", 10) ? t.m_128469_("giveProto") : null;
            return b;
        }
    }

    public String id = "";
    public String name = "";
    public UUID ownerUuid;
    public String ownerName = "";
    public String realmId = "";
    public String dimension = "minecraft:overworld";
    public int x, y, z;
    public int till;
    /**
     * These lists are final, so load appends into the lists of a fresh Shop rather than replacing
     * them.
     */
    public final List<Offer> offers = new ArrayList<>();
    public final List<Request> requests = new ArrayList<>();
    public final List<Barter> barters = new ArrayList<>();

    /**
     * Joins dimension and block position with semicolons, for example
     * "minecraft:overworld;10;64;-5", so two stalls at the same spot in the same dimension give
     * the same key.
     */
    public String key() {
        return dimension + ";" + x + ";" + y + ";" + z;
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.m_128359_("id", id);
        t.m_128359_("name", name);
        // The owner name is stored only alongside an owner UUID, and load mirrors this, so an
        // ownerless stall reads back with a null UUID and an empty name.
        if (ownerUuid != null) {
            t.m_128362_("owner", ownerUuid);
            t.m_128359_("ownerName", ownerName);
        }
        t.m_128359_("realm", realmId);
        t.m_128359_("dim", dimension);
        t.m_128405_("x", x);
        t.m_128405_("y", y);
        t.m_128405_("z", z);
        t.m_128405_("till", till);
        ListTag ol = new ListTag();
        for (Offer o : offers) ol.add(o.save());
        t.m_128365_("offers", ol);
        ListTag rl = new ListTag();
        for (Request r : requests) rl.add(r.save());
        t.m_128365_("requests", rl);
        ListTag bl = new ListTag();
        for (Barter b : barters) bl.add(b.save());
        t.m_128365_("barters", bl);
        return t;
    }

    public static Shop load(CompoundTag t) {
        Shop s = new Shop();
        s.id = t.m_128461_("id");
        s.name = t.m_128461_("name");
        if (t.m_128403_("owner")) {
            s.ownerUuid = t.m_128342_("owner");
            s.ownerName = t.m_128461_("ownerName");
        }
        s.realmId = t.m_128461_("realm");
        // A tag without "dim" yields an empty string here, not the overworld default.
        s.dimension = t.m_128461_("dim");
        s.x = t.m_128451_("x");
        s.y = t.m_128451_("y");
        s.z = t.m_128451_("z");
        s.till = t.m_128451_("till");
        // A missing or wrongly typed list reads as empty, so a tag lacking "barters" loads a stall
        // with no barters.
        ListTag ol = t.m_128437_("offers", 10);
        for (int i = 0; i < ol.size(); i++) s.offers.add(Offer.load(ol.m_128728_(i)));
        ListTag rl = t.m_128437_("requests", 10);
        for (int i = 0; i < rl.size(); i++) s.requests.add(Request.load(rl.m_128728_(i)));
        ListTag bl = t.m_128437_("barters", 10);
        for (int i = 0; i < bl.size(); i++) s.barters.add(Barter.load(bl.m_128728_(i)));
        return s;
    }
}
