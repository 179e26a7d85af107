// Stand-in for Mojang brigadier: com.mojang.brigadier.context.StringRange (only what Draroza calls).
package com.mojang.brigadier.context;

public class StringRange {
}
