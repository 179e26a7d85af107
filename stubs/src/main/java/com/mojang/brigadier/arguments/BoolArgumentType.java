// Stand-in for Mojang brigadier: com.mojang.brigadier.arguments.BoolArgumentType (only what Draroza calls).
package com.mojang.brigadier.arguments;

public class BoolArgumentType implements ArgumentType<Boolean> {
}
