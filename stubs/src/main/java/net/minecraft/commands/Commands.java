// Stand-in for Minecraft 1.20.1 (with Forge's patch): net.minecraft.commands.Commands (only what Draroza calls).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's command tree. Runs a command line as Minecraft does: Forge's CommandEvent is posted with the
 * parse first (a canceled event stops the command), then the command runs; a syntax error is sent to the
 * source in red with the input up to the error, and any other failure as "An unexpected error occurred...".
 */
public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The game's own commands the host has: /reload and /gamemode. */
    public Commands() {
        net.minecraft.server.commands.ReloadCommand.register(dispatcher);
        net.minecraft.server.commands.GameModeCommand.register(dispatcher);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    /** literal. */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** argument. */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return argument(name, type);
    }

    /**
     * sendCommands: Minecraft sends the player's client the command tree filtered by each node's requires().
     * No client holds a command tree here (the tree is read from this dispatcher when a command runs), so
     * there is nothing to send.
     */
    public void m_82095_(ServerPlayer player) {
    }

    /** Runs a command line, with or without its leading '/'; returns the command's result, 0 on failure. */
    public int performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        return performCommand(dispatcher.parse(line, source), line);
    }

    public int performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            CommandEvent event = new CommandEvent(parse);
            if (MinecraftForge.EVENT_BUS.post(event)) {
                return 1;
            }
            return dispatcher.execute(event.getParseResults());
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                source.m_81352_(where(e.getInput(), e.getCursor()));
            }
            return 0;
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.m_81352_(Component.literal("An unexpected error occurred trying to execute that command"));
            return 0;
        }
    }

    /** The input up to the error (at most 10 characters, gray), the rest (red), then "<--[HERE]". */
    private static Component where(String input, int cursor) {
        int at = Math.min(input.length(), cursor);
        MutableComponent line = Component.literal("").m_130940_(ChatFormatting.GRAY);
        if (at > 10) {
            line.m_7220_(Component.literal("..."));
        }
        line.m_7220_(Component.literal(input.substring(Math.max(0, at - 10), at)));
        if (at < input.length()) {
            line.m_7220_(Component.literal(input.substring(at)).m_130940_(ChatFormatting.RED)
                    .m_130940_(ChatFormatting.UNDERLINE));
        }
        line.m_7220_(Component.literal("<--[HERE]").m_130940_(ChatFormatting.RED)
                .m_130940_(ChatFormatting.ITALIC));
        return line;
    }
}
