package com.draroza.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Where your men may draw their upkeep from: a store you placed yourself, one of your
 * men, a beast of your own, or a cart or ship on your own realm's land, and never
 * anything standing on a foreign realm's land. Ops are not restricted.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class UpkeepStores {

    private UpkeepStores() {}
    /**
     * Holds the placer's id in the block entity's persistent data. oneStore requires it to equal
     * the lord.
     */
    public static final String TAG = "wsPlacedBy";

    /** Marks every container a player places with that player's id. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer p)) return;
        BlockEntity be =
                event.getLevel().m_7702_(event.getPos());
        // Only containers are marked. A store without the tag is refused later.
        if (!(be instanceof Container)) return;
        be.getPersistentData().m_128362_(TAG, p.m_20148_());
        be.m_6596_();
    }

    /**
     * The reason a store may not feed your men, or null when it may (always for an op).
     */
    public static String refusal(ServerPlayer p, BlockPos pos) {
        // Permission level 2 or above skips every check.
        if (p.m_20310_(2)) return null;
        return storeRefusal(p.m_9236_(), p.m_20148_(), pos);
    }

    /** The same rules for any lord, without the op exemption. */
    public static String storeRefusal(Level level, UUID lord,
                                      BlockPos pos) {
        // A null lord is refused before any lookup.
        if (lord == null || !level.m_46749_(pos)) return "That store is too far away.";
        String why = oneStore(level, lord, pos);
        if (why != null) return why;
        // the other half of a double chest must pass as well
        BlockPos partner =
                partnerOf(level.m_8055_(pos), pos);
        // The partner is checked only when it passes the same level check. Otherwise the first
        // half alone decides.
        return partner != null && level.m_46749_(partner) ? oneStore(level, lord, partner) : null;
    }

    private static String oneStore(Level level, UUID lord,
                                   BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null)
            return "Choose a chest or other store for their upkeep.";
        // A missing tag, or one naming another player, refuses the store. This covers anything
        // placed by a non-player.
        if (!be.getPersistentData().m_128403_(TAG)
                || !lord.equals(be.getPersistentData().m_128342_(TAG)))
            return "Your men draw upkeep only from a store you placed yourself.";
        return foreign(level, lord, pos);
    }

    /** The other half of a double chest, or null for anything else. */
    private static BlockPos partnerOf(BlockState st,
                                      BlockPos pos) {
        if (!(st.m_60734_() instanceof ChestBlock)
                || !st.m_61138_(ChestBlock.f_51479_)) return null;
        // A single chest has no other half.
        if (st.m_61143_(ChestBlock.f_51479_)
                == ChestType.SINGLE) return null;
        return pos.m_121945_(ChestBlock.m_51584_(st));
    }

    /** Not your realm's land: the reason your men turn from it, or null. */
    private static String foreign(Level level, UUID lord,
                                  BlockPos pos) {
        Realm here = owner(level, pos);
        // Unclaimed land, or a level without a server, never counts as foreign.
        if (here == null || level.m_7654_() == null) return null;
        Realm mine = RealmState.get(level.m_7654_()).realmOf(lord);
        // A lord with no realm is refused on any claimed land.
        return mine != null && here.id.equals(mine.id) ? null
                : "That store stands on " + here.displayName
                        + "'s land: your men will not draw upkeep from a foreign realm.";
    }

    /** The realm whose claims cover the chunk pos stands in, or null. */
    private static Realm owner(Level level, BlockPos pos) {
        if (level.m_7654_() == null) return null;
        return RealmClaims.owner(
                RealmState.get(level.m_7654_()),
                level.m_46472_().m_135782_().toString(), pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    /**
     * The reason an entity may not feed your men, or null when it may (always for an op):
     * it must not stand on a foreign realm's land, a recruit must be yours, a beast must
     * be your own, and anything else must stand on your own realm's land.
     */
    public static String entityRefusal(ServerPlayer p, Entity e) {
        if (p.m_20310_(2)) return null;
        if (e == null)
            return "Your men cannot find that beast, cart or ship.";
        // The land check comes first, so even your own recruit or beast on foreign land is
        // refused.
        String why = foreign(p.m_9236_(), p.m_20148_(), e.m_20183_());
        if (why != null) return why;
        if (e instanceof AbstractRecruitEntity r)
            return p.m_20148_().equals(r.getOwnerUUID()) ? null
                    : "That is not one of your men.";
        if (e instanceof OwnableEntity o)
            return p.m_20148_().equals(o.m_21805_()) ? null
                    : "Your men draw upkeep only from a beast of your own.";
        // Unowned entities need land claimed by your own realm. Unlike a store, they are refused
        // on unclaimed land.
        RealmState st = RealmState.get(p.f_8924_);
        Realm mine = st.realmOf(p.m_20148_());
        Realm here = owner(p.m_9236_(), e.m_20183_());
        return mine != null && here != null && mine.id.equals(here.id) ? null
                : "A cart or ship can feed your men only while it stands on your own realm's land.";
    }

    /** Shows a refusal to the player in red. */
    public static void tell(ServerPlayer p, String why) {
        p.m_5661_(Component.m_237113_("§c" + why), false);
    }
}
