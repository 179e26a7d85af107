// Stand-in for Mojang brigadier: com.mojang.brigadier.builder.LiteralArgumentBuilder (only what Draroza calls).
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder {
}
