// Stand-in for the Recruits mod: com.talhanation.recruits.Main (only what Draroza calls).
package com.talhanation.recruits;

import java.util.List;
import java.util.function.Supplier;

import com.talhanation.recruits.network.MessageAggro;
import com.talhanation.recruits.network.MessageAggroGui;
import com.talhanation.recruits.network.MessageAttack;
import com.talhanation.recruits.network.MessageBackToMountEntity;
import com.talhanation.recruits.network.MessageClearTarget;
import com.talhanation.recruits.network.MessageClearTargetGui;
import com.talhanation.recruits.network.MessageClearUpkeep;
import com.talhanation.recruits.network.MessageClearUpkeepGui;
import com.talhanation.recruits.network.MessageCreateFaction;
import com.talhanation.recruits.network.MessageDismount;
import com.talhanation.recruits.network.MessageDismountGui;
import com.talhanation.recruits.network.MessageFaceCommand;
import com.talhanation.recruits.network.MessageFollowGui;
import com.talhanation.recruits.network.MessageGroup;
import com.talhanation.recruits.network.MessageHire;
import com.talhanation.recruits.network.MessageJoinFaction;
import com.talhanation.recruits.network.MessageListen;
import com.talhanation.recruits.network.MessageMountEntity;
import com.talhanation.recruits.network.MessageMountEntityGui;
import com.talhanation.recruits.network.MessageMovement;
import com.talhanation.recruits.network.MessageOpenSpecialScreen;
import com.talhanation.recruits.network.MessageProtectEntity;
import com.talhanation.recruits.network.MessageRangedFire;
import com.talhanation.recruits.network.MessageRest;
import com.talhanation.recruits.network.MessageSaveFormationFollowMovement;
import com.talhanation.recruits.network.MessageShields;
import com.talhanation.recruits.network.MessageStrategicFire;
import com.talhanation.recruits.network.MessageUpkeepEntity;
import com.talhanation.recruits.network.MessageUpkeepPos;
import de.maxhenkel.recruits.corelib.net.Message;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/** Recruits' channel, with every message Draroza sends on it registered, and those its faction screen sends. */
public class Main {

    public static final SimpleChannel SIMPLE_CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("recruits", "default"), () -> "1.0", "1.0"::equals, "1.0"::equals);

    static {
        List<Supplier<? extends Message<?>>> messages = List.of(MessageAggro::new, MessageAggroGui::new,
                MessageAttack::new, MessageBackToMountEntity::new, MessageClearTarget::new, MessageClearTargetGui::new,
                MessageClearUpkeep::new, MessageClearUpkeepGui::new, MessageDismount::new, MessageDismountGui::new,
                MessageFaceCommand::new, MessageFollowGui::new, MessageGroup::new, MessageHire::new,
                MessageListen::new, MessageMountEntity::new, MessageMountEntityGui::new, MessageMovement::new,
                MessageOpenSpecialScreen::new, MessageProtectEntity::new, MessageRangedFire::new, MessageRest::new,
                MessageSaveFormationFollowMovement::new, MessageShields::new, MessageStrategicFire::new,
                MessageUpkeepEntity::new, MessageUpkeepPos::new, MessageCreateFaction::new, MessageJoinFaction::new);
        for (int i = 0; i < messages.size(); i++) {
            register(i, messages.get(i));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Message<T>> void register(int index, Supplier<? extends Message<?>> maker) {
        Supplier<T> make = (Supplier<T>) maker;
        Class<T> type = (Class<T>) make.get().getClass();
        // Each message, whichever way it travels, is queued to run its executeServerSide on the
        // receiving side; the corelib registry that Recruits builds on instead runs a message
        // whose executing side is the client with executeClientSide.
        SIMPLE_CHANNEL.registerMessage(index, type, Message::toBytes, buf -> make.get().fromBytes(buf),
                (message, context) -> {
                    NetworkEvent.Context ctx = context.get();
                    ctx.enqueueWork(() -> message.executeServerSide(ctx));
                    ctx.setPacketHandled(true);
                });
    }
}
