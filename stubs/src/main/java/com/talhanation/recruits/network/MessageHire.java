// Stand-in for the Recruits mod: com.talhanation.recruits.network.MessageHire (only what Draroza calls).
package com.talhanation.recruits.network;

import java.util.UUID;

import com.talhanation.recruits.RecruitEvent;
import com.talhanation.recruits.RecruitEvents;
import com.talhanation.recruits.config.RecruitsServerConfig;
import com.talhanation.recruits.entities.AbstractRecruitEntity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.NetworkEvent;

/**
 * The sender hires a recruit into a company, paying his cost in the currency item from his inventory. One who
 * cannot pay is told so; a cancelled {@link RecruitEvent.Hired} stops the hire before anything is paid.
 */
public class MessageHire extends RecruitMessage<MessageHire> {

    private UUID player;
    private UUID recruit;
    private UUID groupUUID;

    public MessageHire() {
    }

    public MessageHire(UUID player, UUID recruit, UUID groupUUID) {
        this.player = player;
        this.recruit = recruit;
        this.groupUUID = groupUUID;
    }

    @Override
    public void executeServerSide(NetworkEvent.Context context) {
        ServerPlayer sender = context.getSender();
        AbstractRecruitEntity r = recruit(sender, recruit);
        if (r == null) return;
        Item coin = currency();
        Inventory inv = sender.m_150109_();
        int held = 0;
        for (int i = 0; i < inv.m_6643_(); i++) if (inv.m_8020_(i).m_41720_() == coin) held += inv.m_8020_(i).m_41613_();
        if (held < r.getCost()) {
            sender.m_213846_(Component.m_237113_("You need " + r.getCost() + " " + new ItemStack(coin).m_41786_().getString()
                    + " to hire him."));
            return;
        }
        if (MinecraftForge.EVENT_BUS.post(new RecruitEvent.Hired(sender, r))) return;
        for (int i = 0, left = r.getCost(); i < inv.m_6643_() && left > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (s.m_41720_() != coin) continue;
            int n = Math.min(left, s.m_41613_());
            s.m_41774_(n);
            left -= n;
        }
        r.assignToPlayer(player, RecruitEvents.recruitsGroupsManager.getGroup(groupUUID));
        RecruitEvents.recruitsPlayerUnitManager.addRecruits(player, 1);
        if (r.getGroup() != null) RecruitEvents.recruitsGroupsManager.addMember(r.getGroup(), recruit, (ServerLevel) r.m_9236_());
    }

    /** The currency item named in the server config (registered as a plain item when no stand-in has it). */
    public static Item currency() {
        ResourceLocation id = new ResourceLocation(RecruitsServerConfig.RecruitCurrency.get());
        if (BuiltInRegistries.f_257033_.m_7804_(id)) return BuiltInRegistries.f_257033_.m_7745_(id);
        return Registry.register(BuiltInRegistries.f_257033_, id, new Item(new Item.Properties()));
    }
}
