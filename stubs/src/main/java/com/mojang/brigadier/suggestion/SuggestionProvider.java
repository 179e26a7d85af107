// Stand-in for Mojang brigadier: com.mojang.brigadier.suggestion.SuggestionProvider (only what Draroza calls).
package com.mojang.brigadier.suggestion;

public interface SuggestionProvider<S> {
}
