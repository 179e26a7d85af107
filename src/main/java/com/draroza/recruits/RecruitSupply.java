package com.draroza.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.Draroza;
import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Realm;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.AABB;

/**
 * Whether a recruit is in supply: near friendly land of his lord's realm,
 * or near a supply cart. Tells the lord when that changes.
 */
public final class RecruitSupply {
    private RecruitSupply() {}

    /** Supply wagons from other mods, by entity id. */
    private static final String[] CART_IDS = {
            "astikorcarts:supply_cart",
            "astikorcarts:animal_cart",
            "trotting_wagons:conestoga_wagon",
            "trotting_wagons:armored_wagon",
            "trotting_wagons:royal_wagon",
    };
    private static Set<EntityType<?>> CARTS;

    /** Last reported state per player; we only speak on a change, never every sweep. */
    private static final Map<UUID, Boolean> STATE = new HashMap<>();
    /** Last time a player was spoken to; at most once a minute. */
    private static final Map<UUID, Long> TOLD = new HashMap<>();
    private static final long TELL_MS = 60_000L;

    /**
     * In supply when the check is off (negative SUPPLY_REACH_CHUNKS), the
     * recruit has no owner, the owner has no realm or his realm no land,
     * friendly land is within SUPPLY_REACH_CHUNKS, or a supply cart is
     * within SUPPLY_CART_RANGE blocks.
     *
     * Never throws: a failure counts as in supply.
     */
    public static boolean supplied(AbstractRecruitEntity r) {
        try {
            if (DrarozaConfig.SUPPLY_REACH_CHUNKS < 0) return true;
            UUID owner = r.getOwnerUUID();
            if (owner == null) return true; // unowned recruits are not ours to judge
            if (!(r.m_9236_() instanceof ServerLevel level)) return true; // client side: decide nothing
            RealmState st = RealmState.get(level.m_7654_());
            String realmId = st.playerRealm.get(owner);
            if (realmId == null) return true; // the owner belongs to no realm
            Realm mine = st.realm(realmId);
            if (mine == null || mine.territory.isEmpty()) return true; // a realm without land has no border to be out of

            if (nearFriendlyGround(st, mine, level, r)) return true;
            return nearCart(level, r);
        } catch (Throwable t) {
            // A failed supply check must never cost a commander his army.
            Draroza.LOGGER.debug("[Draroza] supply check failed: {}", t.toString());
            return true;
        }
    }

    /**
     * Is there land of our realm, of a mutual ally, or of a realm that
     * trusts us, within reach?
     */
    private static boolean nearFriendlyGround(RealmState st, Realm mine,
            ServerLevel level, AbstractRecruitEntity r) {
        String dim = level.m_46472_().m_135782_().toString();
        int cx = r.m_146903_() >> 4;
        int cz = r.m_146907_() >> 4;
        int reach = DrarozaConfig.SUPPLY_REACH_CHUNKS;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                Realm owner = RealmClaims.owner(st, dim, cx + dx, cz + dz);
                if (owner == null) continue;
                if (owner.id.equals(mine.id)) return true; // our own land
                // Ally land counts only when both realms name each other allies.
                if (mine.allies.contains(owner.id) && owner.allies.contains(mine.id)) return true;
                // Land of a realm that trusts us.
                if (owner.trusted.contains(mine.id)) return true;
            }
        }
        return false;
    }

    private static boolean nearCart(ServerLevel level, AbstractRecruitEntity r) {
        if (carts(level).isEmpty()) return false;
        double range = DrarozaConfig.SUPPLY_CART_RANGE;
        AABB box = r.m_20191_().m_82400_(range);
        for (Entity e : level.m_45933_(r, box)) {
            if (carts(level).contains(e.m_6095_())) return true;
        }
        return false;
    }

    /** The cart types registered here, resolved once. */
    private static Set<EntityType<?>> carts(ServerLevel level) {
        if (CARTS != null) return CARTS;
        Set<EntityType<?>> found = new HashSet<>();
        for (String id : CART_IDS) {
            ResourceLocation rl = new ResourceLocation(id);
            if (BuiltInRegistries.f_256780_.m_7804_(rl)) {
                // Only ids that are registered: a lookup of a missing id
                // does not answer null.
                found.add(BuiltInRegistries.f_256780_.m_7745_(rl));
            }
        }
        CARTS = found;
        Draroza.LOGGER.info("[Draroza] supply: {} of {} cart type(s) present",
                found.size(), CART_IDS.length);
        return CARTS;
    }

    /**
     * Tells the owner, if online, when his men go in or out of supply;
     * at most once a minute.
     */
    public static void report(AbstractRecruitEntity r, boolean supplied) {
        UUID owner = r.getOwnerUUID();
        if (owner == null) return;
        // Men never reported are taken as in supply, so a first report in supply is no change.
        if (STATE.getOrDefault(owner, true) == supplied) return;
        STATE.put(owner, supplied);
        long now = System.currentTimeMillis();
        Long last = TOLD.get(owner);
        if (last != null && now - last < TELL_MS) return;
        TOLD.put(owner, now);
        if (!(r.m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(owner);
        if (p == null) return;
        p.m_213846_(Component.m_237113_(supplied
                ? "§a✔ Your men are in supply again."
                : "§c⚠ Your men are out of supply. §7They are beyond your own land and no cart is near — their rations will not last."));
    }

    public static void forget(UUID player) {
        STATE.remove(player);
        TOLD.remove(player);
    }
}
