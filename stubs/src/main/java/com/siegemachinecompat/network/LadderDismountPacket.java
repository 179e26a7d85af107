// Stand-in for the Siege Machine Compat mod: com.siegemachinecompat.network.LadderDismountPacket (its ladder dismount key's packet).
package com.siegemachinecompat.network;

import java.util.function.Supplier;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import ru.magistu.siegemachines.entity.machine.LadderSeat;

/** The ladder dismount key's packet, client to server; it carries nothing but its sender. */
public class LadderDismountPacket {

    /** How far from the sender his men are taken off ladder seats, blocks. */
    private static final double REACH = 40.0;

    /** On the server's thread: the sender's own men on ladder seats within reach get off, each set down as any rider. */
    public static void handle(LadderDismountPacket packet, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        ServerPlayer p = context.getSender();
        if (p != null) context.enqueueWork(() -> {
            for (LadderSeat seat : p.m_9236_().m_6443_(LadderSeat.class, p.m_20191_().m_82400_(REACH), LadderSeat::m_20160_)) {
                if (seat.m_146895_() instanceof AbstractRecruitEntity r && p.m_20148_().equals(r.getOwnerUUID())) r.m_8127_();
            }
        });
        context.setPacketHandled(true);
    }
}
