package com.draroza.camps;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.claims.Actors;
import com.draroza.core.RealmState;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * What a camp's recruits may attack, and how a camp answers a player who
 * strikes one of its men.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class CampTargets {
    private CampTargets() {}

    /** Gated before the recruit's own AI commits to the swing. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onTarget(LivingChangeTargetEvent event) {
        // Only the server side is gated.
        if (!(event.getEntity() instanceof AbstractRecruitEntity r) || r.m_9236_().m_5776_()) return;
        // Only player targets are gated. Other targets pass through untouched.
        if (!(event.getNewTarget() instanceof ServerPlayer p)) return;
        Camp c = campOf(r);
        if (c == null) return;                  // not a camp's man
        // Cancelling the event keeps the recruit from taking this player as its target.
        if (!mayAttack(c, p)) event.setCanceled(true);
    }

    /** A non-creative player who wounds a camp's man is caught by the camp. */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onHurt(LivingHurtEvent event) {
        // A hit already cancelled by a higher-priority handler is not held against the player.
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof AbstractRecruitEntity r) || r.m_9236_().m_5776_()) return;
        UUID who = Actors.principal(event.getSource().m_7639_());
        // No responsible player found means nothing to answer.
        if (who == null || !(r.m_9236_() instanceof ServerLevel level)) return;
        ServerPlayer p = level.m_7654_().m_6846_().m_11259_(who);
        // Creative players are never caught. Spectators are not excluded here.
        if (p == null || p.m_7500_()) return;
        Camp c = campOf(r);
        if (c == null) return;
        // The player is caught first, and then their welcome is withdrawn.
        CampDefence.caught(level, c, p, "striking one of their men");
        // The camp no longer welcomes them.
        CampWelcome.forgetPlayer(p.m_20148_());
    }

    /**
     * The camp a recruit <i>fights</i> for: only unowned men tagged
     * {@code wsCamp} that have not yielded and are not lent out.
     */
    private static Camp campOf(AbstractRecruitEntity r) {
        // An owned recruit is never a camp's man, whatever its tag says.
        if (r.getOwnerUUID() != null || !r.getPersistentData().m_128441_(Camps.TAG_CAMP)) return null;
        if (Camps.hasYielded(r)) return null;
        MinecraftServer server = r.m_9236_().m_7654_();
        if (server == null) return null;
        CampState cs = CampState.get(server);
        Camp c = cs.byId(Camps.campIdOf(r));
        if (c == null) return null;
        // A lent man is not the camp's to command.
        if (CampContract.isLent(cs, c.id, r.m_20148_())) return null;
        return c;
    }

    /** May this recruit wound this player? */
    private static boolean mayAttack(Camp c, ServerPlayer p) {
        // Creative and spectator players are spared even when wanted.
        if (p.m_7500_() || p.m_5833_()) return false;
        long now = System.currentTimeMillis();
        // The wanted check comes before any realm lookup and needs no server.
        if (CampOccupation.isWanted(c, p.m_20148_(), now)) return true;   // wanted men are fair game
        MinecraftServer server = p.m_20194_();
        // With no server to consult, the attack is allowed.
        if (server == null) return true;
        RealmState rs = RealmState.get(server);
        if (CampRaids.raiding(rs, c, p.m_20148_(), now)) return true;
        if (CampMemory.grudged(rs, c, p)) return true;
        // Otherwise only a hostile camp attacks, and not those it welcomes.
        return c.hostile() && !CampWelcome.welcome(CampState.get(server), rs, c, p);
    }
}
