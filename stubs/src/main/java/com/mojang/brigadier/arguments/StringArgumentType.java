// Stand-in for Mojang brigadier: com.mojang.brigadier.arguments.StringArgumentType (only what Draroza calls).
package com.mojang.brigadier.arguments;

public class StringArgumentType implements ArgumentType<String> {
}
