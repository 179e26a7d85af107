// Stand-in for Mojang brigadier: com.mojang.brigadier.suggestion.Suggestion (only what Draroza calls).
package com.mojang.brigadier.suggestion;

public class Suggestion {
}
