package com.draroza.combat;

import com.draroza.Draroza;
import com.draroza.camps.Camp;
import com.draroza.camps.CampDefence;
import com.draroza.camps.CampFabric;
import com.draroza.camps.CampRaids;
import com.draroza.camps.CampState;
import com.draroza.claims.ExplosionGuard;
import com.draroza.claims.RealmClaims;
import com.draroza.core.RealmState;
import com.draroza.core.DrarozaConfig;
import com.draroza.realm.Realm;
import com.draroza.sound.Cues;
import com.draroza.war.Wars;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Portcullis breaching. Gates in built camps, or in claims of a realm the breaker is at war
 * with, take damage as one whole: every connected block of the same portcullis shares one
 * health bar, and the whole gate falls once enough has been dealt, whether cut by hand or
 * struck by a blast. Damage is remembered for a while between hits.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class GateBreach {

    /**
     * Holds only static state and handlers; never instantiated.
     */
    private GateBreach() {}

    private enum Kind { WOOD, COPPER, IRON }

    /** Either a camp, or a claim's owner together with the attacking realm. */
    private record Where(Camp camp, Realm owner, Realm attacker) {
        boolean isCamp() { return camp != null; }
    }

    /** The gate's accumulated hurt; active until untouched for the memory window. */
    private static final class Damage {
        int dmg;
        long last;
        long warned;
    }

    /**
     * All blocks of one gate map to the same Damage object, keyed as dimension|packed position, so
     * a hit on any block adds to one shared total.
     */
    private static final Map<String, Damage> DAMAGE = new HashMap<>();
    /**
     * Player to the time their last breaching hint was sent.
     */
    private static final Map<UUID, Long> TOLD = new HashMap<>();

    /**
     * Caps the flood fill: a bigger gate counts only the first 64 blocks found, both for its
     * health and for what falls.
     */
    private static final int MAX_PARTS = 64;
    private static final long WARN_EVERY_MS = 120000L;

    /** Which kind of portcullis the block is, or null when it is none. */
    private static Kind kind(BlockState st) {
        ResourceLocation id = BuiltInRegistries.f_256975_.m_7981_(st.m_60734_());
        // Only blocks in the portcullises namespace whose path contains "portcullis" count. The
        // path prefix picks the kind, and any other prefix is not a gate.
        if (id == null || !"portcullises".equals(id.m_135827_())) return null;
        String p = id.m_135815_();
        if (!p.contains("portcullis")) return null;
        if (p.startsWith("wooden_")) return Kind.WOOD;
        if (p.startsWith("copper_")) return Kind.COPPER;
        if (p.startsWith("iron_")) return Kind.IRON;
        return null;
    }

    public static boolean isGate(BlockState st) {
        return kind(st) != null;
    }

    private static int perBlock(Kind k) {
        return switch (k) {
            case WOOD -> DrarozaConfig.GATE_HP_WOOD;
            case COPPER -> DrarozaConfig.GATE_HP_COPPER;
            case IRON -> DrarozaConfig.GATE_HP_IRON;
        };
    }

    /**
     * The connected blocks of one gate: loaded neighbours of the same kind only,
     * at most MAX_PARTS of them.
     */
    private static List<BlockPos> parts(Level level, BlockPos start, Kind k) {
        // Breadth-first over the six face neighbours. Unloaded or other-kind positions are skipped
        // and not expanded, so a gate never reaches into unloaded chunks or into another kind of
        // portcullis. The result is empty when the start itself is not of kind k.
        List<BlockPos> out = new ArrayList<>();
        // Holds packed positions so each one is queued at most once.
        Set<Long> seen = new HashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        q.add(start); seen.add(start.m_121878_());
        while (!q.isEmpty() && out.size() < MAX_PARTS) {
            BlockPos p = q.poll();
            if (!level.m_46749_(p) || kind(level.m_8055_(p)) != k) continue;
            out.add(p);
            for (Direction d : Direction.values()) {
                BlockPos n = p.m_121945_(d);
                if (seen.add(n.m_121878_())) q.add(n);
            }
        }
        return out;
    }

    private static Camp campAt(MinecraftServer server, String dim, BlockPos pos) {
        CampState cs = CampState.get(server);
        Camp c = CampDefence.at(cs, dim, pos);
        // Falls back to the camp whose fabric owns the position. Either way, only a built camp
        // counts.
        if (c == null) c = CampFabric.ownerOf(cs, dim, null, pos.m_121878_(), pos.m_123341_(), pos.m_123343_());
        return c != null && c.built ? c : null;
    }

    /** Whose wall this is: someone's camp, a claim someone else owns, or nobody's business. */
    private static Where where(MinecraftServer server, String dim, BlockPos pos, UUID breaker) {
        Camp c = campAt(server, dim, pos);
        if (c != null) return new Where(c, null, null);
        RealmState st = RealmState.get(server);
        // Claims are per chunk: block x and z are shifted right by 4, so x = 37 is chunk 2.
        Realm owner = RealmClaims.owner(st, dim, pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        // No breaker, no realm of one's own, one's own claim, or no open war all give null, and
        // the gate breaks or blasts as vanilla.
        if (owner == null || breaker == null) return null;
        Realm mine = st.realmOf(breaker);
        if (mine == null || mine.id.equals(owner.id)) return null;
        if (Wars.openAt(st, mine.id, owner, dim, pos.m_123341_() >> 4, pos.m_123343_() >> 4) == null) return null;
        return new Where(null, owner, mine);
    }

    /**
     * Set the break speed of breachable gate blocks so one block takes the configured
     * cutting time.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreakSpeed(PlayerEvent.BreakSpeed event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || p.m_7500_()) return;
        if (event.getPosition().isEmpty()) return;
        BlockPos pos = event.getPosition().get();
        BlockState st = event.getState();
        Kind k = kind(st);
        if (k == null) return;
        float hardness = st.m_60800_(p.m_9236_(), pos);
        // Zero or negative hardness is left alone, which also keeps the new speed from being zero
        // or negative.
        if (hardness <= 0f) return;
        // Gates outside a camp or an enemy claim at war break normally.
        if (where(p.f_8924_,
                p.m_9236_().m_46472_().m_135782_().toString(),
                pos, p.m_20148_()) == null) return;
        ItemStack held = p.m_21205_();
        boolean right = k == Kind.WOOD ? held.canPerformAction(ToolActions.AXE_DIG)
                : held.canPerformAction(ToolActions.PICKAXE_DIG);
        // Speed chosen so the block takes the configured seconds; three times as long with the wrong tool.
        double seconds = Math.max(0.25, DrarozaConfig.GATE_CUT_SECONDS * (right ? 1.0 : 3.0));
        // Vanilla adds speed / hardness / 30 of progress per tick when the tool can harvest the
        // block, so this finishes one block in seconds × 20 ticks. For example, hardness 5 and 4
        // seconds gives 5 × 30 / 80 = 1.875. The 0.25 second floor caps the speed.
        event.setNewSpeed((float) (hardness * 30.0 / (seconds * 20.0)));
        DigMirror.mirror(p, pos, event.getNewSpeed());
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onBreak(BlockEvent.BreakEvent event) {
        // Another handler already stopped the break, so it is not counted.
        if (event.isCanceled()) return;
        if (!(event.getPlayer() instanceof ServerPlayer p) || p.m_7500_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        BlockPos pos = event.getPos();
        BlockState st = level.m_8055_(pos);
        Kind k = kind(st);
        if (k == null) return;
        Where w = where(p.f_8924_,
                level.m_46472_().m_135782_().toString(),
                pos, p.m_20148_());
        if (w == null) return;
        event.setCanceled(true); // the block holds; the hurt accrues
        // Each finished break counts one point against the whole gate.
        hit(level, pos, k, 1, p, w);
    }

    @SubscribeEvent(priority = EventPriority.NORMAL)
    public static void onDetonate(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Explosion explosion = event.getExplosion();
        String dim = level.m_46472_().m_135782_().toString();
        UUID who = ExplosionGuard.principal(explosion);
        float power = SiegeExplosions.powerOf(explosion);

        // Breachable gate blocks are taken out of the vanilla list and damaged as gates instead.
        Map<BlockPos, Kind> struck = new LinkedHashMap<>();
        // Pulling gate blocks from this list keeps vanilla from destroying or dropping them. They
        // are stored as immutable copies.
        event.getAffectedBlocks().removeIf(blockPos -> {
            Kind kindHere = kind(level.m_8055_(blockPos));
            if (kindHere == null || where(level.m_7654_(), dim, blockPos, who) == null) return false;
            struck.put(blockPos.m_7949_(), kindHere);
            return true;
        });

        // Gate blocks within the blast radius count too, even when the vanilla list left them out.
        Vec3 at = explosion.getPosition();
        // The radius is power clamped to 2..6 and rounded up. Power 4.0 gives r = 4 and reach² =
        // 20.25; power 1 gives 2; power 10 gives 6. Only block centres within r + 0.5 of the blast
        // count.
        int r = (int) Math.ceil(Math.max(2, Math.min(power, 6.0f)));
        double reach2 = (r + 0.5) * (r + 0.5);
        BlockPos centre = BlockPos.m_274446_(at);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -r; dx <= r; dx++)
            for (int dy = -r; dy <= r; dy++)
                for (int dz = -r; dz <= r; dz++) {
                    cursor.m_122178_(centre.m_123341_() + dx, centre.m_123342_() + dy, centre.m_123343_() + dz);
                    if (at.m_82531_(cursor.m_123341_() + 0.5, cursor.m_123342_() + 0.5,
                            cursor.m_123343_() + 0.5) > reach2 || !level.m_46749_(cursor)) continue;
                    Kind k = kind(level.m_8055_(cursor));
                    // containsKey with the moving cursor matches by coordinates, but the stored
                    // key must be an immutable copy.
                    if (k == null || struck.containsKey(cursor)) continue;
                    BlockPos immutable = cursor.m_7949_();
                    if (where(level.m_7654_(), dim, immutable, who) != null) struck.put(immutable, k);
                }
        // Damage multiplies the configured value by power / 2 clamped to 1..6. Power 4 doubles it,
        // power 1 keeps it, power 20 gives six times; it is never below 1.
        if (struck.isEmpty()) return;

        // scales with power, capped at six times the configured damage
        int amount = Math.max(1, Math.round(DrarozaConfig.GATE_BLAST_DAMAGE
                * Math.max(1f, Math.min(power / 2f, 6f))));
        // The principal may be absent or offline. Then p is null and the gate is still damaged,
        // only without hints, camp catching or a raid.
        ServerPlayer p = who == null ? null : level.m_7654_().m_6846_().m_11259_(who);

        // Packed positions of every block of gates already hit in this blast; later struck blocks
        // of the same gate are skipped.
        Set<Long> done = new HashSet<>();
        for (Map.Entry<BlockPos, Kind> e : struck.entrySet()) {
            if (done.contains(e.getKey().m_121878_())) continue;
            for (BlockPos part : parts(level, e.getKey(), e.getValue()))
                done.add(part.m_121878_());
            // Each gate is hit once per blast, however many of its blocks were struck.
            Where w = where(level.m_7654_(), dim, e.getKey(), who);
            if (w == null) continue;
            int dmg = hit(level, e.getKey(), e.getValue(), amount, p, w);
            Draroza.LOGGER.info("[Draroza] blast (power {}) on the gate at {} by {}: +{} -> {}",
                    power, e.getKey(), p == null ? (who == null ? "nobody" : who) : p.m_36316_().getName(),
                    amount, dmg < 0 ? "breached" : dmg);
        }
    }

    /** @return current damage, or -1 if the gate just came down. */
    private static int hit(ServerLevel level, BlockPos at, Kind k, int amount, ServerPlayer p, Where w) {
        // Any hit damages the whole connected gate.
        List<BlockPos> parts = parts(level, at, k);
        // The block here is no longer of this kind, so nothing is recorded and 0 is returned.
        if (parts.isEmpty()) return 0;
        String dim = level.m_46472_().m_135782_().toString();
        long now = System.currentTimeMillis();
        // Expired memories are pruned first, so damage older than GATE_MEMORY_MS never carries
        // over.
        DAMAGE.values().removeIf(damage -> now - damage.last > DrarozaConfig.GATE_MEMORY_MS);

        // Health is blocks times per-block health, with each at least 1. For example, 6 blocks at
        // 40 give 240.
        int hp = Math.max(1, parts.size() * Math.max(1, perBlock(k)));
        Damage d = null;
        // The first part with live memory lends its Damage. If blocks of two remembered gates are
        // now joined, only the first found keeps counting.
        for (BlockPos part : parts) {
            Damage known = DAMAGE.get(key(dim, part));
            if (known != null && now - known.last <= DrarozaConfig.GATE_MEMORY_MS) {
                d = known;
                break;
            }
        }
        if (d == null) d = new Damage();

        // Re-keying every current part lets blocks added since the last hit share the total.
        for (BlockPos part : parts) DAMAGE.put(key(dim, part), d);
        d.dmg += Math.max(1, amount);
        d.last = now;

        BlockState st = level.m_8055_(at);
        level.m_46796_(2001, at, Block.m_49956_(st)); // 2001: block-break particles and sound

        // Only a defended camp catches the breaker and turns the fall into a raid.
        boolean held = w.isCamp() && CampDefence.defended(w.camp);

        if (d.dmg < hp) {
            // The crack stage is the share dealt in tenths, clamped to 9. For example, 120 of 240
            // is stage 5.
            int stage = Math.min(9, d.dmg * 10 / hp);
            for (BlockPos part : parts)
                level.m_6801_(crackId(part), part, stage);
            // Show the count to players within 24 blocks.
            var note = Component.m_237113_("§7Gate §f" + d.dmg + "§7 / §f" + hp + " §8("
                    + parts.size() + " blocks of " + k.name().toLowerCase(Locale.ROOT) + ")");
            for (ServerPlayer near : level.m_6907_())
                if (near.m_20275_(at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5) <= 24 * 24)
                    near.m_5661_(note, true);
            if (p != null) {
                if (held) CampDefence.caught(level, w.camp, p, "cutting at their gate");
                firstWord(p, w, k);
            }
            // Claim owners are warned at most once per WARN_EVERY_MS per gate, not on every hit.
            if (!w.isCamp() && w.owner != null && now - d.warned > WARN_EVERY_MS) {
                d.warned = now;
                var alarm = Component.m_237113_("§c⚔ Your gate at §f" + at.m_123341_() + ", " + at.m_123343_()
                        + "§c is under assault"
                        + (w.attacker == null ? "" : " by §e" + w.attacker.displayName + "§c") + "! §7"
                        + d.dmg + " / " + hp + " done to it.");
                RealmState rs = RealmState.get(level.m_7654_());
                for (ServerPlayer member : level.m_7654_().m_6846_().m_11314_())
                    if (w.owner.id.equals(rs.playerRealm.get(member.m_20148_())))
                        member.m_213846_(alarm);
            }
            return d.dmg;
        }

        // The gate comes down: forget its damage, clear the crack overlays and remove every block.
        for (BlockPos part : parts) DAMAGE.remove(key(dim, part));
        // Claim gates drop their blocks; camp gates vanish without drops.
        boolean loot = !w.isCamp();
        for (BlockPos part : parts) {
            BlockState s = level.m_8055_(part);
            // Stage -1 clears the overlay set under the same id.
            level.m_6801_(crackId(part), part, -1);
            level.m_46796_(2001, part, Block.m_49956_(s));
            if (loot) level.m_46961_(part, true); else level.m_7471_(part, false);
        }
        Draroza.LOGGER.info("[Draroza] gate breached at {} ({} {} blocks){}",
                at, parts.size(), k.name().toLowerCase(Locale.ROOT), p == null ? "" : " by " + p.m_36316_().getName());

        if (w.isCamp()) {
            // A raid starts only when the camp was defended and the breaker is known. Otherwise
            // the player is just told the gate is down.
            if (held && p != null)
                CampRaids.declare(CampState.get(level.m_7654_()), RealmState.get(level.m_7654_()), w.camp, p, true);
            else if (p != null)
                p.m_5661_(Component.m_237113_("§7The gate of §e" + w.camp.name + "§7 is down."), true);
            return -1;
        }
        String line = "§4⚔ §7The gate of §e" + w.owner.displayName + "§7 at §f"
                + at.m_123341_() + ", " + at.m_123343_() + "§7 has been §cbreached§7"
                + (w.attacker == null ? "." : " by §e" + w.attacker.displayName + "§7.");
        RealmState rs = RealmState.get(level.m_7654_());
        // Only online members of the owning and attacking realms hear of the breach.
        for (ServerPlayer sp : level.m_7654_().m_6846_().m_11314_()) {
            String realm = rs.playerRealm.get(sp.m_20148_());
            if (realm != null && (realm.equals(w.owner.id)
                    || (w.attacker != null && realm.equals(w.attacker.id))))
                sp.m_213846_(Component.m_237113_(line));
        }
        Cues.battle(level, at, 160, w.owner, w.attacker);
        return -1;
    }

    /** A negative crack-overlay id derived from the position, one per gate block. */
    private static int crackId(BlockPos p) {
        // Always negative, from -1 down to -2^30, taken from the low 30 bits of the packed
        // position folded with its high half, so X, Y and Z all count. Positions sharing those
        // bits share an id.
        return -1 - (Long.hashCode(p.m_121878_()) & 0x3fffffff);
    }

    private static String key(String dim, BlockPos p) {
        // heal builds this same format; the two must match or heal forgets nothing.
        return dim + "|" + p.m_121878_();
    }

    /** Explains gate breaching to the player, at most once every thirty seconds. */
    private static void firstWord(ServerPlayer p, Where w, Kind k) {
        long now = System.currentTimeMillis();
        Long last = TOLD.get(p.m_20148_());
        if (last != null && now - last < 30_000L) return;
        TOLD.put(p.m_20148_(), now);
        String tool = k == Kind.WOOD ? "an axe" : "a pickaxe";
        p.m_213846_(Component.m_237113_("§7A portcullis falls as one gate — every block of it, "
                + "when enough of it is cut. Work it with §f" + tool + "§7, or bring a ram."
                + (w.isCamp() && CampDefence.defended(w.camp) ? " §cBringing it down raises a raid." : "")));
    }

    /** Forgets the remembered damage at the given packed positions in a dimension. */
    public static void heal(String dim, long[] positions) {
        // Positions must be packed BlockPos longs, as key uses, or nothing matches.
        for (long pos : positions) DAMAGE.remove(dim + "|" + pos);
    }

    /** Drops the player's hint cooldown. */
    public static void forget(UUID player) {
        TOLD.remove(player);
    }
}
