package com.draroza.recruits;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

import ru.magistu.siegemachines.api.enitity.Useable;

/** A crewman struck directly while on a siege engine leaves it to fight
 *  his attacker, then comes back to the engine once the fight is over.
 *  He gives up returning after a while, or if he strays too far.
 *  Recruits also never target an engine crewed by their own side. */
@Mod.EventBusSubscriber(modid = "draroza")
public final class CrewGuard {
    /** The engine a crewman left, its dimension, and when he left it. */
    private record Back(UUID gun, String dim, long since) {}

    /**
     * Keyed by crewman. A second hit overwrites the entry, restarting the clock with the gun he
     * was on then.
     */
    private static final Map<UUID, Back> BACK = new HashMap<>();
    /**
     * Wall-clock time, so 120000 ms is two minutes.
     */
    private static final long GIVE_UP_MS = 120_000L; // a man off his gun this long stays off it
    /**
     * Compared squared, as 1024.
     */
    private static final double STRAY = 32.0;        // further than this from his gun, he stays off it
    private static int tick;

    private CrewGuard() {}

    /** A crewman hit directly by a living attacker, not by explosion or
     *  fire, dismounts and targets him. */
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity r) || r.m_9236_().f_46443_) return;
        if (!(r.m_20202_() instanceof Useable)) return;        // only a crewman leaves a gun
        DamageSource src = event.getSource();
        if (!(src.m_7639_() instanceof LivingEntity foe) || src.m_7640_() != foe) return; // no attacker, or not a direct hit
        if (src.m_269533_(DamageTypeTags.f_268524_) || src.m_269533_(DamageTypeTags.f_268415_)) return;
        // A man hurt by himself or by his own side stays at his gun.
        if (foe == r || ownSide(r, foe)) return;
        Entity gun = r.m_20202_();
        r.m_8127_();
        r.m_6710_(foe);
        BACK.put(r.m_20148_(), new Back(gun.m_20148_(),
                r.m_9236_().m_46472_().m_135782_().toString(), System.currentTimeMillis()));
    }

    /** Is this other one of ours: the man's lord, another of the lord's men,
     *  or an ally by the game's own rule? */
    private static boolean ownSide(AbstractRecruitEntity r, Entity other) {
        UUID lord = r.getOwnerUUID();
        if (other instanceof Player p && lord != null && lord.equals(p.m_20148_())) return true;
        if (other instanceof AbstractRecruitEntity o && lord != null && lord.equals(o.getOwnerUUID())) return true;
        // With no lord, only the game's own ally rule decides.
        return r.m_7307_(other);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs every tenth tick, and only while some man is away from his gun.
        if (event.phase != TickEvent.Phase.END || BACK.isEmpty() || ++tick % 10 != 0) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<UUID, Back>> it = BACK.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Back> e = it.next();
            Back b = e.getValue();
            // Look for the man and the gun only in the gun's dimension.
            ServerLevel level = null;
            // If the dimension is not found, neither man nor gun is found, and the entry is
            // dropped.
            for (ServerLevel l : server.m_129785_())
                if (l.m_46472_().m_135782_().toString().equals(b.dim())) { level = l; break; }
            Entity man = level == null ? null : level.m_8791_(e.getKey());
            Entity gun = level == null ? null : level.m_8791_(b.gun());
            // Any failed check drops the entry for good. The man is not sent back again unless he
            // is struck on a gun once more.
            if (!(man instanceof AbstractRecruitEntity r) || !r.m_6084_() || r.m_20159_()
                    || gun == null || !gun.m_6084_() || gun.m_20160_()
                    || now - b.since() > GIVE_UP_MS
                    || r.m_20280_(gun) > STRAY * STRAY) { it.remove(); continue; }
            // Still fighting a living target: let him finish.
            LivingEntity target = r.m_5448_();
            if (target != null && target.m_6084_()) continue;
            if (r.m_20280_(gun) <= 9.0) { // within three blocks: mount
                r.m_7998_(gun, true);
                it.remove();
            } else {
                // He keeps walking back at each check until he is close enough to mount.
                r.m_21573_().m_5624_(gun, 1.1);
            }
        }
    }

    /** A recruit never targets an engine whose crew is himself or his own side. */
    @SubscribeEvent
    public static void onTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof AbstractRecruitEntity r) || r.m_9236_().f_46443_) return;
        LivingEntity t = event.getNewTarget();
        if (!(t instanceof Useable)) return;
        // An engine with no crew can still be targeted.
        LivingEntity crew = SiegeCrews.crew(t);
        if (crew != null && (crew == r || ownSide(r, crew))) event.setCanceled(true);
    }
}
