package com.draroza.recruits;

import com.talhanation.recruits.RecruitEvent;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.talhanation.recruits.entities.CrossBowmanEntity;
import com.talhanation.recruits.entities.HorsemanEntity;
import com.talhanation.recruits.entities.NomadEntity;
import com.talhanation.recruits.entities.RecruitEntity;
import com.talhanation.recruits.entities.RecruitShieldmanEntity;
import com.talhanation.recruits.world.RecruitsGroup;
import com.talhanation.recruits.world.RecruitsGroupsManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** Sort every man you hire into the company of his kind.
 *  <p>
 *  Companies are the recruits mod's own groups, created and joined through
 *  its group manager. A hire is noted when it happens and filed at the end
 *  of the server tick; a man who already has a group is left where he is. */
@Mod.EventBusSubscriber(modid = "draroza")
public final class CompanySort {
    private CompanySort() {}

    public static final java.util.UUID BY_TYPE =
            new java.util.UUID(6292446055801376837L, 0L);

    /** Hired man's UUID -> his lord's UUID, drained at the end of the tick. */
    private static final java.util.Map<java.util.UUID, java.util.UUID> PENDING = new java.util.LinkedHashMap<>();

    /**
     * LOWEST so that ArmyCap's checks have run first. A cancelled hire is never filed.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHired(RecruitEvent.Hired event) {
        if (event.isCanceled() || !(event.getPlayer() instanceof ServerPlayer p)) return;
        // Only ids are kept, and the man is looked up again when the tick ends. Hiring the same
        // man again before then replaces the lord but keeps his place in the order.
        PENDING.put(event.getRecruit().m_20148_(), p.m_20148_());
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Copied and cleared before filing, so anything queued while filing waits for the next
        // tick.
        java.util.Map<java.util.UUID, java.util.UUID> now = new java.util.LinkedHashMap<>(PENDING);
        PENDING.clear();
        // With no server the queued hires are dropped, not kept for later.
        if (server == null) return;
        for (var e : now.entrySet()) {
            ServerPlayer p = server.m_6846_().m_11259_(e.getValue());
            // If the lord has left before the tick ends, the filing is lost and the man stays
            // ungrouped.
            if (p == null) continue;
            // Find the man in whichever level he spawned in.
            for (ServerLevel l : server.m_129785_()) {
                if (!(l.m_8791_(e.getKey()) instanceof AbstractRecruitEntity r)) continue;
                // Filed only if he is still ungrouped and still the hiring lord's man.
                if (r.getGroup() == null && p.m_20148_().equals(r.getOwnerUUID())) place(l, p, r);
                // The first level that holds the man ends the search, whether he was filed or not.
                break;
            }
        }
    }

    /** [name, weight]. Subclasses are checked before their parents. */
    static String[] kindOf(AbstractRecruitEntity r) {
        if (r instanceof NomadEntity) return new String[]{ "Horse archers", "6" };
        if (r instanceof HorsemanEntity) return new String[]{ "Cavalry", "5" };
        if (r instanceof CrossBowmanEntity) return new String[]{ "Crossbowmen", "3" };
        if (r instanceof BowmanEntity) return new String[]{ "Bowmen", "2" };
        if (r instanceof RecruitShieldmanEntity) return new String[]{ "Shieldmen", "1" };
        if (r instanceof RecruitEntity) return new String[]{ "Infantry", "0" };
        return new String[]{ "Retinue", "10" };
    }

    /** File one man into the lord's company of his kind, creating it first if
     *  none exists. */
    public static void place(ServerLevel l, ServerPlayer p, AbstractRecruitEntity r) {
        RecruitsGroupsManager gm = RecruitEvents.recruitsGroupsManager;
        if (gm == null) return;
        String[] kind = kindOf(r);
        // Companies are matched by name, so a lord's existing group with a kind's name is used as
        // that company.
        RecruitsGroup g = gm.getPlayersGroupByName(p, kind[0]);
        if (g == null) {
            g = new RecruitsGroup(kind[0], p, Integer.parseInt(kind[1]));
            gm.addOrUpdateGroup(l, p, g);
            // Looked up again after adding, so the man joins the group the manager holds. If none
            // is found, he is left ungrouped.
            g = gm.getPlayersGroupByName(p, kind[0]);
            if (g == null) return;
        }
        r.setGroupUUID(g.getUUID());
        gm.addMember(g.getUUID(), r.m_20148_(), l);
        gm.broadCastGroupsToPlayer(p);
    }

}
