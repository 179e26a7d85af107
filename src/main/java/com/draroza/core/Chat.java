package com.draroza.core;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

/**
 * Clickable-chat factories over the vanilla component/style/event API.
 *
 * <p>A "button" is a bold, coloured {@code [label]} with a hover tooltip and a click
 * event. The colours the call-site usually passes are {@link #YES}, {@link #NO} and
 * {@link #INFO}.</p>
 */
public final class Chat {

    private Chat() {}

    /**
     * A clickable chat "button": {@code [label]} in the given colour, tooltip = command
     * (or an explicit tooltip), and clicking runs {@code command}.
     */
    public static MutableComponent button(String label, String command, String tooltip, ChatFormatting colour) {
        // The tooltip falls back to the command itself when null, so hovering shows what a click
        // will run. The label is put between brackets as given, with nothing escaped.
        return Component.m_237113_("[" + label + "]")
                .m_130938_(s -> s.m_131140_(colour).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_(tooltip == null ? command : tooltip))));
    }

    /**
     * Like {@link #button} but {@link ClickEvent.Action#SUGGEST_COMMAND} — fills the
     * player's chat box with {@code command} instead of running it.
     */
    public static MutableComponent fill(String label, String command, String tooltip, ChatFormatting colour) {
        // Same bold colour and tooltip fallback as button; only the click action differs, so a
        // style change to one should be copied to the other.
        return Component.m_237113_("[" + label + "]")
                .m_130938_(s -> s.m_131140_(colour).m_131136_(true)
                        .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_,
                                Component.m_237113_(tooltip == null ? command : tooltip))));
    }

    /** A hover-tooltip piece of plain text (no click action). */
    public static MutableComponent hover(String text, String tooltip) {
        // Unlike button and fill, no fallback is applied here, so a tooltip must be passed.
        return Component.m_237113_(text)
                .m_130938_(s -> s.m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(tooltip))));
    }

    /** Plain (unstyled) text component — for concatenating styled pieces with {@link #button}. */
    public static MutableComponent text(String legacy) {
        return Component.m_237113_(legacy);
    }

    /** A list row: a plain lead, then components each preceded by a space. */
    public static MutableComponent row(String legacy, MutableComponent... actions) {
        MutableComponent out = Component.m_237113_(legacy);
        // Each action gets its own leading space, so with no actions the row is just the lead, and
        // two actions give "lead [a] [b]". Both appends land on out.
        for (MutableComponent a : actions) out.m_7220_(Component.m_237113_(" ")).m_7220_(a);
        return out;
    }

    /** The "allowed" colour. */
    public static final ChatFormatting YES = ChatFormatting.GREEN;
    /** The "forbidden" colour. */
    public static final ChatFormatting NO = ChatFormatting.RED;
    /** The neutral colour for informational links. */
    public static final ChatFormatting INFO = ChatFormatting.AQUA;
}
