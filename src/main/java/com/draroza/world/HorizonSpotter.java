package com.draroza.world;

import com.draroza.claims.Actors;
import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.war.Wars;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Warns members of a Realm at war about hostile war machines on the horizon.
 * <p>
 * Every few seconds, each player whose Realm is in an active war and who stands on their own Realm's
 * land gets the bearing and distance of up to three hostile machines (siege engines or ships) on the
 * action bar; machines close enough also get a column of smoke shown to that player.
 * <p>
 * Players who turned alerts off, or whose Realm is not at war, are skipped.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class HorizonSpotter {

    private HorizonSpotter() {}

    private static final int PING_TICKS = 60;   // every three seconds
    private static final double SMOKE_MIN = 200D;  // nothing closer than this is reported
    /**
     * Machines between SMOKE_MIN and SMOKE_MAX get smoke as well as a listing; from SMOKE_MAX to
     * PING_MAX they are only listed.
     */
    private static final double SMOKE_MAX = 500D;
    private static final double PING_MAX = 1200D;  // the farthest a machine is reported

    private static final String[] BEARINGS =
        {"W", "NW", "N", "NE", "E", "SE", "S", "SW"};

    private static int tick = 0;

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (++tick % PING_TICKS != 0) {
            return;
        }
        final MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        final RealmState state = RealmState.get(server);

        for (final ServerPlayer player : server.m_6846_().m_11314_()) {
            if (AlertToggle.isOff(player)) {
                continue;
            }
            final Realm mine = state.realmOf(player.m_20148_());
            // The cheap checks come first (alerts, membership, war, then land), so the entity scan
            // runs only for players who pass them all.
            if (mine == null || !Wars.isRealmInActiveWar(state, mine.id)) {
                continue;
            }
            // only on the Realm's own land
            final Realm ground = RealmClaims.owner(state,
                player.m_9236_().m_46472_().m_135782_().toString(),
                player.m_20183_().m_123341_() >> 4, player.m_20183_().m_123343_() >> 4);
            // The >> 4 above turns block coordinates into chunk coordinates, flooring negatives: x
            // 37 is chunk 2 and x -1 is chunk -1.
            if (ground == null || !ground.id.equals(mine.id)) {
                continue;
            }
            final List<String> contacts = new ArrayList<>();
            final ServerLevel level = player.m_284548_();
            // Only the player's own level is scanned, in the level's iteration order, not nearest
            // first.
            for (final Entity e : level.m_8583_()) {
                if (!isWarMachine(e)) {
                    continue;
                }
                // The range constants are in blocks, hence the square root.
                final double d = Math.sqrt(player.m_20280_(e));
                if (d < SMOKE_MIN || d > PING_MAX) {
                    continue;
                }
                // only a machine crewed by an enemy is reported
                if (!hostile(state, mine, level, e)) {
                    continue;
                }
                if (d <= SMOKE_MAX) {
                    smoke(level, player, e);
                }
                // Only the first three hostile machines are listed, but every one within SMOKE_MAX
                // still gets smoke.
                if (contacts.size() < 3) {
                    contacts.add(label(e) + " " + bearing(player, e) + " ~" + (int) d + " blk");
                }
            }
            if (!contacts.isEmpty()) {
                player.m_5661_(Component.m_237113_(
                    "§c⚑ " + String.join("  §8|  §c", contacts)), true);
            }
        }
    }

    private static boolean isWarMachine(final Entity e) {
        final ResourceLocation id = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_());
        if (id == null) {
            return false;
        }
        final String ns = id.m_135827_();
        return ns.equals("siegemachines") || ns.equals("smallships") || ns.equals("tfships");
    }

    /** Does this machine carry, or have standing close by, someone the watching Realm is at war with? */
    private static boolean hostile(final RealmState state, final Realm mine,
                                   final ServerLevel level, final Entity machine) {
        // Riders are resolved through Actors.principal; a null result never counts as an enemy.
        for (final Entity rider : machine.m_146897_()) {
            if (enemy(state, mine, Actors.principal(rider))) {
                return true;
            }
        }
        // a player standing right by the machine counts as its crew
        for (final ServerPlayer near : level.m_8795_(pl -> pl.m_20280_(machine) <= CREW_RADIUS_SQ)) {
            if (enemy(state, mine, near.m_20148_())) {
                return true;
            }
        }
        return false;
    }

    private static boolean enemy(final RealmState state, final Realm mine, final UUID who) {
        if (who == null) {
            return false;
        }
        final String theirs = state.playerRealm.get(who);
        // The watcher's Realm being at war is not enough: an active war must exist between these
        // two Realms. Members of the watcher's own Realm never count.
        return theirs != null && !theirs.equals(mine.id) && Wars.activeBetween(state, mine.id, theirs) != null;
    }

    /**
     * This is compared against squared values: 36 is a 6-block radius.
     */
    private static final double CREW_RADIUS_SQ = 36D;

    /** A column of smoke over the machine, shown to the viewer only. */
    private static void smoke(final ServerLevel level, final ServerPlayer viewer, final Entity e) {
        // Seven puffs, at heights 0, 2, … 12 above the machine's position.
        for (int dy = 0; dy < 14; dy += 2) {
            level.m_8624_(viewer, ParticleTypes.f_123778_, true,
                e.m_20185_(), e.m_20186_() + dy, e.m_20189_(), 1, 0.0D, 0.0D, 0.0D, 0.0D);
        }
    }

    private static String label(final Entity e) {
        final String id = BuiltInRegistries.f_256780_.m_7981_(e.m_6095_()).toString();
        // Every war machine not from siegemachines, which covers both ship namespaces, is labelled
        // a ship.
        return id.startsWith("siegemachines:") ? "engine" : "ship";
    }

    /** World compass bearing from the player to the machine (+x east, +z south). */
    private static String bearing(final ServerPlayer player, final Entity e) {
        final double dx = e.m_20185_() - player.m_20185_();
        final double dz = e.m_20189_() - player.m_20189_();
        final double angle = Math.atan2(dz, dx) * (180D / Math.PI);
        // Adding 180 puts west at 0. Dividing by 45 and rounding picks the nearest sector, and % 8
        // folds 360 back to W. Example: due east gives angle 0, (0+180)/45 = 4, "E"; due north (dz
        // < 0) gives -90, 90/45 = 2, "N".
        final int idx = (int) Math.round(((angle + 180D) % 360D) / 45D) % 8;
        return BEARINGS[idx];
    }
}
