/*
 * Registers the /raid and /contract commands. Each finds the nearest built camp in the player's
 * dimension through nearest, then hands off to CampRaids.declare or CampContract.sign. A source
 * that is not a player, or any refusal, gets a red message and returns 0; success returns 1.
 */
package com.draroza.camps;

import com.mojang.brigadier.context.CommandContext;
import com.draroza.core.RealmState;
import com.draroza.realm.Realm;
import com.draroza.realm.Realms;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The /raid and /contract commands. Both act on the nearest built camp within reach of the player.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class RaidCommands {
    private RaidCommands() {}

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("raid")
                .executes(RaidCommands::raid));
        event.getDispatcher().register(Commands.m_82127_("contract")
                .executes(RaidCommands::contract));
    }

    private static int raid(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        // Any source whose entity is not a ServerPlayer ends up null here and is refused.
        ServerPlayer p = src.m_81373_() instanceof ServerPlayer sp ? sp : null;
        if (p == null) return fail(src, "Players only.");

        MinecraftServer server = src.m_81377_();
        CampState cs = CampState.get(server);
        RealmState rs = RealmState.get(server);

        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        Camp c = nearest(cs, dim, p);
        if (c == null) return fail(src, "There is no camp near enough to raise a raid against. Walk up to one.");
        // A camp with an empty ghosts collection is refused before any realm permission is
        // checked.
        if (c.ghosts.isEmpty()) {
            return fail(src, "§e" + c.name + "§c stands empty. There is nobody there to raid.");
        }

        // A realm member needs the right to declare war to raid in its name.
        Realm mine = rs.realmOf(p.m_20148_());
        // A player with no realm skips this check and raises the raid in their own name.
        if (mine != null && !Realms.can(mine, p.m_20148_(), "declare_war")) {
            return fail(src, "Only those who may declare war may raise a raid in §e" + mine.displayName + "§c's name.");
        }

        // Every false from declare is reported with this one generic message.
        if (!CampRaids.declare(cs, rs, c, p, false)) return fail(src, "That camp cannot be raided.");
        return 1;
    }

    /**
     * Hire the nearest camp's men for the contract term, paying a price per man.
     */
    private static int contract(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack src = ctx.getSource();
        ServerPlayer p = src.m_81373_() instanceof ServerPlayer sp ? sp : null;
        if (p == null) return fail(src, "Players only.");

        MinecraftServer server = src.m_81377_();
        CampState cs = CampState.get(server);
        RealmState rs = RealmState.get(server);

        String dim = p.m_9236_().m_46472_().m_135782_().toString();
        Camp c = nearest(cs, dim, p);
        if (c == null) return fail(src, "There is no camp near enough to treat with. Walk up to one.");

        // The price is read before sign runs, so the message quotes the rate as computed
        // beforehand.
        int each = CampContract.pricePerMan(c);
        String why = CampContract.sign(server, rs, cs, p, c);
        if (why != null) return fail(src, why);

        // Integer division by the milliseconds in an hour truncates; for example, 5,400,000 ms is
        // shown as 1h.
        long term = CampConfig.CONTRACT_MS / 3_600_000L;
        src.m_288197_(() -> Component.m_237113_(
                "§aTheir captain takes your coin. §7They serve for §f" + term
                        + "h§7, or until your war ends. §8(§f" + each + "§8 a man.)"),
                false);
        return 1;
    }

    /**
     * Keeps the built camp in this dimension with the smallest squared horizontal distance, as
     * long as it lies within that camp's own reach. Ties keep the camp met first, because the
     * comparison is strict. Returns null when none qualifies.
     */
    private static Camp nearest(CampState cs, String dim, ServerPlayer p) {
        Camp best = null;
        long bestD2 = Long.MAX_VALUE;
        for (Camp c : cs.camps.values()) {
            if (!c.built || !c.dimension.equals(dim)) continue;
            // For example, a footprint of 30 gives 30/2+2 = 17, which is used when
            // DEFEND_MIN_RADIUS is smaller. The hail radius is then added on top.
            int reach = Math.max(CampConfig.DEFEND_MIN_RADIUS, c.footprint / 2 + 2)
                    + CampConfig.RAID_HAIL_RADIUS;
            // Only the X and Z block coordinates count, and long arithmetic keeps the squares from
            // overflowing int.
            long dx = p.m_146903_() - c.x, dz = p.m_146907_() - c.z;
            long d2 = dx * dx + dz * dz;
            if (d2 <= (long) reach * reach && d2 < bestD2) {
                bestD2 = d2;
                best = c;
            }
        }
        return best;
    }

    private static int fail(CommandSourceStack src, String msg) {
        src.m_81352_(Component.m_237113_("§c" + msg));
        return 0;
    }
}
