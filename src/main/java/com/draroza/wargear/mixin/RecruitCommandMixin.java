package com.draroza.wargear.mixin;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import java.util.UUID;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.Team;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Lets a player command an owned, living, listening recruit of another owner when
 *  both are on the same scoreboard team. If the command names a group, the recruit
 *  must be in that group; with no group, any such recruit responds. */
@Mixin(AbstractRecruitEntity.class)
public abstract class RecruitCommandMixin {

    @Inject(method = "isEffectedByCommand(Ljava/util/UUID;Ljava/util/UUID;)Z",
            at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$memberControl(UUID playerUuid, UUID group, CallbackInfoReturnable<Boolean> cir) {
        AbstractRecruitEntity self = (AbstractRecruitEntity) (Object) this;
        // Unowned recruits, recruits failing m_6084_ and recruits that are not listening keep the
        // original answer.
        if (!self.isOwned() || !self.m_6084_() || !self.getListen()) return;
        UUID ownerUUID = self.getOwnerUUID();
        if (ownerUUID == null || ownerUUID.equals(playerUuid)) return; // fall through to the original check
        // The commander must be a player in the recruit's own level.
        Player p = self.m_9236_().m_46003_(playerUuid);
        if (p == null) return;

        Team recruitTeam = self.m_5647_();
        Team playerTeam = p.m_5647_();
        if (recruitTeam == null || playerTeam == null) return;
        // Teams are compared by identity, not by name.
        if (recruitTeam != playerTeam) return;

        // Group must match if the command supplied one; a null group means
        // any recruit in the team responds.
        if (group != null && (self.getGroup() == null || !self.getGroup().equals(group))) return;

        // This hook only ever forces true. Every other path leaves the original check to decide.
        cir.setReturnValue(true);
    }
}
