// Stand-in for Mojang brigadier: com.mojang.brigadier.StringReader (only what Draroza calls).
package com.mojang.brigadier;

public class StringReader implements ImmutableStringReader {
}
