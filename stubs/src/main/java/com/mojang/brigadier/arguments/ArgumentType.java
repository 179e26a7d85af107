// Stand-in for Mojang brigadier: com.mojang.brigadier.arguments.ArgumentType (only what Draroza calls).
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
}
