// Stand-in for Mojang brigadier: com.mojang.brigadier.ImmutableStringReader (only what Draroza calls).
package com.mojang.brigadier;

public interface ImmutableStringReader {
}
