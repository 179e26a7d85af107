package com.draroza.recruits;

import com.mojang.brigadier.context.CommandContextBuilder;
import com.siegemachinecompat.command.LadderSelectionStore;
import com.siegemachinecompat.command.RamSelectionStore;
import com.siegemachinecompat.command.RangedSelectionStore;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

import ru.magistu.siegemachines.api.enitity.Shootable;
import ru.magistu.siegemachines.api.enitity.Useable;
import ru.magistu.siegemachines.entity.machine.LadderSeat;
import ru.magistu.siegemachines.entity.machine.SiegeLadder;

/**
 * Orders for your men crewing siege machines: firing and laying engines, swinging and
 * lifting rams, getting off ladders, and selecting machines for the siege compat.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class SiegeCrews {

    private SiegeCrews() {}

    /**
     * Radius of the search box around the player. The "within 40 blocks" messages must change with
     * it.
     */
    private static final double REACH = 40.0;
    /** Ticks between volleys, per player. */
    private static final long FIRE_EVERY = 8;
    /**
     * Holds the tick of the last volley that was let through, per player. Nothing here removes
     * entries, so a refused call does not push the window back.
     */
    private static final Map<UUID, Long> LAST_FIRED = new HashMap<>();
    /**
     * Compared against squared distances, so it is squared at each use.
     */
    private static final double MARKED_REACH = 64.0;
    private static final double LAY_RANGE = 300.0;

    private static boolean mine(ServerPlayer p, Entity e) {
        return e instanceof AbstractRecruitEntity r
                && p.m_20148_().equals(r.getOwnerUUID());
    }

    /**
     * Has every engine manned by your bowmen nearby loose once, if loaded and ready.
     * Returns a summary, or null while the per-player limit still holds.
     */
    public static String fire(ServerPlayer p) {
        long now = p.m_9236_().m_46467_();
        Long last = LAST_FIRED.get(p.m_20148_());
        // With FIRE_EVERY at 8, a call at tick 100 after one at 95 returns null. The next volley
        // is allowed from tick 103.
        if (last != null && now - last < FIRE_EVERY) return null;
        // Stamped before the scan, so a volley in which nothing fires still starts the wait.
        LAST_FIRED.put(p.m_20148_(), now);

        int fired = 0, reloading = 0, dry = 0, wild = 0, wait = 0;
        for (BowmanEntity b : p.m_9236_()
                .m_6443_(BowmanEntity.class,
                        p.m_20191_().m_82400_(REACH),
                        c -> c.m_20159_() && mine(p, c))) {
            // The filter only ensures a vehicle. Bowmen on anything that is not Shootable are
            // skipped and counted nowhere.
            if (!(b.m_20202_() instanceof Shootable s)) continue;
            if (!s.hasAmmo()) {
                dry++;
                continue;
            }
            // An engine is ready only when both its delay and its use ticks have run out. The
            // larger of the two is what the player waits for.
            int busy = Math.max(s.getDelayTicks(), s.getUseTicks());
            if (busy > 0) {
                reloading++;
                wait = Math.max(wait, busy);
                continue;
            }
            BlockPos laid = EngineAim.laid(s.asLivingEntity(), p.m_20148_());
            // A lay out of reach still fires. It is only counted so the report can warn.
            if (laid != null && EngineAim.whyNot(s, laid.m_252807_()) != null) wild++;
            s.use(b);
            fired++;
        }
        // wild is part of fired, so it is left out of this total.
        if (fired + reloading + dry == 0)
            return "§7None of your engines within 40 blocks is manned.";
        List<String> parts = new ArrayList<>();
        if (fired > 0) parts.add("§a" + fired + " loose"
                + (wild > 0 ? " §6(" + wild + " at a spot out of reach)" : ""));
        if (reloading > 0) parts.add("§e" + reloading + " reloading ("
                + Math.max(1, (wait + 19) / 20) + " s)");
        if (dry > 0) parts.add("§c" + dry + (dry == 1 ? " has" : " have")
                + " no shot: put shot in the gunner's pack");
        return String.join("§7, ", parts);
    }

    /**
     * Lays the marked engine, or every engine your bowmen man nearby, on the block you
     * look at, and reports those that cannot reach it.
     */
    public static String aim(ServerPlayer p, int marked) {
        BlockPos spot = StrategicFire.lookBlock(p, LAY_RANGE);
        if (spot == null) return "§7Look at a spot on the ground or a wall first.";
        // With a mark, at most one crew comes back.
        List<BowmanEntity> crews = crews(p, marked);
        if (crews.isEmpty())
            return marked >= 0
                    ? "§7The marked engine has no crew of yours on it."
                    : "§7None of your engines within 40 blocks is manned.";
        int laid = 0;
        StringBuilder bad = new StringBuilder();
        for (var b : crews) {
            // Both branches of crews() only return bowmen on a Shootable, so this cast holds.
            Shootable s = (Shootable) b.m_20202_();
            Entity engine = s.asLivingEntity();
            EngineAim.lay(engine, p.m_20148_(), spot);
            // the lay replaces any strategic-fire order
            b.setShouldStrategicFire(false);
            b.setStrategicFirePos(null);
            b.setShouldRanged(true);
            laid++;
            // Checked after laying, so a spot out of reach is still kept as the lay and only
            // reported.
            String why = EngineAim.whyNot(s, spot.m_252807_());
            if (why != null) bad.append("\n§6 ").append(engine.m_5446_().getString())
                    .append(": ").append(why).append('.');
        }
        p.m_284548_().m_8624_(p, ParticleTypes.f_123744_, true,
                spot.m_123341_() + 0.5, spot.m_123342_() + 1.1, spot.m_123343_() + 0.5,
                24, 0.8, 0.15, 0.8, 0.005);
        // Distance from the player, not from the engines. A squared distance of 144.0 gives 12 m.
        int m = (int) Math.round(Math.sqrt(p.m_20238_(spot.m_252807_())));
        String head = laid == 1
                ? "§a" + crews.get(0).m_20202_().m_5446_().getString()
                        + " laid on the spot, " + m + " m from you."
                : "§a" + laid + " engines laid on the spot, " + m + " m from you.";
        return head + (!bad.isEmpty()
                ? "§6 Cannot reach it:" + bad
                : laid == 1 ? "§7 It fires when on target and loaded."
                            : "§7 They fire when on target and loaded.");
    }

    /**
     * Frees from its lay the marked engine, or every engine nearby laid by you.
     */
    public static String freeAim(ServerPlayer p, int marked) {
        int freed = 0;
        if (marked >= 0) {
            Entity e = p.m_9236_().m_6815_(marked);
            // A marked engine is freed only within 64 blocks and only when this player's lay is
            // found on it.
            if (e != null && e.m_20280_(p) <= MARKED_REACH * MARKED_REACH
                    && EngineAim.laid(e, p.m_20148_()) != null)
                freed += EngineAim.free(e) ? 1 : 0;
        } else {
            // Unlike crews(), this sweep needs no crew on the engine, so an unmanned engine laid
            // by you is freed too.
            for (Entity e : p.m_9236_().m_6249_((Entity) null,
                    p.m_20191_().m_82400_(REACH), c -> c instanceof Shootable
                            && EngineAim.laid(c, p.m_20148_()) != null))
                freed += EngineAim.free(e) ? 1 : 0;
        }
        return freed == 0 ? "§7None of your engines there is laid on a spot."
                : freed == 1 ? "§a1 engine freed:§7 it fires on what it can reach again."
                             : "§a" + freed + " engines freed:§7 they fire on what they can reach again.";
    }

    /**
     * Your bowmen manning engines: the marked engine's crew alone or, with no mark,
     * every one nearby.
     */
    private static List<BowmanEntity> crews(ServerPlayer p, int marked) {
        List<BowmanEntity> out = new ArrayList<>();
        if (marked >= 0) {
            Entity e = p.m_9236_().m_6815_(marked);
            // If the crew is not a bowman, or not yours, the list stays empty.
            if (e instanceof Shootable && e.m_20280_(p) <= MARKED_REACH * MARKED_REACH
                    && crew(e) instanceof BowmanEntity b && mine(p, b))
                out.add(b);
            return out;
        }
        for (BowmanEntity b : p.m_9236_()
                .m_6443_(BowmanEntity.class,
                        p.m_20191_().m_82400_(REACH),
                        c -> mine(p, c) && c.m_20202_() instanceof Shootable))
            out.add(b);
        return out;
    }

    /**
     * The nearby engines you have laid on spots: id is the engine, dist its distance to
     * the spot, and why is empty when it can reach the spot, the obstruction otherwise.
     */
    public static ListTag lays(ServerPlayer p) {
        ListTag out = new ListTag();
        // Uses the 64-block box, so an engine beyond fire()'s 40 blocks can still be listed.
        for (Entity e : p.m_9236_().m_6249_((Entity) null,
                p.m_20191_().m_82400_(MARKED_REACH), c -> c instanceof Shootable)) {
            BlockPos at = EngineAim.laid(e, p.m_20148_());
            if (at == null) continue;
            CompoundTag t = new CompoundTag();
            t.m_128405_("id", e.m_19879_());
            // Distance from the engine to its spot, not from the player.
            t.m_128405_("dist", (int) Math.round(Math.sqrt(e.m_20238_(at.m_252807_()))));
            String why = EngineAim.whyNot((Shootable) e, at.m_252807_());
            // Empty string rather than null, because the tag holds a string.
            t.m_128359_("why", why == null ? "" : why);
            out.add(t);
        }
        return out;
    }

    /**
     * Has every ram ridden by your men nearby swing once, without a rate limit.
     * Returns how many rams went in.
     */
    public static int swing(ServerPlayer p) {
        int rams = 0;
        for (AbstractRecruitEntity r : p.m_9236_().m_6443_(
                AbstractRecruitEntity.class, p.m_20191_().m_82400_(REACH),
                c -> c.m_20159_() && mine(p, c))) {
            // Only rams. Other usable machines a recruit rides are skipped.
            if (!(r.m_20202_() instanceof Useable u) || u.getUsage() != Useable.UsageType.RAM) continue;
            u.use(r);
            rams++;
        }
        return rams;
    }

    private static final Map<UUID, Long> LAST_LIFT = new HashMap<>();
    private static final long LIFT_EVERY = 20;

    /**
     * Lifts by 1.1 blocks every ram driven by your men nearby that stands on the ground
     * facing a lip it can climb. Rate-limited per player; returns how many were lifted.
     */
    public static int lift(ServerPlayer p) {
        long now = p.m_9236_().m_46467_();
        Long last = LAST_LIFT.get(p.m_20148_());
        // At most one lift per 20 ticks per player. A refused call returns 0, the same as nothing
        // lifted.
        if (last != null && now - last < LIFT_EVERY) return 0;
        LAST_LIFT.put(p.m_20148_(), now);

        int n = 0;
        for (Entity e : p.m_9236_().m_6249_((Entity) null,
                p.m_20191_().m_82400_(REACH),
                c -> c instanceof Useable u
                        && u.getUsage() == Useable.UsageType.RAM)) {
            // The driver must be yours and the ram on the ground. A ram still rising from a lift
            // is not lifted again.
            if (!mine(p, e.m_6688_()) || !e.m_20096_()) continue;
            if (lipAhead(e)) {
                // Current motion plus 1.1 upward, so the ram keeps its horizontal speed for this
                // move.
                e.m_6478_(MoverType.SELF, e.m_20184_().m_82520_(0.0, 1.1, 0.0));
                n++;
            }
        }
        return n;
    }

    /** A solid block just ahead of the front, with three free blocks above it. */
    private static boolean lipAhead(Entity e) {
        double rad = Math.toRadians(e.m_146908_());
        // The probe sits half the width plus 0.4 beyond the centre: a width of 2.0 probes 1.4
        // blocks ahead.
        double reach = e.m_20205_() / 2.0 + 0.4;
        BlockPos ahead = BlockPos.m_274561_(
                e.m_20185_() - Math.sin(rad) * reach, Math.floor(e.m_20186_() + 0.01), e.m_20189_() + Math.cos(rad) * reach);
        // An empty shape at foot level means there is no lip to climb.
        if (e.m_9236_().m_8055_(ahead).m_60812_(e.m_9236_(), ahead).m_83281_()) return false;
        // All three blocks above the lip must be empty as well.
        for (int k = 1; k <= 3; k++)
            if (!e.m_9236_().m_8055_(ahead.m_6630_(k)).m_60812_(e.m_9236_(), ahead.m_6630_(k)).m_83281_())
                return false;
        return true;
    }

    /** Your men on ladder seats nearby get off; returns how many. */
    public static int getOff(ServerPlayer p) {
        int n = 0;
        for (LadderSeat seat : p.m_9236_().m_6443_(LadderSeat.class,
                p.m_20191_().m_82400_(REACH), Entity::m_20160_)) {
            Entity rider = seat.m_146895_();
            // mine() refuses any rider that is not a recruit owned by you, null included.
            if (!mine(p, rider)) continue;
            rider.m_8127_();
            n++;
        }
        return n;
    }

    // ---- selecting machines for the siege compat's movement ----

    /** The kind of machine: "ladder", "ram" or "engine", or null for anything else. */
    public static String kind(Entity e) {
        if (e instanceof SiegeLadder) return "ladder";
        // Usage kinds other than RAM and SHOOT map to null.
        if (e instanceof Useable u) return switch (u.getUsage()) {
            case RAM -> "ram";
            case SHOOT -> "engine";
            default -> null;
        };
        return null;
    }

    /**
     * Selects the machine for you in the siege compat's stores.
     * Returns whether it was a siege machine within reach.
     */
    public static boolean select(ServerPlayer p, int entityId) {
        if (!ModList.get().isLoaded("siege_machine_compat")) return false;
        Entity e = p.m_9236_().m_6815_(entityId);
        // Reach here is 128 blocks, compared squared as 16384.
        if (e == null || !e.m_6084_() || e.m_20280_(p) > 128 * 128) return false;
        String kind = kind(e);
        if (kind == null) return false;
        // a stationary engine cannot be moved: only the old engine selection is dropped
        if (kind.equals("engine") && ((Useable) e).isStationary()) {
            CompatStores.clear(kind, p.m_20148_());
            return true;
        }
        CompatStores.select(kind, p.m_20148_(), entityId);
        return true;
    }

    // after a cancel...movement command, drop your selections that someone else's crew works
    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        CommandContextBuilder<CommandSourceStack> ctx =
                event.getParseResults().getContext();
        // Only commands from a player are handled. An empty parse has no root to check.
        if (ctx.getNodes().isEmpty() || !(ctx.getSource().m_81373_() instanceof ServerPlayer p)) return;
        String root = ctx.getNodes().get(0).getNode().getName();
        // Any root that starts with cancel and ends with movement matches.
        if (!root.startsWith("cancel") || !root.endsWith("movement")) return;
        // Checked before touching CompatStores, so its classes are not loaded without the compat.
        if (!ModList.get().isLoaded("siege_machine_compat")) return;
        CompatStores.dropForeign(p);
    }

    /** True when something crews the machine and it is neither you nor one of yours. */
    private static boolean crewedByOthers(ServerPlayer p, Entity e) {
        LivingEntity c = crew(e);
        // A machine you ride yourself, or that no one crews, is not foreign.
        return c != null && c != p && !mine(p, c);
    }

    /** Clears your selection of that kind in the compat's store. */
    public static void unselect(ServerPlayer p, String kind) {
        if (ModList.get().isLoaded("siege_machine_compat"))
            CompatStores.clear(kind, p.m_20148_());
    }

    /**
     * The siege compat's selection stores, touched only from here so the mod loads
     * without the compat.
     */
    private static final class CompatStores {
        static void select(String kind, UUID player, int id) {
            switch (kind) {
                case "ram" -> RamSelectionStore.select(player, id);
                case "ladder" -> LadderSelectionStore.select(player, id);
                // Any other kind, engine included, goes to the ranged store.
                default -> RangedSelectionStore.select(player, id);
            }
        }

        static void clear(String kind, UUID player) {
            switch (kind) {
                case "ram" -> RamSelectionStore.clear(player);
                case "ladder" -> LadderSelectionStore.clear(player);
                // An unknown kind clears nothing.
                case "engine" -> RangedSelectionStore.clear(player);
            }
        }

        /** Clears each of your selections now pointing at a foreign crew, one store each. */
        static void dropForeign(ServerPlayer p) {
            UUID me = p.m_20148_();
            Integer id;
            // Each store is checked on its own, so a foreign selection in one leaves the others
            // alone.
            if ((id = RamSelectionStore.get(me)) != null
                    && foreign(p, id)) RamSelectionStore.clear(me);
            if ((id = LadderSelectionStore.get(me)) != null
                    && foreign(p, id)) LadderSelectionStore.clear(me);
            if ((id = RangedSelectionStore.get(me)) != null
                    && foreign(p, id)) RangedSelectionStore.clear(me);
        }

        private static boolean foreign(ServerPlayer p, int id) {
            Entity e = p.m_9236_().m_6815_(id);
            // A selection whose entity is gone is kept.
            return e != null && crewedByOthers(p, e);
        }
    }

    /** Who works a machine: its controlling passenger first, its first passenger second. */
    public static LivingEntity crew(Entity e) {
        // Only a LivingEntity can give a controlling passenger. Anything else falls back to its
        // first passenger.
        LivingEntity d = e instanceof LivingEntity le ? le.m_6688_() : null;
        if (d == null && e.m_146895_() instanceof LivingEntity v) d = v;
        return d;
    }
}
