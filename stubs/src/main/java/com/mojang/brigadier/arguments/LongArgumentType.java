// Stand-in for Mojang brigadier: com.mojang.brigadier.arguments.LongArgumentType (only what Draroza calls).
package com.mojang.brigadier.arguments;

public class LongArgumentType implements ArgumentType<Long> {
}
