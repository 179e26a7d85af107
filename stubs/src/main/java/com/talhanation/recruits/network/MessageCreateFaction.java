// Stand-in for the Recruits mod: what its faction screen's Create sends (no class of that name in Recruits).
package com.talhanation.recruits.network;

import com.talhanation.recruits.FactionEvent;
import com.talhanation.recruits.FactionEvents;
import com.talhanation.recruits.world.RecruitsFaction;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

/**
 * The sender founds a faction of that name and leads it. A blank or taken name, or a sender already in a faction, is
 * refused with a word; then {@link FactionEvent.Created} is posted, and a cancelled one stops the founding.
 */
public class MessageCreateFaction extends RecruitMessage<MessageCreateFaction> {

    private String name;

    public MessageCreateFaction() {
    }

    public MessageCreateFaction(String name) {
        this.name = name;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer sender = context.getSender();
        if (sender == null) return;
        String n = name == null ? "" : name.trim();
        if (n.isEmpty()) {
            sender.m_213846_(Component.m_237113_("A faction needs a name."));
        } else if (FactionEvents.recruitsFactionManager.getFactionByName(n) != null) {
            sender.m_213846_(Component.m_237113_("The faction " + n + " already exists."));
        } else if (FactionEvents.recruitsFactionManager.getFactionOf(sender.m_20148_()) != null) {
            sender.m_213846_(Component.m_237113_("You are already in a faction."));
        } else if (!MinecraftForge.EVENT_BUS.post(new FactionEvent.Created(sender))) {
            FactionEvents.recruitsFactionManager.addFaction(new RecruitsFaction(n, sender.m_20148_()));
            sender.m_213846_(Component.m_237113_("You founded the faction " + n + "."));
        }
    }
}
