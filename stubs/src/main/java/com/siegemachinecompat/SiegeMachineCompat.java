// Stand-in for the Siege Machine Compat mod's server side: its commands (registered on RegisterCommandsEvent) and its crews' AI each server tick.
package com.siegemachinecompat;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.siegemachinecompat.ai.RecruitOperateAnyRangedMachineGoal;
import com.siegemachinecompat.ai.RecruitOperateAnyUseableMachineGoal;
import com.siegemachinecompat.ai.SiegeLadderAssignments;
import com.siegemachinecompat.ai.SiegeMachineTargets;
import com.siegemachinecompat.command.RangedSelectionStore;
import com.siegemachinecompat.network.FireSiegePacket;
import com.siegemachinecompat.network.LadderDismountPacket;
import com.siegemachinecompat.network.RamJumpPacket;
import com.siegemachinecompat.network.RamSwingPacket;
import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.entities.BowmanEntity;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

import ru.magistu.siegemachines.api.enitity.Shootable;
import ru.magistu.siegemachines.entity.machine.LadderSeat;
import ru.magistu.siegemachines.entity.machine.SiegeLadder;

/**
 * The crews' commands: {@code /rangedtarget} has the crewman of the selected ranged engine (else the nearest one
 * a man of the player's works) haul it to the block the player looks at; {@code /cancelrangedmovement} stops the
 * selected one. Each tick a hauled engine moves on toward its spot, and each man assigned to a ladder takes its
 * controls (its carrier) or a free seat once he is near it; he is sent walking to it before. A bowman gets the
 * goal of working the ranged machine he rides. Its channel carries its keys' packets to the server.
 */
public final class SiegeMachineCompat {
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("siegemachinecompat", "main"), () -> "1", "1"::equals, "1"::equals);

    static {
        CHANNEL.registerMessage(0, FireSiegePacket.class, (p, buf) -> { }, buf -> new FireSiegePacket(), FireSiegePacket::handle);
        CHANNEL.registerMessage(1, RamSwingPacket.class, (p, buf) -> { }, buf -> new RamSwingPacket(), RamSwingPacket::handle);
        CHANNEL.registerMessage(2, RamJumpPacket.class, (p, buf) -> { }, buf -> new RamJumpPacket(), RamJumpPacket::handle);
        CHANNEL.registerMessage(3, LadderDismountPacket.class, (p, buf) -> { }, buf -> new LadderDismountPacket(), LadderDismountPacket::handle);
    }

    /** How far an engine is sought, and how near a man must be to a ladder to get on, blocks. */
    private static final double ENGINE_REACH = 40.0, BOARD_REACH = 3.0;
    /** A hauled engine's pace, blocks a tick. */
    private static final double HAUL_STEP = 0.1;
    /** Ticks each crewman's engine has been blocked. */
    private static final Map<UUID, Integer> STUCK = new HashMap<>();

    private SiegeMachineCompat() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("rangedtarget").executes(c -> haul(c.getSource())));
        event.getDispatcher().register(Commands.m_82127_("cancelrangedmovement").executes(c -> cancel(c.getSource())));
    }

    private static int haul(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        HitResult hit = p.m_19907_(100.0, 1.0F, false);
        if (!(hit instanceof BlockHitResult block) || hit.m_6662_() != HitResult.Type.BLOCK) {
            source.m_81352_(Component.m_237113_("Look at where the engine should go."));
            return 0;
        }
        Entity engine = engine(p);
        if (engine == null) {
            source.m_81352_(Component.m_237113_("No ranged engine crewed by your men within 40 blocks."));
            return 0;
        }
        if (((Shootable) engine).isStationary()) {
            source.m_81352_(Component.m_237113_("That engine is fixed in place."));
            return 0;
        }
        BlockPos to = block.m_82425_();
        SiegeMachineTargets.setRangedTarget(engine.m_6688_().m_20148_(), to);
        source.m_288197_(() -> Component.m_237113_(engine.m_6688_().m_5446_().getString() + " hauls the engine to "
                + to.m_123341_() + ", " + to.m_123342_() + ", " + to.m_123343_() + "."), false);
        return 1;
    }

    private static int cancel(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer p = source.m_81375_();
        Integer id = RangedSelectionStore.get(p.m_20148_());
        Entity engine = id == null ? null : p.m_9236_().m_6815_(id);
        if (!(engine instanceof Shootable)) {
            source.m_81352_(Component.m_237113_("Select a ranged engine first."));
            return 0;
        }
        Entity crew = engine.m_6688_();
        if (crew == null || !SiegeMachineTargets.clearRangedTarget(crew.m_20148_())) {
            source.m_81352_(Component.m_237113_("That engine is not being moved."));
            return 0;
        }
        engine.m_20334_(0.0, Math.min(0.0, engine.m_20184_().f_82480_), 0.0);
        source.m_288197_(() -> Component.m_237113_("The engine stops."), false);
        return 1;
    }

    /** The selected ranged engine, else the nearest; either only when a man of his is at its controls. */
    private static Entity engine(ServerPlayer p) {
        Integer id = RangedSelectionStore.get(p.m_20148_());
        if (id != null) {
            Entity e = p.m_9236_().m_6815_(id);
            return e instanceof Shootable && his(p, e.m_6688_()) && e.m_20270_(p) <= ENGINE_REACH ? e : null;
        }
        Entity best = null;
        for (Entity e : p.m_9236_().m_6443_(Entity.class, p.m_20191_().m_82400_(ENGINE_REACH),
                e -> e instanceof Shootable && his(p, e.m_6688_()))) {
            if (best == null || e.m_20280_(p) < best.m_20280_(p)) best = e;
        }
        return best;
    }

    private static boolean his(ServerPlayer p, Entity crew) {
        return crew instanceof AbstractRecruitEntity r && p.m_20148_().equals(r.getOwnerUUID());
    }

    /** A recruit joining a server level gets the goal of working a ram he rides; a bowman, a ranged machine too. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof AbstractRecruitEntity r)
            r.f_21345_.m_25352_(3, new RecruitOperateAnyUseableMachineGoal(r));
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof BowmanEntity b)
            b.f_21345_.m_25352_(3, new RecruitOperateAnyRangedMachineGoal(b));
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel l : event.getServer().m_129785_()) {
            for (Map.Entry<UUID, BlockPos> e : Map.copyOf(SiegeMachineTargets.rangedTargets()).entrySet()) {
                Entity man = l.m_8791_(e.getKey());
                if (man != null) haulTick(man, e.getValue());
            }
            for (Map.Entry<UUID, Integer> e : Map.copyOf(SiegeLadderAssignments.all()).entrySet()) {
                if (l.m_8791_(e.getKey()) instanceof AbstractRecruitEntity man) board(l, man, e.getValue());
            }
        }
    }

    /** The crewman moves his engine a step toward its spot; there, or off it, or blocked, he is done. */
    private static void haulTick(Entity man, BlockPos to) {
        Entity engine = man.m_20202_();
        double dx = to.m_123341_() + 0.5 - (engine == null ? 0 : engine.m_20185_());
        double dz = to.m_123343_() + 0.5 - (engine == null ? 0 : engine.m_20189_());
        double d = Math.hypot(dx, dz);
        if (!(engine instanceof Shootable s) || engine.m_6688_() != man || d < 1.0 || STUCK.getOrDefault(man.m_20148_(), 0) > 20) {
            SiegeMachineTargets.clearRangedTarget(man.m_20148_());
            STUCK.remove(man.m_20148_());
            return;
        }
        s.setYawDest((float) Math.toDegrees(Math.atan2(-dx, dz)));
        engine.m_6478_(MoverType.SELF, new Vec3(dx / d * Math.min(HAUL_STEP, d), -0.08, dz / d * Math.min(HAUL_STEP, d)));
        if (engine.f_19862_) STUCK.merge(man.m_20148_(), 1, Integer::sum);
        else STUCK.remove(man.m_20148_());
    }

    /** A man assigned to a ladder takes its controls (its carrier) or a free seat once near it; a seated rider's order is done. */
    private static void board(ServerLevel l, AbstractRecruitEntity man, int ladderId) {
        if (!(l.m_6815_(ladderId) instanceof SiegeLadder ladder) || !ladder.m_6084_() || !man.m_6084_()) {
            SiegeLadderAssignments.clear(man.m_20148_());
            return;
        }
        boolean driver = SiegeLadderAssignments.isDriver(man.m_20148_());
        if (driver ? man.m_20202_() == ladder : man.m_20202_() instanceof LadderSeat s && s.parent == ladder) return;
        if (man.m_20270_(ladder) > BOARD_REACH) {
            man.m_21573_().m_26519_(ladder.m_20185_(), ladder.m_20186_(), ladder.m_20189_(), 1.0);
            return;
        }
        if (driver) {
            if (ladder.m_6688_() == null) man.m_7998_(ladder, true);
            return;
        }
        for (LadderSeat seat : ladder.seats) {
            if (!seat.m_20160_()) {
                man.m_7998_(seat, true);
                SiegeLadderAssignments.clear(man.m_20148_());
                return;
            }
        }
    }
}
