// Stand-in for Mojang brigadier: com.mojang.brigadier.builder.ArgumentBuilder (only what Draroza calls).
package com.mojang.brigadier.builder;

public class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
}
