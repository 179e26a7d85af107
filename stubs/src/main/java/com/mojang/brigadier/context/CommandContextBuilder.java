// Stand-in for Mojang brigadier: com.mojang.brigadier.context.CommandContextBuilder (only what Draroza calls).
package com.mojang.brigadier.context;

public class CommandContextBuilder<S> {
}
