// Stand-in for Mojang brigadier: com.mojang.brigadier.context.CommandContext (only what Draroza calls).
package com.mojang.brigadier.context;

public class CommandContext<S> {
}
