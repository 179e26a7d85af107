// Stand-in for Minecraft 1.20.1: net.minecraft.commands.CommandSourceStack (only what Draroza calls).
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

/** Who runs a command, where, with which permission level; replies go to its CommandSource. */
public class CommandSourceStack implements SharedSuggestionProvider {
    public static final SimpleCommandExceptionType ERROR_NOT_PLAYER =
            new SimpleCommandExceptionType(() -> "A player is required to run this command here");

    private final CommandSource source;
    private final Vec3 worldPosition;
    private final ServerLevel level;
    private final int permissionLevel;
    private final String textName;
    private final MinecraftServer server;
    @Nullable
    private final Entity entity;

    public CommandSourceStack(CommandSource source, Vec3 pos, ServerLevel level, int permission, String textName,
                              Component displayName, MinecraftServer server, @Nullable Entity entity) {
        this.source = source;
        this.worldPosition = pos;
        this.level = level;
        this.permissionLevel = permission;
        this.textName = textName;
        this.server = server;
        this.entity = entity;
    }

    /** getServer. */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getEntity. */
    @Nullable
    public Entity m_81373_() {
        return entity;
    }

    /** The entity when it is a server player, else null. */
    @Nullable
    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    /** getPlayer. */
    @Nullable
    public ServerPlayer m_230896_() {
        return getPlayer();
    }

    /** getPlayerOrException. */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) {
            return player;
        }
        throw ERROR_NOT_PLAYER.create();
    }

    /** hasPermission: true when this source's level is at least the one asked. */
    public boolean m_6761_(int level) {
        return permissionLevel >= level;
    }

    /** getTextName. */
    public String m_81368_() {
        return textName;
    }

    /** getPosition. */
    public Vec3 m_81371_() {
        return worldPosition;
    }

    /** getLevel. */
    public ServerLevel m_81372_() {
        return level;
    }

    /** sendSuccess: the message goes to the source when it accepts success messages. */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        if (source.acceptsSuccess()) {
            source.sendSystemMessage(message.get());
        }
    }

    /** The message goes to the source in red. */
    public void sendFailure(Component message) {
        if (source.acceptsFailure()) {
            source.sendSystemMessage(Component.literal("").m_7220_(message).m_130940_(ChatFormatting.RED));
        }
    }

    /** sendFailure. */
    public void m_81352_(Component message) {
        sendFailure(message);
    }
}
