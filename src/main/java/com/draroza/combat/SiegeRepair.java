package com.draroza.combat;

import com.draroza.Draroza;
import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Realm;
import com.draroza.war.War;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "draroza")
public final class SiegeRepair {
    private SiegeRepair() {}

    /**
     * The last message shown to a player; the same text is not repeated
     * within TELL_MS.
     */
    private record Told(long at, String text) {}
    /**
     * Keyed by player UUID. An entry stays until forget removes it.
     */
    private static final Map<UUID, Told> TOLD = new HashMap<>();
    /**
     * 4000 ms, so a refusal repeated in a burst of clicks shows at most once every four seconds.
     */
    private static final long TELL_MS = 4000L;

    /** Saved record of blocks struck in claimed land during a war, per dimension. */
    public static final class Scars extends SavedData {
        public static final String DATA_NAME = "draroza_siege_scars";
        /**
         * 1,209,600,000 ms is 14 days (14 × 24 × 3600 × 1000).
         */
        private static final long SCAR_MS = 1209600000L;
        /**
         * One cap for the scars of all dimensions together, not one per dimension.
         */
        private static final int CAP = 32768;
        public Scars() {}

        /** The block that stood at a position before it was struck, and when it last was. */
        static final class Scar {
            final Block was;
            long when;
            Scar(Block was, long when) { this.was = was; this.when = when; }
        }
        /**
         * Dimension id, then the position packed as a long, to its scar.
         */
        private final Map<String, Map<Long, Scar>> byDim = new HashMap<>();

        public static Scars get(MinecraftServer s) {
            return s.m_129783_().m_8895_()
                    .m_164861_(Scars::load, Scars::new, DATA_NAME);
        }

        /** True when no scars are on record; lets callers skip the lookup. */
        boolean isEmpty() {
            return byDim.isEmpty();
        }

        Scar at(String dim, long pos) {
            Map<Long, Scar> m = byDim.get(dim);
            return m == null ? null : m.get(pos);
        }

        void strike(String dim, long pos, Block before, long now) {
            Map<Long, Scar> m = byDim.computeIfAbsent(dim, k -> new HashMap<>());
            Scar s = m.get(pos);
            // Layering a second course over the first must not overwrite what was
            // really there: keep the original block, and only push the clock on.
            if (s != null && (s.was == before || SiegeDamage.descendsTo(s.was, before))) {
                s.when = now;
            } else {
                m.put(pos, new Scar(before, now));
            }
            // Trimming runs only when a strike pushes the total past CAP, so the count may stay at
            // CAP.
            if (size() > CAP) trim(now);
            // Marks the data dirty so it is written at the next save.
            m_77762_();
        }

        void clear(String dim, long pos) {
            Map<Long, Scar> m = byDim.get(dim);
            // An unknown position returns early and marks nothing dirty.
            if (m == null || m.remove(pos) == null) return;
            // Empty dimension maps are removed so that isEmpty stays accurate.
            if (m.isEmpty()) byDim.remove(dim);
            m_77762_();
        }

        private int size() {
            int n = 0;
            for (Map<Long, Scar> m : byDim.values()) n += m.size();
            return n;
        }

        /**
         * Drops scars older than SCAR_MS; if still over the cap, drops the
         * oldest until about nine tenths of the cap remain.
         */
        private void trim(long now) {
            byDim.values().forEach(m -> m.values()
                    .removeIf(s -> now - s.when > SCAR_MS));
            byDim.values().removeIf(Map::isEmpty);

            int n = size();
            if (n <= CAP) return;
            List<Long> ages = new ArrayList<>(n);
            for (Map<Long, Scar> m : byDim.values())
                for (Scar s : m.values()) ages.add(s.when);
            Collections.sort(ages);
            // CAP * 9 / 10 is 29491. With n = 33000 the cut is the timestamp at index 3509, which
            // keeps about the 29491 newest. Scars tied with the cut survive, so a few more may
            // remain.
            long cut = ages.get(n - CAP * 9 / 10);
            byDim.values().forEach(m -> m.values().removeIf(s -> s.when < cut));
            byDim.values().removeIf(Map::isEmpty);
            Draroza.LOGGER.warn("[Draroza] siege repair: {} scars on record, "
                    + "over the cap of {}; the oldest were dropped and can no "
                    + "longer be mended", n, CAP);
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            // One palette per dimension and three primitive columns beside it.
            ListTag dims = new ListTag();
            for (Map.Entry<String, Map<Long, Scar>> e : byDim.entrySet()) {
                Map<Long, Scar> m = e.getValue();
                if (m.isEmpty()) continue;
                ListTag palette = new ListTag();
                // Each distinct block gets one palette slot, so its id string is written once per
                // dimension.
                Map<Block, Integer> index = new IdentityHashMap<>();
                long[] pos = new long[m.size()];
                long[] when = new long[m.size()];
                int[] was = new int[m.size()];
                int i = 0;
                for (Map.Entry<Long, Scar> s : m.entrySet()) {
                    Block b = s.getValue().was;
                    Integer idx = index.get(b);
                    if (idx == null) {
                        idx = palette.size();
                        index.put(b, idx);
                        palette.add(StringTag.m_129297_(
                                BuiltInRegistries.f_256975_.m_7981_(b).toString()));
                    }
                    pos[i] = s.getKey();
                    when[i] = s.getValue().when;
                    // The was column holds palette indexes, not block ids.
                    was[i] = idx;
                    i++;
                }
                CompoundTag d = new CompoundTag();
                d.m_128359_("dim", e.getKey());
                d.m_128365_("palette", palette);
                d.m_128388_("pos", pos);
                d.m_128388_("when", when);
                d.m_128385_("was", was);
                dims.add(d);
            }
            tag.m_128365_("dims", dims);
            return tag;
        }

        public static Scars load(CompoundTag tag) {
            Scars out = new Scars();
            long now = System.currentTimeMillis();
            // A list of another type reads as empty.
            for (Tag t : tag.m_128437_("dims", Tag.TAG_COMPOUND)) {
                CompoundTag d = (CompoundTag) t;
                ListTag names = d.m_128437_("palette", Tag.TAG_STRING);
                Block[] palette = new Block[names.size()];
                for (int i = 0; i < palette.length; i++) {
                    ResourceLocation id = ResourceLocation.m_135820_(names.m_128778_(i));
                    // A block that is no longer registered falls to null and
                    // its scars are skipped below.
                    palette[i] = id != null && BuiltInRegistries.f_256975_.m_7804_(id)
                            ? BuiltInRegistries.f_256975_.m_7745_(id) : null;
                }
                long[] pos = d.m_128467_("pos");
                long[] when = d.m_128467_("when");
                int[] was = d.m_128465_("was");
                // Columns of unequal length are read only as far as the shortest one.
                int n = Math.min(pos.length, Math.min(when.length, was.length));
                Map<Long, Scar> m = new HashMap<>();
                for (int i = 0; i < n; i++) {
                    // An index outside the palette skips that scar instead of throwing.
                    if (was[i] < 0 || was[i] >= palette.length) continue;
                    if (palette[was[i]] == null) continue;
                    // Scars that expired while the world was unloaded are dropped here, by the
                    // same age rule as trim.
                    if (now - when[i] > SCAR_MS) continue;
                    m.put(pos[i], new Scar(palette[was[i]], when[i]));
                }
                // Dimensions left with no scars are not kept, so isEmpty stays meaningful.
                if (!m.isEmpty()) out.byDim.put(d.m_128461_("dim"), m);
            }
            return out;
        }
    }

    // =============================================================
    // Noticing.
    // =============================================================

    public static void struck(Level level, BlockPos pos, BlockState before) {
        if (level == null || pos == null || before == null) return;
        if (level.m_5776_()) return;
        MinecraftServer server = level.m_7654_();
        if (server == null) return;

        String dim = level.m_46472_().m_135782_().toString();
        RealmState st = RealmState.get(server);
        // Shifting by 4 turns block coordinates into 16-block chunk coordinates and floors
        // negatives: x = -1 gives chunk -1, and x = 31 gives chunk 1.
        Realm owner = RealmClaims.owner(st, dim,
                pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        long now = System.currentTimeMillis();
        // Only claimed land whose owner is at war, or in the aftermath of one, is scarred. Digging
        // anywhere else leaves no record.
        if (owner == null || !atWar(st, owner.id, now)) return;

        Scars.get(server).strike(dim, pos.m_121878_(), before.m_60734_(), now);
    }

    /**
     * For removals that do not arrive as break or place events.
     */
    public static void lost(Level level, BlockPos pos) {
        if (level == null || pos == null || level.m_5776_()) return;
        MinecraftServer server = level.m_7654_();
        if (server != null) forgetAt(server, level, pos);
    }

    /**
     * Lowest priority lets other handlers cancel first. A cancelled break leaves the block
     * standing, so its scar is kept.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) return;
        if (event.getLevel() instanceof ServerLevel level)
            forgetAt(level.m_7654_(), level, event.getPos());
    }

    /** Placing any block at a scarred position drops the scar. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled()) return;
        if (event.getLevel() instanceof ServerLevel level)
            forgetAt(level.m_7654_(), level, event.getPos());
    }

    private static void forgetAt(MinecraftServer server, Level level, BlockPos pos) {
        Scars s = Scars.get(server);
        // Nothing is on record, so the dimension key need not be built.
        if (s.isEmpty()) return;
        s.clear(level.m_46472_().m_135782_().toString(), pos.m_121878_());
    }

    // =============================================================
    // Laying.
    // =============================================================

    /**
     * Right-clicking a scarred block with the block it was struck from mends
     * it in place, for the owning realm or a trusted one, during a war or its
     * aftermath. The event is cancelled and the block is set from here.
     */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer p)) return;
        // The event fires once per hand. Handling only the main hand means one click mends once.
        if (event.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(p.m_9236_() instanceof ServerLevel level)) return;
        if (p.m_6144_()) return;                    // may want to build

        ItemStack held = p.m_21205_();
        if (!(held.m_41720_() instanceof BlockItem bi)) return;
        Block laying = bi.m_40614_();
        // Any other held block falls through to normal use.
        if (!SiegeDamage.onLadder(laying.m_49966_())) return;

        Scars scars = Scars.get(p.f_8924_);
        if (scars.isEmpty()) return;

        BlockPos pos = event.getPos();
        String dim = level.m_46472_().m_135782_().toString();
        long key = pos.m_121878_();
        Scars.Scar scar = scars.at(dim, key);
        if (scar == null) return;

        // The block here no longer descends from the recorded one: the scar is stale.
        BlockState cur = level.m_8055_(pos);
        if (!SiegeDamage.descendsTo(scar.was, cur.m_60734_())) {
            scars.clear(dim, key);
            return;
        }

        RealmState st = RealmState.get(p.f_8924_);
        Realm owner = RealmClaims.owner(st, dim, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // The land is no longer claimed: the scar goes.
        if (owner == null) {
            scars.clear(dim, key);
            return;
        }

        long now = System.currentTimeMillis();
        // Identity is needed here. A block that merely descends from the recorded one does not
        // count as exact.
        boolean exact = laying == scar.was;
        // When open is false, the scar is dropped below before ownership is checked. It goes even
        // if this player is then refused.
        boolean open = atWar(st, owner.id, now);
        // Outside a war and its aftermath the scar is dropped.
        if (!open)
            scars.clear(dim, key);

        // Ownership is settled before anything else is reported.
        if (!yours(st, p, owner)) {
            // Only the exact block gets an answer.
            if (exact) refuse(event, p, Component.m_237113_("§cThis is not your wall to mend."));
            return;
        }

        if (!open) {
            // Only the exact block gets an answer.
            if (exact) refuse(event, p, Component.m_237113_(
                    "§cOnly in war. §7Walls are mended during a war, or within a "
                    + "day of its end."));
            return;
        }

        if (!exact) {
            // Name the block that stood here.
            refuse(event, p, Component.m_237113_("§7This course was ")
                    .m_7220_(scar.was.m_49954_().m_130940_(ChatFormatting.WHITE))
                    .m_7220_(Component.m_237113_("§7. Lay that to mend it, or sneak to build.")));
            return;
        }

        // No mending while the breach is still under fire.
        long hot = Breaches.hot(level, pos);
        // hot is in milliseconds and (hot + 999) / 1000 rounds up: 1 ms shows 1s, and 1001 ms
        // shows 2s.
        if (hot > 0) {
            refuse(event, p, Component.m_237113_(
                    "§cThe breach is under fire. §7It can be mended once the "
                    + "guns have been silent " + ((hot + 999) / 1000) + "s."));
            return;
        }

        // A short cooling after the last strike.
        long since = now - scar.when;
        if (since < DrarozaConfig.REPAIR_COOLING_MS) {
            // This rounds up to whole seconds in the same way, for example 2500 ms left shows 3s.
            long left = (DrarozaConfig.REPAIR_COOLING_MS - since + 999) / 1000;
            refuse(event, p, Component.m_237113_(
                    "§cThe dust has not settled. §7Wait " + Math.max(1, left) + "s."));
            return;
        }

        // A double slab takes two from the hand; Creative players pay nothing.
        int cost = isDouble(cur) ? 2 : 1;
        if (!p.m_7500_() && held.m_41613_() < cost) {
            refuse(event, p, Component.m_237113_("§cA double slab takes two."));
            return;
        }

        // SUCCESS with the event cancelled also keeps the held block from being placed normally.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        // Keep the current shape (slab type and the like) of the damaged block.
        BlockState put = laying.m_152465_(cur);
        // Flag 2 sends the change to clients without neighbour updates.
        level.m_7731_(pos, put, 2);
        // Items are taken only after the block has been set.
        if (!p.m_7500_()) held.m_41774_(cost);
        level.m_5594_(null, pos, put.m_60827_().m_56777_(),
                SoundSource.BLOCKS, 1.0f, 0.9f);

        // The mended position no longer holds a scar. A later strike records it again from the
        // block standing then.
        scars.clear(dim, key);
    }

    /** Whether the player belongs to the owning realm or to a realm it trusts. */
    private static boolean yours(RealmState st, ServerPlayer p, Realm owner) {
        String mine = st.playerRealm.get(p.m_20148_());
        // A player who belongs to no realm never qualifies.
        return mine != null && (owner.id.equals(mine) || owner.trusted.contains(mine));
    }

    /** In a war that has not ended, or ended less than the aftermath ago. */
    private static boolean atWar(RealmState st, String realmId, long nowMs) {
        for (War w : st.wars.values()) {
            // A war counts only when the realm is on one of its sides. An "ended" war counts until
            // REPAIR_AFTERMATH_MS after endMs, and any other state counts outright.
            if (Wars.sideOf(w, realmId) == 0
                    || "ended".equals(w.state) && nowMs - w.endMs >= DrarozaConfig.REPAIR_AFTERMATH_MS) {
                continue;
            }
            return true;
        }
        return false;
    }

    private static boolean isDouble(BlockState s) {
        // Blocks without the slab type property are never double.
        return s.m_61138_(SlabBlock.f_56353_) && s.m_61143_(SlabBlock.f_56353_) == SlabType.DOUBLE;
    }

    private static void refuse(PlayerInteractEvent.RightClickBlock event,
                               ServerPlayer p, Component msg) {
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.FAIL);
        // Resync the inventory so the client does not show the item as spent.
        p.f_36096_.m_150429_();
        tell(p, msg);
    }

    private static void tell(ServerPlayer p, Component msg) {
        long now = System.currentTimeMillis();
        String text = msg.getString();
        Told last = TOLD.get(p.m_20148_());
        // Only identical text within TELL_MS is held back. A different message shows at once and
        // replaces the record.
        if (last != null && now - last.at < TELL_MS && last.text.equals(text)) return;
        TOLD.put(p.m_20148_(), new Told(now, text));
        // The message goes above the hotbar rather than into chat.
        p.m_5661_(msg, true);
    }

    public static void forget(UUID player) {
        TOLD.remove(player);
    }
}
