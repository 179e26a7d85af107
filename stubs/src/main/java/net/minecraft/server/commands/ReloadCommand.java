// Stand-in for Minecraft 1.20.1: net.minecraft.server.commands.ReloadCommand (the operator's /reload).
package net.minecraft.server.commands;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

/** /reload (permission 2): the packs switched on, and any new one found in the pack folder, are read again. */
public class ReloadCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("reload").requires(s -> s.m_6761_(2)).executes(c -> {
            CommandSourceStack source = c.getSource();
            MinecraftServer server = source.m_81377_();
            source.m_288197_(() -> Component.literal("Reloading!"), true);
            server.m_129891_().m_10506_();
            List<String> on = new ArrayList<>(server.m_129891_().m_10523_());
            for (String id : server.m_129891_().m_10514_()) if (!on.contains(id)) on.add(id);
            server.m_129861_(on).exceptionally(e -> {
                source.sendFailure(Component.literal("Reloading failed, keeping old data"));
                return null;
            });
            return 0;
        }));
    }
}
