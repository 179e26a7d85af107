/*
 * Three messages share this file. The outer packet goes from server to client with an entity id
 * and a card tag, which handle passes to SoldierInfo.accept. Ask goes from client to server; its
 * handler finds the recruit by id, checks distance and ownership, builds the card and answers with
 * an outer packet to the sender alone. Retrain goes from client to server; it checks a closer
 * distance and the kind, then retrains one soldier or the whole company and reports the result to
 * the sender as a chat message.
 */
package com.draroza.network;

import com.talhanation.recruits.entities.AbstractRecruitEntity;
import com.draroza.client.SoldierInfo;
import com.draroza.command.CommandService;
import com.draroza.command.Transfers;
import com.draroza.core.RealmState;
import com.draroza.recruits.RecruitLoyalty;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

/** Soldier card wire protocol. Server → client carries the card data as one
 *  CompoundTag; client → server asks carry only an entity id and a choice,
 *  and the server does all checks. */
public final class SoldierPacket {

    /**
     * Compared against a squared distance, so 48 blocks becomes 2304 and no square root is needed.
     */
    private static final double REACH = 48.0;

    public final int id;
    public final CompoundTag data;

    public SoldierPacket(int id, CompoundTag nbt) {
        this.id = id;
        this.data = nbt == null ? new CompoundTag() : nbt;
    }

    public void encode(FriendlyByteBuf buf) {
        // The id is written first and the tag second; decode reads them in that order.
        buf.m_130130_(id);
        buf.m_130079_(data);
    }

    public static SoldierPacket decode(FriendlyByteBuf buf) {
        return new SoldierPacket(buf.m_130242_(), buf.m_130260_());
    }

    /** Server → populate the card (client). */
    public static void handle(SoldierPacket msg, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT, () -> () -> SoldierInfo.accept(msg.id, msg.data)));
        context.setPacketHandled(true);
    }

    /** "Open this soldier's card." */
    public static final class Ask {
        public final int id;
        public Ask(int id) { this.id = id; }
        public void encode(FriendlyByteBuf buf) { buf.m_130130_(id); }
        public static Ask decode(FriendlyByteBuf buf) { return new Ask(buf.m_130242_()); }

        public static void handle(Ask msg, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            ServerPlayer sender = context.getSender();
            if (sender != null) context.enqueueWork(() -> {
                // The id is the int entity id, looked up in the sender's level. If no entity is
                // found, or it is not a recruit, no reply is sent at all.
                Entity e = sender.m_9236_().m_6815_(msg.id);
                if (e instanceof AbstractRecruitEntity r) {
                    // Squared distance against 48 × 48 = 2304; a recruit 50 blocks away gives 2500
                    // and is refused without a reply.
                    if (r.m_20280_(sender) > REACH * REACH)
                        return; // too far away
                    // Only the owner or an op (level 2) sees the card.
                    if (!sender.m_20148_().equals(r.getOwnerUUID())
                            && !sender.m_20310_(2)) return;
                    CompoundTag out = RecruitLoyalty.describe(r);
                    // Both labels are added on top of the tag that describe returns, under the
                    // keys "auto" and "marching".
                    out.m_128359_("auto", CommandService.autoLabel(sender.f_8924_, r));
                    out.m_128359_("marching", Transfers.marchingTo(sender.f_8924_, r.m_20148_()));
                    // Up to 12 online players of the sender's realm.
                    ListTag mates = new ListTag();
                    var state = RealmState.get(sender.f_8924_);
                    // Realm membership is read from playerRealm by UUID. A sender with no realm
                    // still gets a "mates" key, holding an empty list.
                    String rid = state.playerRealm.get(sender.m_20148_());
                    if (rid != null) {
                        for (var sp : sender.f_8924_.m_6846_().m_11314_()) {
                            if (sp == sender) continue;
                            if (!rid.equals(state.playerRealm.get(sp.m_20148_()))) continue;
                            // The size is checked before each add, so the list stops at exactly 12
                            // entries. The sender was already skipped, so it is never counted.
                            if (mates.size() >= 12) break;
                            CompoundTag m = new CompoundTag();
                            // Each mate entry holds the UUID under "u" and the profile name under
                            // "n".
                            m.m_128362_("u", sp.m_20148_());
                            m.m_128359_("n", sp.m_36316_().getName());
                            mates.add(m);
                        }
                    }
                    out.m_128365_("mates", mates);
                    // The reply repeats the requested id, so the client can tie the card to the
                    // soldier it asked about.
                    DrarozaNet.SOLDIER.send(
                            PacketDistributor.PLAYER.with(() -> sender),
                            new SoldierPacket(msg.id, out));
                }
            });
            context.setPacketHandled(true);
        }
    }

    /** "Retrain" a soldier to another kind. */
    public static final class Retrain {
        public final int id;
        public final String kind;
        /** Retrain the soldier's whole company instead of just this one. */
        public final boolean company;
        public Retrain(int id, String kind, boolean company) {
            this.id = id; this.kind = kind; this.company = company;
        }
        public void encode(FriendlyByteBuf buf) {
            // Field order is id, kind (max 16 chars), then the company flag; decode must read in
            // the same order.
            buf.m_130130_(id); buf.m_130072_(kind, 16); buf.writeBoolean(company);
        }
        public static Retrain decode(FriendlyByteBuf buf) {
            return new Retrain(buf.m_130242_(), buf.m_130136_(16), buf.readBoolean());
        }
        public static void handle(Retrain msg, Supplier<NetworkEvent.Context> ctx) {
            NetworkEvent.Context context = ctx.get();
            ServerPlayer sender = context.getSender();
            if (sender != null) context.enqueueWork(() -> {
                Entity e = sender.m_9236_().m_6815_(msg.id);
                if (e instanceof AbstractRecruitEntity r) {
                    // Retraining needs the sender within 16 blocks (256 squared), much closer than
                    // the 48-block card range.
                    if (r.m_20280_(sender) > 16.0 * 16) return;
                    com.draroza.recruits.Retrain.Kind kind =
                            com.draroza.recruits.Retrain.Kind.of(msg.kind);
                    // An unknown kind string makes of return null, and the request is dropped
                    // without any message.
                    if (kind == null) return;
                    // The company path returns early, so it never takes the single-soldier reopen
                    // step below.
                    if (msg.company) {
                        sender.m_213846_(Component.m_237113_(
                                com.draroza.recruits.Retrain.retrainCompany(sender, r, kind)));
                        sender.m_6915_();
                        return;
                    }
                    // The UUID is taken before retrain runs. The lookup afterwards then finds
                    // whichever entity holds that UUID at that point, instead of reusing r.
                    UUID recruitId = r.m_20148_();
                    String toast = com.draroza.recruits.Retrain.retrain(sender, r, kind);
                    sender.m_213846_(Component.m_237113_(toast));
                    // On success, reopen the GUI of the recruit with the same UUID.
                    if (toast.startsWith("\u00a7a")) {
                        Entity e2 = sender.m_284548_().m_8791_(recruitId);
                        if (e2 instanceof AbstractRecruitEntity r2) r2.openGUI(sender);
                    }
                }
            });
            context.setPacketHandled(true);
        }
    }
}
