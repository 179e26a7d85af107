// Stand-in for Minecraft 1.20.1: net.minecraft.commands.arguments.GameProfileArgument (only what Draroza calls).
package net.minecraft.commands.arguments;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player-profile argument: a player name (or {@code @s}). The profile is looked up when the command asks
 * for it: an online player by name.
 */
public class GameProfileArgument implements ArgumentType<GameProfileArgument.Result> {
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_PLAYER =
            new SimpleCommandExceptionType(() -> "That player does not exist");

    /** What was typed for the player. */
    public record Result(String text) {
    }

    private GameProfileArgument() {
    }

    /** gameProfile(). */
    public static GameProfileArgument m_94584_() {
        return new GameProfileArgument();
    }

    /** getGameProfiles: the profiles the typed name stands for; fails when there is none. */
    public static Collection<GameProfile> m_94590_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        Result result = context.getArgument(name, Result.class);
        CommandSourceStack source = context.getSource();
        ServerPlayer player = result.text().equals("@s") ? source.m_230896_()
                : source.m_81377_().m_6846_().m_11255_(result.text());
        // A player who is not online is found among the profiles this server has seen.
        GameProfile profile = player != null ? player.m_36316_()
                : source.m_81377_().m_129927_().m_10996_(result.text()).orElseThrow(ERROR_UNKNOWN_PLAYER::create);
        List<GameProfile> out = new ArrayList<>();
        out.add(profile);
        return out;
    }

    @Override
    public Result parse(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && reader.peek() != ' ') {
            reader.skip();
        }
        return new Result(reader.getString().substring(start, reader.getCursor()));
    }
}
