/*
 * Puts one gate in front of executeServerSide for every listed recruit message class. The message
 * object and its sender go to RecruitPackets.refusal. A null answer lets the mod's handler run,
 * while any text is passed with them to RecruitPackets.refuse and the handler is cancelled.
 * MessageAssignNearbyRecruitsInGroup is listed here as well as in RecruitNearbyGroupMixin, so a
 * nearby-group packet that passes this gate still has its recruit selection narrowed there.
 */
package com.draroza.mixin;

import com.draroza.recruits.RecruitPackets;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Asks {@link RecruitPackets} before any of these recruit packets runs on the server;
 * a refused packet is dropped and the sender is told why.
 */
@Pseudo
@Mixin(targets = {
        "com.talhanation.recruits.network.MessageAggro",
        "com.talhanation.recruits.network.MessageAttack",
        "com.talhanation.recruits.network.MessageBackToMountEntity",
        "com.talhanation.recruits.network.MessageClearTarget",
        "com.talhanation.recruits.network.MessageClearUpkeep",
        "com.talhanation.recruits.network.MessageDismount",
        "com.talhanation.recruits.network.MessageFaceCommand",
        "com.talhanation.recruits.network.MessageFormationFollowMovement",
        "com.talhanation.recruits.network.MessageMountEntity",
        "com.talhanation.recruits.network.MessageMovement",
        "com.talhanation.recruits.network.MessageProtectEntity",
        "com.talhanation.recruits.network.MessageRangedFire",
        "com.talhanation.recruits.network.MessageRest",
        "com.talhanation.recruits.network.MessageShields",
        "com.talhanation.recruits.network.MessageStrategicFire",
        "com.talhanation.recruits.network.MessageUpkeepPos",
        "com.talhanation.recruits.network.MessageUpkeepEntity",
        "com.talhanation.recruits.network.MessageAggroGui",
        "com.talhanation.recruits.network.MessageClearUpkeepGui",
        "com.talhanation.recruits.network.MessageDismountGui",
        "com.talhanation.recruits.network.MessageFollowGui",
        "com.talhanation.recruits.network.MessageListen",
        "com.talhanation.recruits.network.MessageDisband",
        "com.talhanation.recruits.network.MessagePromoteRecruit",
        "com.talhanation.recruits.network.MessageSetTargetPrio",
        "com.talhanation.recruits.network.MessageScoutTask",
        "com.talhanation.recruits.network.MessageMountEntityGui",
        "com.talhanation.recruits.network.MessageClearTargetGui",
        "com.talhanation.recruits.network.MessageSendMessenger",
        "com.talhanation.recruits.network.MessageSendTreaty",
        "com.talhanation.recruits.network.MessagePatrolLeaderAddWayPoint",
        "com.talhanation.recruits.network.MessagePatrolLeaderRemoveWayPoint",
        "com.talhanation.recruits.network.MessagePatrolLeaderSetCycle",
        "com.talhanation.recruits.network.MessagePatrolLeaderSetEnemyAction",
        "com.talhanation.recruits.network.MessagePatrolLeaderSetInfoMode",
        "com.talhanation.recruits.network.MessagePatrolLeaderSetPatrolState",
        "com.talhanation.recruits.network.MessagePatrolLeaderSetPatrollingSpeed",
        "com.talhanation.recruits.network.MessagePatrolLeaderSetRoute",
        "com.talhanation.recruits.network.MessagePatrolLeaderSetWaitTime",
        "com.talhanation.recruits.network.MessageRemoveAssignedGroupFromCompanion",
        "com.talhanation.recruits.network.MessageGroup",
        "com.talhanation.recruits.network.MessageSetLeaderGroup",
        "com.talhanation.recruits.network.MessageAssignGroupToCompanion",
        "com.talhanation.recruits.network.MessageApplyNoGroup",
        "com.talhanation.recruits.network.MessageDisbandGroup",
        "com.talhanation.recruits.network.MessageMergeGroup",
        "com.talhanation.recruits.network.MessageSplitGroup",
        "com.talhanation.recruits.network.MessageAssignRecruitToPlayer",
        "com.talhanation.recruits.network.MessageAssignGroupToPlayer",
        "com.talhanation.recruits.network.MessageWriteSpawnEgg",
        "com.talhanation.recruits.network.MessageDebugGui",
        "com.talhanation.recruits.network.MessageUpdateGroup",
        "com.talhanation.recruits.network.MessageChangeDiplomacyStatus",
        "com.talhanation.recruits.network.MessageSaveFormationFollowMovement",
        "com.talhanation.recruits.network.MessageHire",
        "com.talhanation.recruits.network.MessageAssignNearbyRecruitsInGroup"
    }, remap = false)
public abstract class RecruitPacketGuardMixin {

    // As a HEAD injection, the check runs before the message does any work. Targets are matched by
    // name without remapping, so each listed name must match the mod's class exactly.
    @Inject(method = "executeServerSide", at = @At("HEAD"), cancellable = true, remap = false)
    private void draroza$askFirst(NetworkEvent.Context ctx, CallbackInfo ci) {
        // Forge's context gives null here when the packet did not come from a player, and that
        // null goes on to RecruitPackets unchanged.
        ServerPlayer sender = ctx.getSender();
        // this is the message instance of whichever listed class is being handled, so one refusal
        // method serves all of them.
        String why = RecruitPackets.refusal(this, sender);
        // Null means the packet is allowed, and the handler runs as normal.
        if (why == null) {
            return;
        }
        // refuse is called first; ci.cancel only marks the callback, and the mod's handler is
        // skipped after this hook returns.
        RecruitPackets.refuse(this, sender, why);
        // Any effect of the refused packet is thus limited to what refuse itself does.
        ci.cancel();
    }
}
