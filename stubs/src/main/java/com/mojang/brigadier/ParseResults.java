// Stand-in for Mojang brigadier: com.mojang.brigadier.ParseResults (only what Draroza calls).
package com.mojang.brigadier;

public class ParseResults<S> {
}
