// Stand-in for Mojang brigadier: com.mojang.brigadier.suggestion.SuggestionsBuilder (only what Draroza calls).
package com.mojang.brigadier.suggestion;

public class SuggestionsBuilder {
}
