package com.draroza.claims;

import com.vinlanx.explosionoverhaul.Config;
import com.vinlanx.explosionoverhaul.CraterDeformer;
import com.draroza.Draroza;
import com.draroza.camps.Camp;
import com.draroza.camps.CampDefence;
import com.draroza.camps.CampFabric;
import com.draroza.camps.CampRaids;
import com.draroza.camps.CampState;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.war.Wars;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.dries007.tfc.util.PowderKegExplosion;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Keeps explosions from breaking claimed land the blaster has no right to, and
 * blocks of defended camps.
 *
 * <p>Two seams. {@link ExplosionEvent.Detonate} filters the affected block
 * list. The {@code eo*} entry points serve Explosion Overhaul's own block
 * pass; the judgement made at detonation is handed over to them through
 * {@link #PENDING}.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class ExplosionGuard {

    /**
     * Holds only static members and is never instantiated.
     */
    private ExplosionGuard() {}

    /** One blast's judgement, made once and shared by both seams. */
    public static final class Blast {
        private final RealmState st;
        private final String dim;
        private final String blaster;
        /** Per-chunk answers, cached for the life of the blast. */
        private final Map<Long, Boolean> chunkProtected = new HashMap<>();
        /** The block list as it entered Explosion Overhaul's pass. */
        private List<BlockPos> snapshot = List.of();
        /** Set when the crater was refused: the entry list is put back. */
        private boolean restore;
        private final UUID who;
        private final CampState camps;
        /**
         * Taken once, so every raid check during one blast uses the same moment.
         */
        private final long now = System.currentTimeMillis();
        /** Per-chunk: is a guarded camp near enough to matter? */
        private final Map<Long, Boolean> campChunk = new HashMap<>();

        Blast(RealmState st, String dim, String blaster, UUID who, CampState camps) {
            this.st = st;
            this.dim = dim;
            this.blaster = blaster;
            this.who = who;
            this.camps = camps;
        }

        /** A built, defended camp that this blaster is not raiding. */
        private boolean guarded(Camp c) {
            // With no known player (who null), every built, defended camp counts as guarded.
            return c != null && c.built && CampDefence.defended(c)
                    && (who == null || !CampRaids.raiding(st, c, who, now));
        }

        private boolean sparesCamp(BlockPos pos) {
            if (camps == null || camps.camps.isEmpty()) return false;
            int cx = pos.m_123341_() >> 4;
            int cz = pos.m_123343_() >> 4;
            // The chunk X sits in the high 32 bits and the Z, masked, in the low 32. Without the
            // mask a negative Z would sign-extend and flip the X bits: cx=1, cz=-1 gives
            // 0x1_FFFFFFFF.
            long ck = (long) cx << 32 ^ (cz & 0xFFFFFFFFL);
            // A chunk with no guarded camp near it skips the per-block camp lookups, and the
            // answer is cached for the chunk.
            if (!campChunk.computeIfAbsent(ck, k -> campNear(cx, cz))) return false;
            Camp c = CampDefence.at(camps, dim, pos);
            // When no camp answers for the position directly, CampFabric.ownerOf is asked before
            // giving up.
            if (c == null) {
                c = CampFabric.ownerOf(camps, dim, null, pos.m_121878_(), pos.m_123341_(), pos.m_123343_());
            }
            return guarded(c);
        }

        private boolean campNear(int cx, int cz) {
            // Block centre of the chunk, e.g. cx=3 gives x=56. Each axis is tested separately, so
            // the reach is a square of 72 blocks around each camp.
            int x = (cx << 4) + 8;
            int z = (cz << 4) + 8;
            for (Camp c : camps.camps.values()) {
                if (c.dimension.equals(dim) && Math.abs(x - c.x) <= 72 && Math.abs(z - c.z) <= 72 && guarded(c)) {
                    return true;
                }
            }
            return false;
        }

        boolean sparesChunk(int cx, int cz) {
            // Same key as in sparesCamp, but kept in its own cache.
            long ck = (long) cx << 32 ^ (cz & 0xFFFFFFFFL);
            return chunkProtected.computeIfAbsent(ck,
                    k -> protectedHere(st, dim, cx, cz, blaster));
        }

        /** Should the block at {@code pos} survive this blast? */
        boolean spares(BlockPos pos) {
            // The claim test is cached per chunk and runs first; the camp test runs only for
            // blocks the claims do not spare.
            return sparesChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4) || sparesCamp(pos);
        }

        /** Does the box of {@code radius} around {@code at} touch a protected
         *  chunk or the reach of a guarded camp? */
        boolean reaches(Vec3 at, double radius) {
            // The floor comes before the shift so that negative coordinates fall in the right
            // chunk: -0.5 floors to -1, which is chunk -1, where a plain cast would give 0.
            int x0 = (int) Math.floor(at.f_82479_ - radius) >> 4;
            int x1 = (int) Math.floor(at.f_82479_ + radius) >> 4;
            int z0 = (int) Math.floor(at.f_82481_ - radius) >> 4;
            int z1 = (int) Math.floor(at.f_82481_ + radius) >> 4;
            for (int cx = x0; cx <= x1; cx++) {
                for (int cz = z0; cz <= z1; cz++) {
                    if (sparesChunk(cx, cz)) return true;
                }
            }
            if (camps != null) {
                for (Camp c : camps.camps.values()) {
                    if (!c.dimension.equals(dim)) continue;
                    // The blast box grows by the camp's own reach, and is tested per axis like
                    // campNear.
                    double r = radius + CampDefence.reach(c);
                    if (Math.abs(at.f_82479_ - c.x) <= r && Math.abs(at.f_82481_ - c.z) <= r && guarded(c)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /** Explosion -> its blast, the hand-off from {@link #onDetonate} to
     *  Explosion Overhaul's pass. Weak-keyed so an unclaimed blast does not leak. */
    private static final Map<Explosion, Blast> PENDING = new WeakHashMap<>();

    // ---- Explosion Overhaul's block pass ------------------------------------

    /** The blast whose blocks are being worked on, set between
     *  {@link #eoEnter} and {@link #eoLeave}. */
    private static Blast current;

    /** A stack, so ending a nested blast does not end the outer one. Cleared
     *  past 16 entries so it cannot grow without bound. */
    private static final List<Blast> OUTER = new ArrayList<>();

    /** Enter the block pass of {@code explosion}, remembering the blocks it
     *  starts with. An explosion with no judgement spares nothing. */
    public static void eoEnter(Explosion explosion, List<BlockPos> toBlow) {
        if (OUTER.size() > 16) OUTER.clear();
        // Even a null current is pushed, so eoLeave restores exactly the state that held before.
        OUTER.add(current);
        // Removed, so each judgement is used once; a second pass for the same explosion finds none
        // and spares nothing.
        current = PENDING.remove(explosion);
        if (current != null) {
            // Copied, because toBlow changes during the pass.
            current.snapshot = new ArrayList<>(toBlow);
        }
    }

    /** Leave the block pass: put the entry list back if the crater was
     *  refused, then strike out every spared block. */
    public static void eoLeave(List<BlockPos> toBlow) {
        Blast b = current;
        // Popped before the null check, so every enter is matched by a pop even for a blast with
        // no judgement.
        current = OUTER.isEmpty() ? null : OUTER.remove(OUTER.size() - 1);
        if (b == null) return;
        // The entry list is put back first so the spared blocks are struck from it as well.
        if (b.restore) {
            toBlow.clear();
            toBlow.addAll(b.snapshot);
        }
        toBlow.removeIf(b::spares);
    }

    /** The crater pass's veto: would the crater around {@code at} reach
     *  ground this blast must spare? */
    public static boolean eoRefusesCrater(Vec3 at, float power) {
        Blast b = current;
        if (b != null && b.reaches(at, craterReach(power))) {
            // Once set, it stays set for the rest of this blast.
            b.restore = true;
            return true;
        }
        return false;
    }

    /** Spare this block, or not? Only ever true while {@link #current} is set. */
    public static boolean eoSpares(BlockPos pos) {
        Blast b = current;
        return b != null && b.spares(pos);
    }

    /** Would a blast of {@code radius} at {@code centre} reach protected
     *  ground? Outside a running blast it is judged with no known blaster. */
    public static boolean eoSpares(ServerLevel level, BlockPos centre, double radius) {
        Blast b = current;
        if (b == null) {
            RealmState st = RealmState.get(level.m_7654_());
            // With no realms it answers false at once, camps included.
            if (st.realms.isEmpty()) return false;
            // No blaster: every owned chunk and every defended camp is protected.
            b = new Blast(st, level.m_46472_().m_135782_().toString(), null, null,
                    CampState.get(level.m_7654_()));
        }
        return b.reaches(Vec3.m_82512_(centre), radius);
    }

    /** How far the crater reaches, with a margin; a rough guess if Explosion
     *  Overhaul cannot be asked. */
    private static double craterReach(float power) {
        try {
            // A 3-block margin is added to Explosion Overhaul's own radius.
            return CraterDeformer.calculateRadius(power)
                    * Config.COMMON.craterSizeMultiplier.get() + 3.0;
        } catch (Throwable t) {
            return power * 1.5 + 8.0;
        }
    }

    /** Is the chunk protected against this blast? Without a known attacker, any
     *  owned chunk is. */
    private static boolean protectedHere(RealmState st, String dim, int cx, int cz,
                                         String blasterRealm) {
        Realm owner = RealmClaims.owner(st, dim, cx, cz);
        if (owner == null) return false;
        if (blasterRealm == null) return true;
        // The blaster's own realm and realms that trust it are never protected.
        if (blasterRealm.equals(owner.id) || owner.trusted.contains(blasterRealm)) return false;
        // Against anyone else, protected unless a war is open at this chunk.
        return Wars.openAt(st, blasterRealm, owner, dim, cx, cz) == null;
    }

    // ---- the detonation event ------------------------------------------------

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onDetonate(ExplosionEvent.Detonate ev) {
        Level level = ev.getLevel();
        // Client-side detonations are left alone.
        if (level.m_5776_()) return;
        MinecraftServer server = level.m_7654_();
        if (server == null) return;
        RealmState st = RealmState.get(server);
        // No realms: no filtering and no judgement is stored, so the later pass spares nothing.
        if (st.realms.isEmpty()) return;

        UUID who = principal(ev.getExplosion());

        Blast blast = new Blast(st, level.m_46472_().m_135782_().toString(),
                who == null ? null : st.playerRealm.get(who), who, CampState.get(server));
        // Stored before filtering so that both seams share one judgement and one set of caches.
        PENDING.put(ev.getExplosion(), blast);

        // Strike the spared blocks out of the list before any of them break.
        ev.getAffectedBlocks().removeIf(blast::spares);
    }

    /** The player behind an explosion, or null. */
    public static UUID principal(Explosion ex) {
        if (ex == null) return null;
        // The igniter is tried first, then the exploder, then a powder keg's source field.
        Entity src = ex.m_253049_();
        if (src == null) src = ex.getExploder();
        if (src == null) src = powderkegIgniter(ex);
        return Actors.principal(src);
    }

    /** Powderkeg explosions keep their igniter in a private {@code source}
     *  field; read it by reflection and warn if the field cannot be found. */
    private static Field PK_SOURCE;
    private static boolean PK_LOOKED;

    private static Entity powderkegIgniter(Explosion ex) {
        try {
            if (!(ex instanceof PowderKegExplosion)) return null;
            if (!PK_LOOKED) {
                // Set before the lookup, so a field that cannot be found is looked up only once.
                // Later calls return null at the PK_SOURCE check without throwing, so the warning
                // is logged once.
                PK_LOOKED = true;
                Field f = PowderKegExplosion.class.getDeclaredField("source");
                f.setAccessible(true);
                PK_SOURCE = f;
            }
            return PK_SOURCE == null ? null : (Entity) PK_SOURCE.get(ex);
        } catch (Throwable t) {
            if (PK_SOURCE == null && PK_LOOKED) {
                Draroza.LOGGER.warn(
                    "[Draroza] powderkeg igniter unreadable ({}) -- "
                    + "kegs will not breach claimed land until this is fixed",
                    t.toString());
            }
            return null;
        }
    }
}
