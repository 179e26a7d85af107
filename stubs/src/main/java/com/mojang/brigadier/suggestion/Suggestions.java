// Stand-in for Mojang brigadier: com.mojang.brigadier.suggestion.Suggestions (only what Draroza calls).
package com.mojang.brigadier.suggestion;

public class Suggestions {
}
