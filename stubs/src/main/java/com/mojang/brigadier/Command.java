// Stand-in for Mojang brigadier: com.mojang.brigadier.Command (only what Draroza calls).
package com.mojang.brigadier;

public interface Command<S> {
}
