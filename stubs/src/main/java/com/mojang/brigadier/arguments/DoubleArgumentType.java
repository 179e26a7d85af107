// Stand-in for Mojang brigadier: com.mojang.brigadier.arguments.DoubleArgumentType (only what Draroza calls).
package com.mojang.brigadier.arguments;

public class DoubleArgumentType implements ArgumentType<Double> {
}
