/*
 * Sends players chat rumours of nearby camps in two stages: a coarse far hint, then a named close
 * one. A server-tick handler polls every POLL_TICKS ticks and measures horizontal distance from
 * each player to each live camp in the same dimension. It then raises a per-player stage kept in
 * player data as a ';'-separated id:stage string through read and write. heardFor reuses that
 * stored map and the same distance rounding to list what a player has heard, nearest first. A
 * stored stage only rises, so each camp produces at most one message per stage.
 */
package com.draroza.camps;

import com.draroza.core.PlayerData;
import com.draroza.core.DrarozaConfig;
import com.draroza.world.AlertToggle;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

@Mod.EventBusSubscriber(modid = "draroza")
public final class CampRumours {
    private CampRumours() {}

    private static final String TAG = "wsCampRumours";
    private static final int POLL_TICKS = 40;
    /** Compass words in 45-degree steps, index 0 = east, turning towards south. */
    private static final String[] BEARINGS = {"east","south-east","south","south-west","west","north-west","north","north-east"};

    /**
     * Static counter of END-phase ticks; only every POLL_TICKS-th one does work, and it is not
     * reset when a new server starts in the same process.
     */
    private static int tick = 0;

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Ticks fire in both START and END phases; counting END only keeps the counter at one step
        // per server tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        if (++tick % POLL_TICKS != 0) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // No server or no players online means there is no one to tell.
        if (server == null || server.m_6846_().m_11314_().isEmpty()) {
            return;
        }
        CampState cs = CampState.get(server);
        if (cs.camps.isEmpty()) {
            return;
        }
        // Radii in blocks; they are squared below so distances are compared without a square root.
        double far  = DrarozaConfig.CAMP_RUMOUR_FAR;
        double near = DrarozaConfig.CAMP_RUMOUR_NEAR;

        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            // Skips players who fail either check, including those with camp alerts switched off.
            if (p.m_5833_() || AlertToggle.campsOff(p)) {
                continue;
            }
            String dim = p.m_9236_().m_46472_().m_135782_().toString();
            // Read each player's heard map at most once per poll, and only once
            // a camp is within range.
            Map<String, Integer> heard = null;
            boolean changed = false;
            for (Camp c : cs.camps.values()) {
                // Doomed camps and camps in another dimension give no rumour.
                if (c.doomed || !dim.equals(c.dimension)) continue;
                // Offsets run from the player to the camp's block centre and ignore height; the
                // same dx and dz also give the bearing.
                double dx = (c.x + 0.5) - p.m_20185_();
                double dz = (c.z + 0.5) - p.m_20189_();
                double d2 = dx * dx + dz * dz;
                if (d2 > far * far) continue;
                // Within near is stage 2, between near and far stage 1; with near 64 and far 256,
                // a camp 100 blocks off is stage 1 and one 50 blocks off is stage 2.
                int stage = (d2 <= near * near) ? 2 : 1;
                if (heard == null) heard = read(p);
                int had = heard.getOrDefault(c.id, 0);
                // Already heard at this stage or a higher one, so nothing repeats; a player who
                // first comes within near skips the stage-1 line entirely.
                if (had >= stage) continue;
                heard.put(c.id, stage);
                changed = true;
                // Point-blank hearing isn't news.
                double d = Math.sqrt(d2);
                // The stage was already recorded above, so a camp first met within 32 blocks is
                // marked heard without any message.
                if (d < 32) continue;
                p.m_213846_(Component.m_237113_(line(c, stage, d, bearing(dx, dz))));
            }
            // Player data is rewritten only when some stage rose this poll.
            if (changed) write(p, heard, cs);
        }
    }

    /**
     * Builds the chat text with § colour codes; archetype 1 reads as bandit and stance 1 as
     * hostile. Stage 1 hides the name and rounds to 50 blocks, stage 2 names the camp and rounds
     * to 10.
     */
    private static String line(Camp c, int stage, double d, String bearing) {
        boolean bandit = c.archetype == 1;
        boolean hostile = c.stance == 1;
        if (stage == 1) {
            // Coarse — you smell the smoke, not the count of tents.
            int rough = (int) (Math.round(d / 50.0) * 50);
            String what = bandit ? "a bandit camp" : "a levy camp";
            return "§6⚑ Cookfire smoke rises to the §f" + bearing + "§6 — " + what
                    + (hostile ? " §c(hostile)" : (bandit ? "" : "§6, whose captain may sell you men"))
                    + "§6, some §f" + rough + "§6 blocks off. §8/alerts camps off to silence";
        }
        // At 137 blocks, round(13.7) = 14, so the line says about 140.
        int rough = (int) (Math.round(d / 10.0) * 10);
        return "§6⚑ You hear the camp of §e" + c.name + "§6 close by, to the §f" + bearing
                + "§6 (~" + rough + " blocks)" + (hostile ? " §c— its people are hostile." : "§6.");
    }

    /**
     * atan2(dz, dx) with z growing southward turns from east towards south, matching BEARINGS;
     * floorMod folds negatives, so dx = -10, dz = -10 gives -135 degrees, round(-3) = -3, index 5,
     * north-west.
     */
    private static String bearing(double dx, double dz) {
        double angle = Math.toDegrees(Math.atan2(dz, dx)); // 0 = east
        return BEARINGS[Math.floorMod((int) Math.round(angle / 45.0), 8)];
    }

    /**
     * What {@code p} has heard, nearest first, coarsened to the same rule as
     * the chat line.
     */
    public static ListTag heardFor(ServerPlayer p, int max) {
        ListTag out = new ListTag();
        MinecraftServer server = p.m_20194_();
        // A player with no server gets an empty list.
        if (server == null) return out;
        CampState cs = CampState.get(server);
        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        List<Object[]> rows = new ArrayList<>();
        // Entries for missing, doomed or other-dimension camps are skipped here but stay in the
        // stored string.
        for (Map.Entry<String, Integer> e : read(p).entrySet()) {
            Camp c = cs.camps.get(e.getKey());
            if (c == null || c.doomed || !dim.equals(c.dimension)) continue;
            double dx = (c.x + 0.5) - p.m_20185_();
            double dz = (c.z + 0.5) - p.m_20189_();
            // Each row holds camp, stage, distance and bearing; rows are sorted by distance and
            // the output stops at max, so max of zero or less yields nothing.
            rows.add(new Object[] { c, e.getValue(), Math.sqrt(dx * dx + dz * dz), bearing(dx, dz) });
        }
        rows.sort(Comparator.comparingDouble(r -> (double) r[2]));
        for (Object[] r : rows) {
            if (out.size() >= max) break;
            Camp c = (Camp) r[0];
            int stage = (int) r[1];
            double d = (double) r[2];
            boolean bandit = c.archetype == 1;
            boolean hostile = c.stance == 1;
            CompoundTag t = new CompoundTag();
            // Only a stage-2 camp shows its name.
            t.m_128359_("n", stage >= 2 ? c.name : (bandit ? "A bandit camp" : "A levy camp"));
            t.m_128359_("kind", bandit ? "bandits" : "levy");
            t.m_128359_("dir", (String) r[3]);
            // The same 10- or 50-block rounding the chat line uses, except that anything under 32
            // blocks is reported as 0.
            t.m_128405_("dist", d < 32 ? 0 : (int) (Math.round(d / (stage >= 2 ? 10.0 : 50.0))
                    * (stage >= 2 ? 10 : 50)));
            t.m_128379_("hostile", hostile);
            // Set for non-bandit, non-hostile camps, the same case in which the stage-1 chat line
            // mentions a captain selling men.
            t.m_128379_("hires", !bandit && !hostile);
            out.add(t);
        }
        return out;
    }

    /**
     * Parses the stored string into an insertion-ordered map; a null or empty string gives an
     * empty map, and parts with no colon, an empty id or a non-numeric stage are dropped, so
     * "ab12cd34:2;zz:x" yields {ab12cd34=2}.
     */
    private static Map<String, Integer> read(ServerPlayer p) {
        Map<String, Integer> out = new LinkedHashMap<>();
        String raw = PlayerData.getString(p, TAG);
        if (raw == null || raw.isEmpty()) return out;
        for (String part : raw.split(";")) {
            int i = part.indexOf(':');
            if (i <= 0) continue;
            try { out.put(part.substring(0, i), Integer.parseInt(part.substring(i + 1))); }
            catch (NumberFormatException ignored) {}
        }
        return out;
    }

    /**
     * Inverse of read: writes the pairs back in the same id:stage format, in map order.
     */
    private static void write(ServerPlayer p, Map<String, Integer> heard, CampState cs) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : heard.entrySet()) {
            if (!cs.camps.containsKey(e.getKey())) continue;   // quietly forget the lost
            if (sb.length() > 0) sb.append(';');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        PlayerData.putString(p, TAG, sb.toString());
    }
}
