package com.draroza.mixin;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.talhanation.recruits.world.RecruitsFaction;

import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * When a recruit is interacted with and there is no faction, its leader lookup answers
 * with a UUID that matches nobody instead of failing on the missing faction.
 */
@Mixin(value = AbstractRecruitEntity.class, remap = false)
public abstract class RecruitInteractGuardMixin {

    private static final UUID DRAROZA$NOBODY = new UUID(0L, 0L);

    /**
     * Both names are listed with require = 0, so the mixin still loads when neither method name
     * matches.
     */
    @Redirect(method = {"m_6071_", "mobInteract"}, remap = false, require = 0,
              at = @At(value = "INVOKE", remap = false,
                       target = "Lcom/talhanation/recruits/world/RecruitsFaction;"
                              + "getTeamLeaderUUID()Ljava/util/UUID;"))
    private UUID draroza$leaderOrNobody(RecruitsFaction faction) {
        // With a faction present, the original leader lookup runs unchanged.
        if (faction != null) {
            return faction.getTeamLeaderUUID();
        }

        // A UUID matching nobody stands in for the missing leader.
        return DRAROZA$NOBODY;
    }
}
