// Stand-in for Mojang brigadier: com.mojang.brigadier.SingleRedirectModifier (only what Draroza calls).
package com.mojang.brigadier;

public interface SingleRedirectModifier<S> {
}
