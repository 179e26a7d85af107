// Stand-in for Minecraft 1.20.1: net.minecraft.server.commands.GameModeCommand (the operator's /gamemode).
package net.minecraft.server.commands;

import java.util.Locale;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * /gamemode MODE [PLAYER] (permission 2): the player (the source's own by default) is put in that game mode. A player
 * already in it is left as he is, and nothing is said; otherwise the source is told, and another player told so too.
 */
public class GameModeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("gamemode").requires(s -> s.m_6761_(2));
        for (GameType mode : GameType.values()) {
            String name = mode.name().toLowerCase(Locale.ROOT);
            root.then(Commands.literal(name)
                    .executes(c -> set(c.getSource(), c.getSource().m_81375_(), mode))
                    .then(Commands.argument("target", EntityArgument.m_91466_())
                            .executes(c -> set(c.getSource(), EntityArgument.m_91474_(c, "target"), mode))));
        }
        dispatcher.register(root);
    }

    private static int set(CommandSourceStack source, ServerPlayer player, GameType mode) {
        if (!player.m_143403_(mode)) return 0;
        String name = mode.name().charAt(0) + mode.name().substring(1).toLowerCase(Locale.ROOT) + " Mode";
        if (source.m_81373_() == player) {
            source.m_288197_(() -> Component.literal("Set own game mode to " + name), true);
        } else {
            player.sendSystemMessage(Component.literal("Your game mode has been updated to " + name));
            source.m_288197_(() -> Component.literal("Set " + player.getGameProfile().getName() + "'s game mode to " + name), true);
        }
        return 1;
    }
}
