package com.draroza.trade;

import com.draroza.Draroza;
import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.gui.Chancery;
import com.draroza.network.DrarozaNet;
import com.draroza.realm.Realm;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseRailBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Protects stalls against being broken by others and against hoppers, rails and double
 * chests that would drain them.
 *
 * <p>Right-clicking a stall that is not yours (or yours without sneaking) opens the
 * Chancery at it, or lists its offers, requests and barters in chat. Once a minute the
 * stalls are rechecked: a stall whose keeper lost standing on the claimed ground it stands
 * on is closed, and a stall whose container is gone is dissolved, with goods and till
 * returned to the keeper when online.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class ShopGuard {

    private ShopGuard() {}

    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // Only server players are handled, so the chat and Chancery calls below have a server-side
        // player.
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        Level lvl = event.getLevel();
        if (lvl.m_5776_()) return; // server side only

        MinecraftServer srv = lvl.m_7654_();
        if (srv == null) return;
        final RealmState st = RealmState.get(srv);

        final Shop shop = stallAt(st, lvl, event.getPos());
        if (shop == null) return; // not a stall

        // The keeper sneaking uses the container normally.
        boolean mine = p.m_20148_().equals(shop.ownerUuid);
        // The sneaking keeper returns before the event is cancelled, so vanilla handles the
        // container.
        if (mine && p.m_6144_()) return;

        // Both hands are cancelled so the container never opens. Only the main hand opens the
        // Chancery, so it opens once.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        if (DrarozaNet.hasChancery(p)) {
            // open once, for the main hand only
            if (event.getHand() == InteractionHand.MAIN_HAND) Chancery.openAtStall(p);
        } else {
            show(p, shop); // no Chancery — list the stall in chat
        }
    }

    @SubscribeEvent
    public static void onBreak(BlockEvent.BreakEvent event) {
        Player p = event.getPlayer();
        if (!(event.getLevel() instanceof Level lvl) || lvl.m_5776_()) return;
        MinecraftServer srv = lvl.m_7654_();
        if (srv == null) return;
        final RealmState st = RealmState.get(srv);

        String k = key(lvl, event.getPos());
        Shop shop = st.shops.get(k);
        if (shop == null) return;

        // A stall may be broken by its keeper, by an operator, or by a member of the realm
        // claiming the ground once the keeper is no longer a member of it.
        final Realm land = RealmClaims.owner(st, lvl.m_46472_().m_135782_().toString(),
                event.getPos().m_123341_() >> 4, event.getPos().m_123343_() >> 4);
        // An ownerless stall on claimed ground counts as left behind.
        boolean stale = land != null
                && (shop.ownerUuid == null || !land.members.containsKey(shop.ownerUuid));
        boolean landlord = land != null && p != null && land.members.containsKey(p.m_20148_());
        boolean mayClear = stale && landlord;
        // A null player, the keeper, an operator, or a land member clearing a stale stall passes.
        // Anyone else is refused before anything is returned.
        if (p != null && !p.m_20148_().equals(shop.ownerUuid) && !p.m_20310_(2) && !mayClear) {
            event.setCanceled(true);
            if (p instanceof ServerPlayer sp)
                sp.m_5661_(Component.m_237113_("§c" + shop.ownerName
                    + "'s stall — you cannot break it."), true);
            return;
        }
        ServerPlayer owner = shop.ownerUuid == null ? null : srv.m_6846_().m_11259_(shop.ownerUuid);
        if (owner != null) {
            // The keeper is online: listings and till go back to them.
            ShopCommands.returnListings(owner, shop);
            if (shop.till > 0) {
                Coins.give(owner, shop.till);
                owner.m_213846_(Component.m_237113_("§7Stall §e" + shop.name
                    + "§7 was dismantled — till returned (§f" + Coins.format(shop.till) + "§7)."));
            }
        } else {
            // The keeper is away: a stall still holding goods or coin stays, unless the
            // land's members may clear it.
            if ((!shop.offers.isEmpty() || !shop.barters.isEmpty() || shop.till > 0) && !mayClear) {
                event.setCanceled(true);
                if (p instanceof ServerPlayer sp)
                    sp.m_5661_(Component.m_237113_("§cThat stall still holds goods and its keeper is away — it cannot be dismantled now."), true);
                return;
            }
            if (mayClear && p instanceof ServerPlayer sp)
                sp.m_5661_(Component.m_237113_("§7A stall left behind by §f"
                    + shop.ownerName + "§7 — cleared from your land."), true);
        }
        // Removal comes after goods and till have gone back, so an earlier return above leaves the
        // stall intact.
        st.shops.remove(k);
        st.m_77762_();
        Draroza.LOGGER.info("[Draroza] stall {} dissolved at {}.", shop.name, k);
    }

    /** Tick counter for the periodic recheck of all stalls. */
    private static int tick = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        // The counter is bumped only in the END phase, so each server tick counts once; 1200 ticks
        // at 20 per second is one minute.
        if (++tick % 1200 != 0) return; // once a minute
        MinecraftServer server = net.minecraftforge.server.ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        final RealmState st = RealmState.get(server);
        if (st.shops.isEmpty()) return;

        java.util.List<Shop> dead = new java.util.ArrayList<>();
        java.util.List<Shop> lapsed = new java.util.ArrayList<>();
        for (Shop s : st.shops.values()) {
            // A lapsed stall skips the container check, so no stall lands in both lists. It stays
            // in shops until closeLapsed can close it, and is collected again each minute.
            if (!standing(st, s)) { lapsed.add(s); continue; } // keeper lost standing on the ground
            ServerLevel lvl = null;
            for (ServerLevel l : server.m_129785_()) {
                if (l.m_46472_().m_135782_().toString().equals(s.dimension)) { lvl = l; break; }
            }
            // An unloaded dimension or chunk proves nothing about the container, so the stall is
            // left for a later pass rather than counted as gone.
            if (lvl == null) continue; // dimension not loaded — spared
            if (!lvl.m_7726_().m_5563_(s.x >> 4, s.z >> 4)) continue; // chunk not loaded — spared
            if (ShopCommands.storeAt(lvl, new BlockPos(s.x, s.y, s.z)) == null) dead.add(s);
        }
        // Lapsed stalls are closed first. Their removals are carried into changed, so the state
        // call below runs once for both kinds.
        boolean changed = closeLapsed(server, st, lapsed);
        if (dead.isEmpty()) { if (changed) st.m_77762_(); return; }
        for (Shop s : dead) {
            boolean holds = !s.offers.isEmpty() || !s.barters.isEmpty() || s.till > 0;
            ServerPlayer owner = s.ownerUuid == null ? null : server.m_6846_().m_11259_(s.ownerUuid);
            // A dead stall still holding goods or coin waits until its keeper is online. An empty
            // one is dropped even while the keeper is away.
            if (holds && owner == null) continue; // holds goods but the keeper is offline — spared
            if (holds) {
                ShopCommands.returnListings(owner, s);
                if (s.till > 0) Coins.give(owner, s.till);
                owner.m_213846_(Component.m_237113_("§7Your stall §e" + s.name
                    + "§7 lost its container — the goods and till (§f" + Coins.format(s.till)
                    + "§7) are returned."));
            }
            st.shops.remove(s.key());
            changed = true;
            Draroza.LOGGER.info("[Draroza] stall {} dissolved: its container is gone ({}).", s.name, s.key());
        }
        if (changed) st.m_77762_();
    }

    /** Whether the keeper's realm owns, or is trusted by, the realm claiming the stall's
     *  ground. Unclaimed ground and ownerless stalls always stand. */
    private static boolean standing(RealmState st, Shop s) {
        Realm land = RealmClaims.owner(st, s.dimension, s.x >> 4, s.z >> 4);
        // Unclaimed ground and ownerless stalls are checked before looking up the keeper's realm.
        if (land == null || s.ownerUuid == null) return true;
        Realm keeper = st.realmOf(s.ownerUuid);
        if (keeper == null) return false; // keeper belongs to no realm
        // Trust counts one way only: the land's realm must list the keeper's realm as trusted.
        return keeper.id.equals(land.id) || land.trusted.contains(keeper.id);
    }

    /** Closes the stalls that lost their ground, when the keeper is online and the chunk is
     *  loaded, returning listings, stored goods and till to the keeper. */
    private static boolean closeLapsed(MinecraftServer server, RealmState st, java.util.List<Shop> lapsed) {
        boolean changed = false;
        for (Shop s : lapsed) {
            ServerPlayer owner = s.ownerUuid == null ? null : server.m_6846_().m_11259_(s.ownerUuid);
            // Nothing is removed while the keeper is offline, so the stall is retried on the next
            // minute's pass.
            if (owner == null) continue; // keeper offline — retried later
            ServerLevel lvl = null;
            for (ServerLevel l : server.m_129785_()) {
                if (l.m_46472_().m_135782_().toString().equals(s.dimension)) { lvl = l; break; }
            }
            if (lvl == null || !lvl.m_7726_().m_5563_(s.x >> 4, s.z >> 4)) continue; // not loaded
            ShopCommands.returnListings(owner, s);
            // Unlike a dead stall, a lapsed one still has its container, so its stored goods are
            // emptied out to the keeper too.
            ShopCommands.emptyStore(owner, lvl, new BlockPos(s.x, s.y, s.z));
            if (s.till > 0) Coins.give(owner, s.till);
            owner.m_213846_(Component.m_237113_("§7Your stall §e" + s.name
                + "§7 has closed: you no longer hold a place on that ground. Its goods, purchases and till (§f"
                + Coins.format(s.till) + "§7) are returned."));
            st.shops.remove(s.key());
            changed = true;
            Draroza.LOGGER.info("[Draroza] stall {} closed: its keeper lost standing on the ground.", s.name);
        }
        return changed;
    }

    private static void show(ServerPlayer p, Shop s) {
        p.m_213846_(Component.m_237113_("§6⚖ §e" + s.name + " §7— keeper §f" + s.ownerName));
        if (s.offers.isEmpty() && s.requests.isEmpty() && s.barters.isEmpty()) {
            p.m_213846_(Component.m_237113_("§7This stall has nothing listed yet."));
            return;
        }
        if (!s.offers.isEmpty()) {
            p.m_213846_(Component.m_237113_("§6For sale §8— /shop buy <n> [quantity]"));
            // The numbers start at 1 to match the <n> in the /shop commands.
            for (int i = 0; i < s.offers.size(); i++)
                p.m_213846_(Component.m_237113_(ShopCommands.offerLine(i + 1, s.offers.get(i))));
        }
        if (!s.requests.isEmpty()) {
            p.m_213846_(Component.m_237113_("§6Wanted §8— /shop sell <n>"));
            for (int i = 0; i < s.requests.size(); i++) {
                Shop.Request r = s.requests.get(i);
                p.m_213846_(Component.m_237113_(" §7" + (i + 1) + ". §f" + r.count + "x "
                    + pretty(r.item) + " §7— §e" + Coins.format(r.price)));
            }
        }
        if (!s.barters.isEmpty()) {
            p.m_213846_(Component.m_237113_("§6Barter §8— /shop trade <n>"));
            for (int i = 0; i < s.barters.size(); i++) {
                Shop.Barter b = s.barters.get(i);
                p.m_213846_(Component.m_237113_(" §7" + (i + 1) + ". §f" + b.giveCount + "x "
                    + pretty(b.giveItem) + Goods.note(b.giveProto)
                    + " §7for §f" + b.wantCount + "x "
                    + pretty(b.wantItem)));
            }
        }
    }

    /** Whether {@code pos} belongs to a stall, either half of a double chest counting. */
    public static boolean isStall(RealmState st, Level level, BlockPos pos) {
        return stallAt(st, level, pos) != null;
    }

    /**
     * The stall at {@code pos} — where the chest stands, or the other half of a double
     * chest joined to it.
     */
    static Shop stallAt(RealmState st, Level level, BlockPos pos) {
        // The exact position is tried first. The partner lookup only runs for a double chest whose
        // other half is the stall.
        Shop s = st.shops.get(key(level, pos));
        if (s != null) return s;
        // otherwise try the other half of a double chest
        BlockPos partner = partnerOf(level.m_8055_(pos), pos);
        return partner == null ? null : st.shops.get(key(level, partner));
    }

    /** The other half of a double chest, or {@code null} for anything else. */
    private static BlockPos partnerOf(BlockState state, BlockPos pos) {
        if (state.m_60734_() instanceof ChestBlock && state.m_61138_(ChestBlock.f_51479_)) {
            // A chest carrying the chest-type property but typed SINGLE has no partner. Non-chest
            // blocks return null below.
            if (state.m_61143_(ChestBlock.f_51479_) == ChestType.SINGLE) return null;
            return pos.m_121945_(ChestBlock.m_51584_(state));
        }
        return null;
    }

    /** Why a stall may not stand at {@code pos}, or {@code null} if the place is sound:
     *  it may not be half of a double chest, nor sit above a hopper or a rail. */
    static String undrainable(Level level, BlockPos pos) {
        // Only the block directly beneath is checked for a hopper or a rail.
        if (partnerOf(level.m_8055_(pos), pos) != null)
            return "A stall must stand alone — a double chest's other half would open straight into it.";
        BlockState below = level.m_8055_(pos.m_7495_());
        if (below.m_60734_() instanceof HopperBlock)
            return "There is a hopper beneath that container — it would drain the stall.";
        if (below.m_60734_() instanceof BaseRailBlock)
            return "There is a rail beneath that container — a hopper cart would drain the stall.";
        return null;
    }

    /**
     * Refuses a chest that would join a stall into a double chest, and a hopper or rail
     * placed beneath a stall.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (!(event.getLevel() instanceof Level lvl) || lvl.m_5776_()) return;
        MinecraftServer srv = lvl.m_7654_();
        if (srv == null) return;
        RealmState st = RealmState.get(srv);
        // With no stalls there is nothing to protect, so the checks below are skipped.
        if (st.shops.isEmpty()) return; // no stalls

        BlockState placed = event.getPlacedBlock();
        BlockPos pos = event.getPos();
        String why = null;

        BlockPos partner = partnerOf(placed, pos);
        // The partner is worked out from the state being placed, so a chest that would join onto a
        // stall is caught before it forms a double chest.
        if (partner != null && st.shops.containsKey(key(lvl, partner))) {
            why = "A stall must stand alone — that chest would join it into a double chest.";
        } else if (placed.m_60734_() instanceof HopperBlock || placed.m_60734_() instanceof BaseRailBlock) {
            // Only the block directly above counts. stallAt also matches when that block is the
            // other half of a stall's double chest.
            if (stallAt(st, lvl, pos.m_7494_()) != null)
                why = placed.m_60734_() instanceof HopperBlock
                    ? "A hopper may not sit beneath a stall — it would drain it."
                    : "A rail may not run beneath a stall — a hopper cart would drain it.";
        }
        if (why == null) return;
        event.setCanceled(true);
        if (event.getEntity() instanceof ServerPlayer sp)
            sp.m_5661_(Component.m_237113_("§c" + why), true);
    }

    private static String key(Level level, BlockPos pos) {
        // Keys look like "minecraft:overworld;10;64;-5". The keys stored in shops must use the
        // same form, or lookups miss.
        return level.m_46472_().m_135782_() + ";" + pos.m_123341_() + ";" + pos.m_123342_() + ";" + pos.m_123343_();
    }

    private static String pretty(String id) {
        // The namespace and any path before the last slash are dropped, so "minecraft:oak_planks"
        // becomes "oak planks" and "x:block/red_wool" becomes "red wool".
        String s = id.contains(":") ? id.substring(id.indexOf(':') + 1) : id;
        int slash = s.lastIndexOf('/');
        if (slash >= 0) s = s.substring(slash + 1);
        return s.replace('_', ' ');
    }
}
