// Stand-in for Mojang brigadier: com.mojang.brigadier.RedirectModifier (only what Draroza calls).
package com.mojang.brigadier;

public interface RedirectModifier<S> {
}
