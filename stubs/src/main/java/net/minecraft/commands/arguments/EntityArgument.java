// Stand-in for Minecraft 1.20.1: net.minecraft.commands.arguments.EntityArgument (only what Draroza calls).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * A single-player argument: a player name, or {@code @s} for the source itself. The parsed value is the
 * text; the player is looked up in the server's player list when the command asks for it.
 */
public class EntityArgument implements ArgumentType<EntityArgument.Target> {
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(() -> "No player was found");
    public static final SimpleCommandExceptionType INVALID_NAME =
            new SimpleCommandExceptionType(() -> "Invalid name or UUID");

    /** What was typed for the player. */
    public record Target(String text) {
    }

    private EntityArgument() {
    }

    /** player(). */
    public static EntityArgument m_91466_() {
        return new EntityArgument();
    }

    /** getPlayer: the online player named (or the source for {@code @s}); fails when there is none. */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Target target = context.getArgument(name, Target.class);
        CommandSourceStack source = context.getSource();
        ServerPlayer player;
        if (target.text().equals("@s")) {
            player = source.m_230896_();
        } else {
            player = source.m_81377_().m_6846_().m_11255_(target.text());
        }
        if (player == null) {
            throw NO_PLAYERS_FOUND.create();
        }
        return player;
    }

    @Override
    public Target parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            String selector = reader.readUnquotedString();
            if (selector.equals("s")) {
                return new Target("@s");
            }
            reader.setCursor(start);
            throw NO_PLAYERS_FOUND.createWithContext(reader);
        }
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty() || text.length() > 16) {
            reader.setCursor(start);
            throw INVALID_NAME.createWithContext(reader);
        }
        return new Target(text);
    }
}
