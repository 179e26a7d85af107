// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageMountEntityGui (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.Comparator;
import java.util.UUID;

import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraftforge.network.NetworkEvent;

/** One recruit goes to mount the nearest free horse within 16 blocks (or back to his own mount). */
public class MessageMountEntityGui extends RecruitMessage<MessageMountEntityGui> {

    private UUID recruit;
    private boolean back;

    public MessageMountEntityGui() {
    }

    public MessageMountEntityGui(UUID recruit, boolean back) {
        this.recruit = recruit;
        this.back = back;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        AbstractRecruitEntity r = recruit(context.getSender(), recruit);
        if (r == null) return;
        if (!back) {
            AbstractHorse horse = r.m_9236_().m_6443_(AbstractHorse.class, r.m_20191_().m_82400_(16.0), h -> !h.m_20160_())
                .stream().min(Comparator.comparingDouble(r::m_20280_)).orElse(null);
            if (horse == null) return;
            r.setMountUUID(horse.m_20148_());
        }
        r.setShouldMount(true);
    }
}
