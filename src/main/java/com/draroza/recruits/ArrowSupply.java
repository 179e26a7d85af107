package com.draroza.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.IRangedRecruit;
import com.draroza.Draroza;
import com.draroza.claims.RealmClaims;
import com.draroza.command.CommandState;
import com.draroza.command.Orders;
import com.draroza.command.Post;
import com.draroza.command.Siege;
import com.draroza.command.Works;
import com.draroza.core.RealmState;
import com.draroza.trade.ShopGuard;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Archers restock themselves from chests. Near a siege form-up point, or
 *  near the rally point or keep of an active fief, ranged recruits running
 *  low draw arrows from nearby chests; when the chests run dry the lord is
 *  told, at most once every few minutes.
 *
 *  Only trusted chests count: ones on the realm's own claimed land, or on
 *  unclaimed land when placed by the lord or a member of his realm. Chests
 *  on a rival's land and shop stalls never count. */
@Mod.EventBusSubscriber(modid = "draroza")
public final class ArrowSupply {
    private ArrowSupply() {}

    /**
     * An archer holding 7 or fewer draws. One holding 5 asks for 27, to reach FULL.
     */
    private static final int LOW = 8;       // below this an archer draws
    private static final int FULL = 32;     // draw up to this
    /**
     * Compared as a squared distance, so within 96 blocks means at most 9216.
     */
    private static final int REACH = 96;    // archer must be this near a point
    /**
     * The box searched is 13 by 7 by 13 blocks around each point, three up and three down.
     */
    private static final int STORE = 6;     // horizontal radius searched for chests around a point
    private static final int EVERY = 40;    // ticks between passes (~2s)
    /**
     * Three minutes by the wall clock between "out of arrows" messages to one lord.
     */
    private static final long TELL_EVERY = 180_000L;
    private static final String PLACED = "wsPlacedBy"; // NBT tag on runtime-placed blocks

    /**
     * Keyed by lord, not by site, so a lord with two dry sites hears once per TELL_EVERY in all.
     * Held only in memory.
     */
    private static final Map<UUID, Long> TOLD = new HashMap<>();
    private static int tick;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Acts only on every EVERY-th server tick, at the end of that tick.
        if (event.phase != TickEvent.Phase.END || ++tick % EVERY != 0) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // One failure ends the whole pass quietly, and the next pass starts again from the top.
        try {
            CommandState cs = CommandState.get(server);
            RealmState st = RealmState.get(server);
            // Siege companies draw at their form-up point.
            for (Siege s : cs.sieges.values()) {
                ServerLevel l = Orders.level(server, s.dim);
                if (l == null) continue;
                List<UUID> men = new ArrayList<>();
                for (Siege.Company c : s.companies) men.addAll(c.members);
                supply(l, st, s.owner, s.realmId,
                        java.util.List.of(new BlockPos(s.mx, s.my, s.mz)), men, "the form-up point");
            }
            for (Post post : cs.posts.values()) {
                if (!post.fief()) continue;
                Works w = cs.works.get(post.seatKey);
                if (w == null || !w.active) continue;
                ServerLevel l = Orders.level(server, post.dim);
                if (l == null) continue;
                // Garrisons draw at the rally point and at the keep.
                List<BlockPos> at = new ArrayList<>();
                if (w.rally != null) at.add(w.rally);
                if (w.keep != null) at.add(w.keep);
                if (at.isEmpty()) continue;
                supply(l, st, post.owner, w.realmId, at, post.members.keySet(),
                        "the rally point or the keep");
            }
        } catch (Throwable t) {
            Draroza.LOGGER.debug("[Draroza] arrow supply failed a pass: {}", t.toString());
        }
    }

    /** Restock the ranged men of one roster that are within reach of
     *  {@code at}, from the chests that count as their own. */
    private static void supply(ServerLevel l, RealmState st, UUID lord, String realmId,
                               List<net.minecraft.core.BlockPos> at, java.util.Collection<UUID> men,
                               String where) {
        List<Container> stores = null; // read lazily: most passes have nobody low
        boolean dry = false;
        for (UUID id : men) {
            AbstractRecruitEntity r = Orders.find(l, id);
            if (!(r instanceof IRangedRecruit) || !r.m_6084_()) continue;
            boolean near = false;
            for (net.minecraft.core.BlockPos p : at)
                if (r.m_20275_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5) <= (double) REACH * REACH)
                    near = true;
            if (!near) continue;
            int have = arrows(r.getInventory());
            if (have >= LOW) continue;
            // Stores are read once per roster and shared. Archers earlier in the roster draw
            // first, and later ones get what is left.
            if (stores == null) stores = stores(l, st, lord, realmId, at);
            int got = draw(stores, r.getInventory(), FULL - have);
            // Only an archer left with none at all marks the site dry. One still holding a few
            // arrows does not.
            if (got == 0 && have == 0) dry = true;
        }
        if (dry) {
            long now = System.currentTimeMillis();
            // The message is skipped, but the archers have already drawn whatever there was.
            if (now - TOLD.getOrDefault(lord, 0L) < TELL_EVERY) return;
            TOLD.put(lord, now);
            ServerPlayer p = l.m_7654_().m_6846_().m_11259_(lord);
            // The message names only the first point, which is the rally point when a fief has
            // both.
            net.minecraft.core.BlockPos first = at.get(0);
            if (p != null) p.m_213846_(Component.m_237113_("\u00a76Your archers are out of arrows. "
                    + "\u00a77Leave arrows in a chest at " + where + " ("
                    + first.m_123341_() + ", " + first.m_123343_() + "): they draw from it."));
        }
    }

    /** The containers around the points that count as the lord's store: on the
     *  realm's own land, or on unclaimed land when placed by one of ours.
     *  Shop stalls never count. */
    private static List<Container> stores(ServerLevel l, RealmState st, UUID lord, String realmId,
                                          java.util.List<net.minecraft.core.BlockPos> at) {
        List<Container> out = new ArrayList<>();
        // The boxes around two close points overlap, and the packed position stops a chest
        // counting twice.
        java.util.Set<Long> seen = new java.util.HashSet<>();
        for (net.minecraft.core.BlockPos c : at)
            for (net.minecraft.core.BlockPos p : BlockPos.m_121940_(
                    c.m_7918_(-STORE, -3, -STORE), c.m_7918_(STORE, 3, STORE))) {
                if (!l.m_46749_(p) || !seen.add(p.m_121878_())) continue;
                BlockEntity be = l.m_7702_(p);
                if (!(be instanceof Container box)) continue;
                // Claims are looked up by chunk: block x 37 is chunk 2, and block x -1 is chunk
                // -1.
                String owner = RealmClaims.ownerId(st, l.m_46472_().m_135782_().toString(),
                        p.m_123341_() >> 4, p.m_123343_() >> 4);
                // With a null realmId every claimed chest is skipped, leaving only unclaimed
                // chests placed by the lord.
                if (owner != null && !owner.equals(realmId)) continue;   // another realm's land
                if (ShopGuard.isStall(st, l, p)) continue;               // somebody's trade, not supply
                // A chest on the realm's own land counts whoever placed it. On unclaimed land only
                // the placer decides.
                if (owner == null && !placedByOurs(st, be, lord, realmId)) continue; // free ground + a stranger's chest
                out.add(box);
            }
        return out;
    }

    /** Was this block placed by the lord, or by a member of his realm? */
    private static boolean placedByOurs(RealmState st, BlockEntity be, UUID lord, String realmId) {
        net.minecraft.nbt.CompoundTag tag = be.getPersistentData();
        // A block without the tag never counts on unclaimed land.
        if (!tag.m_128403_(PLACED)) return false;
        UUID by = tag.m_128342_(PLACED);
        // With no realm, only the lord's own placements count.
        return by.equals(lord) || (realmId != null && realmId.equals(st.playerRealm.get(by)));
    }

    /**
     * Counts every stack carrying the same tag that draw() takes from, across all slots.
     */
    private static int arrows(SimpleContainer inv) {
        int n = 0;
        for (int i = 0; i < inv.m_6643_(); i++)
            if (inv.m_8020_(i).m_204117_(ItemTags.f_13161_))
                n += inv.m_8020_(i).m_41613_();
        return n;
    }

    /** Move up to want arrows from the stores into the man's own satchel.
     *  Returns how many moved. */
    private static int draw(List<Container> stores, SimpleContainer pack, int want) {
        int got = 0;
        for (Container box : stores) {
            // Stops partway through a box once enough has moved.
            for (int i = 0; i < box.m_6643_() && got < want; i++) {
                ItemStack s = box.m_8020_(i);
                if (s.m_41619_() || !s.m_204117_(ItemTags.f_13161_)) continue;
                int take = Math.min(want - got, s.m_41613_());
                // A copy is offered first, so the box gives up only what the satchel actually
                // took.
                ItemStack moved = s.m_41777_();
                moved.m_41764_(take);
                // The satchel is slots 6 onward (0-5 are his gear); it takes what fits.
                ItemStack left = moved;
                for (int j = 6; j < pack.m_6643_() && !left.m_41619_(); j++) {
                    ItemStack here = pack.m_8020_(j);
                    if (here.m_41619_()) { pack.m_6836_(j, left); left = ItemStack.f_41583_; }
                    else if (ItemStack.m_150942_(here, left)) {
                        int fit = Math.min(left.m_41613_(), here.m_41741_() - here.m_41613_());
                        here.m_41769_(fit);
                        left.m_41774_(fit);
                    }
                }
                int took = take - left.m_41613_();
                // A full satchel ends the draw at once, even when other boxes still hold arrows.
                if (took <= 0) return got;
                s.m_41774_(took);
                box.m_6836_(i, s.m_41619_() ? ItemStack.f_41583_ : s);
                box.m_6596_();
                got += took;
            }
            if (got >= want) break;
        }
        return got;
    }
}
