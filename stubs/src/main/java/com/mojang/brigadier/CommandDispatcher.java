// Stand-in for Mojang brigadier: com.mojang.brigadier.CommandDispatcher (only what Draroza calls).
package com.mojang.brigadier;

public class CommandDispatcher<S> {
}
