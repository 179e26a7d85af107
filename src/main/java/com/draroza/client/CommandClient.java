package com.draroza.client;

import com.draroza.network.CommandPacket;
import com.draroza.network.DrarozaNet;

import java.util.Collection;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Client side of the command book: we send actions, and we hold the book the server sends back.
 * Each send is gated on available(), so nothing goes out on a channel the server doesn't have.
 */
public final class CommandClient {
    private CommandClient() {}

    /** The delivered book. Empty until the server sends one. */
    static CompoundTag data = new CompoundTag();

    /** A fresh book arrived; tell the screen, if it's the one open, to turn to it. */
    public static void accept(CompoundTag tag) {
        // A null tag becomes an empty book, so data is never null.
        data = tag == null ? new CompoundTag() : tag;
        if (Minecraft.m_91087_().f_91080_ instanceof CommandBookScreen book) {
            book.refresh();
        }
    }

    static boolean available() {
        Minecraft mc = Minecraft.m_91087_();
        // False with no connection, or when the server lacks the COMMAND channel. Every send
        // checks this first.
        return mc.m_91403_() != null
                && DrarozaNet.COMMAND.isRemotePresent(mc.m_91403_().m_104910_());
    }

    static void send(String action, CompoundTag args) {
        if (available()) {
            DrarozaNet.COMMAND.sendToServer(new CommandPacket.Act(action, args));
        }
    }

    /** Sends one action targeting every given group. */
    static void send(String action, Collection<UUID> groups) {
        // Shape is {groups: [{g: id}, ...]}. An empty collection still sends, with an empty list.
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (UUID group : groups) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("g", group);
            list.add(entry);
        }
        tag.m_128365_("groups", list);
        send(action, tag);
    }
}
