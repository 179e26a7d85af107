// Stand-in for Mojang brigadier: com.mojang.brigadier.Message (only what Draroza calls).
package com.mojang.brigadier;

/** A piece of text carried by a command error or a suggestion tooltip. */
public interface Message {
    String getString();
}
