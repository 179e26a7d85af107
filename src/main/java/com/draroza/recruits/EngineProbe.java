package com.draroza.recruits;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;
import com.draroza.Draroza;

import java.util.Comparator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import ru.magistu.siegemachines.api.enitity.Shootable;
import ru.magistu.siegemachines.entity.machine.Machine;

/**
 * Diagnostics for crewed siege engines: when each engine's crew goal and turn step last ran, whether it
 * has laid itself on its lord's spot, and a {@code /wsdebug engine} report on the nearest engine.
 */
public final class EngineProbe {

    /**
     * Static helpers only; no instances.
     */
    private EngineProbe() {
    }

    /** Last tick each engine's crewman ran its goals. */
    private static final Map<Entity, Long> CREW = new WeakHashMap<>();
    /** Last tick each engine's turn step ran. */
    private static final Map<Entity, Long> TURN = new WeakHashMap<>();

    /** Called from a crewman's goal tick. */
    public static void crewTicked(Shootable gun) {
        // Times are the level's game time. Weak keys let entries go once an engine entity is no
        // longer referenced.
        if (gun != null) CREW.put(gun.asLivingEntity(), gun.asLivingEntity().m_9236_().m_46467_());
    }

    /** Called by the gun's turn step. */
    public static void turned(Entity gun) {
        long now = gun.m_9236_().m_46467_();
        TURN.put(gun, now);
        // putIfAbsent keeps the first tick, so idleness for a never-crewed gun counts from when
        // its turn step first ran.
        SEEN.putIfAbsent(gun, now); // first time this gun's turn step ran
    }

    /**
     * Whether the crew goal has not run for more than {@link #IDLE_TICKS} — counted from when the gun was
     * first seen if it never ran. Unknown guns are not idle.
     */
    public static boolean crewIdle(Entity gun) {
        Long t = CREW.get(gun);
        if (t == null) t = SEEN.get(gun);
        // Strictly more than IDLE_TICKS. For example, seen at tick 100 and never crewed, the gun
        // is idle from tick 121.
        return t != null && gun.m_9236_().m_46467_() - t > IDLE_TICKS;
    }

    /** Tick each gun's turn step was first seen. */
    private static final Map<Entity, Long> SEEN = new WeakHashMap<>();

    /** Ticks without a crew goal run before the crew counts as idle. */
    private static final long IDLE_TICKS = 20;

    /** Guns that have laid themselves on their lord's spot. */
    private static final Map<Entity, Boolean> STEERED = new WeakHashMap<>();

    static void noteSteered(Entity gun) {
        // Any earlier mark means this gun has already warned. The mark lasts as long as the weak
        // key does.
        if (STEERED.put(gun, Boolean.TRUE) != null) return; // warn once per gun
        Draroza.LOGGER.warn("[Draroza] {} at {} {} {}: its crewman's engine goal has not run for {} ticks "
                        + "(last ran: {}); the gun is laying itself on its lord's spot. "
                        + "Run /wsdebug engine beside it.",
                gun.m_5446_().getString(), gun.m_146903_(), gun.m_146904_(), gun.m_146907_(),
                IDLE_TICKS, ago(CREW.get(gun), gun.m_9236_().m_46467_()));
    }

    /** {@code /wsdebug engine} - reports on the nearest engine to the command's position. */
    public static LiteralArgumentBuilder<CommandSourceStack> node() {
        return Commands.m_82127_("engine").executes(EngineProbe::report);
    }

    private static int report(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        Vec3 at = src.m_81371_();
        Level level = src.m_81372_();

        // Searches a box extending 24 blocks around the source, matching the message below, and
        // keeps the nearest engine by squared distance.
        Entity gun = level.m_6249_(null, new AABB(at, at).m_82400_(24.0),
                        e -> e instanceof Shootable && e instanceof Machine)
                .stream()
                .min(Comparator.comparingDouble(e -> e.m_20238_(at)))
                .orElse(null);
        if (gun == null) {
            say(src, "§7No siege engine within 24 blocks.");
            // Returns 0 when nothing is found and 1 after a report, so callers can tell the two
            // apart.
            return 0;
        }

        Machine m = (Machine) gun;
        Shootable s = (Shootable) gun;
        long now = level.m_46467_();

        say(src, "§6Engine probe §7- " + gun.m_5446_().getString() + " #" + gun.m_19879_()
                + " (" + Math.round(Math.sqrt(gun.m_20238_(at))) + " m)");
        say(src, String.format(" heading §f%.1f§7 -> wants §f%.1f§7   barrel §f%.1f§7 -> §f%.1f",
                Mth.m_14177_(m.m_146908_()), Mth.m_14177_(m.getYawDest()), -m.getTurretPitch(), -m.getTurretPitchDest()));
        say(src, " reload §f" + m.getDelayTicks() + "t§7  firing §f" + m.getUseTicks() + "t"
                + "§7  ammo §f" + (s.hasAmmo() ? "yes" : "NO")
                + "§7  stationary §f" + (s.isStationary() ? "yes" : "no")
                + "§7  standing §f" + (!level.m_45756_(gun, gun.m_20191_().m_82386_(0, -0.1, 0)) ? "yes" : "no"));

        // The spot the engine is laid on by its crew's owner, if any.
        Entity crewE = gun.m_146895_();
        // Only a recruit passenger has an owner to look up a lay for.
        AbstractRecruitEntity crew = crewE instanceof AbstractRecruitEntity r ? r : null;
        BlockPos laid = crew == null ? null : EngineAim.laid(gun, crew.getOwnerUUID());
        if (laid != null) {
            // Uses the same reachability test as the crew's aiming, so the reason shown is the one
            // the crew acts on.
            String why = EngineAim.whyNot(s, laid.m_252807_());
            say(src, " laid on §f" + laid.m_123341_() + " " + laid.m_123342_() + " " + laid.m_123343_()
                    + "§7 (" + Math.round(Math.sqrt(gun.m_20238_(laid.m_252807_()))) + " m): "
                    + (why == null ? "§ain reach" : "§6" + why));
        } else {
            say(src, " laid on §fnothing§7 (free aim)");
        }

        // The crew, and whether it is a bowman with the engine goal.
        if (crew == null) {
            say(src, " crew §cnone§7 (" + (crewE == null ? "empty seat" : crewE.m_6095_().m_20675_()) + ")");
        } else {
            boolean bow = crew instanceof BowmanEntity;
            say(src, " crew §f" + crew.m_7755_().getString() + "§7 ("
                    + (bow ? "bowman" : "§cnot a bowman: no engine goal§7")
                    + ", ranged §f" + (crew.getShouldRanged() ? "on" : "OFF")
                    + "§7, follow state §f" + crew.getFollowState() + "§7)");
            // Lists the class names of the recruit's currently running goals.
            String goals = crew.f_21345_.m_25386_()
                    .map(g -> g.m_26015_().getClass().getSimpleName())
                    .collect(Collectors.joining(", "));
            say(src, " crew goals: §f" + (goals.isEmpty() ? "none" : goals));
        }

        // The clocks: a silent crew goal beside a live turn step means the crew's goal has stalled.
        say(src, " crew goal last ran §f" + ago(CREW.get(gun), now) + "§7 - gun turn step last ran §f"
                + ago(TURN.get(gun), now)
                + (STEERED.containsKey(gun) ? "§6 - has laid itself (crew goal stalled)" : ""));

        // Immersive Optimization may tick the engine only every few ticks.
        int every = ioPriority(gun);
        if (every > 1) say(src, " §6Immersive Optimization ticks it every " + every + " ticks");

        // Same key GunDrill stores its firing place under. An empty compound means no place is
        // recorded.
        CompoundTag home = gun.getPersistentData().m_128469_("wsHome");
        if (!home.m_128456_()) {
            double dx = home.m_128459_("x") - gun.m_20185_(), dz = home.m_128459_("z") - gun.m_20189_();
            say(src, String.format(" firing place §f%.1f§7 blocks off, §f%.1f§7 below (stuck %d)",
                    Math.sqrt(dx * dx + dz * dz), home.m_128459_("y") - gun.m_20186_(), home.m_128451_("stuck")));
        }
        return 1;
    }

    private static String ago(Long t, long now) {
        // The clocks live only in memory, so a missing entry means nothing recorded since the
        // server started.
        return t == null ? "never (since the server started)" : (now - t) + "t ago";
    }

    /** Immersive Optimization's current priority for an entity: {@code >1} means its ticks are staggered. */
    private static int ioPriority(Entity e) {
        try {
            // Looked up by reflection so the report still works without that mod. Any failure,
            // missing level data or missing entry gives 1.
            Class<?> c = Class.forName("net.conczin.immersive_optimization.TickScheduler");
            Object inst = c.getField("INSTANCE").get(null);
            Object data = c.getMethod("getLevelData", Level.class).invoke(inst, e.m_9236_());
            if (data == null) return 1;
            Object map = data.getClass().getField("priorities").get(data);
            int p = (Integer) map.getClass().getMethod("get", int.class).invoke(map, e.m_19879_());
            // Priorities below 1 are reported as 1.
            return Math.max(1, p);
        } catch (Throwable t) {
            return 1;
        }
    }

    private static void say(CommandSourceStack src, String s) {
        src.m_288197_(() -> Component.m_237113_(s), false);
    }
}
