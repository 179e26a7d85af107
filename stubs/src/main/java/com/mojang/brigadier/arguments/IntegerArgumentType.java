// Stand-in for Mojang brigadier: com.mojang.brigadier.arguments.IntegerArgumentType (only what Draroza calls).
package com.mojang.brigadier.arguments;

public class IntegerArgumentType implements ArgumentType<Integer> {
}
