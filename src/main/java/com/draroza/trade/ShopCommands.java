/*
 * Implements the /shop commands for stalls: chests or barrels whose listings and till live in the
 * server's RealmState. onRegisterCommands builds a Brigadier tree whose branches each call one
 * handler. Most handlers resolve the calling player and find the stall by the container under his
 * crosshair, using a dimension;x;y;z key into st.shops. They then check keeper or realm rights,
 * change the Shop's offers, requests, barters or till, mark the state dirty and reply. Goods move
 * between inventory and container through gather, fits, deposit and giveOrDrop, and coin moves
 * through Coins and the till; handlers return 1 on success and 0 after fail has sent an error.
 */
package com.draroza.trade;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.draroza.claims.RealmClaims;
import com.draroza.core.Chat;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.items.IItemHandler;
import net.minecraftforge.items.ItemHandlerHelper;

/**
 * Player-owned stalls. A merchant opens a stall on an empty chest or barrel,
 * holds an item and says {@code /shop offer <price> <denom>}: those goods
 * leave his hand and go on sale. Another player looks at the stall and
 * serves himself; the coin goes straight into the stall's till.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class ShopCommands {

    /**
     * Only static members are used; the class is never instantiated and is hooked to the Forge
     * event bus by its annotation.
     */
    private ShopCommands() {
    }

    /** How far a player reaches to the container he is trading at. */
    private static final int REACH = 6;

    /** Listings per stall — an offer, a request and a barter each count one. */
    private static final int MAX_LISTINGS = 12;

    /** Is the stall at its listing cap? */
    private static boolean full(Shop s) {
        // All three lists count toward the cap. Example: 5 offers, 4 requests and 3 barters sum to
        // 12, which blocks any new listing. Restocking an existing offer does not pass through
        // this check, so the cap limits distinct listings, not stock.
        return s.offers.size() + s.requests.size() + s.barters.size() >= MAX_LISTINGS;
    }

    /**
     * Optional trailing arguments (lot, fills, quantity, item) get the same executor both before
     * and after them. The handler reads such an argument in a try block, because Brigadier throws
     * IllegalArgumentException for an argument that was not parsed. The integer bounds here are
     * the first guard: every index is at least 1, lot and quantity are at most 4096, and fills is
     * at most 9999.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // info is an alias of view. unlist passes its sub-literal as the kind string, and unlist
        // treats any kind other than offer or barter as a request.
        event.getDispatcher().register(
                Commands.m_82127_("shop")
                        .then(Commands.m_82127_("create")
                                .then(Commands.m_82129_("name", StringArgumentType.greedyString())
                                        .executes(ShopCommands::create)))
                        .then(Commands.m_82127_("mine").executes(ShopCommands::mine))
                        .then(Commands.m_82127_("offer")
                                .then(Commands.m_82129_("price", IntegerArgumentType.integer(1))
                                        .then(Commands.m_82129_("denom", StringArgumentType.word())
                                                .executes(ShopCommands::offer)
                                                .then(Commands.m_82129_("lot", IntegerArgumentType.integer(1, 4096))
                                                        .executes(ShopCommands::offer)))))
                        .then(Commands.m_82127_("request")
                                .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                        .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                                .then(Commands.m_82129_("price", IntegerArgumentType.integer(1))
                                                        .then(Commands.m_82129_("denom", StringArgumentType.word())
                                                                .executes(ShopCommands::request)
                                                                .then(Commands.m_82129_("fills", IntegerArgumentType.integer(1, 9999))
                                                                        .executes(ShopCommands::request)))))))
                        .then(Commands.m_82127_("barter")
                                .then(Commands.m_82129_("forItem", ResourceLocationArgument.m_106984_())
                                        .then(Commands.m_82129_("forCount",
                                                        IntegerArgumentType.integer(1))
                                                .executes(ShopCommands::barter))))
                        .then(Commands.m_82127_("buy")
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(1))
                                        .executes(ShopCommands::buy)
                                        .then(Commands.m_82129_("quantity", IntegerArgumentType.integer(1, 4096))
                                                .executes(ShopCommands::buy)
                                                .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                                        .executes(ShopCommands::buy)))))
                        .then(Commands.m_82127_("trade")
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(1))
                                        .executes(ShopCommands::trade)
                                        .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                                .executes(ShopCommands::trade))))
                        .then(Commands.m_82127_("sell")
                                .then(Commands.m_82129_("index", IntegerArgumentType.integer(1))
                                        .executes(ShopCommands::sell)
                                        .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                                .executes(ShopCommands::sell))))
                        .then(Commands.m_82127_("view").executes(ShopCommands::view))
                        .then(Commands.m_82127_("info").executes(ShopCommands::view))
                        .then(Commands.m_82127_("fund")
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(1))
                                        .then(Commands.m_82129_("denom", StringArgumentType.word())
                                                .executes(ShopCommands::fund))))
                        .then(Commands.m_82127_("collect").executes(ShopCommands::collect))
                        .then(Commands.m_82127_("remove").executes(ShopCommands::remove))
                        .then(Commands.m_82127_("unlist")
                                .then(Commands.m_82127_("offer")
                                        .then(Commands.m_82129_("index", IntegerArgumentType.integer(1))
                                                .executes(ctx -> unlist(ctx, "offer"))))
                                .then(Commands.m_82127_("request")
                                        .then(Commands.m_82129_("index", IntegerArgumentType.integer(1))
                                                .executes(ctx -> unlist(ctx, "request"))))
                                .then(Commands.m_82127_("barter")
                                        .then(Commands.m_82129_("index", IntegerArgumentType.integer(1))
                                                .executes(ctx -> unlist(ctx, "barter")))))
        );
    }

    // ---------- register, groom, view ----------

    private static int create(CommandContext<CommandSourceStack> ctx) {
        // Opening a stall requires several things. The container must be under the crosshair and
        // not already a stall. It must stand on claimed land whose realm counts the player as a
        // member or trusts his realm, and it must pass ShopGuard and be empty.
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        // A block counts only if its block entity exposes an item handler; anything else yields
        // null.
        BlockPos pos = lookingAtContainer(p);
        if (pos == null) return fail(src, "Look at a chest or barrel you have placed.");
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        // The key must be built exactly as shopAt builds it, or the stall could not be found
        // again. Example: a chest at 10, 64, -3 in the overworld gives
        // minecraft:overworld;10;64;-3.
        String key = dim + ";" + pos.m_123341_() + ";" + pos.m_123342_() + ";" + pos.m_123343_();
        if (st.shops.containsKey(key)) return fail(src, "That container is already a stall.");
        // Claims are looked up by chunk. The shift by 4 floors, so x = -3 gives chunk -1 and x =
        // 17 gives chunk 1.
        Realm owner = RealmClaims.owner(st, dim, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        if (owner == null) return fail(src, "A stall must stand on claimed realm land.");
        Realm mineRealm = st.realmOf(p.m_20148_());
        // The land realm's trusted set is checked against the player's own realm id; a player with
        // no realm is never chartered.
        boolean chartered = mineRealm != null && owner.trusted.contains(mineRealm.id);
        if (!owner.isMember(p.m_20148_()) && !chartered)
            return fail(src, "You may only open a stall on your own realm's land, "
                    + "or on land whose crown has chartered your realm.");
        // Refuse containers that could be drained from outside the stall.
        String why = ShopGuard.undrainable(p.m_9236_(), pos);
        if (why != null) return fail(src, why);
        // A stall opens on an empty container; it is stocked only through /shop offer.
        IItemHandler box = storeAt(p.m_9236_(), pos);
        // box is null only if the handler is gone since the look-up; then the emptiness check is
        // skipped.
        if (box != null)
            for (int i = 0; i < box.getSlots(); i++)
                if (!box.getStackInSlot(i).m_41619_())
                    return fail(src, "Empty that container first — a stall opens bare "
                            + "and is stocked with §f/shop offer§c.");
        Shop s = new Shop();
        s.id = "shop_" + System.currentTimeMillis();
        s.name = StringArgumentType.getString(ctx, "name");
        s.ownerUuid = p.m_20148_();
        // The keeper's name is stored so view can show it while he is offline.
        s.ownerName = p.m_36316_().getName();
        s.realmId = owner.id;
        s.dimension = dim;
        s.x = pos.m_123341_();
        s.y = pos.m_123342_();
        s.z = pos.m_123343_();
        st.shops.put(s.key(), s);
        // The state is marked dirty after the new entry is put, so the stall is saved with the
        // realm data.
        st.m_77762_();
        ok(src, "§6⚖ Stall §e" + s.name + "§6 is open. §7Stock it with §f/shop offer <price> <denom>§7 while holding goods.");
        return 1;
    }

    /**
     * Closes the stall under the crosshair. With the keeper online, he gets back his unsold offers
     * and barters plus the till, and a closing officer also sends him the container's contents.
     * With the keeper offline, the till goes to Coins.owe and the unsold stock leaves with the
     * Shop. Closing an offline keeper's stall that still holds offers, barters or coin is refused,
     * unless the stall is stale or the caller has permission level 2.
     */
    private static int remove(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Shop s = shopAt(st, p);
        if (s == null) return fail(src, "Look at one of your stalls.");
        boolean mine = p.m_20148_().equals(s.ownerUuid);
        // The keeper, or an officer of the realm owning the land, may close a stall.
        Realm land = RealmClaims.owner(st, s.dimension, s.x >> 4, s.z >> 4);
        boolean officer = land != null && Realms.isOfficer(land, p.m_20148_());
        if (!mine && !officer) return fail(src, "That is not your stall.");
        // For an officer, the keeper is looked up among online players; null means he is offline.
        ServerPlayer keeper = mine ? p : src.m_81377_().m_6846_().m_11259_(s.ownerUuid);
        // A stall whose keeper is no longer a member of the land's realm is stranded.
        boolean stale = land != null && (s.ownerUuid == null || !land.members.containsKey(s.ownerUuid));
        if (keeper == null && !stale && !p.m_20310_(2)
                && (!s.offers.isEmpty() || !s.barters.isEmpty() || s.till > 0))
            return fail(src, "That stall still holds goods and its keeper is away — it cannot be closed now.");
        // Only offers and barters are handed back; requests hold no goods. s.till is not zeroed
        // here because the closing messages below read it again.
        if (keeper != null) {
            returnListings(keeper, s);
            Coins.give(keeper, s.till);
            if (!mine) {
                // Closed by an officer: the container's contents go to the keeper too.
                emptyStore(keeper, p.m_9236_(), new BlockPos(s.x, s.y, s.z));
                keeper.m_213846_(Component.m_237113_("§7Your stall §e" + s.name
                        + "§7 was closed by §f" + p.m_36316_().getName()
                        + "§7 — your goods and till (§f" + Coins.format(s.till) + "§7) are returned."));
            }
        } else {
            // The till is held for its keeper.
            Coins.owe(src.m_81377_(), st, s.ownerUuid, s.till);
        }
        // The stall is removed on every path that got past the refusal, whether or not anything
        // was handed back.
        st.shops.remove(s.key());
        st.m_77762_();
        // The messages follow the cases above: the keeper's own close, an officer with the keeper
        // online, a stale stall, and otherwise an offline keeper's stall that was empty or closed
        // with permission level 2.
        if (mine)
            ok(src, "§7Stall §e" + s.name + "§7 is closed. Your till (§f" + Coins.format(s.till) + "§7) is returned.");
        else if (keeper != null)
            ok(src, "§7Stall §e" + s.name + "§7 is closed — its keeper has been sent their goods and till.");
        else if (stale)
            ok(src, "§7Stall §e" + s.name + "§7 is closed. It was stranded here: "
                    + "its unsold stock is forfeit, its till held for its keeper.");
        else
            ok(src, "§7Stall §e" + s.name + "§7 is closed: its unsold stock is forfeit, its till held for its keeper.");
        return 1;
    }

    /** Hand everything in a stall's container to its keeper. */
    static void emptyStore(ServerPlayer p, Level level, BlockPos pos) {
        // Each slot is extracted in full, not simulated, so the container empties as the items are
        // handed over. A missing container leaves nothing to do.
        IItemHandler box = storeAt(level, pos);
        if (box == null) return;
        for (int i = 0; i < box.getSlots(); i++) {
            ItemStack out = box.extractItem(i, box.getStackInSlot(i).m_41613_(), false);
            if (!out.m_41619_()) giveOrDrop(p, out);
        }
    }

    /** Return a stall's unsold stock — offers and barters — to its keeper. */
    static void returnListings(ServerPlayer p, Shop s) {
        // Stock is turned back into items as count times stock. Example: an offer in lots of 4
        // with 3 lots in stock returns 12 items, split into stacks by giveOrDrop. Entries whose id
        // no longer resolves are skipped.
        for (Shop.Offer o : s.offers) {
            Item it = resolve(o.item);
            if (it != null) giveOrDrop(p, Goods.make(it, o.proto, Math.max(1, o.count * Math.max(1, o.stock))));
        }
        for (Shop.Barter b : s.barters) {
            Item it = resolve(b.giveItem);
            if (it != null) giveOrDrop(p, Goods.make(it, b.giveProto, Math.max(1, b.giveCount * Math.max(1, b.stock))));
        }
        // Both lists are cleared after handing out, and requests stay as they are.
        s.offers.clear();
        s.barters.clear();
    }

    /** Withdraw a listing by its 1-based index in the list the kind names. */
    private static int unlist(CommandContext<CommandSourceStack> ctx, String kind) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Shop s = shopAt(st, p);
        if (s == null) return fail(src, "Look at one of your stalls.");
        if (!p.m_20148_().equals(s.ownerUuid))
            return fail(src, "Only the stall's keeper may withdraw a listing.");
        // The argument type guarantees an index of at least 1, so i is never negative and only the
        // upper bound needs checking.
        int i = IntegerArgumentType.getInteger(ctx, "index") - 1;
        switch (kind) {
            case "offer" -> {
                if (i >= s.offers.size()) return fail(src, "No offer §f" + (i + 1) + "§c on this stall.");
                // Removing shifts later listings down one, so the numbers view showed change. Buy,
                // sell and trade guard against that only when given an item argument.
                Shop.Offer o = s.offers.remove(i);
                Item it = resolve(o.item);
                int n = Math.max(1, o.count * Math.max(1, o.stock));
                if (it != null) giveOrDrop(p, Goods.make(it, o.proto, n));
                ok(src, "§7Withdrawn: §f" + n + "x " + pretty(o.item) + "§7 — back in your hands.");
            }
            case "barter" -> {
                if (i >= s.barters.size()) return fail(src, "No barter §f" + (i + 1) + "§c on this stall.");
                Shop.Barter b = s.barters.remove(i);
                Item it = resolve(b.giveItem);
                if (it != null) giveOrDrop(p, Goods.make(it, b.giveProto, Math.max(1, b.giveCount * Math.max(1, b.stock))));
                ok(src, "§7Withdrawn: the barter of §f" + b.giveCount + "x " + pretty(b.giveItem) + "§7.");
            }
            // Any kind other than offer or barter lands here; the command tree passes only
            // request.
            default -> {
                if (i >= s.requests.size()) return fail(src, "No request §f" + (i + 1) + "§c on this stall.");
                Shop.Request r = s.requests.remove(i);       // struck off; the till is untouched
                ok(src, "§7Struck: the stall no longer buys §f" + pretty(r.item) + "§7. Its till is untouched.");
            }
        }
        st.m_77762_();
        return 1;
    }

    /**
     * The wording depends on lot size. Example: count 4 with stock 1 reads as 4x bread, the price,
     * the lot, then 1 lot in stock. Count 1 with stock 7 reads as bread, the price, each, then 7
     * in stock.
     */
    static String offerLine(int n, Shop.Offer o) {
        String what = (o.count == 1 ? pretty(o.item) : o.count + "x " + pretty(o.item))
                + Goods.note(o.proto) + "§f";
        String price = "§e" + Coins.format(o.price) + (o.count == 1 ? " §7each" : " §7the lot");
        String stock = o.stock + (o.count == 1 ? "" : o.stock == 1 ? " lot" : " lots");
        return " §7" + n + ". §f" + what + " §7— " + price + " §8· " + stock + " in stock";
    }

    /** Give the stack in max-size parts; whatever does not fit in the inventory is dropped. */
    private static void giveOrDrop(ServerPlayer p, ItemStack stack) {
        // Each pass splits off at most one max-size stack. Example: 130 cobblestone with a max of
        // 64 goes as 64, 64, then 2. Whatever part the inventory does not fully take is dropped at
        // the player.
        while (!stack.m_41619_()) {
            ItemStack part = stack.m_41620_(Math.min(stack.m_41741_(), stack.m_41613_()));
            if (!p.m_150109_().m_36054_(part)) p.m_36176_(part, false);
            if (part.m_41613_() == 0 && stack.m_41613_() == 0) break;
        }
    }

    /**
     * Lists or restocks goods from the main hand at a price per lot, and only whole lots leave the
     * hand. Example: holding 10 with lot 3 gives lots = 3, so 9 are taken, 1 stays in hand and
     * stock grows by 3. A lot larger than the held count is refused.
     */
    private static int offer(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        // ownShopAt has already sent its error, so this returns 0 without another message.
        // Officers with manage_shops pass as well as the keeper.
        Shop s = ownShopAt(st, p, src);
        if (s == null) return 0;
        ItemStack held = p.m_21205_();
        if (held.m_41619_()) return fail(src, "Hold the goods you want to sell.");
        if (Coins.isCurrency(held))
            return fail(src, "Coin is what a stall is paid in, not what it sells.");
        if (Goods.rotten(held)) return fail(src, "Nobody buys rotten food.");
        // The prototype records the held stack's condition, for matching restocks and for
        // rebuilding items through Goods.make; it may be null.
        CompoundTag proto = Goods.proto(held);
        // Coins.valueOf folds amount and denomination into one value, and a result of zero or less
        // is treated as an unknown denomination.
        int price = Coins.valueOf(IntegerArgumentType.getInteger(ctx, "price"),
                StringArgumentType.getString(ctx, "denom"));
        if (price <= 0) return fail(src, "Price must be in §fcopper§c, §fbronze§c, §fsilver§c or §fgold§c.");
        int lot;
        try {
            lot = IntegerArgumentType.getInteger(ctx, "lot");
        } catch (IllegalArgumentException e) {
            lot = 1;
        }
        // The price is per lot; only whole lots of the held stack are listed.
        if (lot > held.m_41613_())
            return fail(src, "You hold only §f" + held.m_41613_() + "§c — a lot of §f" + lot + "§c needs more.");
        int lots = held.m_41613_() / lot;
        String id = BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()).toString();
        // Same goods, lot size, condition and price: restock the existing listing.
        Shop.Offer o = null;
        // Offers are scanned in list order, and the first one matching id, lot size, price and
        // prototype wins. Both prototypes must be null, or both present and alike by Goods.alike.
        for (Shop.Offer x : s.offers)
            if (x.item.equals(id) && x.count == lot && x.price == price
                    && (x.proto == null ? proto == null
                    : proto != null && Goods.alike(ItemStack.m_41712_(x.proto), held))) {
                o = x;
                break;
            }
        boolean restock = o != null;
        // Only a new listing meets the cap, so restocking never fails on it.
        if (!restock) {
            if (full(s)) return fail(src, "This stall already carries " + MAX_LISTINGS
                    + " listings — §f/shop unlist§c one first.");
            o = new Shop.Offer();
            o.item = id;
            o.count = lot;
            o.price = price;
            // Stock starts at 0 so the shared lines below add lots for new and restocked listings
            // alike.
            o.stock = 0;
            s.offers.add(o);
        }
        // The stored prototype becomes whatever Goods.older returns for the stored and held ones.
        o.proto = Goods.older(o.proto, proto);
        o.stock += lots;
        held.m_41774_(lots * lot);
        st.m_77762_();
        ok(src, (restock ? "§aRestocked §f" : "§aListed §f") + lots * lot + "x " + pretty(o.item)
                + "§a at §e" + Coins.format(price) + (lot == 1 ? "§a each" : "§a per lot of §f" + lot)
                + "§a. §7In stock: §f" + o.stock + (lot == 1 ? "" : " lots") + "§7.");
        return 1;
    }

    /**
     * Posts a standing buy order: each fill of count items is paid price from the till, until
     * wanted fills are used. Unlike offer and barter, only the keeper himself may post one, not an
     * officer.
     */
    private static int request(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Shop s = shopAt(st, p);
        if (s == null) return fail(src, "Look at one of your stalls.");
        if (!p.m_20148_().equals(s.ownerUuid)) return fail(src, "Only the stall's owner may post what it buys.");
        if (full(s)) return fail(src, "This stall already carries " + MAX_LISTINGS
                + " listings — §f/shop unlist§c one first.");
        // The id is taken as typed and checked through resolve, so unknown ids are refused.
        String item = ResourceLocationArgument.m_107011_(ctx, "item").toString();
        if (resolve(item) == null) return fail(src, "No such item: §f" + item);
        // A stall pays in coin, so it may not buy coin.
        if (Coins.isCurrency(new ItemStack(resolve(item))))
            return fail(src, "A stall buys goods with coin, not coin with coin.");
        int price = Coins.valueOf(IntegerArgumentType.getInteger(ctx, "price"),
                StringArgumentType.getString(ctx, "denom"));
        if (price <= 0) return fail(src, "Price must be in §fcopper§c, §fbronze§c, §fsilver§c or §fgold§c.");
        Shop.Request r = new Shop.Request();
        r.item = item;
        r.count = IntegerArgumentType.getInteger(ctx, "count");
        r.price = price;
        int fills;
        try {
            fills = IntegerArgumentType.getInteger(ctx, "fills");
        } catch (IllegalArgumentException e) {
            // With no fills argument, the request stands for 64 sales; sell removes it when wanted
            // reaches zero.
            fills = 64;
        }
        r.wanted = fills;
        s.requests.add(r);
        st.m_77762_();
        ok(src, "§aYour stall now buys §f" + r.count + "x " + pretty(item) + "§a at §e"
                + Coins.format(price) + "§a each. §7(Fund the till with /shop fund.)");
        return 1;
    }

    /**
     * Completes one barter: the caller pays wantCount of wantItem into the stall's container and
     * gets giveCount of giveItem. A dry gather builds the payment without touching the inventory,
     * and fits simulates the deposit. Only then are the items taken and deposited, so a refused
     * trade moves nothing.
     */
    private static int trade(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Shop s = shopAt(st, p);
        if (s == null) return fail(src, "Look at a stall.");
        if (p.m_20148_().equals(s.ownerUuid)) return fail(src, "You cannot trade with your own stall.");
        int idx = IntegerArgumentType.getInteger(ctx, "index") - 1;
        if (idx < 0 || idx >= s.barters.size()) return fail(src, "No such barter — see §f/shop view§c.");
        Shop.Barter b = s.barters.get(idx);
        // moved compares an optional item argument with the listing, so a command built from an
        // older view fails once the numbering has shifted.
        if (moved(ctx, b.giveItem)) return fail(src, "That stall's barters have changed — look again.");
        if (b.stock <= 0) return fail(src, "That barter is exhausted.");
        Item want = resolve(b.wantItem);
        Item give = resolve(b.giveItem);
        if (want == null || give == null) return fail(src, "Those goods no longer exist.");
        // The payment is taken only once the stall's container has room for it.
        ItemStack pay = gather(p, want, b.wantCount, false);
        if (pay.m_41619_())
            return fail(src, "You need §f" + b.wantCount + "x " + pretty(b.wantItem)
                    + "§c and carry §f" + count(p, want) + "§c.");
        IItemHandler box = stallContainer(p, s);
        if (box == null) return fail(src, "That stall's container is gone.");
        if (!fits(box, pay))
            return fail(src, "§e" + s.name + "§c has no room for §f" + b.wantCount + "x "
                    + pretty(b.wantItem) + "§c.");
        gather(p, want, b.wantCount, true);
        deposit(box, pay);
        // /shop barter lists with stock 1, so such a barter is removed after its first trade and
        // later barters move up one number.
        b.stock--;
        if (b.stock <= 0) s.barters.remove(idx);
        ItemStack goods = Goods.make(give, b.giveProto, b.giveCount);
        // The stall's side is rebuilt from the prototype, not taken from the container; what the
        // inventory does not take is dropped at the player.
        if (!p.m_150109_().m_36054_(goods)) p.m_36176_(goods, false);
        st.m_77762_();
        ok(src, "§aTraded §f" + b.wantCount + "x " + pretty(b.wantItem) + "§a for §f"
                + b.giveCount + "x " + pretty(b.giveItem) + "§a.");
        return 1;
    }

    /**
     * Lists the whole held stack as a one-off barter for forCount of forItem, then empties the
     * main hand. As with offers, an officer with manage_shops may list it through ownShopAt.
     */
    private static int barter(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Shop s = ownShopAt(st, p, src);
        if (s == null) return 0;
        if (full(s)) return fail(src, "This stall already carries " + MAX_LISTINGS
                + " listings — §f/shop unlist§c one first.");
        ItemStack held = p.m_21205_();
        if (held.m_41619_()) return fail(src, "Hold the goods you are offering.");
        String forItem = ResourceLocationArgument.m_107011_(ctx, "forItem").toString();
        if (resolve(forItem) == null) return fail(src, "No such item: §f" + forItem);
        // Coin changes hands only through offers and requests, never by barter.
        if (Coins.isCurrency(held) || Coins.isCurrency(new ItemStack(resolve(forItem))))
            return fail(src, "Coin changes hands through §f/shop offer§c and §f/shop request§c, not barter.");
        // Both the id string and the resolved item are compared, so the same item named either way
        // is refused.
        if (BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()).toString().equals(forItem)
                || held.m_41720_() == resolve(forItem))
            return fail(src, "A barter trades one thing for another, not a thing for itself.");
        if (Goods.rotten(held)) return fail(src, "Nobody wants rotten food.");
        Shop.Barter b = new Shop.Barter();
        b.giveItem = BuiltInRegistries.f_257033_.m_7981_(held.m_41720_()).toString();
        b.giveCount = held.m_41613_();               // the whole held stack
        b.giveProto = Goods.proto(held);
        b.wantItem = forItem;
        b.wantCount = IntegerArgumentType.getInteger(ctx, "forCount");
        b.stock = 1;
        s.barters.add(b);
        // The hand is cleared only after the barter is added; the goods now exist only as the
        // barter's count and prototype.
        p.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        st.m_77762_();
        ok(src, "§aBarter listed: §f" + b.giveCount + "x " + pretty(b.giveItem)
                + Goods.note(b.giveProto) + "§a for §f" + b.wantCount + "x " + pretty(b.wantItem) + "§a.");
        return 1;
    }

    /**
     * Sells qty lots of one offer to the caller for price times qty. The coin goes into the till,
     * not to the keeper.
     */
    private static int buy(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Shop s = shopAt(st, p);
        if (s == null) return fail(src, "Look at a stall.");
        if (p.m_20148_().equals(s.ownerUuid)) return fail(src, "You cannot buy from your own stall.");
        int idx = IntegerArgumentType.getInteger(ctx, "index") - 1;
        if (idx < 0 || idx >= s.offers.size()) return fail(src, "No such listing — see §f/shop view§c.");
        Shop.Offer o = s.offers.get(idx);
        if (moved(ctx, o.item)) return fail(src, "That stall's listings have changed — look again.");
        if (o.stock <= 0) return fail(src, "That listing is sold out.");
        // quantity defaults to 1 when absent, and the empty catch keeps that default.
        int qty = 1;
        try {
            qty = IntegerArgumentType.getInteger(ctx, "quantity");
        } catch (IllegalArgumentException ignored) {
        }
        if (qty > o.stock)
            return fail(src, "Only §f" + o.stock + (o.count == 1 ? "" : " lots") + "§c left of that.");
        // Price × quantity is summed in a long so it cannot overflow the int purse and till.
        long total = (long) o.price * qty;
        if (total > Integer.MAX_VALUE)
            return fail(src, "That is more coin than any purse could hold.");
        if (Coins.purse(p) < total)
            return fail(src, "You need §e" + Coins.format((int) total) + "§c and have §e"
                    + Coins.format(Coins.purse(p)) + "§c.");
        Item item = resolve(o.item);
        if (item == null) return fail(src, "Those goods no longer exist.");
        // Coin is taken and added to the till only after the purse and item checks pass, and
        // before stock changes.
        Coins.take(p, (int) total);
        s.till += (int) total;
        o.stock -= qty;
        // Emptying stock removes the listing, shifting the numbers of later offers down one.
        if (o.stock <= 0) s.offers.remove(idx);
        // got counts items: lots bought times lot size. Example: price 5, qty 3 and lots of 4
        // charge 15 and hand out 12 items.
        int got = o.count * qty;
        giveOrDrop(p, Goods.make(item, o.proto, got));
        st.m_77762_();
        ok(src, "§aBought §f" + got + "x " + pretty(o.item) + "§a for §e"
                + Coins.format((int) total) + "§a.");
        // The keeper hears of the sale only if he is online.
        notifyOwner(src, s, "§6⚖ §e" + p.m_36316_().getName() + "§6 bought §f"
                + got + "x " + pretty(o.item) + "§6 from §e" + s.name + "§6.");
        return 1;
    }

    /**
     * Fills one unit of a request: the caller puts count items into the container and receives
     * price from the till. The till is checked first, then the container, then the caller's items,
     * so a refused sale moves neither coin nor goods.
     */
    private static int sell(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Shop s = shopAt(st, p);
        if (s == null) return fail(src, "Look at a stall.");
        if (p.m_20148_().equals(s.ownerUuid)) return fail(src, "You cannot sell to your own stall.");
        int idx = IntegerArgumentType.getInteger(ctx, "index") - 1;
        if (idx < 0 || idx >= s.requests.size()) return fail(src, "No such request — see §f/shop view§c.");
        Shop.Request r = s.requests.get(idx);
        if (moved(ctx, r.item)) return fail(src, "That stall's wants have changed — look again.");
        if (s.till < r.price) return fail(src, "That stall's till is empty.");
        Item item = resolve(r.item);
        if (item == null) return fail(src, "Those goods no longer exist.");
        // All the goods go into the stall's container, or nothing does.
        IItemHandler box = stallContainer(p, s);
        if (box == null) return fail(src, "That stall's container is gone.");
        // gather takes only undamaged, untagged, unrotten stacks of one kind, and count is the
        // amount per fill, not the whole order.
        ItemStack pay = gather(p, item, r.count, false);
        if (pay.m_41619_()) return fail(src, "You need §f" + r.count + "x " + pretty(r.item) + "§c to sell.");
        if (!fits(box, pay))
            return fail(src, "§e" + s.name + "§c has no room for §f" + r.count + "x "
                    + pretty(r.item) + "§c.");
        gather(p, item, r.count, true);
        deposit(box, pay);
        s.till -= r.price;
        Coins.give(p, r.price);
        // wanted counts the fills left. Example: 2 becomes 1 after one sale and the request stays;
        // the next sale brings it to 0 and removes it.
        if (--r.wanted <= 0) s.requests.remove(idx);
        st.m_77762_();
        ok(src, "§aSold §f" + r.count + "x " + pretty(r.item) + "§a for §e" + Coins.format(r.price) + "§a.");
        notifyOwner(src, s, "§6⚖ §e" + p.m_36316_().getName() + "§6 sold §f"
                + r.count + "x " + pretty(r.item) + "§6 to §e" + s.name + "§6.");
        return 1;
    }

    /**
     * Moves coin from the caller's purse into the till, which pays for requests. An officer passed
     * by ownShopAt may fund a keeper's till, but only the keeper may collect it.
     */
    private static int fund(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Shop s = ownShopAt(st, p, src);
        if (s == null) return 0;
        int value = Coins.valueOf(IntegerArgumentType.getInteger(ctx, "amount"),
                StringArgumentType.getString(ctx, "denom"));
        if (value <= 0) return fail(src, "Amount must be in §fcopper§c, §fbronze§c, §fsilver§c or §fgold§c.");
        // The till grows only when Coins.take returns true.
        if (!Coins.take(p, value)) return fail(src, "You do not carry §e" + Coins.format(value) + "§c.");
        s.till += value;
        st.m_77762_();
        ok(src, "§aTill funded — §e" + s.name + "§a now holds §f" + Coins.format(s.till) + "§a.");
        return 1;
    }

    private static int collect(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Shop s = shopAt(st, p);
        if (s == null) return fail(src, "Look at one of your stalls.");
        if (!p.m_20148_().equals(s.ownerUuid)) return fail(src, "Only the stall's owner may empty its till.");
        // A till of zero or less is refused, so no empty payment is made.
        if (s.till <= 0) return fail(src, "The till is empty.");
        // The till is paid and reported before it is zeroed; zeroing first would pay and show 0.
        Coins.give(p, s.till);
        ok(src, "§aCollected §e" + Coins.format(s.till) + "§a from §e" + s.name + "§a.");
        s.till = 0;
        st.m_77762_();
        return 1;
    }

    /**
     * Lists every stall whose ownerUuid matches the caller, in any dimension, and sums their
     * tills. Stock here counts offer lots and barter stock, not items.
     */
    private static int mine(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        List<Shop> mine = new ArrayList<>();
        for (Shop s : st.shops.values())
            if (p.m_20148_().equals(s.ownerUuid)) mine.add(s);
        if (mine.isEmpty()) {
            ok(src, "§7You keep no stall. §8(/shop create <name>, looking at a chest on your realm's land)");
            return 1;
        }
        int tills = 0;
        ok(src, "§6⚖ Your stalls §7(" + mine.size() + ")");
        for (Shop s : mine) {
            tills += s.till;
            int stock = 0;
            for (Shop.Offer o : s.offers) stock += o.stock;
            for (Shop.Barter b : s.barters) stock += b.stock;
            String where = s.x + " " + s.y + " " + s.z;
            // Dimension names lose their namespace for display. Example: minecraft:the_nether
            // becomes the_nether, and the overworld is left out of the line.
            String dim = s.dimension.contains(":") ? s.dimension.substring(s.dimension.indexOf(':') + 1) : s.dimension;
            // Only a loaded chunk can tell whether the stall's container is gone.
            ServerLevel level = src.m_81377_().m_129880_(
                    ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(s.dimension)));
            BlockPos pos = new BlockPos(s.x, s.y, s.z);
            String box = level != null && level.m_46749_(pos)
                    ? (storeAt(level, pos) == null ? " §c(its container is gone)" : "") : "";
            // where and line are effectively final, so the message lambda can capture them.
            String line = "§e" + s.name + " §7at §f" + where
                    + (dim.equals("overworld") ? "" : " §8(" + dim + ")")
                    + " §7till §f" + Coins.format(s.till)
                    + " §7· §f" + (s.offers.size() + s.barters.size() + s.requests.size())
                    + "§7 listings, §f" + stock + "§7 in stock" + box;
            // Clicking the line puts the stall's coordinates in the chat box.
            src.m_288197_(() -> Component.m_237113_(" " + line)
                    .m_130938_(style -> style
                            .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, where))
                            .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                    Component.m_237113_("Put its position in your chat box")))), false);
        }
        ok(src, "§7In all your tills: §f" + Coins.format(tills) + "§7. §8(/shop collect, looking at a stall)");
        return 1;
    }

    /**
     * Shows the stall to anyone looking at it, in three numbered sections. The numbers are the
     * 1-based indexes that buy, sell and trade take.
     */
    private static int view(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = player(src);
        if (p == null) return fail(src, "Players only.");
        RealmState st = RealmState.get(src.m_81377_());
        Shop s = shopAt(st, p);
        if (s == null) return fail(src, "Look at a stall.");
        ok(src, "§6⚖ §e" + s.name + " §7— keeper §f" + s.ownerName);
        if (s.offers.isEmpty() && s.requests.isEmpty() && s.barters.isEmpty()) {
            ok(src, "§7This stall has nothing listed.");
            return 1;
        }
        if (!s.offers.isEmpty()) {
            ok(src, "§6For sale §7(/shop buy <n> [quantity])");
            for (int i = 0; i < s.offers.size(); i++) {
                // n and line are fresh in each pass, so each row's lambda captures its own values.
                // The buy button sends the index without an item argument, so moved does not check
                // it.
                int n = i + 1;
                String line = offerLine(n, s.offers.get(i));
                src.m_288197_(() -> Chat.row(line,
                        Chat.button("buy", "/shop buy " + n, "Buy one", ChatFormatting.GREEN),
                        // Suggests the command so the player types the quantity.
                        Chat.fill("buy…", "/shop buy " + n + " ",
                                "Buy several: type how many", ChatFormatting.DARK_GREEN)), false);
            }
        }
        if (!s.requests.isEmpty()) {
            // The till is shown beside requests because sell refuses when it holds less than a
            // request's price.
            ok(src, "§6Wanted §7(/shop sell <n>) §8till: " + Coins.format(s.till));
            for (int i = 0; i < s.requests.size(); i++) {
                Shop.Request r = s.requests.get(i);
                ok(src, " §7" + (i + 1) + ". §f" + r.count + "x " + pretty(r.item)
                        + " §7— §e" + Coins.format(r.price));
            }
        }
        if (!s.barters.isEmpty()) {
            ok(src, "§6Barter §7(/shop trade <n>)");
            for (int i = 0; i < s.barters.size(); i++) {
                Shop.Barter b = s.barters.get(i);
                ok(src, " §7" + (i + 1) + ". §f" + b.giveCount + "x " + pretty(b.giveItem)
                        + Goods.note(b.giveProto) + " §7for §f" + b.wantCount + "x "
                        + pretty(b.wantItem));
            }
        }
        return 1;
    }

    // ---------- helpers ----------

    /** The stall on the container he is looking at, whoever keeps it. */
    public static Shop shopAt(RealmState st, ServerPlayer p) {
        BlockPos pos = lookingAtContainer(p);
        if (pos == null) return null;
        String key = p.m_9236_().m_46472_().m_135782_() + ";" + pos.m_123341_() + ";" + pos.m_123342_() + ";" + pos.m_123343_();
        return st.shops.get(key);
    }

    private static Shop ownShopAt(RealmState st, ServerPlayer p, CommandSourceStack src) {
        Shop s = shopAt(st, p);
        // The failure message is sent here, so callers return 0 without sending another.
        if (s == null) { fail(src, "Look at one of your stalls."); return null; }
        if (p.m_20148_().equals(s.ownerUuid)) return s;
        // An officer with manage_shops in the keeper's realm may tend the stall.
        if (mayManageFor(st, p, s.ownerUuid)) return s;
        fail(src, "That is not your stall.");
        return null;
    }

    /** May {@code p} stock and price a keeper's stall? Only with {@code manage_shops}
     *  in the keeper's own realm. The till stays the keeper's: only he may
     *  {@code /shop collect} it. */
    private static boolean mayManageFor(RealmState st, ServerPlayer p, UUID ownerUuid) {
        // A stall with no recorded keeper can be tended by no officer.
        if (ownerUuid == null) return false;
        Realm mine = st.realmOf(p.m_20148_());
        String ownerRealm = st.playerRealm.get(ownerUuid);
        // The caller's realm and the keeper's recorded realm must be the same id, and the caller
        // must hold manage_shops there.
        return mine != null && ownerRealm != null && mine.id.equals(ownerRealm)
                && Realms.can(mine, p.m_20148_(), "manage_shops");
    }

    /**
     * Returns the item handler the block entity exposes with no side given, or null when there is
     * no block entity or no such handler. A non-null handler is what makes a block count as a
     * container throughout this class.
     */
    static IItemHandler storeAt(Level level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null) return null;
        return be.getCapability(ForgeCapabilities.ITEM_HANDLER, null).resolve().orElse(null);
    }

    private static BlockPos lookingAtContainer(ServerPlayer p) {
        // The ray runs REACH blocks from the eyes and ignores fluids; the hit block counts only if
        // storeAt finds a handler there.
        HitResult hit = p.m_19907_(REACH, 0, false);
        if (!(hit instanceof BlockHitResult bhr)) return null;
        p.m_9236_().m_7702_(bhr.m_82425_());
        return storeAt(p.m_9236_(), bhr.m_82425_()) != null ? bhr.m_82425_() : null;
    }

    /**
     * This uses the player's current level, which shopAt has already tied to the stall's dimension
     * through the key.
     */
    private static IItemHandler stallContainer(ServerPlayer p, Shop s) {
        return storeAt(p.m_9236_(), new BlockPos(s.x, s.y, s.z));
    }

    /** Would the whole of {@code goods} fit in the stall's container? */
    private static boolean fits(IItemHandler store, ItemStack goods) {
        // Insertion is simulated on a copy, so neither the container nor goods change; an empty
        // remainder means all of it fits.
        return ItemHandlerHelper.insertItemStacked(store, goods.m_41777_(), true).m_41619_();
    }

    /** Put {@code goods} in the stall's container. */
    private static void deposit(IItemHandler store, ItemStack goods) {
        // Insertion fills matching stacks first. Its remainder is not checked, so trade and sell
        // call fits just before this.
        ItemHandlerHelper.insertItemStacked(store, goods.m_41777_(), false);
    }

    /**
     * Is {@code s} a stack of {@code item} that a deal may take: not damaged,
     * carrying no tag, and not rotten?
     */
    private static boolean tradeable(ItemStack s, Item item) {
        return !s.m_41619_() && s.m_41720_() == item && !s.m_41768_() && !s.m_41782_()
                && !Goods.rotten(s);
    }

    /**
     * Sums every tradeable stack of the item, whatever its kind; it is used only to tell the
     * player how many he carries.
     */
    private static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++)
            if (tradeable(p.m_150109_().m_8020_(i), item)) n += p.m_150109_().m_8020_(i).m_41613_();
        return n;
    }

    /**
     * Gather {@code count} of {@code item} of one kind from the inventory, in
     * slot order. Returns empty if there is not enough. With {@code take}, the
     * gathered items are removed from the inventory. Food in the result carries
     * the oldest production date among the stacks gathered.
     */
    private static ItemStack gather(ServerPlayer p, Item item, int count, boolean take) {
        // Example: count 10 with alike stacks of 6 and 8, in slots 2 and 5, counts 6 then 4. The
        // take pass then removes 6 from slot 2 and 4 from slot 5, leaving 4. The first pass stops
        // once have reaches count, so later stacks never affect oldest.
        Inventory inv = p.m_150109_();
        ItemStack kind = ItemStack.f_41583_;
        // oldest starts at Long.MAX_VALUE so that the first stack's Goods.made value replaces it.
        long oldest = Long.MAX_VALUE;
        int have = 0;
        for (int i = 0; i < inv.m_6643_() && have < count; i++) {
            ItemStack s = inv.m_8020_(i);
            if (!tradeable(s, item)) continue;
            // The first tradeable stack sets the kind; stacks not alike to it are skipped.
            if (kind.m_41619_()) kind = s.m_255036_(1);
            else if (!Goods.alike(kind, s)) continue;
            have += Math.min(s.m_41613_(), count - have);
            oldest = Math.min(oldest, Goods.made(s));
        }
        if (have < count) return ItemStack.f_41583_;
        // Food keeps the oldest date it was gathered from; other things do not rot.
        ItemStack out = Goods.isFood(kind) ? Goods.dated(kind.m_255036_(count), oldest) : new ItemStack(item, count);
        // With take false the inventory is untouched, which lets trade and sell check the
        // container before committing.
        if (!take) return out;
        int left = count;
        for (int i = 0; i < inv.m_6643_() && left > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            // Take only stacks of the same kind as was counted.
            if (!tradeable(s, item) || !Goods.alike(kind, s)) continue;
            int n = Math.min(left, s.m_41613_());
            s.m_41774_(n);
            // An emptied slot is set to the shared empty stack.
            if (s.m_41619_()) inv.m_6836_(i, ItemStack.f_41583_);
            left -= n;
        }
        return out;
    }

    /** Does the optional item argument name something other than the listed item? */
    private static boolean moved(CommandContext<CommandSourceStack> ctx, String listed) {
        // Buy, sell and trade accept an optional item after the index; when given, it must equal
        // the listing's full namespaced id exactly.
        ResourceLocation want;
        try {
            want = ResourceLocationArgument.m_107011_(ctx, "item");
        } catch (IllegalArgumentException e) {
            return false; // no item argument given
        }
        return !want.toString().equals(listed);
    }

    /**
     * Returns null for a string that is not a valid resource location, and for an id the item
     * registry does not know, which the registry maps to its fallback item.
     */
    private static Item resolve(String id) {
        ResourceLocation rl = ResourceLocation.m_135820_(id);
        if (rl == null) return null;
        Item item = BuiltInRegistries.f_257033_.m_7745_(rl);
        return item == Items.f_41852_ ? null : item;
    }

    /**
     * Example: minecraft:oak_planks gives oak planks. A path with slashes keeps only its last
     * segment, so mod:tools/iron_saw gives iron saw.
     */
    private static String pretty(String id) {
        String s = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        int slash = s.lastIndexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        return s.replace('_', ' ');
    }

    private static void notifyOwner(CommandSourceStack src, Shop s, String msg) {
        // This stays silent when the stall has no keeper or he is offline.
        if (s.ownerUuid == null) return;
        ServerPlayer owner = src.m_81377_().m_6846_().m_11259_(s.ownerUuid);
        if (owner != null) owner.m_213846_(Component.m_237113_(msg));
    }

    private static ServerPlayer player(CommandSourceStack src) {
        try {
            // The lookup throws for sources that are not players, such as the server console, and
            // that is turned into null.
            return src.m_81375_();
        } catch (Exception e) {
            return null;
        }
    }

    private static void ok(CommandSourceStack src, String msg) {
        // Success messages go only to the source; false keeps them from being broadcast to
        // operators.
        src.m_288197_(() -> Component.m_237113_(msg), false);
    }

    private static int fail(CommandSourceStack src, String msg) {
        // It returns 0, the failure result, so handlers can return fail(...) directly.
        src.m_81352_(Component.m_237113_(msg));
        return 0;
    }
}
