// Stand-in for Mojang brigadier: com.mojang.brigadier.arguments.FloatArgumentType (only what Draroza calls).
package com.mojang.brigadier.arguments;

public class FloatArgumentType implements ArgumentType<Float> {
}
