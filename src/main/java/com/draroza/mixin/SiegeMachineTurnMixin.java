package com.draroza.mixin;

import com.draroza.recruits.EngineAim;
import com.draroza.recruits.EngineProbe;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

import ru.magistu.siegemachines.api.enitity.Shootable;
import ru.magistu.siegemachines.entity.machine.Machine;

/**
 * Siege machine turning: the machine may turn while reloading, an idle
 * crew's engine is steered by EngineAim, and on the client a machine driven
 * by a non-player leaves its turning to the server.
 */
@Pseudo
@Mixin(targets = "ru.magistu.siegemachines.entity.machine.Machine", remap = false)
public abstract class SiegeMachineTurnMixin {

    /**
     * Only getDelayTicks calls made from aiStep see 0. Elsewhere the machine still reports its
     * real delay.
     */
    @Redirect(
        method = { "aiStep", "m_8107_" },
        remap = false,
        at = @At(value = "INVOKE", remap = false,
                target = "Lru/magistu/siegemachines/entity/machine/Machine;getDelayTicks()I"))
    private int draroza$traverseWhileReloading(Machine self) {
        return 0; // traversal and reload never wait on each other
    }

    /**
     * Shadowed so the client branch below can write the previous turret angles directly.
     */
    @Shadow(remap = false) protected float turretpitchprev;
    @Shadow(remap = false) protected float turretyawprev;

    @Redirect(
        method = { "aiStep", "m_8107_" },
        remap = false,
        at = @At(value = "INVOKE", remap = false,
                target = "Lru/magistu/siegemachines/entity/machine/Machine;updateYaw()V"))
    private void draroza$serverTurnsTheCrew(Machine self) {
        // On the client, a machine with a non-player controller skips updateYaw entirely.
        if (crewedOnClient(self)) {
            // The server turns a crewed machine; here body and head
            // simply follow the vehicle's own yaw.
            LivingEntity mob = (LivingEntity)(Object)self;
            mob.f_20883_ = mob.m_146908_();
            mob.f_20885_ = mob.m_146908_();
            return;
        }
        Entity vehicle = (Entity)(Object)self;
        // Every turn outside that client case is reported before crewIdle is asked.
        EngineProbe.turned(vehicle);
        // An engine whose crew is idle is aimed by EngineAim.
        if (self instanceof Shootable gun && EngineProbe.crewIdle(vehicle)) {
            EngineAim.steer(vehicle, gun);
        }
        // Runs after any steering, so updateYaw starts from what EngineAim set.
        self.updateYaw();
    }

    @Redirect(
        method = { "aiStep", "m_8107_" },
        remap = false,
        at = @At(value = "INVOKE", remap = false,
                target = "Lru/magistu/siegemachines/entity/machine/Machine;updateTurretRotations()V"))
    private void draroza$serverLaysTheCrewsGun(Machine self) {
        // Same client case as in the yaw step, so updateTurretRotations is skipped there too.
        if (crewedOnClient(self)) {
            // Keep the previous turret angles equal to the current ones.
            turretpitchprev = self.getTurretPitch(1f);
            // Both are read at partial tick 1f.
            turretyawprev = self.getTurretYaw(1f);
            return;
        }
        self.updateTurretRotations();
    }

    // True on the client when the machine's controller is not a player.
    private static boolean crewedOnClient(Machine machine) {
        // A machine with no controller also counts on the client, since null is not a Player.
        Mob mob = (Mob)(Object)machine;
        return mob.m_9236_().f_46443_ && !(mob.m_6688_() instanceof Player);
    }
}
