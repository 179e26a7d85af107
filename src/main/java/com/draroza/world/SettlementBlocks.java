package com.draroza.world;

import com.draroza.claims.Fiefs;
import com.draroza.claims.RealmClaims;
import com.draroza.core.News;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Capital;
import com.draroza.realm.Realm;
import com.draroza.realm.Settlement;
import com.draroza.sound.Cues;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The blocks-placed counter. Counts only "building material" - solid blocks worth building with.
 * Every block counts unless it is air, holds a fluid, or its registry path matches one of the
 * denied fragments (natural materials such as dirt, sand, leaves, snow, flowers, and small fixtures
 * such as torches, rails, redstone wire, signs, buttons, ...). Each placed position is recorded in
 * the seat's ledger; breaking a recorded position credits it back.
 *
 * A placement inside the seat's radius counts if the seat is a capital, or a settlement that has earned
 * its charter (validated) or is a colony camp (founding seal). Nothing outside any seat is counted.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class SettlementBlocks {
    private SettlementBlocks() {}

    private static final int MAX_TRACKED = 16_384;

    // Path fragments that are NOT building material - natural ground materials and small fixtures;
    // everything else counts.
    private static final String[] DENY = {
            "dirt", "grass", "sand", "gravel", "leaves", "snow", "water", "lava", "bubble_column",
            "sapling", "fern", "flower", "mushroom", "lily_pad", "kelp", "seagrass", "vine", "torch",
            "lantern", "candle", "ladder", "scaffolding", "rail", "redstone_wire", "sign", "banner",
            "button", "lever", "tripwire", "pressure_plate", "carpet", "string", "item_frame",
            "painting", "thatch"
    };

    private static boolean counts(BlockState state) {
        if (state.m_60795_()) return false;
        if (!state.m_60819_().m_76178_()) return false;       // no fluids (water/lava)
        Block b = state.m_60734_();
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(b);
        if (id == null) return false;
        String path = id.m_135815_();
        for (String d : DENY) {
            // "sand" must not match "sandstone" (a building block)
            if (path.contains(d) && !(d.equals("sand") && path.contains("sandstone"))) return false;
        }
        return true;
    }

    /** Count a building-material placement by a member of a realm. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Runs at LOWEST priority so that placements cancelled by other handlers are not counted.
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof ServerPlayer p) || p.m_7500_()) return;
        if (!counts(event.getPlacedBlock())) return;
        RealmState st = RealmState.get(p.f_8924_);
        Realm r = st.realmOf(p.m_20148_());
        if (r == null) return;
        BlockPos pos = event.getPos();
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        // A position placed again without being broken first is not counted twice, because the
        // count rises only when the ledger accepts a new key.
        long key = pos.m_121878_();
        // The capital is checked before any town, so a position inside both radii is counted for
        // the capital only.
        Capital c = seatCapital(r, dim, pos);
        if (c != null) {
            // The size check comes first, so a full ledger never grows; placements past
            // MAX_TRACKED are not counted at all, while breaks of recorded positions still credit
            // back.
            if (c.ledger.size() < MAX_TRACKED && c.ledger.add(key)) {
                c.blocksPlaced++;
                st.setDirtySoft();
            }
            return;
        }
        Settlement s = seatTown(r, dim, pos);
        if (s != null) {
            if (s.ledger.size() < MAX_TRACKED && s.ledger.add(key)) {
                s.blocksPlaced++;
                st.setDirtySoft();
                // A colony camp that reaches its establish count has taken root into a full town.
                if (s.colony && !s.validated && s.blocksPlaced >= DrarozaConfig.COLONY_ESTABLISH_BLOCKS) {
                    takeRoot(p, st, r, s);
                }
            }
        }
    }

    /** A colony camp reached its establish count: it becomes a full (hamlet-tier) town and founds a fief. */
    private static void takeRoot(ServerPlayer p, RealmState st, Realm r, Settlement s) {
        s.validated = true;
        s.tier = "hamlet";
        Fiefs.absorb(r);
        st.m_77762_();
        Cues.toRealms(Cues.Cue.SEAT_RAISED, r);
        String line = "§6⛵ The colony of §e" + s.name + "§6 has taken root — it holds its own fief now.";
        for (UUID m : r.members.keySet()) {
            ServerPlayer sp = p.f_8924_.m_6846_().m_11259_(m);
            if (sp != null) sp.m_213846_(Component.m_237113_(line));
        }
        News.history("⛵  A Colony Takes Root", "The colony of **" + s.name + "** has taken root as a town of **" + r.displayName + "**.", 0xF1C40F);
    }

    /** Credit back when a block is broken inside a constructible area. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) return;
        // Only server-side breaks are credited.
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        RealmState st = RealmState.get(level.m_7654_());
        BlockPos pos = event.getPos();
        String dim = level.m_46472_().m_135782_().toString();
        // The shift by 4 gives the chunk coordinate and floors negatives, e.g. x = -1 is in chunk
        // -1, not chunk 0.
        Realm r = RealmClaims.owner(st, dim, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        long key = pos.m_121878_();
        if (r == null) {
            // Unclaimed land: credit it back to whichever unvalidated colony camp's count it was part of.
            for (Realm any : st.realms.values()) {
                for (Settlement s : any.settlements) {
                    if (s.colony && !s.validated && dim.equals(s.dimension)
                            && within(s.chunkX, s.chunkZ, countingTier(s), pos.m_123341_() >> 4, pos.m_123343_() >> 4)
                            && s.ledger.remove(key)) {
                        // The floor at zero keeps the count from going negative even if it and the
                        // ledger disagree.
                        s.blocksPlaced = Math.max(0, s.blocksPlaced - 1);
                        st.setDirtySoft();
                        return;
                    }
                }
            }
            return;
        }
        Capital c = seatCapital(r, dim, pos);
        if (c != null) {
            if (c.ledger.remove(key)) { c.blocksPlaced = Math.max(0, c.blocksPlaced - 1); st.setDirtySoft(); }
            return;
        }
        Settlement s = seatTown(r, dim, pos);
        if (s != null && s.ledger.remove(key)) { s.blocksPlaced = Math.max(0, s.blocksPlaced - 1); st.setDirtySoft(); }
    }

    /** The realm's capital seat, if validated and it covers this chunk. */
    private static Capital seatCapital(Realm r, String dim, BlockPos pos) {
        Capital c = r.capital;
        if (c == null || !c.validated) return null;
        if (!dim.equals(c.dimension)) return null;
        if (!within(c.chunkX, c.chunkZ, c.tier, pos.m_123341_() >> 4, pos.m_123343_() >> 4)) return null;
        return c;
    }

    /** A town seat that can accept placements: a charter-validated claim, or an establishing colony camp. */
    private static Settlement seatTown(Realm r, String dim, BlockPos pos) {
        for (Settlement s : r.settlements) {
            if (s == null) continue;
            // A settlement that is neither validated nor a colony is never a seat; among the rest,
            // the first match in list order wins.
            if (!s.validated && !s.colony) continue;
            if (!dim.equals(s.dimension)) continue;
            if (!within(s.chunkX, s.chunkZ, countingTier(s), pos.m_123341_() >> 4, pos.m_123343_() >> 4)) continue;
            return s;
        }
        return null;
    }

    /** A colony being established counts blocks toward a hamlet-sized area; others use their own tier. */
    private static String countingTier(Settlement s) {
        // An unvalidated colony always counts over the hamlet radius, and takeRoot sets its tier
        // to "hamlet", so the counted area is the same before and after it takes root.
        return (s.colony && !s.validated) ? "hamlet" : s.tier;
    }

    private static boolean within(int seatCx, int seatCz, String tier, int cx, int cz) {
        int rad = DrarozaConfig.capitalRadius(tier);
        // Square (Chebyshev) distance in chunks: a radius of 2 covers a 5x5 chunk area, so with
        // the seat at chunk 10, chunk 12 is inside and chunk 13 is not.
        return Math.max(Math.abs(seatCx - cx), Math.abs(seatCz - cz)) <= rad;
    }
}
