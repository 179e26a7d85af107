package com.draroza.world;

import com.mojang.brigadier.ParseResults;
import com.draroza.Draroza;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Blocks commands that create soldiers for free for anyone below game master.
 *
 * <ul>
 *   <li>{@code /recruitsqol massrecruit}</li>
 *   <li>{@code /recruits raid}</li>
 * </ul>
 *
 * Matching is on the first two tokens of the command, ignoring case. Blocked
 * attempts are logged.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class NoFreeTroops {
    private NoFreeTroops() {}

    /** Permission level (game master) that may still use these commands. */
    private static final int OP_LEVEL = 2;

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        ParseResults<CommandSourceStack> parsed = event.getParseResults();
        String raw = parsed.getReader().getString().trim();
        if (raw.startsWith("/")) raw = raw.substring(1);

        // A limit of 3 leaves any further arguments unsplit in the last part; the trim above keeps
        // an empty first token out.
        String[] parts = raw.split("\\s+", 3);
        // A lone "recruits" or "recruitsqol" has nothing to block.
        if (parts.length < 2) return;

        boolean conjure = parts[0].equalsIgnoreCase("recruitsqol")
            && parts[1].equalsIgnoreCase("massrecruit");
        boolean raid = parts[0].equalsIgnoreCase("recruits")
            && parts[1].equalsIgnoreCase("raid");
        if (!conjure && !raid) return;

        CommandSourceStack source = parsed.getContext().getSource();
        // Sources at OP_LEVEL run the command unchanged and are not logged.
        if (source.m_6761_(OP_LEVEL)) return;

        // Cancelled before the command runs; the sender is told which way is open instead.
        event.setCanceled(true);
        source.m_81352_(Component.m_237113_(conjure
            ? "§cSoldiers are hired, not conjured. "
                + "§7Recruit them at a recruiting table with coin."
            : "§cThere are no raids in this age. "
                + "§7Besiege a town you are at war with, from the command book (R)."));

        Draroza.LOGGER.info("[Draroza] blocked /{} {} from {}",
            parts[0], parts[1], source.m_81368_());
    }
}
