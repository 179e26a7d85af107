package com.draroza.claims;

import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.war.Wars;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The claim rule for one block: a realm's ground may be changed by its own members, its trusted
 * realms, a foe at war there and a player whose march has opened unguarded land; by no one else.
 */
public final class FiefProtection {

    private FiefProtection() {}

    /** Null when {@code p} may change the block at {@code pos}, else why not. */
    public static String editRefusal(Player p, Level level, BlockPos pos) {
        Realm owner = foreignOwner(p, level, pos);
        return owner == null ? null : "§cThis ground belongs to §e" + owner.displayName + "§c; you may not change it.";
    }

    /** Null when {@code p} may build at {@code pos}, else why not. */
    public static String placeRefusal(Player p, Level level, BlockPos pos) {
        Realm owner = foreignOwner(p, level, pos);
        return owner == null ? null : "§cThis ground belongs to §e" + owner.displayName + "§c; you may not build here.";
    }

    /** Whether {@code pos} is ground of a realm at war with {@code p}'s own. */
    public static boolean enemyGround(Player p, Level level, BlockPos pos) {
        MinecraftServer server = level.m_7654_();
        if (server == null) return false;
        RealmState st = RealmState.get(server);
        String mine = st.playerRealm.get(p.m_20148_());
        Realm owner = RealmClaims.owner(st, level.m_46472_().m_135782_().toString(),
                pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return mine != null && owner != null && Wars.activeBetween(st, mine, owner.id) != null;
    }

    public static void tell(Player p, String msg) {
        p.m_5661_(Component.m_237113_(msg), true);
    }

    /** The realm whose ground {@code pos} is, when that ground is closed to {@code p}; else null. */
    private static Realm foreignOwner(Player p, Level level, BlockPos pos) {
        MinecraftServer server = level.m_7654_();
        if (server == null) return null;
        RealmState st = RealmState.get(server);
        String dim = level.m_46472_().m_135782_().toString();
        int cx = pos.m_123341_() >> 4, cz = pos.m_123343_() >> 4;
        Realm owner = RealmClaims.owner(st, dim, cx, cz);
        if (owner == null) return null;
        String mine = st.playerRealm.get(p.m_20148_());
        if (mine != null && (mine.equals(owner.id) || owner.trusted.contains(mine))) return null;
        if (mine != null && Wars.openAt(st, mine, owner, dim, cx, cz) != null) return null;
        long now = System.currentTimeMillis();
        if (Marches.open(p.m_20148_(), owner.id, now) && Marches.raidable(owner, dim, cx, cz, now)) return null;
        return owner;
    }
}
