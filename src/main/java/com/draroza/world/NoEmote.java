/*
 * Cancels every command whose first word is "me", in any letter case and for any source including
 * operators, and sends that source an error reply instead.
 */
package com.draroza.world;

import com.mojang.brigadier.ImmutableStringReader;
import com.mojang.brigadier.ParseResults;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.CommandEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * {@code /me} is disabled.
 *
 * <p>Vanilla's emote carries to the whole world and so would bypass proximity
 * chat. The block message names the alternatives.
 */
@Mod.EventBusSubscriber(modid = "draroza")
public final class NoEmote {
    private NoEmote() {}

    @SubscribeEvent
    public static void onCommand(CommandEvent event) {
        ParseResults<CommandSourceStack> parsed = event.getParseResults();
        ImmutableStringReader reader = parsed.getReader();
        // Trims, drops one leading slash, and takes the text before the first space: " /ME waves"
        // yields "ME", which matches.
        String raw = reader.getString().trim();
        if (raw.startsWith("/")) raw = raw.substring(1);
        int space = raw.indexOf(' ');
        String verb = space < 0 ? raw : raw.substring(0, space);

        if (!verb.equalsIgnoreCase("me")) return;

        // Not OP-exempt.
        event.setCanceled(true);
        // Sent as a failure message to the same source that ran the command.
        parsed.getContext().getSource().m_81352_(Component.m_237113_(
            "\u00a7c/me is disabled here \u2014 it carries across the whole world and would "
            + "walk straight through proximity chat. Speak, or send a letter."));
    }
}
