// Stand-in for Mojang brigadier: com.mojang.brigadier.tree.CommandNode (only what Draroza calls).
package com.mojang.brigadier.tree;

public class CommandNode<S> {
}
