// Stand-in for Mojang brigadier: com.mojang.brigadier.context.ParsedArgument (only what Draroza calls).
package com.mojang.brigadier.context;

public class ParsedArgument<S, T> {
}
