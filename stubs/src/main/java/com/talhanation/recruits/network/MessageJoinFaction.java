// Stand-in for the Recruits mod: what its faction screen's Join sends (no class of that name in Recruits).
package com.talhanation.recruits.network;

import com.talhanation.recruits.FactionEvent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

/**
 * The sender joins the faction of that name. A faction that is gone, or a sender already in one, is refused with a
 * word; then {@link FactionEvent.PlayerJoined} is posted, and a cancelled one stops the joining.
 */
public class MessageJoinFaction extends RecruitMessage<MessageJoinFaction> {

    private String name;

    public MessageJoinFaction() {
    }

    public MessageJoinFaction(String name) {
        this.name = name;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer sender = context.getSender();
        if (sender == null) return;
        RecruitsFaction faction = FactionEvents.recruitsFactionManager.getFactionByName(name);
        if (faction == null) {
            sender.m_213846_(Component.m_237113_("There is no faction " + name + "."));
        } else if (FactionEvents.recruitsFactionManager.getFactionOf(sender.m_20148_()) != null) {
            sender.m_213846_(Component.m_237113_("You are already in a faction."));
        } else if (!MinecraftForge.EVENT_BUS.post(new FactionEvent.PlayerJoined(sender))) {
            FactionEvents.recruitsFactionManager.addMember(faction, sender.m_20148_());
            sender.m_213846_(Component.m_237113_("You joined the faction " + name + "."));
        }
    }
}
